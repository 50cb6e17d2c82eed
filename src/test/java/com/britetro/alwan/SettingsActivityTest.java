/*
 * Covers the settings screen reached from home, and the update flow that settings shares with the
 * activation screen, against the local IptvServer. openSettings signs in with the demo account and
 * opens settings. update takes the update dialog through the download to the installer intent, and
 * assertInstallsTheServersPackage checks that intent and the downloaded file against the server's
 * package. The password and reset tests write user_password into the shared preferences after
 * settings has opened, so the dialogs see it, and each test reads toasts or preference values
 * after a click to follow one branch.
 */
package com.britetro.alwan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.britetro.alwan.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.IptvServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static SettingsActivity openSettings() throws Exception {
        MainActivity home = Screens.home();
        home.findViewById(R.id.btn_settings).performClick();
        // The settings button is expected to start SettingsActivity, and Screens.next launches it
        // as the system would.
        return (SettingsActivity) Screens.next(home);
    }

    /** Presses the screen's update button and, when offered, Update; returns the installer intent. */
    private static Intent update(Activity screen) throws Exception {
        screen.findViewById(R.id.update_btn).performClick();
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // The update check must post the app name and its version 2.6 as a form body, exactly as
        // this string appears in the server's log.
        assertTrue(IptvServer.requests().contains("POST /update name=alwan&version=2.6&"));
        // Yes starts the download. The installer is started only once the download ends, so the
        // test waits for a started activity.
        Screens.clickInDialog(R.id.yes_button);
        Screens.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // The progress dialog goes once the download is done.
        Screens.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // getNextStartedActivity consumes the intent that peekNextStartedActivity only looked at
        // while waiting.
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * The intent must view the file as an Android package through the app's FileProvider
     * authority. update.apk in the external files folder must match the server's file byte for
     * byte.
     */
    private static void assertInstallsTheServersPackage(Intent install) throws Exception {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.britetro.alwan.provider", install.getData().getAuthority());
        File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "update.apk");
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/data/update.apk")), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void settingsShowTheAccountAndSaveRunOnStartUp() throws Exception {
        SettingsActivity settings = openSettings();

        // The version shown matches the 2.6 that the update check sends.
        assertEquals("2.6", Screens.text(settings, R.id.settings_version));
        assertEquals("demo", Screens.text(settings, R.id.settings_account_user));
        assertTrue(Screens.shown(settings, R.id.settings_account_user));
        assertEquals(AppConfig.macAddress, Screens.text(settings, R.id.settings_mac));
        // The "-" defaults apply only when a key is missing, so the screen must show whatever was
        // stored for creation and expiry.
        assertEquals(AppConfig.prefs.getString("created_at", "-"), Screens.text(settings, R.id.settings_create_date));
        assertEquals(AppConfig.prefs.getString("exp_date", "-"), Screens.text(settings, R.id.settings_expire_date));
        // The demo account is not a trial, so the screen shows no.
        assertEquals("no", Screens.text(settings, R.id.settings_is_trial));

        CheckBox runOnStart = settings.findViewById(R.id.runOnStart);
        // Run on start-up starts unchecked, and one click stores true under runOnStartUp straight
        // away.
        assertFalse(runOnStart.isChecked());
        runOnStart.performClick();
        assertTrue(AppConfig.prefs.getBoolean("runOnStartUp", false));
    }

    @Test
    public void changePasswordNeedsTheOldOneAndRejectsEmptyShortAndMismatchedEntries() throws Exception {
        SettingsActivity settings = openSettings();
        // commit writes synchronously, so the password is stored before the dialog is opened and
        // checks it.
        AppConfig.prefsEditor.putString("user_password", "1357").commit();
        settings.findViewById(R.id.change_pass_btn).performClick();

        // Each row holds the old password, new, confirm and the expected toast. Every row breaks
        // only the one rule it targets, and only the last is fully valid.
        String[][] cases = {
                {"0000", "2468", "2468", "Old Password is wrong!"},
                {"1357", "", "", "New password must not be empty!"},
                {"1357", "24", "24", "New password be 4 numbers!"},
                {"1357", "2468", "8642", "New password fields must be equal"},
                {"1357", "2468", "2468", "Password changed successfully"},
        };
        // The same dialog stays open between rows, so its fields are overwritten each time rather
        // than typed into a new dialog.
        for (String[] c : cases) {
            Screens.typeInDialog(R.id.old_password, c[0]);
            Screens.typeInDialog(R.id.password, c[1]);
            Screens.typeInDialog(R.id.confirm_password, c[2]);
            Screens.clickInDialog(R.id.save_password);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // Only the last row is saved, so the stored password ends up as 2468.
        assertEquals("2468", AppConfig.prefs.getString("user_password", ""));
    }

    @Test
    public void resetClearsTheAccountAndTheDatabaseAndReturnsToActivation() throws Exception {
        SettingsActivity settings = openSettings();
        // The database file is named after the app_name string, and it must exist after sign-in.
        File database = settings.getDatabasePath(settings.getString(R.string.app_name));
        assertTrue(database.exists());

        settings.findViewById(R.id.reset_btn).performClick();
        // With no password set, reset asks only for confirmation, then clears the stored username,
        // deletes the database and returns to ActivateActivity while finishing settings.
        Screens.clickInDialog(R.id.yes_button);

        assertNull(AppConfig.prefs.getString("username", null));
        assertFalse(database.exists());
        assertEquals(ActivateActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void resetAsksForTheParentalPasswordWhenOneIsSet() throws Exception {
        SettingsActivity settings = openSettings();
        // With a password set, reset first asks for it before the confirmation.
        AppConfig.prefsEditor.putString("user_password", "1357").commit();

        settings.findViewById(R.id.reset_btn).performClick();
        Screens.typeInDialog(R.id.password, "0000");
        Screens.clickInDialog(R.id.enter_password);
        // A wrong password gives a toast and leaves the account in place.
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
        assertEquals("demo", AppConfig.prefs.getString("username", null));

        settings.findViewById(R.id.reset_btn).performClick();
        // The right password leads on to the confirmation dialog, and Yes clears the stored
        // username.
        Screens.typeInDialog(R.id.password, "1357");
        Screens.clickInDialog(R.id.enter_password);
        Screens.clickInDialog(R.id.yes_button);
        assertNull(AppConfig.prefs.getString("username", null));
    }

    @Test
    public void settingsUpdateDownloadsTheServersPackageAndStartsTheInstaller() throws Exception {
        assertInstallsTheServersPackage(update(openSettings()));
    }

    @Test
    public void activationScreenUpdateDownloadsTheServersPackageAndStartsTheInstaller() throws Exception {
        // launchApp stops at the activation screen without signing in, and its update button runs
        // the same flow as the one in settings.
        assertInstallsTheServersPackage(update(Screens.launchApp()));
    }

    @Test
    public void anUpToDateVersionToastsTheServersMessage() throws Exception {
        SettingsActivity settings = openSettings();
        // With the server's version equal to the app's 2.6, the check toasts the server's message
        // instead of offering a download.
        IptvServer.setAppVersion("2.6");
        settings.findViewById(R.id.update_btn).performClick();
        Screens.waitUntil(() -> "Version 2.6 is the latest".equals(ShadowToast.getTextOfLatestToast()));
    }
}
