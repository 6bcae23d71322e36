package com.milelix.shoebox.ui.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Messenger;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.AccountPlan;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.cache.SocialConnections;
import com.milelix.shoebox.cache.UserQuota;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.VideoUtils;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.SyncStatusHandler;
import com.milelix.shoebox.ui.common.CustomEditText;
import com.milelix.shoebox.ui.common.CustomTextView;
import com.milelix.shoebox.ui.common.StringSpinnerAdapter;
import com.milelix.shoebox.ui.common.SyncOptions;
import com.milelix.shoebox.ui.common.TouchFeedback;
import com.milelix.shoebox.ui.setup.DownloadDesktopScreenSetupActivity;
import com.milelix.shoebox.ui.setup.VideoBetaScreenSetupActivity;
import com.milelix.shoebox.ui.video.VideoTimePurchaseActivity;

@SuppressLint("ClickableViewAccessibility")
public class SettingScreenActivity extends ShoeboxBaseActivity {

	ShoeboxApiClient accountApi;

	UserQuota userInfo;
	AccountPlan subscription;
	private boolean settingsLoaded;
	private boolean diskCacheUpdating;

	private DataManager tracker;

	private boolean syncFoldersOpened;
	private boolean videoBetaOpened;

	private boolean videoBackupEnabled;

	private SyncStatusHandler statusHandler;
	private ServiceConnection syncServiceConnection;

	private boolean facebookUpdatePending;

	// account info section
	private View changeEmailPasswordButton;
	private View accountGetMoreMinutesButton;
	private View accountUpgradeButton;

	// settings sections
	private View termsOfServiceLink;
	private View privacyPolicyLink;
	private View acknowledgementsLink;
	private View syncFoldersButton;
	private View enableVideoBetaButton;
	private View disableVideoBetaButton;
	private Spinner syncSettingSpinner;
	private CheckBox allowDeviceNotifications;
	private CheckBox enableDiskCache;
	private CheckBox allowSharePhotoCaption;
	private CheckBox allowLockscreenPhotos;
	private View deleteAccountButton;
	private View signOutButton;

	private TabLayout tabLayout;
	private View accountTab;
	private View syncTab;
	private View generalTab;

	private ViewPager settingsPager;

	View settingsView;

	private View enableDiskCacheLabel;
	private View allowDeviceNotificationsLabel;
	private View allowSharePhotoCaptionLabel;
	private View allowLockscreenPhotosLabel;

	public enum SettingsTab {
		ACCOUNT_TAB(0),
		SYNC_TAB(1),
		GENERAL_TAB(2);

		private final int index;

		private SettingsTab(int idx) {
			this.index = idx;
		}

