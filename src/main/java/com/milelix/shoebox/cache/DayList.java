/*
 * Builds an ordered list of DayItem photo sets for one month and day. For each entry of the days
 * array it makes the key "entry-MM-dd" from the query's month_day parameter and keeps only the
 * keys that the DayIndex counts above zero. Each kept item gets a display date from DayIndex and
 * its own "day" query, so it can be used as a PhotoSet.
 */
package com.milelix.shoebox.cache;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class DayList {

    public static Calendar calendar = Calendar.getInstance();

    private List<DayItem> items;
    public PhotoSet query; // the original query

    /**
     * originalQuery must be non-null and carry a month_day parameter. Without one, getMonthDay
     * returns null and building the keys fails as soon as the days array is non-empty.
     */
    public DayList(DayIndex index, String[] monthDays, PhotoSet originalQuery) {

        // save original query
        query = originalQuery;

        // build mapped items
        items = new LinkedList<DayItem>();
        fillItems(items, index, monthDays,
                getMonthDay(query),
                query.source);
    }

    public final int getCount() {
        return items.size();
    }

    /**
     * Linear search over the items, returning the first position whose key equals targetKey, or
     * -1. targetKey must be non-null.
     */
    public final int indexOfDay(final String targetKey) {
        final int count = items.size();
        for (int i = 0; i < count; i++) {
            if (targetKey.equals(getItem(i).key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the item's stored days-array entry, not its full key. Unlike getItem, it throws for
     * an index out of range.
     */
    public final String getDay(int index) {
        DayItem item = items.get(index);
        return String.valueOf(item.day);
    }

    /**
     * Returns null rather than throwing for a position out of range.
     */
    public final PhotoSet getItem(int index) {
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        } else {
            return null;
        }
    }

    /**
     * The set's queryParams must be non-null. Returns the first month_day value, or null if there
     * is none.
     */
    public static String getMonthDay(PhotoSet set) {
        for (NameValuePair pair : set.queryParams) {
            if ("month_day".equals(pair.getName())) {
                return pair.getValue();
            }
        }
        return null;
    }

    // generate items
    private static void fillItems(List<DayItem> items, DayIndex index,
            String[] days, String monthDay,
            ReasonPick source) {
        DayItem item;
        // For example, monthDay "3-7" with entry "YYYY" gives the key "YYYY-03-07" after
        // zero-padding both parts. formatDisplayDate reads the first four characters as the year,
        // so each entry must be four digits.
        for (String day : days) {
            // build key
            String[] parts = monthDay.split("[-]");
            int month = Integer.valueOf(parts[0]);
            int date = Integer.valueOf(parts[1]);
            StringBuilder key = new StringBuilder(day);
            key.append('-').append(String.format("%02d", month));
            key.append('-').append(String.format("%02d", date));

            // check item count
            int count = index.getCount(key.toString());
            // A missing day (-1) and a day counted at zero are both left out, so only days with
            // photos become items.
            if (count > 0) {
                // create item
                String date2 = key.toString();
                String fullDate = DayIndex.formatDisplayDate(date2);
                item = new DayItem(fullDate, date2, day, source, count);
                items.add(item);
            }
        }
    }

    /**
     * A PhotoSet whose query selects a single full day key in natural order. It also keeps the
     * days-array entry that getDay returns.
     */
    static final class DayItem extends PhotoSet {

        // fields
        String day;

        public DayItem(String date, String fullKey, String day,
                ReasonPick source, int count) {

            // fields
            this.day = day;

            // set query
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("day", fullKey));
            params.add(new BasicNameValuePair("order", "natural"));

            // init
            super.initialize(fullKey, date, null, null, null, params, source, count);

        }
    }

}
