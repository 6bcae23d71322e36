/*
 * Shows the launch screen with sign-in and sign-up buttons; each button opens its screen and
 * finishes this activity, so getting back here depends on the next screen starting it again, as
 * LoginScreenActivity does on back. Creating the screen clears the pending-upload flag, and each
 * resume in a non-debuggable build logs the install event only while the install-launch marker is
 * not yet set.
 */
package com.milelix.shoebox.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.common.TouchFeedback;

/** LaunchScreenActivity class that loads Signin/Signup views. */
public class LaunchScreenActivity extends ShoeboxBaseActivity {

    /** Class and lifecycle methods */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_launchscreen);
        // Pads the root view so its content sits below the status bar.
        AppUtils.applyStatusBarPadding(this, findViewById(R.id.launchView));

        View signInButton = findViewById(R.id.signInButton);
        View signUpButton = findViewById(R.id.signUpButton);

        TouchFeedback.setOnClickWithFeedback(signInButton, R.color.touch_feedback_dark,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(LaunchScreenActivity.this,
                                LoginScreenActivity.class);
                        startActivity(intent);
                        // Finishing removes the launch screen from the back stack; the login
                        // screen's back action starts a fresh copy.
                        finish();
                    }
                });

        TouchFeedback.setOnClickWithFeedback(signUpButton, R.color.button_green_background,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(LaunchScreenActivity.this,
                                SignupScreenActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });

        // Cleared on every creation of this screen.
        ShoeboxData.setHasPendingUpload(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!AppUtils.isDebuggable(this) && !AppUtils.isInstallLaunch(this)) {
            // The marker is written before the event is logged, so the check above skips logging
            // on later resumes.
            AppUtils.markInstallLaunch(this);
            logAppEventInstall();
        }
    }

    @Override
    public boolean useCustomFinishTransition() {
        return false;
    }
}
