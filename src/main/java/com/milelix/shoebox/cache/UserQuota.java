package com.milelix.shoebox.cache;

/** Data bean related to a library subscription. */
public final class UserQuota {
    private static final String TAG = AccountPlan.class.getSimpleName();

    public String userName;
    public String email;
    /* Account status. */
    public boolean emailVerified;
    public boolean notificationsEnabled;
    public boolean syncEnabled;
    int sessionIndex;
    public int photoCount;
    public int quotaUsed;
    public int quotaTotal;
    public int uploadCount;
    public int uploadLimit;
    public String userId;
    public AccountPlan plan;

    public final String getUserName() {
        return this.userName;
    }

    public final void applyUsage(Triple usage) {
        // Copies only the session index and upload counts. Quota fields and plan keep their
        // values.
        this.sessionIndex = usage.first;
        this.uploadCount = usage.second;
        this.uploadLimit = usage.third;
    }

    /** Get the number of uploads. */
    public final int getUploadCount() {
        return this.uploadCount;
    }

    /** Get the total number of allowed uploads for the current subscription. */
    public final int getUploadLimit() {
        return this.uploadLimit;
    }

    public final int getRemainingQuota() {
        // Becomes negative when quotaUsed exceeds quotaTotal. Example: a total of 100 with 120
        // used gives -20.
        return this.quotaTotal - this.quotaUsed;
    }

    /** Returns the user's plan subscription information. */
    public final AccountPlan getPlan() {
        // May be null, since nothing here sets plan.
        return plan;
    }
}
