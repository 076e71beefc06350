/*
 * Runs as a started Android service that fetches a VPN configuration over HTTP and launches a VPN
 * connection with it. onStart passes the url and credentials from the intent to an asynchronous
 * VPNProfile request, with this service as its delegate. onTokenLoadingFinished pulls the
 * configuration text out of the response, and configureAndStartVpn parses, saves and launches it,
 * or falls back to the profile saved earlier under the fixed name. onCreate binds to the VPN
 * service so stopVPN can reach its management interface, and registers a receiver that restarts
 * the connection on a connection-change broadcast; onDestroy undoes both.
 */
package si.evberen.sip.client;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.alrolin.Durai.Constants;
import com.alrolin.Durai.LaunchVPN;
import com.alrolin.Durai.VpnProfile;
import com.alrolin.Durai.core.ConfigParser;
import com.alrolin.Durai.core.OpenVPNService;
import com.alrolin.Durai.core.ProfileManager;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import si.evberen.sip.client.data.Response;
import si.evberen.sip.client.http.VPNProfile;
import si.evberen.sip.client.listener.OnTokenLoaded;

public class VPNManager extends Service implements OnTokenLoaded{

    /**
     * Set and cleared by the connection callbacks; mService stays null until the bind completes.
     */
    boolean mBound = false;
    protected OpenVPNService mService;
    private String openvpnProfile;
    private final String TAG = "VPNManager";

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to OpenVPNService, cast the IBinder and get the service instance
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
            mBound = false;
        }
    };


    public VPNManager( ){
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent intent = new Intent(getBaseContext(), OpenVPNService.class);
        intent.setAction("com.alrolin.Durai.START_SERVICE");
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(broadcastReceiver, new IntentFilter("com_alrolin_Durai_CONNECTION_CHANGE") );
    }

    @Override
    public void onStart(Intent intent, int id) {
        // A sticky restart after the process was killed brings no intent, so nothing to load.
        if (intent == null) return;
        String url = intent.getStringExtra("url");
        String username = intent.getStringExtra("username");
        String password = intent.getStringExtra("password");
        VPNProfile vpnProfile = new VPNProfile();
        vpnProfile.setVpnUrl(url);
        vpnProfile.setCredentials(username, password);
        vpnProfile.setDelegate(this);
        // Returns at once; the result arrives later in onTokenLoadingFinished on this delegate.
        vpnProfile.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The VPN is stopped before the receiver is removed and the binding released, while
        // mService may still be set.
        stopVPN();
        unregisterReceiver(broadcastReceiver);
        if(mConnection != null)
            unbindService(mConnection);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means other components cannot bind; the service is driven only by start
        // intents.
        return null;
    }

    private void stopVPN() {
        try {
            // The profile is marked disconnected before mService is touched, so that state change
            // happens even if the management call below throws.
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            if(mService.getManagement() != null)
                mService.getManagement().stopVPN();

        } catch (Exception e) {
            //^ Some error while stopping vpn. Nothing to do about it,
            // will just set the state as disconnect and move forward
        }
    }

    public void configureAndStartVpn() {
        try {
            String retVal = openvpnProfile;
            // A blank or missing configuration falls back to the last profile saved under the
            // fixed name instead of failing.
            if (retVal != null && retVal.trim().length() > 0) {
                // getBytes and the InputStreamReader in saveProfile both use the platform default
                // charset, so the text reaches the parser unchanged.
                byte[] buffer = retVal.getBytes();
                VpnProfile vp = saveProfile(buffer);
                if (vp != null)
                    startVPN(vp);
            } else {
                Log.d(TAG, "Connecting using the last vpn configuration");
                startVPN();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private VpnProfile saveProfile(byte[] data) {
        ConfigParser cp = new ConfigParser();
        VpnProfile profile;
        try {
            InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(data));
            cp.parseConfig(isr);

            profile = cp.convertProfile();
            ProfileManager vpl = ProfileManager.getInstance(this);


            // Giving every imported profile the same constant name is what lets the no-argument
            // startVPN and the broadcast receiver find it again later.
            profile.mName = Constants.VPN_PROFILE_NAME;
            vpl.addProfile(profile);
            vpl.saveProfile(this, profile);
            vpl.saveProfileList(this);
        } catch (Exception e) {
            //^  something on that profile, will just not import this profile
            profile = null;
        }
        // Null on any parse or save failure, which makes configureAndStartVpn skip starting.
        return profile;
    }

    public void startVPN(VpnProfile vp)
    {
        Intent intent = new Intent(getApplicationContext(), LaunchVPN.class);
        // The connection is not made here; the launcher activity is opened with the profile's UUID
        // and does it, and FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
        // context.
        intent.putExtra("com.alrolin.Durai.shortcutProfileUUID", vp.getUUID().toString() );
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void startVPN()
    {
        ProfileManager pm = ProfileManager.getInstance(this);
        VpnProfile profile = pm.getProfileByName(Constants.VPN_PROFILE_NAME);

        // Only logs when nothing has been saved under the fixed name yet.
        if(profile==null)
            Log.e(TAG, "No VPN Configuration available");
        else
        {
            Intent intent = new Intent(this, LaunchVPN.class);
            intent.putExtra("com.alrolin.Durai.shortcutProfileUUID", profile.getUUID().toString() );
            intent.setAction(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Any broadcast matching the filter registered in onCreate restarts the connection from the
     * profile saved under the fixed name, not from openvpnProfile.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            stopVPN();
            startVPN();
        }
    };

    @Override
    public void onTokenLoadingFinished(Response response) {
        // Any status other than 200, or a body without <dmsresponse>, is treated as an error.
        if(response.getStatus() != 200 || !response.getContent().contains("<dmsresponse>")){
            Log.e(TAG, "Error while accessing vpn profile.");
        }
        else {
            // Only the text between the first <dmsresponse> and the following </dmsresponse> is
            // kept as the OpenVPN configuration.
            openvpnProfile = response.getContent().split("<dmsresponse>")[1].split("</dmsresponse>")[0];
            // Example: a body of a<dmsresponse>CFG</dmsresponse>b yields CFG as the configuration
            // to parse.
            configureAndStartVpn();
        }
    }
}
