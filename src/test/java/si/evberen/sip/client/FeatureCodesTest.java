/*
 * Exercises the PBX feature codes through the UI. Do-not-disturb is driven by a local switch or by
 * presence status, the three call forwardings by the services screen, and remote call control by a
 * chosen terminal. setUp resets the engine and FeatureCodesSettings singletons, the static
 * forwarding map in NgnSubscriptionSession, the RCC flag and the AV sessions, so nothing one test
 * sets reaches the next. Outcomes are read from the switches and field errors, from notifications
 * under fixed ids, and from the subscription-event broadcasts the app received.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnSubscriptionEventArgs;
import org.fenvavia.ngn.events.NgnSubscriptionEventTypes;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;
import org.fenvavia.ngn.sip.NgnSubscriptionSession;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.FeatureCodesSettings;
import si.evberen.sip.client.session.AVSessionManager;

/** The PBX feature codes: do-not-disturb (J23), call forwarding (J24), remote call control (J25). */
@RunWith(RobolectricTestRunner.class)
public class FeatureCodesTest {
    /**
     * Forwarding types in screen order. sw and destination build view ids from them, and shown
     * reports them in this order.
     */
    private static final String[] TYPES = {"cfu", "cfb", "cfnr"};
    private MainActivity main;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
        ReflectionHelpers.setStaticField(FeatureCodesSettings.class, "instance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(NgnSubscriptionSession.class, "sForwardings")).clear();
        // A static flag on the app class, cleared because it outlives a single test.
        EvberenSipClient.isRccEnabled = false;
        AVSessionManager.destroyAVSessions();
    }

    /** J23: without a PBX, do-not-disturb rejects incoming calls on the phone, until it is switched off. */
    @Test
    public void dndRejectsLocallyWithoutPbx() throws Exception {
        // The login response is edited to disable pbx_feature_codes_enabled, so DND is handled on
        // the phone through the menu's enableDND view.
        main = new AppHarness().login(r -> r.replace("<pbx_feature_codes_enabled>true", "<pbx_feature_codes_enabled>false")).resumed();
        View dnd = openMenu(main).findViewById(R.id.enableDND);
        dnd.performClick();
        // With DND on, ring returns a session already TERMINATED and no call screen starts. The
        // second click turns DND off, and the next ring opens the screen.
        assertEquals(NgnInviteSession.InviteState.TERMINATED, AppHarness.ring("1002", "Bob").getState());
        assertNull(AppHarness.started(CallScreenActivity.class));
        dnd.performClick();
        AppHarness.ring("1002", "Bob");
        assertNotNull(AppHarness.started(CallScreenActivity.class));
    }

    /**
     * J23: with a PBX (and RCS: no switch) the DoNotDisturb status asks the PBX, whose NOTIFY sets
     * the state, and leaving it asks to stop; calls are left to the PBX.
     */
    @Test
    public void dndAsksThePbx() throws Exception {
        main = new AppHarness().login().resumed();
        View menu = openMenu(main);
        assertEquals(View.GONE, menu.findViewById(R.id.dnd_switch_layout).getVisibility());
        Spinner status = (Spinner) menu.findViewById(R.id.presenceSpinner);
        // Index 3 of the status spinner is DoNotDisturb, as the assertion below confirms. idle
        // lets the PBX's NOTIFY be handled before the settings are read.
        status.setSelection(3);
        AppHarness.idle();
        assertTrue(FeatureCodesSettings.getInstance().isDoNotDisturbOn());
        assertEquals("sip:1001@127.0.0.1", FeatureCodesSettings.getInstance().getDoNotDisturbDevice());
        assertEquals(Presence.Status.DoNotDisturb, status.getSelectedItem());
        // Even with DND on, the phone still shows the incoming call, because rejecting calls is
        // left to the PBX here.
        AppHarness.ring("1002", "Bob");
        assertNotNull(AppHarness.started(CallScreenActivity.class));
        // Index 0 leaves DoNotDisturb, which asks the PBX to stop and clears the flag.
        status.setSelection(0);
        AppHarness.idle();
        assertFalse(FeatureCodesSettings.getInstance().isDoNotDisturbOn());
    }

    private static View openMenu(MainActivity main) {
        // The home item opens the sliding menu, and its container is returned so its switch and
        // spinner can be found.
        shadowOf(main).clickMenuItem(android.R.id.home);
        AppHarness.idle();
        return main.findViewById(R.id.sliding_menu_container);
    }

