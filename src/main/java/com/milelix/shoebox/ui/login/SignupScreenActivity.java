/*
 * Runs the sign-up screen: it checks the name, email and password fields, creates the account on a
 * worker thread through the API client, then signs in locally and moves on to the get-started
 * setup. The signingUp flag and the disabled fields allow only one attempt at a time, and
 * showError is the path that re-enables the form. The destroyed flag lets posted UI work skip a
 * finished activity, and the API listener added in onCreate is removed in onDestroy.
 */
package com.milelix.shoebox.ui.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.common.TouchFeedback;
import com.milelix.shoebox.ui.setup.GetStartedScreenSetupActivity;

/**
 * SignupScreenActivity class that displays the Sign Up screen UI and creates a new account. Once
 * the account exists, the user is signed in to it the same way the login screen does.
 */
public class SignupScreenActivity extends ShoeboxBaseActivity {

    /** Field attributes */

    ShoeboxApiClient authService;
    private EditText nameField;
    private EditText emailField;
    private EditText passwordField;
    private ProgressBar progressBar;
    private TextView signUpLabel;
    /**
     * destroyed is set in onDestroy and checked by posted UI work; signingUp is true from the
     * start of a request until showError clears it, and stays true after a successful sign-up.
     */
    boolean destroyed, signingUp;

