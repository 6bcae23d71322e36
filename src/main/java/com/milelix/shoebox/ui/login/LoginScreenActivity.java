/*
 * Runs the email and password sign-in screen and a forgot-password dialog, doing network calls on
 * new threads and returning to the UI thread through showError, showDialog or runOnUiThread. The
 * keyboard Enter key and the Sign In button both validate the fields, check connectivity, set
 * signingIn and lock the inputs, then on a worker thread log in and fetch user info. Success saves
 * the account and settings, signs in the DataManager and opens the setup screen, while failure
 * goes to showError, which unlocks the inputs. The destroyed flag, set in onDestroy, stops queued
 * UI work from showing dialogs after the activity is gone.
 */
package com.milelix.shoebox.ui.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.common.CustomEditText;
import com.milelix.shoebox.ui.common.TouchFeedback;
import com.milelix.shoebox.ui.setup.GetStartedScreenSetupActivity;

/** LoginScreenActivity class that displays the Login screen UI and handles User sign in. */
public class LoginScreenActivity extends ShoeboxBaseActivity {

    /** Field attributes */

    ShoeboxApiClient authService;
    private EditText emailField;
    private EditText passwordField;
    private ProgressBar progressBar;
    private TextView signInLabel;
    /**
     * destroyed is set in onDestroy and checked by every runOnUiThread task here; signingIn blocks
     * a second attempt while one runs and is cleared only by showError, since success finishes the
     * activity.
     */
    boolean destroyed, signingIn;

