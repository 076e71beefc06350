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

import java.util.Arrays;
import java.util.List;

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
     * J14 (and J8's Do not disturb): with DND on (an account without PBX features) two calls in a
     * row are turned away without ringing, while MainService walks the history on its own thread;
     * both are kept as missed calls and notified, and the notification opens the history.
     */
    @Test
    public void callsRejectedByDndAreNotifiedAsMissed() throws Exception {
        // Only pbx_feature_codes_enabled changes in the reply, to false; the rest of the
        // provisioning is as served.
        MainActivity main = new AppHarness().login(s -> s.replace("<pbx_feature_codes_enabled>true",
                "<pbx_feature_codes_enabled>false")).registered();
        // The service must be running for its history observer to see the missed calls.
        AppHarness.startService(MainService.class);
        ((Switch) main.findViewById(R.id.enableDND)).performClick();

        NgnAVSession call = AppHarness.ring("2002", "Bob Builder");
        NgnAVSession second = AppHarness.ring("2003", "Carl Carpenter");
        // No call screen means neither call rang.
        assertNull(AppHarness.started(CallScreenActivity.class));
        assertFalse(call.isActive());
        assertFalse(second.isActive());
        List<NgnHistoryEvent> events = Engine.getInstance().getHistoryEvents();
        // The history lists the newest call first, so index 0 is the second call.
        assertEquals(NgnHistoryEvent.StatusType.Missed, events.get(0).getStatus());
        // The display name kept is the number, not the name passed with the call.
        assertEquals("2003", events.get(0).getDisplayName());
        assertEquals(NgnHistoryEvent.StatusType.Missed, events.get(1).getStatus());
        assertEquals("2002", events.get(1).getDisplayName());

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Each history change is walked on a thread of its own, so either call may be the one notified last.
        assertTrue(AppHarness.waitFor(() -> events.get(0).isSeen() && events.get(1).isSeen()
                && Arrays.asList("Missed call: 2002", "Missed call: 2003").contains(AppHarness.notification(19829417)), 5000));
        Notification missed = shadowOf(nm).getNotification(19829417);
        assertTrue((missed.defaults & Notification.DEFAULT_SOUND) != 0);
        assertTrue((missed.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The ticker must carry the same text as the notification.
        assertEquals(AppHarness.notification(19829417), String.valueOf(missed.tickerText));
        Intent tap = shadowOf(missed.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(1006, tap.getIntExtra("action", 0));
    }
}
