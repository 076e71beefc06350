/*
 * Lets the user pick one of a contact's phone numbers in a dialog and pass it to the host
 * activity. onCreateView reads the contact from the arguments, puts its name in the title and adds
 * one radio button for each non-empty number to a vertical RadioGroup. The group's listener keeps
 * the checked button's text in checkedButton. The add button passes that text to
 * ChooseContactNumbersActivity.AddNumberToList and then removes the dialog.
 */
package si.evberen.sip.client.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.ChooseContactNumbersActivity;
import si.evberen.sip.client.data.Contact;
import si.evberen.sip.client.data.GeneralAccount;

public class ChooseContactNumbersDialog extends DialogFragment {

    private static String TAG = ChooseContactNumbersDialog.class.getCanonicalName();
    private Contact selectedContact;
    GeneralAccount generalAccount;
    /**
     * Text of the radio button last checked. It stays empty until the user picks one, so pressing
     * the add button first passes an empty string.
     */
    private String checkedButton = "";

    /**
     * The contact is also kept in the arguments, so a fragment the system recreates reads it back.
     */
    public static ChooseContactNumbersDialog newInstance(Contact selectedContact) {
        ChooseContactNumbersDialog dialog = new ChooseContactNumbersDialog();
        dialog.setSelectedContact(selectedContact);
        return dialog;
    }

    private void setSelectedContact(Contact selectedContact) {
        this.selectedContact = selectedContact;
        Bundle args = new Bundle();
        args.putSerializable("selectedContact", selectedContact);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The contact is read from the arguments rather than the field, so a fragment the system
        // recreates, whose field starts out null, still finds it.
        selectedContact = (Contact) getArguments().getSerializable("selectedContact");
        View v = inflater.inflate(R.layout.activity_choose_contact_numbers_dialog, container);

        TextView title = (TextView) v.findViewById(R.id.dialog_title);
        EvberenSipClient.setTypeface(title);
        title.setText(selectedContact.getDisplayName());

        // When the display name is null or empty, the title falls back to the first, middle and
        // last name joined by single spaces.
        if (selectedContact.getDisplayName() == null || selectedContact.getDisplayName().equals("")) {
            title.setText(selectedContact.getFirstName() + " " + selectedContact.getMiddleName() + " " + selectedContact.getLastName());
        }

        // Removes the window's own title bar; the layout's dialog_title view shows the name
        // instead.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        LinearLayout mNumbersLayout = (LinearLayout) v.findViewById(R.id.layout_top);
        // Empties the container so that it holds only the radio group added below.
        mNumbersLayout.removeAllViews();

        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mParams.setMargins(20, 0, 0, 0);

        RadioGroup rg = new RadioGroup(getActivity());
        rg.setOrientation(RadioGroup.VERTICAL);

        generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));

        // Numbers are gathered in a fixed order: telephone, mobile, short mobile, short number.
        // Null or empty ones are skipped, so a contact with only a mobile gets one button.
        List<String> numbers = new ArrayList<String>();

        if (selectedContact.getTelephoneNumber() != null && !selectedContact.getTelephoneNumber().equals("")) {
            numbers.add(selectedContact.getTelephoneNumber());
        }

        if (selectedContact.getMobile() != null && !selectedContact.getMobile().equals("")) {
            numbers.add(selectedContact.getMobile());
        }

        if (selectedContact.getShortMobile() != null && !selectedContact.getShortMobile().equals("")) {
            numbers.add(selectedContact.getShortMobile());
        }

        if (selectedContact.getShortNumber() != null && !selectedContact.getShortNumber().equals("")) {
            numbers.add(selectedContact.getShortNumber());
        }


        // With no numbers the method returns here, before the group is added and before the add
        // button gets its click listener, so pressing that button does nothing.
        if (numbers.size() == 0) {
            return v;
        }

        for (String number : numbers) {
            if (number != null) {
                RadioButton rb = new RadioButton(getActivity());
                EvberenSipClient.setTypeface(rb);
                rg.addView(rb);
                rb.setText(number);
            }
        }

        mNumbersLayout.addView(rg);

        // The buttons are added without ids, and RadioGroup gives each child an id when it is
        // added. The listener walks the children to find the one whose id matches checkedId and
        // keeps its text.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup rg, int checkedId) {
                for (int i = 0; i < rg.getChildCount(); i++) {
                    RadioButton btn = (RadioButton) rg.getChildAt(i);
                    if (btn.getId() == checkedId) {
                        checkedButton = btn.getText().toString();
                        break;
                    }
                }
            }
        });

        Button addNumberBtn = (Button) v.findViewById(R.id.action_add_number);
        EvberenSipClient.setTypeface(addNumberBtn);

        addNumberBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The host must be a ChooseContactNumbersActivity. Any other host, or a failure
                // inside AddNumberToList, throws before the removal below, is only logged and
                // leaves the dialog open.
                try {
                    ((ChooseContactNumbersActivity) getActivity()).AddNumberToList(checkedButton);

                    // Removing the fragment in its own transaction closes the dialog once the
                    // number has been handed over.
                    getActivity().getSupportFragmentManager().beginTransaction().remove(ChooseContactNumbersDialog.this).commit();
                } catch (Exception e) {
                    Log.w(TAG, "Dialog Fragment|dialBtn: " + e.toString());
                }
            }
        });

        numbers.clear();
        return v;
    }

}
