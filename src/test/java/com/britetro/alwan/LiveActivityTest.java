/*
 * Opens live TV from the home screen and checks playback, zapping, the number pad, favourites and
 * the password locks. Most checks read the channel views or the requests IptvServer logs. A
 * channel counts as played once a GET for its .ts path under the demo account appears in that log.
 * The main looper is advanced by hand to pass the five-second timers of the details panel and the
 * number prompt.
 */
package com.britetro.alwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.britetro.alwan.adapters.ChannelAdapter;
import com.britetro.alwan.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.IptvServer;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {

    private static LiveActivity openLive() throws Exception {
        MainActivity home = Screens.home();
        home.findViewById(R.id.btn_live).performClick();
        return (LiveActivity) Screens.next(home);
    }

    private static void key(LiveActivity live, int keyCode) {
        // Only ACTION_DOWN is sent; no key-up follows.
        live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private static void waitForStream(String id) throws InterruptedException {
        Screens.waitUntil(() -> IptvServer.requests().contains("GET /live/demo/1234/" + id + ".ts"));
    }

    private static ListView list(LiveActivity live, int id) {
        return live.findViewById(id);
    }

    private static void longPress(ListView list, int position) {
        // The listener is called directly with a null view and id 0, so the handler must rely on
        // the position alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    private static int channelCount(LiveActivity live) {
        return list(live, R.id.chn_list).getAdapter().getCount();
    }

    @Test
    public void theSavedChannelPlaysOnOpenWithItsDetailsForFiveSeconds() throws Exception {
        LiveActivity live = openLive();

        // The three groups are FAVOURITE, News and Sports.
        assertEquals(3, list(live, R.id.chn_group_list).getAdapter().getCount());
        waitForStream("101");
        assertEquals("001", Screens.text(live, R.id.channelNumber));
        assertEquals("News One", Screens.text(live, R.id.channelName));
        assertEquals("News", Screens.text(live, R.id.channelGroup));
        assertTrue(Screens.shown(live, R.id.channelDetails));
        assertFalse(Screens.shown(live, R.id.menu_layout));

        // After five seconds of looper time the details panel hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(Screens.shown(live, R.id.channelDetails));

        shadowOf(list(live, R.id.chn_list)).performItemClick(1);
        waitForStream("102");
        // The second channel's position, 1, is saved as the selection.
        assertEquals(1, AppConfig.prefs.getInt("selectedChannelPosition", -1));

        // ENTER opens the menu, the first BACK only closes it, and the second BACK finishes the
        // activity.
        key(live, KeyEvent.KEYCODE_ENTER);
        assertTrue(Screens.shown(live, R.id.menu_layout));
        key(live, KeyEvent.KEYCODE_BACK);
        assertFalse(Screens.shown(live, R.id.menu_layout));
        assertFalse(live.isFinishing());
        key(live, KeyEvent.KEYCODE_BACK);
        assertTrue(live.isFinishing());
    }

    @Test
    public void upAndDownZapWithWrapAround() throws Exception {
        LiveActivity live = openLive();
        waitForStream("101");

        key(live, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("News Two", Screens.text(live, R.id.channelName));
        key(live, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("News One", Screens.text(live, R.id.channelName));
        // UP from the first channel wraps to the last one in the group, News Two, since News has
        // two channels.
        key(live, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("News Two", Screens.text(live, R.id.channelName));
        waitForStream("102");
    }

    @Test
    public void returningToLiveTvPlaysTheSavedChannelAgain() throws Exception {
        LiveActivity live = openLive();
        waitForStream("101");
        // Clearing the log means only a request made after the restart can match.
        IptvServer.clearRequests();

        Screens.lifecycle(live).pause().stop().restart().resume();
        waitForStream("101");
    }

    @Test
    public void digitsJumpToAChannelAfterTheRechecksAndPastTheEndShowNoData() throws Exception {
        LiveActivity live = openLive();
        waitForStream("101");

        // The digit shows in the prompt at once and selects channel 2 only when the five seconds
        // pass.
        key(live, KeyEvent.KEYCODE_2);
        assertEquals("2", Screens.text(live, R.id.input_key));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("News Two", Screens.text(live, R.id.channelName));
        assertFalse(Screens.shown(live, R.id.input_key));

        // 9 is past the end of the list, so the prompt shows the no-data message instead.
        key(live, KeyEvent.KEYCODE_9);
        assertEquals("No exist data", Screens.text(live, R.id.input_key));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(Screens.shown(live, R.id.input_key));

        // "0" is no channel number: the prompt goes and the channel stays.
        key(live, KeyEvent.KEYCODE_0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(Screens.shown(live, R.id.input_key));
        assertEquals("News Two", Screens.text(live, R.id.channelName));

        // Digits typed on past the end start a new number each time.
        for (int i = 0; i < 12; i++) {
            key(live, KeyEvent.KEYCODE_9);
        }
        // After the twelve 9s, this 1 stands alone and selects channel 1, News One.
        key(live, KeyEvent.KEYCODE_1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("News One", Screens.text(live, R.id.channelName));
    }

    @Test
    public void favouritesAreListedInTheFavouriteGroupAndGoWhenRemoved() throws Exception {
        LiveActivity live = openLive();
        ListView channels = list(live, R.id.chn_list);

        longPress(channels, 1);
        Screens.clickInDialog(R.id.fav_button);
        // Group 0 is FAVOURITE, and it now lists only the channel just added.
        shadowOf(list(live, R.id.chn_group_list)).performItemClick(0);
        assertEquals(1, channelCount(live));
        assertEquals("News Two", ((ChannelAdapter) channels.getAdapter()).getChannelAt(0).getTitle());

        longPress(channels, 0);
        // Removing the only favourite from inside that group empties the list at once.
        Screens.clickInDialog(R.id.fav_button);
        assertEquals(0, channelCount(live));
    }

    @Test
    public void createPasswordRejectsEmptyShortAndMismatchedEntries() throws Exception {
        LiveActivity live = openLive();
        longPress(list(live, R.id.chn_list), 0);
        // With no user_password saved yet, the lock button opens the form for a new one.
        Screens.clickInDialog(R.id.lock_button);

        String[][] cases = {
                {"", "", "New password must not be empty!"},
                {"12", "12", "New password be 4 numbers!"},
                {"1234", "4321", "New password fields must be equal"},
                {"1234", "1234", "Password changed successfully"},
        };
        // Each row is typed into the same dialog, which stays open after each rejection.
        for (String[] c : cases) {
            Screens.typeInDialog(R.id.password, c[0]);
            Screens.typeInDialog(R.id.confirm_password, c[1]);
            Screens.clickInDialog(R.id.save_password);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // Only the last, matching entry is saved.
        assertEquals("1234", AppConfig.prefs.getString("user_password", ""));
    }

    @Test
    public void aLockedChannelAsksForThePasswordBeforeItPlays() throws Exception {
        LiveActivity live = openLive();
        AppConfig.prefsEditor.putString("user_password", "2468").commit();
        // Sport Two, which no other test plays, so its stream request is this test's.
        shadowOf(list(live, R.id.chn_group_list)).performItemClick(2);
        longPress(list(live, R.id.chn_list), 1);
        Screens.clickInDialog(R.id.lock_button);

        shadowOf(list(live, R.id.chn_list)).performItemClick(1);
        Screens.typeInDialog(R.id.password, "1111");
        Screens.clickInDialog(R.id.enter_password);
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
        // Letting the looper settle first means a request sent late would still show up in the
        // log.
        Screens.idle();
        assertFalse(IptvServer.requests().contains("GET /live/demo/1234/104.ts"));

        shadowOf(list(live, R.id.chn_list)).performItemClick(1);
        Screens.typeInDialog(R.id.password, "2468");
        Screens.clickInDialog(R.id.enter_password);
        waitForStream("104");
    }

    @Test
    public void aLockedGroupAsksForThePasswordBeforeItOpens() throws Exception {
        LiveActivity live = openLive();
        AppConfig.prefsEditor.putString("user_password", "2468").commit();
        ListView groups = list(live, R.id.chn_group_list);
        longPress(groups, 2);
        Screens.clickInDialog(R.id.lock_button);

        shadowOf(groups).performItemClick(2);
        Screens.typeInDialog(R.id.password, "1111");
        Screens.clickInDialog(R.id.enter_password);
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
        // A wrong password leaves the previous group's two channels listed.
        assertEquals(2, channelCount(live));

        shadowOf(groups).performItemClick(2);
        Screens.typeInDialog(R.id.password, "2468");
        Screens.clickInDialog(R.id.enter_password);
        // The right password opens Sports and its three channels.
        assertEquals(3, channelCount(live));
    }
}
