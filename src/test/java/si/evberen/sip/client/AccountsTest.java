package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.fragments.SlidingMenuFragment;

/** J33: choosing the active SIP account. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /** The provisioning reply with more accounts after the first: plain ones, without RCS or PBX. */
    private static UnaryOperator<String> accounts(String... users) {
        StringBuilder more = new StringBuilder("</account>");
        for (String user : users) {
            more.append("<account><username>").append(user).append("</username><authentication_username>")
                    .append(user).append("</authentication_username><authentication_password>pw").append(user)
                    .append("</authentication_password><display_name>User ").append(user)
                    .append("</display_name><registrar>127.0.0.1</registrar><registrar_port>5060</registrar_port>")
                    .append("<transport>UDP</transport><audio_codec>PCMA</audio_codec><version>4.0.4.0</version></account>");
        }
        // String.replace changes every occurrence, so each closing account tag in the reply is
        // followed by all the extra accounts.
        return reply -> reply.replace("</account>", more.toString());
    }

    @Before
    public void freshEngine() {
        // Clears the engine singleton through reflection so that Engine.getInstance() in each test
        // starts without a previous test's state.
        ReflectionHelpers.setStaticField(org.fenvavia.ngn.NgnEngine.class, "sInstance", null);
    }

    /** J33: with two accounts provisioned the user picks one at login; only that one is kept and registered. */
    @Test
    public void loginChoosesOneOfTwo() throws Exception {
        // One extra account makes two, the one case in which the harness shows the selector dialog
        // instead of going straight on.
        AppHarness app = new AppHarness().login(accounts("1002"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("User 1002", dialog.getListView().getAdapter().getItem(1).toString());
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();

        assertEquals(Activity.RESULT_OK, shadowOf(app.login).getResultCode());
        List<Account> stored = EvberenSipClient.getAllAccountPreferences();
        // Only the picked account is kept in the preferences, and registration uses its user.
        assertEquals(1, stored.size());
        assertEquals("User 1002", stored.get(0).getDisplayName());
        assertTrue(Engine.getInstance().getImpu().startsWith("sip:1002@"));
    }

    /** J33: cancelling the choice leaves the login screen open, ready for another try. */
    @Test
    public void cancelStaysOnLogin() throws Exception {
        AppHarness app = new AppHarness().login(accounts("1002"));
        // The negative button cancels, so the dialog hands on no account.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.idle();
        // The login screen stays open, nothing is registered and the login button is enabled again
        // for another try.
        assertFalse(app.login.isFinishing());
        assertFalse(Engine.getInstance().isRegisteredCollection());
        assertTrue(app.login.findViewById(R.id.saveCredentials).isEnabled());
    }

    /** J33: the sliding menu's drop-down makes another registered account active, and the menu follows it. */
    @Test
    public void dropDownSwitchesAccount() throws Exception {
        // Two extras give three accounts, so the harness goes straight to checkUpdate with no
        // dialog; resumed() lets the sliding menu fill its items.
        MainActivity main = new AppHarness().login(accounts("1002", "1003")).resumed();
        shadowOf(main).clickMenuItem(android.R.id.home);
        AppHarness.idle();
        Spinner spinner = SlidingMenuFragment.getSpinnerMenuTitle();
        assertEquals(3, spinner.getCount());
        assertTrue(tags(main).contains("im"));

        // Position 1 is the first added account, 1002; as a plain account it brings neither im nor
        // services.
        spinner.setSelection(1);
        AppHarness.idle();
        assertEquals(1, EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1)).getActiveSipAccount());
        assertTrue(Engine.getInstance().getImpu().startsWith("sip:1002@"));
        assertFalse(tags(main).contains("im"));
        assertFalse(tags(main).contains("services"));
    }

    /** J33: an unregistered account is left out of the drop-down, and a later one picked there becomes active. */
    @Test
    public void dropDownSkipsUnregistered() throws Exception {
        MainActivity main = new AppHarness().login(accounts("1002", "1003")).resumed();
        List<Account> stored = EvberenSipClient.getAllAccountPreferences();
        // Marks the second stored account, 1002, as unregistered and refreshes the drop-down
        // before the menu opens.
        stored.get(1).setAccountRegistered(false);
        EvberenSipClient.saveAllAccountPreferences(stored);
        SlidingMenuFragment.refreshSipAccountDropDown();
        shadowOf(main).clickMenuItem(android.R.id.home);
        AppHarness.idle();
        Spinner spinner = SlidingMenuFragment.getSpinnerMenuTitle();
        // With 1002 left out the spinner holds two rows: position 0 is account 0 and position 1 is
        // account 2, which is 1003.
        assertEquals(2, spinner.getCount());
        spinner.setSelection(1);
        AppHarness.idle();
        // Picking position 1 therefore stores active account 2, not 1, because the position maps
        // past the skipped entry.
        assertEquals(2, EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1)).getActiveSipAccount());
        assertTrue(Engine.getInstance().getImpu().startsWith("sip:1003@"));
    }

    private static List<String> tags(MainActivity main) {
        // Row views are built from the adapter rather than read from the list, so rows that were
        // never laid out are still counted.
        ListView list = ((SlidingMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.sliding_menu)).getListView();
        List<String> tags = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's tag names its menu item, such as im or services.
            tags.add((String) list.getAdapter().getView(i, null, list).getTag());
        }
        return tags;
    }
}
