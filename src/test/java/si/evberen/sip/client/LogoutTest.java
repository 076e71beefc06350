/*
 * Logs in with the status notification switch on, chooses logout in MainActivity's sliding menu,
 * and checks that the engine is unregistered and stopped, MainService is stopped, the
 * notifications are cleared and the login screen is requested for a result. That login screen is
 * then built from the captured intent and backed out of. Its result is handed back to
 * MainActivity, which must then finish.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;

import si.evberen.sip.client.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /**
     * J37: logout from the sliding menu unregisters, stops MainService and the engine, clears the
     * notifications and asks for the login again; leaving that login screen closes the app.
     */
    @Test
    public void logoutReturnsToLogin() throws Exception {
        EvberenSipClient.saveStatusNotificationSwitch(true);
        MainActivity main = new AppHarness().login().resumed();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(19820414));
        ShadowApplication app = shadowOf(main.getApplication());
        // The stopped-service queue is drained first, so the read after logout sees logout's stop
        // of MainService and not an earlier one.
        while (app.getNextStoppedService() != null) {
            // the login screen's own stop of MainService
        }

        AppHarness.menu(main, "logout");
        assertFalse(Engine.getInstance().isRegisteredCollection());
        assertFalse(Engine.getInstance().isStarted());
        assertEquals(MainService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertFalse(EvberenSipClient.getUserRegistrationState());
        IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginScreenActivity.class.getName(), next.intent.getComponent().getClassName());

        // setup() runs the create, start and resume steps. Back then sets the login screen's
        // result, which receiveResult delivers to MainActivity as if that screen had returned.
        LoginScreenActivity login = Robolectric.buildActivity(LoginScreenActivity.class, next.intent).setup().get();
        login.onBackPressed();
        shadowOf(main).receiveResult(next.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertTrue(main.isFinishing());
    }
}
