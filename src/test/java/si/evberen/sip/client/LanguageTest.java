/*
 * A Robolectric test of switching the app language from the settings screen. choose taps a
 * language button, checks that the code is stored and that MainActivity finishes and asks for a
 * restart with FLAG_ACTIVITY_NEW_TASK, then builds the restarted activity from that intent. The
 * test goes English to Slovenian and back, reading tab and title texts.
 */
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

/**
 * A Robolectric runner supplies the Android resources whose locale the test switches.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /**
     * J32: a language chosen in the settings is stored and MainActivity restarts in it, on the
     * keypad, with its texts in that language; English brings the English texts back.
     */
    @Test
    public void languageSwitchRestartsInNewLocale() throws Exception {
        MainActivity main = new AppHarness().login().resumed();
        AppHarness.menu(main, "settings");
        MainActivity slovenian = choose(main, R.id.slovenian, "sl");
        // The restarted activity opens on the keypad fragment, tagged phone_screen, and starts
        // nothing further.
        assertEquals("phone_screen", slovenian.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getTag());
        assertNull(shadowOf(slovenian).getNextStartedActivity());
        // The first tab's text comes from the Slovenian resources.
        assertEquals("Tipkovnica", slovenian.getActionBar().getTabAt(0).getText().toString());
        AppHarness.menu(slovenian, "settings");
        assertTrue(((RadioButton) slovenian.findViewById(R.id.slovenian)).isChecked());
        assertEquals("Nastavitve", slovenian.getTitle().toString());

        MainActivity english = choose(slovenian, R.id.english, "en");
        assertEquals("Keypad", english.getActionBar().getTabAt(0).getText().toString());
    }

    /** Clicks the language's button and returns MainActivity as the restart it asks for starts it. */
    private static MainActivity choose(MainActivity main, int button, String code) {
        main.findViewById(button).performClick();
        assertEquals(code, MyLocale.getCurrentLanguageCode());
        assertTrue(main.isFinishing());
        // The restart intent is queued on the application and read from its shadow.
        Intent restart = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Robolectric does not launch the queued intent, so the test builds the restarted activity
        // from it and checks its resource locale.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        AppHarness.idle();
        assertEquals(code, again.getResources().getConfiguration().locale.getLanguage());
        return again;
    }
}
