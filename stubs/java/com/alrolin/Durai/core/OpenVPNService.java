// Stand-in for the OpenVPN library's VPN service: VPNManager binds to it for its LocalBinder;
// started by LaunchVPN for a profile, it marks that profile connected and offers a management
// object whose stopVPN() stops it. It never opens a tunnel, so no "tun" interface comes up.
package com.alrolin.Durai.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.alrolin.Durai.LaunchVPN;
import com.alrolin.Durai.VpnProfile;

public class OpenVPNService extends Service {

    private static final String TAG = "OpenVPNService";

    private final IBinder binder = new LocalBinder();
    private Management management;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    public class Management {
        public void stopVPN() {
            management = null;
            stopSelf();
        }
    }

    /**
     * Null unless started for a profile.
     */
    public Management getManagement() {
        return management;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uuid = intent != null ? intent.getStringExtra(LaunchVPN.EXTRA_KEY) : null;
        VpnProfile profile = uuid != null ? ProfileManager.get(this, uuid) : null;

        if (profile == null) {
            stopSelf();
        } else {
            ProfileManager.setConnectedVpnProfile(this, profile);
            management = new Management();
            Log.i(TAG, "VPN profile " + profile.mName + " started, no tunnel is opened");
        }
        return START_NOT_STICKY;
    }
}
