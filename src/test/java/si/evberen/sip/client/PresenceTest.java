/*
 * Tests SIP presence: publishing the user's chosen status and note, showing directory contacts'
 * presence from NOTIFY on their rows, taking the user's own status from what another device
 * published, and making released subscriptions again. setUp resets the engine and
 * MySubscriptionSession singletons and clears NgnPublicationSession's static sDocuments map, so
 * documents published in one test are not seen in the next. publishElsewhere publishes a document
 * as another client would, and published reads back the account's own document in a short form the
 * assertions compare.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.sip.NgnPublicationSession;
import org.fenvavia.ngn.sip.NgnSipStack;
import org.fenvavia.ngn.sip.NgnSubscriptionSession;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.session.MySubscriptionSession;

@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
        // The field name is spelled as it is in MySubscriptionSession; a different spelling would
        // fail to reset the field.
        ReflectionHelpers.setStaticField(MySubscriptionSession.class, "mySubsriptionSessionInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(NgnPublicationSession.class, "sDocuments")).clear();
    }

    /** J21: a chosen status and note are published; a watched directory contact's NOTIFY shows on its row. */
    @Test
    public void publishAndWatch() throws Exception {
        // Publishes Away with the note "Out of office" for user 014001101; the first directory row
        // is later expected to show exactly these.
        publishElsewhere("014001101", "Away", "Out of office");
        MainActivity main = new AppHarness().login().resumed();
        Spinner status = openMenu(main);
        // Two selections, each followed by an idle; after the second, the latest dialog is the one
        // with the note field.
        status.setSelection(1);
        AppHarness.idle();
        status.setSelection(5);
        AppHarness.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.presence_note)).setText("In a meeting");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        // The published document is reduced to its basic state, status and note, e.g. "open Away
        // In a meeting".
        assertEquals("open Away In a meeting", published());
        // During a call On the phone shows; after it the chosen status comes back.
        Presence.getInstance().setOnThePhoneStatus();
        AppHarness.idle();
        Presence.getInstance().removeAutoStatus();
        AppHarness.idle();
        assertEquals(Presence.Status.Away, status.getSelectedItem());
        assertEquals("open Away In a meeting", published());

        shadowOf(main).clickMenuItem(android.R.id.home);
        AppHarness.menu(main, "ldap");
        ListView list = AppHarness.screenList(main);
        // Waits up to 10 s for the directory list to show rows.
        AppHarness.waitFor(() -> list.getChildCount() > 0, 10000);
        // The screen watches its rows a second after they show.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppHarness.idle();
        List<String> rows = new ArrayList<>();
        // Only the first two rows are compared; each is reduced to its name, the icon's resource
        // id and the note.
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.screen_tab_contacts_item_textView_displayname)).getText() + " "
                    + shadowOf(row.findViewById(R.id.presence_icon).getBackground()).getCreatedFromResId() + " "
                    + ((TextView) row.findViewById(R.id.presence_note)).getText());
        }
        // Ana shows the away icon with her note; Boris published nothing, so he shows offline with
        // an empty note.
        assertEquals("[Novak Ana " + android.R.drawable.presence_away + " Out of office, Kranjc Boris "
                + android.R.drawable.presence_offline + " ]", rows.toString());

        // Redrawn on scroll, the row keeps its note and its date, each in its own view.
        String date = ((TextView) list.getChildAt(0).findViewById(R.id.presence_date)).getText().toString();
        assertFalse(date.isEmpty());
        // getView with a null convertView builds a fresh row, as a scroll would, from what the
        // adapter keeps.
        View redrawn = list.getAdapter().getView(0, null, list);
        assertEquals("Out of office", ((TextView) redrawn.findViewById(R.id.presence_note)).getText().toString());
        assertEquals(date, ((TextView) redrawn.findViewById(R.id.presence_date)).getText().toString());
    }

    /** What the user's other device published comes back in the own NOTIFY and becomes the chosen status. */
    @Test
    public void ownNotifySetsOwnStatus() throws Exception {
        // Publishes under 1001, the account's own user, which is also the user published() reads.
        publishElsewhere("1001", "Busy", "Driving");
        MainActivity main = new AppHarness().login().resumed();
        assertEquals(Presence.Status.Busy, openMenu(main).getSelectedItem());
        assertEquals("Driving", ((TextView) main.findViewById(R.id.presenceNote)).getText().toString());
        // The chosen status is also stored in the general account preferences, as the value 2.
        assertEquals(2, EvberenSipClient.getGeneralAccountPreferences().getPresenceStatus());
    }

    /** Subscriptions released together are made again by the next subscribe to the same contacts. */
    @Test
    public void releasedSubscriptionsAreMadeAgain() throws Exception {
        new AppHarness().login().resumed();
        MySubscriptionSession subscriptions = MySubscriptionSession.getInstance();
        Map<String, NgnSubscriptionSession.EventPackageType> uris = new HashMap<>();
        uris.put("sip:1002@127.0.0.1", NgnSubscriptionSession.EventPackageType.Presence);
        // Each subscribe call gets its own copy of the map, so nothing the first call does to its
        // map affects the second.
        subscriptions.subscribe(new HashMap<>(uris), "test");
        subscriptions.releaseAllSessions();
        subscriptions.subscribe(new HashMap<>(uris), "test");
        // The subscription is looked up by the user part "1002", and its session id must be
        // present in NgnSubscriptionSession's sessions again.
        assertNotNull(NgnSubscriptionSession.getSession(subscriptions.get("1002").getSessionId()));
    }

    /** A client elsewhere (the user's other device, a contact's phone) publishes. */
    private static void publishElsewhere(String user, String status, String note) {
        // Uses a new NgnSipStack, apart from the app's engine, as another client would; the status
        // word goes in <note>, the free text in <rpid:note>, and the status is also passed as
        // publish's second argument.
        NgnPublicationSession.createOutgoingSession(new NgnSipStack(), "sip:" + user + "@127.0.0.1").publish(("<presence entity=\"sip:"
                + user + "@127.0.0.1\"><tuple><status><basic>open</basic></status><note>" + status
                + "</note><timestamp>2020-01-01T10:00:00Z</timestamp></tuple><rpid:note>" + note + "</rpid:note></presence>").getBytes(), status);
    }

    private static Spinner openMenu(MainActivity main) {
        shadowOf(main).clickMenuItem(android.R.id.home);
        AppHarness.idle();
        return (Spinner) main.findViewById(R.id.presenceSpinner);
    }

    /** Basic state, status and note of the account's document on the core. */
    private static String published() {
        String document = new String((byte[]) ReflectionHelpers.callStaticMethod(NgnPublicationSession.class, "getDocument",
                ReflectionHelpers.ClassParameter.from(String.class, "1001")));
        // (?s) lets . span line breaks; for "<basic>open</basic>…<note>Away</note>…<rpid:note>In a
        // meeting</rpid:note>" the result is "open Away In a meeting", and without an rpid note $3
        // is empty.
        return document.replaceAll("(?s).*<basic>(\\w+)</basic>.*?<note>(\\w+)</note>(?:.*<rpid:note>(.*)</rpid:note>)?.*", "$1 $2 $3");
    }
}