    /** Class and lifecycle methods */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_signupscreen);
        AppUtils.applyStatusBarPadding(this, findViewById(R.id.signupView));

        // One client per screen; the worker thread reads it through authService, which onDestroy
        // sets to null.
        authService = new ShoeboxApiClient(this);
        // Paired with removeListener in onDestroy.
        ShoeboxApiClient.addListener(this);

        nameField = (EditText) findViewById(R.id.userName);
        emailField = (EditText) findViewById(R.id.userEmail);
        passwordField = (EditText) findViewById(R.id.userPassword);
        progressBar = (ProgressBar) findViewById(R.id.signUpProgressBar);
        signUpLabel = (TextView) findViewById(R.id.signUpButtonText);

        /** The keyboard's Enter key in the password field signs up, like the button. */
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the key-down event counts, so one Enter press signs up once instead of
                // twice.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    signUp();
                    return true;
                }
                return false;
            }
        });

        View signUpButton = findViewById(R.id.signUpButton);
        TouchFeedback.setOnClickWithFeedback(signUpButton, R.color.button_green_background,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        signUp();
                    }
                });

        /** Set the onClick event handler for the "Back" button. */
        View backButton = findViewById(R.id.backButton);
        TouchFeedback.setOnClickWithFeedback(backButton, R.color.touch_feedback_dark,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same path as the system back key, so both reopen the launch screen.
                        onBackPressed();
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // authService also marks that the listener was added, so removal happens only once.
        if (authService != null) {
            ShoeboxApiClient.removeListener(this);
            authService = null;
        }

        destroyed = true;
    }

    @Override
    public void onBackPressed() {
        // The launch screen finished itself when it opened this one.
        startActivity(new Intent(this, LaunchScreenActivity.class));
        // Finishing removes sign-up from the stack, so back from the launch screen does not return
        // here.
        finish();
    }

    @Override
    public void onRateLimitError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (destroyed)
                    return;

                String title = AppUtils.getStringRes(SignupScreenActivity.this,
                        R.string.error_title_rate_limit);
                String text = AppUtils.getStringRes(SignupScreenActivity.this,
                        R.string.error_text_rate_limit);
                String button = AppUtils.getStringRes(SignupScreenActivity.this,
                        R.string.dialog_close);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                AppUtils.showAlertDialog(SignupScreenActivity.this, title, text,
                        button, listener, null, null).show();
            }
        });
    }

    @Override
    public boolean useCustomFinishTransition() {
        return false;
    }

    /**
     * Checks the form, then creates the account off the UI thread. Taps during a running sign-up
     * are ignored.
     */
    final void signUp() {
        // Example: a second Enter press while the request runs returns here at once.
        if (signingUp)
            return;

        // Name and email are trimmed but the password is not, so spaces in it count.
        final String name = nameField.getText().toString().trim(),
                email = emailField.getText().toString().trim(),
                password = passwordField.getText().toString();

        /** Input validation */

        String error = null;

        // Checks run in order and only the first failure is shown: an empty name wins over an
        // empty email, and the email format is checked only once all three fields are filled.
        if (name.length() == 0)
            error = AppUtils.getStringRes(this, R.string.signupscreen_error_empty_name);
        else if (email.length() == 0)
            error = AppUtils.getStringRes(this, R.string.loginscreen_error_empty_email);
        else if (password.length() == 0)
            error = AppUtils.getStringRes(this, R.string.loginscreen_error_empty_passowrd);
        else if (!AppUtils.isValidEmail(email))
            error = AppUtils.getStringRes(this, R.string.loginscreen_error_validate_email);

        if (error != null) {
            showError(AppUtils.getStringRes(this, R.string.error_title_general_fail), error);
            return;
        }

        // The offline case is caught before the form locks, so no thread starts and nothing needs
        // restoring.
        if (!AppUtils.isOnline(this)) {
            showError(AppUtils.getStringRes(this, R.string.error_title_connect_fail),
                    AppUtils.getStringRes(this, R.string.error_text_timeout));
            return;
        }

        // The flag and the disabled fields lock the form before the thread starts; showError
        // undoes this on failure.
        signingUp = true;
        nameField.setEnabled(false);
        emailField.setEnabled(false);
        passwordField.setEnabled(false);
        signUpLabel.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The install id for this email is read before the request; a non-null id is
                // marked as signed in after success.
                String installId = AppUtils.getInstallId(SignupScreenActivity.this, email);
                // Read once into a local because onDestroy may set authService to null while this
                // thread runs; a null client counts as a failed sign-up.
                ShoeboxApiClient client = authService;
                // createAccount also sets the new credentials on the client.
                if (client == null || !client.createAccount(name, email, password,
                        AppUtils.getPlatformName(), installId)) {
                    showError(AppUtils.getStringRes(SignupScreenActivity.this,
                            R.string.signupscreen_error_title_signup_fail),
                            AppUtils.getStringRes(SignupScreenActivity.this,
                                    R.string.signupscreen_error_text_signup_fail));
                    return;
                }

                sendAnalyticsEvent("Lifecycle", "Signed Up", "Signed Up");

                // From here on the same steps as a login.
                ShoeboxSyncService.saveAccount(SignupScreenActivity.this, email, password);
                // Credentials are stored with the sync service and the data manager before signIn
                // and the count refresh, in the same order as a login.
                DataManager dataManager = DataManager.getInstance(SignupScreenActivity.this);
                dataManager.saveSetting(email, password);
                dataManager.signIn();
                dataManager.refreshCountInfo(false);

                Intent intent = new Intent(SignupScreenActivity.this,
                        GetStartedScreenSetupActivity.class);
                // Sign-up is finished after setup starts, so back from setup does not return to
                // the form.
                startActivity(intent);
                finish();

                if (installId != null)
                    AppUtils.markInstallSignin(SignupScreenActivity.this, email);
            }
        }).start();
    }

    /**
     * Restores the form before showing the alert, so a failed attempt can be retried. It can be
     * called from the worker thread because the work runs on the UI thread.
     */
    final void showError(final String title, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (destroyed)
                    return;

                // The form is reset before the alert, so it can be used as soon as the dialog
                // closes; after destruction nothing is touched.
                signingUp = false;
                nameField.setEnabled(true);
                emailField.setEnabled(true);
                passwordField.setEnabled(true);
                signUpLabel.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);

                AppUtils.showAlertDialog(SignupScreenActivity.this, title, text).show();
            }
        });
    }
}
