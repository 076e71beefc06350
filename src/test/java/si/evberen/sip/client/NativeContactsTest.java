/*
 * Tests that the device's contacts are imported as data rows under the app's account type and MIME
 * type, and that viewing such a row dials the number through the app. setUp clears sessions and
 * the engine singleton, then registers a test ContactsProvider seeded with one contact and one
 * mobile number. openImportedRow waits for the import, reads the imported row, resolves a VIEW
 * intent for it and starts the activity it resolves to. assertCallsNumber checks the call-screen
 * intent that results. The two tests differ only in whether the account is registered before the
 * row is opened.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.contacts.NativeContacts;
import si.evberen.sip.client.contacts.ViewingActivity;
import si.evberen.sip.client.session.AVSessionManager;
import si.evberen.sip.client.standin.ContactsProvider;

/** J7: the phone's contacts are imported under the app's account, and their row in the Contacts app calls through the app. */
@RunWith(RobolectricTestRunner.class)
public class NativeContactsTest {

    /**
     * The seeded contact's number; the imported row's data and the call's remote party are both
     * checked against it.
     */
    private static final String NUMBER = "031222333";

    @Before
    public void setUp() {
        // Ends any AV sessions and resets the NgnEngine singleton, so no engine or call from an
        // earlier test carries over.
        AVSessionManager.destroyAVSessions();
        ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
        // Registering the provider under ContactsContract.AUTHORITY makes the app's contacts
        // queries reach it.
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // One contact with one number, so the import must produce exactly one data row.
        contacts.addPhone(contacts.addContact("Eva", "Kos"), NUMBER, Phone.TYPE_MOBILE);
    }

    /** The login screen's import, then the Contacts app's VIEW of the app's row, as the system resolves it. */
    private static ViewingActivity openImportedRow() throws Exception {
        String[] account = { NativeContacts.ACCOUNT_TYPE, NativeContacts.MIME_TYPE };
        String where = "account_type = ? AND mimetype = ?";
        // The import runs asynchronously, so this polls for up to 5000 ms until exactly one row
        // has both the app's account type and its MIME type.
        assertTrue(AppHarness.waitFor(() -> count(Data.CONTENT_URI, where, account) == 1, 5000));
        Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data._ID, Data.DATA2 }, where, account, null);
        row.moveToFirst();
        // Builds the row's own URI from its _ID, which is Data.CONTENT_URI with the id appended as
        // a last path segment.
        Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, row.getLong(0));
        assertEquals(NUMBER, row.getString(1));
        row.close();

        // The intent carries both the row's URI and the app's MIME type, as the Contacts app would
        // send it.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, NativeContacts.MIME_TYPE);
        // Resolving through the package manager, rather than naming the class, proves the manifest
        // routes this MIME type to ViewingActivity.
        view.setComponent(view.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        assertEquals(ViewingActivity.class.getName(), view.getComponent().getClassName());
        return Robolectric.buildActivity(ViewingActivity.class, view).setup().get();
    }

    /**
     * Counts the rows that match the selection and closes the cursor before returning.
     */
    private static int count(Uri uri, String where, String[] args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static void assertCallsNumber(Intent callScreen) {
        assertEquals(CallScreenActivity.class.getName(), callScreen.getComponent().getClassName());
        // The call screen finds its session through the "callSessionId" extra; -1 is the fallback
        // if the extra is absent.
        NgnAVSession session = NgnAVSession.getSession(callScreen.getLongExtra("callSessionId", -1));
        // The remote party must be a SIP URI whose user part is the number; any host may follow
        // the @.
        assertTrue(session.getRemotePartyUri(), session.getRemotePartyUri().startsWith("sip:" + NUMBER + "@"));
    }

    /** Registered: the row places the call at once and opens the call screen; the import is done once, under one account. */
    @Test
    public void importedContactCallsWhenRegistered() throws Exception {
        // Logs in and waits for registration first, so the row can place the call at once.
        AppHarness app = new AppHarness().login();
        app.registered();
        ViewingActivity viewing = openImportedRow();
        // The first activity that ViewingActivity starts must be the call screen.
        Intent callScreen = shadowOf(viewing).getNextStartedActivity();
        assertCallsNumber(callScreen);

        // The call screen covers the row's activity, which leaves the back stack (noHistory), so
        // the end of the call brings back no activity that dials again.
        ActivityInfo info = viewing.getPackageManager().getActivityInfo(viewing.getComponentName(), 0);
        assertTrue((info.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
        // Hanging up and idling must leave no active session and no further activity started by
        // the row's activity.
        NgnAVSession.getSession(callScreen.getLongExtra("callSessionId", -1)).hangUpCall();
        AppHarness.idle();
        assertTrue(AVSessionManager.getActiveSessions().isEmpty());
        assertNull(shadowOf(viewing).getNextStartedActivity());

        // A second login screen imports nothing new.
        Robolectric.buildActivity(LoginScreenActivity.class).create();
        // The repeat import runs in the background; the sleep gives it time to run before the
        // counts are taken.
        Thread.sleep(300);
        // Exactly one raw contact and one account of the app's type show that the second import
        // added nothing.
        assertEquals(1, count(RawContacts.CONTENT_URI, "account_type = ?", new String[] { NativeContacts.ACCOUNT_TYPE }));
        assertEquals(1, android.accounts.AccountManager.get(viewing).getAccountsByType(NativeContacts.ACCOUNT_TYPE).length);
    }

    /** Not registered: the number waits in call_to_make, MainActivity opens, and the call follows the login. */
    @Test
    public void importedContactCallsAfterLogin() throws Exception {
        // Only starts the app without logging in, so the row is opened while the account is
        // unregistered.
        AppHarness app = new AppHarness().start();
        ViewingActivity viewing = openImportedRow();
        // The number is kept as the pending call.
        assertEquals(NUMBER, EvberenSipClient.getCallToMake());
        assertEquals(MainActivity.class.getName(), shadowOf(viewing).getNextStartedActivity().getComponent().getClassName());

        MainActivity main = app.login().registered();
        // After registration the pending call has been used and is reset to an empty string.
        assertEquals("", EvberenSipClient.getCallToMake());
        Intent next = shadowOf(main).getNextStartedActivity();
        // MainActivity may start other activities first; this steps through the started activities
        // until it reaches the call screen.
        while (!CallScreenActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        assertCallsNumber(next);
    }
}