		public final int getIndex() {
			return index;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		accountApi = new ShoeboxApiClient(this);
		ShoeboxApiClient.addListener(this);

		// get account info tracker methods
		tracker = DataManager.getInstance(this);
		tracker.addListener(this);

		userInfo = ShoeboxData.getSubscriptionInfo();
		subscription = ShoeboxData.getSubscription();
		videoBackupEnabled = AppUtils.isVideoBeta(this);

		setContentView(R.layout.view_settingscreen);

		sendAnalyticsView(AppUtils.getStringRes(this, R.string.activity_title_settings));

		int selected = SettingsTab.ACCOUNT_TAB.getIndex();
		Bundle startupExtras = getIntent().getExtras();
		if (startupExtras != null) {
			int selection = startupExtras.getInt("initialIndex", selected);
			if (selection < 3) {
				selected = selection;
			}
		}

		// Inflated layout
		settingsView = SettingScreenActivity.this.findViewById(R.id.settingsView);

		// Buttons section container
		syncFoldersButton = this.findViewById(R.id.editSyncFoldersButton);
		enableVideoBetaButton = this.findViewById(R.id.enableVideoBetaButton);
		disableVideoBetaButton = this.findViewById(R.id.disableVideoBetaButton);

		changeEmailPasswordButton = this.findViewById(R.id.changeEmailPasswordButton);
		accountGetMoreMinutesButton = this.findViewById(R.id.accountGetMoreMinutesButton);
		accountUpgradeButton = this.findViewById(R.id.accountUpgradeButton);

		deleteAccountButton = this.findViewById(R.id.deleteAccountButton);
		signOutButton = this.findViewById(R.id.signOutButton);

		enableDiskCacheLabel = SettingScreenActivity.this.findViewById(R.id.enableDiskCacheLabel);
		allowDeviceNotificationsLabel = SettingScreenActivity.this.findViewById(R.id.allowDeviceNotificationsLabel);
		allowSharePhotoCaptionLabel = SettingScreenActivity.this.findViewById(R.id.allowSharePhotoCaptionLabel);
		allowLockscreenPhotosLabel = SettingScreenActivity.this.findViewById(R.id.allowLockscreenPhotosLabel);

		enableDiskCache = (CheckBox) this.findViewById(R.id.enableDiskCache);
		allowDeviceNotifications = (CheckBox) this.findViewById(R.id.allowDeviceNotifications);
		allowSharePhotoCaption = (CheckBox) this.findViewById(R.id.allowSharePhotoCaption);
		allowLockscreenPhotos = (CheckBox) this.findViewById(R.id.allowLockscreenPhotos);
		syncSettingSpinner = (Spinner) this.findViewById(R.id.syncSettingSpinner);

		termsOfServiceLink = this.findViewById(R.id.termsOfServiceLink);
		privacyPolicyLink = this.findViewById(R.id.privacyPolicyLink);
		acknowledgementsLink = this.findViewById(R.id.acknowledgementsLink);

		// setup sectional views
		accountTab = this.findViewById(R.id.accountTabView);
		syncTab = this.findViewById(R.id.syncTabView);
		generalTab = this.findViewById(R.id.generalTabView);

		tabLayout = (TabLayout) this.findViewById(R.id.tabLayout);
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		tabLayout.setOnTabSelectedListener(new TabSelectedListener());

		AppUtils.setElevationCompat(tabLayout, AppUtils.getDimensionPx(this, R.dimen.actionbar_elevation));

		settingsPager = (ViewPager) this.findViewById(R.id.settingsViewPager);

		SectionPagerAdapter pagerAdapter = new SectionPagerAdapter();
		settingsPager.setAdapter(pagerAdapter);
		settingsPager.setOffscreenPageLimit(SettingsTab.values().length);

		TabLayout.TabLayoutOnPageChangeListener pagerSelectedListener = new TabLayout.TabLayoutOnPageChangeListener(
				tabLayout);
		settingsPager.addOnPageChangeListener(pagerSelectedListener);

		// add the tabs
		String[] tabTitles = getResources().getStringArray(R.array.settings_sections);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (String title : tabTitles) {
			CustomTextView tabTitle = (CustomTextView) inflater.inflate(R.layout.item_tabview, null);
			tabTitle.setText(title.toUpperCase());

			TabLayout.Tab tab = tabLayout.newTab().setCustomView(tabTitle);
			tabLayout.addTab(tab);
		}

		settingsPager.setCurrentItem(selected, false);

		changeEmailPasswordButton.setEnabled(false);
		TouchFeedback.setOnClickWithFeedback(changeEmailPasswordButton, R.color.button_lightgrey_background, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				final SettingScreenActivity activity = SettingScreenActivity.this;

				final String userName = userInfo.userName;
				final String email = ShoeboxSyncService.getAccountEmail(activity);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.settingscreen_account_info_dialog_title);

				int p = AppUtils.getDimensionPx(activity, R.dimen.settingscreen_edittext_padding);
				final CustomEditText nameEditText = new CustomEditText(activity);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(p, 0, p, 0);
				nameEditText.setLayoutParams(lp);
				AppUtils.setBackgroundCompat(nameEditText, activity.getResources().getDrawable(R.drawable.edittext));
				nameEditText.setPadding(p, p, p, p);
				nameEditText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
				nameEditText.setHint(AppUtils.getStringRes(activity, R.string.settingscreen_hint_name));
				nameEditText.setText(userName);

				final CustomEditText emailEditText = new CustomEditText(activity);
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(p, 0, p, 0);
				emailEditText.setLayoutParams(lp);
				AppUtils.setBackgroundCompat(emailEditText, activity.getResources().getDrawable(R.drawable.edittext));
				emailEditText.setPadding(p, p, p, p);
				emailEditText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				emailEditText.setHint(AppUtils.getStringRes(activity, R.string.settingscreen_hint_email));
				emailEditText.setText(email);

				final CustomEditText newPasswordEditText = new CustomEditText(activity);
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(p, 0, p, 0);
				newPasswordEditText.setLayoutParams(lp);
				AppUtils.setBackgroundCompat(newPasswordEditText,
					activity.getResources().getDrawable(R.drawable.edittext));
				newPasswordEditText.setPadding(p, p, p, p);
				newPasswordEditText.setHint(AppUtils.getStringRes(activity, R.string.settingscreen_hint_new_password));
				newPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

				final CustomEditText currentPasswordEditText = new CustomEditText(activity);
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(p, 0, p, p);
				currentPasswordEditText.setLayoutParams(lp);
				AppUtils.setBackgroundCompat(currentPasswordEditText,
					activity.getResources().getDrawable(R.drawable.edittext));
				currentPasswordEditText.setPadding(p, p, p, p);
				currentPasswordEditText.setHint(AppUtils.getStringRes(activity, R.string.settingscreen_hint_current_password));
				currentPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

				currentPasswordEditText.setImeActionLabel(AppUtils.getStringRes(activity,
					R.string.settingscreen_account_info_dialog_save_button), KeyEvent.KEYCODE_ENTER);

				// put views into a layout and add it to the dialog
				LinearLayout containerLayout = new LinearLayout(activity);
				containerLayout.setOrientation(LinearLayout.VERTICAL);
				containerLayout.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

				containerLayout
						.addView(createLabelView(AppUtils.getStringRes(activity, R.string.settingscreen_heading_name)));
				containerLayout.addView(nameEditText);
				containerLayout
						.addView(createLabelView(AppUtils.getStringRes(activity, R.string.settingscreen_heading_email)));
				containerLayout.addView(emailEditText);
				containerLayout.addView(createLabelView(AppUtils.getStringRes(activity,
					R.string.settingscreen_heading_new_password)));
				containerLayout.addView(newPasswordEditText);
				containerLayout.addView(createLabelView(AppUtils.getStringRes(activity,
					R.string.settingscreen_heading_current_password)));
				containerLayout.addView(currentPasswordEditText);

				ScrollView scrollView = new ScrollView(activity);
				scrollView.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				scrollView.addView(containerLayout);

				builder.setView(scrollView);

				builder.setPositiveButton(AppUtils.getStringRes(activity,
					R.string.settingscreen_account_info_dialog_save_button),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							final String newName = nameEditText.getText().toString();
							final String newEmail = emailEditText.getText().toString();
							final String newPassword = newPasswordEditText.getText().toString();
							final String oldPassword = currentPasswordEditText.getText().toString();

							if ((null == newName) || (newName.length() == 0)) {
								showMessage(AppUtils.getStringRes(activity,
									R.string.settingscreen_error_title_general), AppUtils.getStringRes(
									activity, R.string.settingscreen_error_missing_name));
								return;
							}
							if (false == AppUtils.isValidEmail(newEmail)) {
								showMessage(AppUtils.getStringRes(activity,
									R.string.settingscreen_error_title_general), AppUtils.getStringRes(
									activity, R.string.settingscreen_error_validate_email));
								return;
							}
							if ((null == oldPassword) || (oldPassword.length() == 0)) {
								showMessage(AppUtils.getStringRes(activity,
									R.string.settingscreen_error_title_general), AppUtils.getStringRes(
									activity, R.string.settingscreen_error_missing_password));
								return;
							}
							String appToken = ShoeboxSyncService.getAccountToken(activity);
							if (!oldPassword.equals(appToken)) {
								showMessage(AppUtils.getStringRes(activity,
									R.string.settingscreen_error_title_general), AppUtils.getStringRes(
									activity, R.string.settingscreen_error_invalid_password));
								return;
							}

							// check network
							if (!AppUtils.isOnline(activity)) {
								showMessage(
									AppUtils.getStringRes(activity, R.string.error_title_connect_fail),
									AppUtils.getStringRes(activity, R.string.error_text_timeout));
								return;
							}

							new Thread(new Runnable() {

								public void run() {
									// call API to update
									boolean updated = accountApi.updateAccount(newName, newEmail,
										newPassword);
									if (updated) {
										userInfo.userName = newName;
										// keep the current password when no new one was entered
										String token = ((null != newPassword) && (newPassword.length() != 0))
											? newPassword : oldPassword;

										// update session account data
										ShoeboxSyncService.saveAccount(activity, newEmail, token);

										settingsView.post(new Runnable() {

											public void run() {
												showAccount(activity, userInfo, subscription);
											}
										});
									} else {
										showMessage(AppUtils.getStringRes(activity,
											R.string.error_title_general_fail), AppUtils.getStringRes(
											activity, R.string.error_text_update_account_fail));
									}
								}
							}).start();
						}
					});
				builder.setNegativeButton(AppUtils.getStringRes(activity,
					R.string.settingscreen_account_info_dialog_cancel_button), null);