    /** J24: each forwarding is set and cleared through the PBX, with its notification; an empty destination is refused. */
    @Test
    public void setAndClearEachForwarding() throws Exception {
        services(new AppHarness().login());
        sw("cfu").performClick();
        AppHarness.idle();
        // A click on cfu with an empty destination is refused: the switch stays off and only that
        // field shows the error text.
        assertEquals("[off Enter a destination number.: , off null: , off null: ]", shown());

        for (int i = 0; i < 3; i++) {
            // The destinations are 1002, 1003 and 1004 for i from 0 to 2. The stored ring count is
            // the spinner index plus one: index 2 gives "3" here, and index 9 gives "10" in
            // noAnswerWithoutTerminals.
            destination(TYPES[i]).setText("100" + (i + 2));
            ((Spinner) main.findViewById(R.id.cfnr_ring_count)).setSelection(2); // 18 s
            sw(TYPES[i]).performClick();
            AppHarness.idle();
        }
        assertEquals("[on null: 1002, on null: 1003, on null: 1004]", shown());
        // Each active forwarding has its own notification, named by the first word of its text.
        assertEquals("[Cfu, Cfb, Cfnr]", notifications());
        assertEquals("3", FeatureCodesSettings.getInstance().getCfnrRingCount());

        // A second click on each switch clears that forwarding. The destinations stay in the
        // fields, but all three notifications are removed.
        for (String type : TYPES) {
            sw(type).performClick();
            AppHarness.idle();
        }
        assertEquals("[off null: 1002, off null: 1003, off null: 1004]", shown());
        assertEquals("[]", notifications());
    }

