/*
 * Runs the profile tab: it shows the user's initials, name and plan label, the photo, video and
 * album count rows, and a promo card, and it opens other screens from tappable rows. Data comes
 * from the ShoeboxData cache at creation and is redrawn when DataManager calls the listener
 * methods, which post their view updates to the main thread. The promo variant chosen by bindPromo
 * is stored in a flag, and the promo tap handler reads that flag. Sync status arrives through a
 * Messenger-wrapped handler bound to ShoeboxSyncService, and onDestroy tears that binding down.
 */
package com.milelix.shoebox.ui.profile

import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Messenger
import android.view.View
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.milelix.shoebox.R
import com.milelix.shoebox.ShoeboxBaseActivity
import com.milelix.shoebox.cache.DataManager
import com.milelix.shoebox.cache.GalleryList
import com.milelix.shoebox.cache.ShoeboxData
import com.milelix.shoebox.cache.UserQuota
import com.milelix.shoebox.net.AppUtils
import com.milelix.shoebox.net.ReferralHelper
import com.milelix.shoebox.sync.ShoeboxSyncService
import com.milelix.shoebox.ui.SyncStatusHandler
import com.milelix.shoebox.ui.common.TouchFeedback
import com.milelix.shoebox.ui.settings.SettingScreenActivity
import com.milelix.shoebox.ui.share.SharedGalleriesScreenActivity
import com.milelix.shoebox.ui.timeline.TimelineScreenActivity
import com.milelix.shoebox.ui.video.VideoScreenActivity

/**
 * Profile tab.
 *
 * Lifecycle:
 *  - onCreate: bind views, attach click handlers, subscribe to data updates.
 *  - onResume: refresh user info when returning from the subscribe page.
 *
 * Data binding:
 *  - Profile strip: initials, name and plan label (pro / free).
 *  - Info rows: photo, video and album counts.
 *  - Promo card: upgrade offer for free plans, otherwise an invite.
 */
class ProfileScreenActivity : ShoeboxBaseActivity() {