				final AlertDialog dialog = builder.create();
				currentPasswordEditText.setOnKeyListener(new View.OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							final String newName = nameEditText.getText().toString();
							final String newEmail = emailEditText.getText().toString();
							final String newPassword = newPasswordEditText.getText().toString();
							final String oldPassword = currentPasswordEditText.getText().toString();

							if ((null == newName) || (newName.length() == 0)) {
								showMessage(AppUtils.getStringRes(activity,
									R.string.settingscreen_error_title_general), AppUtils.getStringRes(
									activity, R.string.settingscreen_error_missing_name));
								dialog.hide();
								return true;
							}
							if (false == AppUtils.isValidEmail(newEmail)) {
								showMessage(AppUtils.getStringRes(activity,
									R.string.settingscreen_error_title_general), AppUtils.getStringRes(
									activity, R.string.settingscreen_error_validate_email));
								dialog.hide();
								return true;
							}
							if ((null == oldPassword) || (oldPassword.length() == 0)) {
								showMessage(AppUtils.getStringRes(activity,
									R.string.settingscreen_error_title_general), AppUtils.getStringRes(
									activity, R.string.settingscreen_error_missing_password));
								dialog.hide();
								return true;
							}

							String appToken = ShoeboxSyncService.getAccountToken(activity);
							if (!oldPassword.equals(appToken)) {
								showMessage(AppUtils.getStringRes(activity,
									R.string.settingscreen_error_title_general), AppUtils.getStringRes(
									activity, R.string.settingscreen_error_invalid_password));
								dialog.hide();
								return true;
							}

							if (!AppUtils.isOnline(activity)) {
								showMessage(
									AppUtils.getStringRes(activity, R.string.error_title_connect_fail),
									AppUtils.getStringRes(activity, R.string.error_text_timeout));
								dialog.hide();
								return true;
							}

							new Thread(new Runnable() {

								public void run() {
									// call API to update
									boolean updated = accountApi.updateAccount(newName, newEmail,
										newPassword);
									if (updated) {
										userInfo.userName = newName;
										// keep the current password when no new one was entered
										String token = ((null != newPassword) && (newPassword.length() != 0))
											? newPassword : oldPassword;

										// update session account data
										ShoeboxSyncService.saveAccount(activity, newEmail, token);

										settingsView.post(new Runnable() {

											public void run() {
												showAccount(activity, userInfo, subscription);
											}
										});
									} else {
										showMessage(AppUtils.getStringRes(activity,
											R.string.error_title_general_fail), AppUtils.getStringRes(
											activity, R.string.error_text_update_account_fail));
									}
								}
							}).start();

							dialog.hide();

							return true;
						}
						return false;
					}
				});

				dialog.show();

			}
		});

		TouchFeedback.setOnClickWithFeedback(accountGetMoreMinutesButton, R.color.button_green_background, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingScreenActivity.this, VideoTimePurchaseActivity.class);
				startActivityWithSlideLeftAnimation(intent);
			}
		});

		syncSettingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
				int mode = 0;
				switch (position) {
					case 0:
						mode = 0;
						break;
					case 1:
						mode = 1;
						break;
					case 2:
						mode = 2;
						break;
				}
				AppUtils.setSyncMode(SettingScreenActivity.this, mode);
			}
		});

		TouchFeedback.setOnClickWithFeedback(syncFoldersButton, R.color.button_lightgrey_background, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				syncFoldersOpened = true;
				Intent intent = new Intent(SettingScreenActivity.this, SyncFoldersScreenActivity.class);
				startActivityWithSlideLeftAnimation(intent);
			}
		});

		TouchFeedback.setOnClickWithFeedback(enableVideoBetaButton, R.color.button_green_background, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!VideoUtils.isAvcEncoderAvailable()) {
					String message = AppUtils.getStringRes(SettingScreenActivity.this, R.string.setupscreen_video_unsupported);

					AppUtils.showAlertDialog(SettingScreenActivity.this, "Sorry!", message).show();
					return;
				}
				videoBetaOpened = true;
				Intent intent = new Intent(SettingScreenActivity.this, VideoBetaScreenSetupActivity.class);
				startActivityWithSlideLeftAnimation(intent);
			}
		});

		TouchFeedback.setOnClickWithFeedback(disableVideoBetaButton, R.color.button_lightgrey_background, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.setVideoBeta(SettingScreenActivity.this, false);
				videoBetaOpened = true;

				updateVideoSection();
				restartSync();
			}
		});

		enableDiskCacheLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				enableDiskCache.setChecked(!enableDiskCache.isChecked());
			}
		});

		enableDiskCache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				if (!settingsLoaded) {
					return;
				}
				if (diskCacheUpdating) {
					enableDiskCache.setChecked(!isChecked);
					return;
				}
				diskCacheUpdating = true;

				new Thread() {
					public void run() {
						AppUtils.setDiskCacheEnabled(SettingScreenActivity.this, isChecked);
						diskCacheUpdating = false;
					}
				}.start();
			}
		});

		allowDeviceNotificationsLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				allowDeviceNotifications.setChecked(!allowDeviceNotifications.isChecked());
			}
		});

		allowDeviceNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!settingsLoaded) {
					return;
				}
				ShoeboxSyncService.setNotificationsEnabled(SettingScreenActivity.this, isChecked);

				String action = isChecked ? "enabled-notifications" : "disabled-notifications";
				SettingScreenActivity.this.sendAnalyticsEvent("Notifications", action, null);
			}
		});

		allowSharePhotoCaptionLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				allowSharePhotoCaption.setChecked(!allowSharePhotoCaption.isChecked());
			}
		});

		allowSharePhotoCaption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!settingsLoaded) {
					return;
				}
				AppUtils.setShareCaption(SettingScreenActivity.this, isChecked);

				String action = isChecked ? "enabled-share-caption" : "disabled-share-caption";
				SettingScreenActivity.this.sendAnalyticsEvent("Caption", action, null);
			}
		});

		allowLockscreenPhotosLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				allowLockscreenPhotos.setChecked(!allowLockscreenPhotos.isChecked());
			}
		});

		allowLockscreenPhotos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!settingsLoaded) {
					return;
				}

				String action = "Setting";
				String label = "DailyLockscreenPhotos";
				String value = isChecked ? "enabled" : "disabled";
				SettingScreenActivity.this.sendAnalyticsEvent(action, label, value);

				AppUtils.setLockscreenPhotos(SettingScreenActivity.this, isChecked);
			}
		});

		TouchFeedback.setOnClickWithFeedback(accountUpgradeButton, R.color.button_green_background, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tracker.trackEvent("subscribe:tapped:android:settings");
				String url = AppUtils.buildUpgradeUrl(userInfo, "android_account_settings_button");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
		});

		TouchFeedback.setOnClickWithFeedback(termsOfServiceLink, R.color.touch_feedback_dark, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://vendor.example/terms"));
				startActivity(intent);
			}
		});

		TouchFeedback.setOnClickWithFeedback(privacyPolicyLink, R.color.touch_feedback_dark, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://vendor.example/privacy"));
				startActivity(intent);
			}
		});

		TouchFeedback.setOnClickWithFeedback(acknowledgementsLink, R.color.touch_feedback_dark, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String title = AppUtils.getStringRes(SettingScreenActivity.this,
					R.string.settingscreen_dialog_title_acknowledgements);
				String message = AppUtils.readAcknowledgements(SettingScreenActivity.this);
				if (!isFinishing()) {
					AppUtils.showAlertDialog(SettingScreenActivity.this, title, message).show();
				}
			}
		});

		TouchFeedback.setOnClickWithFeedback(signOutButton, R.color.button_lightgrey_background, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShoeboxData.setHasPendingUpload(true);
				finish();
			}
		});

		TouchFeedback.setOnClickWithFeedback(deleteAccountButton, R.color.button_lightgrey_background, new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				final SettingScreenActivity activity = SettingScreenActivity.this;
				final SettingScreenActivity that = SettingScreenActivity.this;
				final AlertDialog.Builder builder = new AlertDialog.Builder(that);

				builder.setTitle(R.string.settingscreen_account_info_delete_dialog_title)
					.setMessage(R.string.settingscreen_delete_account_dialog_message)
					.setCancelable(false)
					.setPositiveButton(R.string.delete_dialog_accept,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

								SettingScreenActivity.super.sendAnalyticsEvent("Lifecycle",
									"Request Delete Account",
									"Request Delete Account");

								// get call to account API -- requestDelete
								new Thread(new Runnable() {

									public void run() {
										final boolean deleted = accountApi.requestDelete();
										settingsView.post(new Runnable() {

											public void run() {
												String title, message;
												if (deleted) {
													title = AppUtils
														.getStringRes(
															that,
															R.string.settingscreen_account_info_delete_dialog_title);
													message = AppUtils
														.getStringRes(that,
															R.string.settingscreen_delete_account_success);

													String close = AppUtils.getStringRes(activity,
														R.string.dialog_close);
													DialogInterface.OnClickListener closeHandler = new DialogInterface.OnClickListener() {

														public void onClick(DialogInterface dialog, int which) {
															ShoeboxData.setHasPendingUpload(true);
															activity.finish();
														}
													};

													AppUtils.showAlertDialog(that,
														title, message, close, closeHandler, null,
														null).show();
												} else {
													title = AppUtils
														.getStringRes(
															that,
															R.string.settingscreen_account_info_delete_dialog_title);
													message = AppUtils
														.getStringRes(that,
															R.string.settingscreen_delete_account_fail);

													AppUtils.showAlertDialog(that,
														title, message).show();
												}
											}
										});
									}
								}).start();
							}
						})
					.setNegativeButton(R.string.delete_dialog_decline,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		// Fill Account Info
		if ((userInfo != null) && (subscription != null)) {
			showAccount(this, userInfo, subscription);
		}

		if (tracker != null) {
			// refresh data from server
			tracker.refreshCountInfo(true);
			tracker.refreshUserInfo(true);
			tracker.refreshConnectedServices();
		}

		StringSpinnerAdapter syncOptions = new SyncOptions(this);
		// Use basic layout for title field
		syncOptions.itemLayoutId = R.layout.item_spinner_basic_title;
		syncSettingSpinner.setAdapter(syncOptions);

		// create event handler for status
		TextView statusText = (TextView) super.findViewById(R.id.syncStatus);
		statusHandler = new SyncStatusHandler(Looper.getMainLooper(), statusText);
		syncServiceConnection = ShoeboxSyncService.bindWithReplyTo(this, new Messenger(statusHandler));

		// force a delayed sync status and progress check
		statusText.postDelayed(new Runnable() {

			public void run() {
				if (null != statusHandler) {
					ShoeboxSyncService.requestStatus(syncServiceConnection);
				}
			}
		}, 750L);
	}

	@Override
	public void onResume() {
		super.onResume();

		// reconnect to sync service if necessary (ie, user setup sync folders)
		if (syncFoldersOpened || videoBetaOpened) {
			restartSync();
			syncFoldersOpened = false;
		}
		facebookUpdatePending = false;

		updateVideoSection();

		// load the stored settings once
		if (settingsLoaded == false) {

			// show the stored sync mode
			final Spinner spinner = syncSettingSpinner;
			settingsView.post(new Runnable() {

				public void run() {
					int mode = AppUtils.getSyncMode(SettingScreenActivity.this);
					spinner.setSelection(mode);
				}
			});

			// app version
			TextView appVersion = ((TextView) this.findViewById(R.id.aboutAppVersion));
			appVersion.setText(AppUtils.getAppVersionName(this));

			enableDiskCache.setChecked(AppUtils.isDiskCacheEnabled(this));
			allowDeviceNotifications.setChecked(ShoeboxSyncService.isNotificationsEnabled(this));
			allowSharePhotoCaption.setChecked(AppUtils.shouldShareCaption(this));
			allowLockscreenPhotos.setChecked(AppUtils.isLockscreenPhotos(this));

			settingsLoaded = true;
		} else { // check for user info updates only
			showAccount(this, ShoeboxData.getSubscriptionInfo(), ShoeboxData.getSubscription());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// clean-up sync service connection
		if (syncServiceConnection != null) {
			ShoeboxSyncService.requestStop(syncServiceConnection);
			unbindService(syncServiceConnection);
			syncServiceConnection = null;
		}

		if (statusHandler != null) {
			statusHandler.stopped = true;
			statusHandler.removeMessages(4);
			statusHandler = null;
		}

		// remove self as a listener from data and api managers
		if (tracker != null) {
			tracker.removeListener(this);
		}
		if (accountApi != null) {
			ShoeboxApiClient.removeListener(this);
		}
	}

	@Override
	public void onUserInfoUpdate(UserQuota info) {
		super.onUserInfoUpdate(info);
		settingsView.post(new Runnable() {

			public void run() { // runnable to update user info
				showAccount(SettingScreenActivity.this, ShoeboxData.getSubscriptionInfo(),
					ShoeboxData.getSubscription());
			}
		});
	}

	// update social connection info as soon as it arrives
	@Override
	public void onConnectedServicesUpdate(SocialConnections platforms) {
		settingsView.post(new Runnable() {

			public void run() {
				ShoeboxData.getPlatforms();
			}
		});
	}

	@Override
	public void onServiceConnected(final SocialConnections.SocialProvider provider, final boolean success) {
		super.onServiceConnected(provider, success);

		if (provider != SocialConnections.SocialProvider.FACEBOOK) {
			return;
		}

		settingsView.post(new Runnable() {

			public void run() { // runnable to update social service info
				if (success) {
					// update connected services
					ShoeboxData.getPlatforms();
				} else {
					if ((provider == SocialConnections.SocialProvider.FACEBOOK)
						&& facebookUpdatePending) {
						// signal failure of FB account update
						facebookUpdatePending = false;
						Toast.makeText(SettingScreenActivity.this, "Error updating Facebook account",
							Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	@Override
	public void onServiceDisconnected(final SocialConnections.SocialProvider provider, final boolean success) {
		super.onServiceDisconnected(provider, success);

		if (provider != SocialConnections.SocialProvider.FACEBOOK) {
			return;
		}

		settingsView.post(new Runnable() {

			public void run() { // runnable to update social service info
				if (success) {
					// update connected services
					ShoeboxData.getPlatforms();
				} else {
					if ((provider == SocialConnections.SocialProvider.FACEBOOK)
						&& facebookUpdatePending) {
						// signal failure of FB account update
						facebookUpdatePending = false;
						Toast.makeText(SettingScreenActivity.this, "Error updating Facebook account",
							Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	private void updateVideoSection() {
		if (settingsLoaded && !videoBetaOpened) {
			return;
		}

		boolean videoEnabled = AppUtils.isVideoBeta(this);

		findViewById(R.id.videoSectionContainer).setVisibility(videoEnabled ? View.VISIBLE : View.GONE);
		enableVideoBetaButton.setVisibility(!videoBetaOpened && !videoEnabled ? View.VISIBLE : View.GONE);
		disableVideoBetaButton.setVisibility(!videoBetaOpened && videoEnabled ? View.VISIBLE : View.GONE);

		if (videoBackupEnabled != videoEnabled) {
			videoBackupEnabled = videoEnabled;
			if (!videoBackupEnabled) {
				String title = AppUtils.getStringRes(this,
					R.string.settingscreen_dialog_video_backup_disabled_title);
				String message = AppUtils.getStringRes(this,
					R.string.settingscreen_dialog_video_backup_disabled_text);

				AppUtils.showAlertDialog(this, title, message).show();
			}
		}
	}

	private void restartSync() {
		ShoeboxSyncService.cancelSync(this, syncServiceConnection);
		ShoeboxSyncService.requestStatus(syncServiceConnection);

		// clear the sync notification shortly after the restart
		settingsView.postDelayed(new Runnable() {

			@Override
			public void run() {
				AppUtils.cancelNotification(SettingScreenActivity.this, 1);
			}
		}, 2750L);
	}

	final void showAccount(final Context context, UserQuota info, final AccountPlan plan) {
		if ((info == null) || (plan == null)) {
			return;
		}
		subscription = plan;
		userInfo = info;

		// account info section
		((TextView) findViewById(R.id.accountUserName)).setText(userInfo.userName);
		((TextView) findViewById(R.id.accountUserEmail)).setText(ShoeboxSyncService.getAccountEmail(context));
		if (!changeEmailPasswordButton.isEnabled()) {
			changeEmailPasswordButton.setEnabled(true);
		}

		((TextView) findViewById(R.id.photoTotal)).setText(String.valueOf(userInfo.uploadCount));
		((TextView) findViewById(R.id.videoTotal)).setText(String.valueOf(userInfo.uploadLimit));

		((TextView) findViewById(R.id.subscriptionPlanType)).setText(subscription.getPlanName());
		((TextView) findViewById(R.id.subscriptionJoinDate)).setText(subscription.getExpiryDate());
		((TextView) findViewById(R.id.subscriptionStatus)).setText(subscription.getIssueSummary(context));

		if (subscription.isPro()) {
			accountUpgradeButton.setVisibility(View.GONE);
			if (subscription.isMinutesRunningOut(context) || subscription.isOutOfMinutes(context)) {
				accountGetMoreMinutesButton.setVisibility(View.VISIBLE);
			}
		} else {
			accountUpgradeButton.setVisibility(View.VISIBLE);
			accountGetMoreMinutesButton.setVisibility(View.GONE);
		}

		boolean syncEnabled = userInfo.syncEnabled;
		if (!syncEnabled) {
			((TextView) findViewById(R.id.connectDesktopBtnText)).setText("Connect");
			// no sync for user, show connect desktop retry button
			TouchFeedback.setOnClickWithFeedback(findViewById(R.id.connectDesktopBtn), R.color.button_green_background, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SettingScreenActivity.this,
						DownloadDesktopScreenSetupActivity.class);
					startActivityWithSlideLeftAnimation(intent);
					tracker.trackEvent("settings:desktop:shown:android");
				}
			});
		}

		// social account info section -- only for un-synchronized users
		findViewById(R.id.connectedAccountsLabel).setVisibility(syncEnabled ? View.GONE : View.VISIBLE);
		findViewById(R.id.connectedAccountsSection).setVisibility(syncEnabled ? View.GONE : View.VISIBLE);

		// desktop sync section -- only for un-synchronized users
		findViewById(R.id.connectDesktopSection).setVisibility(syncEnabled ? View.GONE : View.VISIBLE);
	}

	// setup sectional views
	final class SectionPagerAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View tabView = pageViewAt(position);
			if (null != tabView) {
				tabView.setVisibility(View.VISIBLE);
			}
			return tabView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View tabView = pageViewAt(position);
			if (tabView == object) {
				tabView.setVisibility(View.GONE);
			}
		}

		@Override
		public int getCount() {
			return SettingsTab.values().length;
		}

		@Override
		public int getItemPosition(Object object) {
			return -1;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		private View pageViewAt(int position) {
			View tabView = null;
			switch (position) {
				case 0:
					tabView = accountTab;
					break;
				case 1:
					tabView = syncTab;
					break;
				case 2:
					tabView = generalTab;
					break;
				default:
					break;
			}
			return tabView;
		}
	}

	final class TabSelectedListener implements TabLayout.OnTabSelectedListener {

		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			settingsPager.setCurrentItem(tab.getPosition());
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {
		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {
		}
	}

	private View createLabelView(String text) {
		int textHeight = AppUtils.getDimensionPx(this, R.dimen.settingscreen_edittext_height);
		int p = AppUtils.getDimensionPx(this, R.dimen.settingscreen_edittext_padding);
		int lp = AppUtils.getDimensionPx(this, R.dimen.settingscreen_label_padding);

		CustomTextView label = new CustomTextView(this);
		label.setPadding(lp, p, lp, p);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		label.setLayoutParams(params);
		label.setTypeface(null, Typeface.BOLD);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
		label.setText(text);
		return label;
	}

	final void showMessage(final String title, final String message) {
		runOnUiThread(new Runnable() {

			public void run() {
				String close = AppUtils.getStringRes(SettingScreenActivity.this, R.string.dialog_close);
				DialogInterface.OnClickListener close_handler = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface closedDialog, int which) {
						// retry selected operation
						final String userName = userInfo.userName;
						final String email = ShoeboxSyncService.getAccountEmail(SettingScreenActivity.this);

						final SettingScreenActivity activity = SettingScreenActivity.this;

						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(R.string.settingscreen_account_info_dialog_title);

						int p = AppUtils.getDimensionPx(activity,
							R.dimen.settingscreen_edittext_padding);
						final CustomEditText nameEditText = new CustomEditText(activity);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(p, 0, p, 0);
						nameEditText.setLayoutParams(lp);
						AppUtils.setBackgroundCompat(nameEditText,
							activity.getResources().getDrawable(R.drawable.edittext));
						nameEditText.setPadding(p, p, p, p);
						nameEditText.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
						nameEditText.setHint(AppUtils.getStringRes(activity,
							R.string.settingscreen_hint_name));
						nameEditText.setText(userName);

						final CustomEditText emailEditText = new CustomEditText(activity);
						lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(p, 0, p, 0);
						emailEditText.setLayoutParams(lp);
						AppUtils.setBackgroundCompat(emailEditText, activity.getResources().getDrawable(
							R.drawable.edittext));
						emailEditText.setPadding(p, p, p, p);
						emailEditText.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
						emailEditText.setHint(AppUtils.getStringRes(activity,
							R.string.settingscreen_hint_email));
						emailEditText.setText(email);

						final CustomEditText newPasswordEditText = new CustomEditText(activity);
						lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(p, 0, p, 0);
						newPasswordEditText.setLayoutParams(lp);
						AppUtils.setBackgroundCompat(newPasswordEditText, activity.getResources()
							.getDrawable(R.drawable.edittext));
						newPasswordEditText.setPadding(p, p, p, p);
						newPasswordEditText.setHint(AppUtils.getStringRes(activity,
							R.string.settingscreen_hint_new_password));
						newPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);

						final CustomEditText currentPasswordEditText = new CustomEditText(activity);
						lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(p, 0, p, p);
						currentPasswordEditText.setLayoutParams(lp);
						AppUtils.setBackgroundCompat(currentPasswordEditText, activity.getResources()
							.getDrawable(R.drawable.edittext));
						currentPasswordEditText.setPadding(p, p, p, p);
						currentPasswordEditText.setHint(AppUtils.getStringRes(activity,
							R.string.settingscreen_hint_current_password));
						currentPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);

						currentPasswordEditText.setImeActionLabel(AppUtils.getStringRes(activity,
							R.string.settingscreen_account_info_dialog_save_button),
							KeyEvent.KEYCODE_ENTER);

						// put views into a layout and add it to the dialog
						LinearLayout containerLayout = new LinearLayout(activity);
						containerLayout.setOrientation(LinearLayout.VERTICAL);
						containerLayout.setLayoutParams(new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

						containerLayout.addView(createLabelView(AppUtils.getStringRes(activity,
							R.string.settingscreen_heading_name)));
						containerLayout.addView(nameEditText);
						containerLayout.addView(createLabelView(AppUtils.getStringRes(activity,
							R.string.settingscreen_heading_email)));
						containerLayout.addView(emailEditText);
						containerLayout.addView(createLabelView(AppUtils.getStringRes(activity,
							R.string.settingscreen_heading_new_password)));
						containerLayout.addView(newPasswordEditText);
						containerLayout.addView(createLabelView(AppUtils.getStringRes(activity,
							R.string.settingscreen_heading_current_password)));
						containerLayout.addView(currentPasswordEditText);

						ScrollView scrollView = new ScrollView(activity);
						scrollView.setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						scrollView.addView(containerLayout);

						builder.setView(scrollView);

						builder.setPositiveButton(AppUtils
							.getStringRes(activity,
								R.string.settingscreen_account_info_dialog_save_button),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int id) {
									final String newName = nameEditText.getText().toString();
									final String newEmail = emailEditText.getText().toString();
									final String newPassword = newPasswordEditText.getText().toString();
									final String oldPassword = currentPasswordEditText.getText().toString();

									if ((null == newName) || (newName.length() == 0)) {
										showMessage(AppUtils.getStringRes(activity,
											R.string.settingscreen_error_title_general),
											AppUtils.getStringRes(activity,
												R.string.settingscreen_error_missing_name));
										return;
									}
									if (false == AppUtils.isValidEmail(newEmail)) {
										showMessage(AppUtils.getStringRes(activity,
											R.string.settingscreen_error_title_general),
											AppUtils.getStringRes(activity,
												R.string.settingscreen_error_validate_email));
										return;
									}
									if ((null == oldPassword) || (oldPassword.length() == 0)) {
										showMessage(AppUtils.getStringRes(activity,
											R.string.settingscreen_error_title_general),
											AppUtils.getStringRes(activity,
												R.string.settingscreen_error_missing_password));
										return;
									}
									String appToken = ShoeboxSyncService.getAccountToken(activity);
									if (!oldPassword.equals(appToken)) {
										showMessage(AppUtils.getStringRes(activity,
											R.string.settingscreen_error_title_general),
											AppUtils.getStringRes(activity,
												R.string.settingscreen_error_invalid_password));
										return;
									}

									// check network
									if (!AppUtils.isOnline(activity)) {
										showMessage(
											AppUtils.getStringRes(activity,
												R.string.error_title_connect_fail),
											AppUtils.getStringRes(activity,
												R.string.error_text_timeout));
										return;
									}

									new Thread(new Runnable() {

										public void run() {
											// call API to update
											boolean updated = accountApi.updateAccount(newName,
												newEmail,
												newPassword);
											if (updated) {
												userInfo.userName = newName;
												// keep the current password when no new one was entered
												String token = ((null != newPassword) && (newPassword.length() != 0))
													? newPassword : oldPassword;

												// update session account data
												ShoeboxSyncService.saveAccount(activity, newEmail,
													token);

												settingsView.post(new Runnable() {

													public void run() {
														showAccount(activity, userInfo, subscription);
													}
												});
											} else {
												showMessage(
													AppUtils.getStringRes(activity,
														R.string.error_title_general_fail),
													AppUtils.getStringRes(activity,
														R.string.error_text_update_account_fail));
											}
										}
									}).start();
								}
							});
						builder.setNegativeButton(AppUtils.getStringRes(activity,
							R.string.settingscreen_account_info_dialog_cancel_button), null);

						final AlertDialog dialog = builder.create();
						currentPasswordEditText.setOnKeyListener(new View.OnKeyListener() {

							public boolean onKey(View v, int keyCode,
								KeyEvent event) {
								if ((event.getAction() == KeyEvent.ACTION_DOWN)
									&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
									final String newName = nameEditText.getText().toString();
									final String newEmail = emailEditText.getText().toString();
									final String newPassword = newPasswordEditText.getText().toString();
									final String oldPassword = currentPasswordEditText.getText()
										.toString();

									if ((null == newName) || (newName.length() == 0)) {
										showMessage(AppUtils.getStringRes(activity,
											R.string.settingscreen_error_title_general),
											AppUtils.getStringRes(activity,
												R.string.settingscreen_error_missing_name));
										dialog.hide();
										return true;
									}
									if (false == AppUtils.isValidEmail(newEmail)) {
										showMessage(AppUtils.getStringRes(activity,
											R.string.settingscreen_error_title_general),
											AppUtils.getStringRes(activity,
												R.string.settingscreen_error_validate_email));
										dialog.hide();
										return true;
									}
									if ((null == oldPassword) || (oldPassword.length() == 0)) {
										showMessage(AppUtils.getStringRes(activity,
											R.string.settingscreen_error_title_general),
											AppUtils.getStringRes(activity,
												R.string.settingscreen_error_missing_password));
										dialog.hide();
										return true;
									}

									String appToken = ShoeboxSyncService.getAccountToken(activity);
									if (!oldPassword.equals(appToken)) {
										showMessage(AppUtils.getStringRes(activity,
											R.string.settingscreen_error_title_general),
											AppUtils.getStringRes(activity,
												R.string.settingscreen_error_invalid_password));
										dialog.hide();
										return true;
									}

									// check network
									if (!AppUtils.isOnline(activity)) {
										showMessage(
											AppUtils.getStringRes(activity,
												R.string.error_title_connect_fail),
											AppUtils.getStringRes(activity,
												R.string.error_text_timeout));
										dialog.hide();
										return true;
									}

									new Thread(new Runnable() {

										public void run() {
											// call API to update
											boolean updated = accountApi.updateAccount(newName,
												newEmail,
												newPassword);
											if (updated) {
												userInfo.userName = newName;
												// keep the current password when no new one was entered
												String token = ((null != newPassword) && (newPassword.length() != 0))
													? newPassword : oldPassword;

												// update session account data
												ShoeboxSyncService.saveAccount(activity, newEmail,
													token);

												settingsView.post(new Runnable() {

													public void run() {
														showAccount(activity, userInfo, subscription);
													}
												});
											} else {
												showMessage(
													AppUtils.getStringRes(activity,
														R.string.error_title_general_fail),
													AppUtils.getStringRes(activity,
														R.string.error_text_update_account_fail));
											}
										}
									}).start();

									dialog.hide();

									return true;
								}
								return false;
							}
						});

						dialog.show();
					}
				};

				AppUtils.showAlertDialog(SettingScreenActivity.this, title,
					message, close, close_handler, null, null).show();
			}
		});
	}
}
