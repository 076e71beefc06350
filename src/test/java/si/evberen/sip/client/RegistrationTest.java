/*
 * Tests the login path: the provisioned account registers, the login screen finishes with
 * RESULT_OK, and MainActivity starts MainService. It also checks that a registration failure
 * broadcast reporting a transport error changes the stored SIP transport of the first account to
 * TCP, and that the change is saved.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import si.evberen.sip.client.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /** J2: the provisioned account registers and the login hands back to MainActivity. */
    @Test
    public void provisionedAccountRegisters() throws Exception {
        AppHarness app = new AppHarness().login();
        // By the time login() returns, the engine is registered and the login screen is finishing
        // with RESULT_OK.
        assertTrue(Engine.getInstance().isRegisteredCollection());
        assertTrue(app.login.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(app.login).getResultCode());
        MainActivity main = app.registered();
        // The first service started from the application must be MainService.
        assertEquals(MainService.class.getName(),
                shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());

        // A transport error swaps the accounts' transport for the next try, and the swap is kept.
        main.sendBroadcast(new Intent(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT).putExtra(NgnEventArgs.EXTRA_EMBEDDED,
                new NgnRegistrationEventArgs(NgnRegistrationEventTypes.REGISTRATION_NOK, (short) 503, "Transport error.", "sip:1001@127.0.0.1", "")));
        // Idling delivers the REGISTRATION_NOK broadcast, with code 503 and phrase "Transport
        // error.", to the app's registration receiver.
        AppHarness.idle();
        // The stored transport is read from the preferences, which shows the change was saved and
        // not only applied in memory.
        assertEquals("TCP", EvberenSipClient.getAllAccountPreferences().get(0).getSipTransport());
    }
}
