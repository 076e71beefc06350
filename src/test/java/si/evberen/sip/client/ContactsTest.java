/*
 * Checks the contacts tab against a ContactsProvider registered under the contacts authority and
 * seeded with five contacts. Four of them have numbers: Boris has an other-type and a mobile
 * number, and the others have one home, one work and one work-fax number. The fifth has no number
 * at all. setUp logs in, selects tab 1 and keeps the fragment's ListView. The tests read rows
 * after forcing a layout, use the options menu's search view and click rows to see which number is
 * called. The Recording subclass keeps every phone-number cursor handed out, so a test can assert
 * that the app closed them.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.fenvavia.ngn.sip.NgnAVSession;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.fragments.ContactsScreenFragment;
import si.evberen.sip.client.standin.ContactsProvider;

/** J15: the phone's contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(org.fenvavia.ngn.NgnEngine.class, "sInstance", null);
        // Recording replaces the plain provider so that its static list captures phone cursors;
        // the instance still takes the addContact and addPhone calls.
        ContactsProvider contacts = Robolectric.setupContentProvider(Recording.class, ContactsContract.AUTHORITY);
        long boris = contacts.addContact("Boris", "Kovač");
        contacts.addPhone(boris, "1009", Phone.TYPE_OTHER);
        contacts.addPhone(boris, "1005", Phone.TYPE_MOBILE);
        contacts.addPhone(contacts.addContact("Cene", "Zupan"), "1006", Phone.TYPE_HOME);
        contacts.addPhone(contacts.addContact("ana", "Horvat"), "1007", Phone.TYPE_WORK);
        contacts.addPhone(contacts.addContact("Dora", "Vidmar"), "1008", Phone.TYPE_FAX_WORK);
        // Zala has no number, which is why the list below counts 4 rows, not 5.
        contacts.addContact("Zala", "Brez");

        main = new AppHarness().login().registered();
        main.getActionBar().getTabAt(1).select();
        AppHarness.idle();
        list = ((ContactsScreenFragment) main.getSupportFragmentManager().findFragmentByTag("contacts_screen")).getListView();
    }

    /** J15: the contacts with a number, by name whatever its case; the search also finds "č" for "c". */
    @Test
    public void listAndSearch() throws Exception {
        assertEquals(4, list.getCount());
        // The order ana, Boris, Cene shows that sorting ignores case; a plain character-code sort
        // would put lowercase ana after the capitalised names.
        assertEquals("ana Horvat", name(0));
        assertEquals("Boris Kovač", name(1));
        assertEquals("Cene Zupan", name(2));

        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.searchcontacts).getActionView();
        // The ASCII query kovac must match Kovač. waitFor polls because the count changes only
        // after the list is refiltered.
        search.setQuery("kovac", false);
        assertTrue(AppHarness.waitFor(() -> list.getCount() == 1, 3000));
        assertEquals("Boris Kovač", name(0));
    }

    /** J15: a tap calls the contact's first mobile, home or work number (the default action) and opens the call screen. */
    @Test
    public void tapCallsContact() throws Exception {
        // Row 1 is Boris. His TYPE_OTHER number 1009 was added before the mobile 1005, so a call
        // to 1005 shows that the default action skips the other-type number.
        list.performItemClick(row(1), 1, list.getItemIdAtPosition(1));
        AppHarness.idle();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), call.getComponent().getClassName());
        // The started intent carries the session id under callSessionId; -1 is only the fallback
        // for a missing extra.
        NgnAVSession session = NgnAVSession.getSession(call.getLongExtra("callSessionId", -1));
        assertTrue(session.getRemotePartyUri().startsWith("sip:1005@"));
    }

    /** A contact with only a fax number: a tap and the menu's remote call say so, and no number list stays open. */
    @Test
    public void noCallableNumber() throws Exception {
        // The static list already holds cursors from setUp and earlier tests, so it is emptied to
        // count only this test's queries.
        Recording.phones.clear();
        // Row 3 is Dora, whose only number is a work fax.
        list.performItemClick(row(3), 3, list.getItemIdAtPosition(3));
        assertEquals(main.getString(R.string.nophonenumber), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        list.showContextMenuForChild(row(3));
        // Details, delete, edit, audio, video, remote.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(5);
        assertEquals(main.getString(R.string.nophonenumber), ShadowToast.getTextOfLatestToast());
        // Exactly two phone queries come from the tap and the remote-call item, and each cursor
        // must be closed although neither found a usable number.
        assertEquals(2, Recording.phones.size());
        for (Cursor phones : Recording.phones) assertTrue(phones.isClosed());
    }

    /** The contacts stand-in, keeping the phone-number cursors it hands out. */
    public static class Recording extends ContactsProvider {
        /**
         * Static so the test can read it without the provider instance that Robolectric created.
         * Only noCallableNumber clears it, so it grows across the other tests.
         */
        static final List<Cursor> phones = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Delegates to the ContactsProvider query and records only Phone.CONTENT_URI cursors;
            // contact queries pass through unrecorded.
            Cursor cursor = super.query(uri, projection, selection, args, sortOrder);
            if (Phone.CONTENT_URI.equals(uri)) phones.add(cursor);
            return cursor;
        }
    }

    private View row(int position) {
        // Forcing a 480 by 2000 layout makes the list build its rows from position 0; every row
        // here fits, so the child index equals the adapter position.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.screen_tab_contacts_item_textView_displayname)).getText().toString();
    }
}
