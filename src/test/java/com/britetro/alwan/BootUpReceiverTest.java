/*
 * Checks that the boot broadcast starts ActivateActivity in a new task after a delay, and only
 * when runOnStartUp is set in the user_info preferences.
 */
package com.britetro.alwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BootUpReceiverTest {

    private static Intent boot(boolean runOnStartUp) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("user_info", 0).edit().putBoolean("runOnStartUp", runOnStartUp).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Advancing 3.4 s must start nothing; another 0.2 s, to 3.6 s, passes the
        // three-and-a-half-second mark, so any start shows up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3400));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootStartsTheAppAfterThreeAndAHalfSecondsWhenRunOnStartUpIsOn() {
        Intent started = boot(true);
        assertEquals(ActivateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void bootDoesNothingWhenRunOnStartUpIsOff() {
        assertNull(boot(false));
    }
}
