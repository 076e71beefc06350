/*
 * Checks caller-name resolution from end to end. Each ring arrives with no display name, and the
 * test waits until the call screen's name differs from the number, then declines the call. setUp
 * clears the AV sessions and the static NgnEngine and LdapMain instances, seeds the contacts
 * provider with one mobile number and logs in. After three calls, the history tab's newest row is
 * checked for a directory bitmap as its avatar.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.fenvavia.ngn.NgnEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.fragments.HistoryScreenFragment;
import si.evberen.sip.client.ldap.LdapMain;
import si.evberen.sip.client.session.AVSessionManager;
import si.evberen.sip.client.standin.ContactsProvider;

/** J18: a caller's number resolves to a name and an avatar, from the phone's contacts or the directory. */
@RunWith(RobolectricTestRunner.class)
public class CallerNameTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Sessions and the reflected singleton fields are static and outlive a test in the same
        // JVM, so they are cleared before the provider is registered and the app logs in.
        AVSessionManager.destroyAVSessions();
        ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
        ReflectionHelpers.setStaticField(LdapMain.class, "instance", null);
        // Registering under ContactsContract.AUTHORITY routes the app's contact queries to this
        // provider; Eva Kos with 031222333 is its only number.
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        contacts.addPhone(contacts.addContact("Eva", "Kos"), "031222333", Phone.TYPE_MOBILE);
        main = new AppHarness().login().resumed();
    }

    private static String callerName(String number) throws Exception {
        // With no display name, the field first shows the bare number. waitFor polls for up to
        // 3000 ms until the text changes, and its result is ignored, so an unresolved call returns
        // the number itself.
        AppHarness.ring(number, null);
        CallScreenActivity screen = AppHarness.started(CallScreenActivity.class);
        TextView name = screen.findViewById(R.id.screen_call_calls_item_displayname);
        AppHarness.waitFor(() -> !number.equals(name.getText().toString()), 3000);
        // The call is declined and the looper idled before the text is read, so no session is left
        // over for the next ring.
        screen.findViewById(R.id.view_call_incall_audio_button_decline).performClick();
        AppHarness.idle();
        return name.getText().toString();
    }

    /** J18: the call screen names a contact's number from the phone, a directory number from LDAP; history shows the directory photo. */
    @Test
    public void callerNameAndPhoto() throws Exception {
        assertEquals("Kos Eva", callerName("031222333"));
        // These two numbers are not among the phone's contacts, so the names must come from the
        // directory lookup.
        assertEquals("Cene Marko Zupan", callerName("041555103"));
        assertEquals("Ana Novak", callerName("014001101"));

        // Tab 2 holds the history fragment tagged history_screen. Measure and layout at 480 by
        // 2000 make the ListView create its rows; before a layout, getChildAt has nothing to
        // return.
        main.getActionBar().getTabAt(2).select();
        AppHarness.idle();
        ListView list = ((HistoryScreenFragment) main.getSupportFragmentManager().findFragmentByTag("history_screen")).getListView();
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // Row 0 is the newest call. The avatar fills in later, so the check polls for up to 5000
        // ms for a BitmapDrawable whose bitmap is 16 pixels wide.
        ImageView avatar = list.getChildAt(0).findViewById(R.id.avatar);
        assertTrue(AppHarness.waitFor(() -> {
            Drawable d = avatar.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 16;
        }, 5000));
    }
}
