/*
 * Shows and edits the account's call forwarding settings for the unconditional, busy and no-reply
 * cases, and lets the user pick the remote call control terminal. Toggling a forwarding switch
 * checks that its destination field is filled, then builds a forwarding XML request through
 * FeatureCodes and submits it. A progress dialog is shown when the submission is accepted. The
 * resulting FeatureCodesSettings arrive as an EventBus event, which closes the dialog and rewrites
 * the fields, switches and ring count with the switch listeners detached, so the refresh does not
 * send new requests. Events are received only between onStart and onStop, and the spinners and
 * switch listeners are set up only when the account has PBX enabled.
 */
package si.evberen.sip.client.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.FeatureCodes;
import si.evberen.sip.client.HockeyApp;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.PhonePickerManager;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Constants;
import si.evberen.sip.client.data.FeatureCodesSettings;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.data.PickedPhoneNumber;
import si.evberen.sip.client.data.Terminal;
import si.evberen.sip.client.dialogs.HelpDialogFragment;

public class ServicesFragment extends Fragment {

    private static final String TAG = ServicesFragment.class.getCanonicalName();
    /**
     * Static, so the dialog is shared by every instance and can be closed through the static
     * hideProgressDialog without a fragment reference.
     */
    private static ProgressDialog progressDialog;

    private EditText cfuDestinationNumber, cfbDestinationNumber, cfnrDestinationNumber;
    private Switch cfuSwitch, cfbSwitch, cfnrSwitch;
    private ImageButton cfuPickContact, cfbPickContact, cfnrPickContact;
    private Spinner cfnrRingCountSpinner, terminalSpinner;

    private List<Terminal> terminals = new ArrayList<>();
    private List<String> terminalNames = new ArrayList<>();
    private ArrayAdapter<String> terminalAdapter;
    private List<String> cfnrRingCountValues = new ArrayList<>();
    private ArrayAdapter<String> cfnrRingCountAdapter;

    private View view;

    /**
     * Resource entry name of the switch toggled last, kept until a settings update confirms that
     * switch's state; an empty string means no switch is pending.
     */
    private String changedSwitch = "";

    /**
     * Set in onAttach and used as the owner of the progress dialog; being static, it holds
     * whichever activity attached an instance most recently.
     */
    private static Activity activity;

    /**
     * Shared by all three forwarding switches; it is detached whenever code sets a switch itself,
     * so only user toggles reach it.
     */
    private CompoundButton.OnCheckedChangeListener switchActivationListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The switch is identified by its resource entry name, so the case labels below work
            // only while the CFU, CFB and CFNR constants equal the switches' entry names.
            String targetViewName = buttonView.getResources().getResourceEntryName(buttonView.getId());
            changedSwitch = targetViewName;
            String forwardXml;

