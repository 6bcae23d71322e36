package com.milelix.shoebox.sync;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.milelix.shoebox.R;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.sync.PhotoSyncTask.SyncDoneListener;
import com.milelix.shoebox.sync.queue.FileEnumeration;
import com.milelix.shoebox.sync.queue.UploadStatus;
import com.milelix.shoebox.sync.queue.UploadStatusStore;
import com.milelix.shoebox.sync.queue.UploadStatusStore.UploadListener;
import com.milelix.shoebox.sync.queue.UploadStatusStore.UploadState;
import com.milelix.shoebox.sync.receiver.MediaChangeObserver;
import com.milelix.shoebox.sync.upload.UploadManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShoeboxSyncService extends Service {
	/**
	 * Requests made before onServiceConnected are recorded in the pending flags and sent once the
	 * messenger exists.
	 */
	static final class ServiceConnectionImpl implements ServiceConnection {

		Messenger messenger;

		private boolean statusPending;
		private boolean stopPending;
		private boolean syncPrefsPending;
		private boolean foregroundPending;

		private boolean appNotifications;
		private boolean syncNetwork;
		private boolean syncMostlyWifi;
		private boolean syncWifi;
		private boolean videoSync;

		private boolean foreground;
		private Messenger replyTo;

		public ServiceConnectionImpl() {
			this(null);
		}

		public ServiceConnectionImpl(Messenger r) {
			replyTo = r;
		}

		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			messenger = new Messenger(service);
			// Queued requests are replayed in a fixed order: status, stop, prefs, then foreground.
			// Only the latest prefs and foreground values survive, because each call overwrites
			// the fields before queueing.
			if (statusPending) {
				requestStatus();
				statusPending = false;
			}
			if (stopPending) {
				requestStop();
				stopPending = false;
			}
			if(syncPrefsPending) {
				sendSyncPrefs(syncNetwork,syncMostlyWifi,syncWifi,appNotifications,videoSync);
				syncPrefsPending = false;
			}
			if(foregroundPending) {
				sendForegroundPref(foreground);
				foregroundPending = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// replyTo is dropped as well, so requests made after a reconnect carry no reply
			// target.
			messenger = null;
			replyTo = null;

		}

		/**
		 * Sends MESSAGE_START_SYNC, so a status request starts an upload task, or marks a restart
		 * if one is running.
		 */
		public final void requestStatus() {
			if (messenger == null) {
				statusPending = true;
			} else {
				try {
					Message mssg = Message.obtain(null,
							MESSAGE_START_SYNC, 0, 0);
					if (replyTo != null) {
						mssg.replyTo = replyTo;
					}
					messenger.send(mssg);
				} catch (RemoteException e) {
					// ignore
				}
			}
		}

		/**
		 * Sends MESSAGE_REGISTER_REPLY_TO with replyTo, which adds it to the handler's progress
		 * targets. Nothing in this method unregisters it.
		 */
		public final void requestStop() {
			if (messenger == null) {
				stopPending = true;
			} else {
				try {
					Message mssg = Message.obtain(null,
							MESSAGE_REGISTER_REPLY_TO, 0, 0);
					if (replyTo != null) {
						mssg.replyTo = replyTo;
					}
					messenger.send(mssg);
				} catch (RemoteException e) {
					// ignore
				}
			}
		}

		public final void sendSyncPrefs(boolean nw,boolean ds, boolean wf,boolean app,boolean vs) {
			appNotifications = app;
			syncNetwork = nw;
			syncMostlyWifi = ds;
			syncWifi = wf;
			videoSync = vs;

			if (messenger == null) {
				syncPrefsPending = true;
			} else {
				try {
					Message mssg = Message.obtain(null,
							MESSAGE_UPDATE_SYNC_PREFS, 0, 0);
					Bundle data = new Bundle();
					data.putBoolean("syncNetwork", syncNetwork);
					data.putBoolean("syncMostlyWifi", syncMostlyWifi);
					data.putBoolean("syncWifi", syncWifi);
					data.putBoolean("appNotifications", appNotifications);
					data.putBoolean("videoSync", videoSync);

					mssg.setData(data);
					messenger.send(mssg);
				} catch (RemoteException e) {
					// ignore
				}
			}
		}

		public final void sendForegroundPref(boolean fg) {
			foreground = fg;
			if(messenger == null) {
				foregroundPending = true;
			} else {
				try {
					Message mssg = Message.obtain(null,
							MESSAGE_FOREGROUND_PREF, (foreground?1:0), 0);
					messenger.send(mssg);
				} catch (RemoteException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Handles service messages and receives upload progress. It registers with UploadStatusStore when
	 * constructed and forwards each update to registered targets and to the notification.
	 */
	static final class SyncMessageHandler extends Handler implements
			UploadListener {

		private String currentPhotoPath;
		private long currentSentBytes;
		private long currentTotalBytes;

		private int syncedPhotoCount;
		private int syncedVideoCount;
		private int fullSizePendingCount;

		private Service service;
		private List<Messenger> replyTargets;
		private int[] statusValues;
		private Bundle stateBundle;

		public SyncMessageHandler(final Service svc) {
			super();
			service = svc;
			replyTargets = new CopyOnWriteArrayList<>();
			statusValues = new int[5];
			stateBundle = new Bundle();

			UploadStatusStore.addListener(this);
		}

		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_REGISTER_REPLY_TO: {
				replyTargets.add(msg.replyTo);

				// A new target gets fresh status. The stored upload status is reset when no task
				// is running; otherwise the running task reloads its own.
				if (syncTask == null || syncTask.isCancelled() || syncTask.isDone()) {
					PhotoSyncTask.resetUploadStatus(this.service);
				} else {
					syncTask.reloadStatus();
				}

				break;
			}
			case MESSAGE_UNREGISTER_REPLY_TO:

				// Messenger equality follows its binder, so this removes one earlier registration
				// of the same target. Each duplicate registration needs its own unregister.
				replyTargets.remove(msg.replyTo);
				break;

			case MESSAGE_START_SYNC:
				startUploadTask(service);
				break;

			case MESSAGE_STOP_SYNC: {
				if (syncTask != null && !syncTask.isCancelled() && !syncTask.isDone()) {
					if (syncTask.worker != null) {
						// The stopped flag is set whether or not the unregister below succeeds. An
						// unregistered receiver makes unregisterReceiver throw
						// IllegalArgumentException.
						syncTask.worker.cancelled = true;
						if (syncTask.context != null) {
							try {
								syncTask.context.unregisterReceiver(syncTask.worker);
							} catch (IllegalArgumentException e) {
								// receiver was not registered
							}
						}
					}
					AppUtils.cancelNotification(service, 1);
				}
				break;
			}

			case MESSAGE_UPDATE_SYNC_PREFS:
				Bundle data = msg.getData();

				boolean syncNetwork = data.getBoolean("syncNetwork");
				// Allowing any network implies the data saver flag too.
				boolean syncMostlyWifi = syncNetwork
						|| data.getBoolean("syncMostlyWifi");
				boolean syncWifi = data.getBoolean("syncWifi");
				boolean appNotifications = data.getBoolean("appNotifications");
				boolean videoEnabled = data.getBoolean("videoSync");

				if (syncTask != null && !syncTask.isCancelled() && !syncTask.isDone()) {
					if (syncTask.worker != null) {
						syncTask.worker.syncMostlyWifi = syncMostlyWifi;
						syncTask.worker.syncOverNetwork = syncNetwork;
						syncTask.worker.syncOverWifiOnly = syncWifi;
						syncTask.worker.storageMounted = videoEnabled;
					}
					syncTask.storageMounted = videoEnabled;
				}

				// This flag gates every progress notification in onProgress. onCreate seeds it
				// from the stored notification setting.
				syncEnabled = appNotifications;

				break;

			case MESSAGE_FOREGROUND_PREF:

				// Any arg1 other than 1 counts as background.
				boolean foreground = (msg.arg1 == 1);

				final SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(service);
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("pref_key_app_foreground", foreground);
				editor.apply();

				// Changes to the shared preference do not trigger notification
				// updates in the upload service, so we do it manually

				boolean removeNotification = true;
				if (syncTask != null && !syncTask.isCancelled() && !syncTask.isDone()) {
					syncTask.reloadStatus();

					UploadStatus status = null;
					if (syncTask.worker != null) {
						status = UploadStatusStore.getProgress(syncTask.worker.uploadStatusPrefs);
					}

					if (status != null) {
						UploadState state = UploadState
								.fromCode(status.state);

						// Remove the notification if the state is a temporary
						// pause state
						switch (state) {
						case LOADING_PHOTOS:
						case LOADING_VIDEOS:
						case UPLOADING_PHOTOS:
						case UPLOADING_PREVIEWS:
						case UPLOADING_VIDEOS:
						case STOPPED_BATTERY:
						case STOPPED_COVERAGE:
							// Active upload and temporary pause states keep the notification. Any
							// other state, or no running task, clears it below.
							removeNotification = false;
							break;
						default:

							break;
						}
					}
				}



				// Save date of latest app start, every time foreground
				// preference is set to true.
				if(foreground) {
					// Feeds the 10-day check for coverage and Wi-Fi stops in onProgress.
					AppUtils.setLastAppStartDate(service, System.currentTimeMillis());
				}

				if(removeNotification) {
					AppUtils.cancelNotification(service, 1);
				}


				break;
			case MESSAGE_START_EXPORT:
				UploadManager.startExport(service, msg.replyTo,
						msg.getData().getString("exportFilePath"), msg.arg1 == 1);
				break;
			case MESSAGE_CANCEL_EXPORT:
				UploadManager.cancelExport();
				break;
			case MESSAGE_UNREGISTER_EXPORT:
				UploadManager.removeClient(msg.replyTo);
				break;
			default:
				super.handleMessage(msg);
			}
		}

		@Override
		public final void onProgress(final UploadStatus status) {

			// Receivers read this array by position: state code, photo count, new item count,
			// video count, preview count.
			statusValues[0] = status.state;
			statusValues[1] = status.total;
			statusValues[2] = status.sent;
			statusValues[3] = status.pending;
			statusValues[4] = status.errors;

			currentPhotoPath = status.fileUrl;
			currentSentBytes = status.photoSent;
			currentTotalBytes = status.photoTotal;

			syncedPhotoCount = status.syncedPhotoCount;
			syncedVideoCount = status.syncedVideoCount;
			fullSizePendingCount = status.wifi;

			// One Bundle is shared by every message sent here. It is cleared first so keys from an
			// earlier update never linger. The lock keeps concurrent onProgress calls from
			// interleaving the rebuild and the sends.
			synchronized (stateBundle) {
				stateBundle.clear();
				stateBundle
						.putIntArray("com.milelix.shoebox.UploadStatusData", statusValues);
				stateBundle.putLong("com.milelix.shoebox.CurrentPhotoSentBytes",
						currentSentBytes);
				stateBundle.putLong("com.milelix.shoebox.CurrentPhotoTotalBytes",
						currentTotalBytes);
				stateBundle.putString("com.milelix.shoebox.CurrentPhotoPath",
						currentPhotoPath);

				stateBundle.putInt("com.milelix.shoebox.FullSizePendingCount",
						fullSizePendingCount);
				stateBundle.putInt("com.milelix.shoebox.SyncedPhotoCount",
						syncedPhotoCount);
				stateBundle.putInt("com.milelix.shoebox.SyncedVideoCount",
						syncedVideoCount);

				for (Messenger t : replyTargets) {
					// A fresh Message per target, because a Message that has been sent cannot be
					// reused.
					Message mssg = Message.obtain();
					mssg.what = MESSAGE_NOTIFY_PROGRESS;
					mssg.setData(stateBundle);
					try {
						t.send(mssg);
					} catch (RemoteException e) {
						// ignore
					}
				}
			}

			// Remove notifications if the sync has been stopped.
			boolean stoppedSync = syncTask != null && syncTask.isCancelled();

			if(stoppedSync) {
				AppUtils.cancelNotification(service, 1);
			}

			// If notifications are enabled and sync has not been stopped
			// by the user, check the status and show a notification.
			// otherwise remove the upload progress notification.
			boolean showNotification = false;
			if(syncEnabled && !stoppedSync) {
				final boolean foreground = isAppForeground(service);

				boolean syncNetworking = syncTask != null && syncTask.storageMounted;

				switch (UploadState.fromCode(status.state)) {
				// Upload states that should be reported regardless of app state
				case UPLOADING_PHOTOS:
				case UPLOADING_PREVIEWS:
				case STOPPED_BATTERY:
					showNotification = true;
					break;

				case UPLOADING_VIDEOS:
				case STOPPED_POWER:
				case STOPPED_STORAGE:
					// Only report when video sync is enabled
					showNotification = syncNetworking;
					break;

				case STOPPED_COVERAGE:
				case STOPPED_WIFI:
					// Only show if the app has not been started for 10 days.
					long nowTime = System.currentTimeMillis();
					long appStartTime = AppUtils
							.getLastAppStartDate(service);
					// 10 × 24 × 3600 × 1000 = 864,000,000 ms. The first factors are long, so the
					// product is computed in long. The start date is refreshed whenever the
					// foreground flag is set to true.
					boolean firstRun10Days = nowTime - appStartTime > 10L * 24L * 3600L * 1000;
					showNotification = firstRun10Days && !foreground;
					break;

				case STOPPED_VIDEO_TIME:
					showNotification = syncNetworking && !foreground;
					break;

				case DONE_NEW_PHOTOS:
				case DONE_NEW_PREVIEWS:
					showNotification = status.sent >= 10;
					break;
				case DONE_NEW_VIDEOS:
					showNotification = syncNetworking && status.sent >= 10;
					break;
				case TRANSCODING_VIDEOS:
					/*
					 * Only show notifications if:
					 * -video sync is enabled, and
					 * -the app is in the background, or what's being
					 * uploaded is not just a video preview (currentSentBytes
					 * > 0).
					 */
					showNotification = syncNetworking && (!foreground || status.photoSent > 0);
					break;
				default:
					break;

				}
			}

			if (showNotification) {
				final int smallIconId = Build.VERSION.SDK_INT >= 21 ? R.drawable.ic_notification_small_lollipop
						: R.drawable.ic_notification_small;

				Bitmap largeIcon = UploadStatusStore.getNotificationIcon(service, status);

				String title = UploadStatusStore.getStatusTitle(service, status);
				String text = UploadStatusStore.getStatusMessage(service, status);
				int progressPercent = UploadStatusStore
						.getProgressPercent(status);
				Bundle progressData = UploadStatusStore.toBundle(status);

				Notification notification = AppUtils.buildNotification(
						service, smallIconId, largeIcon,
						title, text, progressPercent,
						progressData);

				// The cases below are ordinals of UploadState
				if (!foregroundActive) {
					boolean goForeground = false;
					// States are matched by ordinal, not by name, so reordering or inserting
					// UploadState constants changes which states start foreground mode. Here
					// ordinals 3 to 6 start it.
					switch (UploadState.fromCode(status.state).ordinal()) {
					case 3:
					case 4:
					case 5:
					case 6:
						goForeground = true;
						break;
					default:
						break;
					}
					if (goForeground) {
						// Uses notification id 1, the same id every cancelNotification call in
						// this file uses, so cancelling id 1 also removes the foreground
						// notification.
						service.startForeground(1, notification);
						foregroundActive = true;
					}
				} else {
					boolean stopForeground = true;
					// Once in foreground, ordinals 1 to 6 keep it, so 1 and 2 can hold foreground
					// mode but never start it. Any other state that is shown drops foreground and
					// removes its notification.
					switch (UploadState.fromCode(status.state).ordinal()) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						stopForeground = false;
						break;
					default:
						break;
					}
					if (stopForeground) {
						service.stopForeground(true);
						foregroundActive = false;
					}
				}

			} else {
				if (foregroundActive) {
					service.stopForeground(true);
					foregroundActive = false;
				}

				UploadState state = UploadState
						.fromCode(status.state);
				// The cases below are ordinals of UploadState
				switch (state.ordinal()) {
				// These cases are UploadState ordinals, and 7, 8 and 9 fall through: with 10 or
				// more new items the notification is left alone; with fewer it is cancelled, as
				// for 14, 16 and 17.
				case 7:
				case 8:
				case 9:
					if (status.sent >= 10) {
						break;
						}
				case 14:
				case 16:
				case 17:
					AppUtils.cancelNotification(service, 1);
				default:
					break;
				}
			}

		}

	}

	static final int MESSAGE_REGISTER_REPLY_TO = 0;
	static final int MESSAGE_UNREGISTER_REPLY_TO = 1;
	static final int MESSAGE_START_SYNC = 2;
	static final int MESSAGE_STOP_SYNC = 3;
	static final int MESSAGE_NOTIFY_PROGRESS = 4;
	static final int MESSAGE_UPDATE_SYNC_PREFS = 5;
	static final int MESSAGE_FOREGROUND_PREF = 6;
	// Export requests; the export's own status goes to its clients as what 102.
	static final int MESSAGE_START_EXPORT = 100;
	static final int MESSAGE_CANCEL_EXPORT = 101;
	static final int MESSAGE_UNREGISTER_EXPORT = 103;

	private static boolean syncEnabled;

	/** Upload task */
	private static PhotoSyncTask syncTask;
	private static SyncDoneListener syncCallback;
	private static boolean restartPending;
	private static boolean foregroundActive;

	/** Observes media store changes */
	private MediaChangeObserver mediaObserver;

	private Messenger messenger;

	private SyncMessageHandler syncHandler;

	public ShoeboxSyncService() {
		 mediaObserver = new MediaChangeObserver(this);
		 messenger = new Messenger(syncHandler = new SyncMessageHandler(this));
		 // syncCallback is static and is replaced by each new service instance.
		 syncCallback = new SyncDoneListener() {
			@Override
			public final void onSyncDone(Context context) {
				if (restartPending) {
					restartPending = false;
					context.startService(new Intent(context,ShoeboxSyncService.class));
				}
			}
		};
	}

	/**
	 * Reset sync preferences and clear any cached data.
	 *
	 * @param context Context
	 */
	public static void clearAccount(final Context context) {
		PhotoSyncTask.clearTranscodeFailures(context);

		String email = getAccountEmail(context);
		if (email != null) {
			// This prefs name must match the one in removeBlacklistEntry and isBlacklisted. The
			// suffix comes from the account email's bytes, so each account has its own blacklist
			// file.
			String mssgKey = "com.milelix.shoeboxvideoBlacklist" + AppUtils.md5Hex(email.getBytes());
			SharedPreferences blskPrefs = context.getSharedPreferences(mssgKey,AppUtils.getPreferencesMode());
			SharedPreferences.Editor editor = blskPrefs.edit();
			editor.clear();
			editor.apply();
		}

		email = getAccountEmail(context);
		if (email != null) {
			PhotoSyncTask.clearImportComplete(context, email);
		}

		// stopSyncTask does nothing when no account email is found.
		stopSyncTask(context);

		AppUtils.resetLaunchCount(context);

		AppUtils.clearSyncCache(context);
		AppUtils.setLockscreenPhotos(context, false);
		AppUtils.setVideoBeta(context, false);

		SharedPreferences prefs = context.getSharedPreferences("com.milelix.shoeboxsyncPrefs", AppUtils.getPreferencesMode());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_ACCOUNT_EMAIL, null);
		editor.putString(PREF_ACCOUNT_TOKEN, null);
		editor.apply();

        ShoeboxData.setHasPendingUpload(false);
	}

	public static void restartSync(final Context context) {
		stopSyncTask(context);
	}

	/**
	 * Returns null for null input. Otherwise it returns the decimal hashCode of message + "cache",
	 * which may be negative and so start with '-'.
	 */
	public static String hashForCache(String message) {
		String cacheKeyString = null;
		if (message != null) {

			String cacheKey = message + "cache";

			cacheKeyString = String.valueOf(cacheKey.hashCode());
		}
		return cacheKeyString;
	}

	private static final String PREF_ACCOUNT_EMAIL = "pref_key_user_email";

	private static final String PREF_ACCOUNT_TOKEN = "pref_key_user_token";

	public static String getAccountEmail(final Context ctx) {
		return SyncAccountStore.getUserEmail(ctx);
	}

	public static String getAccountToken(final Context ctx) {
		return SyncAccountStore.getUserToken(ctx);
	}

	public static void markFilenameSent(final Context ctx, String videoId) {
		String email = getAccountEmail(ctx);
		if (email != null) {
			PhotoSyncTask.markFilenameSent(ctx, email, videoId);
		}
	}

    public static void markFilenameScreenSent(final Context ctx, String videoId) {
        String email = getAccountEmail(ctx);
        if (email != null) {
            PhotoSyncTask.markFilenameScreenSent(ctx, email, videoId);
        }
    }

	/**
	 * Returns true whenever an account email exists, whether or not videoId had an entry.
	 */
	public static boolean removeBlacklistEntry(final Context ctx, String videoId) {
		String email = getAccountEmail(ctx);
		if (email != null) {
			String mssgKey = "com.milelix.shoeboxvideoBlacklist" + AppUtils.md5Hex(email.getBytes());
			SharedPreferences blskPrefs = ctx.getSharedPreferences(mssgKey,AppUtils.getPreferencesMode());

			SharedPreferences.Editor editor = blskPrefs.edit();
			editor.remove(videoId);
			editor.apply();

			PhotoSyncTask.clearSentFilename(ctx, email, videoId);
			return true;
		}
		return false;
	}

	public static boolean isBlacklisted(final Context ctx, String videoId) {
		String email = getAccountEmail(ctx);
		if (email != null) {
			String mssgKey = "com.milelix.shoeboxvideoBlacklist" + AppUtils.md5Hex(email.getBytes());
			SharedPreferences blskPrefs = ctx.getSharedPreferences(mssgKey,AppUtils.getPreferencesMode());

			return blskPrefs.getBoolean(videoId, false);
		}
		return false;
	}

	public static String getFilePathForKey(final Context ctx, String videoId) {
		String email = getAccountEmail(ctx);
		if (email != null) {
			String mssgKey = "com.milelix.shoeboxvideoKeyToFilePath" + AppUtils.md5Hex(email.getBytes());
			SharedPreferences blskPrefs = ctx.getSharedPreferences(mssgKey,AppUtils.getPreferencesMode());
			return blskPrefs.getString(videoId, null);
		}
		return null;
	}

	public static boolean isNotificationsEnabled(final Context context) {
		// Check if notifications are enabled
		return SyncAccountStore.isNotificationsEnabled(context);
	}

	public static void completeInitialSync(final Context ctx) {
		String email = getAccountEmail(ctx);
		if (email != null) {
			PhotoSyncTask.markImportComplete(ctx, email);
		}
	}

	public static boolean isSyncRunning(final Context ctx) {
		String email = getAccountEmail(ctx);
		if (email != null) {
			return PhotoSyncTask.isImportComplete(ctx, email);
		} else {
			return false;
		}
	}

	public static boolean isKeyKnown(final Context ctx, String s3key) {
		return PhotoSyncTask.isTranscodeFailed(ctx, s3key);
	}

	public static boolean hasBlacklistEntry(final Context ctx, String filepath) {
		String email = getAccountEmail(ctx);
		if (email != null) {
			return PhotoSyncTask.isFilenameSent(ctx, email, filepath);
		}
		return false;
	}

	public static void clearTranscodeFailure(final Context ctx, String s3key) {
		if (PhotoSyncTask.isTranscodeFailed(ctx, s3key)) {
			PhotoSyncTask.clearTranscodeFailure(ctx, s3key);
		}
	}

	public static void cancelUploadNotification(final Context ctx) {
		final SharedPreferences syncPrefs = PhotoSyncTask
				.getSyncFoldersPrefs(ctx);
		FileEnumeration.addDefaultKeys(syncPrefs);
	}

	public static SharedPreferences getSyncPreferences(final Context ctx) {
		return PhotoSyncTask.getSyncFoldersPrefs(ctx);
	}

	public static String[] getSyncStatusPaths(final Context ctx) {
		return PhotoSyncTask.getSyncFolders(ctx);
	}

	/**
	 * Preferences are sent right after binding and are queued in the connection until
	 * onServiceConnected. The second and third arguments reach the handler as syncMostlyWifi and
	 * syncWifi.
	 */
	public static ServiceConnection bindSyncPrefs(final Context ctx,boolean sNetwork,boolean sWifi,boolean sPower,boolean appNotifications, boolean videoSync) {
		ServiceConnectionImpl scimpl = new ServiceConnectionImpl();
		ctx.bindService(new Intent(ctx, ShoeboxSyncService.class), scimpl,
				Context.BIND_AUTO_CREATE);
		scimpl.sendSyncPrefs(sNetwork,sWifi,sPower, appNotifications,videoSync);
		return scimpl;
	}

	public static void sendSyncPrefs(ServiceConnection conn,boolean sNetwork, boolean sWifi,
			boolean sPower,boolean appNotifications,boolean videoSync) {
		((ServiceConnectionImpl) conn).sendSyncPrefs(sNetwork,sWifi,sPower,appNotifications,videoSync);
	}

	public static ServiceConnection bindAndRequestStatus(final Context ctx) {
		ServiceConnectionImpl scimpl = new ServiceConnectionImpl();
		ctx.bindService(new Intent(ctx, ShoeboxSyncService.class), scimpl,
				Context.BIND_AUTO_CREATE);
		// Only the foreground flag, set to true, is sent on this connection.
		scimpl.sendForegroundPref(true);
		return scimpl;
	}

	public static void sendForegroundPref(ServiceConnection conn, boolean fg) {
		((ServiceConnectionImpl) conn).sendForegroundPref(fg);

	}

	public static boolean isAppForeground(final Context ctx) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean foreground = prefs.getBoolean("pref_key_app_foreground", false);
		return foreground;
	}

	public static ServiceConnection bindIfAccountSet(final Context ctx) {
		final String email = getAccountEmail(ctx);
		final String token = getAccountToken(ctx);
		// Returns null without binding when the account is incomplete, so callers must check for
		// null before unbinding.
		if (email == null || token == null) {
			return null;
		}

		ServiceConnectionImpl scimpl = new ServiceConnectionImpl();
		ctx.bindService(new Intent(ctx, ShoeboxSyncService.class), scimpl,
				Context.BIND_AUTO_CREATE);
		requestStatus(scimpl);
		return scimpl;

	}

	public static void requestStatus(ServiceConnection sconn) {
		if (sconn instanceof ServiceConnectionImpl) {
			((ServiceConnectionImpl) sconn).requestStatus();
		}
	}

	public static ServiceConnection bindWithReplyTo(final Context ctx, Messenger replyHandler) {
		// The reply messenger is registered through requestStop, which sends
		// MESSAGE_REGISTER_REPLY_TO.
		ServiceConnectionImpl scimpl = new ServiceConnectionImpl(replyHandler);
		ctx.bindService(new Intent(ctx, ShoeboxSyncService.class), scimpl, Context.BIND_AUTO_CREATE);
		scimpl.requestStop();
		return scimpl;
	}

	/**
	 * Sends MESSAGE_UNREGISTER_REPLY_TO only when already connected; otherwise nothing is sent or
	 * queued.
	 */
	public static void requestStop(ServiceConnection sconn) {
		if (sconn instanceof ServiceConnectionImpl) {
			ServiceConnectionImpl scimpl = ((ServiceConnectionImpl) sconn);
			if (scimpl.messenger != null) {
				try {
					Message mssg = Message.obtain(null,
							MESSAGE_UNREGISTER_REPLY_TO, 0, 0);
					if (scimpl.replyTo != null) {
						mssg.replyTo = scimpl.replyTo;
					}
					scimpl.messenger.send(mssg);
				} catch (RemoteException e) {
					// ignore
				}
			}
		}

	}

	/**
	 * Connection of an export client: its requests carry the client's Messenger as replyTo, and
	 * those made before onServiceConnected are sent once connected.
	 */
	static final class ExportConnection implements ServiceConnection {
		private Messenger messenger;
		private final Messenger client;
		private final ArrayList<Message> pending = new ArrayList<>();

		ExportConnection(Messenger client) {
			this.client = client;
		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			messenger = new Messenger(service);
			for (Message msg : pending) {
				send(msg);
			}
			pending.clear();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			messenger = null;
		}

		final void send(Message msg) {
			msg.replyTo = client;
			if (messenger == null) {
				pending.add(msg);
				return;
			}
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				// ignore
			}
		}
	}

	public static ServiceConnection bindExportService(final Context ctx, Messenger replyHandler) {
		ExportConnection conn = new ExportConnection(replyHandler);
		ctx.bindService(new Intent(ctx, ShoeboxSyncService.class), conn, Context.BIND_AUTO_CREATE);
		return conn;
	}

	public static void startExport(ServiceConnection conn, String exportFilePath, boolean force) {
		Message msg = Message.obtain(null, MESSAGE_START_EXPORT, force ? 1 : 0, 0);
		msg.getData().putString("exportFilePath", exportFilePath);
		((ExportConnection) conn).send(msg);
	}

	public static void unregisterExportClient(final Context context, ServiceConnection conn) {
		((ExportConnection) conn).send(Message.obtain(null, MESSAGE_UNREGISTER_EXPORT));
	}

	public static void cancelExport(final Context context, ServiceConnection conn) {
		((ExportConnection) conn).send(Message.obtain(null, MESSAGE_CANCEL_EXPORT));
	}

	public static void cancelSync(final Context context, ServiceConnection conn) {
		// Cancel the notification manually
		AppUtils.cancelNotification(context, 1);

		// The notification is cancelled above even when not connected. The stop message is sent
		// only if a messenger exists.
		if (conn instanceof ServiceConnectionImpl) {
			ServiceConnectionImpl scimpl = ((ServiceConnectionImpl) conn);
			if (scimpl.messenger != null) {
				try {
					Message msg = Message.obtain(null, MESSAGE_STOP_SYNC, 0, 0);
					scimpl.messenger.send(msg);
				} catch (RemoteException e) {
				}
			}
		}
	}

	private static void startUploadTask(final Context context) {
		// Don't kick off a sync request if one is active
		if (syncTask != null && !syncTask.isDone() && !syncTask.isCancelled()) {
			restartPending = true;
			return;
		}

		final String emailAddress = SyncAccountStore.getUserEmail(context);
		final String mEmailToken = SyncAccountStore.getUserToken(context);

		// Don't kick off sync request if there's no email address
		// and/or
		// email token.
		if (emailAddress == null || mEmailToken == null) {
			// Returns without setting restartPending or touching notifications when no account is
			// stored.
			return;
		}

		// Cancel existing notifications
		AppUtils.cancelNotification(context, 1);

		syncTask = PhotoSyncTask.create(context,syncCallback,emailAddress, mEmailToken);
		new Thread(syncTask).start();

	}

	// Service implementation
	@Override
	public void onCreate() {
		super.onCreate();

		syncEnabled = SyncAccountStore.isNotificationsEnabled(this);

		getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false,mediaObserver);
		getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, false,mediaObserver);

		getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false,mediaObserver);
		getContentResolver().registerContentObserver(MediaStore.Video.Media.INTERNAL_CONTENT_URI, false,mediaObserver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		UploadStatusStore.removeListener(syncHandler);
		// Unregisters the observer, then unbinds and releases the connection it holds.
		if (mediaObserver != null) {
			getContentResolver().unregisterContentObserver(mediaObserver);
			if (mediaObserver.serviceConnection != null) {
				mediaObserver.context.unbindService(mediaObserver.serviceConnection);
				mediaObserver.serviceConnection = null;
			}
			mediaObserver = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startUploadTask(this);
		// With START_STICKY the system may recreate the service with a null intent; the intent is
		// never read here.
		return START_STICKY;
	}

	/**
	 * Set the user account
	 */
	public static void saveAccount(final Context context, final String email,
			String token) {
		// A null email or token leaves the stored account unchanged; clearAccount is what removes
		// it.
		if (email == null || token == null) {
			return;
		}

		final SharedPreferences prefs = context.getSharedPreferences("com.milelix.shoeboxsyncPrefs",AppUtils.getPreferencesMode());

		final SharedPreferences.Editor editor = prefs.edit();

		final String savedEmail = prefs.getString(PREF_ACCOUNT_EMAIL, null);
		final String savedToken = prefs.getString(PREF_ACCOUNT_TOKEN, null);

		// Only write the account if it differs from the one saved
		if (!email.equals(savedEmail) || !token.equals(savedToken)) {
			editor.putString(PREF_ACCOUNT_EMAIL, email);
			editor.putString(PREF_ACCOUNT_TOKEN, token);

			editor.apply();
		}
	}

	public static boolean hasAccount(final Context context) {
		final String email = getAccountEmail(context);
		final String token = getAccountToken(context);
		return email != null && token != null;
	}

	public static void setNotificationsEnabled(final Context context,
			final boolean enabled) {
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.milelix.shoeboxsyncPrefs", AppUtils.getPreferencesMode());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_key_notifications", enabled);
		editor.apply();
	}

	private static void stopSyncTask(final Context context) {
		String email = getAccountEmail(context);
		if (email != null) {
			PhotoSyncTask.resetPhotoUploadStatus(context, email);
		}
	}

}
