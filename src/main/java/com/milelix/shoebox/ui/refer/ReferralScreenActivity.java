/*
 * Shows a referral screen with one button per recognised sharing app plus a More button, and
 * starts ShoeboxShareActivity with the chosen message and target. onCreate queries the apps that
 * accept text shares and picks out email, SMS, Facebook, Messenger, WhatsApp and Twitter targets
 * by package-name fragment. It reveals only the buttons whose target was found and stores each
 * ResolveInfo as that button's tag. A click goes through handleShareClick, which picks a message
 * resource per button and calls launchShare, where the target's identity decides the channel
 * extra. onResume and onPause schedule and cancel a delayed hint while hints are enabled.
 */
package com.milelix.shoebox.ui.refer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.milelix.shoebox.BaseActivity;
import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxShareActivity;
import com.milelix.shoebox.config.AppSettings;
import com.milelix.shoebox.util.DisplayUtils;

import java.util.List;

public class ReferralScreenActivity extends BaseActivity {
  
  // Sharing targets
  private ResolveInfo gmailInfo;
  private ResolveInfo smsInfo;
  private ResolveInfo facebookInfo;
  private ResolveInfo messengerInfo;
  private ResolveInfo whatsappInfo;
  private ResolveInfo twitterInfo;
  
  private View backButton;
  
  // Sharing buttons
  View emailButton;
  View smsButton;
  View facebookButton;
  View messengerButton;
  View whatsappButton;
  View twitterButton;
  View moreButton;
  
  private String referFeature;
  
  boolean shareReturned;
  
  private Runnable hintTask;
  
  /**
   * The tag set in onCreate supplies the target. Messenger and WhatsApp share the chat body, SMS
   * and Twitter share the default body, and More passes a null target so launchShare opens the
   * full share list.
   */
  static void handleShareClick(ReferralScreenActivity activity, View view) {
    ResolveInfo target = (ResolveInfo) view.getTag();
    if (view == activity.emailButton) {
      activity.launchShare(R.string.body_refer_friend_email, target);
    } else if (view == activity.smsButton) {
      activity.launchShare(R.string.body_refer_friend_default, target);
    } else if (view == activity.facebookButton) {
      activity.launchShare(R.string.body_refer_friend_facebook, target);
    } else if (view == activity.messengerButton) {
      activity.launchShare(R.string.body_refer_friend_im_chat, target);
    } else if (view == activity.whatsappButton) {
      activity.launchShare(R.string.body_refer_friend_im_chat, target);
    } else if (view == activity.twitterButton) {
      activity.launchShare(R.string.body_refer_friend_default, target);
    } else if (view == activity.moreButton) {
      activity.launchShare(R.string.body_refer_friend_default, null);
    }
  }
  
  /**
   * Returns true after setting the flag, so a caller can record the return and report the event as
   * handled in one expression.
   */
  static boolean markShareReturned(ReferralScreenActivity activity) {
    activity.shareReturned = true;
    return true;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Request windows without title so we can use our custom header
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The title-less window feature has to be requested before this call, since a window's
    // features cannot be requested once its content is set.
    setContentView(R.layout.view_referralscreen);
    
    Bundle extras = getIntent().getExtras();
    // The extras may be absent; then referFeature stays null and launchShare falls back to a
    // default feature name.
    if (extras != null) {
      referFeature = extras.getString("referFeature");
    }
    
    backButton = findViewById(R.id.backButton);
    
    emailButton = (View) findViewById(R.id.refer_email_button);
    smsButton = (View) findViewById(R.id.refer_sms_button);
    facebookButton = (View) findViewById(R.id.refer_facebook_button);
    messengerButton = (View) findViewById(R.id.refer_messenger_button);
    whatsappButton = (View) findViewById(R.id.refer_whatsapp_button);
    twitterButton = (View) findViewById(R.id.refer_twitter_button);
    moreButton = (View) findViewById(R.id.refer_more_button);
    
    List<ResolveInfo> shareTargets = ShoeboxShareActivity.queryShareTargets(this, "text/*");
    gmailInfo = ShoeboxShareActivity.findShareTarget(shareTargets, ".android.gm");
    smsInfo = ShoeboxShareActivity.findShareTarget(shareTargets, ShoeboxShareActivity.getSmsPackageName(this));
    facebookInfo = ShoeboxShareActivity.findShareTarget(shareTargets, ".facebook.katana");
    messengerInfo = ShoeboxShareActivity.findShareTarget(shareTargets, ".facebook.orca");
    whatsappInfo = ShoeboxShareActivity.findShareTarget(shareTargets, "com.whatsapp");
    twitterInfo = ShoeboxShareActivity.findShareTarget(shareTargets, ".twitter.android");
    
    // When Gmail is not among the targets, a target whose package contains the generic email
    // fragment fills the email slot instead.
    if (gmailInfo == null) {
      gmailInfo = ShoeboxShareActivity.findShareTarget(shareTargets, ".android.email");
    }
    
    // Buttons whose target was not found are never passed to setupButton, so their visibility is
    // left as the layout sets it.
    if (gmailInfo != null) {
      emailButton.setTag(gmailInfo);
      setupButton(emailButton, this, R.drawable.button_border_refer_email, 
          R.drawable.ic_refer_email, R.color.refer_email, "Email");
    }
    
    if (smsInfo != null) {
      smsButton.setTag(smsInfo);
      setupButton(smsButton, this, R.drawable.button_border_refer_sms, 
          R.drawable.ic_refer_sms, R.color.refer_sms, "SMS");
    }
    
    if (facebookInfo != null) {
      facebookButton.setTag(facebookInfo);
      setupButton(facebookButton, this, R.drawable.button_border_refer_facebook, 
          R.drawable.ic_refer_facebook, R.color.refer_facebook, "Facebook");
    }
    
    if (messengerInfo != null) {
      messengerButton.setTag(messengerInfo);
      setupButton(messengerButton, this, R.drawable.button_border_refer_messenger, 
          R.drawable.ic_refer_messenger, R.color.refer_messenger, "Messenger");
    }
    
    if (whatsappInfo != null) {
      whatsappButton.setTag(whatsappInfo);
      setupButton(whatsappButton, this, R.drawable.button_border_refer_whatsapp, 
          R.drawable.ic_refer_whatsapp, R.color.refer_whatsapp, "WhatsApp");
    }
    
    if (twitterInfo != null) {
      twitterButton.setTag(twitterInfo);
      setupButton(twitterButton, this, R.drawable.button_border_refer_twitter, 
          R.drawable.ic_refer_twitter, R.color.refer_twitter, "Twitter");
    }
    
    // More has no tag and is always set up, so at least this one button is shown.
    setupButton(moreButton, this, R.drawable.button_border_refer_more, 
        R.drawable.ic_refer_more, R.color.refer_more, "More");
    
    backButton.setOnClickListener(new BackClickListener(this));
    
    hintTask = new HintRunnable(this);
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    // The hint runs 350 ms after resuming. onPause removes the same runnable so it cannot fire
    // while paused, provided the hint setting has not changed between the two calls.
    if (AppSettings.isHintEnabled()) {
      backButton.postDelayed(hintTask, 350);
    }
  }
  
