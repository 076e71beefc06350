/*
 * Builds the sliding side menu: a dropdown of registered SIP accounts, a Do Not Disturb switch,
 * presence views and a list of actions chosen from the active account's settings. onCreateView
 * binds the views into static fields, which the static getters and refreshSipAccountDropDown use
 * without an instance. onResume reloads the accounts and general preferences, then rebuilds the
 * list adapter. A dropdown choice is mapped through accountIndexes to an account index, saved as
 * the active account, and the menu is rebuilt. A tapped row acts on its tag: five tags run an
 * action in place, and any other tag is stored in MainActivity.selectedItem before the menu is
 * toggled.
 */
package si.evberen.sip.client.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.Presence;
import si.evberen.sip.client.R;
import si.evberen.sip.client.UserInitCallContinuity;
import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.Constants;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.util.Ussd;

public class SlidingMenuFragment extends ListFragment {
	
	private static final String TAG = SlidingMenuFragment.class.getSimpleName();
	/**
	 * These views are static so static methods and getters can reach them, and each onCreateView
	 * overwrites them with the newest view's widgets.
	 */
	private static TextView presenceMoodNote;
	private static LinearLayout presenceNoteContainer;
	private static Spinner presenceSpinner;
	private static GeneralAccount generalAccount;
	private static TextView dndTextView;
	private static Switch dndSwitch;
	private static Spinner spinnerMenuTitle;
	private RelativeLayout dndLayout;
	/**
	 * Holds all saved accounts, reloaded in onResume and refreshSipAccountDropDown, and is indexed
	 * by the general account's active index.
	 */
	private static List<Account> accountCollection;
	// The account index of each dropdown position, as only registered accounts are listed.
	private static List<Integer> accountIndexes = new ArrayList<Integer>();
	/**
	 * This starts at 0, so a first user choice of position 0 counts as unchanged and switches
	 * nothing.
	 */
	private int previousAccountSelected = 0;
	private boolean dndSwitchInitialize = false;
	/**
	 * This is set on the first onItemSelected call, which is then ignored, and it is never
	 * cleared.
	 */
	private boolean spinnerInitialized;
	