            switch(targetViewName) {
                case Constants.CFU_ID:
                    // An empty destination stops the toggle here: the switch is forced off and no
                    // request is sent, whether the user was turning forwarding on or off.
                    if(isValidAction(cfuDestinationNumber, cfuSwitch)) {
                        forwardXml = getForwardXml(Constants.CFU_ID, cfuDestinationNumber.getText().toString(), isChecked);
                        HockeyApp.sendSetForwarding("unconditional", isChecked ? "true" : "false");
                        // The progress dialog appears only when FeatureCodes accepts the XML;
                        // otherwise the switch keeps its new state until the next settings
                        // refresh.
                        if(FeatureCodes.getInstance().subscribeXml(forwardXml.getBytes())){
                            showProgressDialog(cfuSwitch);
                        }
                    }
                    break;
                case Constants.CFB_ID:
                    if(isValidAction(cfbDestinationNumber, cfbSwitch)) {
                        forwardXml = getForwardXml(Constants.CFB_ID, cfbDestinationNumber.getText().toString(), isChecked);
                        HockeyApp.sendSetForwarding("busy", isChecked ? "true" : "false");
                        if(FeatureCodes.getInstance().subscribeXml(forwardXml.getBytes())){
                            showProgressDialog(cfbSwitch);
                        }
                    }
                    break;
                case Constants.CFNR_ID:
                    if(isValidAction(cfnrDestinationNumber, cfnrSwitch)) {
                        forwardXml = getForwardXml(Constants.CFNR_ID, cfnrDestinationNumber.getText().toString(), isChecked);
                        HockeyApp.sendSetForwarding("no-reply", isChecked ? "true" : "false");
                        if(FeatureCodes.getInstance().subscribeXml(forwardXml.getBytes())){
                            showProgressDialog(cfnrSwitch);
                        }
                    }
                    break;
                // Other views leave changedSwitch set to their own name, so no pending switch
                // matches in the settings handler.
                default:
                    // do nothing
                    break;
            }
        }
    };

    private final Engine engine = Engine.getInstance();

    /**
     * Enabling the options menu here is what makes onPrepareOptionsMenu and onOptionsItemSelected
     * run for this fragment.
     */
    public static ServicesFragment newInstance() {
        ServicesFragment frag = new ServicesFragment();
        frag.setHasOptionsMenu(true);
        return frag;
    }

    public ServicesFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.view = inflater.inflate(R.layout.fragment_services, container, false);

        //FORWARDING
        cfuDestinationNumber = ((EditText) view.findViewById(R.id.cfu_destination));
        cfuSwitch = (Switch) view.findViewById(R.id.cfu_switch);
        cfuPickContact = (ImageButton) view.findViewById(R.id.cfu_contact_picker);
        cfbDestinationNumber = ((EditText) view.findViewById(R.id.cfb_destination));
        cfbSwitch = (Switch) view.findViewById(R.id.cfb_switch);
        cfbPickContact = (ImageButton) view.findViewById(R.id.cfb_contact_picker);
        cfnrDestinationNumber = ((EditText) view.findViewById(R.id.cfnr_destination));
        cfnrPickContact = (ImageButton) view.findViewById(R.id.cfnr_contact_picker);
        cfnrRingCountSpinner = (Spinner) view.findViewById(R.id.cfnr_ring_count);
        cfnrSwitch = (Switch) view.findViewById(R.id.cfnr_switch);
        //RCC
        terminalSpinner = (Spinner) view.findViewById(R.id.rcc_terminal);
        // The terminal choice is saved under the preferences tag for account 1 as soon as an item
        // is selected, with no confirmation step.
        terminalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the blank entry added in setSpinners, so choosing it saves an
                // empty terminal name, as onNothingSelected does.
                String activeTerminal = terminalNames.get(position);
                EvberenSipClient.saveAccountRCCTerminal(activeTerminal, GeneralAccount.getPreferencesTag(1));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                EvberenSipClient.saveAccountRCCTerminal("", GeneralAccount.getPreferencesTag(1));
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without PBX the spinners get no adapters and the switches get no listener, so toggling
        // them sends nothing.
        if(EvberenSipClient.isAccountPbxEnabled()) {
            setSpinners();
            enableAllOnCheckChangedListener();
        }

        List<ImageButton> pickContactButtonsList = new ArrayList<>();

        // Each picker button is tagged with the view id of the destination field it belongs to,
        // the same kind of id that OnPickedPhoneNumber looks up.
        cfuPickContact.setTag(cfuDestinationNumber.getId());
        cfbPickContact.setTag(cfbDestinationNumber.getId());
        cfnrPickContact.setTag(cfnrDestinationNumber.getId());

        pickContactButtonsList.add(cfuPickContact);
        pickContactButtonsList.add(cfbPickContact);
        pickContactButtonsList.add(cfnrPickContact);

        PhonePickerManager.getInstance().pick(view, pickContactButtonsList);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both calls assume the host is a MainActivity; the cast fails in any other activity.
        getActivity().setProgressBarIndeterminateVisibility(false);
        ((MainActivity) getActivity()).setTitle(getString(R.string.services));
        // Fills the screen from the current settings singleton at once, since a change event may
        // have been posted while the fragment was not registered.
        onFeatureCodesSettingsChange(FeatureCodesSettings.getInstance());

        // Selecting the spinner item also fires onItemSelected, which saves the same terminal back
        // to the preferences.
        setTerminal();

        HockeyApp.sendShowScreen("Services");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ServicesFragment.activity = activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the static dialog so it does not outlive the fragment that opened it.
        hideProgressDialog();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering also delivers any pending sticky PickedPhoneNumber right away.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first replaces every other menu item with this screen's items.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_services_screen, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.exit:
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.onLogout();
                result = true;
                break;
            case R.id.services_help:
                String helpMessage;
                Bundle bundle = new Bundle();
                // The help text is a format string filled with the application name, then passed
                // to the dialog in a bundle under Constants.STRING_RESOURCE.
                helpMessage = String.format(getString(R.string.feature_codes_help), EvberenSipClient.getApplicationName());
                bundle.putString(Constants.STRING_RESOURCE, helpMessage);
                HelpDialogFragment helpDialog = new HelpDialogFragment();
                helpDialog.setArguments(bundle);
                helpDialog.show(getFragmentManager(), "");
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Subscribe
    public void onFeatureCodesSettingsChange(FeatureCodesSettings featureCodesSettings) {
        // Any reply, including one with null settings, closes the progress dialog.
        hideProgressDialog();
        if(featureCodesSettings != null && EvberenSipClient.isAccountPbxEnabled()) {
            // Listeners are detached so the setChecked calls below do not look like user toggles
            // and send new forwarding requests; they are reattached at the end.
            disableAllOnCheckChangedListener();
            setDestinationNumber(featureCodesSettings.getCfuDestinationNumber(), cfuDestinationNumber);
            cfuSwitch.setChecked(featureCodesSettings.isCfuStatus());
            setError(cfuDestinationNumber, featureCodesSettings.getCfuReason());

            setDestinationNumber(featureCodesSettings.getCfbDestinationNumber(), cfbDestinationNumber);
            cfbSwitch.setChecked(featureCodesSettings.isCfbStatus());
            setError(cfbDestinationNumber, featureCodesSettings.getCfbReason());

            setDestinationNumber(featureCodesSettings.getCfnrDestinationNumber(), cfnrDestinationNumber);
            cfnrSwitch.setChecked(featureCodesSettings.isCfnrStatus());
            // The stored ring count is a step number starting at 1, and the spinner position is
            // one less. With a count of 3 position 2 is selected, and null falls back to the first
            // item. A non-numeric count throws NumberFormatException.
            if(featureCodesSettings.getCfnrRingCount() == null){
                cfnrRingCountSpinner.setSelection(0);
            }
            else{
                cfnrRingCountSpinner.setSelection(Integer.parseInt(featureCodesSettings.getCfnrRingCount())-1);
            }
            setError(cfnrDestinationNumber, featureCodesSettings.getCfnrReason());
            // Only the switch toggled last is checked. If its state matches the received status,
            // the marker is cleared and a status event is sent for that forwarding type.
            switch (changedSwitch){
                case Constants.CFU_ID:
                    if(featureCodesSettings.isCfuStatus() == cfuSwitch.isChecked()){
                        changedSwitch = "";
                        HockeyApp.sendForwardingStatus("unconditional", featureCodesSettings.isCfuStatus() ? "false" : "true");
                    }
                    break;
                case Constants.CFB_ID:
                    if(featureCodesSettings.isCfbStatus() == cfbSwitch.isChecked()){
                        changedSwitch = "";
                        HockeyApp.sendForwardingStatus("busy", featureCodesSettings.isCfbStatus() ? "false" : "true");
                    }
                    break;
                case Constants.CFNR_ID:
                    if(featureCodesSettings.isCfnrStatus() == cfnrSwitch.isChecked()){
                        changedSwitch = "";
                        HockeyApp.sendForwardingStatus("no-reply", featureCodesSettings.isCfnrStatus() ? "false" : "true");
                    }
                    break;
            }
            enableAllOnCheckChangedListener();
        }
    }

    /**
     * Sticky, so a number picked while the fragment was stopped is applied when it registers again
     * in onStart.
     */
    @Subscribe(sticky = true)
    public void OnPickedPhoneNumber(PickedPhoneNumber pickedPhoneNumber){
        EditText editText = (EditText) view.findViewById(pickedPhoneNumber.getEditTextViewId());
        editText.setText(pickedPhoneNumber.getNumber());
        // Removes every sticky event, not just this one, so the same pick is not applied again on
        // the next registration.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /**
     * An empty or null number leaves the field's current text unchanged, unlike setError, which
     * always clears a stale error.
     */
    private void setDestinationNumber(String number, EditText destinationNumberEditText) {
        if(!TextUtils.isEmpty(number)) {
            destinationNumberEditText.setText(number);
        }
    }

    private void setError(EditText destinationNumberEditText, String reason) {
        if(!TextUtils.isEmpty(reason)) {
            destinationNumberEditText.setError(reason);
        }
        else {
            destinationNumberEditText.setError(null);
        }
    }

    /**
     * Terminal names get a blank entry at position 0, so the terminal at list index k sits at
     * spinner position k+1. If there are no terminals, no adapter is set.
     */
    private void setSpinners() {

        terminals = EvberenSipClient.getTerminals();
        if(!terminals.isEmpty()) {
            terminalNames.add("");
            for (Terminal t : terminals) {
                terminalNames.add(t.getTerminalLabel());
            }

            terminalAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, terminalNames);
            terminalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            terminalSpinner.setAdapter(terminalAdapter);
        }

            // The ring count entries are multiples of CFNR_TIME_INTERVAL from one up to
            // CFNR_TIME_INTERVAL_COUNT steps. With an interval of 5 and a count of 3 they would
            // read 5, 10, 15.
            for (int i = 1; i <= Constants.CFNR_TIME_INTERVAL_COUNT; i++) {
                cfnrRingCountValues.add(Integer.toString(i * Constants.CFNR_TIME_INTERVAL));
            }

            cfnrRingCountAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, cfnrRingCountValues);
            cfnrRingCountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cfnrRingCountSpinner.setAdapter(cfnrRingCountAdapter);

    }

    /**
     * Finds the spinner position of the saved terminal. The index is raised before each
     * comparison, which accounts for the blank entry. A match at list index 1 gives position 2,
     * and no match gives position 0, the blank entry.
     */
    private void setTerminal() {
        String activeTerminal = EvberenSipClient.getGeneralAccountPreferences().getRccTerminal();
        int index = 0;
        boolean terminalNameFoundInTheList = false;
        for (Terminal t : terminals) {
            index++;
            if(activeTerminal.equals(t.getTerminalLabel())){
                terminalNameFoundInTheList = true;
                break;
            }
        }

        if(!terminalNameFoundInTheList){
            index = 0;
        }

        terminalSpinner.setSelection(index);
    }

    /**
     * The dialog is indeterminate and cancelable. Cancelling it refreshes the screen from the last
     * known settings, which moves the switch back to the state held there.
     */
    public void showProgressDialog(final Switch relatedSwitch) {
        progressDialog = ProgressDialog.show(activity, "Preferences" , "Processing the request...", true, true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onFeatureCodesSettingsChange(FeatureCodesSettings.getInstance());
            }
        });
    }

    public static void hideProgressDialog(){
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns false when the destination is empty. It also marks the field with a required-number
     * error and resets the switch to off without triggering the listener.
     */
    private boolean isValidAction(EditText destinationNumber, Switch switchAction) {
        if(destinationNumber.getText().toString().isEmpty()) {
            destinationNumber.setError(getString(R.string.destination_number_required));
            disableOnCheckChangedListener(switchAction);
            switchOffButton(switchAction);
            enableOnCheckChangedListener(switchAction);
            return false;
        }
        return true;
    }

    private void disableOnCheckChangedListener(Switch switchAction) {
        switchAction.setOnCheckedChangeListener(null);
    }

    private void disableAllOnCheckChangedListener() {
        cfuSwitch.setOnCheckedChangeListener(null);
        cfbSwitch.setOnCheckedChangeListener(null);
        cfnrSwitch.setOnCheckedChangeListener(null);
    }

    private void enableAllOnCheckChangedListener() {
        cfuSwitch.setOnCheckedChangeListener(switchActivationListener);
        cfbSwitch.setOnCheckedChangeListener(switchActivationListener);
        cfnrSwitch.setOnCheckedChangeListener(switchActivationListener);
    }

    private void enableOnCheckChangedListener(Switch switchAction) {
        switchAction.setOnCheckedChangeListener(switchActivationListener);
    }

    /**
     * Turns the switch off with its listener detached, so the change sends no request.
     */
    public void switchOffButton(Switch switchAction) {
        disableOnCheckChangedListener(switchAction);
        switchAction.setChecked(false);
        enableOnCheckChangedListener(switchAction);
    }

    /**
     * The ring count is passed only for the no-reply case. The reference comparison holds because
     * the listener passes the Constants.CFNR_ID constant itself.
     */
    private String getForwardXml(String forwardSwitchName, String destinationNumber, boolean isChecked) {
        String xml = FeatureCodes.getInstance().createForwarding(
                Engine.getInstance().getDisplayName(), forwardSwitchName, destinationNumber, forwardSwitchName == Constants.CFNR_ID ? getRingCountValue() : null, isChecked);
        return xml;
    }

    /**
     * Reverses the spinner's scaling by dividing the shown value by CFNR_TIME_INTERVAL. With an
     * interval of 5, a selected "15" gives "3", which onFeatureCodesSettingsChange maps back to
     * position 2.
     */
    private String getRingCountValue() {
        return String.valueOf(Integer.parseInt(cfnrRingCountSpinner.getSelectedItem().toString())/Constants.CFNR_TIME_INTERVAL);
    }
}
