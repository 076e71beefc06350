/*
 * Tests user-initiated call continuity from the sliding menu and the call options, and the prompt
 * that weak Wi-Fi raises during a call. setUp ends any call sessions, clears the engine singleton
 * and gives the Wi-Fi manager one connection, whose signal rssi() moves between -50 (strong) and
 * -80 (weak). Each test logs in through AppHarness, editing the provisioning reply where needed.
 * It then dials with CallControlTest and watches for the VccDialog fragment through prompt().
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import java.util.function.UnaryOperator;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession.InviteState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.session.AVSessionManager;

/** J26 UICC (UserInitCallContinuity) and J27 the VCC prompt (VCCManager, VCCDialogFragment). */
@RunWith(RobolectricTestRunner.class)
public class CallContinuityTest {
    /**
     * MainActivity after login and resume, set by login().
     */
    private MainActivity main;
    /**
     * The one connection info that every rssi() call changes and hands back to the Wi-Fi manager.
     */
    private WifiInfo wifi;

    @Before
    public void setUp() throws Exception {
        // Otherwise calls left over from an earlier test would be found by session lookups and
        // counted in the calls container.
        AVSessionManager.destroyAVSessions();
        ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
        WifiManager wifiManager = EvberenSipClient.getWifiManager();
        // Wi-Fi on, network id 1 and a strong signal: the baseline from which a test lowers the
        // signal to raise the prompt.
        wifiManager.setWifiEnabled(true);
        wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setNetworkId(1);
        rssi(-50);
    }

    private void login(UnaryOperator<String> reply) throws Exception {
        main = new AppHarness().login(reply).resumed();
    }

    /** J26: UICC from the menu with no call dials the provisioned pickup code and shows the call. */
    @Test
    public void uiccWithoutCallDialsPickup() throws Exception {
        login(UnaryOperator.identity());
        // With the reply unchanged the menu has a uicc row; menu() throws if it is missing.
        AppHarness.menu(main, "uicc");
        Intent intent = shadowOf(main).getNextStartedActivity();
        CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class, intent).setup().get();
        AppHarness.idle();
        // With no call in progress, UICC dials the pickup code, and session() finds that call
        // among the active ones.
        NgnAVSession pickup = CallControlTest.session("*8");
        assertEquals(InviteState.INCALL, pickup.getState());
        // Its call view is the first row in the calls container.
        assertEquals(pickup.getCallView(), AVSessionManager.vgCallsContainer.getChildAt(0));
        assertFalse(screen.isFinishing());
    }

    /** J26: an account without PBX features is offered UICC neither in the menu nor in the call options. */
    @Test
    public void uiccOnlyForPbxAccounts() throws Exception {
        // Turns PBX feature codes off in the reply before login.
        login(r -> r.replace("<pbx_feature_codes_enabled>true", "<pbx_feature_codes_enabled>false"));
        ListView list = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.sliding_menu)).getListView();
        // No menu row may carry the uicc tag.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertNotEquals("uicc", list.getAdapter().getView(i, null, list).getTag());
        }
        ActivityController<CallScreenActivity> screen = CallControlTest.dial(main, "1002");
        // The call options popup still has the activate_uicc item, but it is hidden.
        screen.get().findViewById(R.id.view_call_incall_audio_button_opt).performClick();
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.activate_uicc).isVisible());
    }

    /** J27: weak Wi-Fi during a call prompts; yes hands over (UICC); monitoring stops with the call. */
    @Test
    public void weakWifiPromptsHandover() throws Exception {
        login(UnaryOperator.identity());
        EvberenSipClient.saveStatusNotificationSwitch(true);
        // Turns status notifications on and sets the VCC minimum notifications interval to 1
        // before the signal drops.
        EvberenSipClient.saveVccMinNotificationsInterval(1);
        // The signal is weak before dialling, so the check sees it as soon as the call is up.
        rssi(-80);
        ActivityController<CallScreenActivity> screen = CallControlTest.dial(main, "1002");
        // waitFor idles the main looper for up to 5 s while background threads run.
        assertTrue(AppHarness.waitFor(() -> prompt(screen.get()) != null, 5000));
        // A strong signal is restored before answering, so the only weak spell after the handover
        // is the one set after hang-up.
        rssi(-50);
        prompt(screen.get()).getView().findViewById(R.id.action_vcc_yes).performClick();
        AppHarness.idle();
        // Yes activates UICC, which the toast confirms, and removes the prompt.
        assertEquals(main.getString(R.string.uicc_activated), ShadowToast.getTextOfLatestToast());
        assertNull(prompt(screen.get()));

        screen.get().findViewById(R.id.view_call_incall_audio_button_hang).performClick();
        AppHarness.idle();
        // With the call hung up, a weak signal for 2.5 s must raise no prompt, because monitoring
        // stopped with the call.
        rssi(-80);
        assertFalse(AppHarness.waitFor(() -> prompt(screen.get()) != null, 2500));
    }

    /** J27: with VCC switched off in the settings, weak Wi-Fi during a call prompts nothing. */
    @Test
    public void noPromptWhenVccOff() throws Exception {
        login(UnaryOperator.identity());
        EvberenSipClient.saveStatusNotificationSwitch(true);
        EvberenSipClient.saveVccMinNotificationsInterval(1);
        // Turns VCC off; everything else matches the prompt test.
        EvberenSipClient.saveVccStatus(false);
        rssi(-80);
        ActivityController<CallScreenActivity> screen = CallControlTest.dial(main, "1002");
        assertFalse(AppHarness.waitFor(() -> prompt(screen.get()) != null, 2500));
        // Hangs up so that the call ends within the test.
        screen.get().findViewById(R.id.view_call_incall_audio_button_hang).performClick();
        AppHarness.idle();
    }

    private void rssi(int dbm) {
        // The shadow WifiInfo is changed in place, then set again as the manager's connection info
        // so the manager reports the new value.
        shadowOf(wifi).setRssi(dbm);
        shadowOf(EvberenSipClient.getWifiManager()).setConnectionInfo(wifi);
    }

    private static Fragment prompt(CallScreenActivity screen) {
        Fragment prompt = screen.getSupportFragmentManager().findFragmentByTag("VccDialog");
        // A fragment that is found by tag but is no longer added counts as no prompt.
        return prompt != null && prompt.isAdded() ? prompt : null;
    }
}
