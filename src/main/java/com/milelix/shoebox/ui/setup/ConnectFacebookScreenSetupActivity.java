/*
 * Runs the onboarding step that links the user's Facebook account. Pressing the connect button
 * starts a login for three read permissions. The result comes back through onActivityResult to a
 * callback registered in onCreate, which checks the token and then requests the user's email.
 * Email and token go to a background ConnectFacebookTask on the shared DataManager, and
 * onServiceConnected handles the FACEBOOK outcome. The connecting and facebookConnected flags
 * drive the button text and decide whether a skip is tracked as failed or skipped, while
 * backPressed reroutes finish() back to the get-started screen.
 */
package com.milelix.shoebox.ui.setup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.ConnectFacebookTask;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.cache.SocialConnections;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.common.TouchFeedback;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.p;
import com.facebook.c.u;
import com.facebook.k;
import com.facebook.login.LoginClient;
import com.facebook.login.e;
import com.facebook.login.f;
import com.facebook.login.f$1;
import com.facebook.login.f$3;
import com.facebook.login.g;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectFacebookScreenSetupActivity extends ShoeboxBaseActivity {
    /**
     * From the intent extra, default false; when true, no Next button is wired, no shown event is
     * tracked, and a successful connect only finishes instead of opening
     * CongratsScreenSetupActivity.
     */
    private boolean noFacebookNext;
    // Set once the connect button has been pressed
    boolean facebookConnected;
    /**
     * True from the start of a login until resetConnecting; while true, further presses of the
     * connect button return early, and the button reads "Connecting…".
     */
    private boolean connecting;
    private f loginManager;
    /**
     * Receives every onActivityResult through a(...) so the login result reaches the callback
     * registered below.
     */
    private com.facebook.d_2 callbackManager;
    private View connectButton;
    private View nextButton;
    /**
     * Set by the on-screen back button or the system back key; makes finish() open
     * GetStartedScreenSetupActivity with a slide-right animation.
     */
    private boolean backPressed;

    /**
     * Category and event name sent when a connection succeeds; they fall back to "Onboarding" and
     * the onboarding complete event when the intent omits them.
     */
    private String analyticsName;
    private String analyticsEvent;

    /**
     * Requested on each login; they are copied into a set when the request is built, so a repeated
     * entry would collapse.
     */
    private static final String[] PERMISSIONS = new String[] {
            "public_profile",
            "email",
            "user_photos",
    };

    // Shoebox API
    DataManager shoeboxClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_setupscreen_connect_facebook);

        AppUtils.applyStatusBarPadding(this, findViewById(R.id.connectFacebookSetupView));


        if (!k.a()) {
            k.a(this.getApplicationContext());
        }

        Intent i = getIntent();
        this.noFacebookNext = i.getBooleanExtra("noFacebookNext", false);

        this.analyticsName = i.getStringExtra("analyticsName");
        if (this.analyticsName == null) {
            this.analyticsName = "Onboarding";
        }

        this.analyticsEvent = i.getStringExtra("analyticsEvent");
        if (this.analyticsEvent == null) {
            this.analyticsEvent = "onboarding_step:facebook:complete:android";
        }

        loginManager = f.a();
        callbackManager = new com.facebook.c.f();

        shoeboxClient = DataManager.getInstance(this);
        shoeboxClient.addListener(this);

        // Login result handler: a(Object) carries a result holding the token, while a() shows the
        // dialog with the extra backup sentence and b() shows the plain error dialog.
        com.facebook.f callback = new com.facebook.f() {

            @Override
            public void a(Object resultObject) {

                final AccessToken token = ((g) resultObject).a;
                // Both early exits below call resetConnecting first so the button becomes usable
                // again; runOnUiThread lets the alert show whichever thread delivers the result.
                if (token == null) {
                    resetConnecting();

                    ConnectFacebookScreenSetupActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showAlertDialog(ConnectFacebookScreenSetupActivity.this,
                                    "Facebook Error", "Additional permissions are required to keep your Facebook photos safely backed up and up to date.").show();
                        }
                    });

                    return;
                }

                // A non-empty token.c gets the same alert as a null token and stops the flow
                // before any email request.
                if (token.c != null && token.c.size() > 0) {
                    resetConnecting();

                    // check if permission denied
                    ConnectFacebookScreenSetupActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showAlertDialog(ConnectFacebookScreenSetupActivity.this,
                                    "Facebook Error", "Additional permissions are required to keep your Facebook photos safely backed up and up to date.").show();
                        }
                    });

                    return;
                }

                // Request the email address of the logged-in user
                GraphRequest reqMe = GraphRequest.a(token, new GraphRequest.c() {
                    @Override
                    public void a(p response) {
                        if (response.b != null) {
                            showConnectionError();
                        } else {
                            try {
                                final
                                String email = response.a.getString("email");
                                if (email != null) {
                                    DataManager client = shoeboxClient;
                                    // Work is handed to DataManager's background runner; success
                                    // or failure is then handled in onServiceConnected.
                                    client.runInBackground(new ConnectFacebookTask(client, email, token.d));
                                } else {
                                    showConnectionError();
                                }
                            } catch (JSONException e) {
                                showConnectionError();
                            }
                        }
                    }
                });
                Bundle params = new Bundle();
                // Only the email field is asked for, and the params must be set before the request
                // is sent on the next lines.
                params.putString("fields", "email");
                reqMe.d = params;
                reqMe.a();
            }

            @Override
            public void a() {
                resetConnecting();
                showErrorDialog(true);
            }

            @Override
            public void b() {
                showConnectionError();
            }
        };

        // Register the login callback with the callback manager
        f manager = loginManager;
        com.facebook.d_2 callbacks = callbackManager;
        if (!(callbacks instanceof com.facebook.c.f)) {
            throw new com.facebook.h("Unexpected CallbackManager, please use the provided Factory.");
        }
        com.facebook.c.f callbackManagerImpl = (com.facebook.c.f) callbacks;
        int loginRequestCode = com.facebook.c.f.b_2.Login.a();
        f$1 loginCallback = new f$1(manager, callback);
        u.a(loginCallback, "callback");
        callbackManagerImpl.a.put(loginRequestCode, loginCallback);


        connectButton = findViewById(R.id.connectFacebookBtn);
        TouchFeedback.setOnClickWithFeedback(connectButton, R.color.refer_facebook, new View.OnClickListener() {
            public void onClick(View v) {
                // Set before the connecting check, so any press, even one that is ignored, later
                // makes a skip count as "failed".
                facebookConnected = true;
                if (connecting) {
                    return;
                }
                // Already linked: updateButtonText now shows "Connected" because facebookConnected
                // is true, then after 590 ms the screen moves on (unless noFacebookNext) and
                // finishes.
                if (isFacebookConnected()) {
                    updateButtonText();

                    // Wait for 590ms
                    connectButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!noFacebookNext) {
                                try {
                                    // If the slide animation call throws IllegalArgumentException,
                                    // the exception is logged and the same screen is opened
                                    // without animation.
                                    startActivityWithSlideLeftAnimation(new Intent(ConnectFacebookScreenSetupActivity.this, CongratsScreenSetupActivity.class));
                                } catch (IllegalArgumentException ign) {
                                    AppUtils.logException(ign);
                                    startActivity(new Intent(ConnectFacebookScreenSetupActivity.this, CongratsScreenSetupActivity.class));
                                }
                            }
                            ConnectFacebookScreenSetupActivity.this.finish();
                        }
                    }, 590L);
                    return;
                }
                // Don't press the button a second time. Unless there was an error!
                connecting = true;
                updateButtonText();

                // Start the Facebook login with the read permissions
                f loginManagerRef = loginManager;
                ConnectFacebookScreenSetupActivity activity = ConnectFacebookScreenSetupActivity.this;
                List<String> permissions = Arrays.asList(PERMISSIONS);
                f.a(permissions);
                LoginClient.Request request;
                request = new LoginClient.Request(loginManagerRef.a,
                        Collections.unmodifiableSet(permissions != null ? new HashSet<String>(permissions) : new HashSet<String>()), loginManagerRef.b, k.i(),
                        UUID.randomUUID().toString());
                request.f = AccessToken.a() != null;
                com.facebook.login.h startDelegate = new f.a_2(activity);
                loginManagerRef.c_3 = request;
                loginManagerRef.d_3 = new HashMap<>();
                Activity delegateActivity = startDelegate.a();
                e logger;
                // The existing logger is kept only when its b matches the request's d; otherwise a
                // new one is made, and it is null when there is no activity or pending request.
                if (delegateActivity != null && loginManagerRef.c_3 != null) {
                    logger = loginManagerRef.e;
                    if (logger == null || !logger.b.equals(loginManagerRef.c_3.d)) {
                        logger = new e(delegateActivity, loginManagerRef.c_3.d);
                    }
                } else {
                    logger = null;
                }
                loginManagerRef.e = logger;
                if (loginManagerRef.e != null && loginManagerRef.c_3 != null) {
                    e loginLogger = loginManagerRef.e;
                    LoginClient.Request pendingRequest = loginManagerRef.c_3;
                    Bundle logParams = e.a(pendingRequest.e);
                    // A JSONException only drops the extras string; the login-start event is still
                    // logged and the login continues.
                    try {
                        JSONObject extras = new JSONObject();
                        extras.put("login_behavior", pendingRequest.a.toString());
                        extras.put("request_code", LoginClient.a());
                        extras.put("permissions", TextUtils.join(",", pendingRequest.b));
                        extras.put("default_audience", pendingRequest.c_3.toString());
                        extras.put("isReauthorize", pendingRequest.f);
                        if (loginLogger.c != null) {
                            extras.put("facebookVersion", loginLogger.c);
                        }
                        logParams.putString("6_extras", extras.toString());
                    } catch (JSONException ignored) {}
                    loginLogger.a.b("fb_mobile_login_start", logParams);
                }
                com.facebook.c.f.a(com.facebook.c.f.b_2.Login.a(), new f$3(loginManagerRef));
                // The outcome is recorded as "1" or "0"; on failure an ERROR result is reported,
                // the pending request is cleared, and the exception is thrown out of onClick.
                boolean started = f.a(startDelegate, request);
                loginManagerRef.d_3.put("try_login_activity", started ? "1" : "0");
                if (!started) {
                    com.facebook.h loginException = new com.facebook.h("Log in attempt failed: FacebookActivity could not be started. Please make sure you added FacebookActivity to the AndroidManifest.");
                    loginManagerRef.a(LoginClient.Result.a_2.ERROR, null, loginException);
                    loginManagerRef.c_3 = null;
                    throw loginException;
                }
            }
        });

        // Marks backPressed so the overridden finish() returns to the get-started screen.
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                backPressed = true;
                ConnectFacebookScreenSetupActivity.this.finish();
            }
        });

        nextButton = findViewById(R.id.nextButton);
        if (!noFacebookNext) {
            TouchFeedback.setOnClickWithFeedback(nextButton, R.color.activity_background, new View.OnClickListener() {
                public void onClick(View v) {
                    if (noFacebookNext) {
                        ConnectFacebookScreenSetupActivity.this.finish();
                    } else {
                        // Wait for 590ms
                        connectButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // "failed" if connect was ever pressed, else "skipped"; e.g. press
                                // connect, cancel, then Next tracks
                                // onboarding_step:facebook:failed:android.
                                String status = facebookConnected ? "failed" : "skipped";
                                trackOnboardingStep("Onboarding", "onboarding_step:facebook:" + status + ":android");

                                try {
                                    startActivityWithSlideLeftAnimation(new Intent(ConnectFacebookScreenSetupActivity.this, CongratsScreenSetupActivity.class));
                                } catch (IllegalArgumentException ign) {
                                    AppUtils.logException(ign);
                                    startActivity(new Intent(ConnectFacebookScreenSetupActivity.this, CongratsScreenSetupActivity.class));
                                }
                                finish();
                            }
                        }, 590L);
                    }
                }
            });
            // Wait for 950ms
            connectButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextButton.setVisibility(View.VISIBLE);
                }
            }, 950L);
        }

        // Sets the initial label, which is "Connected" only after a press, so an account that is
        // already linked still shows the default text here.
        updateButtonText();

        if (!noFacebookNext) {
            trackOnboardingStep("Onboarding", "onboarding_step:facebook:shown:android");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with addListener in onCreate so the DataManager stops calling back into this
        // finished activity.
        if (shoeboxClient != null) {
            shoeboxClient.removeListener(this);
        }
    }

    @Override
    public void onServiceConnected(SocialConnections.SocialProvider provider, boolean success) {
        super.onServiceConnected(provider, success);
        // Other providers are ignored; for Facebook, connecting is cleared first so the button
        // label reflects the result before any dialog or navigation.
        if (provider != SocialConnections.SocialProvider.FACEBOOK) {
            return;
        }
        resetConnecting();

        if (!success) {
            showConnectionError();
            return;
        }

        // Wait for 590ms
        connectButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                trackOnboardingStep(analyticsName, analyticsEvent);

                if (!noFacebookNext) {
                    try {
                        startActivityWithSlideLeftAnimation(new Intent(ConnectFacebookScreenSetupActivity.this, CongratsScreenSetupActivity.class));
                    } catch (IllegalArgumentException ign) {
                        AppUtils.logException(ign);
                        startActivity(new Intent(ConnectFacebookScreenSetupActivity.this, CongratsScreenSetupActivity.class));
                    }
                }
                finish();
            }
        }, 590L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding to callbackManager is how the login result reaches the handler registered in
        // onCreate.
        super.onActivityResult(requestCode, resultCode, data);
        this.callbackManager.a(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        backPressed = true;
        super.onBackPressed();
    }

    /**
     * Every exit of this screen passes through here; only after a back press is the get-started
     * screen opened, and the finally block still finishes if that start throws.
     */
    @Override
    public void finish() {
        if (!backPressed) {
            super.finish();
            return;
        }

        try {
            startActivityWithSlideRightAnimation(new Intent(this, GetStartedScreenSetupActivity.class));
        } finally {
            super.finish();
        }
    }

    /**
     * Plain error variant: it resets the button and shows the dialog without the extra backup
     * sentence.
     */
    final void showConnectionError() {
        resetConnecting();
        showErrorDialog(false);
    }

    final void resetConnecting() {
        connecting = false;
        updateButtonText();
    }

    /**
     * Sends the step both to the DataManager and to the base activity's analytics, under the given
     * event type.
     */
    final void trackOnboardingStep(String eventType, String step) {
        shoeboxClient.trackEvent(step);
        sendAnalyticsEvent(eventType, step, null);
    }

    /**
     * Retry calls performClick on the connect button, which reruns the whole login flow; Skip
     * behaves like the Next button, or just finishes when noFacebookNext is set.
     */
    final void showErrorDialog(final boolean isUserDeniedPermission) {
        ConnectFacebookScreenSetupActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String errorMessage = "An error occurred while connecting Facebook. Please try again.";
                if (isUserDeniedPermission) {
                    errorMessage = errorMessage + "\n\nConnecting Facebook will keep your Facebook photos safely backed up.";
                }
                AppUtils.showAlertDialog(ConnectFacebookScreenSetupActivity.this,
                        "Facebook Error", errorMessage, "Retry", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                connectButton.performClick();
                            }

                        }, "Skip", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                if (noFacebookNext) {
                                    ConnectFacebookScreenSetupActivity.this.finish();
                                    return;
                                }
                                // Wait for 590ms
                                connectButton.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        String status = facebookConnected ? "failed" : "skipped";
                                        trackOnboardingStep("Onboarding", "onboarding_step:facebook:" + status + ":android");

                                        try {
                                            startActivityWithSlideLeftAnimation(new Intent(ConnectFacebookScreenSetupActivity.this, CongratsScreenSetupActivity.class));
                                        } catch (IllegalArgumentException ign) {
                                            AppUtils.logException(ign);
                                            startActivity(new Intent(ConnectFacebookScreenSetupActivity.this, CongratsScreenSetupActivity.class));
                                        }
                                        finish();
                                    }
                                }, 590L);

                            }
                        }).show();
            }
        });
    }

    /**
     * Label priority is "Connected", then "Connecting…", then the default string resource;
     * "Connected" needs both a press and a linked account in the cached platforms.
     */
    private void updateButtonText() {
        ConnectFacebookScreenSetupActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String btnText = AppUtils.getStringRes(ConnectFacebookScreenSetupActivity.this,
                        R.string.setupscreen_connect_facebook_button_text);

                if (facebookConnected && isFacebookConnected()) {
                    btnText = "Connected";
                } else if (connecting) {
                    btnText = "Connecting\u2026";
                }

                ((TextView) connectButton.findViewById(R.id.connectFacebookBtnText)).setText(btnText);
            }
        });
    }

    /**
     * Reads the cached platform list; a null list counts as not connected.
     */
    private static boolean isFacebookConnected() {
        SocialConnections platforms = ShoeboxData.getPlatforms();
        return platforms != null && platforms.isConnected(SocialConnections.SocialProvider.FACEBOOK);
    }

}
