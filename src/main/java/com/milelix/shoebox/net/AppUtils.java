/*
 * Gathers the static helpers an Android photo app shares across screens and services: toolbar and
 * photo-grid setup, JPEG decoding with downscaling and EXIF orientation, MD5 hashing, network,
 * battery and memory checks, settings kept in a multi-process shared preferences file, screen
 * launching, and crash, analytics and Branch reporting. Most settings pairs read and write one key
 * each, while some setters carry side effects such as clearing the sync cache, calling the video
 * sync file writer or scheduling the lockscreen alarm. The screen openers store the chosen
 * collection and index in ShoeboxData before starting the activity, so the new screen reads that
 * shared state. Two static caches, the total memory size and the analytics tracker, are filled
 * lazily on first use.
 */
package com.milelix.shoebox.net;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxActivity;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.ShoeboxTutorialActivity;
import com.milelix.shoebox.alarm.ShoeboxAlarmReceiver;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.AccountPlan;
import com.milelix.shoebox.cache.Gallery;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.cache.ReasonPick;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.cache.UserQuota;
import com.milelix.shoebox.gcm.GcmRegistrar;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.sync.queue.media.MediaFile;
import com.milelix.shoebox.ui.common.CompatColorDrawable;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.common.PhotoCollectionLayout;
import com.milelix.shoebox.ui.gallery.GalleryScreenActivity;
import com.milelix.shoebox.ui.singlephoto.SinglePhotoScreenActivity;
import com.milelix.shoebox.ui.story.StoryScreenActivity;
import com.milelix.shoebox.ui.tdih.DayInHistoryScreenActivity;
import com.milelix.shoebox.ui.timeline.TimelineScreenActivity;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers. Most settings live in "com.milelix.shoeboxappSettings", opened with
 * MODE_MULTI_PROCESS. The battery override and the stored device id use the default preferences.
 */
@SuppressLint("ClickableViewAccessibility")
public class AppUtils {

	private static final String TAG = "h";

	// MemTotal from /proc/meminfo in kB, cached after the first successful read
	private static long cachedTotalMemoryKb = -1;

	/**
	 * Lazily created by getAnalyticsTracker; it stays null on debuggable builds or when creation
	 * fails, so each later call tries again.
	 */
	private static Tracker analyticsTracker;

	/**
	 * Accepts a local part of letters, digits, underscores, plus, dot or hyphen, then one or more
	 * dot-terminated domain labels and a final label of 2 to 4 letters; CASE_INSENSITIVE lets
	 * [A-Z] match lower case too, and a final label of 5 or more letters fails the match.
	 */
	private static final Pattern emailPattern = Pattern
			.compile(
					"^[\\+\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$",
					Pattern.CASE_INSENSITIVE);

	// sizes tried in order when looking for an already cached photo
	private static final PhotoSize[] imageSizes = { PhotoSize.FULLSCREEN,
			PhotoSize.LARGE, PhotoSize.MEDIUM };

	/**
	 * Returns the raw value 4, which equals Context.MODE_MULTI_PROCESS, the mode each
	 * getSharedPreferences call in this class passes by name.
	 */
	public static final int getPreferencesMode() {
		return 4;
	}

