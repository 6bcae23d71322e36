package com.milelix.shoebox.cache;

import android.util.SparseArray;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

/** Index for the timeline/calendar view. */
public final class TimelineIndex {
    /**
     * Shared by all calls of formatSectionTitle. Only day and month are set, so the other fields
     * keep whatever earlier calls or creation left.
     */
    private static Calendar calendar = Calendar.getInstance();

    /** The list of timeline sections. */
    public LinkedList<PhotoSet> sections = new LinkedList<>();

    /** The list of monthly sections. */
    public LinkedList<PhotoSet> monthSections = new LinkedList<>();

    /** This is a mapping of days to photo counts. */
    HashMap<String, Integer> dayCounts = new HashMap<>();

    /** This is a mapping of months to photo counts. */
    HashMap<String, Integer> monthCounts = new HashMap<>();

    /** This is a sparse mapping of row numbers to labels. */
    public SparseArray<String> labels = new SparseArray<>();

    /** Get the number of photos for the specified date. */
    public final int getDayCount(String date) {
        // Unknown dates give 0, never null.
        Integer i = dayCounts.get(date);
        return i != null ? i : 0;
    }

    public final int getMonthCount(String date) {
        Integer i = monthCounts.get(date);
        return i != null ? i : 0;
    }

    static String formatSectionTitle(PhotoSet section) {
        // The first query parameter must start with "YYYY-MM". The result is the abbreviated month
        // name, a space and the year.
        String[] date = section.queryParams.get(0).getValue().split("[-]");
        String year = date[0];
        String month = date[1];

        // Day is set to 1 before the month, so a current day past the target month's length cannot
        // roll the date into the next month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, Integer.valueOf(month) - 1);

        return String.format(Locale.getDefault(), "%tb", calendar) + " " + year;
    }
}
