/*
 * Test helpers that drive the app under Robolectric: bind services, launch the launcher activity,
 * wait for activities started by background work, load photos through the photo cache, and read or
 * search the view tree. The waits pair main looper idling with real sleeps, so work that other
 * threads post to the main looper gets to run.
 */
package com.milelix.shoebox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a start under Robolectric: it creates the app's bound services, as the system would when an
 * activity binds them, and starts activities from the manifest.
 */
public final class AppHost {
    private AppHost() {}

    /** Creates the service and hands its binder to whoever binds it. */
    public static <T extends Service> T bindable(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        // setupService runs the service's creation; its onBind binder is then registered so a
        // later bindService for that component connects to this instance.
        T service = Robolectric.setupService(serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, serviceClass), service.onBind(new Intent(app, serviceClass)));
        return service;
    }

    /** The launcher activity of the merged manifest, built as a tap on the icon would. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Done before the activity is built, because a bind made during its setup must find the
        // binder already registered.
        bindable(ShoeboxSyncService.class);
        // Resolves the manifest's launcher activity; if the package has none, launch is null and
        // the next line throws a NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate and resume, as a real launch would.
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** The next activity the given one starts, waiting up to 10 s for background work; null if none. */
    public static Intent awaitStarted(Activity activity) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s; each round first runs what has been posted to the
        // main looper.
        for (int i = 0; i < 200; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Taking the intent consumes it, so a second call waits for the activity started after
            // it.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The account's first photos loaded as a photo grid loads them (keys in the set, metadata in PhotoCache). */
    public static com.milelix.shoebox.cache.PhotoSet loadPhotos(int count) throws InterruptedException {
        com.milelix.shoebox.cache.PhotoSet all =
                com.milelix.shoebox.cache.ShoeboxData.newPhotoSet("all", "All photos", null, null, null, count);
        com.milelix.shoebox.cache.PhotoCache cache =
                com.milelix.shoebox.cache.PhotoCache.getInstance(RuntimeEnvironment.getApplication());
        all.setSource(cache);
        // Asks for metadata of positions 0 to count - 1; the loop below waits until the last
        // position has a key, and returns the set even if it never gets one.
        cache.enqueueMetadata(all, 0, count - 1, true);
        for (int i = 0; i < 200 && all.getPhotoKey(count - 1) == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return all;
    }

    /** What the screen shows: the text of each visible text view, one a line. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        appendText(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void appendText(View view, StringBuilder out) {
        // An invisible or gone view hides its whole subtree, so none of its children is visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The first text field in a view tree, such as a dialog's. */
    public static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Depth first with children in order, so the first field in layout order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEdit(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
