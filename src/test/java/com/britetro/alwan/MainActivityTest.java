/*
 * Drives the home screen in Robolectric after signing in on the activation screen through the
 * Screens helpers, and checks what it shows and where its buttons lead. homeOf signs in with a
 * chosen account so that expiry text can be compared across accounts. clockThreads picks out
 * threads whose class belongs to MainActivity, so a test can find the clock thread the screen
 * starts and check that it ends once the screen is destroyed. Each test launches the app anew, and
 * the button test empties the shared AppConfig lists only after sign-in, so the order of those
 * steps matters.
 */
package com.britetro.alwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.britetro.alwan.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Goes through the same launch, sign-in and wait as Screens.home but with the given
     * credentials. The cast expects the activity started after a successful sign-in to be
     * MainActivity.
     */
    private static MainActivity homeOf(String username, String password) throws Exception {
        ActivateActivity activity = Screens.launchApp();
        Screens.signIn(activity, username, password);
        return (MainActivity) Screens.waitForNext(activity);
    }

    private static Set<Thread> clockThreads() {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Keeps a thread only when its class name begins with MainActivity's name, which also
        // matches nested and anonymous classes. Plain Thread instances running a Runnable are
        // dropped, because their class is java.lang.Thread.
        threads.removeIf(t -> !t.getClass().getName().startsWith(MainActivity.class.getName()));
        return threads;
    }

    @Test
    public void homeShowsClockMessageAndExpiryAndBackAsksToClose() throws Exception {
        // Snapshot taken before launch, so threads left running by earlier tests in the same JVM
        // can be subtracted later, leaving only what this screen started.
        Set<Thread> earlier = clockThreads();
        MainActivity home = Screens.home();

        // The clock fills tvTime later, so the test waits for it before matching two digits, a
        // colon and two digits, such as 09:05.
        Screens.waitUntil(() -> !Screens.text(home, R.id.tvTime).isEmpty());
        assertTrue(Screens.text(home, R.id.tvTime).matches("\\d{2}:\\d{2}"));
        // tvDay must be a single space followed by exactly four digits, with nothing else around
        // them.
        assertTrue(Screens.text(home, R.id.tvDay).matches(" \\d{4}"));
        assertTrue(Screens.shown(home, R.id.messages_layout));
        assertEquals("Welcome to the stand-in server", Screens.text(home, R.id.messages_txt_view));
        assertEquals("Your Account will Expire in: " + AppConfig.prefs.getString("exp_date", ""),
                Screens.text(home, R.id.expDate_txt_view));

        home.findViewById(R.id.btn_settings).performClick();
        assertTrue(Screens.next(home) instanceof SettingsActivity);

        // Back does not finish the screen at once. It shows the close-app dialog, where Cancel
        // keeps the screen and Yes finishes it.
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.close_app_title), Screens.text(dialog.findViewById(android.R.id.content), R.id.dialog_title));
        dialog.findViewById(R.id.cancel_button).performClick();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        assertTrue(home.isFinishing());

        // The clock stops with the screen.
        Set<Thread> clock = clockThreads();
        // Removing the earlier snapshot leaves the threads that this screen started, and exactly
        // one is expected.
        clock.removeAll(earlier);
        assertEquals(1, clock.size());
        // Driving the screen through pause, stop and destroy must end the thread. join waits up to
        // 2 s so the check does not fail while the thread is still winding down.
        Screens.lifecycle(home).pause().stop().destroy();
        Thread thread = clock.iterator().next();
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void theExpiryLineCountsDaysNearTheEndAndStaysAsLaidOutForForever() throws Exception {
        // The trial account is near its end, so the line counts days instead of showing a date,
        // and the message panel stays hidden for it.
        MainActivity trial = homeOf("trial", "5678");
        assertEquals("Your Account will Expire in: 2 days", Screens.text(trial, R.id.expDate_txt_view));
        assertFalse(Screens.shown(trial, R.id.messages_layout));

        // The forever account shows the word Forever where a date or day count would go.
        MainActivity forever = homeOf("forever", "1111");
        assertEquals("Your Account will Expire in: Forever", Screens.text(forever, R.id.expDate_txt_view));
    }

    @Test
    public void eachButtonToastsWhenItsListIsEmpty() throws Exception {
        MainActivity home = Screens.home();
        // Emptying the shared AppConfig lists after sign-in makes every button take its empty-list
        // branch, whatever the server returned.
        AppConfig.liveGroups.clear();
        AppConfig.vodGroups.clear();
        AppConfig.seriesGroups.clear();
        AppConfig.favourites.clear();

        int[] buttons = {R.id.btn_live, R.id.btn_movies, R.id.btn_series, R.id.btn_onDemand};
        String[] toasts = {"There is no Channel", "The Movies List is empty", "The Series List is empty",
                "The On-demand List is empty"};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // Idling lets the click's posted work run before the toast is read. Each click's toast
            // replaces the previous one as the latest.
            Screens.idle();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // None of the four clicks may have started a screen from home.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }
}