    /** A PBX NOTIFY with a Reason (IT;text="...") shows it as the error of that forwarding's field. */
    @Test
    public void pbxReasonShowsOnItsField() throws Exception {
        services(new AppHarness().login());
        destination("cfnr").setText("1004");
        sw("cfnr").performClick();
        AppHarness.idle();
        // The last NOTIFY received belongs to the cfnr subscription just set. Reusing its session
        // id, content and event package makes the rebroadcast a repeat on that subscription,
        // differing only in the added reason.
        NgnSubscriptionEventArgs last = notifies().get(notifies().size() - 1);
        // The PBX notifies again on that subscription.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT).putExtra(NgnEventArgs.EXTRA_EMBEDDED,
                new NgnSubscriptionEventArgs(last.getSessionId(), NgnSubscriptionEventTypes.INCOMING_NOTIFY, last.getContent(), last.getEventPackage(), "IT;text=\"Not allowed\"")));
        AppHarness.idle();
        // The reason's quoted text becomes the cfnr field's error while its switch stays on.
        assertEquals("[off null: , off null: , on Not allowed: 1004]", shown());
    }

    /** An account without RCC terminals still sets no-answer forwarding with its ring count. */
    @Test
    public void noAnswerWithoutTerminals() throws Exception {
        // (?s) lets .*? span lines, and the lazy match stops at each first closing tag, so every
        // terminal element is removed from the login response.
        services(new AppHarness().login(r -> r.replaceAll("(?s)<terminal>.*?</terminal>", "")));
        destination("cfnr").setText("1004");
        ((Spinner) main.findViewById(R.id.cfnr_ring_count)).setSelection(9);
        sw("cfnr").performClick();
        AppHarness.idle();
        assertEquals("[off null: , off null: , on null: 1004]", shown());
        assertEquals("10", FeatureCodesSettings.getInstance().getCfnrRingCount());
    }

    /** The services screen, rebuilt (rotated) after the next login is to an account without PBX, opens without its settings. */
    @Test
    public void servicesRebuiltWithoutPbx() throws Exception {
        AppHarness app = new AppHarness().login();
        services(app);
        // The second login, with feature codes disabled, happens while the services screen is
        // open. recreate then rebuilds the activity as a rotation would, and the check is that it
        // still shows the services title.
        app.login(r -> r.replace("<pbx_feature_codes_enabled>true", "<pbx_feature_codes_enabled>false")).registered();
        app.main.recreate();
        AppHarness.idle();
        assertEquals(app.main.get().getString(R.string.services), app.main.get().getTitle().toString());
    }

    private void services(AppHarness app) {
        // Keeps main for the id lookups in sw and destination.
        main = app.resumed();
        AppHarness.menu(main, "services");
    }

    private Switch sw(String type) {
        // Looks the view up by resource name, type plus _switch, so one helper serves all three
        // forwardings.
        return (Switch) main.findViewById(main.getResources().getIdentifier(type + "_switch", "id", main.getPackageName()));
    }

    private EditText destination(String type) {
        return (EditText) main.findViewById(main.getResources().getIdentifier(type + "_destination", "id", main.getPackageName()));
    }

    /** Each forwarding's switch, field error and destination. */
    private String shown() {
        List<String> shown = new ArrayList<>();
        for (String type : TYPES) {
            // Each entry is on or off, then the field error (null when none), then the
            // destination, e.g. "on null: 1002".
            shown.add((sw(type).isChecked() ? "on " : "off ") + destination(type).getError() + ": " + destination(type).getText());
        }
        return shown.toString();
    }

    /** The forwardings the status bar shows. */
    private static String notifications() {
        List<String> shown = new ArrayList<>();
        // Reads three consecutive notification ids and keeps the first word of each text present,
        // so absent notifications leave no entry.
        for (int id = 19829418; id <= 19829420; id++) {
            String text = AppHarness.notification(id);
            if (text != null) shown.add(text.split(" ")[0]);
        }
        return shown.toString();
    }

    /** J25: a remote call to a contact switches to the chosen terminal, calls once the PBX confirms, and switches back after. */
    @Test
    public void remoteCallThroughTerminal() throws Exception {
        main = new AppHarness().login().resumed();
        AppHarness.menu(main, "services");
        ((Spinner) main.findViewById(R.id.rcc_terminal)).setSelection(2);
        AppHarness.idle();

        remoteCallToAna(main);
        // callScreen waits for the intent the app starts once the PBX confirms, and building the
        // activity from that intent lets it receive the call's events.
        CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class, callScreen()).setup().get();
        AppHarness.idle();
        // The predicate accepts any session, and setUp destroyed the earlier ones, so this is the
        // outgoing call to Ana.
        NgnAVSession call = NgnAVSession.getSession(s -> true);
        assertEquals("sip:014001101@127.0.0.1 INCALL", call.getRemotePartyUri() + " " + call.getState());
        // One RCC NOTIFY with status true so far. After hang-up a second one with status false
        // follows, and the notification is gone.
        assertEquals("[true 2001]", rccNotifies());
        assertEquals("Rcc " + main.getString(R.string.call_forwarding_notification), AppHarness.notification(19829421));

        screen.findViewById(R.id.view_call_incall_audio_button_hang).performClick();
        AppHarness.idle();
        assertEquals("[true 2001, false 2001]", rccNotifies());
        assertNull(AppHarness.notification(19829421));
    }

    /** With no terminal chosen a dialog asks for one, and the call goes through it. */
    @Test
    public void terminalDialogWhenNoneChosen() throws Exception {
        main = new AppHarness().login().resumed();
        remoteCallToAna(main);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.select_terminal), shadowOf(dialog).getTitle().toString());
        ListView terminals = dialog.getListView();
        // Selects the dialog's row 1 and confirms. The call-screen intent and the single RCC
        // NOTIFY show that the call went through that terminal.
        terminals.performItemClick(terminals.getAdapter().getView(1, null, terminals), 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(CallScreenActivity.class.getName(), callScreen().getComponent().getClassName());
        assertEquals("[true 2001]", rccNotifies());
    }

    /** Long-presses Ana's row on the directory screen and picks Remote call. */
    private static void remoteCallToAna(MainActivity main) throws Exception {
        // Opens the directory screen only when no screen list is shown yet, then polls for up to
        // 10 s for its rows.
        if (AppHarness.screenList(main) == null) AppHarness.menu(main, "ldap");
        ListView list = AppHarness.screenList(main);
        AppHarness.waitFor(() -> list.getChildCount() > 0, 10000);
        // The long press opens a dialog whose items are matched by the remote_call label, so the
        // item order does not matter.
        list.getChildAt(0).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (main.getString(R.string.remote_call).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            }
        }
        AppHarness.idle();
    }

    /** Runs the main looper task by task until the call screen starts (the app waits up to 5 s), so it is there for the call's events. */
    private static Intent callScreen() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Polls for up to 7 s, past the app's 5 s wait. getNextStartedActivity removes each intent
        // it returns, so other activities started meanwhile are dropped. Each pass runs one queued
        // main-looper task, or sleeps 20 ms when the looper is idle; the loop returns null on
        // timeout.
        for (long end = System.currentTimeMillis() + 7000; System.currentTimeMillis() < end; ) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && CallScreenActivity.class.getName().equals(intent.getComponent().getClassName())) return intent;
            if (!looper.isIdle()) looper.runOneTask(); else Thread.sleep(20);
        }
        return null;
    }

    /** The NOTIFYs the app got. */
    private static List<NgnSubscriptionEventArgs> notifies() {
        List<NgnSubscriptionEventArgs> notifies = new ArrayList<>();
        // Broadcasts come back in send order and include those the test sent itself, such as the
        // rebroadcast NOTIFY in pbxReasonShowsOnItsField.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            Object args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
            if (args instanceof NgnSubscriptionEventArgs) notifies.add((NgnSubscriptionEventArgs) args);
        }
        return notifies;
    }

    /** The remote call control NOTIFYs: status and calling device. */
    private static String rccNotifies() {
        List<String> rcc = new ArrayList<>();
        for (NgnSubscriptionEventArgs args : notifies()) {
            // Null content is treated as empty, so it never matches.
            String content = args.getContent() == null ? "" : new String(args.getContent());
            if (content.contains("RemoteCallControlEvent")) {
                // Keeps only the word after remoteCallControlStatus and the word after
                // callingDevice, so a matching body becomes e.g. "true 2001".
                rcc.add(content.replaceAll(".*<remoteCallControlStatus>(\\w+)<.*<callingDevice>(\\w+)<.*", "$1 $2"));
            }
        }
        return rcc.toString();
    }
}
