/*
 * Posts or removes a single ongoing notification (id 2) whose custom view carries previous, next,
 * play/pause, close and content buttons, each wired to a broadcast that carries an integer action
 * code. A receiver instance is registered with its intentFilter. While active is true, it turns
 * those broadcasts and the system screen on/off broadcasts into action codes. It then calls the
 * matching method on every listener in its set. The static show method needs no instance; it
 * shares only the broadcast action string and the action codes with the receiver side.
 */
package com.milelix.shoebox.chromecast.controller;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.RemoteViews;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxActivity;

import java.util.HashSet;

/**
 * Shows the chromecast notification and passes its
 * button clicks and screen on/off events to the
 * registered listeners.
 */
public class NotificationReceiver extends BroadcastReceiver {

	private static final String TAG = "b";

	private static final String NOTIFICATION_INTENT_ACTION_KEY = "action";
	/**
	 * Used both as the action of every button broadcast and in intentFilter, so the two must stay
	 * identical for clicks to arrive.
	 */
	static final String NOTIFICATION_INTENT_ACTION = "com.milelix.shoebox.NotificationBroadcastReceiver";

	/**
	 * Codes travel as an int extra and also serve as PendingIntent request codes; ACTION_NONE is
	 * the fallback when the extra is absent.
	 */
	static final int ACTION_NONE = -1;
	static final int ACTION_CONTENT = 1;
	static final int ACTION_PREVIOUS = 2;
	static final int ACTION_NEXT = 3;
	static final int ACTION_TOGGLE = 4;
	static final int ACTION_REMOTE_CLOSE = 5;
	static final int ACTION_DISCONNECT = 6;
	static final int ACTION_SCREEN_ON = 7;
	static final int ACTION_SCREEN_OFF = 8;

	public Context context;

	/**
	 * onReceive drops every broadcast until this is set to true.
	 */
	public boolean active;

	/**
	 * Iterated under the instance lock in dispatchAction.
	 */
	public HashSet<NotificationActions> listeners;

	/**
	 * Matches the notification broadcast plus screen off and screen on, for use when registering
	 * this receiver.
	 */
	public IntentFilter intentFilter;

	public NotificationReceiver(Context context)
	{
		this.context = context;

		this.intentFilter = new IntentFilter(NotificationReceiver.NOTIFICATION_INTENT_ACTION);
		this.intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		this.intentFilter.addAction(Intent.ACTION_SCREEN_ON);

		listeners = new HashSet<NotificationActions>();
	}

	public interface NotificationActions {
		void onNext();
		void onPrevious();
		void onPlayPause();
		void onClose();
		void onDisconnect();
		void onScreenOn();
		void onScreenOff();
	}

