/*
 * Shows the device's contacts, either with email addresses or phone numbers depending on an intent
 * extra, under a Select All row, and sends referral invites to the ticked ones. The email path
 * sends them through the API client; the SMS path opens the SMS app with a prepared message.
 * onResume runs the contacts permission check once. A grant leads to loadRecipients, which fills
 * the adapter, or starts the regular referral flow and finishes when no contacts come back. The
 * send button reads the adapter's selection map, then a worker thread gets the user quota, builds
 * a referral link, sends, posts toasts and UI restores back to the UI thread, and logs analytics.
 * The inviting flag blocks overlapping sends, and destroyed stops UI restores after onDestroy.
 */
package com.milelix.shoebox.ui.refer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.cache.UserQuota;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.ReferralHelper;
import com.milelix.shoebox.net.ReferralHelper.ReferralType;
import com.milelix.shoebox.provider.ContactSuggestions;
import com.milelix.shoebox.provider.ContactSuggestions.ContactInfo;
import com.milelix.shoebox.share.contact.ShareTarget;
import com.milelix.shoebox.ui.common.TouchFeedback;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class ShoeboxMultiReferralScreenActivity extends ShoeboxBaseActivity {

  /** Indicates whether this activity has been initialized. */
  private boolean initialized;

  /** Number of times the contacts permission was denied. */
  private int permissionRequestCount;

  /**
   * Created in onCreate and set to null in onDestroy. Each worker thread copies it into a local
   * sender before starting, so a thread still running after onDestroy keeps a usable reference.
   */
  ShoeboxApiClient inviteSender;

  /**
   * Read from the "referFeature" extra and may stay null. getReferFeature swaps null for
   * "unknown", but loadRecipients passes this raw field to startReferral.
   */
  private String referFeature;

  /** 0 for email invites, 1 for SMS invites. */
  private int multiReferType;

  /**
   * Stays null until loadRecipients finds at least one contact. The send handler returns early
   * while it is null.
   */
  private ReferralRecipientAdapter recipientAdapter;

  /**
   * Its click listener drives both send paths, and its view posts the delayed finish after an SMS
   * invite.
   */
  View sendInvitesButton;

  /**
   * Assigned at the end of onCreate, after the click listeners are attached. This works because
   * the listeners only read it when a click happens later.
   */
  TextView sendInvitesButtonText;

  /**
   * Disabled while a send is in progress so the selection map, which the worker reads through a
   * live view, cannot change under it.
   */
  ListView recipientList;

  /**
   * Set only in onDestroy. Every UI-restore runnable checks it first, so a worker that finishes
   * late does not touch views of a destroyed screen. Toasts are still shown.
   */
  boolean destroyed;

  /**
   * Set to true on the UI thread before a worker starts and set back to false only by failure
   * restores. After a success it stays true until the screen closes, so a second tap cannot start
   * another send.
   */
  boolean inviting;

  /**
   * One-shot guard, because loadRecipients can be reached from both onResume and
   * onRequestPermissionsResult.
   */
  private boolean recipientsLoaded;

  private View closeButton;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.view_referralemailscreen);
    // Pads the root view by the status bar height.
    AppUtils.applyStatusBarPadding(this, findViewById(R.id.emailReferView));

    Bundle extras = getIntent().getExtras();
    // The type falls back to 1 (SMS) both when there are no extras and when the "multiReferType"
    // key is absent.
    if (extras != null) {
      referFeature = extras.getString("referFeature");
      multiReferType = extras.getInt("multiReferType", 1);
    } else {
      multiReferType = 1;
    }

    this.inviteSender = new ShoeboxApiClient(this);

    recipientList = (ListView) findViewById(R.id.recipientList);
    recipientList.setDividerHeight(0);
    recipientList.setFadingEdgeLength(0);
    recipientList.setDrawSelectorOnTop(false);
    recipientList.setCacheColorHint(0);
    recipientList.setVerticalScrollBarEnabled(true);
    recipientList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Selection state lives in the adapter. The listener only runs once an adapter is set,
        // since the list has no rows before then.
        ReferralRecipientAdapter adapter = recipientAdapter;
        // The first row is the Select All entry.
        if (position == 0) {
          // Row 0 flips selectAll and rebuilds the map from scratch. Turning it on fills keys
          // 0..n-1 in list order, so 3 contacts give keys 0, 1, 2, matching toRecipientIndex.
          // Turning it off leaves the map empty.
          adapter.selectAll = !adapter.selectAll;
          adapter.selectedRecipients.clear();
          if (adapter.selectAll) {
            int key = 0;
            for (ContactInfo ci : adapter.recipients) {
              adapter.selectedRecipients.put(key, ci);
              key++;
            }
          }
          adapter.notifyDataSetChanged();
        } else {
          // Position 3 maps to key 2. Ticking or unticking single rows does not change selectAll,
          // so the row 0 label keeps its current text.
          int key = ReferralRecipientAdapter.toRecipientIndex(position);
          if (adapter.selectedRecipients.containsKey(key)) {
            adapter.selectedRecipients.remove(key);
          } else {
            adapter.selectedRecipients.put(key, adapter.recipients.get(key));
          }
          adapter.notifyDataSetChanged();
        }
      }
    });
    closeButton = findViewById(R.id.closeButton);
    TouchFeedback.setOnClickWithFeedback(closeButton, R.color.touch_feedback_dark,
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // With type 1 and no feature extra this gives "sb_multi_sms:unknown:close".
            String closeEventName = buildEventName("close");
            sendAnalyticsEvent("Referral", closeEventName, null);
            finish();
          }
        });
    this.sendInvitesButton = findViewById(R.id.sendInvitesButton);
    TouchFeedback.setOnClickWithFeedback(sendInvitesButton, R.color.button_green_background,
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // No adapter means the contacts never loaded, so there is nothing to send.
            if (recipientAdapter == null) {
              return;
            }
            // Gather up selected recipients.
            final Collection<ContactInfo> recipientGroup =
                recipientAdapter.selectedRecipients.values();

            // If nobody was selected, warn the user.
            if (recipientGroup == null || recipientGroup.size() <= 0) {
              AppUtils.showAlertDialog(ShoeboxMultiReferralScreenActivity.this, "Error!",
                  "Please select at least one friend to invite.").show();

            // Otherwise send the invites!
            } else {
              // Both values are read on the UI thread before any worker starts. The local
              // referFeature hides the field and carries the "unknown" fallback into
              // createReferralLink and logInviteSent.
              final String referralMethod = getReferralMethod();
              final String referFeature = getReferFeature();
              // getCount includes the Select All row, so 5 contacts give 6. This value is passed
              // as the last argument of logInviteSent.
              final int exclude = recipientAdapter.getCount();

              // Any type other than 0 or 1 makes the button do nothing once recipients are
              // selected.
              switch (multiReferType) {
                // Send referral via Shoebox API.
                case 0:

                  // A tap while a send is already running is ignored.
                  if (!inviting) {
                    inviting = true;
                    // Freezes the selection and shows the "clicked" label in the disabled colour
                    // until a failure restore or the screen closes.
                    recipientList.setEnabled(false);
                    sendInvitesButtonText.setTextColor(
                        AppUtils.getColor(ShoeboxMultiReferralScreenActivity.this,
                            R.color.button_text_disabled));
                    sendInvitesButtonText.setText(
                        AppUtils.getStringRes(ShoeboxMultiReferralScreenActivity.this,
                            R.string.referscreen_invite_button_clicked));

                    final ShoeboxApiClient sender = inviteSender;
                    // The quota lookup, link creation and email send all run on this thread. Every
                    // view update goes back through runOnUiThread.
                    new Thread() {
                      @Override
                      public void run() {
                        //
                        // Send email invitations.
                        //

                        final String sendStartEventName = buildEventName("send_start");
                        sendAnalyticsEvent("Referral", sendStartEventName, null);

                        // Get user info from API.
                        UserQuota userQuota = ShoeboxData.getSubscriptionInfo();
                        if (null == userQuota) {
                          userQuota = sender.getUserInfo((String) null);
                        }

                        // If user info API failed...error and bail out.
                        if (null == userQuota) {
                          // The error toast and the UI restore are posted as two separate
                          // runnables. The toast always shows, while the restore is skipped if the
                          // screen was destroyed.
                          runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              Toast.makeText(
                                  ShoeboxMultiReferralScreenActivity.this,
                                  "Sorry. We were unable to connect to Shoebox to generate an invite link. Please try again.",
                                  Toast.LENGTH_LONG).show();
                            }
                          });
                          runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              if (destroyed) {
                                return;
                              }
                              inviting = false;
                              recipientList.setEnabled(true);
                              sendInvitesButtonText.setText(AppUtils
                                  .getStringRes(ShoeboxMultiReferralScreenActivity.this,
                                      R.string.referscreen_invite_button));
                              sendInvitesButtonText.setTextColor(
                                  AppUtils.getColor(ShoeboxMultiReferralScreenActivity.this,
                                      R.color.button_text_white));
                            }
                          });
                          return;
                        }

                        // The last argument is null. A null link is handled below with the same
                        // toast-and-restore pattern as a failed quota lookup.
                        final String inviteUrl = ReferralHelper
                            .createReferralLink(ShoeboxMultiReferralScreenActivity.this, userQuota,
                                referralMethod, referFeature, null);
                        if (inviteUrl == null) {
                          runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              Toast
                                  .makeText(ShoeboxMultiReferralScreenActivity.this,
                                      "Sorry - there was a problem generating an invite link.",
                                      Toast.LENGTH_LONG)
                                  .show();
                            }
                          });
                          runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              if (destroyed) {
                                return;
                              }
                              inviting = false;
                              recipientList.setEnabled(true);
                              sendInvitesButtonText.setText(AppUtils
                                  .getStringRes(ShoeboxMultiReferralScreenActivity.this,
                                      R.string.referscreen_invite_button));
                              sendInvitesButtonText.setTextColor(
                                  AppUtils.getColor(ShoeboxMultiReferralScreenActivity.this,
                                      R.color.button_text_white));
                            }
                          });
                          return;
                        }
                        // Sends to every contact in the live selection view. The boolean picks
                        // between the success and failure paths below.
                        final boolean sent = sender.sendEmailInvites(inviteUrl, recipientGroup);

                        // Notify user of success/failure to send.
                        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            String msg = "Sorry - there was a problem sending the invites. Please try again.";
                            if (sent) {
                              msg = "Invites successfully sent!";
                            }
                            Toast.makeText(ShoeboxMultiReferralScreenActivity.this, msg,
                                Toast.LENGTH_LONG).show();
                          }
                        });

                        // Only a failed send re-enables the UI. After a success the screen closes
                        // instead.
                        if (!sent) {
                          runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              if (destroyed) {
                                return;
                              }
                              inviting = false;
                              recipientList.setEnabled(true);
                              sendInvitesButtonText.setText(AppUtils
                                  .getStringRes(ShoeboxMultiReferralScreenActivity.this,
                                      R.string.referscreen_invite_button));
                              sendInvitesButtonText.setTextColor(
                                  AppUtils.getColor(ShoeboxMultiReferralScreenActivity.this,
                                      R.color.button_text_white));
                            }
                          });
                        } else {
                          final String sendCompleteEventName = buildEventName("send_complete");
                          sendAnalyticsEvent("Referral", sendCompleteEventName, null);

                          // Count sent invites by account type.
                          HashMap<String, Integer> typeCounts =
                              new HashMap<String, Integer>();
                          // Tallies contacts per account type. Types "a", "a", "b" give {a=2,
                          // b=1}, which logs "…:sent:a" with count 2 and "…:sent:b" with count 1.
                          for (ContactInfo ci : recipientGroup) {
                            String accountType = ci.getAccountType();
                            if (typeCounts.containsKey(accountType)) {
                              typeCounts.put(accountType, typeCounts.get(accountType) + 1);
                            } else {
                              typeCounts.put(accountType, 1);
                            }
                          }

                          // Log breakdown of sent invites by type to analytics.
                          for (String type : typeCounts.keySet()) {
                            Integer count = typeCounts.get(type);
                            final String sentEventName = buildEventName("sent:" + type);
                            sendAnalyticsEvent("Referral", sentEventName, null, count);
                          }

                          // Log the completed referral.
                          ReferralType type = ReferralType.SHOEBOX_EMAIL;
                          // The size of the selection view at this moment, which is the number of
                          // invites sent.
                          int sentCount = recipientGroup.size();
                          ReferralHelper.logInviteSent(ShoeboxMultiReferralScreenActivity.this,
                              type, referFeature, sentCount, exclude);

                          // Called from the worker thread after logging.
                          ShoeboxMultiReferralScreenActivity.this.finish();
                        }
                      }
                    }.start();
                  }

                  break;

                // Send referral via native SMS app.
                case 1:


                  // The SMS work starts only when the user confirms this dialog. Unlike the email
                  // path, the button label and colour are not changed here.
                  final DialogInterface.OnClickListener confirmListener =
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                          sendAnalyticsEvent("Referral", "confirmed-sms-invites", null);
                          // Blocks a second confirm while a send is running. The list is disabled
                          // only after confirming, so the selection stays editable while the
                          // dialog is open.
                          if (!inviting) {
                            inviting = true;
                            recipientList.setEnabled(false);
                            final ShoeboxApiClient sender = inviteSender;
                            new Thread() {
                              @Override
                              public void run() {
                                //
                                // Send via SMS / native SMS app invites.
                                //

                                final String sendStartEventName = buildEventName("send_start");
                                // The steps from here to link creation match the email path:
                                // cached quota or the API, then a referral link, with the same
                                // toast-and-restore handling on failure.
                                sendAnalyticsEvent("Referral", sendStartEventName, null);

                                // Get user info from API.
                                UserQuota userQuota = ShoeboxData.getSubscriptionInfo();
                                if (null == userQuota) {
                                  userQuota = sender.getUserInfo((String) null);
                                }

                                // If user info API failed...error and bail out.
                                if (null == userQuota) {
                                  runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                      Toast.makeText(ShoeboxMultiReferralScreenActivity.this,
                                          "Sorry. We were unable to connect to Shoebox to generate an invite link. Please try again.",
                                          Toast.LENGTH_LONG).show();
                                    }
                                  });
                                  runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                      if (destroyed) {
                                        return;
                                      }
                                      inviting = false;
                                      recipientList.setEnabled(true);
                                      sendInvitesButtonText.setText(AppUtils
                                          .getStringRes(ShoeboxMultiReferralScreenActivity.this,
                                              R.string.referscreen_invite_button));
                                      sendInvitesButtonText.setTextColor(
                                          AppUtils.getColor(ShoeboxMultiReferralScreenActivity.this,
                                              R.color.button_text_white));
                                    }
                                  });
                                  return;
                                }

                                final String inviteUrl = ReferralHelper
                                    .createReferralLink(ShoeboxMultiReferralScreenActivity.this,
                                        userQuota, referralMethod, referFeature, null);
                                if (inviteUrl == null) {
                                  runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                      Toast
                                          .makeText(ShoeboxMultiReferralScreenActivity.this,
                                              "Sorry - there was a problem generating an invite link.",
                                              Toast.LENGTH_LONG)
                                          .show();
                                    }
                                  });
                                  runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                      if (destroyed) {
                                        return;
                                      }
                                      inviting = false;
                                      recipientList.setEnabled(true);
                                      sendInvitesButtonText.setText(AppUtils
                                          .getStringRes(ShoeboxMultiReferralScreenActivity.this,
                                              R.string.referscreen_invite_button));
                                      sendInvitesButtonText.setTextColor(
                                          AppUtils.getColor(ShoeboxMultiReferralScreenActivity.this,
                                              R.color.button_text_white));
                                    }
                                  });
                                  return;
                                }

                                // Find the SMS app among the text share targets.
                                final ResolveInfo smsTarget
                                    = ShareTarget.findTargetByPackage(
                                    ShareTarget.queryTargetsByType(ShoeboxMultiReferralScreenActivity.this, "text/*"),
                                    ShareTarget.getSmsPackage(ShoeboxMultiReferralScreenActivity.this));

                                // Fills the inviteUrl into the default SMS referral string
                                // resource.
                                final String message =
                                    getResources().getString(
                                        R.string.message_sms_refer_friend_default, inviteUrl);

                                // Here "sent" only means the SMS app's activity was started. The
                                // messages themselves are written and sent by the user in that
                                // app.
                                final boolean sent =
                                    sendViaApp(smsTarget, recipientGroup, message);

                                runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                    // The failure message and the "Preparing invite…" message are
                                    // both shown as short toasts.
                                    String msg = "Sorry - there was a problem preparing the invite. Please try again.";
                                    if (sent) {
                                      msg = "Preparing invite\u2026";
                                    }
                                    Toast.makeText(ShoeboxMultiReferralScreenActivity.this, msg,
                                        Toast.LENGTH_SHORT).show();
                                  }
                                });

                                if (!sent) {
                                  runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                      if (destroyed) {
                                        return;
                                      }
                                      inviting = false;
                                      recipientList.setEnabled(true);
                                      sendInvitesButtonText.setText(AppUtils
                                          .getStringRes(ShoeboxMultiReferralScreenActivity.this,
                                              R.string.referscreen_invite_button));
                                      sendInvitesButtonText.setTextColor(
                                          AppUtils.getColor(ShoeboxMultiReferralScreenActivity.this,
                                              R.color.button_text_white));
                                    }
                                  });
                                } else {
                                  // The success logging matches the email path, except that the
                                  // referral type is SHOEBOX_SMS.
                                  final String sendCompleteEventName = buildEventName("send_complete");
                                  sendAnalyticsEvent("Referral", sendCompleteEventName, null);

                                  // Count sent invites by account type.
                                  final HashMap<String, Integer> typeCounts =
                                      new HashMap<String, Integer>();
                                  for (final ContactInfo ci : recipientGroup) {
                                    final String accountType = ci.getAccountType();
                                    if (typeCounts.containsKey(accountType)) {
                                      typeCounts.put(accountType, typeCounts.get(accountType) + 1);
                                    } else {
                                      typeCounts.put(accountType, 1);
                                    }
                                  }

                                  // Log breakdown of sent invites by type to analytics.
                                  for (final String type : typeCounts.keySet()) {
                                    final Integer count = typeCounts.get(type);
                                    final String sentEventName = buildEventName("sent:" + type);
                                    sendAnalyticsEvent("Referral", sentEventName, null, count);
                                  }


                                  // Log the completed referral.
                                  final ReferralType type = ReferralType.SHOEBOX_SMS;
                                  final int sentCount = recipientGroup.size();
                                  ReferralHelper.logInviteSent(
                                      ShoeboxMultiReferralScreenActivity.this, type, referFeature,
                                      sentCount, exclude);

                                  // Posting to a view runs the runnable on the UI thread, so the
                                  // screen closes about 1250 ms after the SMS app is launched.
                                  sendInvitesButton.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                      finish();
                                    }
                                  }, 1250L);
                                }
                              }
                            }.start();
                          }

                        }
                      };

                  // Cancelling the dialog only logs an event. No flags or views change, so the
                  // user can tap send again.
                  final DialogInterface.OnCancelListener cancelListener =
                      new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        sendAnalyticsEvent("Referral", "cancelled-sms-invites", null);
                      }
                    };

                  // The title is empty. There is no second button, and the confirm and cancel
                  // listeners are the two built above.
                  AppUtils.showAlertDialog(ShoeboxMultiReferralScreenActivity.this, // activityContext
                    "", // dialogTitle
                    "You will now be directed to invite friends via SMS.", // dialogText
                    "OK", // okLabel
                    confirmListener, // confirmListener
                    null, // confirmButton2Label
                    null, // confirmListener2
                    cancelListener // cancelListener
                    ).show();

                  break;

              } // Switch (multiReferType)
            }
          }
        });
    // Looked up inside the send button's own view hierarchy.
    sendInvitesButtonText = (TextView) sendInvitesButton.findViewById(R.id.sendInvitesButtonText);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Nulls the client, but running workers are unaffected because they each hold their own copy.
    if (inviteSender != null) {
      inviteSender = null;
    }
    destroyed = true;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs only on the first resume of this instance. Later resumes, such as after the permission
    // dialog closes, do not recheck.
    if (!initialized) {
      initialized = true;
      // Clears the helper's denial state before the first check.
      ReferralHelper.resetPermissionDenials();
      checkContactsPermission();
    }
  }

  private void checkContactsPermission() {
    // A result of 0 means denied and 1 means granted. Any other result does nothing here, and the
    // outcome then arrives through onRequestPermissionsResult.
    int check = ReferralHelper.checkContactsPermission(this, 2);
    switch (check) {
      // Denied.
      case 0:
        // In this path the rationale's retry action closes the screen instead of rechecking.
        Runnable onRetry = new Runnable() {
          @Override
          public void run() {
            finish();
          }
        };
        ReferralHelper.showPermissionRationale(recipientList, onRetry);
        break;

      // Granted.
      case 1:
        loadRecipients();
        break;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The helper turns the raw result into -1 (not this screen's request), 0 (denied) or 1
    // (granted).
    int result = ReferralHelper.onPermissionResult(requestCode, permissions, grantResults);
    switch (result) {
      // Not a request made by this screen.
      case -1:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;

      // Denied.
      case 0:
        // First denial: the count becomes 1 and the rationale is shown, with a retry action that
        // runs checkContactsPermission again. Second denial: the count becomes 2 and the screen
        // finishes.
        permissionRequestCount++;
        Runnable onRetry = new Runnable() {
          @Override
          public void run() {
            checkContactsPermission();
          }
        };
        if (permissionRequestCount == 1) {
          ReferralHelper.showPermissionRationale(recipientList, onRetry);
        } else {
          finish();
        }
        break;

      // Granted.
      case 1:
        // loadRecipients ignores repeated calls, so a grant arriving after an earlier load does
        // not reload the list.
        loadRecipients();
        break;
    }
  }

  private void loadRecipients() {
    if (!recipientsLoaded) {
      recipientsLoaded = true;
      // Query list of recipients.
      List<ContactInfo> recipients = null;
      try {
        // Type 0 loads email contacts and type 1 loads phone contacts. Any other type leaves
        // recipients null, which leads to the fallback below.
        switch (multiReferType) {
          case 0:
            recipients = ContactSuggestions.getEmailContacts(this);
            break;
          case 1:
            recipients = ContactSuggestions.getPhoneContacts(this);
            break;
          default:
            recipients = null;
            break;
        }
        // The "open" event is logged only when the query returned without throwing.
        final String openEventName = buildEventName("open");
        sendAnalyticsEvent("Referral", openEventName, null);
      } catch (Exception e) {
        // If the query throws, the error is logged and recipients stays null, which leads to the
        // fallback below.
        AppUtils.logException(e);
      }

      // If there aren't any recipients, give up: start the regular referral & finish.
      if (recipients != null && recipients.size() > 0) {
        // Connect the list & adapter and show.
        recipientAdapter = new ReferralRecipientAdapter(this, recipients);
        // Setting the adapter is what first makes rows, and so item clicks, possible.
        recipientList.setAdapter(recipientAdapter);
      } else {
        // A null or empty result opens the regular referral flow with the raw field, which may be
        // null, and then closes this screen.
        ReferralHelper.startReferral(this, referFeature);
        finish();
      }
    }
  }

  /**
   * @return the name of the referral method associated with the activity
   */
  private String getReferralMethod() {
    // Every type other than 0, including the SMS default of 1, reports "sb_multi_sms".
    if (multiReferType == 0) {
      return "sb_multi_email";
    }
    return "sb_multi_sms";
  }

  /**
   * @return the identifier of the application feature that prompted the referral
   */
  private String getReferFeature() {
    return referFeature != null ? referFeature : "unknown";
  }

  /**
   * Builds the complete event name for some user action.
   */
  final String buildEventName(String eventName) {
    // Type 0 with no feature extra and "open" gives "sb_multi_email:unknown:open".
    return getReferralMethod() + ":" + getReferFeature() + ":" + eventName;
  }

  /**
   * Opens the given app with the message addressed to the selected recipients.
   */
  final boolean sendViaApp(ResolveInfo smsTarget, Collection<ContactInfo> selectedRecipients,
      String message) {
    // Any exception while building or starting the intent is logged and reported as false. This
    // includes the case where smsTarget is null and reading its activityInfo throws.
    try {
      Intent sendIntent = new Intent();
      // Addresses the intent to the target's package, with the selected contacts as recipients and
      // the message as the body.
      ShareTarget.fillSmsIntent(sendIntent, smsTarget.activityInfo.packageName, selectedRecipients, message);
      startActivityWithNoAnimation(sendIntent);
      return true;
    } catch (Exception e) {
      AppUtils.logException(e);
      return false;
    }
  }

  //
  // Inner Classes:
  //

  /**
   * Lists the referral recipients below a Select All entry.
   */
  final class ReferralRecipientAdapter extends BaseAdapter {

    /**
     * Sentinel object returned by getItem(0). getItemId uses its hashCode for the Select All row.
     */
    private final Object selectAllLabel = "SelectAllEntry";

    /**
     * Returned by getViewTypeCount. ListView uses the type to hand getView only convertViews of
     * the same layout, so the button entry and checkbox entry views are never swapped.
     */
    private final int viewTypeCount = 2;

    private final int selectAllViewType = 0, itemViewType = 1;

    /**
     * Kept as passed to the constructor. List order defines the recipient indexes used as keys in
     * selectedRecipients.
     */
    List<ContactInfo> recipients;

    /**
     * Keyed by recipient index (position - 1), not by list position. Values are the contacts, and
     * the send path reads them through values().
     */
    HashMap<Integer, ContactInfo> selectedRecipients;

    /**
     * Toggled only by taps on row 0. It also picks the row 0 label between "Select All" and "Clear
     * Selection".
     */
    boolean selectAll;

    private LayoutInflater inflater;

    public ReferralRecipientAdapter(Context context, List<ContactInfo> recipients) {
      // Uses the context's layout inflater service for both row layouts.
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.selectedRecipients = new HashMap<Integer, ContactInfo>();
      this.recipients = recipients;
    }

    @Override
    public int getCount() {
      // One extra row for Select All, so 4 contacts give 5 rows.
      return recipients.size() + 1;
    }

    @Override
    public Object getItem(int position) {
      if (position == 0) {
        return selectAllLabel;
      } else {
        // Position 0 is handled above, so the index here is always 0 or more.
        return recipients.get(toRecipientIndex(position));
      }
    }

    @Override
    public long getItemId(int position) {
      // The id is the hashCode of the label object or of the ContactInfo at that position.
      return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Row 0 gets the button entry layout and every other row gets the checkbox layout.
      final int viewType = getItemViewType(position);

      // Return the Select All view.
      if (viewType == selectAllViewType) {
        View view = convertView;
        if (view == null) {
          // Inflated without a parent and reused through convertView after that.
          view = inflater.inflate(R.layout.item_button_list_entry, null);
        }
        TextView selectAllText = (TextView) view.findViewById(R.id.entryTextView);
        final String selectAllLabel = selectAll ? "Clear Selection" : "Select All";
        // Text is set only when it differs from what the recycled view already shows.
        if (!selectAllLabel.equals(selectAllText.getText()))
          selectAllText.setText(selectAllLabel);
        return view;
      }

      //
      // Return the referral recipient view.
      //

      final int recipientIndex = toRecipientIndex(position);

      View recipientView;
      // A recycled view is reused, and its text, check state and photo are refreshed below.
      if (convertView == null) {
        recipientView = inflater.inflate(R.layout.item_checkbox_list_entry, null);
      } else {
        recipientView = convertView;
      }

      final ContactInfo recipient = recipients.get(recipientIndex);

      final TextView entryText = (TextView) recipientView.findViewById(R.id.entryTextView);
      final CheckBox entryCheckbox = (CheckBox) recipientView.findViewById(R.id.entryCheckbox);
      final ImageView entryImage = (ImageView) recipientView.findViewById(R.id.entryImageView);

      String recipientName = recipient.getFullName();
      if (!recipientName.equals(entryText.getText())) {
        entryText.setText(recipientName);
      }

      // The checkbox state comes only from the map. Row clicks change the map and call
      // notifyDataSetChanged, which redraws the row.
      boolean isSelected = selectedRecipients.containsKey(recipientIndex);
      if (isSelected != entryCheckbox.isChecked()) {
        entryCheckbox.setChecked(isSelected);
      }

      // The tag holds the contact the view last showed. The photo is reloaded only when a recycled
      // view is bound to a different ContactInfo object, compared by reference.
      if (recipient != recipientView.getTag()) {
        recipient.loadPhotoInto(entryImage);
      }

      // Saved so the next bind of this view can skip reloading an unchanged photo.
      recipientView.setTag(recipient);

      return recipientView;
    }

    static int toRecipientIndex(int position) {
      // Turns a list position into a recipient index: position 1 gives 0, and position n gives n -
      // 1.
      return position - 1;
    }

    @Override
    public int getItemViewType(int position) {
      // Only position 0 gets the Select All type.
      return position == 0 ? selectAllViewType : itemViewType;
    }

    @Override
    public int getViewTypeCount() {
      return viewTypeCount;
    }
  }
}
