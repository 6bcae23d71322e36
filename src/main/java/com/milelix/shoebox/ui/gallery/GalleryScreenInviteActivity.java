/*
 * Collects a name, email address, message and a contribute-photos choice to invite someone to the
 * gallery named in the launching intent's extras. onCreate fills the form from those extras and
 * attaches a key listener to the message field and a touch listener to the send button. sendInvite
 * validates the form, checks connectivity, then hands the values to a SendInviteTask on a new
 * thread. The sending flag marks that a send has started, and clearSending resets it. postMessage
 * and showAlert run their runnables through runOnUiThread, so background work can report back.
 */
package com.milelix.shoebox.ui.gallery;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.milelix.shoebox.BaseActivity;
import com.milelix.shoebox.R;
import com.milelix.shoebox.api.InviteApiClient;
import com.milelix.shoebox.util.DisplayUtils;

public class GalleryScreenInviteActivity extends BaseActivity {   
  private String galleryName;
  
  EditText emailEdit;
  
  String galleryId;
  
  EditText messageEdit;
  
  EditText nameEdit;
  
  boolean sending;
  
  CheckBox contributeCheckBox;
  
  TextView sendButtonText;
  
  InviteApiClient inviteApi;
  
  /**
   * Wraps the message in a MessageRunnable and runs it on the UI thread, so it can be called from
   * the background send thread.
   */
  static void postMessage(GalleryScreenInviteActivity activity, String message) {
    activity.runOnUiThread(new MessageRunnable(activity, message));
  }
  
  /**
   * Validates the form and, if valid and connected, sends the invite on a background thread.
   */
  static void sendInvite(GalleryScreenInviteActivity activity) {
    // The three text fields stay disabled while the form is checked. Each failure branch below
    // turns them back on, while the sending branch leaves them disabled.
    activity.nameEdit.setEnabled(false);
    activity.emailEdit.setEnabled(false);
    activity.messageEdit.setEnabled(false);
    
    String name = activity.nameEdit.getText().toString();
    String email = activity.emailEdit.getText().toString();
    String message = activity.messageEdit.getText().toString();
    boolean canContribute = activity.contributeCheckBox.isChecked();
    
    // Checks run in order: name present, then email present, then email format, so only the first
    // problem is reported. For example, an empty name with a malformed email shows only the
    // empty-name error.
    String error;
    if (name != null && name.length() != 0) {
      if (email != null && email.length() != 0) {
        if (!DisplayUtils.isValidEmail(email)) {
          error = DisplayUtils.getString(activity, R.string.invitescreen_error_validate_email);
        } else {
          error = null;
        }
      } else {
        error = DisplayUtils.getString(activity, R.string.invitescreen_error_empty_email);
      }
    } else {
      error = DisplayUtils.getString(activity, R.string.invitescreen_error_empty_name);
    }
    
    if (error != null) {
      activity.showAlert(DisplayUtils.getString(activity, R.string.error_title_general_fail), error);
      activity.nameEdit.setEnabled(true);
      activity.emailEdit.setEnabled(true);
      activity.messageEdit.setEnabled(true);
    } else if (!DisplayUtils.isNetworkAvailable(activity)) {
      activity.showAlert(DisplayUtils.getString(activity, R.string.error_title_connect_fail),
          DisplayUtils.getString(activity, R.string.error_text_timeout));
      activity.nameEdit.setEnabled(true);
      activity.emailEdit.setEnabled(true);
      activity.messageEdit.setEnabled(true);
    } else {
      // Only this branch sets sending and greys the button text, before the network call leaves
      // the UI thread.
      activity.sending = true;
      activity.sendButtonText.setText(
          DisplayUtils.getString(activity, R.string.invitescreen_send_button_clicked));
      activity.sendButtonText.setTextColor(
          DisplayUtils.getColor(activity, R.color.button_text_disabled));
      new Thread(new SendInviteTask(activity, message, canContribute, name, email)).start();
    }
  }
  
  /**
   * Always returns false after clearing the flag, so a caller can reset it and return in one
   * expression.
   */
  static boolean clearSending(GalleryScreenInviteActivity activity) {
    activity.sending = false;
    return false;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    final Window win = getWindow();
    // Keeps the soft keyboard hidden when the screen opens, even though the form has edit fields.
    win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    setContentView(R.layout.view_invitefriend);
    
    inviteApi = new InviteApiClient(this);
    nameEdit = (EditText) findViewById(R.id.userName);
    emailEdit = (EditText) findViewById(R.id.userEmail);
    messageEdit = (EditText) findViewById(R.id.inviteMessage);
    contributeCheckBox = (CheckBox) findViewById(R.id.canContributePhotosCheckBox);
    sendButtonText = (TextView) findViewById(R.id.sendInviteButtonText);

    final Bundle extras = getIntent().getExtras();
    galleryId = extras.getString("galleryId");
    galleryName = extras.getString("galleryName");
    
    // Set activity title
    DisplayUtils.setActivityTitle(this, getResources().getString(
        R.string.activity_title_invite_friend, galleryName));
    
    String uName = extras.getString("inviteName");
    String uEmail = extras.getString("inviteEmail");
    String message = DisplayUtils.getString(this, R.string.invitescreen_message_default_contributor);
    // Both gallery extras are required: when either is missing, the activity finishes without
    // filling the form or attaching listeners.
    if (galleryId == null || galleryName == null) {
      finish();
    } else {
      messageEdit.setText(message);
      nameEdit.setText(uName);
      emailEdit.setText(uEmail);
      
      String sendLabel = DisplayUtils.getString(this, R.string.invitescreen_send_action);
      messageEdit.setImeActionLabel(sendLabel, KeyEvent.KEYCODE_ENTER);
      messageEdit.setOnKeyListener(new ImeSendKeyListener(GalleryScreenInviteActivity.this));
      findViewById(R.id.sendInviteButton).setOnTouchListener(
          new SendButtonTouchListener(GalleryScreenInviteActivity.this));
    }
  }
  
  @Override
  public void onBackPressed() {
    finish();
  }
  
  @Override
  protected boolean useCustomFinishTransition() {
    return false;
  }
  
  /**
   * Utility method used to show the alert dialog. This method can be called from any thread.
   * 
   * @param title Title of the alert dialog.
   * @param message Message of the alert dialog.
   */
  final void showAlert(String title, String message) {
    runOnUiThread(new ShowAlertRunnable(this, title, message));
  }
}
