/*
 * Holds case-insensitive per-day counts and provides static helpers for the day strings that
 * photo-set queries carry. getDayFromQuery pulls the "day" parameter from a query.
 * formatDisplayDate turns a "yyyy-MM-dd" string into a locale long date. getCount looks a day key
 * up in the counts map.
 */
package com.milelix.shoebox.cache;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.NameValuePair;

public final class DayIndex {

    /**
     * One shared instance reused by every call. Each call overwrites only the year, month and
     * date, so the time-of-day fields keep whatever the instance already held.
     */
    private static Calendar calendar = Calendar.getInstance();

    // day-count key/value pairs
    // the count is the number of docs for the category
    public TreeMap<String, Integer> counts = new TreeMap<String, Integer>(
            String.CASE_INSENSITIVE_ORDER);

    public DayIndex() {
    }

    /**
     * Returns the value of the first "day" parameter, or null when the query, its parameter list
     * or the parameter itself is missing.
     */
    public static String getDayFromQuery(PhotoSet query) {
        String day = null;

        List<NameValuePair> params = query != null ? query.queryParams : null;
        if (params == null) {
            return day;
        }

        // look for day param
        for (NameValuePair pair : params) {
            if ("day".equals(pair.getName())) {
                day = pair.getValue();
                break;
            }
        }

        // return value
        return day;
    }

    /**
     * The input must be at least ten characters with digits at positions 0-3, 5-6 and 8-9,
     * otherwise substring or parsing throws. For example, month digits "03" become Calendar month
     * index 2, because Calendar months start at zero. The result is formatted in the default
     * locale's LONG style.
     */
    public static String formatDisplayDate(String day) {
        if (day == null) {
            return null;
        }

        // (yyyy-MM-dd) -to- long date format
        String monthStr = day.substring(5, 7);
        String dayStr = day.substring(8, 10);
        String yearStr = day.substring(0, 4);
        int monthVal = Integer.valueOf(monthStr) - 1;
        int dayVal = Integer.valueOf(dayStr);
        int yearVal = Integer.valueOf(yearStr);
        calendar.set(Calendar.YEAR, yearVal);
        calendar.set(Calendar.MONTH, monthVal);
        calendar.set(Calendar.DATE, dayVal);
        // convert to full date string
        final DateFormat defaultFormat = DateFormat
                .getDateInstance(DateFormat.LONG);
        final Date date = calendar.getTime();
        String val = defaultFormat.format(date);

        // return value
        return val;
    }

    /**
     * Returns -1 when the key is absent, but a stored zero comes back as 0. The case-insensitive
     * map lets keys differing only in letter case match.
     */
    public final int getCount(final String dayStr) {
        if (counts.containsKey(dayStr)) {
            return counts.get(dayStr);
        } else {
            return -1;
        }
    }

}
