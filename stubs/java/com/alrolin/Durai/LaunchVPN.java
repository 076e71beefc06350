// Stand-in for the OpenVPN library's launch activity: started with a profile's UUID, it starts
// OpenVPNService for that profile (which opens no tunnel) and finishes.
package com.alrolin.Durai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alrolin.Durai.core.OpenVPNService;
import com.alrolin.Durai.core.ProfileManager;

public class LaunchVPN extends Activity {

    private static final String TAG = "LaunchVPN";
    public static final String EXTRA_KEY = "com.alrolin.Durai.shortcutProfileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String uuid = getIntent().getStringExtra(EXTRA_KEY);
        if (Intent.ACTION_MAIN.equals(getIntent().getAction()) && uuid != null
                && ProfileManager.get(this, uuid) != null) {
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.putExtra(EXTRA_KEY, uuid);
            startService(intent);
        } else {
            Log.e(TAG, "No VPN profile with UUID " + uuid);
        }

        finish();
    }
}
