/*
 * Builds one Authenticator when the service is created and returns that instance's binder to each
 * client that binds.
 */
package si.evberen.sip.client.contacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class AuthenticationService extends Service{
    //---------------------------------------------------------------------------------------------
    //----- Lifecycle

    private Authenticator authenticator;

    @Override
    public void onCreate() {
        // Created once here rather than in onBind, so every bind gets the binder of the same
        // instance.
        authenticator = new Authenticator(this);
    }


	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}

}