	/*
	 * Listener for switching Do not Disturb on/off
	 */
	private CompoundButton.OnCheckedChangeListener dndButtonListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The status is saved first, so it persists even when nothing is published.
			EvberenSipClient.saveDoNotDisturbStatus(isChecked);
			// Presence is told only for PBX accounts, and for other accounts the saved status
			// alone holds the setting.
			if (EvberenSipClient.isAccountPbxEnabled()) {
				Presence.getInstance().sendDndPublish(isChecked);
			}
		}
	};
	
	/*
	 * Listener for choosing different sip accounts via dropdown menu spinner
	 */
	private AdapterView.OnItemSelectedListener itemAccountSelected = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// The first selection callback is swallowed, so it cannot change the active account.
			if (!spinnerInitialized) {
				spinnerInitialized = true;
				return;
			}
			
			// For example, if registered accounts sit at indexes 0 and 2, accountIndexes is [0,
			// 2], and choosing position 1 makes account 2 active.
			if (previousAccountSelected != pos) {
				previousAccountSelected = pos;
				generalAccount.setActiveSipAccount(accountIndexes.get(pos));
				// It saves under the same preferences tag that onResume reads from, so the choice
				// survives the next resume.
				EvberenSipClient.saveGeneralAccountPreferences(generalAccount, GeneralAccount.getPreferencesTag(1));
				// This relies on menuAdapter and dndLayout, which onResume and onCreateView set.
				refreshSlideMenuItems();
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	};
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is not attached here, because the fragment manager attaches the returned view
		// itself.
		final View v = inflater.inflate(R.layout.sliding_menu_list, container, false);
		
		spinnerMenuTitle = (Spinner) v.findViewById(R.id.spinner_menu_title);
		
		// The listener is attached before any adapter exists, and refreshSipAccountDropDown
		// supplies the entries later.
		spinnerMenuTitle.setOnItemSelectedListener(itemAccountSelected);
		
		presenceNoteContainer = (LinearLayout) v.findViewById(R.id.presence_note_container);
		presenceSpinner = (Spinner) v.findViewById(R.id.presenceSpinner);
		presenceMoodNote = (TextView) v.findViewById(R.id.presenceNote);
		presenceMoodNote.setSelected(true);
		
		dndLayout = (RelativeLayout) v.findViewById(R.id.dnd_switch_layout);
		dndSwitch = (Switch) v.findViewById(R.id.enableDND);
		dndTextView = (TextView) v.findViewById(R.id.dnd);
		EvberenSipClient.setMenuFont(dndTextView);
		return v;
	}
	
		
	/*
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/*
	 * Adapter that handles bindings between dataset and UI
	 */
	SampleAdapter menuAdapter;
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.ListFragment#onResume()
	 */
	@Override
	public void onResume() {
		// The data is reloaded on every resume, so account changes made elsewhere show up.
		accountCollection = EvberenSipClient.getAllAccountPreferences();
		generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
		 // A fresh adapter is needed before refreshSlideMenuItems, which clears it and fills it.
		 menuAdapter = new SampleAdapter(getActivity());
		
		refreshSlideMenuItems();
		
		setListAdapter(menuAdapter);
		// With this, later clear and add calls from a dropdown switch redraw the list at once.
		menuAdapter.setNotifyOnChange(true);
		
		super.onResume();
		SetAccountOptions();
		
		//FOR DO NOT DISTURB
		
		dndSwitch.setOnCheckedChangeListener(dndButtonListener);
	}
	
	/**
	 * This runs before onResume attaches the listener, so on a freshly created view, restoring the
	 * switch neither saves nor publishes.
	 */
	private void SetAccountOptions() {
		// The switch is restored only when accounts exist and the account is not PBX-enabled.
		if (!accountCollection.isEmpty() && !EvberenSipClient.isAccountPbxEnabled()) {
			dndSwitch.setChecked(EvberenSipClient.isDoNotDisturbEnabled());
		}	
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The tag is the SampleItem tag that SampleAdapter.getView put on the row.
		String tag = (String) v.getTag();
		
		if(tag.equalsIgnoreCase("logout")){
			((MainActivity) getActivity()).onLogout();
		}
		
		// Logout is not part of this else-if chain, but none of these tags match "logout", so only
		// one action runs.
		if (tag.equalsIgnoreCase("uicc")) {
			makeUicc();
		}
		else if (tag.equalsIgnoreCase("balance")) {
			Ussd.getInstance().callBalance(getActivity(), (ProgressBar) v.findViewById(R.id.row_progress_bar));
		}
		else if (tag.equalsIgnoreCase("balance_minutes")) {
			Ussd.getInstance().callMinuteBalance(getActivity(), (ProgressBar) v.findViewById(R.id.row_progress_bar));
		}
		else if (tag.equalsIgnoreCase("recharge")) {
			// For example, URL "U" with locale "hy" gives "U?lang=am", and any other locale is
			// appended unchanged.
			StringBuilder sb = new StringBuilder(generalAccount.getRechargeButtonUrl());
			String locale = generalAccount.getLocaleCode();
			if (locale.equalsIgnoreCase("hy")) {
				locale = "am";
			}
			sb.append("?lang=").append(locale);
			EvberenSipClient.openURL(sb.toString());
		}
		
		// These five tags act in place and leave the menu open.
		if (tag.equalsIgnoreCase("logout") || tag.equalsIgnoreCase("uicc") || tag.equalsIgnoreCase("balance") || tag.equalsIgnoreCase("balance_minutes") || tag.equalsIgnoreCase("recharge")) {
			//don't do anything
		}
		else {
			// Tags such as "ldap", "im", "services", "settings" and "help" reach this line for
			// MainActivity to use.
			MainActivity.selectedItem = (String) v.getTag();
			((MainActivity) getActivity()).toggleSlidingMenu();	
		}
	}
	
	/**
	 * These getters return null until onCreateView has run.
	 */
	public static Spinner getPresenceSpinner(){
		return presenceSpinner;
	}
	
	public static TextView getPresenceMoodNote() {
		return presenceMoodNote;
	}
	
	public static ViewGroup getPresenceNoteContainer() {
		return presenceNoteContainer;
	}
	
	/*
	 * Adapter that creates the rows of the list (menu)
	 */
	public class SampleAdapter extends ArrayAdapter<SampleItem> {
		
		/**
		 * The layout resource is 0 because getView inflates every row itself.
		 */
		public SampleAdapter(Context context) {
			super(context, 0);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and only its text, tag and icon are reset.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.sliding_menu_list_row, parent, false);
			}
			TextView title = (TextView) convertView.findViewById(R.id.row_title);
			title.setText(getString(getItem(position).localeResource));
			EvberenSipClient.setMenuFont(title);
			// onListItemClick reads this tag to decide the action.
			convertView.setTag(getItem(position).tag);
			ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
			icon.setImageResource(getItem(position).iconId);
			
			return convertView;
		}
	}
	
	/*
	 * How one item in list (menu) is handled
	 */
	private class SampleItem {
		/**
		 * This is a string resource id, which getView resolves with getString.
		 */
		int localeResource;
		int iconId;
		String tag;
		
		public SampleItem(String tag, int locale, int iconId) {
			this.tag = tag;
			this.localeResource = locale;
			this.iconId = iconId;
		}
	}
	
	/*
	 * Creating elements inside sliding menu options list (elements are added inside the adapter)
	 */
	private void refreshSlideMenuItems() {
		/*
		 * Menu items are only created when accounts are configured
		 */
		if(!accountCollection.isEmpty()) {
			/*
			 * Hide or show do not disturb option for specific account
			 */
			if(accountCollection.get(generalAccount.getActiveSipAccount()).isPbxEnabled()) {
				// The DND row is hidden only for a PBX account while isAccountRcsEnabled is true,
				// and every other case with accounts shows it.
				if(EvberenSipClient.isAccountRcsEnabled()) {
					dndLayout.setVisibility(View.GONE);
				}
				else {
					dndLayout.setVisibility(View.VISIBLE);
				}
			}
			else {
				dndLayout.setVisibility(View.VISIBLE);
			}
			
			// The adapter is cleared first, so repeated refreshes do not duplicate rows.
			menuAdapter.clear();
			// Optional rows appear only when their value is non-empty, and TextUtils.isEmpty
			// treats null and "" alike.
			if (!TextUtils.isEmpty(generalAccount.getBalanceNumber())) {
				menuAdapter.add(new SampleItem("balance", R.string.balance_button, R.drawable.ic_action_balance));
			}
			if (!TextUtils.isEmpty(generalAccount.getRemainingMinutesNumber())) {
				menuAdapter.add(new SampleItem("balance_minutes", R.string.balance_minutes, R.drawable.ic_action_icon_minut_balance));
			}
			if (!TextUtils.isEmpty(generalAccount.getRechargeButtonUrl())) {
				menuAdapter.add(new SampleItem("recharge", R.string.recharge_button, R.drawable.ic_action_icon_recharge));
			}
	
			// The UICC row needs both a PBX account and a pickup value on EvberenSipClient's
			// active account.
			if (accountCollection.get(generalAccount.getActiveSipAccount()).isPbxEnabled() && !TextUtils.isEmpty(EvberenSipClient.getActiveSipAccount().getUiccPickup())) {
				menuAdapter.add(new SampleItem("uicc", R.string.activate_uicc_description, R.drawable.ic_uicc_new));
			}
			if (!TextUtils.isEmpty(generalAccount.getLdapServer())){
				menuAdapter.add(new SampleItem("ldap", R.string.ldap_tab, R.drawable.ic_action_enterprise));
			}
			/*
			 * check if message tab should appear
			 */
			if (accountCollection.get(generalAccount.getActiveSipAccount()).isRcsEnabled()) { 
				menuAdapter.add(new SampleItem("im", R.string.messages_im_tab, R.drawable.ic_action_instantmessage));
			}
			if (accountCollection.get(generalAccount.getActiveSipAccount()).isPbxEnabled()) {
				menuAdapter.add(new SampleItem("services", R.string.services, R.drawable.ic_action_services));
			}						
			// These three rows are added on every refresh with accounts, and they always come last
			// in this order.
			menuAdapter.add(new SampleItem("settings", R.string.settings, R.drawable.ic_action_settings));
			menuAdapter.add(new SampleItem("help", R.string.help, R.drawable.ic_action_about));
			menuAdapter.add(new SampleItem("logout", R.string.exit_option, R.drawable.ic_action_logout));
		}
	}
	
	/*
	 * Switch to phone screen fragment
	 */
	private void switchToKeypadFragment() {
		PhoneScreenFragment phoneScreen = PhoneScreenFragment.newInstance();
		// This replaces whatever is in fragment_container under the tag "phone_screen", and commit
		// only schedules the transaction.
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, phoneScreen, "phone_screen").commit();
		((MainActivity) getActivity()).setTitle(getString(R.string.phone_tab));
	}
	
	/*
	 * Refresh content of dropdown menu with the registered accounts
	 */
	
	public static void refreshSipAccountDropDown() {
		// This reads the general account through the no-argument overload, not the tagged one used
		// by onResume.
		final GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences();
		
			accountCollection = EvberenSipClient.getAllAccountPreferences();
			List<String> accountNames = new ArrayList<String>();
			
			if (accountCollection != null) {
				// The list is cleared so positions line up with the rebuilt names list.
				accountIndexes.clear();
				for (Account acc : accountCollection) {
					// Only registered accounts are listed, each with its index in the full account
					// list, which the selection below and the listener map positions through.
					if (acc.isAccountRegistered()) {
						accountNames.add(acc.getDisplayName());
						accountIndexes.add(accountCollection.indexOf(acc));
					}
				}
				// MainActivity.getActivity() gives the context, since this static method has no
				// fragment instance.
				final ArrayAdapter<String> sipAccountDropDownAdapter = new ArrayAdapter<String>(MainActivity.getActivity(), android.R.layout.simple_spinner_item, accountNames);
				sipAccountDropDownAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
				spinnerMenuTitle.setAdapter(sipAccountDropDownAdapter);
				// An active account that is not registered has no position to select.
				int activePosition = accountIndexes.indexOf(generalAccount.getActiveSipAccount());
				// For example, with accountIndexes [0, 2] and active account 2, position 1 is
				// selected.
				if (activePosition >= 0) spinnerMenuTitle.setSelection(activePosition);
				sipAccountDropDownAdapter.notifyDataSetChanged();
			}
		
	}
	
	public static Spinner getSpinnerMenuTitle() {
		return spinnerMenuTitle;
	}
	
	public static Switch getDndSwitch() {
		return dndSwitch;
	}
	
	private void makeUicc() {
		// The UICC goes to the active account's settings along with its index.
		UserInitCallContinuity.sendUicc(accountCollection.get(generalAccount.getActiveSipAccount()), generalAccount.getActiveSipAccount());
		//Open the call screen for the UICC call session
		if (UserInitCallContinuity.getCallSession() != null) {
			Intent i = new Intent();
            i.setClass(EvberenSipClient.getContext(), CallScreenActivity.class);
            // These extras give CallScreenActivity the session id and mark it as a new outgoing
            // call.
            i.putExtra(Constants.CALL_SESSION_ID, UserInitCallContinuity.getCallSession().getId());
            i.putExtra(Constants.CALL_TYPE, Constants.NEW_OUTGOING_CALL);
            startActivity(i);
		}
	}
}
