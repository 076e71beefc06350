package si.evberen.sip.client.contacts;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Carries the contacts data kind (xml/contacts) for the app's account; NativeContacts does the
 * import itself, so a sync has nothing to do.
 */
public class SyncService extends Service {

    private AbstractThreadedSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        syncAdapter = new AbstractThreadedSyncAdapter(this, true) {
            @Override
            public void onPerformSync(Account account, Bundle extras, String authority,
                    ContentProviderClient provider, SyncResult syncResult) {
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