  @Override
  public void onPause() {
    super.onPause();
    
    if (AppSettings.isHintEnabled()) {
      backButton.removeCallbacks(hintTask);
    }
  }
  
  /**
   * Matches by substring of the package name against the same fragments used in onCreate, except
   * the generic email fallback, which is not listed. The target must be non-null.
   */
  public static boolean isKnownShareTarget(Context context, ResolveInfo target) {
    String packageName = target.activityInfo.packageName;
    
    return packageName.contains(".android.gm")
        || packageName.contains(ShoeboxShareActivity.getSmsPackageName(context))
        || packageName.contains(".facebook.katana")
        || packageName.contains(".facebook.orca")
        || packageName.contains("com.whatsapp")
        || packageName.contains(".twitter.android");
  }
  
  private void setupButton(View button, Context context, int backgroundRes, 
      int iconRes, int textColorRes, String textString) {
    // Get view elements
    TextView textView = (TextView) button.findViewById(R.id.buttonText);
    ImageView imageView = (ImageView) button.findViewById(R.id.buttonIcon);
    
    // Each visible button gets its own border, icon, label colour and text, and a
    // ShareButtonClickListener bound to this activity.
    DisplayUtils.setBackground(
        button, context.getResources().getDrawable(backgroundRes));
    imageView.setImageResource(iconRes);
    textView.setTextColor(DisplayUtils.getColor(context, textColorRes));
    textView.setText(textString);
    button.setVisibility(View.VISIBLE);
    button.setOnClickListener(new ShareButtonClickListener(this));
  }
  
  private void launchShare(int messageRes, ResolveInfo target) {
    Intent i = new Intent(this, ShoeboxShareActivity.class);
    
    i.putExtra("referSubjectId", R.string.subject_refer_friend);
    i.putExtra("referMessageId", messageRes);
    
    if (target != null) {
      i.putExtra("referFeature", 
          (referFeature != null ? referFeature : "referral.tell_friend"));
      // The channel is found by reference comparison with the stored targets, so a target that is
      // none of those six objects gets a null channel.
      i.putExtra("referChannel", 
          (target == gmailInfo ? "email" :
            (target == smsInfo ? "sms" : 
              (target == facebookInfo ? "facebook_post" : 
                (target == messengerInfo ? "messenger" : 
                  (target == whatsappInfo ? "whatsapp" : 
                    (target == twitterInfo ? "twitter" : null))))))
          );
      i.putExtra("referTargetId", target.activityInfo.packageName);
      
      startActivityWithNoAnimation(i);
    } else {
      // With no target, the share screen is asked for its full list and slides in from the bottom,
      // whereas a direct target opens without animation.
      i.putExtra("fullShareList", true);
      
      startActivityWithBottomSlideAnimation(i);
    }
  }
}
