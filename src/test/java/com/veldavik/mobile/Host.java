package com.veldavik.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavik.mobile.utils.AppData;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import backend.LocalServer;

/**
 * Does the host's part for the tests and the start (a JUnit rule around each test): runs the backend replacement, points the app
 * at it through its own server switch, starts the launcher, and starts each activity the app asks
 * for, with the app's own intent, once its request threads and main looper have settled. As on a
 * device, a covered screen is paused, saves its state and is stopped; a finished one gives way to
 * the screen under it, which restarts, gets the result it asked for and resumes.
 */
public class Host extends ExternalResource {
    public LocalServer server;
    public Activity current;
    /**
     * The task's screens, oldest first. The newest is resumed while it is the current one; while the
     * current one is a screen that finished in onCreate, the newest is paused.
     */
    private final List<ActivityController<? extends Activity>> task = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        // The server starts first so its address exists when the app is pointed at it. Both happen
        // before each test, before any app code runs.
        server = LocalServer.start();
        AppData.setInt("SERVER_MODE", 3);
        AppData.setString("VIRTUAL_BOX_URL", server.address());
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Starts the launcher activity the manifest names, then follows the app until it settles. The
     * screens of an earlier launch are closed first, as when the app is started anew.
     */
    public Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Passing true closes the screens of an earlier launch, like a fresh app start.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), true);
    }

    /**
     * Launches as the seeded parker 1001 (data.json) whose account the app remembers with
     * automatic login on, so the splash signs in with the PIN and goes to the landing screen.
     */
    public Activity launchSignedIn() throws Exception {
        AppData.setString("PARKER_ID", "1001");
        AppData.setString("VERIFICATION_KEY", "vk-1001");
        AppData.setString("PHONE_NUMBER", "2135550100");
        AppData.setString("PIN", "1234");
        AppData.setBoolean("LOGIN_AUTOMATICALLY", true);
        return launch();
    }

    /**
     * Starts the activity of the intent over the task's newest screen (as a new task's root when the
     * task is empty or the intent clears it), then follows the app until it settles.
     */
    public Activity start(Intent intent) throws Exception {
        // Only FLAG_ACTIVITY_CLEAR_TASK makes the new screen a task root over a non-empty task.
        return start(intent, (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    private Activity start(Intent intent, boolean clearTask) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> opener = task.isEmpty() ? null : task.get(task.size() - 1);
        boolean newTask = opener == null || clearTask;
        // The opener is paused only while it is still current. When current finished in onCreate,
        // the opener was already paused and stays so.
        if (opener != null && opener.get() == current) {
            opener.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        // This is set before create, so onCreate already sees whether the screen is the task root.
        shadowOf(controller.get()).setIsTaskRoot(newTask);
        controller.create();
        current = controller.get();
        if (controller.get().isFinishing()) {
            // An activity that finishes in onCreate is neither started nor resumed.
            controller.destroy();
            return settle();
        }
        // visible() attaches the window, so views are laid out, clickable and drawable.
        controller.start().postCreate(null).resume().visible();
        if (opener != null) {
            // An opener that finished while starting this screen, or one a new task replaces, is
            // destroyed and leaves the task. Otherwise it is kept stopped under the new screen.
            if (newTask || opener.get().isFinishing()) {
                opener.stop().destroy();
                task.remove(opener);
            } else {
                // The state is saved before the stop, in the device's order.
                opener.saveInstanceState(new Bundle()).stop();
            }
        }
        if (newTask) {
            // The opener was already removed above, so it is not destroyed twice.
            for (ActivityController<? extends Activity> cleared : task) {
                cleared.destroy();
            }
            task.clear();
        }
        task.add(controller);
        return settle();
    }

    /**
     * After the current screen finished: it leaves the task and the newest screen under it restarts,
     * gets the result it asked for and resumes, as on a device; with none under it, the app is left.
     */
    private Activity back() throws Exception {
        Activity finished = current;
        ActivityController<? extends Activity> top = task.get(task.size() - 1);
        // The newest screen, or none when the finished one finished in onCreate (already destroyed).
        ActivityController<? extends Activity> leaving = top.get() == finished ? top : null;
        if (leaving != null) {
            leaving.pause();
        }
        // A copy is iterated because screens are removed on the way. Every finishing screen
        // leaves, not only the top one.
        for (ActivityController<? extends Activity> screen : new ArrayList<>(task)) {
            if (screen.get().isFinishing()) {
                // The leaving screen is not destroyed here. It is stopped and destroyed only after
                // the one under it has resumed, as on a device.
                if (screen != leaving) {
                    screen.destroy();
                }
                task.remove(screen);
            }
        }
        if (!task.isEmpty()) {
            ActivityController<? extends Activity> previous = task.get(task.size() - 1);
            // previous equals top only when the finished screen never joined the task. Then top
            // was merely paused and needs no restart.
            if (previous != top) {
                previous.restart();
            }
            try {
                // receiveResult throws when the finished screen was not started for a result; that
                // case is swallowed below.
                shadowOf(previous.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                        shadowOf(finished).getResultIntent());
            } catch (RuntimeException notForResult) { // it asked for none
            }
            previous.resume();
            current = previous.get();
        }
        if (leaving != null) {
            leaving.stop().destroy();
        }
        // With an empty task the app has been left, so nothing is settled and the finished screen
        // is returned.
        return task.isEmpty() ? finished : settle();
    }

    /**
     * Runs the main looper and waits for the app's request threads until nothing is left to do,
     * starting every activity the app asked for on the way and leaving each that finished; returns
     * the newest one.
     */
    public Activity settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Three idle rounds in a row count as settled. The cap of 600 rounds × 20 ms, about 12 s,
        // returns the current screen even if the app never goes quiet.
        for (int quiet = 0, rounds = 0; quiet < 3 && rounds < 600; rounds++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // getNextStartedActivity consumes the intent, so one without a component is dropped
            // and not started.
            if (next != null && next.getComponent() != null) {
                return start(next);
            }
            if (appThreadsRunning() || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet = 0;
            } else if (!task.isEmpty() && current.isFinishing()) {
                return back();
            } else {
                quiet++;
            }
            Thread.sleep(20);
        }
        return current;
    }

    /**
     * Whether a thread other than this one is running the app's code (a request, say). A thread the
     * app has just started with new Thread(...) has no frames until it runs, so it counts too.
     */
    private static boolean appThreadsRunning() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            // "Thread-" is the default name of an unnamed new Thread. Other threads without frames
            // are not counted.
            if (thread.getValue().length == 0 && thread.getKey().getName().startsWith("Thread-")) {
                return true;
            }
            for (StackTraceElement frame : thread.getValue()) {
                // Any frame in the app package counts, including one blocked waiting on a request.
                if (frame.getClassName().startsWith("com.veldavik.mobile.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The first shown text view under view whose text is the text, or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the text as a CharSequence, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Children are searched only below a visible view, because the early return above cuts off
        // hidden subtrees.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts shown on the screen, in view order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are skipped, so they add no blank lines to the output.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
