/*
 * Shows an LDAP directory entry in a dialog. The header holds an avatar, a presence icon, the cn
 * attribute as title and a favourite star; below it is a list of ten labelled attributes whose
 * LDAP names come from the general account settings. onCreateView restores the entry from the
 * arguments and builds the header, then onActivityCreated, which runs after it, fills the list.
 * Tapping a row opens a mail app for an e-mail value or a ContactsDialogFragment for a phone
 * number. Tapping the star saves or removes the entry in the local database and flips the star
 * image.
 */
package si.evberen.sip.client.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.unboundid.ldap.sdk.Entry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.Presence;
import si.evberen.sip.client.PresenceManager;
import si.evberen.sip.client.R;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.db.DbAdapter;
import si.evberen.sip.client.fragments.ContactsDialogFragment;
import si.evberen.sip.client.fragments.LdapScreenFragment;
import si.evberen.sip.client.util.StringUtils;

public class LdapDetailsDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

	private Entry selectedEntry;
	private DbAdapter db;
	private boolean contactSaved;
	private ListView listView;
	/**
	 * Ten label/value rows built in onActivityCreated. showCallDialog reads rows 6 to 9 by
	 * position, so the order in which the rows are added must not change.
	 */
	private ArrayList<Map<String, String>> list;
	/**
	 * Maps each valid phone number to its row index. It is created once in onActivityCreated and
	 * never cleared, so entries from earlier taps stay in it.
	 */
	private HashMap<String, Integer> numbers;
	private Handler handler;
	private GeneralAccount generalAccount;

	/**
	 * The entry is also kept in the arguments, so a fragment the system recreates reads it back;
	 * the handler is kept in a field only.
	 */
	public static LdapDetailsDialogFragment newInstance(Entry selectedEntry, Handler handler) {
		LdapDetailsDialogFragment ldapDialog = new LdapDetailsDialogFragment();
		ldapDialog.setSelectedEntry(selectedEntry);
		ldapDialog.setHandler(handler);
		return ldapDialog;
	}

	private void setSelectedEntry(Entry selectedEntry) {
		this.selectedEntry = selectedEntry;
		Bundle args = new Bundle();
		args.putSerializable("selectedEntry", selectedEntry);
		setArguments(args);
	}

	private View.OnClickListener onStarClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			handleStarIconClick(v);
		}
	};

	public LdapDetailsDialogFragment() {
		// The database adapter is taken from LdapScreenFragment's static accessor when the
		// fragment is constructed, not when its view is built.
		db = LdapScreenFragment.getDbAdapter();
		contactSaved = false;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs after onCreateView, which has already restored selectedEntry and found
		// listView; both are used here.
		numbers = new HashMap<>();
		generalAccount = EvberenSipClient
				.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
		list = new ArrayList<>();
		list.add(
				putData(getActivity().getString(R.string.ldap_title), selectedEntry.getAttributeValue(generalAccount.getLdapTitleField())));
		list.add(
				putData(getActivity().getString(R.string.ldap_first_name), selectedEntry.getAttributeValue(generalAccount.getLdapFirstNameField())));
		list.add(
				putData(getActivity().getString(R.string.ldap_middle_name), selectedEntry.getAttributeValue(generalAccount.getLdapMiddleNameField())));
		list.add(
				putData(getActivity().getString(R.string.ldap_last_name), selectedEntry.getAttributeValue(generalAccount.getLdapLastNameField())));
		list.add(
				putData(getActivity().getString(R.string.ldap_email_address), selectedEntry.getAttributeValue(generalAccount.getLdapMailField())));
		list.add(
				putData(getActivity().getString(R.string.ldap_department), selectedEntry.getAttributeValue(generalAccount.getLdapDepartmentField())));
		list.add(putData(getActivity().getString(R.string.ldap_phone_number),
				selectedEntry.getAttributeValue(generalAccount.getLdapPhoneNumberField())));
		list.add(putData(getActivity().getString(R.string.ldap_short_number),
				selectedEntry.getAttributeValue(generalAccount.getLdapShortNumberField())));
		list.add(putData(getActivity().getString(R.string.ldap_mobile_number),
				selectedEntry.getAttributeValue(generalAccount.getLdapMobileNumberField())));
		list.add(putData(getActivity().getString(R.string.ldap_short_mobile_number),
				selectedEntry.getAttributeValue(generalAccount.getLdapShortMobileNumberField())));

		// SimpleAdapter pairs the from keys with the view ids by position: each row's desc value
		// goes to the description TextView and its value goes to the value TextView.
		String from[] = { "desc", "value" };
		SimpleAdapter adapter = new SimpleAdapter(EvberenSipClient.getContext(), list,
				R.layout.fragment_ldap_screen_details_dialog_item, from,
				new int[] {R.id.screen_tab_ldap_details_item_desc, R.id.screen_tab_ldap_details_item_val});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The entry is read back from the arguments, so a fragment the system recreates still has
		// it even though its field starts out null.
		selectedEntry = (Entry) getArguments().getSerializable("selectedEntry");
		View v = inflater.inflate(R.layout.fragment_ldap_screen_details_dialog, container);
		listView = (ListView) v.findViewById(R.id.list);
		GeneralAccount generalAccount = EvberenSipClient
				.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
		ImageView avatar = (ImageView) v.findViewById(R.id.avatar);
		EvberenSipClient.setAvatar(selectedEntry.getAttributeValue(generalAccount.getLdapPhotoField()), avatar);

		// pridobi status za prikazani kontakt
		ImageView icon = (ImageView) v.findViewById(R.id.presence_icon);
		// Presence is looked up by the entry's phone number attribute. The status icon is shown
		// only when the active SIP account has RCS enabled and a status is known; otherwise the
		// background is cleared with resource 0.
		String status = PresenceManager.getInstance()
				.getStatus(selectedEntry.getAttributeValue(generalAccount.getLdapPhoneNumberField()));
		if (EvberenSipClient.getActiveSipAccount().isRcsEnabled()) {
			if (status != null) {
				int drawableId = Presence.getStatusIcon(status);
				icon.setBackgroundResource(drawableId);
			} else {
				icon.setBackgroundResource(0);
			}
		} else {
			icon.setBackgroundResource(0);
		}

		TextView title = (TextView) v.findViewById(R.id.dialog_title);
		EvberenSipClient.setTypeface(title);
		title.setText(selectedEntry.getAttributeValue("cn"));

		// The star starts on or off depending on whether the database already holds a contact with
		// this entry's unique id attribute.
		contactSaved = db.isContactSaved(selectedEntry.getAttributeValue(generalAccount.getLdapUniqueIdField()));
		ImageView star = (ImageView) v.findViewById(R.id.favourites_icon);
		star.setOnClickListener(onStarClickListener);
		if (contactSaved) {
			star.setBackgroundResource(R.drawable.star_on);
		} else {
			star.setBackgroundResource(R.drawable.star_off);
		}
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return v;
	}

	private HashMap<String, String> putData(String desc, String value) {
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("desc", desc);
		item.put("value", value);
		return item;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each row is a HashMap built by putData, so its value key holds the text shown. E-mail is
		// tested before phone number, and a row that matches neither does nothing.
		@SuppressWarnings("unchecked")
		String textValue = ((HashMap<String, String>) parent.getItemAtPosition(position)).get("value");
		if (StringUtils.isValidEmail(textValue)) {
			sendEmail(textValue);
		} else if (StringUtils.isValidPhoneNumber(textValue)) {
			showCallDialog(textValue);
		}
	}

	private void sendEmail(String address) {
		// ACTION_VIEW on a mailto: URI lets whichever installed app handles mail open it with the
		// address already filled in.
		Intent emailIntent = new Intent(Intent.ACTION_VIEW);
		Uri data = Uri.parse("mailto:" + address);
		emailIntent.setData(data);
		startActivity(emailIntent);
	}

	private void showCallDialog(String phoneNumber) {
		// Rows 6 to 9 are the phone, short, mobile and short mobile numbers, following the order
		// of rows in onActivityCreated.
		String ldapPhoneNumber = list.get(6).get("value");
		String ldapShortNumber = list.get(7).get("value");
		String ldapMobileNumber = list.get(8).get("value");
		String ldapShortMobileNumber = list.get(9).get("value");
		// Stays 1 when the tapped number is none of the valid ones below.
		int pickedNumber = 1;
		// Every valid number goes into the map, and pickedNumber marks the tapped one.
		if (StringUtils.isValidPhoneNumber(ldapPhoneNumber)) {
			numbers.put(ldapPhoneNumber, 6);
			if (phoneNumber.equals(ldapPhoneNumber))
				pickedNumber = 6;
		}
		if (StringUtils.isValidPhoneNumber(ldapShortNumber)) {
			numbers.put(ldapShortNumber, 7);
			if (phoneNumber.equals(ldapShortNumber))
				pickedNumber = 7;
		}
		// If two fields hold the same number, the later put overwrites that key. For example,
		// phone and mobile both 123 leave {123=8}, and tapping 123 sets pickedNumber to 8.
		if (StringUtils.isValidPhoneNumber(ldapMobileNumber)) {
			numbers.put(ldapMobileNumber, 8);
			if (phoneNumber.equals(ldapMobileNumber))
				pickedNumber = 8;
		}
		if (StringUtils.isValidPhoneNumber(ldapShortMobileNumber)) {
			numbers.put(ldapShortMobileNumber, 9);
			if (phoneNumber.equals(ldapShortMobileNumber))
				pickedNumber = 9;
		}
		// The contacts dialog gets the entry's cn as name, the number map, the picked row index
		// and the avatar bitmap from the photo attribute. It is shown through this fragment's
		// manager under the tag ContactsDialog.
		ContactsDialogFragment contactsDialog = ContactsDialogFragment.newInstance(selectedEntry.getAttributeValue("cn"), numbers,
				pickedNumber, EvberenSipClient.getAvatarBitmap(selectedEntry.getAttributeValue(generalAccount.getLdapPhotoField())));
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		contactsDialog.show(ft, "ContactsDialog");
	}

	private void handleStarIconClick(View v) {
		GeneralAccount generalAccount = EvberenSipClient
				.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
		// v is the star that was clicked, and findViewById on a view returns that view when its
		// own id matches, so star is v itself.
		ImageView star = (ImageView) v.findViewById(R.id.favourites_icon);
		// Removing updates the star and the flag only when removeContact reports success. Saving
		// updates both every time, because saveContact's result is not checked.
		if (contactSaved) {
			boolean retval = db.removeContact(selectedEntry.getAttributeValue(generalAccount.getLdapUniqueIdField()));
			if (retval) {
				star.setBackgroundResource(R.drawable.star_off);
				contactSaved = false;
			}
		} else {
			db.saveContact(db.prepareContact(selectedEntry));
			star.setBackgroundResource(R.drawable.star_on);
			contactSaved = true;
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
