package com.britetro.alwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.britetro.alwan.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivateActivityTest {

    @Test
    public void launcherShowsTheFormAndDeviceIdAndTheMacCheckboxHidesTheFields() throws Exception {
        ActivateActivity activity = Screens.launchApp();

        assertTrue(Screens.shown(activity, R.id.activation_layout));
        assertEquals(activity.getString(R.string.activation_type), Screens.text(activity, R.id.activation_message));
        assertEquals(AppConfig.serverHost, Screens.text(activity, R.id.mac_address));
        assertEquals("Please activate your Wifi and try again", AppConfig.serverHost);

        activity.findViewById(R.id.mac_activation_checkbox).performClick();
        assertFalse(Screens.shown(activity, R.id.username_editText));
        assertFalse(Screens.shown(activity, R.id.password_editText));

        activity.findViewById(R.id.mac_activation_checkbox).performClick();
        assertTrue(Screens.shown(activity, R.id.username_editText));
        assertTrue(Screens.shown(activity, R.id.password_editText));
    }
}
