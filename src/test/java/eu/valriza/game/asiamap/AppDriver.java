package eu.valriza.game.asiamap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as its host would: starts the launcher activity named in the manifest, runs the
 * main looper while the app's background tasks work, and follows the activity it starts.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /**
     * Runs the main looper until the condition holds or the time is up, giving background
     * threads (AsyncTask, worker threads) room to finish in between.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper for the given time. */
    public static void idleFor(long ms) {
        idleUntil(() -> false, ms);
    }

    /**
     * Launches the launcher activity from the manifest, lets consent, the database set-up and the
     * map load run, and builds the activity it starts. Returns that activity's controller.
     */
    public static ActivityController<? extends Activity> startApp() throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // The host starts the manifest's providers; the lifecycle-process one drives the
        // application's foreground events.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(launcher, launch).setup();
        Intent[] next = new Intent[1];
        if (!idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 30000)) {
            throw new AssertionError("the launcher activity started nothing");
        }
        Class<? extends Activity> started = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> main = Robolectric.buildActivity(started, next[0]).setup();
        idleFor(300);
        return main;
    }

    /**
     * Puts the process lifecycle back as a new process has it. Robolectric keeps the
     * ProcessLifecycleOwner singleton from one test to the next, so without this the next test's
     * application would see the process already started while its onCreate still runs. Call it
     * after each test that started the app.
     */
    public static void resetProcessLifecycle() throws Exception {
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        setField(owner, "mRegistry", new LifecycleRegistry(owner));
        setField(owner, "mStartedCounter", 0);
        setField(owner, "mResumedCounter", 0);
        setField(owner, "mPauseSent", true);
        setField(owner, "mStopSent", true);
    }

    private static void setField(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** The fragment MainActivity shows in its container. */
    public static Fragment currentFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("fragment_const");
    }

    /** Texts of the TextViews (buttons included) that are shown, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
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
