/*
 * Robolectric tests of calls placed from MainActivity's dialpad. dial taps the digit buttons for a
 * number and click idles after each tap, so every assert sees the work the tap queued. The tests
 * check the started call-screen intent and its session, the refusal of a second call, the toast
 * for an empty number, the no_network message before registration, and the hand-off of the
 * emergency number to the system dialer.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import org.fenvavia.ngn.sip.NgnAVSession;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Constants;

/** J6: calls from the keypad. */
@RunWith(RobolectricTestRunner.class)
public class KeypadTest {

    @Before
    public void freshEngine() {
        // Both static singletons are cleared so neither the engine nor the notification instance
        // carries over between tests.
        ReflectionHelpers.setStaticField(org.fenvavia.ngn.NgnEngine.class, "sInstance", null);
        ReflectionHelpers.setStaticField(CroutonNotification.class, "instance", null);
    }

    /** J6: digits typed on the dialpad are called on the active account and the call screen opens. */
    @Test
    public void dialOpensCallScreen() throws Exception {
        AppHarness app = new AppHarness().login();
        MainActivity main = app.registered();
        dial(main, "1002");
        click(main, R.id.screen_tab_dialer_button_call);

        // The intent is taken from the activity's shadow; it carries the call type and the session
        // id used to look up the session.
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(Constants.NEW_OUTGOING_CALL, call.getIntExtra(Constants.CALL_TYPE, 0));
        // -1 is only a default for a missing extra, so a missing id shows up as a failed lookup.
        NgnAVSession session = NgnAVSession.getSession(call.getLongExtra(Constants.CALL_SESSION_ID, -1));
        assertTrue(session.getRemotePartyUri().startsWith("sip:1002@"));
        assertEquals(NgnAVSession.InviteState.INCALL, session.getState());

        // A second call while this one is active and not held is refused.
        dial(main, "3");
        click(main, R.id.screen_tab_dialer_button_call);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** J6: no number, no registration, and the emergency number, which needs no registration. */
    @Test
    public void emergencyAndErrorsBeforeLogin() throws Exception {
        // A phone with a SIM card.
        ReflectionHelpers.setStaticField(EvberenSipClient.class, "telephonyManager",
                new TelephonyManager(RuntimeEnvironment.getApplication()) {
                    @Override
                    public boolean hasIccCard() {
                        return true;
                    }
                });
        // The app is started but never logged in, so the account is not registered.
        MainActivity main = new AppHarness().start().main.get();

        click(main, R.id.screen_tab_dialer_button_call);
        assertEquals(main.getString(R.string.nophonenumber), ShadowToast.getTextOfLatestToast());

        dial(main, "1002");
        click(main, R.id.screen_tab_dialer_button_call);
        // Without registration an ordinary number starts nothing and the no_network message is
        // shown.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(AppHarness.shows(main, main.getString(R.string.no_network)));

        // A long press on delete clears the typed 1002, so the number below is exactly 112.
        main.findViewById(R.id.screen_tab_dialer_button_del).performLongClick();
        dial(main, "112");
        click(main, R.id.screen_tab_dialer_button_call);
        // The dialer intent is queued on the application, not on MainActivity, so it is read from
        // the application's shadow.
        Intent dialer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dialer.getAction());
        assertEquals("tel:112", dialer.getDataString());
    }

    /**
     * Ordered so that index n holds the button for digit n.
     */
    private static final int[] DIGITS = {R.id.view_dialer_buttons_0, R.id.view_dialer_buttons_1,
            R.id.view_dialer_buttons_2, R.id.view_dialer_buttons_3, R.id.view_dialer_buttons_4,
            R.id.view_dialer_buttons_5, R.id.view_dialer_buttons_6, R.id.view_dialer_buttons_7,
            R.id.view_dialer_buttons_8, R.id.view_dialer_buttons_9};

    private static void dial(MainActivity main, String number) {
        for (char digit : number.toCharArray()) {
            // digit - '0' turns '0'..'9' into 0..9, so '5' picks DIGITS[5]; any non-digit
            // character would index outside the array, so only digit strings can be passed.
            click(main, DIGITS[digit - '0']);
        }
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        AppHarness.idle();
    }
}
