package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.util.MyLocale;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /** J32: a language chosen in the settings is stored and MainActivity restarts in it, on the keypad. */
    @Test
    public void languageSwitchRestartsInNewLocale() throws Exception {
        MainActivity main = new AppHarness().login().resumed();
        AppHarness.menu(main, "settings");
        main.findViewById(R.id.russian).performClick();

        assertEquals("ru", MyLocale.getCurrentLanguageCode());
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        AppHarness.idle();
        assertEquals("ru", again.getResources().getConfiguration().locale.getLanguage());
        assertEquals("phone_screen", again.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getTag());
        assertNull(shadowOf(again).getNextStartedActivity());
        AppHarness.menu(again, "settings");
        assertTrue(((RadioButton) again.findViewById(R.id.russian)).isChecked());
    }
}
