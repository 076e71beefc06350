/*
 * Tests the settings screen in MainActivity: changes made through its views are stored in the
 * app's preferences and the system screen-timeout setting, and an account provisioned without
 * video, PBX feature codes and RCS gets a reduced screen. freshEngine resets the engine singleton
 * before each test. openSettings opens the screen through the menu and returns its fragment's
 * view.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.fenvavia.ngn.NgnEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import si.evberen.sip.client.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void freshEngine() {
        ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
    }

    private static View openSettings(MainActivity main) {
        AppHarness.menu(main, "settings");
        return main.getSupportFragmentManager().findFragmentByTag("settings_screen").getView();
    }

    /**
     * J31: what the user changes on the settings screen is stored (the screen timeout in the
     * system settings), and the status notification follows its checkbox.
     */
    @Test
    public void settingsChangeStoredPreferences() throws Exception {
        MainActivity main = new AppHarness().login().resumed();
        View settings = openSettings(main);

        settings.findViewById(R.id.contact_action_audio).performClick();
        settings.findViewById(R.id.status_notification_checkbox).performClick();
        // One click on the VCC switch; afterwards the stored VCC status reads false.
        settings.findViewById(R.id.vcc_switch).performClick();
        ((Spinner) settings.findViewById(R.id.vcc_rssi_threshold)).setSelection(0);
        // The timeout option's view id is the timeout in milliseconds, here 2 * 60000 = 120000 for
        // two minutes, and that value is what lands in SCREEN_OFF_TIMEOUT.
        settings.findViewById(2 * 60000).performClick();
        AppHarness.idle();

        assertEquals(R.id.contact_action_audio, EvberenSipClient.getGeneralAccountPreferences().getDefaultLdapClickAction());
        assertTrue(EvberenSipClient.isStatusNotificationEnabled());
        assertFalse(EvberenSipClient.getVccStatus());
        // Spinner position 0 stores a threshold of -100.
        assertEquals(-100, EvberenSipClient.getVccRssiThreshold());
        assertEquals(2 * 60000, Settings.System.getInt(main.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the checkbox on, the status notification is posted under id 19820414.
        assertNotNull(shadowOf(nm).getNotification(19820414));
    }

    /**
     * J31: for an account without video, PBX and RCS only the audio action is left (ask is dropped),
     * the stored action that is gone falls back to audio, and the PBX and RCS settings are absent.
     */
    @Test
    public void plainAccountKeepsOnlyAudioAction() throws Exception {
        // login takes a function that rewrites the provisioning reply; here three feature flags
        // are turned from true to false.
        MainActivity main = new AppHarness().login(reply -> reply
                .replace("<video_codecs_enabled>true", "<video_codecs_enabled>false")
                .replace("<pbx_feature_codes_enabled>true", "<pbx_feature_codes_enabled>false")
                .replace("<rcs_enabled>true", "<rcs_enabled>false")).resumed();
        View settings = openSettings(main);

        RadioGroup actions = settings.findViewById(R.id.default_user_action_radio_group);
        // Only one action button is left in the group, and it is audio.
        assertEquals(1, actions.getChildCount());
        assertTrue(((RadioButton) actions.findViewById(R.id.contact_action_audio)).isChecked());
        assertEquals(R.id.contact_action_audio, EvberenSipClient.getGeneralAccountPreferences().getDefaultLdapClickAction());
        assertEquals(View.GONE, settings.findViewById(R.id.vcc_wrapper).getVisibility());
        // The sleep-timeout section is not in the view hierarchy at all, not just hidden.
        assertNull(settings.findViewById(R.id.sleep_timeout_wrapper));
    }
}
