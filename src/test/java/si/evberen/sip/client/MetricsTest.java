/*
 * Captures the JSON events that MetricsManager queues by putting a list in place of its channel's
 * private queue; that list also copies each added event into events. Each test then counts the
 * events that carry given fields. setUp clears the engine and any queue left by an earlier test,
 * starts the app, copies what is already queued and installs the recording list. count() locks
 * events because a synchronized list's stream must be iterated under its lock while adds may
 * arrive.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import net.hockeyapp.android.metrics.MetricsManager;

import org.fenvavia.ngn.NgnEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.standin.IdmsServer;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {

    /** The events (JSON) MetricsManager queued, kept when its channel hands them on for sending. */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private AppHarness app;

    /** MainActivity (which registers MetricsManager) and the login screen; then records its queue. */
    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
        // sChannel is null until MetricsManager is first registered in this JVM; when it is set,
        // its queue still holds events from an earlier test.
        Object channel = ReflectionHelpers.getStaticField(MetricsManager.class, "sChannel");
        if (channel != null) {
            // What an earlier test of this class queued.
            synchronized (channel) {
                ReflectionHelpers.<List<String>>getField(channel, "mQueue").clear();
            }
        }
        app = new AppHarness().start();
        // The channel is read again because start() registers MetricsManager and may have created
        // it.
        channel = ReflectionHelpers.getStaticField(MetricsManager.class, "sChannel");
        // Copying and swapping under the channel's lock keeps an add made under that same lock
        // from falling between the copy of the queue and its replacement.
        synchronized (channel) {
            List<String> queue = ReflectionHelpers.getField(channel, "mQueue");
            events.addAll(queue);
            // The new list starts with the old queue's contents, so queued events are still sent,
            // and each add records the event before passing it on.
            ReflectionHelpers.setField(channel, "mQueue", new ArrayList<String>(queue) {
                @Override
                public boolean add(String event) {
                    events.add(event);
                    return super.add(event);
                }
            });
        }
    }

    /**
     * An event matches when it contains every part as a JSON string pair: "name=registration" is
     * turned into the text "name":"registration", quotes included.
     */
    private long count(String... parts) {
        synchronized (events) {
            return events.stream().filter(e -> {
                for (String part : parts) {
                    if (!e.contains("\"" + part.replace("=", "\":\"") + "\"")) return false;
                }
                return true;
            }).count();
        }
    }

    /**
     * J39: the login screen's events reach MetricsManager: the screen shown, each login attempt
     * (only the first marked initial) and the server's refusal.
     */
    @Test
    public void eventsReachMetricsManager() throws Exception {
        LoginScreenActivity login = app.login;
        ((EditText) login.findViewById(R.id.editUsername)).setText(IdmsServer.USER);
        ((EditText) login.findViewById(R.id.editPassword)).setText(IdmsServer.PASSWORD);
        for (int attempt = 1; attempt <= 2; attempt++) {
            login.findViewById(R.id.saveCredentials).performClick();
            final int n = attempt;
            // The count of failed registrations must reach the attempt number, so the second click
            // is counted apart from the first; the limit is 10000 ms.
            assertTrue(AppHarness.waitFor(() -> count("name=registration", "response_type=Failed", "sip=2") == n, 10000));
        }
        String appName = "app_name=" + EvberenSipClient.getApplicationName();
        assertEquals(1, count("name=show screen", "screen_name=Login", appName));
        // Only the first attempt is marked initial, and it carries the network and tunnel fields.
        assertEquals(1, count("name=registration", "is_initial=true", "network_type=WIFI", "tunnel=false", appName));
        assertEquals(1, count("name=registration", "is_initial=false"));
    }

    /** J39: the events of the SIP stack's own HockeyApp (here a declined call) reach it too. */
    @Test
    public void callEventsReachMetricsManager() throws Exception {
        app.login().resumed();
        AppHarness.ring("2002", null);
        CallScreenActivity screen = AppHarness.started(CallScreenActivity.class);
        screen.findViewById(R.id.view_call_incall_audio_button_decline).performClick();
        AppHarness.idle();
        // The end-call event, with SIP status 603 (Decline) for an incoming call, is polled for
        // rather than read at once; the screen event is checked after it.
        assertTrue(AppHarness.waitFor(() -> count("name=end call", "sip=603", "status=INCOMING") == 1, 5000));
        assertEquals(1, count("name=show screen", "screen_name=Call Screen"));
    }
}
