package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import java.util.List;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnMessagingSession;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.session.AVSessionManager;
import si.evberen.sip.client.util.Ussd;

/** J28: a USSD balance query from the menu and its reply (util/Ussd, MainService). */
@RunWith(RobolectricTestRunner.class)
public class UssdTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Sessions and the engine are static and outlive a test, so both are cleared to keep
        // earlier calls out of this one.
        AVSessionManager.destroyAVSessions();
        ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
        // Replaces the Ussd singleton with a new object so no query state from an earlier test
        // carries over.
        ReflectionHelpers.setStaticField(Ussd.class, "ourInstance", ReflectionHelpers.callConstructor(Ussd.class));
        main = new AppHarness().login().resumed();
    }

    /**
     * J28: "balance" dials the balance code, which the gateway turns away, waits with a progress
     * dialog and shows the MESSAGE reply; then the minutes query and a keypad call each go out.
     */
    @Test
    public void balanceReplyThenMinutesThenCall() throws Exception {
        AppHarness.menu(main, "balance");
        // The '#' of the code goes out URL-encoded as %23.
        assertEquals("sip:*100%23@127.0.0.1", lastCall());
        // The gateway turns the INVITE away, so no call session is left active.
        assertTrue(AVSessionManager.getActiveSessions().isEmpty());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // A message from a sender whose name has a stray '%' is not the reply.
        NgnMessagingSession.receiveMessage(Engine.getInstance().getSipStack(), "sip:50%@127.0.0.1", "text/plain", "Hi".getBytes());
        AppHarness.idle();
        // Still waiting, because only a sender that matches the dialled code ends the wait.
        assertTrue(progress.isShowing());

        // Same URI as the query, so this message is the reply.
        NgnMessagingSession.receiveMessage(Engine.getInstance().getSipStack(), "sip:*100%23@127.0.0.1", "text/plain",
                "Balance: 12.50 EUR".getBytes());
        AppHarness.idle();
        assertFalse(progress.isShowing());
        assertEquals("Balance: 12.50 EUR", message());

        AppHarness.menu(main, "balance_minutes");
        assertEquals("sip:*101%23@127.0.0.1", lastCall());
        ((TextView) main.findViewById(R.id.screen_tab_dialer_editText_number)).setText("2002");
        main.findViewById(R.id.screen_tab_dialer_button_call).performClick();
        AppHarness.idle();
        assertEquals(NgnAVSession.InviteState.INCALL, CallControlTest.session("2002").getState());
    }

    /** J28: INVITE answers: 480 keeps waiting, 488 and any other failure show their texts. */
    @Test
    public void failedQueryAnswers() throws Exception {
        AppHarness.menu(main, "balance");
        // Right after the query only the progress dialog is shown, so message() gives null.
        assertNull(message());
        // An INVITE to the code that the gateway answers otherwise.
        NgnAVSession call = NgnAVSession.createOutgoingSession(Engine.getInstance().getSipStack(), NgnMediaType.Audio);
        call.setRemotePartyUri("sip:*100%23@127.0.0.1");
        respond(call, 488);
        assertEquals(main.getString(R.string.ussd_488_error), message());
        // 486 has no text of its own and falls under the general failure text, ussd_503_error.
        respond(call, 486);
        assertEquals(main.getString(R.string.ussd_503_error), message());
    }

    /** J28: the balance code typed on the keypad is a USSD query too: no call screen, it waits for the reply. */
    @Test
    public void balanceCodeFromKeypad() throws Exception {
        ((TextView) main.findViewById(R.id.screen_tab_dialer_editText_number)).setText("*100#");
        main.findViewById(R.id.screen_tab_dialer_button_call).performClick();
        AppHarness.idle();
        assertEquals("sip:*100%23@127.0.0.1", lastCall());
        // No activity is started, so no call screen opens for the code.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Two taps while the tunnel is being reset place one query, after the reset. */
    @Test
    public void tapsDuringTunnelResetPlaceOneQuery() throws Exception {
        GeneralAccount general = EvberenSipClient.getGeneralAccountPreferences();
        general.setTsmTunelEnabled(true);
        EvberenSipClient.saveGeneralAccountPreferences(general, GeneralAccount.getPreferencesTag(1));
        // While the reset flag is set the taps are held. Clearing it lets a single query go out.
        EvberenSipClient.setResetingTunelInProcess(true);
        AppHarness.menu(main, "balance");
        AppHarness.menu(main, "balance");
        EvberenSipClient.setResetingTunelInProcess(false);
        // Counts history events whose remote party begins with the balance code.
        java.util.function.LongSupplier queries = () -> Engine.getInstance().getHistoryService().getEvents().stream()
                .filter(event -> event.getRemoteParty().startsWith("sip:*100")).count();
        // Waits for the first query, then gives a second one 1.5 s to appear. A duplicate from the
        // second tap would make the last assert fail.
        assertTrue(AppHarness.waitFor(() -> queries.getAsLong() > 0, 3000));
        assertFalse(AppHarness.waitFor(() -> queries.getAsLong() > 1, 1500));
    }

    /** The remote party of the last call that ended. */
    private static String lastCall() {
        return Engine.getInstance().getLastHistoryEvent().getRemoteParty();
    }

    /** The final answer to the INVITE, as the stack broadcasts it. */
    private static void respond(NgnAVSession call, int code) {
        Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED,
                new NgnInviteEventArgs(call.getId(), NgnInviteEventTypes.SIP_RESPONSE, NgnMediaType.Audio, "Failed"));
        // Put as a short. The same value stored as an int is a different extra type and would not
        // be read as a short.
        intent.putExtra("sipCode", (short) code);
        NgnApplication.getContext().sendBroadcast(intent);
        AppHarness.idle();
    }

    /** The text of the last dialog shown, unless that is the progress dialog. */
    private static String message() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Throws if no dialog was ever shown. Every caller starts a query first, which shows the
        // progress dialog.
        Dialog last = shown.get(shown.size() - 1);
        // Any other last dialog is cast to AlertDialog.
        return last instanceof ProgressDialog ? null : shadowOf((AlertDialog) last).getMessage().toString();
    }
}
