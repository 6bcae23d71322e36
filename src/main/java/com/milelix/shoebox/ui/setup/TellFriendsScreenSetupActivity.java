package com.milelix.shoebox.ui.setup;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.ReferralHelper;
import com.milelix.shoebox.ui.common.TouchFeedback;

/**
 * Setup step offering a referral share. Once an invite has been sent (ShoeboxData.isInviteSent() holds
 * the flag that ReferralHelper.logInviteSent sets), the button only closes the screen.
 */
public class TellFriendsScreenSetupActivity extends ShoeboxBaseActivity {

    private View tellFriendsButton;
    /**
     * Set when the referral flow starts, so onResume can tell a return from it apart from other
     * resumes.
     */
    private boolean awaitingReferral;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_setupscreen_tell_friends);
        AppUtils.applyStatusBarPadding(this, findViewById(R.id.tellFriendsSetupView));

        tellFriendsButton = findViewById(R.id.tellFriendsBtn);

        TouchFeedback.setOnClickWithFeedback(tellFriendsButton, R.color.button_green_background, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ShoeboxData.isInviteSent()) {
                    finish();
                } else {
                    awaitingReferral = true;
                    ReferralHelper.startMultiReferral(TellFriendsScreenSetupActivity.this, "referral.onboarding");
                }
            }
        });

        // Fetch subscription info if it is not loaded yet
        if (ShoeboxData.getSubscriptionInfo() == null){
            // Refreshes only when no subscription info is cached yet.
            DataManager.getInstance(this).refreshUserInfo(false);
        }

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        showDoneState();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (awaitingReferral) {
            // Cleared first so later resumes do not repeat this work.
            awaitingReferral = false;

            showDoneState();

            if (ShoeboxData.isInviteSent()) {
                // Runs only once an invite was sent. After 590 ms it tracks the completion event,
                // logs it and closes the screen.
                tellFriendsButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DataManager.getInstance(TellFriendsScreenSetupActivity.this).trackEvent("onboarding:referral:complete:android");
                        sendAnalyticsEvent("Onboarding", "onboarding:referral:complete:android", null);
                        finish();
                    }
                }, 590);
            }
        }
    }

    private void showDoneState() {
        // The label changes only once an invite was sent; otherwise it keeps its layout text.
        if (!ShoeboxData.isInviteSent()) return;

        tellFriendsButton.post(new Runnable() {
            @Override
            public void run() {
                ((TextView)tellFriendsButton.findViewById(R.id.tellFriendsBtnText)).setText("Done!");
            }
        });
    }
}
