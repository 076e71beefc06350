/*
 * Robolectric tests of video calls. One test turns an audio call into video and back with the call
 * item's buttons. The other answers an incoming video call. Each test clears the AV sessions and
 * the NgnEngine singleton, then logs in and resumes MainActivity through AppHarness. Robolectric
 * does not launch started activities by itself, so videoScreen takes the call screen's next
 * started intent, checks that it targets VideoCallScreenActivity and builds that activity from it.
 * AppHarness.idle() after a click lets queued work and broadcasts run before the asserts.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.activities.VideoCallScreenActivity;
import si.evberen.sip.client.session.AVSessionManager;

/** J12: a video call and the switch between audio and video (CallScreenActivity, VideoCallScreenActivity). */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Removes sessions left by earlier tests, so session lookups and the active-session count
        // start empty.
        AVSessionManager.destroyAVSessions();
        ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
        main = new AppHarness().login().resumed();
    }

    /** J12: the item's video button turns an audio call into video (the video screen opens, again from the camera button) and back. */
    @Test
    public void switchAudioCallToVideoAndBack() throws Exception {
        // The accelerometer must be added to the shadow SensorManager before the video screen
        // opens, so that the screen has a sensor to listen to; the rotation check later sends its
        // reading through it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) main.getSystemService(android.content.Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<CallScreenActivity> screen = CallControlTest.dial(main, "1002");
        NgnAVSession call = CallControlTest.session("1002");
        View videoButton = call.getCallView().findViewById(R.id.screen_call_calls_item_videobutton);
        // Clicking the video button changes the media type to AudioVideo. No confirmation dialog
        // is shown and the speaker is turned on.
        videoButton.performClick();
        AppHarness.idle();
        assertEquals(NgnMediaType.AudioVideo, call.getMediaType());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(EvberenSipClient.getAudioManager().isSpeakerphoneOn());
        VideoCallScreenActivity video = videoScreen(screen.get());
        // The remote video frame is expected to hold exactly one child view.
        assertEquals(1, ((ViewGroup) video.findViewById(R.id.view_call_incall_video_FrameLayout_remote_video)).getChildCount());
        View camera = ((ViewGroup) video.findViewById(R.id.view_call_incall_video_FrameLayout_local_video)).getChildAt(0);
        assertEquals(View.VISIBLE, camera.getVisibility());
        // Turned a quarter to the left, the camera preview turns with the display.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // With the display at ROTATION_90 and gravity along negative x, the local preview is
        // expected at 270 degrees.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {-9.8f, 0, 0}).build(), accelerometer);
        assertEquals(270f, camera.getRotation(), 0);
        // Back hides the preview as INVISIBLE, not GONE, and finishes only the video screen; the
        // call stays up.
        video.onBackPressed();
        assertEquals(View.INVISIBLE, camera.getVisibility());
        assertTrue(video.isFinishing());
        // The camera button opens the video screen again; videoScreen asserts the started intent.
        call.getCallView().findViewById(R.id.screen_call_calls_item_camerabutton).performClick();
        videoScreen(screen.get());

        // A second click on the video button returns the call to audio. No video screen is started
        // and the camera button is hidden.
        videoButton.performClick();
        AppHarness.idle();
        assertEquals(NgnMediaType.Audio, call.getMediaType());
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        assertEquals(View.GONE, call.getCallView().findViewById(R.id.screen_call_calls_item_camerabutton).getVisibility());
    }

    /** J12: an incoming video call asks before the video screen opens; the screen closes when the call ends. */
    @Test
    public void incomingVideoCallAsksThenClosesWithCall() throws Exception {
        // The ringing screen is started from the application context, so its intent is taken from
        // the application's shadow and the activity is built by hand.
        NgnAVSession.receiveCall(Engine.getInstance().getSipStack(), "sip:1004@127.0.0.1", "1004", NgnMediaType.AudioVideo);
        AppHarness.idle();
        Intent ringing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class, ringing).setup().get();
        // Picking up does not open the video screen yet; a dialog whose message is the
        // videocalldialogtitle string asks first.
        screen.findViewById(R.id.view_call_incall_audio_button_pick).performClick();
        AppHarness.idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.videocalldialogtitle), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        VideoCallScreenActivity video = videoScreen(screen);

        // Hanging up on the call screen also finishes the open video screen and leaves no active
        // session.
        screen.findViewById(R.id.view_call_incall_audio_button_hang).performClick();
        AppHarness.idle();
        assertTrue(video.isFinishing());
        assertFalse(AVSessionManager.getNumberOfActiveSessions() > 0);
    }

    private static VideoCallScreenActivity videoScreen(CallScreenActivity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoCallScreenActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VideoCallScreenActivity.class, intent).setup().get();
    }
}
