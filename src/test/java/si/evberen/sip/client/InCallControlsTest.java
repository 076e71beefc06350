/*
 * Robolectric tests of the call screen's in-call controls. Each test starts from a registered
 * login and a running MainService, brings in a call through AppHarness.ring and opens
 * CallScreenActivity from the intent that call started. It then taps Pick up before using mute,
 * speaker, the DTMF pad or Hang up. Results are read from AudioManager, the session's isActive,
 * the activity's isFinishing, the last history event and the shadowed NotificationManager and
 * SensorManager. setUp clears NgnEngine's static instance and tearDown destroys the service and
 * every AV session, so no test sees calls left over from another.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.widget.TextView;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.model.NgnHistoryEvent;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.session.AVSessionManager;

/** J9: the call screen's hang up, mute, speaker and DTMF controls. */
@RunWith(RobolectricTestRunner.class)
public class InCallControlsTest {
    private MainService service;

    @Before
    public void setUp() throws Exception {
        // Clears NgnEngine's static sInstance so this test builds its own engine instead of
        // reusing one from an earlier test.
        ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
        new AppHarness().login().registered();
        service = AppHarness.startService(MainService.class);
    }

    @After
    public void tearDown() {
        // The service and the static AVSessionManager state are torn down in this order, so
        // vgCallsContainer and the session count start empty in the next test.
        service.onDestroy();
        AVSessionManager.destroyAVSessions();
    }

    /** J9: mute and speaker switch the audio, the dial pad shows the tones sent, Hang up ends the call. */
    @Test
    public void muteSpeakerDtmfAndHangUp() throws Exception {
        // The returned session is kept so that after Hang up the test can check that this very
        // call is no longer active.
        NgnAVSession call = AppHarness.ring("2002", null);
        CallScreenActivity screen = answer();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

        screen.findViewById(R.id.view_call_incall_audio_imageButton_mute).performClick();
        assertTrue(audio.isMicrophoneMute());
        screen.findViewById(R.id.view_call_incall_audio_imageButton_speaker).performClick();
        assertTrue(audio.isSpeakerphoneOn());

        // The DTMF button opens a dialog, and ShadowDialog.getLatestDialog() is the only handle
        // the test has on it.
        screen.findViewById(R.id.view_call_incall_audio_imageButton_dtmf).performClick();
        Dialog pad = ShadowDialog.getLatestDialog();
        pad.findViewById(R.id.view_dialer_buttons_5).performClick();
        pad.findViewById(R.id.view_dialer_buttons_star).performClick();
        pad.findViewById(R.id.view_dialer_buttons_sharp).performClick();
        // Each tapped key is appended in order, so 5, star and sharp read back as "5*#".
        assertEquals("5*#", ((TextView) pad.findViewById(R.id.dtmf_number)).getText().toString());

        screen.findViewById(R.id.view_call_incall_audio_button_hang).performClick();
        // Idling lets the work queued by the click run before the call state, the activity and the
        // history are checked.
        AppHarness.idle();
        assertFalse(call.isActive());
        assertTrue(screen.isFinishing());
        NgnHistoryEvent last = Engine.getInstance().getLastHistoryEvent();
        // The call was answered from the incoming side, so the last history entry is Incoming and
        // carries the caller's number as its display name.
        assertEquals(NgnHistoryEvent.StatusType.Incoming, last.getStatus());
        assertEquals("2002", last.getDisplayName());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // After the call ends, no notification with this id is left in the shadowed
        // NotificationManager.
        assertNull(shadowOf(nm).getNotification(19829417));
    }

    /** Hang up ends only the selected call; the screen stays for the call left and closes with it. */
    @Test
    public void hangUpEndsTheSelectedCallOnly() throws Exception {
        NgnAVSession first = AppHarness.ring("2002", null);
        // The screen is built through an ActivityController rather than answer(), so the second
        // call's intent can later be delivered to this same activity with newIntent.
        ActivityController<CallScreenActivity> screen = Robolectric.buildActivity(CallScreenActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        screen.get().findViewById(R.id.view_call_incall_audio_button_pick).performClick();
        AppHarness.idle();
        NgnAVSession second = AppHarness.ring("2003", null);
        // getNextStartedActivity consumed the first call's intent above, so this picks up the one
        // the second ring started.
        screen.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        screen.get().findViewById(R.id.view_call_incall_audio_button_pick).performClick();
        AppHarness.idle();

        // Both calls are picked up, and the second pick makes the second call the selected one, so
        // this Hang up must end 2003 and leave 2002 running.
        screen.get().findViewById(R.id.view_call_incall_audio_button_hang).performClick();
        AppHarness.idle();
        assertFalse(second.isActive());
        assertTrue(first.isActive());
        assertFalse(screen.get().isFinishing());
        // One call item is left in the static container, the one for 2002.
        assertEquals(1, AVSessionManager.vgCallsContainer.getChildCount());

        screen.get().findViewById(R.id.view_call_incall_audio_button_hang).performClick();
        AppHarness.idle();
        assertFalse(first.isActive());
        assertTrue(screen.get().isFinishing());
    }

    /** The call screen that Hang up closes lets go of the proximity sensor. */
    @Test
    public void closedScreenReleasesSensor() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // A proximity sensor is added to the shadow SensorManager so the call screen has one to
        // register with once the call is picked up.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        AppHarness.ring("2002", null);
        ActivityController<CallScreenActivity> screen = Robolectric.buildActivity(CallScreenActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        screen.get().findViewById(R.id.view_call_incall_audio_button_pick).performClick();
        AppHarness.idle();
        // The activity itself is the registered sensor listener.
        assertTrue(shadowOf(sensors).hasListener(screen.get()));
        screen.get().findViewById(R.id.view_call_incall_audio_button_hang).performClick();
        // isFinishing alone does not run onDestroy under Robolectric, so the lifecycle is driven
        // to destroy to see whether the listener is dropped there.
        screen.pause().stop().destroy();
        AppHarness.idle();
        assertFalse(shadowOf(sensors).hasListener(screen.get()));
    }

    /**
     * Opens the call screen that the ring started, taps Pick up and idles, so callers get a screen
     * with the call already answered.
     */
    private static CallScreenActivity answer() {
        CallScreenActivity screen = AppHarness.started(CallScreenActivity.class);
        screen.findViewById(R.id.view_call_incall_audio_button_pick).performClick();
        AppHarness.idle();
        return screen;
    }
}
