package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession.InviteState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.ChooseContactNumbersActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.session.AVSessionManager;

/** J10 hold / resume / add call, J11 transfer, through the call screen's own buttons and menu. */
@RunWith(RobolectricTestRunner.class)
public class CallControlTest {
    private AppHarness app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AVSessionManager.destroyAVSessions();
        // Sessions and the engine from the previous test are cleared before logging in.
        ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
        app = new AppHarness().login();
        main = app.resumed();
    }

    /**
     * J10: add call holds the first call and closes its screen, the keypad dials a second in a new
     * screen; resuming the first there holds the second.
     */
    @Test
    public void addCallThenResumeFirstHoldsSecond() throws Exception {
        ActivityController<CallScreenActivity> screen = dial(main, "1002");
        NgnAVSession first = session("1002");
        assertEquals(InviteState.INCALL, first.getState());

        menu(screen.get(), R.id.addcall);
        // "Add call" must put the first call on hold before anything else.
        assertTrue(first.isLocalHeld());
        Intent toKeypad = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toKeypad.getComponent().getClassName());
        // The first screen is fully destroyed before MainActivity gets the keypad intent, as when
        // the system closes it.
        screen.pause().stop().destroy();
        // The keypad intent goes to the MainActivity that already exists, not to a new one.
        app.main.newIntent(toKeypad);
        AppHarness.idle();
        ActivityController<CallScreenActivity> next = dial(main, "1003");
        // The new call's intent ends the pause of the proximity handling.
        assertTrue(proximityLock(next.get()).isHeld());
        NgnAVSession second = session("1003");
        assertEquals(InviteState.INCALL, second.getState());
        // Both calls' views sit in the one shared container.
        assertEquals(2, AVSessionManager.vgCallsContainer.getChildCount());

        // The first call's row, made by the closed screen, is picked and resumed in the new one.
        first.getCallView().performClick();
        first.getCallView().findViewById(R.id.screen_call_calls_item_holdbutton).performClick();
        AppHarness.idle();
        assertFalse(first.isLocalHeld());
        assertTrue(second.isLocalHeld());
        // Sessions whose call views are unlinked are skipped, not dereferenced.
        AVSessionManager.unlinkCallViewsFromSessions();
        // The second call is still held, yet with no linked views no session is reported held.
        assertNull(AVSessionManager.getHeldSession());
    }

    /** J11: transfer to the picked number holds the call, REFERs it there and the call ends. */
    @Test
    public void transferToPickedNumber() throws Exception {
        ActivityController<CallScreenActivity> screen = dial(main, "1002");
        // The picker's Exit closes it with no result intent: the call and its proximity handling go on.
        menu(screen.get(), R.id.call_transfer);
        // A null result intent is what the picker's Exit gives.
        shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(proximityLock(screen.get()).isHeld());
        menu(screen.get(), R.id.call_transfer);
        Intent picker = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(ChooseContactNumbersActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<String> picked = new ArrayList<>();
        picked.add("1003");
        // The picked numbers are carried under "incNumbers", as the picker returns them.
        Intent result = new Intent().putStringArrayListExtra("incNumbers", picked).putExtra("action", 1007);
        shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK, result);
        AppHarness.idle();

        assertEquals("sip:1003@127.0.0.1", transferTarget());
        // After the REFER, no call is left active.
        assertEquals(0, AVSessionManager.getNumberOfActiveSessions());
        assertTrue(screen.get().isFinishing());
    }

    /** J10: answering a waiting call holds the call in progress first, then answers. */
    @Test
    public void answeringWaitingCallHoldsCurrent() throws Exception {
        ActivityController<CallScreenActivity> screen = dial(main, "1002");
        NgnAVSession first = session("1002");
        NgnAVSession waiting = AppHarness.ring("1004", "1004");
        // The ring starts the call screen from the application. Its intent is delivered to the
        // open screen as a new intent.
        screen.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AppHarness.idle();
        screen.get().findViewById(R.id.view_call_incall_audio_button_pick).performClick();
        AppHarness.idle();
        assertTrue(first.isLocalHeld());
        assertEquals(InviteState.INCALL, waiting.getState());
        assertFalse(waiting.isLocalHeld());
    }

    static ActivityController<CallScreenActivity> dial(MainActivity main, String number) {
        ActivityController<CallScreenActivity> screen = Robolectric.buildActivity(CallScreenActivity.class,
                keypadCall(main, number)).setup();
        AppHarness.idle();
        return screen;
    }

    /** Types the number on the keypad, presses call and returns the call screen intent. */
    static Intent keypadCall(MainActivity main, String number) {
        ((TextView) main.findViewById(R.id.screen_tab_dialer_editText_number)).setText(number);
        main.findViewById(R.id.screen_tab_dialer_button_call).performClick();
        // Pressing call must start an activity; otherwise the test fails here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    static void menu(Activity screen, int itemId) {
        screen.findViewById(R.id.view_call_incall_audio_button_opt).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // A hidden item fails the test here instead of being clicked unseen.
        assertTrue(popup.getMenu().findItem(itemId).isVisible());
        // Calls the popup's listener with the item, as tapping it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        AppHarness.idle();
    }

    static NgnAVSession session(String number) {
        for (NgnAVSession s : AVSessionManager.getActiveSessions()) {
            // The trailing "@" keeps number 1002 from matching a call to 10020.
            if (s.getRemotePartyUri().startsWith("sip:" + number + "@")) {
                return s;
            }
        }
        throw new AssertionError("no call to " + number);
    }

    private static PowerManager.WakeLock proximityLock(CallScreenActivity screen) {
        // Read by reflection from the screen's private "wakeLock" field.
        return ReflectionHelpers.getField(screen, "wakeLock");
    }

    private static String transferTarget() {
        // Returns the first LOCAL_TRANSFER_COMPLETED broadcast, in the order sent.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            NgnInviteEventArgs args = NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(i.getAction())
                    ? i.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED) : null;
            if (args != null && args.getEventType() == NgnInviteEventTypes.LOCAL_TRANSFER_COMPLETED) {
                // The third space-separated word of the event's phrase is taken as the target URI.
                return args.getPhrase().split(" ")[2];
            }
        }
        return null;
    }
}
