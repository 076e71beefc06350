/*
 * Robolectric tests of incoming SIP calls, from the ring through CallScreenActivity to
 * AVSessionManager. setUp resets the engine and the telephony and vibrator fields cached in
 * EvberenSipClient, logs in, registers and starts MainService, and tearDown destroys the service
 * and every session. Each test rings calls in with AppHarness.ring and reads the outcome from the
 * session state, the buttons' visibility, the shadowed vibrator and notifications, and the queue
 * of started activities. Calls beyond what is allowed are checked both by the session being
 * inactive and by no new call-screen intent being queued.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession.InviteState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.session.AVSessionManager;

/** J8: an incoming call through MainService's receiver, CallScreenActivity and AVSessionManager. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private MainService service;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
        // KeypadTest stores its own TelephonyManager subclass in this static field, so both cached
        // fields are cleared to keep that from being seen here.
        ReflectionHelpers.setStaticField(EvberenSipClient.class, "telephonyManager", null);
        ReflectionHelpers.setStaticField(EvberenSipClient.class, "vibrator", null);
        new AppHarness().login().registered();
        service = AppHarness.startService(MainService.class);
    }

    @After
    public void tearDown() {
        service.onDestroy();
        AVSessionManager.destroyAVSessions();
    }

    /** J8: the call opens the call screen ringing, with the caller's name; Pick up answers it. */
    @Test
    public void incomingCallRingsAndIsAnswered() throws Exception {
        NgnAVSession call = AppHarness.ring("2002", "Bob Builder");
        CallScreenActivity screen = AppHarness.started(CallScreenActivity.class);
        assertNotNull(screen);
        // The shadow vibrator reports vibration while the call is still ringing; after Pick up it
        // must have stopped.
        assertTrue(vibrator().isVibrating());
        // The notification with this id is expected to say "In a call" and to carry
        // FLAG_ONGOING_EVENT, which the bit test below checks.
        Notification inCall = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(19820412);
        assertEquals("In a call", String.valueOf(inCall.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue((inCall.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The caller's display name given to ring, not the number, is what the screen shows.
        assertEquals("Bob Builder", ((TextView) screen.findViewById(R.id.screen_call_calls_item_displayname)).getText().toString());
        View pick = screen.findViewById(R.id.view_call_incall_audio_button_pick);
        assertEquals(View.VISIBLE, pick.getVisibility());

        pick.performClick();
        AppHarness.idle();
        assertEquals(InviteState.INCALL, call.getState());
        assertFalse(vibrator().isVibrating());
        // After answering, Pick up is made INVISIBLE rather than GONE, while Hang up becomes
        // visible.
        assertEquals(View.INVISIBLE, pick.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_call_incall_audio_button_hang).getVisibility());
    }

    /** Decline ends the ringing call and closes the screen, as no other call is left. */
    @Test
    public void declineEndsTheCall() throws Exception {
        NgnAVSession call = AppHarness.ring("2002", null);
        CallScreenActivity screen = AppHarness.started(CallScreenActivity.class);
        screen.findViewById(R.id.view_call_incall_audio_button_decline).performClick();
        AppHarness.idle();
        assertFalse(call.isActive());
        // The declined session is not only inactive but also gone from NgnAVSession's registry.
        assertNull(NgnAVSession.getSession(call.getId()));
        assertTrue(screen.isFinishing());
    }

    /** A second call while one rings is turned away, and so is a third while two calls are up. */
    @Test
    public void callsOverTheLimitAreRejected() throws Exception {
        NgnAVSession first = AppHarness.ring("2002", null);
        ActivityController<CallScreenActivity> screen = Robolectric.buildActivity(CallScreenActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        NgnAVSession ringingToo = AppHarness.ring("2003", null);
        // A second call while the first still rings is refused: its session is not active and no
        // call screen is started for it.
        assertFalse(ringingToo.isActive());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        View pick = screen.get().findViewById(R.id.view_call_incall_audio_button_pick);
        pick.performClick();
        AppHarness.idle();
        // Once the first call is answered, one more ringing call is allowed.
        NgnAVSession waiting = AppHarness.ring("2004", null);
        assertTrue(waiting.isActive());
        screen.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The same pick view is reused after newIntent, so the screen must now apply it to the
        // waiting call.
        pick.performClick();
        AppHarness.idle();
        assertEquals(2, AVSessionManager.getNumberOfActiveSessions());

        // With two calls up, a third ring is refused in the same way as the second was.
        NgnAVSession third = AppHarness.ring("2005", null);
        assertFalse(third.isActive());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(first.isActive() && waiting.isActive());
    }

    /** A GSM call going off-hook holds the SIP call; a SIP call arriving then can be declined, not picked up. */
    @Test
    public void gsmCallTakesPrecedence() throws Exception {
        NgnAVSession first = AppHarness.ring("2002", null);
        ActivityController<CallScreenActivity> screen = Robolectric.buildActivity(CallScreenActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        screen.get().findViewById(R.id.view_call_incall_audio_button_pick).performClick();
        AppHarness.idle();

        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The off-hook state is set both on the shadow TelephonyManager and in the broadcast's
        // EXTRA_STATE, so a receiver reading either one sees the GSM call in progress.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        AppHarness.idle();
        // The answered SIP call is put on local hold when the GSM call goes off-hook.
        assertTrue(first.isLocalHeld());

        AppHarness.ring("2003", null);
        screen.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // While the GSM call is up, the new SIP call's Pick up is GONE and only Decline remains.
        assertEquals(View.GONE, screen.get().findViewById(R.id.view_call_incall_audio_button_pick).getVisibility());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.view_call_incall_audio_button_decline).getVisibility());
    }

    /**
     * Returns the Robolectric shadow of the application's Vibrator so tests can query isVibrating.
     */
    private static org.robolectric.shadows.ShadowVibrator vibrator() {
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
    }
}