    /** Class and lifecycle methods */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_loginscreen);
        AppUtils.applyStatusBarPadding(this, findViewById(R.id.loginView));

        // Registers this activity with ShoeboxApiClient; onDestroy removes the registration and
        // clears authService.
        authService = new ShoeboxApiClient(this);
        ShoeboxApiClient.addListener(this);

        /**
         * Get UI element references from the login layout file.
         */
        emailField = (EditText) findViewById(R.id.userEmail);
        passwordField = (EditText) findViewById(R.id.userPassword);
        progressBar = (ProgressBar) findViewById(R.id.signInProgressBar);
        signInLabel = (TextView) findViewById(R.id.signInButtonText);

        /** Configure the keyboard "Sign In" button event handler. */
        String loginText = AppUtils.getStringRes(this, R.string.loginscreen_login_button_text);

        // Labels the soft keyboard's action key with the login button text.
        passwordField.setImeActionLabel(loginText, KeyEvent.KEYCODE_ENTER);
        // Enter on the password field runs the same steps as the Sign In button below. Only
        // ACTION_DOWN is acted on, so one press starts one attempt, and the method returns true to
        // consume Enter whenever it acts, including when validation fails or the device is
        // offline.
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // If the "Sign In" key is pressed, attempt to login to the Shoebox API backend
                if (!signingIn && event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    String email = emailField.getText().toString(),
                            password = passwordField.getText().toString();

                    /** Input validation */

                    String error = null;

                    // Checks run in order and only the first failure is reported. Example: an
                    // email that isValidEmail would reject, typed with an empty password, reports
                    // the empty-password error.
                    if ((email == null) || (email.length() == 0))
                        error = AppUtils.getStringRes(LoginScreenActivity.this,
                                R.string.loginscreen_error_empty_email);
                    else if ((password == null) || (password.length() == 0))
                        error = AppUtils.getStringRes(LoginScreenActivity.this,
                                R.string.loginscreen_error_empty_passowrd);
                    else if (!AppUtils.isValidEmail(email))
                        error = AppUtils.getStringRes(LoginScreenActivity.this,
                                R.string.loginscreen_error_validate_email);

                    // Validation errors go through showError, which posts the alert to the UI
                    // thread and leaves the form unlocked.
                    if (error != null) {
                        showError(AppUtils.getStringRes(LoginScreenActivity.this,
                                R.string.error_title_general_fail), error);
                    } else {
                        // Connectivity is checked before the form is locked, so an offline attempt
                        // shows the timeout message without starting a thread.
                        if (!AppUtils.isOnline(LoginScreenActivity.this)) {
                            showError(AppUtils.getStringRes(LoginScreenActivity.this,
                                    R.string.error_title_connect_fail), AppUtils.getStringRes(
                                    LoginScreenActivity.this, R.string.error_text_timeout));
                            return true;
                        }

                        // Locking the form before the thread starts keeps a second Enter or tap
                        // from starting another attempt; showError undoes these four changes.
                        signingIn = true;
                        emailField.setEnabled(false);
                        passwordField.setEnabled(false);
                        signInLabel.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);

                        // The network calls run on a new thread; the UI changes again only through
                        // showError or by starting the next screen.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The login result is not read; success is judged by getUserInfo
                                // returning a non-null value for the install id.
                                authService.login(email, password);
                                String installId = AppUtils.getInstallId(LoginScreenActivity.this,
                                        email);
                                // If onDestroy has already cleared authService, this takes the
                                // failure branch, and showError then returns early because
                                // destroyed is true.
                                if ((authService != null ? authService.getUserInfo(installId)
                                        : null) == null) {
                                    String title = AppUtils.getStringRes(LoginScreenActivity.this,
                                            R.string.error_title_login_fail);
                                    String msg = AppUtils.getStringRes(LoginScreenActivity.this,
                                            R.string.error_text_login_fail);
                                    showError(title, msg);
                                } else {
                                    // On success the analytics event is sent, the credentials are
                                    // stored as a sync account and as DataManager settings before
                                    // signIn, and the count info is refreshed before the setup
                                    // screen opens.
                                    sendAnalyticsEvent("Lifecycle", "Logged In", "Logged In");

                                    ShoeboxSyncService.saveAccount(LoginScreenActivity.this, email,
                                            password);
                                    DataManager dataManager = DataManager.getInstance(LoginScreenActivity.this);
                                    dataManager.saveSetting(email, password);
                                    dataManager.signIn();
                                    dataManager.refreshCountInfo(false);

                                    Intent intent = new Intent(LoginScreenActivity.this,
                                            GetStartedScreenSetupActivity.class);
                                    startActivity(intent);
                                    // Finishing here means signingIn is never reset on the success
                                    // path.
                                    finish();

                                    // The install sign-in marker is written only when an install
                                    // id was obtained for this email.
                                    if (installId != null)
                                        AppUtils.markInstallSignin(LoginScreenActivity.this, email);
                                }
                            }
                        }).start();
                    }

                    return true;
                }

                return false;
            }
        });

        /** Configure the event handler for the custom "Sign In" button. */
        View signInButton = findViewById(R.id.signInButton);
        // Same flow as the Enter handler, but it ignores taps while signingIn is true and returns
        // early at each failed check.
        TouchFeedback.setOnClickWithFeedback(signInButton, R.color.button_green_background,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (signingIn)
                            return;

                        String email = emailField.getText().toString(),
                                password = passwordField.getText().toString();

                        /** Input validation */

                        String error = null;

                        // Same order as above: empty email, then empty password, then email
                        // format.
                        if (email == null || email.length() == 0)
                            error = AppUtils.getStringRes(LoginScreenActivity.this,
                                    R.string.loginscreen_error_empty_email);
                        else if (password == null || password.length() == 0)
                            error = AppUtils.getStringRes(LoginScreenActivity.this,
                                    R.string.loginscreen_error_empty_passowrd);
                        else if (!AppUtils.isValidEmail(email))
                            error = AppUtils.getStringRes(LoginScreenActivity.this,
                                    R.string.loginscreen_error_validate_email);

                        if (error != null) {
                            showError(AppUtils.getStringRes(LoginScreenActivity.this,
                                    R.string.error_title_general_fail), error);
                            return;
                        }

                        if (!AppUtils.isOnline(LoginScreenActivity.this)) {
                            showError(AppUtils.getStringRes(LoginScreenActivity.this,
                                    R.string.error_title_connect_fail), AppUtils.getStringRes(
                                    LoginScreenActivity.this, R.string.error_text_timeout));
                            return;
                        }

                        signingIn = true;
                        emailField.setEnabled(false);
                        passwordField.setEnabled(false);
                        signInLabel.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Same worker steps as the Enter handler: login, the user-info
                                // check, then either showError or the save-and-continue sequence.
                                authService.login(email, password);
                                String installId = AppUtils.getInstallId(LoginScreenActivity.this,
                                        email);
                                if ((authService != null ? authService.getUserInfo(installId)
                                        : null) == null) {
                                    String title = AppUtils.getStringRes(LoginScreenActivity.this,
                                            R.string.error_title_login_fail);
                                    String msg = AppUtils.getStringRes(LoginScreenActivity.this,
                                            R.string.error_text_login_fail);
                                    showError(title, msg);
                                } else {
                                    sendAnalyticsEvent("Lifecycle", "Logged In", "Logged In");

                                    ShoeboxSyncService.saveAccount(LoginScreenActivity.this, email,
                                            password);
                                    DataManager dataManager = DataManager.getInstance(LoginScreenActivity.this);
                                    dataManager.saveSetting(email, password);
                                    dataManager.signIn();
                                    dataManager.refreshCountInfo(false);

                                    Intent intent = new Intent(LoginScreenActivity.this,
                                            GetStartedScreenSetupActivity.class);
                                    startActivity(intent);
                                    finish();

                                    if (installId != null)
                                        AppUtils.markInstallSignin(LoginScreenActivity.this, email);
                                }
                            }
                        }).start();
                    }
                });

        /** Forgot Password Dialog Code */

        View forgotPasswordBtn = findViewById(R.id.forgotPasswordButton);
        // Builds a fresh dialog on each tap, with a title, a message, an email field wrapped in a
        // LinearLayout, and Cancel and Send buttons.
        TouchFeedback.setOnClickWithFeedback(forgotPasswordBtn, R.color.touch_feedback_dark,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                                LoginScreenActivity.this);
                        dialogBuilder.setTitle(R.string.loginscreen_forgot_password_dialog_title);
                        dialogBuilder
                                .setMessage(R.string.loginscreen_forgot_password_dialog_message);

                        final String sendBtntxt = AppUtils.getStringRes(LoginScreenActivity.this,
                                R.string.loginscreen_forgot_password_dialog_send_button);

                        // One dimension value serves as both the field's outer margin and its
                        // inner padding.
                        final int padding = AppUtils.getDimensionPx(LoginScreenActivity.this,
                                R.dimen.loginscreen_edittext_padding);

                        final CustomEditText text = new CustomEditText(LoginScreenActivity.this);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(padding, padding, padding, padding);
                        text.setLayoutParams(params);
                        AppUtils.setBackgroundCompat(text, getResources().getDrawable(
                                R.drawable.edittext));
                        text.setPadding(padding, padding, padding, padding);
                        // Text input with the email-address variation, so the keyboard offers an
                        // address layout.
                        text.setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        // Enter in the field sends the reset request without closing the dialog;
                        // it repeats the Send button's checks and is ignored while a sign-in is
                        // running.
                        text.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                if (!signingIn
                                        && event.getAction() == KeyEvent.ACTION_DOWN
                                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                                    final String email = text.getText().toString();

                                    // Only the address format and connectivity are checked; errors
                                    // use showDialog, which leaves the sign-in controls untouched.
                                    if (!AppUtils.isValidEmail(email))
                                        showDialog(
                                                AppUtils.getStringRes(LoginScreenActivity.this,
                                                        R.string.error_text_general_fail),
                                                AppUtils.getStringRes(LoginScreenActivity.this,
                                                        R.string.loginscreen_error_validate_email));
                                    else if (!AppUtils.isOnline(LoginScreenActivity.this))
                                        showDialog(
                                                AppUtils.getStringRes(LoginScreenActivity.this,
                                                        R.string.error_title_connect_fail),
                                                AppUtils.getStringRes(LoginScreenActivity.this,
                                                        R.string.error_text_timeout));
                                    else {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The request runs on the worker thread; true sends
                                                // analytics and shows a confirmation dialog on the
                                                // UI thread, false shows the failure alert through
                                                // showDialog.
                                                if (authService.forgotPassword(email)) {
                                                    sendAnalyticsEvent("Lifecycle",
                                                            "Forgot Password",
                                                            "Forgot Password");

                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Skips the confirmation if the activity was
                                                            // destroyed while the request ran.
                                                            if (destroyed)
                                                                return;
                                                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                                                                    LoginScreenActivity.this);
                                                            dialogBuilder
                                                                    .setTitle(R.string.loginscreen_forgot_password_dialog_title);
                                                            dialogBuilder
                                                                    .setMessage(R.string.loginscreen_forgot_password_sent_dialog_message);
                                                            dialogBuilder
                                                                    .setPositiveButton(
                                                                            R.string.loginscreen_forgot_password_sent_dialog_close_button,
                                                                            null);
                                                            dialogBuilder.show();
                                                        }
                                                    });
                                                } else {
                                                    String title = AppUtils.getStringRes(
                                                            LoginScreenActivity.this,
                                                            R.string.error_title_general_fail);
                                                    String msg = AppUtils.getStringRes(
                                                            LoginScreenActivity.this,
                                                            R.string.error_text_forgot_password_fail);
                                                    showDialog(title, msg);
                                                }
                                            }
                                        }).start();
                                    }

                                    return true;
                                }

                                return false;
                            }
                        });

                        // The field's params are LinearLayout.LayoutParams, so wrapping it in a
                        // LinearLayout lets its margins apply inside the dialog.
                        LinearLayout layout = new LinearLayout(LoginScreenActivity.this);
                        layout.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        layout.addView(text);
                        dialogBuilder.setView(layout);

                        // Cancel has no listener, so it only closes the dialog.
                        dialogBuilder.setNegativeButton(
                                R.string.loginscreen_forgot_password_dialog_cancel_button, null);
                        // Send reads the field when pressed; AlertDialog closes itself after the
                        // click while the request continues on a worker thread.
                        dialogBuilder.setPositiveButton(sendBtntxt, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String email = text.getText().toString();

                                if (!AppUtils.isValidEmail(email))
                                    showDialog(
                                            AppUtils.getStringRes(LoginScreenActivity.this,
                                                    R.string.error_text_general_fail),
                                            AppUtils.getStringRes(LoginScreenActivity.this,
                                                    R.string.loginscreen_error_validate_email));
                                else if (!AppUtils.isOnline(LoginScreenActivity.this))
                                    showDialog(
                                            AppUtils.getStringRes(LoginScreenActivity.this,
                                                    R.string.error_title_connect_fail),
                                            AppUtils.getStringRes(LoginScreenActivity.this,
                                                    R.string.error_text_timeout));
                                else {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Same request and result handling as the Enter path
                                            // in the field's key listener.
                                            if (authService.forgotPassword(email)) {
                                                sendAnalyticsEvent("Lifecycle",
                                                        "Forgot Password",
                                                        "Forgot Password");

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (destroyed)
                                                            return;
                                                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                                                                LoginScreenActivity.this);
                                                        dialogBuilder
                                                                .setTitle(R.string.loginscreen_forgot_password_dialog_title);
                                                        dialogBuilder
                                                                .setMessage(R.string.loginscreen_forgot_password_sent_dialog_message);
                                                        dialogBuilder
                                                                .setPositiveButton(
                                                                        R.string.loginscreen_forgot_password_sent_dialog_close_button,
                                                                        null);
                                                        dialogBuilder.show();
                                                    }
                                                });
                                            } else {
                                                String title = AppUtils.getStringRes(
                                                        LoginScreenActivity.this,
                                                        R.string.error_title_general_fail);
                                                String msg = AppUtils.getStringRes(
                                                        LoginScreenActivity.this,
                                                        R.string.error_text_forgot_password_fail);
                                                showDialog(title, msg);
                                            }
                                        }
                                    }).start();
                                }
                            }
                        });

                        dialogBuilder.show();
                        // Posting to the field's queue runs the keyboard request after show() has
                        // put the dialog's views in a window.
                        text.post(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                mgr.showSoftInput(text, 0);
                            }
                        });
                    }
                });

        /** Set the onClick event handler for the "Back" button. */
        View backButton = findViewById(R.id.backButton);
        TouchFeedback.setOnClickWithFeedback(backButton, R.color.touch_feedback_dark,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Routes the on-screen back button through the same path as the system
                        // back key.
                        onBackPressed();
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters only while the client is still set; clearing authService makes an in-flight
        // sign-in thread take its failure branch.
        if (authService != null) {
            ShoeboxApiClient.removeListener(this);
            authService = null;
        }

        // Set last; queued runOnUiThread tasks check it and return without touching views or
        // showing dialogs.
        destroyed = true;
    }

    @Override
    public void onBackPressed() {
        // The launch screen finished itself when it opened this one, so back starts a new launch
        // screen and closes this one.
        startActivity(new Intent(this, LaunchScreenActivity.class));
        finish();
    }

    @Override
    public void onRateLimitError() {
        // runOnUiThread lets this run from any thread; the alert has one close button whose
        // listener dismisses it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (destroyed)
                    return;

                String title = AppUtils.getStringRes(LoginScreenActivity.this,
                        R.string.error_title_rate_limit);
                String text = AppUtils.getStringRes(LoginScreenActivity.this,
                        R.string.error_text_rate_limit);
                String button = AppUtils.getStringRes(LoginScreenActivity.this,
                        R.string.dialog_close);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                AppUtils.showAlertDialog(LoginScreenActivity.this, title, text,
                        button, listener, null, null).show();
            }
        });
    }

    @Override
    public boolean useCustomFinishTransition() {
        return false;
    }

    /**
     * Used for sign-in failures from any thread: on the UI thread, unless the activity is
     * destroyed, it clears signingIn, re-enables both fields, shows the button label again, hides
     * the spinner and shows the alert.
     */
    final void showError(final String title, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (destroyed)
                    return;

                signingIn = false;
                emailField.setEnabled(true);
                passwordField.setEnabled(true);
                signInLabel.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);

                AppUtils.showAlertDialog(LoginScreenActivity.this, title, text).show();
            }
        });
    }

    /**
     * Shows an alert from any thread without touching the sign-in state; the forgot-password flow
     * uses it so a failed reset leaves the form as it was.
     */
    final void showDialog(final String title, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (destroyed)
                    return;

                AppUtils.showAlertDialog(LoginScreenActivity.this, title, text).show();
            }
        });
    }

}
