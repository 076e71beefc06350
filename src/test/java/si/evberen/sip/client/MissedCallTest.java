package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import org.fenvavia.ngn.model.NgnHistoryEvent;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;

/** J14: the missed-call history entry and notification, through MainService's history observer. */
@RunWith(RobolectricTestRunner.class)
public class MissedCallTest {

    /**
     * J14 (and J8's Do not disturb): with DND on (an account without PBX features) a call is turned
     * away without ringing; it is kept as a missed call and notified, and the notification opens
     * the history.
     */
    @Test
    public void callRejectedByDndIsNotifiedAsMissed() throws Exception {
        MainActivity main = new AppHarness().login(s -> s.replace("<pbx_feature_codes_enabled>true",
                "<pbx_feature_codes_enabled>false")).registered();
        AppHarness.startService(MainService.class);
        ((Switch) main.findViewById(R.id.enableDND)).performClick();

        NgnAVSession call = AppHarness.ring("2002", "Bob Builder");
        assertNull(AppHarness.started(CallScreenActivity.class));
        assertFalse(call.isActive());
        NgnHistoryEvent last = Engine.getInstance().getLastHistoryEvent();
        assertEquals(NgnHistoryEvent.StatusType.Missed, last.getStatus());
        assertEquals("2002", last.getDisplayName());

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppHarness.waitFor(() -> shadowOf(nm).getNotification(19829417) != null, 5000));
        Notification missed = shadowOf(nm).getNotification(19829417);
        assertEquals("Missed call: 2002", String.valueOf(missed.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue((missed.defaults & Notification.DEFAULT_SOUND) != 0);
        assertTrue((missed.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertTrue(last.isSeen());
        Intent tap = shadowOf(missed.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(1006, tap.getIntExtra("action", 0));
    }
}
