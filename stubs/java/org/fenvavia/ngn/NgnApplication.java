// Stand-in for the SIP/IMS stack library (its application base), written from the app's callers.
package org.fenvavia.ngn;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;

public class NgnApplication extends Application {
    private static final String TAG = NgnApplication.class.getCanonicalName();

    private static NgnApplication sInstance;
    private static PowerManager.WakeLock sPowerLock;

    public NgnApplication() {
        sInstance = this;
    }

    public static Context getContext() {
        return sInstance;
    }

    public static AudioManager getAudioManager() {
        return (AudioManager) sInstance.getSystemService(Context.AUDIO_SERVICE);
    }

    public static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean acquirePowerLock() {
        if (sPowerLock == null) {
            sPowerLock = ((PowerManager) sInstance.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        }
        if (!sPowerLock.isHeld()) {
            sPowerLock.acquire();
        }
        return sPowerLock.isHeld();
    }

    public static boolean releasePowerLock() {
        if (sPowerLock != null && sPowerLock.isHeld()) {
            sPowerLock.release();
            return true;
        }
        return false;
    }
}
