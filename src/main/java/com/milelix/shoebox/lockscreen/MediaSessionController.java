/*
 * Drives a MediaSession and a lock-screen media notification on Lollipop and later, holding
 * transient audio focus while enabled. Callers pass an instance to the static update. When enabled
 * and focus is not yet held, focus is requested, which creates and activates the session. While
 * focus is held, each call pushes the play state and metadata and then posts or cancels
 * notification 4, depending on whether the keyguard is showing. Disabling or release cancels the
 * notification, stops and releases the session and gives focus back, and a later enabled update
 * builds a fresh session.
 */
package com.milelix.shoebox.lockscreen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.support.v4.app.TaskStackBuilder;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxActivity;
import com.milelix.shoebox.alarm.ShoeboxAlarmService;

import java.util.HashSet;
import java.util.Iterator;

/**
 * On older releases the constructor returns before setting any field, and update and release
 * return at once.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class MediaSessionController {
    private MediaSession session;
    private Context context;
    private String tag;
    private android.media.AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * Set only when AudioManager reports the request granted, and cleared only when it reports
     * abandonment granted; it gates both the update path and showNotification.
     */
    private boolean focusGranted;
    private boolean closed;

    private HashSet<Object> listeners;

    public MediaSessionController(Context context, String tag, android.media.AudioManager.OnAudioFocusChangeListener focusListener) {
        if(!MediaSessionController.isSupported()) return;
        this.context = context;
        this.focusListener = focusListener;
        this.tag = tag;

        // The session stays inactive until requestFocus succeeds.
        session = new MediaSession(context, tag);
        listeners = new HashSet();
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static void update(MediaSessionController controller, boolean enabled, Bitmap artwork, String title, String subtitle, boolean playing) {
        MediaSessionController.applyUpdate(controller, enabled, artwork, title, subtitle, playing);
    }


    /**
     * Enabled calls need a non-null controller; a null one is accepted only when disabling.
     */
    private static void applyUpdate(MediaSessionController controller, boolean enabled, Bitmap artwork, String title, String subtitle, boolean playing) {
        if(!MediaSessionController.isSupported()) return;

        if(!enabled) {
            if(controller != null) controller.abandonFocus();
            return;
        }

        // Because of the short-circuit, requestFocus runs only while focus is not held, so a
        // controller that already has focus just refreshes its state and notification; if the
        // request is refused nothing is shown.
        if(controller.focusGranted || controller.requestFocus()) {
            controller.setPlaybackState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED);
            controller.showNotification(artwork, title, subtitle, playing);
        }
    }

    public final void release() {
        if(!MediaSessionController.isSupported()) return;

        // Runs before context is cleared below, because abandonFocus reaches the system services
        // through it.
        this.abandonFocus();

        Iterator<Object> iter = this.listeners.iterator();
        while (iter.hasNext()) {
            iter.next();
            iter.remove();
        }

        this.context = null;
        this.closed = true;
    }

    private boolean requestFocus() {
        if(this.focusGranted) return false;

        AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Asks for AUDIOFOCUS_GAIN_TRANSIENT on the music stream; focusListener receives later
        // focus changes.
        boolean focusGranted = audio.requestAudioFocus(this.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if(focusGranted) {
            this.focusGranted = true;
            // abandonFocus releases the session and nulls it, so the session is rebuilt here when
            // focus is regained after a disable.
            if(session == null) session = new MediaSession(context, tag);
            PlaybackState.Builder builder = new PlaybackState.Builder();
            builder.setState(PlaybackState.STATE_PLAYING, 0, 1.0f);
            session.setPlaybackState(builder.build());
            session.setActive(true);
        }
        return focusGranted;
    }

    private boolean abandonFocus() {
        // The notification is cancelled first and unconditionally, so disabling removes it even
        // when focus was never granted.
        NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancel(4);

        // The session is torn down whether or not focus is held; only the audio-focus step below
        // depends on focusGranted.
        if (session != null){
            PlaybackState.Builder builder = new PlaybackState.Builder();
            builder.setState(PlaybackState.STATE_STOPPED, 0, 1.0f);
            session.setPlaybackState(builder.build());
            session.setActive(false);
            session.release();
            session = null;
        }

        if(!this.focusGranted) return false;

        AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        boolean focusAbandoned = audio.abandonAudioFocus(this.focusListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        // If the system refuses the abandonment, focusGranted stays true, so the next enabled
        // update skips requestFocus.
        if(focusAbandoned) {
            this.focusGranted = false;
        }
        return focusAbandoned;
    }

    private void showNotification(Bitmap artwork, String title, String subTitle, boolean playing) {
        // Nothing is published unless focus is held and the session is live.
        if (session != null && session.isActive() && this.focusGranted) {
            MediaMetadata.Builder builder = new MediaMetadata.Builder();

            builder.putString(MediaMetadata.METADATA_KEY_TITLE, title);
            builder.putString(MediaMetadata.METADATA_KEY_ALBUM, subTitle);
            builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork);
            session.setMetadata(builder.build());

            KeyguardManager kgMgr = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
            // inKeyguardRestrictedInputMode is true while the lock screen is up, so the
            // notification exists only then.
            boolean showing = kgMgr.inKeyguardRestrictedInputMode();

            if (!showing) {
                // If the phone is unlocked, then don't show the notification:
                NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                notifyMgr.cancel(4);
                return;
            }

            Notification.MediaStyle style = new Notification.MediaStyle();
            // The indices refer to the actions added below in order (0 Previous, 1 Pause or Play,
            // 2 Next), so the compact view shows Previous and Next.
            style.setShowActionsInCompactView(0, 2);

            // The notification is ongoing, so it can't be swiped away, and its visibility is
            // public, so title, text and artwork show on a secure lock screen.
            Notification.Builder mNotifyBuilder = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification_small_lollipop)
                    .setLargeIcon(artwork)
                    .setContentTitle(title)
                    .setContentText(subTitle)
                    .setShowWhen(false)
                    .setStyle(style)
                    .setOngoing(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);

            mNotifyBuilder.addAction(createAction(context, R.drawable.ic_control_prev, "Previous", "com.milelix.shoebox.lockscreen.PREV"));

            // The middle action follows the play state: Pause while playing and Play while paused,
            // each with its own intent action.
            if (playing) {
                mNotifyBuilder.addAction(createAction(context, R.drawable.ic_control_pause, "Pause", "com.milelix.shoebox.lockscreen.PAUSE"));
            } else {
                mNotifyBuilder.addAction(createAction(context, R.drawable.ic_control_play, "Play", "com.milelix.shoebox.lockscreen.PLAY"));
            }

            mNotifyBuilder.addAction(createAction(context, R.drawable.ic_control_next, "Next", "com.milelix.shoebox.lockscreen.NEXT"));

            Intent resultIntent = new Intent(context, ShoeboxActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(ShoeboxActivity.class);
            stackBuilder.addNextIntent(resultIntent);

            // Tapping the notification opens ShoeboxActivity on top of its declared parent stack.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            mNotifyBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Builds the notification and issues it.
            mNotifyMgr.notify(4, mNotifyBuilder.build());
        }
    }

    private void setPlaybackState(int state) {
        // Any other state is ignored; the position is always 0 and the speed 1.0, so no progress
        // is reported.
        if(!(state == PlaybackState.STATE_PAUSED || state == PlaybackState.STATE_PLAYING)) return;

        PlaybackState.Builder builder = new PlaybackState.Builder();
        switch(state) {
            case PlaybackState.STATE_PAUSED:
                builder.setState(PlaybackState.STATE_PAUSED, 0, 1.0f);
                break;
            case PlaybackState.STATE_PLAYING:
                builder.setState(PlaybackState.STATE_PLAYING, 0, 1.0f);
                break;
        }
        session.setPlaybackState(builder.build());
    }

    @SuppressLint("NewApi")
    static private Notification.Action createAction(Context context, int icon, String title, String intentAction){
        // The buttons start ShoeboxAlarmService with the given action string; they do not send a
        // broadcast.
        Intent intent = new Intent(context, ShoeboxAlarmService.class);
        intent.setAction(intentAction);
        // All buttons share request code 1; their differing intent actions keep their
        // PendingIntents distinct instead of collapsing them into one.
        PendingIntent pendingIntent = PendingIntent.getService(context, 1, intent, 0);
        Notification.Action action = new Notification.Action.Builder(icon, title,pendingIntent).build();
        return action;
    }
}
