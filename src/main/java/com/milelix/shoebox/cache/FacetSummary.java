/*
 * Holds the buckets of each facet and turns them into display text, query parameters and photo
 * sets. bucketsByFacet maps a facet label to its array of buckets, and the lookup methods scan
 * that array for the first bucket whose name matches. populateSummary reads the YEAR and
 * YEAR_MONTH buckets and appends sets to a TimelineIndex, recording where each month's items
 * start. matchesFacets decides whether the facet list this summary was built with covers a
 * request. The constructor leaves bucketsByFacet null, so it must be assigned before any lookup or
 * populateSummary call.
 */
package com.milelix.shoebox.cache;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FacetSummary {

    /**
     * matchesFacets compares these arrays by reference, so its shortcut matches only fire when
     * callers pass these exact instances.
     */
    public static final String[] dayYearFacets;
    public static final String[] yearDayFacets;
    public static final String[] allFacets;
    private static final String TAG2 = "m";
    /**
     * This is shared by all instances and reset to the default locale whenever one is constructed;
     * formatValue uses it for month names.
     */
    private static Locale locale;
    public FacetOrderComparator facetOrder;
    /**
     * getNames uses this to order buckets by count, highest first.
     */
    private CountComparator countOrder;
    /**
     * Keys are FacetType labels such as "year_month", not enum constant names.
     */
    public HashMap<String, FacetBucket[]> bucketsByFacet;
    HashMap<String, FacetBucket> bucketsByKey;
    TimelineIndex summary;
    public com.milelix.shoebox.cache.DayIndex provider;
    /**
     * These are the facet labels this summary was built with; only matchesFacets reads them.
     */
    private String[] facetNames;
    private Calendar calendar;

    public FacetSummary(String[] facetNames) {
        this.locale = Locale.getDefault();
        this.calendar = Calendar.getInstance();
        this.facetOrder = new FacetOrderComparator((byte) 0);
        this.countOrder = new CountComparator((byte) 0);
        this.facetNames = facetNames;
    }

    // Turns a raw facet value (e.g. "2012-3", "Mon-Late") into display text.
    private static String formatValue(String facet, String value, int y, int m, int d) {
        String nv = value;
        Calendar c = Calendar.getInstance();
        // The day is pinned to 1 before the month changes, so that on the 31st, moving to a
        // shorter month such as February does not roll over into the next month.
        c.set(Calendar.DAY_OF_MONTH, 1);
        FacetType facetType = FacetType.fromLabel(facet);
        // An unknown label returns the facet label itself, not the value.
        if (facetType == null) {
            return facet;
        }
        switch (facetType) {
            case MONTH:
                // Calendar.MONTH is zero-based, so the value "3" becomes index 2
                // and prints as March in the current locale.
                c.set(Calendar.MONTH, Integer.valueOf(value).intValue() - 1);
                nv = new Formatter(locale).format("%tB", c).toString();
                break;
            case YEAR_MONTH:
                // The month name comes from the bucket's month m, and the year from the text
                // before the first '-'; for example, "2012-3" with m=3 gives "March 2012".
                c.set(Calendar.MONTH, m - 1);
                nv = new StringBuilder(String.format(locale, "%tB", c)).append(' ').append(value.substring(0, value.indexOf('-'))).toString();
                break;
            case MONTH_DAY:
                // "Mar-14" becomes "Mar 14"; a value without '-' makes indexOf return -1, and
                // substring then throws.
                nv = new StringBuilder(String.valueOf(value.substring(0, value.indexOf('-')))).append(' ').append(value.substring(value.indexOf('-') + 1)).toString();
                break;
            case TOD:
                // Only "Late" is rewritten; other time-of-day values pass through unchanged.
                if (value.equals("Late")) {
                    nv = "Night";
                    break;
                }
                break;
            case DOW_TOD:
                // "Mon-Late" becomes "Mon Night", and "Mon-Morning" becomes "Mon Morning".
                String dow = value.substring(0, value.indexOf('-'));
                String tod = nv.substring(nv.indexOf('-') + 1);
                if (tod.equals("Late")) {
                    tod = "Night";
                }
                nv = new StringBuilder(String.valueOf(dow)).append(' ').append(tod).toString();
                break;
            case SEASON_DOW:
                // "Winter-Sunday" becomes "Winter Sundays".
                nv = new StringBuilder(String.valueOf(value.substring(0, value.indexOf('-')))).append(' ').append(nv.substring(nv.indexOf('-') + 1)).append('s').toString();
                break;
            case DAY:
                // The text comes only from the bucket's y, m and d, not from value; %td pads the
                // day to two digits, so y=2012, m=3, d=5 gives "March 05 2012".
                c.set(Calendar.YEAR, y);
                String year = String.format(locale, "%tY", c);
                c.set(Calendar.MONTH, m - 1);
                String mon = String.format(locale, "%tB", c);
                c.set(Calendar.DAY_OF_MONTH, d);
                String day = String.format(locale, "%td", c);
                nv = new StringBuilder(String.valueOf(mon)).append(' ').append(day).append(' ').append(year).toString();
                break;
            default:
                break;
        }
        return nv;
    }

    static {
        dayYearFacets = new String[]{FacetType.DAY.toString(), FacetType.YEAR.toString()};
        yearDayFacets = new String[]{FacetType.DAY.toString(), FacetType.YEAR.toString()};
        // This lists eleven labels; a summary built with this array matches any request in
        // matchesFacets.
        allFacets = new String[]{FacetType.DAY.toString(), FacetType.YEAR.toString(), FacetType.MONTH.toString(), FacetType.MONTH_DAY.toString(), FacetType.DOW.toString(), FacetType.COUNTRY.toString(), FacetType.PROVINCE.toString(), FacetType.CITY.toString(), FacetType.NEIGHBORHOOD.toString(), FacetType.SEASON.toString(), FacetType.CAMERA.toString()};
    }

    /**
     * DAY, MONTH_DAY, SEASON_DOW, CITY_PROVINCE_COUNTRY and unknown labels have no case here and
     * fall back to the label itself.
     */
    public static String topTitle(String facet) {
        FacetType facetType = FacetType.fromLabel(facet);
        if (facetType == null) {
            return facet;
        }
        switch (facetType) {
            case MONTH:
                return "Top Month of Year";
            case YEAR_MONTH:
                return "Top Months";
            case TOD:
                return "Top Time of Day";
            case DOW_TOD:
                return "Top Time of Week";
            case SEASON:
                return "Top Seasons";
            case CAMERA:
                return "Top Cameras";
            case NEIGHBORHOOD:
                return "Top Neighbourhoods";
            case CITY:
                return "Top Cities";
            case PROVINCE:
                return "Top Provinces/States";
            case COUNTRY:
                return "Top Countries";
            case YEAR:
                return "Top Years";
            case DOW:
                return "Top Day of Week";
            default:
                return facet;
        }
    }

    /**
     * Facet types without a case here, and unknown labels, return the label unchanged.
     */
    public static String title(String facet) {
        FacetType facetType = FacetType.fromLabel(facet);
        if (facetType == null) {
            return facet;
        }
        switch (facetType) {
            case MONTH:
                return "Month of Year";
            case YEAR_MONTH:
                return "Month";
            case TOD:
                return "Time of Day";
            case DOW_TOD:
                return "Time of Week";
            case SEASON:
                return "Season";
            case CAMERA:
                return "Camera";
            case NEIGHBORHOOD:
                return "Neighbourhood";
            case CITY:
                return "City";
            case PROVINCE:
                return "Province/State";
            case COUNTRY:
                return "Country";
            case YEAR:
                return "Year";
            case DOW:
                return "Day of Week";
            default:
                return facet;
        }
    }

    /**
     * Each year becomes one entry in sections. Each month becomes one entry in monthSections plus
     * a label at the next index, and monthCounts maps its key to a running item offset; for
     * example, months with totals 10 and 4 get offsets 0 and 10. Labels, counts and params come
     * from this.bucketsByFacet through createSet, not from the map passed in.
     */
    final void populateSummary(TimelineIndex summary, HashMap<String, FacetBucket[]> bucketsByFacet) {
        int ni = 0;
        String facet = FacetType.YEAR.toString();
        FacetBucket[] yearBuckets = bucketsByFacet.get(facet);
        if (yearBuckets != null) {
            for (FacetBucket yearBucket : yearBuckets) {
                PhotoSet gal = createSet(yearBucket.name, facet, yearBucket);
                summary.sections.add(gal);
            }
        }
        facet = FacetType.YEAR_MONTH.toString();
        FacetBucket[] nowBuckets = bucketsByFacet.get(facet);
        if (nowBuckets != null) {
            int idx = 0;
            int len = nowBuckets.length;
            while (idx < len) {
                FacetBucket now = nowBuckets[idx];
                String key = now.name;
                PhotoSet gal = createSet(key, facet, now);
                String year = String.valueOf(now.year);
                summary.monthSections.add(gal);
                summary.labels.append(summary.labels.size(), TimelineIndex.formatSectionTitle(gal));
                // Only the first month seen for a year is recorded, so dayCounts maps each year to
                // its first month section, which depends on the order of the bucket array.
                if (!summary.dayCounts.containsKey(year)) {
                    summary.dayCounts.put(year, summary.monthSections.size() - 1);
                }
                // running offset at which each month's items start
                summary.monthCounts.put(key, ni);
                ni += gal.total;
                idx++;
            }
        }
    }

    /**
     * Only the bucket's name is used; label, count, params and detail are each found by a separate
     * scan of bucketsByFacet. The count is -1 if no bucket matches.
     */
    private PhotoSet createSet(String key, String facet, FacetBucket now) {
        String name = now.name;
        String yearStr = getLabel(facet, name);
        int count = getCount(facet, name);
        List<NameValuePair> p = getParams(facet, name);
        return com.milelix.shoebox.cache.ShoeboxData.newPhotoSet(key, yearStr, null, getDetail(facet, name), p, count);
    }

    /**
     * This always adds facet=value, and adds an "order" pair only when defaultSort is non-null.
     */
    static List<NameValuePair> buildParams(String facet, String facetValue, String defaultSort) {
        List<NameValuePair> params = new LinkedList();
        params.add(new BasicNameValuePair(facet, facetValue));
        if (defaultSort != null) {
            params.add(new BasicNameValuePair("order", defaultSort));
        }
        return params;
    }

    /**
     * This returns null for an unknown facet. With sort set, it sorts a copy, so the stored bucket
     * order never changes.
     */
    public final String[] getNames(String facet, boolean sort) {
        FacetBucket[] buckets = this.bucketsByFacet.get(facet);
        if (buckets != null) {
            if (sort) {
                FacetBucket[] newBuckets = new FacetBucket[buckets.length];
                for (int n = 0; n < newBuckets.length; n++) {
                    newBuckets[n] = buckets[n];
                }
                // Arrays.sort on objects is stable, so buckets with equal counts keep their stored
                // order.
                Arrays.sort(newBuckets, this.countOrder);
                buckets = newBuckets;
            }
            String[] names = new String[buckets.length];
            for (int n = 0; n < names.length; n++) {
                names[n] = buckets[n].name;
            }
            return names;
        }
        return null;
    }

    /**
     * Without a matching bucket, year, month and day reach formatValue as -1.
     */
    public final String getLabel(String facet, String facetValue) {
        int k = -1;
        FacetBucket[] buckets = this.bucketsByFacet.get(facet);
        FacetBucket bucket = null;
        if (buckets != null) {
            for (int n = 0; n < buckets.length; n++) {
                if (buckets[n].name.equals(facetValue)) {
                    bucket = buckets[n];
                    break;
                }
            }
        }
        int i = bucket != null ? bucket.year : -1;
        int j = bucket != null ? bucket.month : -1;
        if (bucket != null) {
            k = bucket.day;
        }
        return formatValue(facet, facetValue, i, j, k);
    }

    /**
     * This returns the first matching bucket's params, or null.
     */
    public final List<NameValuePair> getParams(String facet, String facetValue) {
        FacetBucket[] buckets = this.bucketsByFacet.get(facet);
        if (buckets != null) {
            for (int n = 0; n < buckets.length; n++) {
                if (buckets[n].name.equals(facetValue)) {
                    return buckets[n].params;
                }
            }
        }
        return null;
    }

    /**
     * The value -1 signals no matching facet or value.
     */
    public final int getCount(String facet, String facetValue) {
        FacetBucket[] buckets = this.bucketsByFacet.get(facet);
        if (buckets != null) {
            for (int n = 0; n < buckets.length; n++) {
                if (buckets[n].name.equals(facetValue)) {
                    return buckets[n].count;
                }
            }
        }
        return -1;
    }

    /**
     * This returns the first matching bucket's detail, or null.
     */
    public final String getDetail(String facet, String facetValue) {
        FacetBucket[] buckets = this.bucketsByFacet.get(facet);
        if (buckets != null) {
            for (int n = 0; n < buckets.length; n++) {
                if (buckets[n].name.equals(facetValue)) {
                    return buckets[n].detail;
                }
            }
        }
        return null;
    }

    public final boolean matchesFacets(String[] facetsWanted) {
        // A summary with no facet list matches only a null request, through the reference check
        // below.
        if (this.facetNames == null && facetsWanted != null) {
            return false;
        }
        if (this.facetNames == facetsWanted) {
            return true;
        }
        if (this.facetNames == allFacets) {
            return true;
        }
        if (this.facetNames == yearDayFacets && facetsWanted == dayYearFacets) {
            return true;
        }
        if (this.facetNames == dayYearFacets && facetsWanted == yearDayFacets) {
            return true;
        }
        // A null request does not match non-null facetNames. Every wanted name
        // must be present, so an empty request matches.
        if (facetsWanted == null) {
            return false;
        }
        // For example, facetNames {day, year, city} matches a request for {city} but not one for
        // {camera_model}.
        Set<String> nameSet = new HashSet(Arrays.asList(this.facetNames));
        for (String wanted : facetsWanted) {
            if (!nameSet.contains(wanted)) {
                return false;
            }
        }
        return true;
    }

    /**
     * toString returns the label, and that label, not name(), is what bucketsByFacet keys and the
     * static facet arrays hold.
     */
    public enum FacetType {
        YEAR("year"),
        MONTH("month"),
        YEAR_MONTH("year_month"),
        DAY("day"),
        MONTH_DAY("month_day"),
        TOD("tod"),
        DOW("dow"),
        DOW_TOD("dow_tod"),
        COUNTRY("country"),
        PROVINCE("province"),
        CITY("city"),
        NEIGHBORHOOD("neighbourhood"),
        CITY_PROVINCE_COUNTRY("city_province_country"),
        SEASON("season"),
        SEASON_DOW("season_dow"),
        /**
         * Labels differ from constant names ("camera_model", "neighbourhood"), so lookups must use
         * the labels.
         */
        CAMERA("camera_model");
        private String label;

        private FacetType(String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return this.label;
        }

        /**
         * This is a linear scan; a null or unknown label returns null, which every switch in this
         * class guards against.
         */
        public static FacetType fromLabel(String label) {
            FacetType[] types = values();
            int len = types.length;
            for (int idx = 0; idx < len; idx++) {
                FacetType ft = types[idx];
                if (ft.toString().equals(label)) {
                    return ft;
                }
            }
            return null;
        }
    }

    /**
     * Buckets sort by newer year first, then newer month, then earlier day; for example,
     * (2012,3,5) precedes (2011,12,1), and day 5 precedes day 9 within a month.
     */
    static final class DateComparator implements Comparator {
        private DateComparator() {
        }

        DateComparator(byte b) {
            this();
        }

        @Override
        public final int compare(Object obj, Object obj2) {
            FacetBucket f1 = (FacetBucket) obj;
            FacetBucket f2 = (FacetBucket) obj2;
            int cmp = f2.year - f1.year;
            if (cmp == 0) {
                cmp = f2.month - f1.month;
                if (cmp == 0) {
                    cmp = f1.day - f2.day;
                }
            }
            return cmp;
        }
    }

    /**
     * The result is descending by count: comparing counts 7 and 3 gives 3-7 = -4, so 7 sorts
     * first.
     */
    static final class CountComparator implements Comparator {
        private CountComparator() {
        }

        CountComparator(byte b) {
            this();
        }

        @Override
        public final int compare(Object obj, Object obj2) {
            FacetBucket f1 = (FacetBucket) obj;
            return ((FacetBucket) obj2).count - f1.count;
        }
    }

    /**
     * The constructor does not set year, month, day or key, so they stay 0 or null until assigned
     * elsewhere. compareTo reverses name order, so "b" sorts before "a".
     */
    static final class FacetBucket implements Comparable {
        String detail;
        int count;
        int year;
        int month;
        int day;
        String key;
        String name;
        List<NameValuePair> params;

        @Override
        public final int compareTo(Object obj) {
            return ((FacetBucket) obj).name.compareTo(this.name);
        }

        public FacetBucket(String label, int count, List<NameValuePair> params, String detail) {
            this.name = label;
            this.count = count;
            this.params = params;
            this.detail = detail;
        }

        @Override
        public final String toString() {
            // For example, this gives "name=2012 (42)".
            return "name=" + this.name + " (" + this.count + ")";
        }
    }

    /**
     * Facet labels are ordered by a fixed rank: dow_tod 0, then camera, neighbourhood, city,
     * province, country, season, year, year_month, month and dow, with tod 11. Other enum labels
     * get 12 and unknown labels get Integer.MAX_VALUE, so compare("city", "year") = 3-7 puts city
     * first.
     */
    public static final class FacetOrderComparator implements Comparator {
        private FacetOrderComparator() {
        }

        FacetOrderComparator(byte b) {
            this();
        }

        private static int facetRank(String facet) {
            int i;
            FacetType facetType = FacetType.fromLabel(facet);
            if (facetType == null) {
                return Integer.MAX_VALUE;
            }
            switch (facetType) {
                case MONTH:
                    i = 9;
                    break;
                case YEAR_MONTH:
                    i = 8;
                    break;
                case TOD:
                    i = 11;
                    break;
                case DOW_TOD:
                    i = 0;
                    break;
                case SEASON:
                    i = 6;
                    break;
                case CAMERA:
                    i = 1;
                    break;
                case NEIGHBORHOOD:
                    i = 2;
                    break;
                case CITY:
                    i = 3;
                    break;
                case PROVINCE:
                    i = 4;
                    break;
                case COUNTRY:
                    i = 5;
                    break;
                case YEAR:
                    i = 7;
                    break;
                case DOW:
                    i = 10;
                    break;
                default:
                    i = 12;
                    break;
            }
            return i;
        }

        @Override
        public final int compare(Object obj, Object obj2) {
            return facetRank((String) obj) - facetRank((String) obj2);
        }
    }
}
