/*
 * Tests that tapping the app's notifications brings MainActivity to the matching screen, both
 * while it runs and after it has been destroyed. setUp resets the engine, turns the status
 * notification on, logs in and resumes MainActivity. tap sends a posted notification's content
 * intent and returns the activity intent it starts; the tests hand that intent to MainActivity
 * either as a new intent or as its launch intent. Screens are told apart by the tag of the
 * fragment in the fragment container.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.sip.NgnMessagingSession;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import si.evberen.sip.client.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
        // Turns the status notification on before login, so it is posted under id 19820414, the id
        // the first test taps.
        EvberenSipClient.saveStatusNotificationSwitch(true);
        app = new AppHarness().login();
        app.resumed();
    }

    /** Taps the new-message notification an incoming MESSAGE posts; gives the intent it starts. */
    private Intent tapMessageNotification() throws Exception {
        // Hands a MESSAGE from user 1002 straight to the messaging session code, as the network
        // would; idling then lets the app post its notification.
        NgnMessagingSession.receiveMessage(Engine.getInstance().getSipStack(), "sip:1002@127.0.0.1", "text/plain", "Hello".getBytes());
        AppHarness.idle();
        return tap(19820413);
    }

    private Intent tap(int id) throws Exception {
        NotificationManager nm = (NotificationManager) app.main.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the notification's PendingIntent records the started activity on the
        // application's shadow, where the next line reads it.
        shadowOf(nm).getNotification(id).contentIntent.send();
        return shadowOf(app.main.get().getApplication()).getNextStartedActivity();
    }

    private static String screen(MainActivity main) {
        // Each screen fragment is added with a tag such as "phone_screen", so the tag shows which
        // screen is current.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getTag();
    }

    /**
     * J34: a notification tap brings the running MainActivity to its screen and closes the menu;
     * the status notification's tap goes back to the keypad, a tab.
     */
    @Test
    public void notificationTapOpensItsScreen() throws Exception {
        MainActivity main = app.main.get();
        // Opens the sliding menu first, so the test can check that the tap closes it.
        shadowOf(main).clickMenuItem(android.R.id.home);
        // Delivers the tap's intent to the running activity through onNewIntent.
        app.main.newIntent(tapMessageNotification());
        AppHarness.idle();
        assertEquals("messages_history_screen", screen(main));
        assertEquals(android.view.View.GONE, main.findViewById(R.id.sliding_menu_container).getVisibility());
        app.main.newIntent(tap(19820414));
        AppHarness.idle();
        assertEquals("phone_screen", screen(main));
    }

    /** J34: after MainActivity has closed, the tap starts it on that screen, without a new login. */
    @Test
    public void notificationTapStartsMainActivityOnItsScreen() throws Exception {
        Intent tap = tapMessageNotification();
        // MainActivity is destroyed before the tap's intent is used, so that intent must create a
        // fresh one.
        app.main.pause().stop().destroy();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        AppHarness.idle();
        assertEquals("messages_history_screen", screen(main));
        // No activity started, such as a login screen: the new MainActivity goes on with the
        // existing registration.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
