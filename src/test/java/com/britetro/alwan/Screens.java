package com.britetro.alwan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import butterknife.internal.DebouncingOnClickListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import standin.IptvServer;

/** Runs the app as its host would: launches screens, answers permissions, lets the looper run. */
final class Screens {
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<>();

    private Screens() {
    }

    /** Starts the stand-in server and the launcher activity from the manifest's launcher intent. */
    static ActivateActivity launchApp() throws Exception {
        IptvServer.start();
        IptvServer.clearRequests();
        // Each test is a fresh device: no images cached from an earlier one, no click still
        // held back by ButterKnife's debouncer, no file paths of an earlier test's folders.
        Glide.tearDown();
        Field debounce = DebouncingOnClickListener.class.getDeclaredField("enabled");
        debounce.setAccessible(true);
        debounce.setBoolean(null, true);
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", launch);
        ActivateActivity activity = (ActivateActivity) launch(launch);
        grantPermissions(activity);
        return activity;
    }

    /** Answers the activity's last permission request as the system does when the user grants it. */
    static void grantPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The system's permission screen was started for the request; it answers here.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The lifecycle of a launched activity, as the system drives it when the user leaves or returns. */
    static ActivityController<? extends Activity> lifecycle(Activity activity) {
        return controllers.get(activity);
    }

    /** Launches the activity that the given one started, as the system would. */
    static Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return launch(intent);
    }

    /**
     * Lets the main looper and the app's network threads run until the condition holds; the
     * looper's clock moves on with the real one.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out; requests: " + standin.IptvServer.requests(), condition.getAsBoolean());
    }

    /** Lets the main looper run for a moment, as between two key presses. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Waits until the activity has started another one, and launches it. */
    static Activity waitForNext(Activity from) throws Exception {
        ShadowActivity shadow = shadowOf(from);
        waitUntil(() -> shadow.peekNextStartedActivity() != null);
        return next(from);
    }

    /** Types the credentials on the activation form and presses Activate. */
    static void signIn(ActivateActivity activity, String username, String password) {
        ((TextView) activity.findViewById(R.id.username_editText)).setText(username);
        ((TextView) activity.findViewById(R.id.password_editText)).setText(password);
        activity.findViewById(R.id.activate_btn).performClick();
    }

    /** Activates with the stand-in server's demo account and opens the home screen. */
    static MainActivity home() throws Exception {
        ActivateActivity activity = launchApp();
        signIn(activity, "demo", "1234");
        return (MainActivity) waitForNext(activity);
    }

    /** Clicks a view of the dialog on top. */
    static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** Types into a field of the dialog on top. */
    static void typeInDialog(int id, String text) {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
