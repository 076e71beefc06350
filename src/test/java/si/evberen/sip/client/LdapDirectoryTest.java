package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.LdapSortOptions;
import si.evberen.sip.client.db.DbAdapter;
import si.evberen.sip.client.dialogs.LdapDetailsDialogFragment;
import si.evberen.sip.client.dialogs.LdapDialogFragment;
import si.evberen.sip.client.ldap.LdapIntentService;
import si.evberen.sip.client.ldap.LdapMain;
import si.evberen.sip.client.ldap.LdapPhoto;
import si.evberen.sip.client.session.AVSessionManager;

/** J16, J17: the LDAP directory screen (LdapScreenFragment) against the LdapDirectory stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LdapDirectoryTest {

    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() {
        // Sessions from an earlier test are dropped before the engine is reset.
        AVSessionManager.destroyAVSessions();
        ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
        // A fresh start of the app: LdapMain reads the directory settings once.
        ReflectionHelpers.setStaticField(LdapMain.class, "instance", null);
        // The sort order is static and outlives a test. The first row checks expect alphabetical
        // order.
        EvberenSipClient.sortOptions = LdapSortOptions.Alphabetically;
        // The screen's searches run to the end before the main looper takes their result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The reply transform edits the settings that login receives; r -> r keeps them as they are.
     */
    private void open(java.util.function.UnaryOperator<String> reply) throws Exception {
        main = new AppHarness().login(reply).resumed();
        openScreen();
    }

    private void openScreen() {
        AppHarness.menu(main, "ldap");
        list = ((ListFragment) main.getSupportFragmentManager().findFragmentByTag("ldap_screen")).getListView();
    }

    /** Each row as "header|name" (header empty when hidden), as the list draws it. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView builds each row anew, so the result does not depend on which rows
            // are on screen.
            View row = list.getAdapter().getView(i, null, list);
            TextView capital = row.findViewById(R.id.screen_tab_contacts_item_textView_capital);
            // A row's header is hidden when it matches the row above, e.g. "|Horvat Dana" under
            // Development.
            rows.add((capital.getVisibility() == View.VISIBLE ? capital.getText() : "") + "|"
                    + ((TextView) row.findViewById(R.id.screen_tab_contacts_item_textView_displayname)).getText());
        }
        return rows;
    }

    private SearchView searchView() {
        // The options menu holding the search view is rebuilt before it is read.
        main.invalidateOptionsMenu();
        AppHarness.idle();
        return (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.searchcontacts).getActionView();
    }

    private void search(String query) {
        // Submitting runs the search at once. Typing alone waits 1 s first.
        searchView().setQuery(query, true);
        AppHarness.idle();
    }

    private void sortAll(int menuItem) {
        shadowOf(main).clickMenuItem(menuItem);
        // "*" lists every entry in the new order.
        search("*");
    }

    private void star(int row) {
        list.getAdapter().getView(row, null, list).findViewById(R.id.ldap_contact_star).performClick();
        AppHarness.idle();
    }

    private static int favourites() {
        // Opens and closes the database on each call, so the count reads what is stored.
        DbAdapter db = new DbAdapter().open();
        int count = db.getAllFavouriteContacts().getCount();
        db.close();
        return count;
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** J16: search by name (typed, after 1 s) and by number, three sort orders, details, and a call from the details. */
    @Test
    public void searchSortDetailsAndCall() throws Exception {
        open(r -> r);
        assertEquals(Arrays.asList("A|Novak Ana", "B|Kranjc Boris", "C|Zupan Marko Cene", "D|Horvat Dana"), rows());

        searchView().setQuery("Kra", false);
        AppHarness.idle();
        // The typed query has not run yet, so all four rows remain.
        assertEquals(4, list.getAdapter().getCount());
        // Moves the clock by 1 s so the delayed search runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("B|Kranjc Boris"), rows());
        search("4001103");
        assertEquals(Arrays.asList("C|Zupan Marko Cene"), rows());

        sortAll(R.id.sort_by_department);
        assertEquals(Arrays.asList("Development|Novak Ana", "|Horvat Dana", "Sales|Kranjc Boris", "Support|Zupan Marko Cene"), rows());
        sortAll(R.id.sort_by_title);
        assertEquals(Arrays.asList("Analyst|Horvat Dana", "Engineer|Novak Ana", "Manager|Kranjc Boris", "Technician|Zupan Marko Cene"), rows());
        sortAll(R.id.sort_alphabetically);

        // Details from the row's context menu, then a tap on the phone number calls it.
        list.showContextMenuForChild(list.getChildAt(1));
        // Item 0 of the context menu opens the details.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        AppHarness.idle();
        DialogFragment details = dialog("LdapDetailsDialogFragment");
        assertEquals("Boris Kranjc", ((TextView) details.getDialog().findViewById(R.id.dialog_title)).getText());
        ListView fields = details.getDialog().findViewById(R.id.list);
        // In this field order, 4 is the e-mail, 6 the phone number and 8 the mobile.
        assertEquals("boris.kranjc@example.com", ((java.util.Map<?, ?>) fields.getItemAtPosition(4)).get("value"));
        fields.performItemClick(null, 6, 6);
        AppHarness.idle();
        dialog("ContactsDialog").getDialog().findViewById(R.id.action_audiocall).performClick();
        AppHarness.idle();

        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), call.getComponent().getClassName());
        NgnAVSession first = NgnAVSession.getSession(call.getLongExtra("callSessionId", -1));
        assertEquals("sip:014001102@127.0.0.1", first.getRemotePartyUri());
        // Hung up so the next call is not refused as a second active call.
        first.hangUpCall();

        // The details as the system recreates them, from class and arguments alone; a tap on the mobile number calls it.
        DialogFragment again = (DialogFragment) Fragment.instantiate(main, LdapDetailsDialogFragment.class.getName(), details.getArguments());
        again.show(main.getSupportFragmentManager(), "again");
        AppHarness.idle();
        ((ListView) again.getDialog().findViewById(R.id.list)).performItemClick(null, 8, 8);
        AppHarness.idle();
        dialog("ContactsDialog").getDialog().findViewById(R.id.action_audiocall).performClick();
        AppHarness.idle();
        call = shadowOf(main).getNextStartedActivity();
        assertEquals("sip:041555102@127.0.0.1", NgnAVSession.getSession(call.getLongExtra("callSessionId", -1)).getRemotePartyUri());
    }

    /** A row's dialog, as the system recreates it, after a chat pick's offers SMS; video follows the codecs and remote call the PBX setting (off). */
    @Test
    public void rowDialogActions() throws Exception {
        main = new AppHarness().login(r -> r.replace("<pbx_feature_codes_enabled>true", "<pbx_feature_codes_enabled>false")).resumed();
        // With "always ask", a row tap opens the row dialog instead of acting at once.
        EvberenSipClient.saveDefaultLdapClickAction(R.id.contact_action_always_ask);
        openScreen();
        LdapDialogFragment.newInstance(new com.unboundid.ldap.sdk.Entry("uid=x"), true);
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppHarness.idle();
        // Recreated from the shown dialog's arguments alone.
        DialogFragment again = (DialogFragment) Fragment.instantiate(main, LdapDialogFragment.class.getName(), dialog("LdapDialogFragment").getArguments());
        again.show(main.getSupportFragmentManager(), "again");
        AppHarness.idle();
        android.app.Dialog row = again.getDialog();
        assertEquals(View.VISIBLE, row.findViewById(R.id.action_start_sms_session_container).getVisibility());
        // Video is checked on its button's parent, the container that is shown or hidden.
        assertEquals(View.VISIBLE, ((View) row.findViewById(R.id.action_videocall).getParent()).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.action_remote_call).getVisibility());
    }

    /** With PBX codes off, the number dialog shows the video call and hides the remote call. */
    @Test
    public void numberDialogWithoutPbx() throws Exception {
        open(r -> r.replace("<pbx_feature_codes_enabled>true", "<pbx_feature_codes_enabled>false"));
        list.showContextMenuForChild(list.getChildAt(1));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        AppHarness.idle();
        ((ListView) dialog("LdapDetailsDialogFragment").getDialog().findViewById(R.id.list)).performItemClick(null, 6, 6);
        AppHarness.idle();
        android.app.Dialog numbers = dialog("ContactsDialog").getDialog();
        assertEquals(View.VISIBLE, ((View) numbers.findViewById(R.id.action_videocall).getParent()).getVisibility());
        assertEquals(View.GONE, numbers.findViewById(R.id.action_remote_call).getVisibility());
    }

    /** Entries without a display name and a main number: listed, called from the menu and messaged by a tap on the short number. */
    @Test
    public void entriesWithoutNameAndMainNumber() throws Exception {
        open(r -> r.replace("<display_name>displayName", "<display_name>nickName")
                .replace("<telephone_number>telephoneNumber", "<telephone_number>homePhone"));
        // "10" matches all four entries by their short numbers.
        search("10");
        assertEquals(Arrays.asList("|Novak Ana", "|Kranjc Boris", "|Zupan Marko Cene", "|Horvat Dana"), rows());

        list.showContextMenuForChild(list.getChildAt(1));
        // Item 1 calls the entry's main number, here homePhone.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        AppHarness.idle();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals("sip:102@127.0.0.1", NgnAVSession.getSession(call.getLongExtra("callSessionId", -1)).getRemotePartyUri());

        // A plain tap opens messages to the row's short number.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHarness.idle();
        assertEquals("101", main.getSupportFragmentManager().findFragmentByTag("messages_screen_fragment").getArguments().getString("contactNumber"));
    }

    /** Leaving the screen while an earlier search still waits to run: it is stopped, with no crash. */
    @Test
    public void leaveWhileSearching() throws Exception {
        main = new AppHarness().login().resumed();
        List<Runnable> searches = new ArrayList<>();
        // Searches are collected instead of run, so they stay pending until after the screen is
        // left.
        ShadowPausedAsyncTask.overrideExecutor(searches::add);
        openScreen();
        shadowOf(main).clickMenuItem(R.id.sort_by_title);
        AppHarness.menu(main, "im");
        // They run only after leaving for "im". The test passes when nothing throws.
        for (Runnable search : searches) search.run();
        AppHarness.idle();
    }

    /** J17: stars save favourites up to favorites_limit (3), one more is refused, unstarring removes; the screen then opens on them. */
    @Test
    public void favouritesUpToLimit() throws Exception {
        open(r -> r);
        // The fourth star goes over the limit of 3 and is refused.
        for (int i = 0; i < 4; i++) {
            star(i);
        }
        assertEquals(3, favourites());
        assertTrue(AppHarness.shows(main, "You can keep at most 3 favourites."));

        // Rows 0–2 are starred, so unstarring row 0 leaves 2.
        star(0);
        assertEquals(2, favourites());

        // Reopened, the screen lists the favourites left, rows 1 and 2.
        openScreen();
        AppHarness.idle();
        assertEquals(Arrays.asList("B|Kranjc Boris", "C|Zupan Marko Cene"), rows());
    }

    /** No middle-name field, or a photo field holding no base64: the default avatar; an unknown number posts nothing. */
    @Test
    public void oddFieldsFallBack() throws Exception {
        // The middle-name element is removed outright, not just emptied.
        AppHarness app = new AppHarness().login(r -> r.replace("<middle_name>middleName</middle_name>", ""));
        main = app.resumed();
        assertNotNull(photo("Ana"));
        // The unknown number "999" is fetched. Only the absence of a crash is checked.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(LdapIntentService.class).create().get(),
                "handleActionFetchLdapEntry", ClassParameter.from(String.class, "999"));
        // The avatar now maps to telephoneNumber, which holds no base64.
        app.login(r -> r.replace("<avatar>photo", "<avatar>telephoneNumber"));
        assertNotNull(photo("Ana"));
    }

    private Drawable photo(String name) {
        ImageView view = new ImageView(main);
        // The photo is set by posted work, so the looper is idled before reading it.
        new LdapPhoto().download(name, view);
        AppHarness.idle();
        return view.getDrawable();
    }

    /** A favorites_limit of 0 sets no limit. */
    @Test
    public void zeroLimitIsUnlimited() throws Exception {
        open(r -> r.replace("<favorites_limit>3", "<favorites_limit>0"));
        for (int i = 0; i < 4; i++) {
            star(i);
        }
        // With a limit of 0, all four stars are kept.
        assertEquals(4, favourites());
    }

    /** A wrong bind password finds nothing, though the directory answers anonymous searches: the screen stays empty. */
    @Test
    public void wrongBindPasswordFindsNothing() throws Exception {
        open(r -> r.replace("<authentication_password>ldapsecret", "<authentication_password>wrong"));
        // A failed bind shows the "use search" hint instead of results.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(main.getString(R.string.ldap_use_search), ((TextView) list.getEmptyView()).getText().toString());
    }

    /** The "anonymous" method drops the stored bind DN and password. */
    @Test
    public void anonymousMethodSkipsBind() throws Exception {
        open(r -> r.replace("<authentication_password>ldapsecret", "<authentication_password>wrong")
                .replace("<authentication_method>simple", "<authentication_method>anonymous"));
        // Anonymous binding ignores the wrong password, so all four entries are found.
        assertEquals(4, list.getAdapter().getCount());
    }
}
