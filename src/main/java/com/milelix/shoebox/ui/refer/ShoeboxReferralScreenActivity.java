package com.milelix.shoebox.ui.refer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.ShoeboxShareActivity;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.ReferralHelper;
import com.milelix.shoebox.share.contact.ShareTarget;
import com.milelix.shoebox.ui.common.TouchFeedback;

import java.util.List;

public class ShoeboxReferralScreenActivity extends ShoeboxBaseActivity {
	private View smsButton, copyButton, shareButton, backButton;
	private ResolveInfo smsResolveInfo, copyResolveInfo;
	private String referFeature, referStage, referType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_referralscreen);
		
		// Extras may be absent; the three fields then stay null, sendReferral falls back to the
		// default feature, and isShareLink returns false.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			referFeature = b.getString("referFeature");
			referStage = b.getString("referStage");
			referType = b.getString("referType");
		}
		
		AppUtils.applyStatusBarPadding(this, findViewById(R.id.referView));
		
		backButton = findViewById(R.id.backButton);
		smsButton = findViewById(R.id.refer_sms_button);
		copyButton = findViewById(R.id.refer_copy_button);
		shareButton = findViewById(R.id.refer_share_button);
		
		// Both lookups search the same list, and either may return null when that package has no
		// matching activity; that button is then never set up.
		List<ResolveInfo> smsAppList = ShareTarget.queryTargetsByType(this, "text/*");
		smsResolveInfo = ShareTarget.findTargetByPackage(smsAppList, ShareTarget.getSmsPackage(this));
		copyResolveInfo = ShareTarget.findTargetByPackage(smsAppList, "com.google.android.apps.docs"); // G-Drive
		
		if (smsResolveInfo != null) {
			smsButton.setTag(smsResolveInfo);
			setupButton(smsButton, this, R.drawable.button_border_refer_sms, R.drawable.ic_refer_sms, R.color.refer_sms, "SMS");
		}
		
		// The share-link type takes precedence, so the copy button is never set up for it. The
		// share button gets no tag, so its click passes a null ResolveInfo and sendReferral opens
		// the full share list.
		if (isShareLink(referType))
			setupButton(shareButton, this, R.drawable.button_border_refer_email, R.drawable.ic_refer_share, R.color.refer_email, "Share Link");
		else if (copyResolveInfo != null) {
			copyButton.setTag(copyResolveInfo);
			setupButton(copyButton, this, R.drawable.button_border_refer_email, R.drawable.ic_refer_copy, R.color.refer_email, "Copy Link");
		}
		
		TouchFeedback.setOnClickWithFeedback(backButton, R.color.touch_feedback_dark, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		ReferralHelper.clearSessionState();
	}
	
	/**
	 * Applies the background, icon, text colour and label, makes the button visible, and installs
	 * a click handler that picks the message by checking which field the clicked view is. The
	 * context is used only for resources.
	 */
	private void setupButton(View button, Context context,int bgresource,int imageresouce,int textcoloresource,String text) {
		TextView buttonText = (TextView) button.findViewById(R.id.buttonText);
		ImageView buttonImage = (ImageView) button.findViewById(R.id.buttonIcon);
		
		AppUtils.setBackgroundCompat(button, context.getResources().getDrawable(bgresource));
		buttonImage.setImageResource(imageresouce);
		buttonText.setTextColor(AppUtils.getColor(context,textcoloresource));
		buttonText.setText(text);
		
		button.setVisibility(View.VISIBLE);
		
		TouchFeedback.setOnClickWithFeedback(button, R.color.touch_feedback_dark, new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Null for the share button, which never gets a tag.
				ResolveInfo rInfo = (ResolveInfo) v.getTag();
				
				if (v == copyButton)
					sendReferral(R.string.message_copy_link_refer_friend_default, rInfo);
				else if (v == smsButton)
					sendReferral(R.string.message_sms_refer_friend_default, rInfo);
				else if (v == shareButton)
					sendReferral(R.string.message_share_link_refer_friend_default, rInfo);
			}
		});
	}
	
	private void sendReferral(int messageResId, ResolveInfo rInfo) {
		Intent shareIntent = new Intent(this, ShoeboxShareActivity.class);
        AppUtils.setAnalyticsName(shareIntent, "Share-Referral");
        
        shareIntent.putExtra("referSubjectId", R.string.subject_refer_friend_default);
        shareIntent.putExtra("referMessageId", messageResId);
        
        // When no feature came in the extras, this default is used for both the intent and the
        // log.
        String feature = (referFeature != null) ? referFeature : "referral.tell_friend";
        String channel = null;
        
        // These are reference comparisons against the fields from onCreate; a null rInfo leaves
        // the channel null.
        if (rInfo == smsResolveInfo)
        	channel = "sms";
        else if (rInfo == copyResolveInfo)
        	channel = "copy";
        
        // With a known target, the share activity receives the targeting extras and opens without
        // animation; otherwise it is asked for the full share list and slides up from the bottom.
        if (rInfo != null) {
        	shareIntent.putExtra("referFeature", feature);
        	shareIntent.putExtra("referChannel", channel);
        	shareIntent.putExtra("referTargetId", rInfo.activityInfo.packageName);
        	shareIntent.putExtra("referStage", referStage);
        	startActivityWithNoAnimation(shareIntent);
        } else {
        	shareIntent.putExtra("fullShareList", true);
        	startActivityWithBottomSlideAnimation(shareIntent);
        }
        
        // The invite is logged on every tap, whichever branch ran above.
        ReferralHelper.logInviteSent(this, isShareLink(referType) ? ReferralHelper.ReferralType.SHOEBOX_SHARE_LINK : ReferralHelper.ReferralType.SHOEBOX, feature, 1, -1);
	}
	
	/**
	 * The null check makes a missing referType count as not a share link.
	 */
	private static boolean isShareLink(String type) {
		return type != null && type.equals(ReferralHelper.ReferralType.SHOEBOX_SHARE_LINK.toString());
	}
	
	/**
	 * Whether the referral features should be enabled.
	 */
	public static boolean isReferralEnabled() {
		// Always false, so any caller that checks it treats referral features as off.
		return false;
	}
}
