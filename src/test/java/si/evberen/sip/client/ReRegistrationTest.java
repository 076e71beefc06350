/*
 * Tests that MainService registers again after the network is lost and comes back. With the
 * network off, the engine is unregistered and the status notification reads "Offline"; with it
 * back, the engine registers within 12 s and the text reads "Signed in over Wi-Fi". An account
 * change saved while the service runs must still be stored after the re-registration. status()
 * reads the text of the notification posted under id 19820414.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReRegistrationTest {

    /** J3: losing the network stops the SIP stack; when it comes back MainService registers again. */
    @Test
    public void registersAgainWhenTheNetworkComesBack() throws Exception {
        AppHarness app = new AppHarness().login();
        app.registered();
        // The finished login screen is destroyed, as the system does.
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(app.login);
        // The status notification is switched on so that status() has a notification to read.
        EvberenSipClient.saveStatusNotificationSwitch(true);
        AppHarness.startService(MainService.class);
        Engine engine = Engine.getInstance();
        // The user's account change while the service runs outlives its re-registration.
        si.evberen.sip.client.data.Account account = EvberenSipClient.getAllAccountPreferences().get(0);
        account.setDisplayName("Ana");
        EvberenSipClient.saveAccountPreferences(account, si.evberen.sip.client.data.Account.getPreferencesTag(0));

        AppHarness.network(false);
        AppHarness.idle();
        // With the network gone the engine must report no registration.
        assertFalse(engine.isRegisteredCollection());
        assertEquals("Offline", status());

        AppHarness.network(true);
        // Registering again is asynchronous; polls for up to 12000 ms.
        assertTrue(AppHarness.waitFor(engine::isRegisteredCollection, 12000));
        AppHarness.idle();
        assertEquals("Signed in over Wi-Fi", status());
        assertTrue(EvberenSipClient.getAllAccountPreferences().get(0).isAccountRegistered());
        assertEquals("Ana", EvberenSipClient.getAllAccountPreferences().get(0).getDisplayName());
    }

    private static String status() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(19820414);
        // Returns null when no notification is posted under that id; otherwise returns its
        // EXTRA_TEXT as a string.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
