/*
 * Shows a video call's remote stream and local camera preview for the session whose id arrives in
 * the launch intent, looked up through AVSessionManager. onCreate wires everything: an orientation
 * listener re-applies the camera rotation, the two preview views are put into their frames, and a
 * receiver for invite events is registered. handleSipEvent closes the screen when the session is
 * gone from the manager or a video session ends, and onDestroy stops the listener and unregisters
 * the receiver. The aVSession field is shared by the listener, the back handler and the event
 * filter, and it stays null when no session was found.
 */
package si.evberen.sip.client.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;

import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;

import si.evberen.sip.client.HockeyApp;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.R;
import si.evberen.sip.client.data.Constants;
import si.evberen.sip.client.session.AVSessionManager;

public class VideoCallScreenActivity extends Activity {

	private static final String TAG = VideoCallScreenActivity.class.getCanonicalName();

	BroadcastReceiver sipReceiver;
	private NgnAVSession aVSession;
	private Button btClose;
	
	FrameLayout localVideoPreview;
	FrameLayout remoteVideoPreview;
	private OrientationEventListener orientationListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getAttributes().windowAnimations = R.style.Fade;
		setContentView(R.layout.activity_call_screen_call_video);
		
		//Landscape check 
		orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL){

	        // Recompute the camera rotation near each of the four main orientations
	        @Override
			public void onOrientationChanged(int orient) {
	             // Each window is 30 degrees wide with open bounds: 100 lies in 75..105 and
	             // recomputes, while 120 or exactly 15 fall between windows and are skipped.
	             if (orient > 345 || orient < 15 || (orient > 75 && orient < 105) || (orient > 165 && orient < 195) || (orient > 255 && orient < 285)) { 
	                 // Any exception here, including a null aVSession when no session was found,
	                 // is dropped so a failed rotation update does not crash the screen.
	                 try{
	                 int orientation;
	                 orientation = aVSession.compensCamRotation(true); 
	                  aVSession.setRotation(orientation);
                     }
                     catch(Exception e){
                     }
	        }  
	    }                       
	};
		orientationListener.enable();
			
		localVideoPreview = (FrameLayout) findViewById(R.id.view_call_incall_video_FrameLayout_local_video);
		remoteVideoPreview = (FrameLayout) findViewById(R.id.view_call_incall_video_FrameLayout_remote_video);

		btClose = (Button) findViewById(R.id.close_button);

		EvberenSipClient.setTypeface(btClose);

		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});
		
		// get session id of the call
		final long sessionId = getIntent().getExtras().getLong(Constants.CALL_SESSION_ID, -1);
		// -1 is the fallback for a missing extra; with it, or with an id the manager does not
		// know, aVSession stays null and no video is attached.
		if(sessionId != -1){			
			aVSession = AVSessionManager.getSession(sessionId);
			if(aVSession != null){
				loadRemoteVideo(aVSession);
				startLocalVideo(aVSession);
			}
		}

		// Receives invite events only between this registration and the unregister call in
		// onDestroy.
		sipReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				handleSipEvent(intent);
			}
			
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		registerReceiver(sipReceiver, intentFilter);
		
		// The listener reacts only to sensor changes, so the rotation for the starting orientation
		// is applied once here.
		if(aVSession != null){
			int orientation;
			orientation = aVSession.compensCamRotation(true);
	        aVSession.setRotation(orientation);
		}

	}
	
      @Override
  	public void onResume() {
        super.onResume();
         
        HockeyApp.sendShowScreen("Video Call Screen");       
      }

	@Override
	public void onBackPressed() {
		// Unlike the close button, back also stops outgoing video before finishing.
		if(aVSession != null){
			aVSession.setSendingVideo(false);
		}
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the sensor callbacks, which would otherwise keep using aVSession after the screen
		// is gone.
		orientationListener.disable();
		if(sipReceiver != null){
			unregisterReceiver(sipReceiver);
		}
		super.onDestroy();
	}
	
	private void handleSipEvent(Intent intent) {
		final String action = intent.getAction();
		if(NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)){
			final NgnInviteEventArgs args = intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);
			if(args == null){
				Log.e(TAG, "Invalid event args");
			}
			else if(aVSession == null || args.getSessionId() == aVSession.getId()){
				final NgnAVSession session = AVSessionManager.getSession(args.getSessionId());
				// Only events of this screen's call get here (of any call when the screen has none);
				// one for a session the manager no longer knows closes this screen.
				if(session == null){
		  			finish();
				} 
				else {
					final NgnInviteSession.InviteState callState;
					switch((callState = session.getState())){
						// Video call terminated => close the screen
						case TERMINATED:						
							// A terminated audio-only session leaves this screen open; only Video
							// or AudioVideo sessions close it.
							if(session.getMediaType() == NgnMediaType.AudioVideo || session.getMediaType() == NgnMediaType.Video){
								finish();
								return;
							}							
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	private void loadRemoteVideo(NgnAVSession session)
	{
		// Clears any earlier view so the frame holds only one remote preview.
		remoteVideoPreview.removeAllViews();
		final View remotePreview = session.startVideoConsumerPreview();
		if(remotePreview != null){
			final ViewParent viewParent;
			// A View can have only one parent, and addView throws if the preview is still attached
			// to another ViewGroup.
			if((viewParent = remotePreview.getParent()) != null && viewParent instanceof ViewGroup){
				((ViewGroup)viewParent).removeView(remotePreview);
			}
			remoteVideoPreview.addView(remotePreview);
		}
	}
	
	private void startLocalVideo(NgnAVSession session)
	{
		if (localVideoPreview != null) {
			localVideoPreview.removeAllViews();
			final View localPreview = session.startVideoProducerPreview();
			if (localPreview != null) {
				final ViewParent viewParent;
				if ((viewParent = localPreview.getParent()) != null && viewParent instanceof ViewGroup) {
					((ViewGroup) viewParent).removeView(localPreview);
				}
				// Puts the local surface above the remote SurfaceView so the camera preview is not
				// drawn behind it.
				if (localPreview instanceof SurfaceView) {
					((SurfaceView) localPreview).setZOrderOnTop(true);
				}
				localVideoPreview.addView(localPreview);
				localVideoPreview.bringChildToFront(localPreview);
			}
			// The frame is shown even when no preview view was returned, leaving it empty.
			localVideoPreview.setVisibility(View.VISIBLE);
			localVideoPreview.bringToFront();	
			

		}
		
	}
}