	/**
	 * Converts 150 dp to whole pixels for the current screen, so a density of 3.0 gives 450 and
	 * 1.5 gives 225; the cast truncates any fraction.
	 */
	public static int getThumbnailSize(Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				150f, context.getResources().getDisplayMetrics());
	}

	/**
	 * Adds the status bar height to the view's existing top padding, so each call grows it again
	 * and a view should pass through here once; below API 21 the view is left as it is.
	 */
	public static void applyStatusBarPadding(Context context, View view) {
		if (Build.VERSION.SDK_INT < 21) {
			return;
		}

		int padding = getStatusBarHeight(context);
		view.setPadding(view.getPaddingLeft(),
				view.getPaddingTop() + padding,
				view.getPaddingRight(), view.getPaddingBottom());
	}

	/**
	 * Prefers the theme's actionBarSize attribute, converted to pixels with the current display
	 * metrics, and falls back to the app's action_bar_size dimension only when the theme does not
	 * resolve it.
	 */
	public static int getActionBarSize(Context context) {
		final TypedValue attr = new TypedValue();
		int defValue = getDimensionPx(context,
				R.dimen.action_bar_size);
		return context.getTheme().resolveAttribute(
				android.R.attr.actionBarSize, attr, true) ? TypedValue
				.complexToDimensionPixelSize(attr.data, context
						.getResources().getDisplayMetrics())
				: defValue;
	}

	public static int getBottomNavHeight(Context context) {
		return (int) context
				.getResources().getDimension(
						R.dimen.design_bottom_navigation_height);
	}

	/**
	 * Looks up the platform's status_bar_height dimension by name; returns 0 below API 21, where
	 * applyStatusBarPadding adds nothing, and also when the resource id lookup yields 0.
	 */
	public static int getStatusBarHeight(Context context) {
		if (Build.VERSION.SDK_INT < 21) {
			return 0;
		}

		int result = 0;
		int resourceId = context.getResources()
				.getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	@SuppressLint("NewApi")
	public static void setElevationCompat(View view, float elevation) {
		if (Build.VERSION.SDK_INT < 21) {
			return;
		}

		view.setElevation(elevation);
	}

	/**
	 * Light toolbar with no tint and no status bar padding; see createToolbar for the steps.
	 */
	public static View createLightToolbar(ShoeboxBaseActivity activity, String title) {
		return createToolbar(activity, title, -1, false);
	}

	/**
	 * Expects a view with id toolbar_light holding an actionbarTitle text view in the activity's
	 * content, so it must run after the layout is set; the toolbar is installed as the support
	 * action bar and returned.
	 */
	public static View createToolbar(ShoeboxBaseActivity activity, String title,
			int backgroundAlpha, boolean padStatusBar) {
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_light);
		// Blanks the framework title so only the custom actionbarTitle view shows the given text.
		toolbar.setTitle(getStringRes(activity, R.string.empty));

		TextView titleText = (TextView) toolbar
				.findViewById(R.id.actionbarTitle);
		titleText.setText(title);

		AppUtils.setElevationCompat(toolbar,
				getDimensionPx(activity, R.dimen.actionbar_elevation));
		activity.setSupportActionBar(toolbar);

		if (padStatusBar) {
			applyStatusBarPadding(activity, toolbar);
		}

		// A positive alpha tints the toolbar with actionbar_background at that alpha; -1 or 0
		// keeps the background the layout gives it.
		if (backgroundAlpha > 0) {
			CompatColorDrawable drawable = new CompatColorDrawable(
					getColor(activity, R.color.actionbar_background));
			drawable.setAlphaSafe(backgroundAlpha);
			AppUtils.setBackgroundCompat(toolbar, drawable);
		}

		return toolbar;
	}

	public static View createDefaultToolbar(final ShoeboxBaseActivity activity, String title) {
		return createBackToolbar(activity, title, -1);
	}

	/**
	 * Builds the padded light toolbar, enables the up arrow and makes the navigation icon finish
	 * the activity, then applies the optional tint here rather than through createToolbar.
	 */
	public static View createBackToolbar(final ShoeboxBaseActivity activity, String title,
			int backgroundAlpha) {

		// Passes -1 so createToolbar does not tint; this method's own backgroundAlpha is applied
		// below, after the listener is set.
		Toolbar toolbar = (Toolbar) createToolbar(activity, title, -1, true);

		// getSupportActionBar reflects the toolbar just installed inside createToolbar, so this
		// step depends on that call running first.
		ActionBar actionBar = activity
				.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		if (backgroundAlpha > 0) {
			CompatColorDrawable drawable = new CompatColorDrawable(
					getColor(activity, R.color.actionbar_background));
			drawable.setAlphaSafe(backgroundAlpha);
			AppUtils.setBackgroundCompat(toolbar, drawable);
		}

		return toolbar;
	}

	/**
	 * Same steps as createBackToolbar but on the view with id toolbar_dark, always padded for the
	 * status bar and never tinted.
	 */
	public static View createDarkToolbar(final ShoeboxBaseActivity activity, String title) {
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_dark);
		toolbar.setTitle(getStringRes(activity, R.string.empty));

		TextView titleText = (TextView) toolbar
				.findViewById(R.id.actionbarTitle);
		titleText.setText(title);

		AppUtils.setElevationCompat(toolbar,
				getDimensionPx(activity, R.dimen.actionbar_elevation));
		applyStatusBarPadding(activity, toolbar);
		activity.setSupportActionBar(toolbar);

		ActionBar actionBar = activity
				.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		return toolbar;
	}

	/**
	 * Sizes a square-cell photo grid to fit the parent: the width loses the horizontal padding on
	 * both sides, the height loses the vertical padding once, the text padding twice and the
	 * caption size, and the cell edge is the smaller of the two per-cell quotients.
	 */
	public static PhotoCollectionLayout createPhotoCollectionView(
			Context context, PhotoSet collection, String title,
			String subtitle, PhotoCache photoCache,
			ImageLoader imageLoader, int parentWidth,
			int parentHeight, int xCells,
			int yCells) {

		int textSize = getDimensionPx(context, R.dimen.photocollection_text_size);
		final float scaledDensity = context.getResources()
				.getDisplayMetrics().scaledDensity;
		// The caption size in pixels divided by scaledDensity gives its sp value, and that number
		// is what the height budget below subtracts; 42 px at scaledDensity 3.0 gives 14.
		int textSizeSp = (int) (textSize / scaledDensity);

		int textPaddingH = getDimensionPx(context,
				R.dimen.photocollection_text_hpadding);
		int textPaddingV = getDimensionPx(context,
				R.dimen.photocollection_text_vpadding);
		int paddingH = getDimensionPx(context,
				R.dimen.photocollection_hpadding);
		int paddingV = getDimensionPx(context,
				R.dimen.photocollection_vpadding);
		int cellSpacing = getDimensionPx(context,
				R.dimen.photocollection_cell_spacing);

		// Example: parentWidth 1080 with paddingH 24 gives 1032, and parentHeight 800 with
		// paddingV 24, textPaddingV 12 and textSizeSp 14 gives 800 - 24 - 24 - 14 = 738.
		int collectionWidth = parentWidth - paddingH * 2;
		int collectionHeight = parentHeight - paddingV - textPaddingV * 2
				- textSizeSp;
		// Continuing the example with 3 by 2 cells: 1032 / 3 = 344 and 738 / 2 = 369, so cellSize
		// is 344 and the cells stay square.
		int cellSize = Math.min(
				(int) (collectionWidth / xCells),
				(int) (collectionHeight / yCells));

		// The tablet text size is chosen after cellSize, so it changes only the caption drawn
		// below, not the grid measurements.
		if (isTablet(context)) {
			textSize = getDimensionPx(context,
					R.dimen.tablet_photocollection_text_size);
		}

		PhotoCollectionLayout collectionView = new PhotoCollectionLayout(
				context, photoCache, collection,
				imageLoader, title, subtitle, cellSize,
				collectionWidth, collectionHeight, yCells,
				xCells, cellSpacing);
		collectionView.setBackgroundColor(getColor(context,
				R.color.homescreen_explore_background));
		collectionView.setPadding(paddingH, 0, paddingH, 0);

		// The caption views are checked for null; when either is missing, text size and padding
		// are left unchanged.
		if (collectionView.primaryText != null
				&& collectionView.primaryContainer != null) {
			collectionView.primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					textSize);
			collectionView.primaryContainer.setPadding(textPaddingH,
					textPaddingV, textPaddingH,
					textPaddingV);
		}

		return collectionView;
	}

	/**
	 * Returns a power-of-two inSampleSize for BitmapFactory. It returns 1 when scaling the long
	 * edge to maxSize would enlarge the image, otherwise halves both sides while both stay at
	 * least maxSize.
	 */
	public static int calculateSampleSize(int width, int height,
			int maxSize) {
		int sampleSize = 1;
		int targetWidth, targetHeight;
		if (width > height) {
			targetWidth = maxSize;
			targetHeight = maxSize * height / width;
		} else {
			targetHeight = maxSize;
			targetWidth = maxSize * width / height;
		}
		// Example: 800x600 with maxSize 1024 gives a target of 1024x768, wider than 800, so the
		// image is decoded at full size.
		if (targetWidth > width || targetHeight > height) {
			return sampleSize;
		}

		// Example: 4000x3000 with maxSize 1024 halves to 2000x1500 (2), then 1000x750 (4), where
		// 1000 < 1024 stops the loop, giving 4; the decoded bitmap can end smaller than maxSize on
		// its long edge.
		while (width >= maxSize && height >= maxSize) {
			width /= 2;
			height /= 2;
			sampleSize *= 2;
		}

		return sampleSize;
	}

	public static int getColor(Context context, int resId) {
		return context.getResources().getColor(resId);
	}

	public static int getDimensionPx(Context context, int dimenId) {
		return (int) context.getResources().getDimension(dimenId);
	}

	public static int getInteger(Context context, int resId) {
		return context.getResources().getInteger(resId);
	}

	public static String getStringRes(Context context, int id) {
		return context.getResources().getString(id);
	}

	public static boolean isValidEmail(String email) {
		Matcher matcher = emailPattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * Hashes the whole array with MD5 and returns 32 lowercase hex characters; it returns null if
	 * the MD5 algorithm cannot be obtained.
	 */
	public static String md5Hex(byte[] data) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(data, 0, data.length);

			byte[] md5sum = digest.digest();
			StringBuilder builder = new StringBuilder();
			for (byte sum : md5sum) {
				int unsigned = sum & 0xFF;
				// Pads bytes below 0x10 so each byte is two characters: 0x0a becomes 0a, not a.
				if (unsigned < 0x10) {
					builder.append('0');
				}
				builder.append(Integer.toHexString(unsigned));
			}

			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			e.getMessage();
		}

		return null;
	}

	/**
	 * Streams the file through MD5 in 8 KB chunks, so the media is not held in memory as a whole,
	 * and hex-encodes the digest the same way as md5Hex. Any exception while opening or reading is
	 * reported through logException and yields null.
	 */
	public static String md5OfFile(MediaFile file) {
		byte[] data = null;
		InputStream inputStream = null;
		try {
			inputStream = file.openStream();

			byte[] buff = new byte[8192];
			MessageDigest digest = MessageDigest.getInstance("MD5");
			int bytesRead = 0;
			// The loop ends when read returns -1; zero-length reads add nothing and the loop keeps
			// going.
			while (bytesRead != -1) {
				bytesRead = inputStream.read(buff);
				if (bytesRead > 0) {
					digest.update(buff, 0, bytesRead);
				}
			}

			data = digest.digest();
		} catch (Exception e) {
			logException(e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.getMessage();
				}
			}
		}

		// data stays null when an exception occurred before the digest was taken.
		if (data == null) {
			return null;
		}

		StringBuilder builder = new StringBuilder();
		for (byte sum : data) {
			int unsigned = sum & 0xFF;
			if (unsigned < 0x10) {
				builder.append('0');
			}
			builder.append(Integer.toHexString(unsigned));
		}

		return builder.toString();
	}

	public static void cancelNotification(Context context, int notifyId) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Activity.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.cancel(notifyId);
		}
	}

	/**
	 * Builds and posts a notification that opens ShoeboxActivity with the given extras. progress
	 * -1 makes it dismissible; 0 to 100 shows a determinate bar out of 100 and makes it ongoing
	 * and silent on updates; any other negative value makes it ongoing without a bar.
	 */
	public static Notification buildNotification(Context context,
			int iconId, Bitmap largeIcon, String title, String text,
			int progress, Bundle extras) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(iconId)
				.setContentTitle(title).setContentText(text).setWhen(0L);

		if (Build.VERSION.SDK_INT >= 21) {
			builder.setColor(getColor(context,
					R.color.notification_accent));
			// 1 is Notification.VISIBILITY_PUBLIC, so the full content shows on the lock screen;
			// the accent color and visibility are set only from API 21.
			builder.setVisibility(1);
		}

		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}
		if (progress != -1) {
			if (progress >= 0) {
				builder.setProgress(100, progress, false);
			}

			builder.setOnlyAlertOnce(true);
			builder.setOngoing(true);
		} else {
			builder.setOngoing(false);
		}

		Intent notifyIntent = new Intent(context, ShoeboxActivity.class);
		if (extras != null) {
			notifyIntent.putExtras(extras);
		}

		TaskStackBuilder stackBuilder = TaskStackBuilder
				.create(context);

		// The parent stack of ShoeboxActivity is placed under the intent, so Back from the opened
		// screen follows the declared parent chain instead of leaving the app.
		stackBuilder.addParentStack(ShoeboxActivity.class);
		stackBuilder.addNextIntent(notifyIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new call
		// replaces the extras seen by earlier notifications.
		builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

		NotificationManager manager = (NotificationManager) context
				.getSystemService(Activity.NOTIFICATION_SERVICE);
		Notification notification = builder.build();
		// Each call posts under id 1, replacing the previous notification;
		// cancelNotification(context, 1), as setVideoBeta uses, removes it. The built notification
		// is also returned.
		manager.notify(1, notification);

		return notification;
	}

	/**
	 * Unlike the directory getters below, this one only builds the .cache path under the public
	 * Pictures/Shoebox folder and does not create it.
	 */
	public static String getPicturesCachePath() {
		File dir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String path = dir.getAbsolutePath() + File.separatorChar + "Shoebox"
				+ File.separatorChar + ".cache";

		return path;
	}

	public static String getShoeboxPicturesDir() {
		// /sdcard/Pictures/Shoebox
		File dir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String path = dir.getAbsolutePath() + File.separatorChar + "Shoebox";

		File saveDir = new File(path);
		if (!saveDir.exists()) {
			saveDir.mkdirs();
		}

		return path;
	}

	public static String getSharedPicturesDir() {
		// /sdcard/Pictures/Shoebox/Shared
		File dir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String path = dir.getAbsolutePath() + File.separatorChar + "Shoebox"
				+ File.separatorChar + "Shared";

		File saveDir = new File(path);
		if (!saveDir.exists()) {
			saveDir.mkdirs();
		}

		return path;
	}

	/**
	 * App-private images folder under getFilesDir, created on demand; cleanOldImages works on the
	 * same path.
	 */
	public static String getImagesDir(Context context) {
		String path = context.getFilesDir().getAbsolutePath()
				+ File.separatorChar + "images";

		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		return path;
	}

	/**
	 * Empties the private images folder once the folder itself has gone unmodified for at least
	 * two whole days. Because the age comes from the directory's timestamp, adding or removing a
	 * file inside resets the clock.
	 */
	public static void cleanOldImages(Context context) {
		String dirPath = context.getFilesDir().getAbsolutePath()
				+ File.separatorChar + "images";

		File dir = new File(dirPath);
		// For a missing folder lastModified is 0, so the age is huge, but listFiles returns null
		// and nothing is deleted.
		long lastModified = dir.lastModified();
		long currentTime = System.currentTimeMillis();
		long diff = currentTime - lastModified;

		// Integer division counts whole days: 47 hours gives 1 and the files are kept, 48 hours
		// gives 2 and triggers deletion.
		long diffDays = diff / (1000 * 60 * 60 * 24);
		if (diffDays > 1) {
			File[] files = dir.listFiles();
			if (files != null && files.length > 0) {
				for (File file : files) {
					// File.delete removes plain files and empty subfolders; a subfolder that still
					// holds files is left in place.
					file.delete();
				}
			}
		}

		return;
	}

	/**
	 * Hidden .vidtemp folder under the public Movies/Shoebox folder, created if missing; a mkdirs
	 * failure is not reported, so callers still get the path.
	 */
	public static String getVideoTempDir() {
		File dir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		String path = dir.getAbsolutePath() + File.separatorChar + "Shoebox"
				+ File.separatorChar + ".vidtemp";

		File tmpDir = new File(path);
		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}

		return path;
	}

	/**
	 * Copies the media stream to destPath in 4 KB blocks, overwriting any existing file. Returns
	 * true only when the copy finished without an IOException; both streams are closed in finally
	 * either way.
	 */
	public static boolean copyToFile(MediaFile src, String destPath) {
		boolean result = false;
		InputStream in = null;
		FileOutputStream out = null;

		try {
			in = src.openStream();
			out = new FileOutputStream(new File(destPath));

			byte[] buf = new byte[4096];
			int len = in.read(buf);
			while (len != -1) {
				out.write(buf, 0, len);
				len = in.read(buf);
			}

			result = true;
		} catch (IOException e) {
			logException(e);

			StringBuilder sb = new StringBuilder();
			sb.append("error copying file: src=").append(src.getPath())
					.append(", dst=").append(destPath);
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.getMessage();
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.getMessage();
				}
			}
		}

		return result;
	}

	/**
	 * Returns false for a missing file, when delete fails or when an exception is thrown; true
	 * only when an existing file was removed.
	 */
	public static boolean deleteFile(String path) {
		File file = new File(path);
		try {
			if (file.exists()) {
				return file.delete();
			}
		} catch (Exception e) {

		}

		return false;
	}

	/**
	 * Resolves the sync service's stored path for the item key and returns it only if a file is
	 * present there now, else null.
	 */
	public static String getLocalPhotoPath(Context context, MediaItem item) {
		String path = ShoeboxSyncService.getFilePathForKey(context,
				item.key);
		if (path == null) {
			return null;
		}

		File file = new File(path);
		if (file.exists()) {
			return path;
		}

		return null;
	}

	/**
	 * Both tests must pass: the configuration must report a large or xlarge screen layout and the
	 * computed diagonal must reach 5.5 inches.
	 */
	public static boolean isTablet(Context context) {
		return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
				&& isLargeScreen(context);
	}

	private static boolean isLargeScreen(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		int densityDpi = metrics.densityDpi;
		// Pixels are divided by densityDpi in integer math, so each side is whole inches rounded
		// down. Example: 1080x1920 at 480 dpi gives 2 and 4, a diagonal of about 4.47, which is
		// below 5.5.
		int widthDpi = widthPixels / densityDpi;
		int heightDpi = heightPixels / densityDpi;

		double diagonalInches = Math.sqrt(widthDpi * widthDpi + heightDpi
				* heightDpi);
		return diagonalInches >= 5.5d;
	}

	/**
	 * Reads the raw acknowledgements resource fully and decodes it with the platform default
	 * charset; returns null when reading fails.
	 */
	public static String readAcknowledgements(Context context) {
		InputStream in = context.getResources().openRawResource(
				R.raw.acknowledgements);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		String result = null;
		try {
			byte[] buf = new byte[4096];
			int len = in.read(buf);
			while (len != -1) {
				out.write(buf, 0, len);
				len = in.read(buf);
			}
			in.close();

			result = out.toString();
		} catch (IOException e) {
			result = null;
		}

		return result;
	}

	/**
	 * Loads the whole media stream into a byte array; an IOException from open or read reaches the
	 * caller.
	 */
	public static byte[] readBytes(MediaFile mediaFile) throws IOException {
		InputStream in = mediaFile.openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		byte[] buf = new byte[4096];
		int len = in.read(buf);
		while (len != -1) {
			out.write(buf, 0, len);
			len = in.read(buf);
		}
		in.close();

		return out.toByteArray();
	}

	/**
	 * Returns the input when the image has at most 1,048,576 pixels; larger ones are re-encoded as
	 * JPEG at quality 35 after fitting the long edge to 1024 with EXIF orientation applied.
	 */
	public static byte[] downscaleJpeg(byte[] data) {
		int imageSize = 1024 * 1024;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		// Only the bounds were decoded above, so this is a pixel count: 1200x900 is 1,080,000 and
		// is downscaled, 1024x1024 is exactly the limit and is returned unchanged.
		int origSize = options.outWidth * options.outHeight;
		if (origSize <= imageSize) {
			return data;
		}

		Bitmap b = decodeScaledBitmap(data, 1024, 1024, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The bitmap is recycled right after compressing since only the encoded bytes are
		// returned.
		b.compress(Bitmap.CompressFormat.JPEG, 35, out);
		b.recycle();

		// a suspiciously small result (under 5KB) falls back to the original data
		byte[] scaled = out.toByteArray();
		if (scaled.length < 5 * 1024) {
			return data;
		}

		return scaled;
	}

	/**
	 * Decodes JPEG bytes in three steps: a power-of-two subsample from calculateSampleSize, an
	 * exact scale computed from the original dimensions, then a rotate or mirror from the EXIF
	 * Orientation tag, recycling each bitmap that gets replaced. With forceSize false the long
	 * edge becomes max(maxWidth, maxHeight); with forceSize true a landscape image takes maxWidth
	 * and a portrait or square one maxHeight.
	 */
	public static Bitmap decodeScaledBitmap(byte[] jpegData,
			int maxWidth, int maxHeight, boolean forceSize) {
		int orientation = 0;

		// Orientation stays 0 when EXIF cannot be read, which falls to the default branch below
		// and leaves the pixels unturned.
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(jpegData);
			android.support.media.ExifInterface exif = new android.support.media.ExifInterface(in);
			orientation = exif.getAttributeInt("Orientation", 0);
			in.close();
		} catch (IOException e) {
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);

		// Example: 4000x3000 with 1024x1024 gives sampleSize 4, so the decode yields about
		// 1000x750.
		int maxSize = Math.max(maxWidth, maxHeight);
		int sampleSize = calculateSampleSize(options.outWidth,
				options.outHeight, maxSize);

		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inSampleSize = sampleSize;

		Bitmap b = BitmapFactory
				.decodeByteArray(jpegData, 0, jpegData.length, decodeOptions);

		// resize to fit on fullscreen
		maxSize = Math.max(maxWidth, maxHeight);
		// The target size uses the original bounds, not the subsampled bitmap: 4000x3000 with
		// forceSize false gives 1024 by 1024*3000/4000 = 768, and the 1000x750 decode is then
		// scaled to 1024x768.
		int origWidth = options.outWidth;
		int origHeight = options.outHeight;
		int targetWidth, targetHeight;
		if (origWidth > origHeight) {
			targetWidth = forceSize ? maxWidth : maxSize;
			targetHeight = targetWidth * origHeight / origWidth;
		} else {
			targetHeight = forceSize ? maxHeight : maxSize;
			targetWidth = targetHeight * origWidth / origHeight;
		}
		// The sampled bitmap is reused only when the original already equals the target; otherwise
		// a filtered scaled copy is made.
		Bitmap scaled = (origWidth == targetWidth && origHeight == targetHeight) ? b
				: Bitmap.createScaledBitmap(b, targetWidth,
						targetHeight, true);
		if (b != scaled) {
			b.recycle();
		}
		b = scaled;

		// create correct orientation from the EXIF orientation value
		scaled = b;
		Matrix matrix = new Matrix();
		// Cases follow the EXIF Orientation values named beside them; 5 to 8 turn by 90 degrees,
		// so width and height swap in the result, and 1 or any other value keeps the bitmap as is.
		switch (orientation) {
		case 2: // flip horizontal
			matrix.setScale(-1, 1);
			scaled = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
					b.getHeight(), matrix, true);
			break;
		case 3: // rotate 180
			matrix.setRotate(180);
			scaled = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
					b.getHeight(), matrix, true);
			break;
		case 4: // flip vertical
			matrix.setRotate(180);
			matrix.postScale(-1, 1);
			scaled = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
					b.getHeight(), matrix, true);
			break;
		case 5: // transpose
			matrix.setRotate(90);
			matrix.postScale(-1, 1);
			scaled = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
					b.getHeight(), matrix, true);
			break;
		case 6: // rotate 90
			matrix.setRotate(90);
			scaled = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
					b.getHeight(), matrix, true);
			break;
		case 7: // transverse
			matrix.setRotate(-90);
			matrix.postScale(-1, 1);
			scaled = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
					b.getHeight(), matrix, true);
			break;
		case 8: // rotate 270
			matrix.setRotate(-90);
			scaled = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
					b.getHeight(), matrix, true);
			break;
		default:
			break;
		}
		if (b != scaled) {
			b.recycle();
		}
		b = scaled;

		return b;
	}

	/**
	 * Passing a null receiver returns the current sticky battery intent without registering
	 * anything. Only AC and USB count as plugged in; any other plug type returns false.
	 */
	public static boolean isPluggedIn(Context context) {
		Intent batteryStatus = context.registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED,
				-1);
		return plugged == BatteryManager.BATTERY_PLUGGED_AC
				|| plugged == BatteryManager.BATTERY_PLUGGED_USB;
	}

	/**
	 * True when hasActiveConnection finds a wifi-type network, or else when any mobile network in
	 * getAllNetworkInfo is CONNECTED.
	 */
	public static boolean isOnline(Context context) {
		boolean connected = hasActiveConnection(context);
		if (!connected) {
			ConnectivityManager conMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] netInfo = null;

			if (conMgr != null) {
				netInfo = conMgr.getAllNetworkInfo();
			}

			if (netInfo != null) {
				// fall back to any connected mobile network
				for (NetworkInfo info : netInfo) {
					if (info.getType() == ConnectivityManager.TYPE_MOBILE
							&& info.getState() == NetworkInfo.State.CONNECTED) {
						connected = true;
						break;
					}
				}
			}

			if (!connected) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Reports a wifi, WiMAX or Ethernet connection. From API 21 the active network must be one of
	 * those and connected or connecting; if that query throws, it is logged and the older scan
	 * below runs, which needs one such network in the CONNECTED state.
	 */
	public static boolean hasActiveConnection(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr == null) {
			return false;
		}

		if (Build.VERSION.SDK_INT >= 21) {
			try {
				NetworkInfo info = conMgr.getActiveNetworkInfo();
				return info != null && info.isConnectedOrConnecting()
						&& isWifiNetworkType(info.getType());
			} catch (Exception e) {
				AppUtils.logException(e);
			}
		}

		NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();
		if (netInfo == null) {
			return false;
		}

		for (NetworkInfo info : netInfo) {
			if (isWifiNetworkType(info.getType())
					&& info.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True for an active wifi network, or for any active network whose subtype is LTE; false with
	 * no active network.
	 */
	@SuppressLint("NewApi")
	public static boolean isOnWifiOrLte(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMgr.getActiveNetworkInfo();
		if (info == null) {
			return false;
		}

		int type = info.getType();
		int subtype = info.getSubtype();
		if (type == ConnectivityManager.TYPE_WIFI) {
			return true;
		} else if (subtype == TelephonyManager.NETWORK_TYPE_LTE) {
			return true;
		}

		return false;
	}

	public static boolean isKitKatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Reads present, status, level and scale from the sticky intent the filter returns. The
	 * battery counts as low below 15 percent, unless it is charging or full or no battery is
	 * reported present.
	 */
	public static boolean isBatteryLow(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(Intent.ACTION_BATTERY_LOW);
		filter.addAction(Intent.ACTION_BATTERY_OKAY);
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		boolean batteryLow = false;
		boolean charging = false;

		Intent batteryStatus = context.registerReceiver(null, filter);
		boolean batteryPresent = batteryStatus
				.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		charging = status == BatteryManager.BATTERY_STATUS_CHARGING
				|| status == BatteryManager.BATTERY_STATUS_FULL;

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// The level is turned into a percentage: level 14 of scale 100 gives 14, which is low;
		// level 30 of scale 200 gives 15, which is not.
		int current = level * 100 / scale;

		final int batteryLowPct = 15;
		if (current < batteryLowPct) {
			batteryLow = true;
			if (charging || current == 100) {
				batteryLow = false;
			}
			if (!batteryPresent) {
				batteryLow = false;
			}
		}

		return batteryLow;
	}

	public static boolean isDebuggable(Context context) {
		int flags = context.getApplicationInfo().flags;
		return (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Shortcut with a single close button and no listeners.
	 */
	public static AlertDialog showAlertDialog(Context context, String title,
			String msg) {
		return showAlertDialog(context, title, msg, null, null, null, null);
	}

	public static AlertDialog showAlertDialog(Context context, String title,
			String msg, String okText, DialogInterface.OnClickListener onOkClick,
			String cancelText, DialogInterface.OnClickListener onCancelClick) {
		return showAlertDialog(context, title, msg, okText, onOkClick,
				cancelText, onCancelClick, null);
	}

	/**
	 * Builds the dialog and returns it without showing it, so the caller must call show(). A null
	 * okText gives a dialog_close button that only dismisses; a null cancelText gives no negative
	 * button.
	 */
	public static AlertDialog showAlertDialog(Context context, String title,
			String msg, String okText, DialogInterface.OnClickListener onOkClick,
			String cancelText, DialogInterface.OnClickListener onCancelClick,
			DialogInterface.OnCancelListener onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(msg);

		if (okText != null) {
			builder.setPositiveButton(okText, onOkClick);
		} else {
			builder.setPositiveButton(R.string.dialog_close,
					null);
		}

		if (cancelText != null) {
			builder.setNegativeButton(cancelText, onCancelClick);
		}

		if (onCancel != null) {
			builder.setOnCancelListener(onCancel);
		}

		return builder.create();
	}

	/**
	 * Starts the tutorial screen with the icon, title and text carried in the tutorialIcon,
	 * tutorialTitle and tutorialText extras.
	 */
	public static void startTutorial(Context context, int iconId, String title,
			String text) {
		Intent intent = new Intent(context, ShoeboxTutorialActivity.class);
		intent.putExtra("tutorialIcon", iconId);
		intent.putExtra("tutorialTitle", title);
		intent.putExtra("tutorialText", text);
		context.startActivity(intent);
	}

	/**
	 * Stores the caption-sharing choice read by shouldShareCaption, which treats a missing value
	 * as true.
	 */
	public static void setShareCaption(Context context, boolean share) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.milelix.shoeboxappSettings", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean("pref_key_share_caption", share);
		prefsEditor.apply();
	}

	/**
	 * The flag lives in a separate video settings file. When only the app settings file has it,
	 * the value is copied over through setVideoBeta, which also runs that setter's side effects,
	 * and later calls read the video file directly.
	 */
	public static boolean isVideoBeta(Context context) {
		SharedPreferences videoPrefs = context.getSharedPreferences(
				"com.milelix.shoeboxvidSettings", Context.MODE_MULTI_PROCESS);
		if (videoPrefs.contains("pref_key_video_beta")) {
			return videoPrefs.getBoolean("pref_key_video_beta", false);
		}

		// migrate the value from the app settings
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.milelix.shoeboxappSettings", Context.MODE_MULTI_PROCESS);
		if (sharedPrefs.contains("pref_key_video_beta")) {
			boolean videoBeta = sharedPrefs.getBoolean("pref_key_video_beta",
					false);
			setVideoBeta(context, videoBeta);
			return videoBeta;
		}

		return false;
	}

	/**
	 * Besides storing the flag, enabling calls VideoUtils.writeSyncFiles and disabling cancels
	 * notification id 1, the id buildNotification posts under.
	 */
	public static void setVideoBeta(Context context, boolean enabled) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.milelix.shoeboxvidSettings", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean("pref_key_video_beta", enabled);
		prefsEditor.apply();

		if (enabled) {
			VideoUtils.writeSyncFiles(context);
		} else {
			cancelNotification(context, 1);
		}
	}

	public static boolean shouldShareCaption(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.milelix.shoeboxappSettings", Context.MODE_MULTI_PROCESS);
		return sharedPrefs.getBoolean("pref_key_share_caption", true);
	}

	/**
	 * Turning the disk cache off also clears the sync cache for the signed-in account at once;
	 * turning it on stores the flag only.
	 */
	public static void setDiskCacheEnabled(Context context, boolean enabled) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.milelix.shoeboxappSettings", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean("pref_key_disk_cache", enabled);
		prefsEditor.apply();

		if (!enabled) {
			clearSyncCache(context);
		}
	}

	public static boolean isDiskCacheEnabled(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.milelix.shoeboxappSettings", Context.MODE_MULTI_PROCESS);
		return sharedPrefs.getBoolean("pref_key_disk_cache", true);
	}

	/**
	 * Does nothing when no account email is stored.
	 */
	public static void clearSyncCache(Context context) {
		String accountEmail = ShoeboxSyncService
				.getAccountEmail(context);
		if (accountEmail != null) {
			ShoeboxApiClient.clear(context, accountEmail);
		}
	}

	public static void resetLaunchCount(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.milelix.shoeboxappSettings", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putInt("pref_key_launch_count", 0);
		prefsEditor.apply();
	}

	/**
	 * getLaunchCount defaults to -1, so the first increment without a reset stores 0, while
	 * resetLaunchCount followed by one increment stores 1.
	 */
	public static void incrementLaunchCount(Context context) {
		int launchCount = getLaunchCount(context);
		launchCount++;

		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.milelix.shoeboxappSettings", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putInt("pref_key_launch_count", launchCount);
		prefsEditor.apply();
	}

	public static int getLaunchCount(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.milelix.shoeboxappSettings", Context.MODE_MULTI_PROCESS);
		return sharedPrefs.getInt("pref_key_launch_count", -1);
	}

	/**
	 * Maps three booleans to a mode: 0 mostly wifi, 1 any network, 2 wifi only. Wifi-only wins
	 * over mostly-wifi, which wins over network, and with none set the mode is 2.
	 */
	public static int getSyncMode(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.milelix.shoeboxappSettings", Context.MODE_MULTI_PROCESS);
		boolean networkSelected = sharedPrefs.getBoolean(
				"pref_key_sync_network", false);
		boolean mostlyWifiSelected = sharedPrefs.getBoolean(
				"pref_key_sync_mostly_wifi", false);
		boolean wifiOnlySelected = sharedPrefs.getBoolean(
				"pref_key_sync_wifi", false);
		int syncMode = 0;
		if (wifiOnlySelected) {
			syncMode = 2;
		} else if (mostlyWifiSelected) {
			syncMode = 0;
		} else if (networkSelected) {
			syncMode = 1;
		} else {
			syncMode = 2; // default
		}

		return syncMode;
	}

	public static void setSyncModeNetwork(Context context) {
		setSyncMode(context, 1);
	}

	/**
	 * Writes the three flags so exactly one is true for modes 0 to 2; any other mode writes
	 * nothing yet still applies the empty edit.
	 */
	public static void setSyncMode(Context context, int mode) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.milelix.shoeboxappSettings", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

		switch (mode) {
		case 0:
			prefsEditor.putBoolean("pref_key_sync_network", false);
			prefsEditor.putBoolean("pref_key_sync_mostly_wifi", true);
			prefsEditor.putBoolean("pref_key_sync_wifi", false);
			break;

		case 1:
			prefsEditor.putBoolean("pref_key_sync_network", true);
			prefsEditor.putBoolean("pref_key_sync_mostly_wifi", false);
			prefsEditor.putBoolean("pref_key_sync_wifi", false);
			break;

		case 2:
			prefsEditor.putBoolean("pref_key_sync_network", false);
			prefsEditor.putBoolean("pref_key_sync_mostly_wifi", false);
			prefsEditor.putBoolean("pref_key_sync_wifi", true);
			break;

		default:
			break;

		}
		prefsEditor.apply();
	}

	/**
	 * Stores the state of the sync notification; the setup screen sets 1 when uploads are still
	 * pending after the first sync.
	 */
	public static void setSyncNotificationState(Context context, int state) {
		getAppPreferences(context).edit().putInt("pref_key_sync_notification_state", state).apply();
	}

	/**
	 * Returns the shared app settings file, the same one the other helpers open by name.
	 */
	public static SharedPreferences getAppPreferences(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.milelix.shoeboxappSettings", Context.MODE_MULTI_PROCESS);
		return sharedPrefs;
	}

	/**
	 * Stores the current wall-clock time in ms; getAutoRefreshTime returns -1 until this runs.
	 */
	public static void saveAutoRefreshTime(Context context) {
		long currentTime = System.currentTimeMillis();

		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.milelix.shoeboxappSettings", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putLong("pref_key_auto_refresh", currentTime);
		prefsEditor.apply();
	}

	public static long getAutoRefreshTime(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.milelix.shoeboxappSettings", Context.MODE_MULTI_PROCESS);
		return sharedPrefs.getLong("pref_key_auto_refresh", -1);
	}

	/**
	 * Hashes the fixed prefix plus getDeviceId into 32 lowercase hex chars. It is only as stable
	 * as getDeviceId, so the random-UUID fallback gives a new hash on each call.
	 */
	public static String getDeviceUuidHash(Context context) {
		String uuid = "com.milelix.shoebox" + getDeviceId(context);
		uuid = md5Hex(uuid.getBytes());

		return uuid;
	}

	/**
	 * Returns the device hash for an account until markInstallSignin has run for that email, then
	 * null. The flag's key is the decimal hashCode of the prefix joined with the email, matching
	 * markInstallSignin.
	 */
	public static String getInstallId(Context context, String accountEmail) {
		SharedPreferences prefs = context.getSharedPreferences("com.milelix.shoeboxappSettings",
				Context.MODE_MULTI_PROCESS);
		String key = "pref_key_install_signin" + accountEmail;
		if (prefs.getBoolean(String.valueOf(key.hashCode()), false)) {
			return null;
		}

		return getDeviceUuidHash(context);
	}

	public static boolean isKindleDevice() {
		String platform = getPlatformName();
		return "KINDLE".equals(platform);
	}

	/**
	 * Returns a second label instead of ANDROID when the build manufacturer equals a fixed name,
	 * ignoring case; isKindleDevice tests for that label.
	 */
	public static String getPlatformName() {
		String platform = "ANDROID";

		if ("Amazon".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
			platform = "KINDLE";
		}

		return platform;
	}

	public static void saveSyncFolders(SharedPreferences prefs,
			String[] paths) {
		SharedPreferences.Editor prefsEditor = prefs.edit();

		StringBuilder input = new StringBuilder();
		int count = paths != null ? paths.length : 0;
		for (int i = 0; i < count; i++) {
			input.append(paths[i]);
			if (i != count - 1) {
				input.append(',');
			}
		}

		if (count > 0) {
			prefsEditor.putString("pref_key_sync_folders", input.toString());
			prefsEditor.apply();
		} else {
			prefsEditor.putString("pref_key_sync_folders", "<none>");
			prefsEditor.apply();
		}
	}

	/**
	 * Appends the public Movies folder, plus a Movies folder on a detected external card, then
	 * removes one occurrence of each saved skip folder. The list is saved and returned only when
	 * it ends longer than the input, otherwise the input comes back unchanged. Example: {DCIM,
	 * Pictures} with no card and no skips becomes three entries and is saved; if Movies is a skip
	 * folder the original two are returned.
	 */
	public static String[] addDefaultSyncFolders(SharedPreferences prefs,
			String[] paths) {
		File moviesDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

		File moviesDirExt = null;
		String extSdCard = findExternalSdCard();
		if (extSdCard != null) {
			moviesDirExt = new File(extSdCard + "/Movies");
			// The card folder is dropped when missing or when it is the same path as the public
			// Movies folder, so one location is not listed twice.
			if (!moviesDirExt.exists() || moviesDirExt.equals(moviesDir)) {
				moviesDirExt = null;
			}
		}

		List<String> pathList = new LinkedList<String>(Arrays.asList(paths));
		pathList.add(moviesDir.getAbsolutePath());
		if (moviesDirExt != null) {
			pathList.add(moviesDirExt.getAbsolutePath());
		}

		String[] skipPaths = getSkipFolders(prefs);
		if (skipPaths != null) {
			for (String skipPath : skipPaths) {
				pathList.remove(skipPath);
			}
		}

		String[] result = paths;
		if (pathList.size() > paths.length) {
			result = pathList.toArray(new String[pathList.size()]);
			saveSyncFolders(prefs, result);
		}

		return result;
	}

	/**
	 * Exact string match against the absolute path of the public Movies folder.
	 */
	public static boolean containsMoviesDir(String[] paths) {
		File moviesDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		String moviesDirPath = moviesDir.getAbsolutePath();
		for (String path : paths) {
			if (moviesDirPath.equals(path)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Lists the public DCIM, Pictures and Movies folders, then each same-named folder on a
	 * detected external card that exists and differs from its public counterpart.
	 */
	public static String[] getDefaultFolders() {
		File dcimDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File picturesDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File moviesDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

		File dcimDirExt = null, picturesDirExt = null, moviesDirExt = null;
		String extSdCard = findExternalSdCard();
		if (extSdCard != null) {
			dcimDirExt = new File(extSdCard + "/DCIM");
			picturesDirExt = new File(extSdCard + "/Pictures");
			moviesDirExt = new File(extSdCard + "/Movies");

			if (!dcimDirExt.exists() || dcimDirExt.equals(dcimDir)) {
				dcimDirExt = null;
			}

			if (!picturesDirExt.exists() || picturesDirExt.equals(picturesDir)) {
				picturesDirExt = null;
			}

			if (!moviesDirExt.exists() || moviesDirExt.equals(moviesDir)) {
				moviesDirExt = null;
			}
		}

		LinkedList<String> paths = new LinkedList<String>();
		paths.add(dcimDir.getAbsolutePath());
		paths.add(picturesDir.getAbsolutePath());
		paths.add(moviesDir.getAbsolutePath());

		if (dcimDirExt != null) {
			paths.add(dcimDirExt.getAbsolutePath());
		}

		if (picturesDirExt != null) {
			paths.add(picturesDirExt.getAbsolutePath());
		}

		if (moviesDirExt != null) {
			paths.add(moviesDirExt.getAbsolutePath());
		}

		String[] defaultFolders = new String[paths.size()];
		paths.toArray(defaultFolders);

		return defaultFolders;
	}

	/**
	 * Probes six fixed mount points in order and returns the first that exists as a directory, or
	 * null when none does.
	 */
	@SuppressLint("SdCardPath")
	private static String findExternalSdCard() {
		File extSdCard = new File("/mnt/sdcard/external_sd/");
		if (!extSdCard.exists() || !extSdCard.isDirectory()) {
			extSdCard = new File("/mnt/external_sd/");
		}

		if (!extSdCard.exists() || !extSdCard.isDirectory()) {
			extSdCard = new File("/mnt/extSdCard/");
		}

		if (!extSdCard.exists() || !extSdCard.isDirectory()) {
			extSdCard = new File("/mnt/emmc");
		}

		if (!extSdCard.exists() || !extSdCard.isDirectory()) {
			extSdCard = new File("/mnt/sdcard/ext_sd");
		}

		if (!extSdCard.exists() || !extSdCard.isDirectory()) {
			extSdCard = new File("/mnt/sdcard-ext/");
		}

		if (!extSdCard.exists() || !extSdCard.isDirectory()) {
			extSdCard = null;
		}

		return extSdCard != null ? extSdCard.getAbsolutePath() : null;
	}

	public static String[] getSyncFolders(SharedPreferences prefs) {
		String[] paths = null;
		String pathList = prefs.getString("pref_key_sync_folders", null);
		if (pathList != null) {
			if ("<none>".equals(pathList)) {
				paths = new String[0];
			} else {
				paths = pathList.split("[,]");
			}
		}

		return paths;
	}

	public static void saveSkipFolders(SharedPreferences prefs,
			String[] paths) {
		SharedPreferences.Editor prefsEditor = prefs.edit();

		StringBuilder input = new StringBuilder();
		int count = paths != null ? paths.length : 0;
		for (int i = 0; i < count; i++) {
			input.append(paths[i]);
			if (i != count - 1) {
				input.append(',');
			}
		}

		if (count > 0) {
			prefsEditor.putString("pref_key_skip_folders", input.toString());
			prefsEditor.apply();
		} else {
			prefsEditor.putString("pref_key_skip_folders", "<none>");
			prefsEditor.apply();
		}
	}

	/**
	 * Same return rules as getSyncFolders; addDefaultSyncFolders reads it to drop folders the user
	 * excluded.
	 */
	public static String[] getSkipFolders(SharedPreferences prefs) {
		String[] paths = null;
		String pathList = prefs.getString("pref_key_skip_folders", null);
		if (pathList != null) {
			if ("<none>".equals(pathList)) {
				paths = new String[0];
			} else {
				paths = pathList.split("[,]");
			}
		}

		return paths;
	}

	/**
	 * Returns -1 until setLastAppStartDate has stored a value.
	 */
	public static long getLastAppStartDate(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.milelix.shoeboxappSettings", Context.MODE_MULTI_PROCESS);
		return sharedPrefs.getLong("pref_key_last_app_start_date", -1);
	}

	public static void setLastAppStartDate(Context context, long appStartTime) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.milelix.shoeboxappSettings", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putLong("pref_key_last_app_start_date", appStartTime);
		prefsEditor.apply();
	}

	/**
	 * Unlike most settings here, the battery override lives in the default preferences file, not
	 * the shared app settings.
	 */
	public static void setBatteryOverride(Context context, boolean overrideOn) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean("pref_key_battery_override", overrideOn);
		prefsEditor.apply();
	}

	public static boolean isBatteryOverride(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_key_battery_override", false);
	}

	/**
	 * The stored count feeds getTimelineCollection as a page size fallback; -1 means none stored.
	 */
	public static void setPhotoCount(Context context, int photoCount) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.milelix.shoeboxappSettings", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putInt("pref_key_photo_count", photoCount);
		prefsEditor.apply();
	}

	public static int getPhotoCount(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.milelix.shoeboxappSettings", Context.MODE_MULTI_PROCESS);
		return sharedPrefs.getInt("pref_key_photo_count", -1);
	}

	public static void logCrashMessage(String message) {
		Crashlytics.a(message);
	}

	/**
	 * Reports a handled throwable; an exception inside the reporting call itself is swallowed so
	 * it does not reach the caller.
	 */
	public static void logException(Throwable throwable) {
		try {
			Crashlytics.logException(throwable);
		} catch (Exception e) {
			e.getMessage();
		}
	}

	public static void setCrashKey(String key, String value) {
		Crashlytics.setString(key, value);
	}

	/**
	 * Any exception from the reporting call is swallowed.
	 */
	public static void setCrashUserId(String uid) {
		try {
			Crashlytics.b(uid);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append("crashlytics uid error: ").append(e.getMessage());
		}
	}

	/**
	 * Starts a Branch session on the application context with no activity; any exception is
	 * swallowed.
	 */
	public static void initBranchMetrics(Context context) {
		try {
			Branch.getInstance(context.getApplicationContext()).initSession((Activity) null);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append("branch metrics init error: ").append(e.getMessage());
		}
	}

	/**
	 * Skipped for a null or empty uid. After Branch sets the identity, a callback without error
	 * records an action named by installId when one is given; exceptions during setup are
	 * swallowed.
	 */
	public static void setBranchIdentity(Context context, final String uid,
			final String installId) {
		if (uid == null || uid.isEmpty()) {
			return;
		}

		try {
			final Context appContext = context.getApplicationContext();
			Branch branch = Branch.getInstance(appContext);

			Branch.BranchReferralInitListener callback = new Branch.BranchReferralInitListener() {

				@Override
				public void onInitFinished(JSONObject referringParams, BranchError error) {
					if (error != null) {
						return;
					}

					if (installId != null) {
						Branch.getInstance(appContext).userCompletedAction(installId);
					}
				}
			};

			branch.setIdentity(uid, callback);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append("branch metrics set identity error: ").append(
					e.getMessage());
		}
	}

	/**
	 * Sets the &uid field on the shared tracker. On debuggable builds the tracker is null, the
	 * resulting exception is caught and nothing is sent.
	 */
	public static void setAnalyticsUserId(Context context, String uid) {
		try {
			Tracker tracker = getAnalyticsTracker(context);
			tracker.set("&uid", uid);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append("google analytics set uid error: ").append(
					e.getMessage());
		}
	}

	/**
	 * Stores the flag under the decimal hashCode of the prefix plus email, the key getInstallId
	 * checks; after this, getInstallId returns null for that email.
	 */
	public static void markInstallSignin(Context context, String accountEmail) {
		SharedPreferences prefs = context.getSharedPreferences("com.milelix.shoeboxappSettings",
				Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		String key = "pref_key_install_signin" + accountEmail;
		prefsEditor.putBoolean(String.valueOf(key.hashCode()), true);
		prefsEditor.apply();
	}

	/**
	 * Pairs with isInstallLaunch, which reads false until this runs.
	 */
	public static void markInstallLaunch(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.milelix.shoeboxappSettings",
				Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("pref_key_install_launch", true);
		prefsEditor.apply();
	}

	public static boolean isInstallLaunch(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.milelix.shoeboxappSettings",
				Context.MODE_MULTI_PROCESS);
		return prefs.getBoolean("pref_key_install_launch", false);
	}

	/**
	 * Pairs with hasSubscriberEvent, which reads false until this runs.
	 */
	public static void markSubscriberEvent(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.milelix.shoeboxappSettings",
				Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("pref_key_subscriber_event", true);
		prefsEditor.apply();
	}

	public static boolean hasSubscriberEvent(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.milelix.shoeboxappSettings",
				Context.MODE_MULTI_PROCESS);
		return prefs.getBoolean("pref_key_subscriber_event", false);
	}

	/**
	 * Pairs with isSentListCleared, which reads false until this runs.
	 */
	public static void markSentListCleared(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.milelix.shoeboxappSettings",
				Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("pref_key_cleared_sent_list", true);
		prefsEditor.apply();
	}

	public static boolean isSentListCleared(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.milelix.shoeboxappSettings",
				Context.MODE_MULTI_PROCESS);
		return prefs.getBoolean("pref_key_cleared_sent_list", false);
	}

	/**
	 * Reads a set stored by putStringSet as a JSON array string. A missing key gives an empty set,
	 * malformed JSON discards any partial result and also gives an empty set, and duplicates in
	 * the array collapse.
	 */
	public static Set<String> getStringSet(SharedPreferences prefs, String key) {
		Set<String> set = new HashSet<String>();
		String jsonSet = prefs.getString(key, null);
		if (jsonSet != null) {
			try {
				JSONArray jsonArray = new JSONArray(jsonSet);
				for (int i = 0; i < jsonArray.length(); i++) {
					set.add(jsonArray.getString(i));
				}
			} catch (JSONException e) {
				set.clear();
			}
		}

		return set;
	}

	/**
	 * Writes the set as a JSON array string and applies the editor. An empty set stores null,
	 * which removes the key, so getStringSet returns an empty set either way.
	 */
	public static void putStringSet(SharedPreferences.Editor prefsEditor, String key,
			Set<String> sentSet) {
		// A null set clears the key but returns before apply, so this change lands only when the
		// caller applies or commits the editor.
		if (sentSet == null) {
			prefsEditor.putString(key, null);
			return;
		}

		JSONArray jsonArray = new JSONArray();
		for (String jsonValue : sentSet) {
			jsonArray.put(jsonValue);
		}

		if (jsonArray.length() > 0) {
			prefsEditor.putString(key, jsonArray.toString());
		} else {
			prefsEditor.putString(key, null);
		}

		prefsEditor.apply();
	}

	/**
	 * Returns null instead of throwing when getIntArray raises an IllegalArgumentException for the
	 * key.
	 */
	public static int[] getIntArraySafe(Bundle data, String key) {
		int[] array = null;
		try {
			array = data.getIntArray(key);
		} catch (IllegalArgumentException e) {
			array = null;
		}

		return array;
	}

	/**
	 * Stores the choice and reschedules the alarm: on gives an immediate update plus an hourly
	 * repeat, off still fires one immediate update.
	 */
	public static void setLockscreenPhotos(Context context, boolean show) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.milelix.shoeboxappSettings", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
		prefsEditor.putBoolean("pref_key_lockscreen_photos", show);
		prefsEditor.apply();

		scheduleLockscreenAlarm(context, show);
	}

	/**
	 * Each call cancels the current alarm for ShoeboxAlarmReceiver and fires it now. With
	 * recurring, an inexact hourly repeat on the elapsed-realtime clock is set with the same
	 * PendingIntent, which replaces the one-shot, starts now and does not wake the device.
	 */
	public static void scheduleLockscreenAlarm(Context context,
			boolean recurring) {
		// kick off recurring timer to update lockscreen photos
		Intent intent = new Intent(context, ShoeboxAlarmReceiver.class);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);

		AlarmManager manager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 and the same component give the same PendingIntent on each call, so
		// cancel removes the alarm set by an earlier call.
		manager.cancel(alarmIntent);
		manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), alarmIntent);

		if (recurring) {
			long updateTime = AlarmManager.INTERVAL_HOUR;
			manager.setInexactRepeating(
					AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime(), updateTime,
					alarmIntent);
		}
	}

	public static boolean isLockscreenPhotos(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.milelix.shoeboxappSettings", Context.MODE_MULTI_PROCESS);
		return sharedPrefs.getBoolean("pref_key_lockscreen_photos", false);
	}

	public static boolean isGcmRegistered(Context context) {
		return GcmRegistrar.isRegistered(context);
	}

	/**
	 * Registers once: returns at once when GcmRegistrar already reports registration.
	 */
	public static void registerGcmIfNeeded(Context context) {
		boolean registered = GcmRegistrar.isRegistered(context);
		if (registered) {
			return;
		}

		// register GCM
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// A stored pref_key_device_id wins. getDeviceId is still evaluated here for the default,
		// even when a stored value exists.
		String deviceId = prefs.getString("pref_key_device_id", getDeviceId(context));
		GcmRegistrar.register(context, deviceId);
	}

	/**
	 * Counts music playback, Bluetooth A2DP or SCO routing and an enabled speakerphone as audio in
	 * use.
	 */
	public static boolean isAudioPlaying(Context context) {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		boolean audioPlaying = audioManager.isMusicActive()
				|| audioManager.isBluetoothA2dpOn()
				|| audioManager.isBluetoothScoOn()
				|| audioManager.isSpeakerphoneOn();

		return audioPlaying;
	}

	/**
	 * True when at least one saved wifi configuration exists; a null list from WifiManager counts
	 * as none.
	 */
	public static boolean hasConfiguredWifi(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configurations = wifi.getConfiguredNetworks();
		return configurations != null && configurations.size() > 0;
	}

	/**
	 * Picks the largest size already in the photo cache, trying FULLSCREEN, LARGE, then MEDIUM,
	 * and requests FULLSCREEN when none is cached. The pre-Lollipop flag is passed to the loader
	 * along with two fixed flags.
	 */
	public static void loadPhotoWithSize(String key, ImageView imageView,
			final PhotoCache imageMgr, ImageLoader imageLoader) {
		PhotoSize[] sizes = imageSizes;
		PhotoSize photoSize = null;
		for (PhotoSize size : sizes) {
			if (imageMgr.hasPhoto(key, size)) {
				photoSize = size;
				break;
			}
		}

		if (photoSize == null) {
			photoSize = PhotoSize.FULLSCREEN;
		}

		imageLoader.loadImageRequest(key, imageView, photoSize,
				isPreLollipop(), true, false);
	}

	/**
	 * Reduced quality is allowed only when the caller asks for it and the device runs below API
	 * 21.
	 */
	public static void loadFullscreenPhoto(String key, ImageView imageView,
			final ImageLoader imageLoader, boolean allowReducedQuality) {
		imageLoader.loadImageOptions(key, imageView, PhotoSize.FULLSCREEN,
				allowReducedQuality && isPreLollipop(), true);
	}

	private static boolean isPreLollipop() {
		return Build.VERSION.SDK_INT < 21;
	}

	/**
	 * Reads accelerometer rotation with 1 as the default for a missing setting, so only an
	 * explicit 0 counts as off.
	 */
	public static boolean isAutoRotateOff(Context context) {
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 1) == 0;
	}

	/**
	 * Unwraps ContextWrapper layers until a ShoeboxBaseActivity is found; a context that is not a
	 * wrapper ends the search with null.
	 */
	public static ShoeboxBaseActivity findBaseActivity(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof ShoeboxBaseActivity) {
				return (ShoeboxBaseActivity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}

		return null;
	}

	/**
	 * Uses setBackground above API 21; at 21 and below it uses setBackgroundDrawable and restores
	 * the four padding values afterward.
	 */
	@SuppressLint("NewApi")
	public static void setBackgroundCompat(View view, Drawable drawable) {
		if (Build.VERSION.SDK_INT > 21) {
			view.setBackground(drawable);
			return;
		}

		// setBackgroundDrawable may reset the padding, so keep it
		int paddingLeft = view.getPaddingLeft();
		int paddingTop = view.getPaddingTop();
		int paddingRight = view.getPaddingRight();
		int paddingBottom = view.getPaddingBottom();
		view.setBackgroundDrawable(drawable);
		view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	public static String getDeviceModel() {
		String model = android.os.Build.MODEL;
		return model;
	}

	/**
	 * Returns a name-based UUID string from ANDROID_ID, the same for the same id. When that id is
	 * null or equals the fixed excluded value, the telephony device id is used, or manufacturer
	 * plus OS release when reading it throws SecurityException. Only a null device id leads to a
	 * random UUID, which differs on each call.
	 */
	public static String getDeviceId(Context context) {
		UUID uuid;
		try {
			final String videoAndroidId = "9774d56d682e549c";
			final String androidId = Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId != null && !androidId.equals(videoAndroidId)) {
				uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
			} else {
				String deviceId;
				try {
					TelephonyManager tm = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					deviceId = tm.getDeviceId();
				} catch (SecurityException e) {
					deviceId = Build.MANUFACTURER
							+ Build.VERSION.RELEASE;
				}

				if (deviceId != null) {
					uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
				} else {
					uuid = UUID.randomUUID();
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		return uuid.toString();
	}

	/**
	 * Format: Shoebox <versionName> (<model>; Android OS <release>; <default locale>).
	 */
	public static String getUserAgent(Context context) {
		StringBuilder ua = new StringBuilder("Shoebox ");
		ua.append(getAppVersionName(context));
		ua.append(" (").append(Build.MODEL).append(';');
		ua.append(" Android OS ").append(Build.VERSION.RELEASE).append(';');
		ua.append(" ").append(Locale.getDefault().toString())
				.append(')');
		return ua.toString();
	}

	/**
	 * Falls back to Unknown when package info cannot be read.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "Unknown";
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.getMessage();
		} catch (RuntimeException e) {
			e.getMessage();
		}

		return versionName;
	}

	public static String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	/**
	 * Low memory means a total of at most 1,048,576 kB. When meminfo cannot be read the total is
	 * Long.MAX_VALUE, so the device counts as not low.
	 */
	public static boolean hasLowMemory() {
		// in kb
		long totalMem = readTotalMemoryKb();
		long oneGbInKb = 1048576; // 1024x1024
		return totalMem <= oneGbInKb;
	}

	/**
	 * Parses the number from the first /proc/meminfo line, giving 123456 for MemTotal: 123456 kB.
	 * Only a successful read is cached, so a failed one is retried on the next call.
	 */
	private static long readTotalMemoryKb() {
		if (cachedTotalMemoryKb != -1) {
			return cachedTotalMemoryKb;
		}

		long totalMem = Long.MAX_VALUE;
		RandomAccessFile reader = null;
		try {
			reader = new RandomAccessFile("/proc/meminfo", "r");
			String load = reader.readLine();

			// first line looks like "MemTotal:   123456 kB"
			totalMem = Long.parseLong(load.split(":")[1].replace("kB", "")
					.trim());
			reader.close();
		} catch (IOException e) {
			e.getMessage();
		}

		if (totalMem != Long.MAX_VALUE) {
			cachedTotalMemoryKb = totalMem;
		}

		return totalMem;
	}

	/**
	 * True only when the quota has a plan whose legacyPro flag is set; a null quota or plan gives
	 * false.
	 */
	public static boolean hasActiveSubscription(UserQuota userQuota) {
		AccountPlan plan = userQuota != null ? userQuota.plan : null;
		return plan != null && plan.legacyPro;
	}

	/**
	 * Builds the public gallery link by appending the gallery's accessKey to a fixed https base.
	 */
	public static String buildShareUrl(Gallery gallery) {
		StringBuilder sb = new StringBuilder();
		sb.append("https://");
		sb.append("secure.photoapp.example/gallery/").append(gallery.accessKey);

		return sb.toString();
	}

	/**
	 * Adds r with the reason and u with the quota email when known, form-encoded in UTF-8 after a
	 * fixed base. Example: reason storage and no email gives the query r=storage.
	 */
	public static String buildUpgradeUrl(UserQuota userQuota,
			String upgradeReason) {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("r", upgradeReason));

		String upgradeEmail = userQuota != null ? userQuota.email : null;
		if (upgradeEmail != null) {
			params.add(new BasicNameValuePair("u", upgradeEmail));
		}

		String queryString = URLEncodedUtils.format(params, "utf-8");
		StringBuilder sb = new StringBuilder();
		sb.append("http://").append("photoapp.example/upgrade");
		sb.append('?').append(queryString);

		return sb.toString();
	}

	/**
	 * Stores the collection with index 0 in ShoeboxData before starting the gallery, which reads
	 * it from there. animationMode false slides left, true slides right. Events and nostalgia
	 * feedback are logged only when the context is a ShoeboxBaseActivity; a plain context starts
	 * the screen with no logging.
	 */
	public static void openGalleryCollection(Context context,
			PhotoSet collection, String eventCategory, String eventAction,
			String nostalgiaAction, boolean animationMode) {
		ShoeboxData.setSelectedIndex(0);
		ShoeboxData.setCurrentCollection(collection);

		Intent intent = new Intent(context, GalleryScreenActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("initialIndex", 0);
		intent.putExtras(extras);

		if (context instanceof ShoeboxBaseActivity) {
			ShoeboxBaseActivity activity = (ShoeboxBaseActivity) context;
			if (!animationMode) {
				activity.startActivityWithSlideLeftAnimation(intent);
			} else {
				activity.startActivityWithSlideRightAnimation(intent);
			}

			logCollectionEvent(activity, collection, eventCategory,
					eventAction);
			if (nostalgiaAction != null) {
				logNostalgiaFeedback(activity, collection, nostalgiaAction);
			}
		} else {
			context.startActivity(intent);
		}
	}

	/**
	 * Passes the story id in the storyId extra; a ShoeboxBaseActivity slides the screen in from
	 * the left, other contexts start it plainly.
	 */
	public static void openStory(Context context, String storyId) {
		Intent intent = new Intent(context, StoryScreenActivity.class);
		Bundle extras = new Bundle();
		extras.putString("storyId", storyId);
		intent.putExtras(extras);

		if (context instanceof ShoeboxBaseActivity) {
			((ShoeboxBaseActivity) context)
					.startActivityWithSlideLeftAnimation(intent);
		} else {
			context.startActivity(intent);
		}
	}

	/**
	 * Builds a story around one photo key, stores it at index 0 in ShoeboxData and opens the
	 * single-photo screen with no animation, passing initialIndex 0 and refreshStory true.
	 */
	public static void openSinglePhotoFromStory(Context context,
			String storyId, String photoKey) {
		PhotoSet story = StoryHelper.createStoryWithItem(storyId, photoKey);
		int photoIndex = 0;
		ShoeboxData.setSelectedIndex(photoIndex);
		ShoeboxData.setCurrentCollection(story);

		Bundle extras = new Bundle();
		extras.putInt("initialIndex", photoIndex);
		extras.putBoolean("refreshStory", true);

		Intent intent = new Intent(context, SinglePhotoScreenActivity.class)
				.putExtras(extras);
		if (context instanceof ShoeboxBaseActivity) {
			((ShoeboxBaseActivity) context)
					.startActivityWithNoAnimation(intent);
		} else {
			context.startActivity(intent);
		}
	}

	/**
	 * From a ShoeboxBaseActivity the activity's own requestShowTimeline takes over; the intent is
	 * started only for other contexts.
	 */
	public static void openTimeline(Context context) {
		Intent intent = new Intent(context, TimelineScreenActivity.class);
		if (context instanceof ShoeboxBaseActivity) {
			((ShoeboxBaseActivity) context).requestShowTimeline();
		} else {
			context.startActivity(intent);
		}
	}

	/**
	 * Page size falls back from ShoeboxData's page limit to the stored photo count, then to
	 * 1,000,000 when both are zero or less. The new set is stored as the timeline collection in
	 * ShoeboxData and returned.
	 */
	public static PhotoSet getTimelineCollection(Context context) {
		int maxPageSize = ShoeboxData.getPageLimit();
		if (maxPageSize <= 0) {
			maxPageSize = AppUtils.getPhotoCount(context);
		}
		if (maxPageSize <= 0) {
			maxPageSize = 1000000;
		}

		String threadTitle = context.getResources().getString(
				R.string.homescreen_timeline);
		PhotoSet collection = ShoeboxData
				.newPhotoSet(
						CollectionIds.TIMELINE_COLLECTION_ID,
						threadTitle,
						null,
						"%B %Y",
						null,
						maxPageSize);

		ShoeboxData.setTimelineCollection(collection);
		return collection;
	}

	/**
	 * Stores the collection for the screen to read but, unlike openGalleryCollection, leaves the
	 * selected index as it was.
	 */
	public static void openDayInHistory(Context context,
			PhotoSet collection, String eventCategory, String eventAction,
			String nostalgiaAction) {
		ShoeboxData.setCurrentCollection(collection);

		Intent intent = new Intent(context,
				DayInHistoryScreenActivity.class);

		if (context instanceof ShoeboxBaseActivity) {
			ShoeboxBaseActivity activity = (ShoeboxBaseActivity) context;
			activity.startActivityWithSlideLeftAnimation(intent);
			logCollectionEvent(activity, collection, eventCategory,
					eventAction);

			if (nostalgiaAction != null) {
				logNostalgiaFeedback(activity, collection, nostalgiaAction);
			}
		} else {
			context.startActivity(intent);
		}
	}

	/**
	 * Sends feedback only for collections with a source pick that has a key and a score other than
	 * -1.
	 */
	private static void logNostalgiaFeedback(ShoeboxBaseActivity context,
			PhotoSet collection, String feedbackType) {
		ReasonPick pick = collection.source;
		if (pick == null) {
			return;
		}

		String pickKey = pick.getKey();
		int score = pick.getScore();
		if (pickKey != null && score != -1) {
			context.logAnalyticsEvent("NostalgiaFeedback", feedbackType,
					pickKey, score);
		}
	}

	public static Map<String, String> buildEventParams(String category,
			String action) {
		return buildEventParamsWithLabel(category, action, null, null);
	}

	/**
	 * A null label is passed through as is; value is set only when given.
	 */
	public static Map<String, String> buildEventParamsWithLabel(String category,
			String action, String label, Long value) {
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(
				category).setAction(action).setLabel(label);
		if (value != null) {
			builder.setValue(value);
		}

		return builder.build();
	}

	public static Map<String, String> buildTimingParams(String category,
			String variable, Long value) {
		HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder()
				.setCategory(category).setVariable(variable).setValue(value);
		return builder.build();
	}

	/**
	 * Logs only when both category and action are set. The label is the sorted list of query
	 * parameter names and the value is collection.total.
	 */
	private static void logCollectionEvent(ShoeboxBaseActivity context,
			PhotoSet collection, String eventCategory, String eventAction) {
		if (eventCategory != null && eventAction != null) {
			List<NameValuePair> queryParams = collection.queryParams;

			List<String> paramList = new ArrayList<String>();
			if (queryParams != null) {
				for (NameValuePair param : queryParams) {
					paramList.add(param.getName());
				}

				// The case-insensitive sort keeps the label stable: names year and Album become
				// [Album, year]; with no query params the label is [].
				Collections.sort(paramList, String.CASE_INSENSITIVE_ORDER);
			}

			String params = paramList.toString();
			if (params == null) {
				params = "none";
			}

			context.logAnalyticsEvent(eventCategory, eventAction, params,
					collection.total);
		}
	}

	/**
	 * Creates the tracker on the first call that succeeds in a non-debuggable build and turns on
	 * automatic activity tracking; debuggable builds get null, which callers must allow for.
	 */
	public static Tracker getAnalyticsTracker(Context context) {
		if (analyticsTracker == null) {
			if (!isDebuggable(context)) {
				try {
					GoogleAnalytics analytics = GoogleAnalytics
							.getInstance(context);
					analyticsTracker = analytics != null ? analytics
							.newTracker("UA-00000000-0") : null;
					if (analyticsTracker != null) {
						analyticsTracker.enableAutoActivityTracking(true);
					}
				} catch (NullPointerException e) {
					AppUtils.logException(e);
				}
			}
		}

		return analyticsTracker;
	}

	/**
	 * Pairs with getAnalyticsName through the analyticsName extra.
	 */
	public static void setAnalyticsName(Intent intent, String analyticsName) {
		intent.putExtra("analyticsName",
				analyticsName);
	}

	/**
	 * Returns the extra set by setAnalyticsName, or defaultValue when it is absent.
	 */
	public static String getAnalyticsName(Intent intent, String defaultValue) {
		String analyticsIntent = intent
				.getStringExtra("analyticsName");
		String analyticsName = analyticsIntent != null ? analyticsIntent
				: defaultValue;

		return analyticsName;
	}

	/**
	 * Stores collection and index in ShoeboxData and passes the index as initialIndex too, so the
	 * single-photo screen opens on the chosen item.
	 */
	public static void openSinglePhotoAt(Context context, String analyticsName,
			PhotoSet collection, int index) {
		ShoeboxData.setSelectedIndex(index);
		ShoeboxData.setCurrentCollection(collection);

		Intent intent = new Intent(context,
				SinglePhotoScreenActivity.class);
		setAnalyticsName(intent, analyticsName);
		Bundle extras = new Bundle();
		extras.putInt("initialIndex", index);
		intent.putExtras(extras);

		if (context instanceof ShoeboxBaseActivity) {
			((ShoeboxBaseActivity) context)
					.startActivityWithSlideLeftAnimation(intent);
		} else {
			context.startActivity(intent);
		}
	}

	public static String getFacebookAppId(Context context) {
		return getStringRes(context, R.string.facebook_app_id);
	}

	/**
	 * Draws the inflated icon layout into a width by height ARGB bitmap and wraps it as a
	 * drawable.
	 */
	public static Drawable createMessengerIcon(Context context, int width, int height) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(
				R.layout.item_fb_messenger_icon, null);
		// Exact measure specs and a layout call at the bitmap size are needed before draw, since a
		// view that was never measured and laid out has no size to draw into.
		layout.measure(View.MeasureSpec.makeMeasureSpec(width,
				View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height,
				View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, width, height);

		canvas.save();
		layout.draw(canvas);
		canvas.restore();

		Drawable messengerIcon = new BitmapDrawable(context.getResources(), bmp);
		return messengerIcon;
	}

	/**
	 * Offset from UTC at the given instant in seconds, daylight time included: 5 hours 30 minutes
	 * ahead gives 19800.
	 */
	static int getTimeZoneOffsetSeconds(long when) {
		TimeZone tz = TimeZone.getDefault();
		return tz.getOffset(when) / 1000;
	}

	// wifi, wimax or ethernet
	public static boolean isWifiNetworkType(int type) {
		boolean isWifiNetworkType = type == ConnectivityManager.TYPE_WIFI
				|| type == ConnectivityManager.TYPE_WIMAX;
		if (!isWifiNetworkType) {
			isWifiNetworkType = type == ConnectivityManager.TYPE_ETHERNET;
		}

		return isWifiNetworkType;
	}

	public static boolean isZero(int type) {
		return type == 0;
	}

}