    /**
     * Held for the activity's lifetime so the listener registered in onCreate can be removed in
     * onDestroy.
     */
    private var accountManager: DataManager? = null
    /**
     * Kept so onDestroy can stop it and clear its pending messages before the views it writes to
     * go away.
     */
    private var syncStatusHandler: SyncStatusHandler? = null
    private var syncConnection: ServiceConnection? = null
    private var scrollView: ScrollView? = null
    /**
     * Set when leaving for the subscribe page, and read and cleared once in onResume, so only that
     * return triggers a user-info refresh.
     */
    private var refreshOnResume = false
    /**
     * Written only by bindPromo, so the promo tap always follows whichever variant was last drawn.
     */
    private var showingUpgradePromo = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_profilescreen)

        scrollView = findViewById(R.id.profile_view)

        accountManager = DataManager.getInstance(this)
        // Registered before any refresh is requested below, so the onUserInfoUpdate and
        // onGalleryInfoUpdate callbacks are not missed.
        accountManager?.addListener(this)

        // On a cold cache this is null, so the plan label shows an error text and a refresh is
        // requested; a later onUserInfoUpdate then fills in the strip.
        val userInfo = ShoeboxData.getSubscriptionInfo()
        if (userInfo != null) {
            bindUserInfo(userInfo)
        } else {
            findViewById<TextView>(R.id.profile_shoebox_plan)!!.text =
                getString(R.string.profile_shoebox_plan_error)
            accountManager?.refreshUserInfo(true)
        }

        // Wire row taps to their actions.
        TouchFeedback.setFeedbackClickListener(
            findViewById<View>(R.id.profile_info_overlay),
            R.color.transparent, R.color.profile_screen_info_selector,
            View.OnClickListener { openSettings(SettingScreenActivity.SettingsTab.ACCOUNT_TAB) }
        )
        TouchFeedback.setFeedbackClickListener(
            findViewById<View>(R.id.profile_info_photos_overlay),
            R.color.transparent, R.color.profile_screen_info_selector,
            View.OnClickListener { openTimeline() }
        )
        TouchFeedback.setFeedbackClickListener(
            findViewById<View>(R.id.profile_info_videos_overlay),
            R.color.transparent, R.color.profile_screen_info_selector,
            View.OnClickListener { openVideos() }
        )
        TouchFeedback.setFeedbackClickListener(
            findViewById<View>(R.id.profile_info_albums_overlay),
            R.color.transparent, R.color.profile_screen_info_selector,
            View.OnClickListener { openSharedGalleries() }
        )
        // Promo card: upgrade promo → subscribe page; otherwise invite a friend.
        TouchFeedback.setFeedbackClickListener(
            findViewById<View>(R.id.profile_promo_overlay),
            R.color.transparent, R.color.profile_screen_info_selector,
            View.OnClickListener {
                // Evaluated at tap time rather than at wiring time, so a plan change after
                // onCreate still routes the tap correctly.
                if (showingUpgradePromo) openSubscribePage() else inviteFriend()
            }
        )
        TouchFeedback.setFeedbackClickListener(
            findViewById<View>(R.id.profile_help_faq_overlay),
            R.color.transparent, R.color.profile_screen_info_selector,
            View.OnClickListener { showHelpAndFaq() }
        )
        TouchFeedback.setFeedbackClickListener(
            findViewById<View>(R.id.profile_settings_overlay),
            R.color.transparent, R.color.profile_screen_info_selector,
            View.OnClickListener { openSettings(SettingScreenActivity.SettingsTab.ACCOUNT_TAB) }
        )

        // Render the upgrade/invite promo — picks the variant from the plan.
        bindPromo(ShoeboxData.getSubscriptionInfo())

        // ---- Sync status ---------------------------
        val statusText = findViewById<TextView>(R.id.profile_sync_status)
        val statusProgress = findViewById<ProgressBar>(R.id.profile_sync_progress)
        syncStatusHandler = SyncStatusHandler(
            Looper.getMainLooper(), statusText, statusProgress,
            getString(R.string.profile_sync_prefix)
        )
        // The Messenger lets the service reply into the handler on the main looper; the returned
        // connection is the only handle onDestroy has for unbinding.
        syncConnection = ShoeboxSyncService.bindWithReplyTo(this, Messenger(syncStatusHandler!!))
    }

    override fun onResume() {
        super.onResume()
        // Clearing the flag before refreshing makes later resumes, for example after rotating back
        // from another screen, skip the network call.
        if (refreshOnResume) {
            refreshOnResume = false
            accountManager?.refreshUserInfo(true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        accountManager?.removeListener(this)
        // Sets stopped, then removes queued messages with what code 4, then drops the reference,
        // so nothing already queued updates the dead views.
        syncStatusHandler?.let {
            it.stopped = true
            it.removeMessages(4)
            syncStatusHandler = null
        }
        syncConnection?.let {
            // The stop request is sent while still bound, and the unbind follows it.
            ShoeboxSyncService.requestStop(it)
            unbindService(it)
            syncConnection = null
        }
    }

    /**
     * These overrides tell the base activity which bottom-bar tab to highlight and that the bar is
     * shown here.
     */
    override fun currentTab(): ShoeboxBaseActivity.NavTab = ShoeboxBaseActivity.NavTab.ME

    override fun isBottomNavigationBarEnabled(): Boolean = true

    override fun isProfileScreen(): Boolean = true

    /**
     * Views may only be touched on the main thread; runOnUiThread runs the block at once if
     * already there and posts it otherwise.
     */
    override fun onUserInfoUpdate(userInfo: UserQuota) {
        runOnUiThread {
            bindUserInfo(userInfo)
            // The promo is redrawn too, so a free user who upgrades switches from the upgrade
            // offer to the invite card.
            bindPromo(userInfo)
        }
    }

    override fun onGalleryInfoUpdate(galleryInfo: GalleryList) {
        runOnUiThread {
            // The incoming list is ignored; refreshInfoCounts rereads both cached values itself.
            refreshInfoCounts()
        }
    }

    override fun showProfileScreen() {
        runOnUiThread {
            // Scrolls back to the top when the profile tab is reselected.
            scrollView?.smoothScrollTo(0, 0)
        }
    }

    private fun bindPromo(userInfo: UserQuota?) {
        val promoText = findViewById<TextView>(R.id.profile_promo_text)!!
        val promoSubText = findViewById<TextView>(R.id.profile_promo_sub_text)!!
        val plan = userInfo?.getPlan()
        // Only a known plan that is neither pro nor cancelled gets the upgrade offer; for example,
        // null info, a pro plan or a cancelled free plan all fall to the invite card.
        if (plan != null && !plan.isPro && !plan.isCancelled) {
            showingUpgradePromo = true
            promoText.text = getString(R.string.profile_promo_get_shoebox)
            promoSubText.text = getString(R.string.profile_promo_learn_more)
        } else {
            showingUpgradePromo = false
            promoText.text = getString(R.string.profile_promo_tell_friends)
            promoSubText.text = getString(R.string.profile_promo_enjoying_shoebox)
        }
    }

    private fun bindUserInfo(userInfo: UserQuota) {
        // Initials and full name.
        findViewById<TextView>(R.id.profile_initials_text)!!
            .text = initialsOf(userInfo.userName)
        findViewById<TextView>(R.id.profile_name)!!.text = userInfo.userName

        val plan = userInfo.getPlan()
        // A null plan leaves the label untouched, so the error text set in onCreate can stay
        // visible.
        if (plan != null) {
            findViewById<TextView>(R.id.profile_shoebox_plan)!!.text = if (plan.isPro) {
                getString(R.string.profile_shoebox_plan_pro)
            } else {
                getString(R.string.profile_shoebox_plan_free)
            }
        }

        refreshInfoCounts()
    }

    /**
     * Render the photo / video / album count rows and their plural labels.
     */
    private fun refreshInfoCounts() {
        val userInfo = ShoeboxData.getSubscriptionInfo()
        val galleries = ShoeboxData.getPhotoList()

        // Labels default to the quantity-0 plural form, so a row whose data is missing still gets
        // a grammatical label while its count text is left as it was.
        var photosLabelPlural = resources.getQuantityString(R.plurals.profile_info_photos_label, 0)
        var videosLabelPlural = resources.getQuantityString(R.plurals.profile_info_videos_label, 0)
        var albumsLabelPlural = resources.getQuantityString(R.plurals.profile_info_albums_label, 0)

        if (userInfo != null) {
            // Photos row: count and label.
            findViewById<TextView>(R.id.profile_info_photos_count)!!.text =
                userInfo.getUploadCount().toString()
            // The quantity picks the plural category; in English, 1 selects the "one" form and 0
            // or 5 select "other".
            photosLabelPlural = resources.getQuantityString(
                R.plurals.profile_info_photos_label, userInfo.getUploadCount()
            )

            // Videos row: count and label.
            findViewById<TextView>(R.id.profile_info_videos_count)!!.text =
                userInfo.getUploadLimit().toString()
            videosLabelPlural = resources.getQuantityString(
                R.plurals.profile_info_videos_label, userInfo.getUploadLimit()
            )
        }
        val albumsCountView = findViewById<TextView>(R.id.profile_info_albums_count)!!
        // When galleries are null the count stays unchanged and a refresh is requested; the
        // resulting onGalleryInfoUpdate calls back into this method to fill it in.
        if (galleries != null) {
            albumsCountView.text = galleries.getCount().toString()
            albumsLabelPlural = resources.getQuantityString(
                R.plurals.profile_info_albums_label, galleries.getCount()
            )
        } else {
            // Galleries not loaded yet; request them.
            accountManager?.refreshGalleries(true)
        }

        // Each plural label uses the count shown in the matching row above.
        findViewById<TextView>(R.id.profile_info_photos_label)!!.text = photosLabelPlural
        findViewById<TextView>(R.id.profile_info_videos_label)!!.text = videosLabelPlural
        findViewById<TextView>(R.id.profile_info_albums_label)!!.text = albumsLabelPlural
    }

    private fun openSubscribePage() {
        // Set before leaving so onResume refetches the plan once the user comes back from the
        // upgrade flow.
        refreshOnResume = true
        DataManager.getInstance(this)
            .trackEvent("subscribe:tapped:android:sidebar")
        val url = AppUtils.buildUpgradeUrl(
            ShoeboxData.getSubscriptionInfo(), "android_sidebar"
        )
        // ACTION_VIEW with the built URL hands the subscribe page to whichever app handles that
        // link.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun inviteFriend() {
        // Invites are only started once subscription info is cached; otherwise the user just sees
        // a toast.
        if (ShoeboxData.getSubscriptionInfo() != null) {
            ReferralHelper.startMultiReferral(this, "referral.tell_friend")
        } else {
            ReferralHelper.showToast(this, "Sorry - there was a problem preparing the invite.")
        }
    }

    private fun openSettings(tab: SettingScreenActivity.SettingsTab) {
        val intent = Intent(this, SettingScreenActivity::class.java)
        val extras = Bundle()
        // The settings screen reads "initialIndex" to choose which tab to open on.
        extras.putInt("initialIndex", tab.index)
        intent.putExtras(extras)
        startActivityWithSlideLeftAnimation(intent)
    }

    private fun openTimeline() {
        val intent = Intent(this, TimelineScreenActivity::class.java)
        intent.putExtra("initialIndex", 0)
        startActivityWithNoAnimation(intent)
        // Finishing here means the timeline replaces the profile tab instead of stacking on top of
        // it, which fits the no-animation tab switch.
        finish()
    }

    private fun openVideos() {
        startActivityWithSlideLeftAnimation(Intent(this, VideoScreenActivity::class.java))
    }

    private fun openSharedGalleries() {
        startActivityWithSlideLeftAnimation(
            Intent(this, SharedGalleriesScreenActivity::class.java)
        )
    }

    /**
     * Kept in the companion because it touches no activity state.
     */
    companion object {
        /**
         * Build an initials string of up to two letters from a full name.
         * The trimmed name is split on spaces; empty tokens are dropped and
         * the upper-cased first character of each token is kept only if it
         * is in A..Z. Returns empty if nothing usable is found.
         */
        private fun initialsOf(name: String): String {
            // Splitting on single spaces turns runs of spaces into empty tokens, which the filter
            // drops; "  ab   cd " gives tokens ab and cd.
            val tokens = name.trim().split(" ").filter { it.isNotEmpty() }
            // Non-Latin initials are discarded: "éva kis" maps to É and K, É fails the A..Z test,
            // and the result is "K"; "ab cd ef" gives A, C, E and then "AC".
            val initials = tokens
                .map { it.first().uppercaseChar() }
                .filter { it in 'A'..'Z' }
            if (initials.isEmpty()) return ""
            return initials.take(2).joinToString("").uppercase()
        }
    }
}
