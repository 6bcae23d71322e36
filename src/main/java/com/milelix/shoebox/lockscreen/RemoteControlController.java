/*
 * Wraps the pre-Lollipop RemoteControlClient that supplies lock-screen transport controls. The
 * constructor builds a client whose media-button PendingIntent is aimed at a receiver component in
 * the app package. When focus is not yet held, the static update requests transient audio focus
 * and registers that receiver and the client. Each enabled call made while focus is held pushes
 * the play state and metadata. Disabling or release gives focus back and unregisters both, and key
 * presses routed to the receiver reach the objects in listeners.
 */
package com.milelix.shoebox.lockscreen;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;

import java.util.HashSet;
import java.util.Iterator;

public final class RemoteControlController {
    private Context context;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * While this is true, the receiver component and the client are registered with AudioManager.
     */
    private boolean focusGranted;
    private ComponentName componentName;
    private RemoteControlClient client;
    private boolean released;

    /**
     * The field is public so the broadcast receiver can iterate it, which it does while holding
     * this controller's monitor.
     */
    public HashSet<ControlListener> listeners; // set of ControlListeners for this controller

    public RemoteControlController(Context context, String tag) {
        this(context, tag, null);
    }

    public RemoteControlController(Context context, String tag, AudioManager.OnAudioFocusChangeListener focusListener)
    {
        this.context = context;
        this.focusListener = focusListener;

        // tag is the receiver's class name inside the com.milelix.shoebox package, and
        // media-button broadcasts are addressed to that component.
        this.componentName = new ComponentName("com.milelix.shoebox", tag);
        this.listeners = new HashSet<ControlListener>();

        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setComponent(this.componentName);

        // A button press fires this broadcast at componentName, and the receiver reads the key
        // event from its extras.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        this.client = new RemoteControlClient(pi);
        this.client.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        // Advertises exactly the three buttons the receiver handles.
        this.client.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
    }

    public static void update(RemoteControlController controller, boolean enabled, Bitmap artwork, String title, String subTitle, boolean playing) {
        RemoteControlController.applyUpdate(controller, enabled, artwork, title, subTitle, playing);
    }

    public static void applyUpdate(RemoteControlController controller, boolean enabled, Bitmap artwork, String title, String subTitle, boolean playing)
    {
        if (!enabled) {
            if (controller != null) {
                controller.abandonFocus();
            }
            return;
        }

        // requestFocus is tried only while focus is not held; if it is refused, the play state and
        // metadata are left untouched.
        if(controller.focusGranted || controller.requestFocus()) {
            controller.setPlaybackState(playing ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
            controller.updateMetadata(artwork, title, subTitle);
        }
    }

    public final void release() {
        // Runs before context is nulled, because abandonFocus needs the context to reach
        // AudioManager.
        this.abandonFocus();

        Iterator<ControlListener> iter = this.listeners.iterator();
        while (iter.hasNext()) {
            iter.next();
            iter.remove();
        }

        this.context = null;
        this.released = true;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) private boolean requestFocus()
    {
        if(this.focusGranted) return false;

        AudioManager audio = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        boolean focusGranted = audio.requestAudioFocus(this.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

        if(focusGranted) {
            this.focusGranted = true;
            // Registration follows a granted request, so the controls are registered only while
            // focus is held.
            audio.registerMediaButtonEventReceiver(this.componentName);
            audio.registerRemoteControlClient(this.client);
        }

        return focusGranted;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) private boolean abandonFocus() {
        if(!this.focusGranted) return false;

        AudioManager audio = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
        boolean focusAbandoned = audio.abandonAudioFocus(this.focusListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

        // If the abandonment is refused, focusGranted stays true and both registrations remain.
        if(focusAbandoned) {
            this.focusGranted = false;
            audio.unregisterRemoteControlClient(this.client);
            audio.unregisterMediaButtonEventReceiver(this.componentName);
        }
        // Returns true whenever focus was held, whether or not it was actually abandoned;
        // applyUpdate ignores the result.
        return true;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) private void updateMetadata(Bitmap artwork, String title, String subTitle)
    {
        // editMetadata(true) starts from empty metadata, so a null title, subtitle or artwork
        // leaves that field absent instead of keeping the previous value.
        RemoteControlClient.MetadataEditor metaEditor = client.editMetadata(true);
        if(title != null) metaEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        if(subTitle != null) metaEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, subTitle);
        if(artwork != null) metaEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artwork);
        metaEditor.apply();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) private void setPlaybackState(int state)
    {
        // The guard ensures that one switch case always assigns playstate, so the initial value is
        // never sent.
        if(!(state == RemoteControlClient.PLAYSTATE_PAUSED || state == RemoteControlClient.PLAYSTATE_PLAYING)) return;

        int playstate = 0x80000000;
        switch(state) {
            case RemoteControlClient.PLAYSTATE_PAUSED:
                playstate = RemoteControlClient.PLAYSTATE_PAUSED;
                break;
            case RemoteControlClient.PLAYSTATE_PLAYING:
                playstate = RemoteControlClient.PLAYSTATE_PLAYING;
                break;
        }
        this.client.setPlaybackState(playstate);
    }

    public interface ControlListener
    {
        void previous();
        void next();
        void playPause();
    }
}
