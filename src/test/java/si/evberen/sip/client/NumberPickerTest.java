/*
 * Tests ChooseContactNumbersActivity, the phone-number picker, both as the services screen's pick
 * buttons start it for a result and when it is built directly. setUp resets the engine and
 * LdapMain singletons, seeds one contact with one mobile number, logs in and opens the services
 * screen. pick clicks a button, takes the captured request, runs the picker through the given
 * Steps, then returns the picker's result to MainActivity between a restart and a resume, as the
 * system would. search, clickRow and choose drive the picker's search view, its list and the
 * number dialog, and field reads the destination that the result filled.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;

import org.fenvavia.ngn.NgnEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.evberen.sip.client.activities.ChooseContactNumbersActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.ldap.LdapMain;
import si.evberen.sip.client.standin.ContactsProvider;

/** J19: the number picker as the services screen's pick buttons open it (PhonePickerManager). */
@RunWith(RobolectricTestRunner.class)
public class NumberPickerTest {

    private AppHarness app;
    /**
     * Root view of the services fragment, whose destination fields receive the picked numbers.
     */
    private View services;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(NgnEngine.class, "sInstance", null);
        // Resets LdapMain's static instance, so directory state from an earlier test does not
        // carry over.
        ReflectionHelpers.setStaticField(LdapMain.class, "instance", null);
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        contacts.addPhone(contacts.addContact("Eva", "Kos"), "031222333", Phone.TYPE_MOBILE);
        app = new AppHarness().login();
        MainActivity main = app.resumed();
        AppHarness.menu(main, "services");
        services = main.getSupportFragmentManager().findFragmentByTag("services_screen").getView();
    }

    /**
     * The steps to run inside the picker, given as a lambda that may throw.
     */
    private interface Steps {
        void in(ChooseContactNumbersActivity picker) throws Exception;
    }

    /** Clicks the pick button, does the given steps in the picker, and hands its result back to MainActivity. */
    private ChooseContactNumbersActivity pick(int button, Steps steps) throws Exception {
        services.findViewById(button).performClick();
        IntentForResult request = shadowOf(app.main.get()).getNextStartedActivityForResult();
        // The pick buttons start the picker for a result with request code 105; the same request
        // intent is used again when the result is returned.
        assertEquals(105, request.requestCode);
        // MainActivity is paused and stopped while the picker is in front, as on a device, so that
        // restart and resume follow the result.
        app.main.pause().stop();
        ChooseContactNumbersActivity picker = Robolectric.buildActivity(ChooseContactNumbersActivity.class, request.intent).setup().get();
        steps.in(picker);
        // Every step sequence must end the picker; if it did not, no result would be returned.
        assertTrue(picker.isFinishing());
        app.main.restart();
        // Passes the picker's result code and data to MainActivity, which writes the number into
        // the matching field.
        shadowOf(app.main.get()).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        app.main.resume();
        AppHarness.idle();
        return picker;
    }

    private static void search(ChooseContactNumbersActivity picker, String query) {
        // Rebuilds the options menu and idles, so the search item's action view exists before it
        // is used.
        picker.invalidateOptionsMenu();
        AppHarness.idle();
        ((SearchView) shadowOf(picker).getOptionsMenu().findItem(R.id.searchcontacts).getActionView()).setQuery(query, true);
        // The submit has searched; the typing's delayed search would run on past the test.
        ((android.os.Handler) ReflectionHelpers.getField(picker, "queryHandler")).removeCallbacksAndMessages(null);
        // Idles again, after the queued delayed search has been removed, so only the submitted
        // search's results are handled.
        AppHarness.idle();
    }

    private static void clickRow(ChooseContactNumbersActivity picker, String name) throws Exception {
        ListView list = picker.findViewById(android.R.id.list);
        // The list fills asynchronously; this waits up to 5000 ms for exactly one row, so every
        // query passed must match a single entry.
        assertTrue(AppHarness.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(name, ((android.widget.TextView) row.findViewById(R.id.activity_choose_contact_numbers_item_textView_displayname)).getText().toString());
        // A contact with one number is picked at once; one with several numbers opens the dialog
        // that choose handles.
        list.performItemClick(row, 0, 0);
        AppHarness.idle();
    }

    /** Checks the number in the contact's number dialog, after checking it offers the expected ones, and adds it. */
    private static void choose(ChooseContactNumbersActivity picker, List<String> offered, String number) {
        View dialog = picker.getSupportFragmentManager().findFragmentByTag("LdapDialogFragment").getView();
        // The number radio buttons are the children of the first child of layout_top, and they are
        // compared in that order.
        ViewGroup group = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.layout_top)).getChildAt(0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((RadioButton) group.getChildAt(i)).getText().toString());
        }
        assertEquals(offered, texts);
        // Clicks the button at the number's position, e.g. "041555102" is at index 1 of the four
        // offered numbers.
        group.getChildAt(texts.indexOf(number)).performClick();
        dialog.findViewById(R.id.action_add_number).performClick();
        AppHarness.idle();
    }

    private String field(int id) {
        return ((EditText) services.findViewById(id)).getText().toString();
    }

    /** J19: a contact's only number, one of a directory entry's numbers, a typed number; Back cancels. */
    @Test
    public void picksOneSeveralTypedAndBackCancels() throws Exception {
        // The seeded contact has only one number, so picking its row fills the
        // unconditional-forward destination directly.
        pick(R.id.cfu_contact_picker, picker -> {
            search(picker, "Kos");
            clickRow(picker, "Eva Kos");
        });
        assertEquals("031222333", field(R.id.cfu_destination));

        // Boris Kranjc is not among the seeded contacts; his four numbers come from the directory
        // entry.
        pick(R.id.cfb_contact_picker, picker -> {
            search(picker, "Kranjc");
            clickRow(picker, "Boris Kranjc");
            choose(picker, Arrays.asList("014001102", "041555102", "6102", "102"), "041555102");
        });
        assertEquals("041555102", field(R.id.cfb_destination));

        // "1005" matches no contact, so Done returns the typed query itself as the number.
        pick(R.id.cfnr_contact_picker, picker -> {
            search(picker, "1005");
            picker.findViewById(R.id.doneButton).performClick();
        });
        assertEquals("1005", field(R.id.cfnr_destination));

        // Back without a pick returns RESULT_CANCELED and leaves the field at its earlier value.
        ChooseContactNumbersActivity cancelled = pick(R.id.cfu_contact_picker, Activity::onBackPressed);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertEquals("031222333", field(R.id.cfu_destination));
    }

    /** A picker for several numbers: the number dialog outlives a recreation, Done with a name typed returns the pick. */
    @Test
    public void severalNumbersKeptThroughRecreationAndDone() throws Exception {
        // Built without an intent, the picker's result is read from its shadow rather than
        // returned to a caller.
        ActivityController<ChooseContactNumbersActivity> controller = Robolectric.buildActivity(ChooseContactNumbersActivity.class).setup();
        search(controller.get(), "Kranjc");
        clickRow(controller.get(), "Boris Kranjc");
        // Recreates the activity while the number dialog is open; choose then finds the dialog
        // again under its tag in the new instance.
        ChooseContactNumbersActivity picker = controller.recreate().get();
        choose(picker, Arrays.asList("014001102", "041555102", "6102", "102"), "6102");
        search(picker, "Kos");
        picker.findViewById(R.id.doneButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Although "Kos" is typed in the search, the "incNumbers" result holds only the number
        // checked in the dialog.
        assertEquals(Arrays.asList("6102"), shadowOf(picker).getResultIntent().getStringArrayListExtra("incNumbers"));
    }

    /** Remove mode lists passed numbers that no contact has under the number, sorted. */
    @Test
    public void removeModeListsUnknownNumbers() {
        // The two numbers belong to no contact and are given in descending order.
        Intent intent = new Intent().putExtra("isRemovingNumbers", true)
                .putStringArrayListExtra("incNumbers", new ArrayList<>(Arrays.asList("099000002", "099000001")));
        ListView list = Robolectric.buildActivity(ChooseContactNumbersActivity.class, intent).setup().get().findViewById(android.R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        // The first row is "099000001", showing that the list sorts the numbers ascending.
        assertEquals("099000001", ((android.widget.TextView) row.findViewById(R.id.activity_choose_contact_numbers_item_textView_displayname)).getText().toString());
    }
}
