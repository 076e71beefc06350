/*
 * Checks the history tab: listing, the call-type filter, deletion, search by number and by contact
 * name, the presence check after a scroll, and leaving the tab during a pending tunnel reset. Each
 * test clears the static NgnEngine instance. open() then logs in, replaces the history with three
 * calls and selects the tab, keeping the fragment and its ListView. Rows are read after forcing a
 * layout, and later updates are awaited with waitFor.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import org.fenvavia.ngn.model.NgnHistoryEvent;
import org.fenvavia.ngn.model.NgnHistoryEvent.StatusType;
import org.fenvavia.ngn.services.INgnHistoryService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Observable;

import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.fragments.HistoryScreenFragment;
import si.evberen.sip.client.standin.ContactsProvider;

/** J13: the call history tab. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private MainActivity main;
    private HistoryScreenFragment fragment;
    private ListView list;

    @Before
    public void freshEngine() {
        // Clears the static engine instance so no engine from an earlier test is reused.
        ReflectionHelpers.setStaticField(org.fenvavia.ngn.NgnEngine.class, "sInstance", null);
    }

    /** J13: the history lists the calls, the type filter narrows it, and a row is deleted. */
    @Test
    public void listFilterDelete() throws Exception {
        open();
        // The newest call, 1004, was added last with the latest start time and is shown first.
        assertEquals(3, list.getCount());
        assertEquals("1004", number(0));

        // The log_type item opens a PopupMenu, whose listener is called directly with the
        // missed-calls item, leaving only 1003.
        shadowOf(main).clickMenuItem(R.id.log_type);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.type_missed_calls));
        AppHarness.idle();
        assertEquals(1, list.getCount());

        // The missed call's row in the filtered list: add it to the contacts, then delete it.
        row(0).performLongClick();
        AppHarness.idle();
        // Item 1 of the long-press dialog adds the number to the contacts; the phone extra must be
        // the bare 1003, not the SIP URI.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppHarness.idle();
        assertEquals("1003", shadowOf(main).getNextStartedActivity().getStringExtra("phone"));
        row(0).performLongClick();
        AppHarness.idle();
        // Item 0 asks to delete, and the positive button confirms. The service then holds two
        // events, neither missed, and the list shows both.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHarness.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        INgnHistoryService history = Engine.getInstance().getHistoryService();
        assertEquals(2, history.getEvents().size());
        for (NgnHistoryEvent event : history.getEvents()) {
            assertFalse(event.getStatus() == StatusType.Missed);
        }
        assertEquals(2, list.getCount());
    }

    /** J13: the search matches the number and the name the phone's contacts give it. */
    @Test
    public void searchByNumberAndName() throws Exception {
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Ana Novak owns 1004, so the search for novak can match that row only through the contact
        // name.
        contacts.addPhone(contacts.addContact("Ana", "Novak"), "1004", Phone.TYPE_MOBILE);
        open();
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.searchhistory).getActionView();

        search.setQuery("1003", false);
        assertTrue(AppHarness.waitFor(() -> list.getCount() == 1 && "1003".equals(number(0)), 3000));
        search.setQuery("novak", false);
        assertTrue(AppHarness.waitFor(() -> list.getCount() == 1 && "1004".equals(number(0)), 3000));
        // An empty query restores all three rows.
        search.setQuery("", false);
        assertTrue(AppHarness.waitFor(() -> list.getCount() == 3, 3000));
    }

    /** After a scroll, the presence check takes the searched list's row, not the full history's at that position. */
    @Test
    public void presenceCheckOfSearchedRow() throws Exception {
        open();
        ((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.searchhistory).getActionView()).setQuery("1003", false);
        assertTrue(AppHarness.waitFor(() -> list.getCount() == 1 && "1003".equals(number(0)), 3000));
        // An idle scroll state starts the presence check for the visible rows of the searched
        // list.
        fragment.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        List<NgnHistoryEvent> events = Engine.getInstance().getHistoryService().getEvents();
        // Index 1 holds 1003, the middle call of the three. The lookup must fill its flag within
        // 5000 ms while index 0 stays unchecked.
        assertTrue(AppHarness.waitFor(() -> events.get(1).isLdapContact() != null, 5000));
        assertNull(events.get(0).isLdapContact());
    }

    /** Leaving the tab while a row waits for the tunnel reset: the wait ends with its dialog, and history updates stop reaching the tab. */
    @Test
    public void leaveWhileTunnelResets() throws Exception {
        open();
        GeneralAccount general = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
        // Enables the tunnel in the saved general preferences and marks a reset as in progress, so
        // tapping row 0 shows the wait dialog instead of calling.
        general.setTsmTunelEnabled(true);
        EvberenSipClient.saveGeneralAccountPreferences(general, GeneralAccount.getPreferencesTag(1));
        EvberenSipClient.setResetingTunelInProcess(true);
        list.performItemClick(row(0), 0, 0);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        Observable updates = Engine.getInstance().getHistoryService().getObservableEvents();
        // The count taken before leaving must drop by exactly one once tab 0 is selected: the
        // tab's own observer.
        int observers = updates.countObservers();
        main.getActionBar().getTabAt(0).select();
        AppHarness.idle();
        assertEquals(observers - 1, updates.countObservers());
        // Ending the reset after the tab is gone must still close the wait dialog, polled for up
        // to 3 s.
        EvberenSipClient.setResetingTunelInProcess(false);
        assertTrue(AppHarness.waitFor(() -> !wait.isShowing(), 3000));
    }

    /** Logs in, puts three calls in the history (newest first) and opens the history tab. */
    private void open() throws Exception {
        main = new AppHarness().login().registered();
        INgnHistoryService history = Engine.getInstance().getHistoryService();
        // Clearing first keeps the count at exactly three. The calls start 300, 200 and 100
        // seconds ago, and the missed one ends when it starts.
        history.clear();
        long now = System.currentTimeMillis();
        history.addEvent(new NgnHistoryEvent(StatusType.Outgoing, "sip:1002@127.0.0.1", now - 300000, now - 240000));
        history.addEvent(new NgnHistoryEvent(StatusType.Missed, "sip:1003@127.0.0.1", now - 200000, now - 200000));
        history.addEvent(new NgnHistoryEvent(StatusType.Incoming, "sip:1004@127.0.0.1", now - 100000, now - 40000));
        main.getActionBar().getTabAt(2).select();
        AppHarness.idle();
        fragment = (HistoryScreenFragment) main.getSupportFragmentManager().findFragmentByTag("history_screen");
        list = fragment.getListView();
    }

    private android.view.View row(int position) {
        // Forcing a 480 by 2000 layout builds all three rows, so the child index equals the
        // adapter position.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    private String number(int position) {
        return ((TextView) row(position).findViewById(R.id.screen_tab_history_item_av_textView_number)).getText().toString();
    }
}