	/**
	 * With visible false it only cancels the notification. A null largeBitmap falls back to the
	 * chromecast-off drawable. isApproved decides whether the transport buttons are shown and
	 * wired.
	 */
	public static void show(Context ctx, boolean visible, String packageName, Bitmap largeBitmap, String text, String subtext, boolean isApproved, boolean isMediaPlaying)
	{
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		if (visible)
		{
			if (largeBitmap == null)
			{
				largeBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_chromecast_off);
			}

			// Select small icon
			int notificationIcon = (Build.VERSION.SDK_INT >= 21) ? R.drawable.ic_notification_small_lollipop :
																	R.drawable.ic_notification_small;

			// Build the notification
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(notificationIcon);
			mBuilder.setLargeIcon(largeBitmap);
			mBuilder = mBuilder.setContentTitle(text).setContentText(subtext);

			// Ongoing: the user cannot swipe it away; it stays until cancel(2) below removes it.
			mBuilder.setOngoing(true);
			mBuilder = mBuilder.setWhen(System.currentTimeMillis());

			// Build trampoline click intent
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
			stackBuilder.addParentStack(ShoeboxActivity.class);

			Intent intent = new Intent(ctx, ShoeboxActivity.class);
			intent.putExtra("chromecastView", true);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			stackBuilder.addNextIntent(intent);

			// Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one
			// PendingIntent, refreshing its extras rather than creating another.
			PendingIntent trampolineIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(trampolineIntent);

			// Build remote view
			RemoteViews remoteView = new RemoteViews(packageName, R.layout.item_chromecast_notification);
			remoteView.setImageViewBitmap(R.id.notificationImage, largeBitmap);
			remoteView.setTextViewText(R.id.notificationTitle, text);
			remoteView.setTextViewText(R.id.notificationText, subtext);

			// Update remote view
			int playPauseId = isMediaPlaying ? R.drawable.chromecast_button_pause_light :
												R.drawable.chromecast_button_play_light;

			remoteView.setImageViewResource(R.id.notificationRemotePlayPauseBtn, playPauseId);
			// GONE removes the button from the layout; when not approved these buttons also get no
			// click intent below.
			remoteView.setViewVisibility(R.id.notificationRemotePlayPauseBtn, isApproved? View.VISIBLE : View.GONE);
			remoteView.setViewVisibility(R.id.notificationRemotePrevBtn, isApproved? View.VISIBLE : View.GONE);
			remoteView.setViewVisibility(R.id.notificationRemoteNextBtn, isApproved? View.VISIBLE : View.GONE);

			if (isApproved) {
				remoteView.setOnClickPendingIntent(R.id.notificationRemotePrevBtn, buildActionIntent(ctx, NotificationReceiver.ACTION_PREVIOUS));
				remoteView.setOnClickPendingIntent(R.id.notificationRemoteNextBtn, buildActionIntent(ctx, NotificationReceiver.ACTION_NEXT));
				remoteView.setOnClickPendingIntent(R.id.notificationRemotePlayPauseBtn, buildActionIntent(ctx, NotificationReceiver.ACTION_TOGGLE));
			}

			// Close and the content area are wired whatever isApproved is.
			remoteView.setOnClickPendingIntent(R.id.notificationRemoteCloseBtn, buildActionIntent(ctx, NotificationReceiver.ACTION_REMOTE_CLOSE));
			remoteView.setOnClickPendingIntent(R.id.notificationRemoteControl, buildActionIntent(ctx, NotificationReceiver.ACTION_CONTENT));

			// Apply remote view
			mBuilder.setContent(remoteView);

			// Show notification
			nm.notify(2, mBuilder.build());
		}
		else
		{
			// Same id as notify above, so this removes exactly that notification.
			nm.cancel(2);
		}
	}

	private static PendingIntent buildActionIntent(Context ctx, int action)
	{
		Intent triggerIntent = new Intent(NotificationReceiver.NOTIFICATION_INTENT_ACTION);
		triggerIntent.putExtra(NotificationReceiver.NOTIFICATION_INTENT_ACTION_KEY, action);

		// The action code doubles as the request code because intents that differ only in extras
		// count as equal for PendingIntent lookup. For example, PREVIOUS (2) and NEXT (3) get
		// separate PendingIntents. With one shared code, the second call would return the first
		// one and its extra. Flags 0 returns an existing match unchanged.
		PendingIntent retval = PendingIntent.getBroadcast(ctx, action, triggerIntent, 0);

		return retval;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {

		if (!active) {
			return;
		}

		String action = intent.getAction();

		if (NOTIFICATION_INTENT_ACTION.equals(action)) {
			// A missing extra yields ACTION_NONE (-1), which matches no case below.
			int clickedAction = intent.getIntExtra(NOTIFICATION_INTENT_ACTION_KEY, ACTION_NONE);
			dispatchAction(clickedAction);
		} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			dispatchAction(ACTION_SCREEN_ON);
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			dispatchAction(ACTION_SCREEN_OFF);
		}
	}

	private void dispatchAction(int action) {

		// Holds the instance lock for the whole pass over listeners.
		synchronized (this) {

			for (NotificationActions listener : listeners) {

				// Each listener is called in its own try, so an exception from one still lets the
				// rest be called.
				try {

					// ACTION_CONTENT and ACTION_NONE have no case here and reach no callback.
					switch(action) {

						case ACTION_PREVIOUS: {
							listener.onPrevious();
							break;
						}

						case ACTION_NEXT: {
							listener.onNext();
							break;
						}

						case ACTION_TOGGLE: {
							listener.onPlayPause();
							break;
						}

						case ACTION_REMOTE_CLOSE: {
							listener.onClose();
							break;
						}

						case ACTION_DISCONNECT: {
							listener.onDisconnect();
							break;
						}

						case ACTION_SCREEN_ON: {
							listener.onScreenOn();
							break;
						}

						case ACTION_SCREEN_OFF: {
							listener.onScreenOff();
							break;
						}
					}

				} catch (Exception e) {

					e.getMessage();
				}
			}
		}
	}
}
