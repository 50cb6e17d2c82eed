/*
 * Tests the activation screen end to end. Screens launches the app, fills the form and waits,
 * while IptvServer answers with fixed accounts and catalogues. Each test checks the message and
 * visibility of views and what activation left in AppConfig's preferences and groups. IptvServer
 * can also be stopped, told to fail one action, or asked for its request log, which is how the
 * error paths and the MAC request are checked.
 */
package com.britetro.alwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.britetro.alwan.models.MediaGroup;
import com.britetro.alwan.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.IptvServer;

@RunWith(RobolectricTestRunner.class)
public class ActivateActivityTest {

    @Test
    public void launcherShowsTheFormAndDeviceIdAndTheMacCheckboxHidesTheFields() throws Exception {
        ActivateActivity activity = Screens.launchApp();

        assertTrue(Screens.shown(activity, R.id.activation_layout));
        assertEquals(activity.getString(R.string.activation_type), Screens.text(activity, R.id.activation_message));
        assertEquals(AppConfig.macAddress, Screens.text(activity, R.id.mac_address));
        // The device id shown is this message rather than an address in the test environment.
        assertEquals("Please activate your Wifi and try again", AppConfig.macAddress);

        // The first click ticks the box and hides the fields, and the second unticks it and shows
        // them again.
        activity.findViewById(R.id.mac_activation_checkbox).performClick();
        assertFalse(Screens.shown(activity, R.id.username_editText));
        assertFalse(Screens.shown(activity, R.id.password_editText));

        activity.findViewById(R.id.mac_activation_checkbox).performClick();
        assertTrue(Screens.shown(activity, R.id.username_editText));
        assertTrue(Screens.shown(activity, R.id.password_editText));
    }

    @Test
    public void activationStoresTheAccountLoadsTheCataloguesAndOpensHome() throws Exception {
        MainActivity home = Screens.home();

        assertEquals("Active", AppConfig.prefs.getString("status", ""));
        assertEquals("demo", AppConfig.prefs.getString("username", ""));
        assertEquals("no", AppConfig.prefs.getString("is_trial", ""));
        // Only the shape yyyy/MM/dd is checked, since the date comes from the server.
        assertTrue(AppConfig.prefs.getString("exp_date", "").matches("\\d{4}/\\d{2}/\\d{2}"));
        assertEquals("Welcome to the stand-in server", AppConfig.prefs.getString("message", ""));

        // FAVOURITE comes first with id "0", ahead of the server's categories, and favourites hold
        // channels 101 and 103.
        assertEquals(List.of("FAVOURITE", "News", "Sports"), titles(AppConfig.liveGroups));
        assertEquals("0", AppConfig.liveGroups.get(0).getId());
        assertEquals(List.of("101", "103"), List.of(AppConfig.favourites.get(0).getId(), AppConfig.favourites.get(1).getId()));
        assertEquals(List.of("Action", "Drama"), titles(AppConfig.vodGroups));
        // Newest first by "added".
        assertEquals("Night Train", AppConfig.vodGroups.get(0).getMovies().get(0).getTitle());
        assertEquals(List.of("Drama Series", "Comedy"), titles(AppConfig.seriesGroups));
        // Latest first by "last_modified".
        assertEquals("Old Town", AppConfig.seriesGroups.get(0).getSeries().get(0).getName());
        // A null calling activity shows home was not started for a result.
        assertTrue(home.getCallingActivity() == null);
    }

    @Test
    public void eachRefusedAccountShowsItsMessageAndTheFormAgain() throws Exception {
        // Each row gives a username, a password and the name of the string resource expected;
        // getIdentifier turns the name into an id.
        String[][] cases = {
                {"banned", "1234", "activate_banned"},
                {"disabled", "1234", "activate_disabled"},
                {"expired", "1234", "activate_expired"},
                {"demo", "wrong", "account_notexist"},
        };
        for (String[] c : cases) {
            ActivateActivity activity = Screens.launchApp();
            Screens.signIn(activity, c[0], c[1]);
            String expected = activity.getString(activity.getResources()
                    .getIdentifier(c[2], "string", activity.getPackageName()));
            // The message is waited for rather than read at once, and the form must still be shown
            // afterwards.
            Screens.waitUntil(() -> Screens.text(activity, R.id.activation_message).equals(expected));
            // The username labels a failing row.
            assertTrue(c[0], Screens.shown(activity, R.id.activation_layout));
        }
    }

    @Test
    public void anUnreachableServerShowsNotOnline() throws Exception {
        ActivateActivity activity = Screens.launchApp();
        IptvServer.stop();
        try {
            Screens.signIn(activity, "demo", "1234");
            String expected = activity.getString(R.string.not_online);
            Screens.waitUntil(() -> Screens.text(activity, R.id.activation_message).equals(expected));
            assertTrue(Screens.shown(activity, R.id.activation_layout));
        } finally {
            // The restart in finally leaves the server running for later tests even when an
            // assertion fails.
            IptvServer.start();
        }
    }

    @Test
    public void aCatalogueThatFailsToLoadShowsNotOnlineAndTheForm() throws Exception {
        ActivateActivity activity = Screens.launchApp();
        // Only get_series fails, so the account is accepted and the failure comes from loading
        // catalogues.
        IptvServer.fail("get_series");
        Screens.signIn(activity, "demo", "1234");
        String expected = activity.getString(R.string.not_online);
        Screens.waitUntil(() -> Screens.text(activity, R.id.activation_message).equals(expected));
        assertTrue(Screens.shown(activity, R.id.activation_layout));
    }

    @Test
    public void savedCredentialsLogInAtTheNextStartWithoutTheForm() throws Exception {
        Screens.home();
        // Clearing the live groups makes the count of 3 below prove the second start loaded the
        // catalogues again.
        AppConfig.liveGroups.clear();

        ActivateActivity again = Screens.launchApp();
        assertFalse(Screens.shown(again, R.id.activation_layout));
        assertTrue(Screens.waitForNext(again) instanceof MainActivity);
        assertEquals(3, AppConfig.liveGroups.size());
    }

    /** Activates with the MAC checkbox ticked, on a device with the given MAC. */
    private static ActivateActivity activateByMac(String mac) throws Exception {
        ActivateActivity activity = Screens.launchApp();
        // The address is set after launch and before the click, so the activation request carries
        // it.
        AppConfig.macAddress = mac;
        activity.findViewById(R.id.mac_activation_checkbox).performClick();
        activity.findViewById(R.id.activate_btn).performClick();
        return activity;
    }

    @Test
    public void macActivationSavesTheServersCredentialsAndLogsIn() throws Exception {
        ActivateActivity activity = activateByMac("00:1a:79:12:34:56");

        assertTrue(Screens.waitForNext(activity) instanceof MainActivity);
        assertEquals("demo", AppConfig.prefs.getString("username", ""));
        assertEquals("1234", AppConfig.prefs.getString("password", ""));
        assertTrue(IptvServer.requests().contains("POST /mag?mac=00:1a:79:12:34:56"));
    }

    @Test
    public void anUnknownMacShowsMagNotExist() throws Exception {
        ActivateActivity activity = activateByMac("00:1a:79:00:00:00");

        String expected = activity.getString(R.string.mag_notexist);
        Screens.waitUntil(() -> Screens.text(activity, R.id.activation_message).equals(expected));
        // An empty username shows nothing was saved for an unknown MAC.
        assertEquals("", AppConfig.prefs.getString("username", ""));
    }

    private static List<String> titles(List<MediaGroup> groups) {
        List<String> titles = new ArrayList<>();
        for (MediaGroup group : groups) titles.add(group.getTitle());
        return titles;
    }
}
