/*
 * Builds ranked lists of device contacts that have an email or phone, and remembers which contacts
 * were last shared with and through which app package. A query reads email, phone and name data
 * rows into a map keyed by raw contact id, then adds per-account activity details. It then drops
 * unusable entries and duplicate names, and sorts by name or by a rank that puts remembered
 * contacts first. Remembered shares are kept as a most-recent-first list of raw ids with packages,
 * mirrored in an id set and persisted as JSON in shared preferences. loadSuggestions fills a cache
 * on a background thread, and later queries filter and sort that cache instead of querying the
 * contacts provider.
 */
package com.milelix.shoebox.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.widget.ImageView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.ReferralHelper;
import com.milelix.shoebox.share.contact.ShareTarget;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactSuggestions {

    // ========================================================================
    // State and constants
    // ========================================================================

    private static List<PreferredContact> preferredContacts;
    /**
     * preferredContactIds mirrors the raw ids in preferredContacts so membership checks are
     * constant time, and both must change together. The set starts empty and only gains ids after
     * loadPreferredContacts has created the list, so any code that finds an id here can index into
     * the list without a null check.
     */
    private static Set<String> preferredContactIds;
    /**
     * Unfiltered contact list built by the loadSuggestions thread; once it is non-empty,
     * queryContacts serves every query from it. It is volatile so the background thread's
     * assignment is seen by readers on other threads.
     */
    private static volatile List<ContactInfo> suggestedContacts;
    /**
     * Set while the background load runs so repeat calls to loadSuggestions return instead of
     * starting another thread.
     */
    private static volatile boolean loadingSuggestions = false;

    private static final Comparator<ContactInfo> nameComparator;
    private static final Comparator<ContactInfo> rankComparator;

    /**
     * Key of the JSON array string inside the preferences file named by the next constant.
     */
    private static final String PREFERRED_CONTACTS_KEY = "preferredContactsKey";
    private static final String PREFERRED_CONTACTS_KEY_PREFS = "com.milelix.shoeboxpreferredContacts";

    // ========================================================================
    // Filters
    // ========================================================================

    private static final ContactFilter phoneFilter;
    private static final ContactFilter emailFilter;
    private static final ContactFilter emailOrPhoneFilter;

    // ========================================================================
    // Initializer
    // ========================================================================

    static {
        // Comparators
        nameComparator = new NameComparator();
        rankComparator = new RankComparator();

        // Filters
        phoneFilter = new HasPhoneFilter();
        emailFilter = new HasEmailFilter();
        emailOrPhoneFilter = new HasEmailOrPhoneFilter();

        // Preferred contacts
        preferredContacts = null;
        // Created eagerly, unlike preferredContacts, so contains checks in the comparators and
        // dedupe work before any preferences are read.
        preferredContactIds = new HashSet<String>();

        // Cache
        loadingSuggestions = false;
        suggestedContacts = null;
    }

    // ========================================================================
    // Nested types
    // ========================================================================

    public static interface ContactInfo {

        /**
         * Every method in this class that receives a ContactInfo casts it to Contact, so only
         * instances returned by this class may be passed back in.
         */
        public abstract String getEmail();

        public abstract String getPhone();

        public abstract String getFullName();

        public abstract String getAccountType();

        public abstract String getDisplayName();

        public abstract String getPreferredPackage(Context context);

        public abstract void loadPhotoInto(ImageView imageView);

        /**
         * Runs a content provider query on the calling thread; PhotoLoadTask calls it from its
         * background step.
         */
        public byte[] loadPhotoBytes(Context context);
    }

    /**
     * One remembered share: the raw contact id and the package of the app last used with that
     * contact.
     */
    private static abstract interface PreferredContact {

        public abstract String getCid();

        public abstract String getPackage();

        public abstract void setPackage(String packageName);
    }

    /**
     * Only the package is mutable, so recordUsage can update an entry in place before moving it to
     * the front.
     */
    private static class PreferredContactImpl implements PreferredContact {

        private String cid;
        private String packageName;

        public PreferredContactImpl(String cid, String packageName) {
            this.cid = cid;
            this.packageName = packageName;
        }

        @Override
        public final void setPackage(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public final String getCid() {
            return cid;
        }

        @Override
        public final String getPackage() {
            return packageName;
        }
    }

    private interface ContactFilter {

        /**
         * Every filter first requires Contact.hasUsableInfo, then checks the field it is named
         * for.
         */
        public abstract boolean accepts(Contact contact);
    }

    private static class HasEmailOrPhoneFilter implements ContactFilter {

        @Override
        public final boolean accepts(Contact contact) {
            if (!contact.hasUsableInfo()) {
                return false;
            }

            final String email = contact.email;
            final String phone = contact.phone;

            // Accepts when either field is non-empty, so a contact with a phone and an empty email
            // string still passes.
            return !(email == null || email.length() == 0) || !(phone == null || phone.length() == 0);
        }
    }

    private static class HasEmailFilter implements ContactFilter {

        @Override
        public final boolean accepts(Contact contact) {
            if (!contact.hasUsableInfo()) {
                return false;
            }

            return !(contact.email == null || contact.email.length() == 0);
        }
    }

    private static class HasPhoneFilter implements ContactFilter {

        @Override
        public final boolean accepts(Contact contact) {
            if (!contact.hasUsableInfo()) {
                return false;
            }

            return !(contact.phone == null || contact.phone.length() == 0);
        }
    }

    // ========================================================================
    // Contact suggestions
    // ========================================================================

    private static void savePreferredContacts(Context context) {
        // Serialises the whole list in order as objects with cid and package. A JSONException ends
        // the loop, but entries added before it are still written.
        JSONArray prefs = new JSONArray();
        try {
            for (PreferredContact prefContact : preferredContacts) {
                JSONObject pref = new JSONObject();
                pref.put("cid", prefContact.getCid());
                pref.put("package", prefContact.getPackage());
                prefs.put(pref);
            }
        } catch (JSONException e) {
            AppUtils.logException(e);
        }

        // An empty array skips the write, leaving whatever string was stored before.
        if (prefs.length() == 0) {
            return;
        }

        final SharedPreferences sp = context.getSharedPreferences(PREFERRED_CONTACTS_KEY_PREFS, AppUtils.getPreferencesMode());
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString(PREFERRED_CONTACTS_KEY, prefs.toString());
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Reads the stored list once per process; the null check makes later calls return at once.
     * synchronized so recordUsage, getTopContacts and the loader thread cannot build the list
     * twice.
     */
    static synchronized void loadPreferredContacts(Context context) {
        if (preferredContacts != null) {
            return;
        }

        final SharedPreferences sp = context.getSharedPreferences(PREFERRED_CONTACTS_KEY_PREFS, AppUtils.getPreferencesMode());
        final String preferredContactsRaw = sp.getString(PREFERRED_CONTACTS_KEY, null);

        // Read the stored preferred contacts, starting from the first entry.
        preferredContacts = new LinkedList<PreferredContact>();
        // The list is created before parsing, so a missing or unreadable value still counts as
        // loaded and is never read again.
        if (preferredContactsRaw == null) {
            return;
        }

        // Entries keep their stored order, most recent first. A malformed entry throws and ends
        // parsing, keeping the entries read before it.
        try {
            final JSONArray prefs = new JSONArray(preferredContactsRaw);
            for (int i = 0; i < prefs.length(); i++) {
                final JSONObject pref = prefs.getJSONObject(i);
                final String cid = pref.getString("cid");
                final String packageName = pref.getString("package");

                final PreferredContact prefContact = new PreferredContactImpl(cid, packageName);
                preferredContacts.add(prefContact);
                preferredContactIds.add(cid);
            }
        } catch (JSONException e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Returns the contact's position in the preferred list, 0 being the most recently used, or -1.
     * The list must already be loaded; callers reach this only after finding the id in
     * preferredContactIds.
     */
    static int preferredIndex(ContactInfo contact) {
        final String cid = ((Contact) contact).rawContactId;
        for (int i = preferredContacts.size() - 1; i >= 0; i--) {
            if (cid.equals(preferredContacts.get(i).getCid())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * An empty cached list counts as no suggestions, so queryContacts falls back to live queries
     * and loadSuggestions may run again.
     */
    public static boolean hasSuggestions() {
        if (null == suggestedContacts) {
            return false;
        }
        return suggestedContacts.size() > 0;
    }

    /**
     * Starts a background load of every usable contact into suggestedContacts, then loads the
     * preferred list. It returns at once without contacts permission, while a load is running, or
     * once results exist.
     */
    public static void loadSuggestions(final Activity activity) {
        if (!ReferralHelper.hasContactsPermission(activity)) {
            return;
        }

        if (loadingSuggestions || hasSuggestions()) {
            return;
        }

        loadingSuggestions = true;
        Thread loadThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Query contacts
                    suggestedContacts = queryContacts(activity, rankComparator, emailOrPhoneFilter);

                    // Load preferred contacts.
                    loadPreferredContacts(activity);

                } finally {
                    // Cleared in finally so a query that throws does not block later attempts; the
                    // cache then stays as it was.
                    loadingSuggestions = false;
                }
            }
        };

        // Thread.MIN_PRIORITY + 1 gives priority 2, just above the lowest level.
        loadThread.setPriority(Thread.MIN_PRIORITY + 1);
        loadThread.start();
    }

    /**
     * Marks a contact as most recently shared with through packageName and persists the list. A
     * known contact moves to the front with the new package, and a new one is inserted at the
     * front. synchronized with the other users of the preferred list.
     */
    public static synchronized void recordUsage(Context context, ContactInfo otherContact, String packageName) {
        // First, let's load the preferred contacts.
        loadPreferredContacts(context);

        // Cid
        final String cid = ((Contact) otherContact).rawContactId;
        // The id set answers membership quickly; the index lookup confirms the list holds the id
        // before it is moved.
        if (preferredContactIds.contains(cid)) {
            final int index = preferredIndex(otherContact);
            if (index != -1) {
                // Get the contact that we just shared and update the package.
                final PreferredContact prefContact = preferredContacts.get(index);
                prefContact.setPackage(packageName);

                // Remove it from the list.
                preferredContacts.remove(index);

                // Now add it at the beginning of the list to preserve the order.
                preferredContacts.add(0, prefContact);

                // Write this to disk so we can preserve it across restarts.
                savePreferredContacts(context);
                // Returning here skips the insert path, so a moved contact is not added a second
                // time.
                return;
            }
        }

        // limit to top five preferred contacts
        if (preferredContacts.size() > 4) {
            // Evicts the least recent entry once five are held. Example: [A,B,C,D,E] followed by a
            // new F gives [F,A,B,C,D]. Both the list and the set lose the evicted id.
            final PreferredContact last = preferredContacts.get(preferredContacts.size() - 1);
            preferredContactIds.remove(last.getCid());
            preferredContacts.remove(last);
        }

        // We don't have a record of this contact, so we can safely add it now.
        preferredContactIds.add(cid);
        preferredContacts.add(0, new PreferredContactImpl(cid, packageName));

        // Write this to disk so we can preserve it across restarts.
        savePreferredContacts(context);
    }

    /**
     * Returns up to four contacts ordered by RankComparator, which places remembered contacts
     * first in recency order.
     */
    public static synchronized List<ContactInfo> getTopContacts(Context context) {
        // Load preferred contacts if not loaded.
        loadPreferredContacts(context);

        // With at least 4 preferred contacts, only those are queried;
        // otherwise the whole phonebook is used.
        final List<ContactInfo> contacts;
        // With four or more remembered ids the query is limited to those raw contacts. With fewer,
        // the whole phonebook, or the cache when filled, supplies the candidates.
        if (4 <= preferredContactIds.size()) {
            // Query contacts by Id.
            contacts = buildContacts(context, queryContactsById(context, preferredContactIds), rankComparator, emailOrPhoneFilter);
        } else {
            contacts = queryContacts(context, rankComparator, emailOrPhoneFilter);
        }

        // Limit to the top 4
        if (contacts.size() > 4) {
            // subList returns a view backed by the sorted list, not a copy.
            return contacts.subList(0, 4);
        } else {
            return contacts;
        }
    }

    /**
     * Alphabetical lists with no size limit, differing only in which field the filter requires.
     */
    public static List<ContactInfo> getEmailContacts(Context context) {
        return queryContacts(context, nameComparator, emailFilter);
    }

    public static List<ContactInfo> getPhoneContacts(Context context) {
        return queryContacts(context, nameComparator, phoneFilter);
    }

    /**
     * Rank-ordered and trimmed to the first 20; getTopPhoneContacts does the same for phone
     * numbers.
     */
    public static List<ContactInfo> getTopEmailContacts(Context context) {
        final List<ContactInfo> contacts = queryContacts(context, rankComparator, emailFilter);
        if (contacts.size() > 20) {
            return contacts.subList(0, 20);
        } else {
            return contacts;
        }
    }

    public static List<ContactInfo> getTopPhoneContacts(Context context) {
        final List<ContactInfo> contacts = queryContacts(context, rankComparator, phoneFilter);
        if (contacts.size() > 20) {
            return contacts.subList(0, 20);
        } else {
            return contacts;
        }
    }

    /**
     * With a non-empty cache, filters and sorts a new list built from it, so the details are those
     * read when loadSuggestions ran. Otherwise it runs the full provider query on every call and
     * does not fill the cache.
     */
    public static synchronized List<ContactInfo> queryContacts(Context context, Comparator<ContactInfo> sorter, ContactFilter filter) {
        final boolean cached = hasSuggestions();

        if (cached) {
            final List<ContactInfo> contacts = new LinkedList<ContactSuggestions.ContactInfo>();
            // The returned lists hold the same Contact instances as the cache, including any photo
            // bytes already loaded into them.
            for (final ContactInfo contact : suggestedContacts) {
                // Apply filter
                if (filter.accepts((Contact) contact)) {
                    contacts.add(contact);
                }
            }

            Collections.sort(contacts, sorter);

            return contacts;
        } else {
            // Query all and build contacts
            return buildContacts(context, queryAllContacts(context), sorter, filter);
        }
    }

    // ========================================================================
    // Building
    // ========================================================================

    private static List<ContactInfo> buildContacts(Context context, Map<String, ContactInfo> contacts, Comparator<ContactInfo> sorter, ContactFilter filter) {
        // Accounts
        final List<AccountInfo> accounts = queryAccounts(context);

        // Contact details
        fillContactDetails(context, accounts, contacts);

        // Reduce duplicates
        final List<ContactInfo> reduced = dedupeContacts(contacts, accounts, filter);

        // Sort it
        Collections.sort(reduced, sorter);

        // Return it
        return reduced;
    }

    // ========================================================================
    // Accounts
    // ========================================================================

    private static List<AccountInfo> queryAccounts(Context context) {

        // Collects one AccountInfo for each device account that owns at least one raw contact, and
        // marks the Google account with the most contacts as primary.
        final List<AccountInfo> accounts = new LinkedList<AccountInfo>();
        final String[] accountProjection = new String[]{RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE};

        AccountInfo primaryAccount = null;

        // Iterate all the accounts on the device
        for (Account account : AccountManager.get(context).getAccounts()) {
            final String type = account.type;
            final String name = account.name;

            // Find out how many contacts are on this account.
            final Cursor accountCursor = context.getContentResolver().query(RawContacts.CONTENT_URI,
                    accountProjection,
                    RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.ACCOUNT_NAME + " = ?",
                    new String[]{type, name}, null);
            // The count is -1 when the provider returns no cursor, so such accounts are skipped
            // below just like empty ones.
            final int count = accountCursor != null ? accountCursor.getCount() : -1;

            // Close the cursor
            if (accountCursor != null) {
                accountCursor.close();
            }

            // Skip accounts without contacts.
            if (0 >= count) {
                continue;
            }

            // A Google account is primary if it is the first one found
            // or it has more contacts than the previous one.
            final AccountInfo info = new AccountInfo(type, name, count);
            if ("com.google".equals(type)) {
                // The strict greater-than keeps the first account on a tie. Example: Google
                // accounts with 120 and 120 contacts keep the first; with 80 then 200, the second
                // is chosen.
                if (primaryAccount == null || count > primaryAccount.count) {
                    primaryAccount = info;
                }
            }

            accounts.add(info);
        }

        // Mark the primary account before returning
        final AccountInfo primary = primaryAccount;
        if (primary != null) {
            // Set after the loop because the choice can change until every account has been seen.
            primary.primary = true;
        }

        return accounts;
    }

    // ========================================================================
    // Contact details
    // ========================================================================

    private static void fillContactDetails(Context context, List<AccountInfo> accounts, Map<String, ContactInfo> contacts) {
        // The columns we want
        final List<String> projectionList = new LinkedList<String>();
        // Reads activity columns for each raw contact of each account and merges them into the
        // matching Contact. Rows whose id is not in the map, such as raw contacts left out of an
        // id-limited query, are ignored.
        projectionList.add(RawContacts._ID);
        projectionList.add(RawContacts.TIMES_CONTACTED);
        projectionList.add(RawContacts.LAST_TIME_CONTACTED);
        projectionList.add(RawContacts.ACCOUNT_TYPE);
        projectionList.add(RawContacts.ACCOUNT_NAME);
        projectionList.add(RawContacts.STARRED);

        // PINNED is only requested on Lollipop and newer, and older devices treat every contact as
        // not pinned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            projectionList.add(Data.PINNED);
        }

        final String[] allProjection = projectionList.toArray(new String[projectionList.size()]);

        // Query the account for contact details
        for (final AccountInfo account : accounts) {
            final String type = account.type;
            final String name = account.name;

            // Query
            final Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI, allProjection,
                    RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.ACCOUNT_NAME + " = ?", new String[]{type, name}, null);

            // Column indexes
            final int idOrd = cursor.getColumnIndex(RawContacts._ID);
            final int timesOrd = cursor.getColumnIndex(RawContacts.TIMES_CONTACTED);
            final int lastOrd = cursor.getColumnIndex(RawContacts.LAST_TIME_CONTACTED);
            final int starredOrd = cursor.getColumnIndex(RawContacts.STARRED);
            final int pinnedOrd = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? cursor.getColumnIndex(Data.PINNED) : -1;

            // An account whose query returns no rows is skipped after its cursor is closed.
            if (!cursor.moveToFirst()) {
                cursor.close();
                continue;
            }

            do {
                final String cid = cursor.getString(idOrd);
                final Contact contactInfo = (Contact) contacts.get(cid);

                if (contactInfo == null) {
                    // continue in a do-while jumps to the moveToNext condition, so the cursor
                    // still advances.
                    continue;
                }

                final int times = cursor.getInt(timesOrd);
                final long last = cursor.getLong(lastOrd);
                final int starred = cursor.getInt(starredOrd);
                final int pinned = pinnedOrd >= 0 ? cursor.getInt(pinnedOrd) : 0;

                // Setting the account here is what later lets hasUsableInfo pass; contacts found
                // in none of the queried accounts keep a null account and are filtered out.
                contactInfo.setPrimaryAccount(account);
                contactInfo.setTimesContacted(times);
                contactInfo.setLastTimeContacted(last);
                contactInfo.setPinned(pinned == 1);
                contactInfo.setStarred(starred == 1);
            } while (cursor.moveToNext());

            cursor.close();
        }
    }

    // ========================================================================
    // Query all contacts
    // ========================================================================

    private static HashMap<String, ContactInfo> queryAllContacts(Context context) {
        // A null id set means no id clause, so every email, phone and name row is read.
        return queryContactsById(context, null);
    }

    /**
     * Reads email, phone and structured-name data rows into one Contact per raw id, creating
     * entries on first sight. The first email, phone and name seen are kept because the Contact
     * setters ignore later values.
     */
    private static HashMap<String, ContactInfo> queryContactsById(Context context, Set<String> idSet) {
        final HashMap<String, ContactInfo> contacts = new HashMap<String, ContactInfo>();

        // Projection
        final String[] allProjection = new String[]{RawContactsEntity._ID, Data.MIMETYPE,
                Data.DATA1, Data.DATA2};

        // Query mime types
        final List<String> mimeTypes = new LinkedList<String>();
        mimeTypes.add(CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        mimeTypes.add(CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        mimeTypes.add(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

        String selection = null;
        if (idSet != null) {
            // Let's select by Id
            int ord = mimeTypes.size();
            // The selection args are the three mime types followed by one id per placeholder.
            // Example with ids {7, 9}: after 7 the list holds 4 entries, fewer than 2 + 3, so OR
            // is appended; after 9 it holds 5 and none is, giving (mime clauses) AND (_id = ? OR
            // _id = ?).
            selection = "(" + Data.MIMETYPE + " = ? OR " + Data.MIMETYPE + " = ? OR " + Data.MIMETYPE + " = ?)";
            selection += " AND (";
            for (String cid : idSet) {
                selection += RawContacts._ID + " = ?";
                mimeTypes.add(cid);

                // Add an "OR" if we have more to add.
                if (mimeTypes.size() < idSet.size() + ord) {
                    selection += " OR ";
                }
            }

            selection += ")";
        } else {
            // Select all
            selection = "(" + Data.MIMETYPE + " = ? OR " + Data.MIMETYPE + " = ? OR " + Data.MIMETYPE + " = ?)";
        }

        // The same list backs both clauses, so its order matches the placeholders: mime types
        // first, then ids in set iteration order.
        final String[] allMimeTypes = mimeTypes.toArray(new String[mimeTypes.size()]);

        // Query
        final Cursor allCursor = context.getContentResolver().query(RawContactsEntity.CONTENT_URI, allProjection, selection, allMimeTypes, null);
        // No cursor yields an empty map rather than an error.
        if (allCursor == null) {
            return contacts;
        }

        // Ordinals
        final int rawIdOrd = allCursor.getColumnIndex(RawContactsEntity._ID);
        final int mimeTypeOrd = allCursor.getColumnIndex(Data.MIMETYPE);
        final int data1Ord = allCursor.getColumnIndex(Data.DATA1);
        final int data2Ord = allCursor.getColumnIndex(Data.DATA2);

        // Extract contacts
        if (!allCursor.moveToFirst()) {
            allCursor.close();
            return contacts;
        }

        do {
            final String rawContactId = allCursor.getString(rawIdOrd);
            final String mimeType = allCursor.getString(mimeTypeOrd);
            final String data1 = allCursor.getString(data1Ord);
            final String data2 = allCursor.getString(data2Ord);

            // Any row type creates the Contact, so a raw contact with only a phone row still gets
            // an entry.
            final Contact contact = getOrCreateContact(rawContactId, contacts);

            // Mime types are compared ignoring case; the selection only admits these three types.
            if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
                // Email
                contact.setEmail(data1);
            } else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
                // Phone
                contact.setPhone(data1);
            } else if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimeType)) {
                // Full name
                contact.setFullName(data1);

                // Nickname
                if (data2 != null) {
                    // DATA2 of the name row is stored through setNickname, which getDisplayName
                    // prefers over the full name.
                    contact.setNickname(data2);
                }
            }
        } while (allCursor.moveToNext());

        allCursor.close();

        return contacts;
    }

    // ========================================================================
    // Reduce duplicates
    // ========================================================================

    private static List<ContactInfo> dedupeContacts(Map<String, ContactInfo> contacts, List<AccountInfo> accounts, ContactFilter filter) {
        // Keeps one contact per case-insensitive, trimmed full name, preferring remembered
        // contacts and then the higher rank score. The input comes in HashMap iteration order, so
        // which of two equally ranked duplicates survives is not fixed.
        final ArrayList<ContactInfo> reduced = new ArrayList<ContactInfo>();
        final Collection<ContactInfo> values = contacts.values();
        // Maps a normalised name to that contact's index in reduced; the indexes stay valid
        // because a replacement never changes the list size.
        final HashMap<String, Integer> added = new HashMap<String, Integer>();

        // Get the account names
        final Set<String> accountNames = new HashSet<String>();
        for (AccountInfo account : accounts) {
            // Account names are compared with contact emails below, to leave out contacts whose
            // email equals a device account name.
            accountNames.add(account.name);
        }

        for (final ContactInfo contactData : values) {
            final Contact contact = (Contact) contactData;

            // Make sure we want this contact
            if (!filter.accepts(contact)) {
                continue;
            }

            // Do not include contacts whose email matches one of the device's account names.
            if (accountNames.contains(contact.email)) {
                continue;
            }

            // Make sure we don't have a similar contact
            final String fullName = contactData.getFullName().toLowerCase().trim();
            // getFullName is non-null here because the filter required hasUsableInfo, which
            // rejects empty names. Example: "Ann Lee " and "ann lee" share the key "ann lee".
            final Integer idx = added.get(fullName);
            if (idx != null && idx >= 0) {
                final Contact lastContact = (Contact) reduced.get(idx);

                final boolean lastPreferred = preferredContactIds.contains(lastContact.rawContactId);
                final boolean currentPreferred = preferredContactIds.contains(contact.rawContactId);

                if (lastPreferred && !currentPreferred) {
                    // The last contact is preferred, so let's
                    // keep it.
                    continue;
                }

                if (currentPreferred && !lastPreferred) {
                    // The current contact is preferred, so let's
                    // replace the last contact in the list.
                    reduced.add(idx + 1, contact);
                    // Adding at idx + 1 and then removing idx puts the new contact in the old
                    // slot. Example: [X,Y,Z] with Y at idx 1 and new W becomes [X,Y,W,Z], then
                    // [X,W,Z].
                    reduced.remove(idx.intValue());
                    continue;
                }

                // Equal scores keep the contact already in the list.
                if (lastContact.getRankScore() < contact.getRankScore()) {
                    // This contact has a higher rank, so it
                    // replaces the last one.
                    reduced.add(idx + 1, contact);
                    reduced.remove(idx.intValue());
                }
            } else {
                // Add the contact to the dedupe map and list
                added.put(fullName, reduced.size());
                // The stored index is the list size before adding, which is the new contact's
                // position.
                reduced.add(contact);
            }
        }

        return reduced;
    }

    /**
     * Returns the entry for the id, inserting a fresh Contact on first use.
     */
    private static Contact getOrCreateContact(String rawContactId, Map<String, ContactInfo> contacts) {
        Contact contact = (Contact) contacts.get(rawContactId);
        if (contact == null) {
            contact = new Contact(rawContactId);
            contacts.put(rawContactId, contact);
        }
        return contact;
    }

    /**
     * Record of one account: its type, its name, the raw contact count found by queryAccounts, and
     * whether it was chosen as primary.
     */
    static final class AccountInfo {

        public AccountInfo(String type, String name, int size) {
            this.type = type;
            this.name = name;
            this.count = size;
        }

        String type;
        String name;
        int count;
        boolean primary;
    }

    private static final class Contact implements ContactInfo {

        // Locals
        String rawContactId;
        /**
         * timesContacted is package-visible so RankComparator can read it directly for
         * tie-breaking.
         */
        int timesContacted;
        /**
         * Cached photo blob; it stays null when no photo was found, so each later load runs the
         * query again.
         */
        byte[] photoData;

        // Details
        String email;
        String phone;
        private String fullName;
        private String nickname;
        /**
         * The account the raw contact was found in during fillContactDetails; null means it was
         * not seen in any queried account.
         */
        private AccountInfo primaryAccount;
        private boolean pinned;
        private boolean starred;
        private long lastTimeContacted;

        public Contact(String rawId) {
            rawContactId = rawId;
        }

        @Override
        public final String getFullName() {
            return fullName;
        }

        public final void setFullName(String name) {
            // first one wins
            if (fullName == null) {
                fullName = name;
            }
        }

        @Override
        public final String getDisplayName() {
            // prefer the nickname
            if (nickname != null) {
                return nickname;
            }

            // ...but the full name works too
            return fullName;
        }

        public final void setNickname(String name) {
            // first one wins
            if (nickname == null) {
                nickname = name;
            }
        }

        @Override
        public final String getEmail() {
            return email;
        }

        @Override
        public final String getAccountType() {
            return primaryAccount != null ? primaryAccount.type : null;
        }

        @Override
        public final String getPhone() {
            return phone;
        }

        public final void setPhone(String phone) {
            // first one wins
            if (this.phone == null) {
                this.phone = phone;
            }
        }

        /**
         * Uses the package last recorded by recordUsage when the id is remembered; the loop needs
         * the list loaded, which holds whenever the id set contains the id.
         */
        @Override
        public final String getPreferredPackage(Context context) {
            // If we map the contact, let's use the preferred package.
            if (preferredContactIds.contains(rawContactId)) {
                for (PreferredContact preferredContact : preferredContacts) {
                    if (preferredContact.getCid().equals(rawContactId)) {
                        return preferredContact.getPackage();
                    }
                }
            }

            // we can send SMS automatically if they don't have an email address.
            if (phone != null && email == null) {
                // Phone-only contacts default to the package from ShareTarget.getSmsPackage; a
                // contact with an email and no record gets null.
                return ShareTarget.getSmsPackage(context);
            }

            return null;
        }

        @Override
        public final String toString() {
            return fullName;
        }

        public final void setEmail(String email) {
            // first one wins
            if (this.email == null) {
                this.email = email;
            }
        }

        public final void setPrimaryAccount(AccountInfo account) {
            // first one wins, unless the next is primary
            if (primaryAccount == null || account.primary) {
                primaryAccount = account;
            }
        }

        public final void setPinned(boolean isPinned) {
            // OR-ing means that once the flag is true it stays true across repeated calls.
            this.pinned |= isPinned;
        }

        public final void setStarred(boolean isStarred) {
            this.starred |= isStarred;
        }

        public final void setLastTimeContacted(long last) {
            // highest value wins
            if (lastTimeContacted < last) {
                lastTimeContacted = last;
            }
        }

        public final void setTimesContacted(int times) {
            // highest number of times contacted wins
            if (timesContacted < times) {
                timesContacted = times;
            }
        }

        /**
         * Used by RankComparator as its last tie-breaker.
         */
        public final boolean isFavorite() {
            return pinned || starred;
        }

        @Override
        public final void loadPhotoInto(ImageView dest) {
            // The task sets a placeholder and tags the view in its constructor, on the calling
            // thread, then swaps in the photo when it is ready.
            new PhotoLoadTask(this, dest).execute();
        }

        @Override
        public final byte[] loadPhotoBytes(Context context) {
            // Return cached value
            if (photoData != null) {
                return photoData;
            }

            // Query the photo bytes
            final String[] numArgs = new String[]{rawContactId, CommonDataKinds.Photo.CONTENT_ITEM_TYPE};
            // Matches the photo data row of this raw contact; only the first row is read.
            final String[] photoProjection = new String[]{CommonDataKinds.Photo.PHOTO};

            // Query photo
            Cursor photoCursor = null;
            try {
                photoCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        photoProjection, Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
                        numArgs, null);

                if (photoCursor == null || !photoCursor.moveToFirst()) {
                    return null;
                }

                // Hold on to it
                photoData = photoCursor.getBlob(0);
                return photoData;
            } catch (Exception e) {
                // Any query or read failure is logged and reported as no photo, leaving the cache
                // empty.
                AppUtils.logException(e);
                return null;
            } finally {
                if (photoCursor != null) {
                    photoCursor.close();
                }
            }
        }

        /**
         * Adds one point each for starred, pinned, a last-contacted time, a phone number and a
         * primary account, plus the times-contacted count. Example: starred, contacted 3 times
         * with a last time, with a phone, in the primary account gives 1+3+1+1+1 = 7.
         */
        public final int getRankScore() {
            // Values that exist get +1
            int rank = 0;
            if (starred) {
                rank++;
            }

            // Values that exist get +1
            if (pinned) {
                rank++;
            }

            // The more we've contacted them the higher the rank
            if (timesContacted > 0) {
                rank += timesContacted;
            }

            // Got a last time contacted value? Bonus.
            if (lastTimeContacted > 0) {
                rank++;
            }

            // Got a phone number?
            if (phone != null) {
                rank++;
            }

            // Primary account gets more love.
            if (primaryAccount != null && primaryAccount.primary) {
                rank++;
            }

            return rank;
        }

        final boolean hasUsableInfo() {
            // Requires an account, a non-empty name and a non-empty email or phone, then some sign
            // of activity or a phone. Example: a contact with only an email and no stars, pins or
            // contact history is rejected.
            if (primaryAccount == null) {
                return false; // no account
            } else if (fullName == null || fullName.length() == 0) {
                return false; // no name
            } else if (email == null || email.length() == 0) {
                if (phone == null || phone.length() == 0) {
                    return false; // no way to reach them
                }
            }

            // Needs some sign of contact activity or a phone number.
            return starred || pinned || timesContacted > 0 || lastTimeContacted > 0 || phone != null;
        }
    }

    /**
     * Compares full names ignoring case, with missing or empty names sorted after all named
     * contacts.
     */
    private static final class NameComparator implements Comparator<ContactInfo> {

        @Override
        public final int compare(ContactInfo lhs, ContactInfo rhs) {
            final String lhsName = lhs.getFullName();
            final String rhsName = rhs.getFullName();

            final boolean lhsEmpty = (lhsName == null || lhsName.length() == 0);
            final boolean rhsEmpty = (rhsName == null || rhsName.length() == 0);

            if (lhsEmpty && rhsEmpty) {
                return 0; // both names are empty
            }

            if (lhsEmpty) {
                return 1; // empty names go last
            }

            if (rhsEmpty) {
                return -1; // empty names go last
            }

            // both have a name
            return lhsName.compareToIgnoreCase(rhsName);
        }
    }

    /**
     * Orders remembered contacts first, by recency, then the rest by rank score, times contacted
     * and favourite status, each descending.
     */
    private static final class RankComparator implements Comparator<ContactInfo> {

        @Override
        public final int compare(ContactInfo lhs, final ContactInfo rhs) {

            final String lc = ((Contact) lhs).rawContactId;
            final String rc = ((Contact) rhs).rawContactId;

            boolean lp = preferredContactIds.contains(lc);
            boolean rp = preferredContactIds.contains(rc);

            if (lp && rp) {
                // When both are remembered, the more recent one (lower index) comes first.
                // preferredIndex can be used here because finding the ids in the set means the
                // list is loaded.
                return preferredIndex(lhs) < preferredIndex(rhs) ? -1 : 1;
            } else if (lp && !rp) {
                // lhs is preferred and rhs is not
                return -1;
            } else if (!lp && rp) {
                // rhs is preferred and lhs is not
                return 1;
            }

            // Get the rank score
            int lScore = ((Contact) lhs).getRankScore();
            // The higher score sorts first.
            int rScore = ((Contact) rhs).getRankScore();
            if (lScore > rScore) {
                return -1;
            } else if (rScore > lScore) {
                return 1;
            }

            // Find out who was contacted the most.
            final int lTimes = ((Contact) lhs).timesContacted;
            // Reached only on equal scores; the contact with more contacts made sorts first.
            final int rTimes = ((Contact) rhs).timesContacted;
            if (lTimes > rTimes) {
                return -1;
            } else if (rTimes > lTimes) {
                return 1;
            }

            // Find the favorite.
            final boolean lfav = ((Contact) lhs).isFavorite();
            final boolean rfav = ((Contact) rhs).isFavorite();

            if (lfav && !rfav) {
                return -1;
            } else if (rfav && !lfav) {
                return 1;
            }

            // Equal on every measure; Collections.sort is stable, so such contacts keep their
            // input order.
            return 0;
        }
    }

    /**
     * Loads one contact photo off the UI thread and shows it only if the view still belongs to
     * that contact.
     */
    private static final class PhotoLoadTask extends AsyncTask<Object, Object, Object> {

        /**
         * Decoded once on first use and shared by all tasks; it is both the first image shown and
         * the fallback when a contact has no photo.
         */
        private static Bitmap placeholderBitmap;
        /**
         * Weak references let the view and the contact be collected while the task is pending, and
         * each step gives up if either is gone.
         */
        private final WeakReference<ImageView> imageViewRef;
        private final WeakReference<ContactInfo> contactRef;

        public PhotoLoadTask(ContactInfo contact, ImageView dest) {
            imageViewRef = new WeakReference<ImageView>(dest);
            contactRef = new WeakReference<ContactSuggestions.ContactInfo>(contact);
            if (placeholderBitmap == null) {
                placeholderBitmap = BitmapFactory.decodeResource(dest.getContext().getResources(), R.drawable.ic_empty_contact);
            }

            // The tag marks which contact the view currently shows; onPostExecute compares it by
            // identity.
            dest.setTag(contact);
            dest.setImageBitmap(placeholderBitmap);
        }

        @Override
        protected final Object doInBackground(Object[] nothing) {
            // Get a strong reference to the contact
            final ContactInfo contact = contactRef.get();
            // The contact may have been collected while the task waited to run.
            if (contact == null) {
                return null;
            }

            // Get a strong reference to the image view
            final ImageView imageView = imageViewRef.get();
            if (imageView == null) {
                return null;
            }

            // Load the photo bytes
            final byte[] photoBytes = contact.loadPhotoBytes(imageView.getContext());
            // Decoding happens here in the background step, not on the UI thread.
            if (photoBytes != null) {
                return BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
            } else {
                return placeholderBitmap;
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast holds because doInBackground returns only a Bitmap or null.
            final Bitmap bitmap = (Bitmap) result;
            final ContactInfo contact = contactRef.get();
            if (contact == null) {
                return;
            }

            final ImageView imageView = imageViewRef.get();
            if (imageView == null) {
                return;
            }

            // A reused view may have been tagged with another contact since this task began, and
            // in that case the result is dropped.
            if (imageView.getTag() != contact) {
                return;
            }

            imageView.setImageBitmap(bitmap);
        }
    }
}
