/*
 * Helpers that let Robolectric tests run the app as a device would. application resets the process
 * lifecycle owner before the application exists. startApp links a device-style data directory,
 * starts the manifest's launcher and then the activity it launches. idleUntil keeps running the
 * main looper while background work completes, and currentFragment and visibleTexts read results
 * back from the screen. startApp must come first in a test, because it calls application before
 * anything else creates the application.
 */
package eu.valriza.game.asiamap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as its host would: starts the launcher activity named in the manifest, runs the
 * main looper while the app's background tasks work, and follows the activity it starts.
 */
public final class AppDriver {

    /** The launcher activity of the last start. */
    public static Activity launcher;

    private AppDriver() {
    }

    /**
     * Runs the main looper until the condition holds or the time is up, giving background
     * threads (AsyncTask, worker threads) room to finish in between.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        // The limit is wall-clock time from System.currentTimeMillis. The looper's own clock is
        // not moved here, so tasks posted for a later looper time are not reached.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // The condition is checked right after each idle, so one that already holds returns
            // true before any sleep, even with a timeout of 0.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The 20 ms sleep lets other threads progress before the next idle; an interrupt
                // ends the wait as a failure.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper for the given time. */
    public static void idleFor(long ms) {
        // The condition never holds, so this always waits the whole time, and its false result is
        // dropped.
        idleUntil(() -> false, ms);
    }

    /**
     * Launches the launcher activity from the manifest, lets consent, the database set-up and the
     * map load run, and builds the activity it starts. Returns that activity's controller.
     */
    public static ActivityController<? extends Activity> startApp() throws Exception {
        Application app = application();
        useDeviceDataDirectory(app);
        // The host starts the manifest's providers; the lifecycle-process one drives the
        // application's foreground events.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // The launcher class is read from the manifest's launch intent rather than named here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        AppDriver.launcher = Robolectric.buildActivity(launcher, launch).setup().get();
        // A one-slot array lets the lambda hand back the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // Waits up to 30 seconds of real time for the launcher's work to start the next activity;
        // if none comes, the start fails with an AssertionError.
        if (!idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 30000)) {
            throw new AssertionError("the launcher activity started nothing");
        }
        Class<? extends Activity> started = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> main = Robolectric.buildActivity(started, next[0]).setup();
        // Gives the new activity 300 ms to run what it posts on the main looper before the
        // controller is returned.
        idleFor(300);
        return main;
    }

    /**
     * Creates the application of the test, as a new process would. A device starts each process
     * with a new ProcessLifecycleOwner, but the host keeps the one of the previous test, still
     * started, and it would deliver ON_START inside the new application's onCreate. The application
     * is created lazily (robolectric.properties), so the owner is put back to its first state
     * before the application exists. Tests get their application through here, once, before
     * anything else creates it.
     */
    public static TMApplication application() {
        Object owner = ProcessLifecycleOwner.get();
        // These are private fields of the lifecycle library's ProcessLifecycleOwner, set by name,
        // so a renamed field makes setField throw and every start fail.
        ReflectionHelpers.setField(owner, "mRegistry", new LifecycleRegistry((androidx.lifecycle.LifecycleOwner) owner));
        ReflectionHelpers.setField(owner, "mStartedCounter", 0);
        ReflectionHelpers.setField(owner, "mResumedCounter", 0);
        // With both counters at 0 and both flags true, the owner looks like a process that has
        // never started, so the new application receives its first start events afresh.
        ReflectionHelpers.setField(owner, "mPauseSent", true);
        ReflectionHelpers.setField(owner, "mStopSent", true);
        return (TMApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * As on a device, makes the app's data directory <Environment.getDataDirectory()>/data/<package>
     * (the path MainActivity's backup and restore name the database by): the host's data directory
     * becomes a folder whose data/<package> links to the data directory Robolectric gave the app.
     */
    private static void useDeviceDataDirectory(Application app) throws Exception {
        Path deviceData = RuntimeEnvironment.getTempDirectory().createIfNotExists("device-data");
        Path appData = deviceData.resolve("data").resolve(app.getPackageName());
        Files.createDirectories(appData.getParent());
        // The link left by an earlier start is removed first, since createSymbolicLink fails if
        // the path already exists.
        Files.deleteIfExists(appData);
        Files.createSymbolicLink(appData, Paths.get(app.getApplicationInfo().dataDir));
        // For package eu.valriza.game.asiamap, Environment.getDataDirectory() then gives
        // <temp>/device-data. The path <temp>/device-data/data/eu.valriza.game.asiamap leads to
        // the app's real data directory.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", deviceData.toFile());
    }

    /** The fragment MainActivity shows in its container. */
    public static Fragment currentFragment(MainActivity activity) {
        // Looks the fragment up by tag, so it returns null until a fragment with that tag has been
        // added.
        return activity.getSupportFragmentManager().findFragmentByTag("fragment_const");
    }

    /** Texts of the TextViews (buttons included) that are shown, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown also checks every ancestor, so a hidden view ends the walk for its whole
        // subtree. Texts come in depth-first order, parent before children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are skipped, so a blank view adds nothing to the list.
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
