/*
 * Shows a dialog for one directory entry with its avatar, presence icon, name and one radio button
 * per distinct phone number found in the configured attributes, plus buttons that call,
 * video-call, or open an SMS or IM conversation with the checked number. The static factories
 * store the entry in the arguments and set the static flags. onCreateView reads those back, builds
 * the number list, makes the initial check and wires every action to the shared checkedButton
 * string. onStart depends on generalAccount from onCreateView to fill the static contactNumber,
 * which the EventBus presence handler compares against while registered between onStart and
 * onStop.
 */
package si.evberen.sip.client.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.unboundid.ldap.sdk.Entry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.fenvavia.ngn.sip.NgnAVSession;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.Presence;
import si.evberen.sip.client.PresenceManager;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.Constants;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.data.PresenceData;
import si.evberen.sip.client.fragments.MessagesScreenFragment;
import si.evberen.sip.client.util.StringUtils;

public class LdapDialogFragment extends DialogFragment{
	/**
	 * Static, so it holds the phone-number attribute of the dialog most recently started, and
	 * onNewPresenceData compares every incoming presence against it.
	 */
	private static String contactNumber;
	/**
	 * Static and overwritten by each factory. It is null from the one-argument and chat factories,
	 * so no number equals it and numbers.containsKey(null) is false, which lets a work number take
	 * the check.
	 */
	private static String selectedNumber;
	private static String TAG = LdapDialogFragment.class.getCanonicalName();
	/**
	 * Static and set by every factory, so only a dialog from the chat-pick factory hides SMS and
	 * IM and uses the contact avatar.
	 */
	private static boolean fromChat = false;

	public static LdapDialogFragment newInstance(Entry selectedEntry) {
		LdapDialogFragment contactsDialog = new LdapDialogFragment();
		contactsDialog.setSelectedContact(selectedEntry);

		fromChat = false;
		selectedNumber = null;

		return contactsDialog;
	}

	public static LdapDialogFragment newInstance(Entry selectedEntry, String _selectedNumber) {
		LdapDialogFragment contactsDialog = new LdapDialogFragment();
		contactsDialog.setSelectedContact(selectedEntry);

		fromChat = false;
		// A number that equals one of the entry's numbers is checked, unless a later mobile
		// number takes the check.
		selectedNumber = _selectedNumber;

		return contactsDialog;
	}

	/**
	 * _pickForChat is not read; calling this overload is what sets fromChat.
	 */
	public static LdapDialogFragment newInstance(Entry selectedEntry, boolean _pickForChat) {
		LdapDialogFragment contactsDialog = new LdapDialogFragment();
		contactsDialog.setSelectedContact(selectedEntry);

		fromChat = true;
		selectedNumber = null;

		return contactsDialog;
	}

	private void setSelectedContact(Entry _entry) {
		this.selectedEntry = _entry;
		// Kept in the arguments too, so a fragment the system recreates reads it back.
		Bundle args = new Bundle();
		args.putSerializable("selectedEntry", _entry);
		setArguments(args);
	}

	/**
	 * Holds the text of the checked radio button, such as "Mobile: 123", or the bare
	 * selectedNumber. It stays empty until something is checked, and every action shows a toast
	 * instead of running while it is empty.
	 */
	private String checkedButton = "";
	private EventBus bus = EventBus.getDefault();
	private Entry selectedEntry;
	List<Account> accountCollection;
	private final Engine engine = Engine.getInstance();
	GeneralAccount generalAccount;
	private ImageView icon;

	@Override
	public void onStart() {
		super.onStart();
		bus.register(this);

		// The fragment lifecycle runs onCreateView before onStart, which is what makes
		// generalAccount set here.
		contactNumber = selectedEntry.getAttributeValue(generalAccount.getLdapPhoneNumberField());
	}

	@Override
	public void onStop() {
		bus.unregister(this);
		super.onStop();
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void onNewPresenceData(PresenceData presenceData) {

		// Only a shown dialog updates its icon, and only for the contact whose number matches.
		if(isVisible()){
			if (presenceData == null)
				return;

			// The entity is a SIP identity, so only its number part is compared with contactNumber
			// before the status icon is swapped in place.
			if (StringUtils.getNumberFromImpu(presenceData.getEntity()).equals(contactNumber)) {
				icon.setBackgroundResource(Presence.getStatusIcon(presenceData.getStatus()));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The entry is read back from the arguments, so a fragment the system recreates without
		// the factory still has it.
		selectedEntry = (Entry) getArguments().getSerializable("selectedEntry");
		final View v = inflater.inflate(R.layout.fragment_contacts_screen_dialog, container);
		// The general account supplies the attribute names used below for the photo and for each
		// kind of number.
		generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
		final ImageView avatar = (ImageView) v.findViewById(R.id.avatar);

		// Avatar
		if(!fromChat) {
			// Outside chat the avatar comes from the entry's photo attribute, while a chat-pick
			// dialog looks it up by the phone number instead.
			EvberenSipClient.setAvatar(selectedEntry.getAttributeValue(generalAccount.getLdapPhotoField()), avatar);
		} else {
			EvberenSipClient.setContactAvatar(getActivity(), selectedEntry.getAttributeValue(generalAccount.getLdapPhoneNumberField()), avatar);
		}

		// Presence
		icon = (ImageView) v.findViewById(R.id.presence_icon);
		String status =  PresenceManager.getInstance().getStatus(selectedEntry.getAttributeValue(generalAccount.getLdapPhoneNumberField()));

		// A status icon shows only when the active account has RCS enabled and the presence
		// manager has a status for the number. Otherwise resource 0 clears the background.
		if(EvberenSipClient.getActiveSipAccount().isRcsEnabled()) {
			if(status != null) {
				int statusicon = Presence.getStatusIcon(status);
				icon.setBackgroundResource(statusicon);
			}
			else icon.setBackgroundResource(0);

		}
		else icon.setBackgroundResource(0);

		// Name
		TextView title = (TextView) v.findViewById(R.id.dialog_title);
		EvberenSipClient.setTypeface(title);

		// Falls back to the phone number when the entry has no name; with neither, the title keeps
		// its layout text.
		if (!StringUtils.isNullOrEmpty(StringUtils.getLdapContactName(selectedEntry))) {
			title.setText(StringUtils.getLdapContactName(selectedEntry));
		}
		else if(selectedEntry.getAttributeValue(generalAccount.getLdapPhoneNumberField()) != null){
			title.setText(selectedEntry.getAttributeValue(generalAccount.getLdapPhoneNumberField()));
		}

		// Removes the dialog's own title bar, so the custom dialog_title view is the only heading.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		LinearLayout mNumbersLayout = (LinearLayout) v.findViewById(R.id.layout_top);
        mNumbersLayout.removeAllViews();

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		lparams.setMargins(20, 0, 0, 0);

		RadioGroup rg = new RadioGroup(getActivity());
		rg.setOrientation(RadioGroup.VERTICAL);
		accountCollection = EvberenSipClient.getAllAccountPreferences();

		// Keyed by number, so a value held by two attributes appears once with the type of the
		// later put. For example, if the mobile and short mobile attributes both hold 123, one
		// Mobile button shows it. The phone attribute maps to work, the short attribute to pager,
		// and both mobile attributes to mobile.
		HashMap<String, Integer> numbers = new HashMap<String, Integer>();
		if(selectedEntry.getAttributeValue(generalAccount.getLdapPhoneNumberField()) != null
				&& !selectedEntry.getAttributeValue(generalAccount.getLdapPhoneNumberField()).equals(""))
			numbers.put(selectedEntry.getAttributeValue(generalAccount.getLdapPhoneNumberField()), Phone.TYPE_WORK);
		if(selectedEntry.getAttributeValue(generalAccount.getLdapShortNumberField()) != null
				&& !selectedEntry.getAttributeValue(generalAccount.getLdapShortNumberField()).equals(""))
			numbers.put(selectedEntry.getAttributeValue(generalAccount.getLdapShortNumberField()), Phone.TYPE_PAGER);
        if(selectedEntry.getAttributeValue(generalAccount.getLdapMobileNumberField()) != null
				&& !selectedEntry.getAttributeValue(generalAccount.getLdapMobileNumberField()).equals(""))
			numbers.put(selectedEntry.getAttributeValue(generalAccount.getLdapMobileNumberField()), Phone.TYPE_MOBILE);
		if(selectedEntry.getAttributeValue(generalAccount.getLdapShortMobileNumberField()) != null
				&& !selectedEntry.getAttributeValue(generalAccount.getLdapShortMobileNumberField()).equals(""))
			numbers.put(selectedEntry.getAttributeValue(generalAccount.getLdapShortMobileNumberField()), Phone.TYPE_MOBILE);

		// With no usable number, no radio group is added and none of the action buttons get
		// listeners or visibility changes, so they keep their layout defaults.
		if (numbers.size() != 0) {
			Iterator<String> it = numbers.keySet().iterator();
			while (it.hasNext()) {
				String number = it.next();
				int type = numbers.get(number);
				// Only work, pager and mobile types are put into the map above, and pager is
				// labelled "Work: ".
				String strType = "Other: ";

				if (number != null) {
					if (type == Phone.TYPE_HOME) {
						strType = "Home: ";
					} else if (type == Phone.TYPE_MOBILE) {
						strType = "Mobile: ";
					} else if (type == Phone.TYPE_WORK || type == Phone.TYPE_PAGER) {
						strType = "Work: ";
					} else if (type == Phone.TYPE_FAX_WORK || type == Phone.TYPE_FAX_HOME) {
						strType = "Fax: ";
					}

					final RadioButton rb = new RadioButton(getActivity());
					EvberenSipClient.setTypeface(rb);
					// The button joins the group before check is called, because the group assigns
					// a child id when the child is added and check uses that id.
					rg.addView(rb);

					rb.setText(strType + number);

					// Each later match calls check again, so the last match in iteration order
					// wins; a mobile number beats selectedNumber only when the mobile number comes
					// later, and a work number takes the check only when selectedNumber is none of
					// the entry's numbers.
					if (numbers.size() == 1) {
						// A lone number is checked whatever its type, so a single work number is
						// ready to call at once.
						rg.check(rb.getId());
						checkedButton = rb.getText().toString();
					} else if (type == Phone.TYPE_MOBILE) {
						rg.check(rb.getId());
						checkedButton = rb.getText().toString();
					} else if (number.equals(selectedNumber)) {
						rg.check(rb.getId());
						// Here the bare number, not the label, is stored. For example,
						// selectedNumber 100 gives checkedButton "100", which lacks "Mobile", so
						// SMS starts disabled until the user picks a button.
						checkedButton = selectedNumber;
					} else if (type == Phone.TYPE_WORK && !numbers.containsKey(selectedNumber)) {
						rg.check(rb.getId());
						checkedButton = rb.getText().toString();
					}
				}
			}

			mNumbersLayout.addView(rg);

			final FrameLayout smsFrameLayout = (FrameLayout) v.findViewById(R.id.action_start_sms_session_container);
			final FrameLayout imFrameLayout = (FrameLayout) v.findViewById(R.id.action_start_im_session_container);

			// Keeps checkedButton and the SMS button in step with the user's choice, touching only
			// the child whose id was checked.
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					for(int i = 0; i < group.getChildCount(); i++) {
						final RadioButton btn = (RadioButton) group.getChildAt(i);

						if(btn.getId() == checkedId){

							checkedButton = btn.getText().toString();

							Button smsBtn = (Button) v.findViewById(R.id.action_start_sms_session);

							// SMS needs a mobile label and also SMS enabled on the active account,
							// found by indexing the account list with the general account's active
							// index.
							if(!checkedButton.contains("Mobile")){
								smsBtn.setEnabled(false);
								smsFrameLayout.setBackgroundColor(getResources().getColor(R.color.grey1));
							}
							else
							{
								smsBtn.setEnabled(accountCollection.get(generalAccount.getActiveSipAccount()).isSmsEnabled());

								if(accountCollection.get(generalAccount.getActiveSipAccount()).isSmsEnabled())
									smsFrameLayout.setBackgroundColor(getResources().getColor(R.color.brand_color));
								else
									smsFrameLayout.setBackgroundColor(getResources().getColor(R.color.grey1));
							}
						}
					}
				}
			});

			Button dialBtn = (Button) v.findViewById(R.id.action_audiocall);
			EvberenSipClient.setTypeface(dialBtn);
			dialBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// No call is placed while the phone's call state is ringing; the click
						// then does nothing.
						if (EvberenSipClient.getTelephonyManager().getCallState() != TelephonyManager.CALL_STATE_RINGING) {
							if (TextUtils.isEmpty(checkedButton)) {
								Toast.makeText(getActivity().getApplicationContext(), R.string.select_contact_phone_number, Toast.LENGTH_LONG).show();
							} else {
								// checkedButton is passed as it stands, including the type prefix
								// when it came from a radio button.
								NgnAVSession aVSession = engine.makeVoiceCall(checkedButton, generalAccount.getActiveSipAccount());

								// The call screen opens only for a session that has a remote
								// display name, but the dialog is removed either way.
								if (aVSession != null && aVSession.getRemotePartyDisplayName() != null) {
									final Intent i = new Intent();
									i.setClass(EvberenSipClient.getContext(), CallScreenActivity.class);
									i.putExtra(Constants.CALL_SESSION_ID, aVSession.getId());
									i.putExtra(Constants.CALL_TYPE, Constants.NEW_OUTGOING_CALL);
									startActivity(i);
								}

								getActivity().getSupportFragmentManager().beginTransaction().remove(LdapDialogFragment.this).commit();
							}
						}
					} catch (Exception e) {
						// Failures are only logged; a failure before the removal leaves the dialog
						// open.
						Log.w(TAG, "Dialog Fragment|dialBtn: " + e.toString());
					}
				}
			});

			Button dialVideoBtn = (Button) v.findViewById(R.id.action_videocall);
			EvberenSipClient.setTypeface(dialVideoBtn);

			// The video action is wired and shown only when the active account has video codecs;
			// otherwise its frame is hidden.
			final Account selectedAccount = EvberenSipClient.getAllAccountPreferences().get(EvberenSipClient.getGeneralAccountPreferences().getActiveSipAccount());

			if(selectedAccount.isVideoCodecsEnabled()) {
				dialVideoBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (EvberenSipClient.getTelephonyManager().getCallState() != TelephonyManager.CALL_STATE_RINGING) {
								if (TextUtils.isEmpty(checkedButton)) {
									Toast.makeText(getActivity().getApplicationContext(), R.string.select_contact_phone_number, Toast.LENGTH_LONG).show();
								} else {
									NgnAVSession aVSession = engine.makeVideoCall(checkedButton, generalAccount.getActiveSipAccount());

									if (aVSession != null && aVSession.getRemotePartyDisplayName() != null) {
										final Intent i = new Intent();
										i.setClass(EvberenSipClient.getContext(), CallScreenActivity.class);
										i.putExtra(Constants.CALL_SESSION_ID, aVSession.getId());
										i.putExtra(Constants.CALL_TYPE, Constants.NEW_OUTGOING_CALL);
										startActivity(i);

									}

									getActivity().getSupportFragmentManager().beginTransaction().remove(LdapDialogFragment.this).commit();
								}
							}
						} catch (Exception e) {
							Log.w(TAG, "Dialog Fragment|dialVideoBtn: " + e.toString());
						}
					}
				});

				((FrameLayout) dialVideoBtn.getParent()).setVisibility(View.VISIBLE);
			}
			else
			{
				((FrameLayout) dialVideoBtn.getParent()).setVisibility(View.GONE);
			}

			FrameLayout smsContainer = (FrameLayout) v.findViewById(R.id.action_start_sms_session_container);

			// A chat-pick dialog hides the SMS action entirely.
			if(fromChat){
				smsContainer.setVisibility(View.GONE);
			} else {

				final Button smsBtn = (Button) v.findViewById(R.id.action_start_sms_session);

				smsContainer.setVisibility(View.VISIBLE);
				EvberenSipClient.setTypeface(smsBtn);
				smsBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (TextUtils.isEmpty(checkedButton)) {
							Toast.makeText(getActivity().getApplicationContext(), R.string.select_contact_phone_number, Toast.LENGTH_LONG).show();
						} else {

							try {
								// commit only schedules the removal, so getActivity and
								// getFragmentManager below still reach the host.
								getActivity().getSupportFragmentManager()
										.beginTransaction()
										.remove(LdapDialogFragment.this)
										.commit();

								// The checked text goes through validateNumber, and its trimmed
								// result plus the resolved display name open the message screen in
								// fragment_container.
								String contact = engine.validateNumber(checkedButton).trim();
								String name = EvberenSipClient.resolveDisplayNameByNumber(contact).trim();

								MessagesScreenFragment messagesScreenFragment = MessagesScreenFragment.newInstance(contact, name, 1, 0, false);

								FragmentTransaction ft = getFragmentManager().beginTransaction();
								ft.replace(R.id.fragment_container, messagesScreenFragment, "messages_screen_fragment");
								ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
								ft.commit();

								getActivity().setTitle(getString(R.string.messages_sms_tab));
							} catch (Exception e) {
								Log.w(TAG, "Dialog Fragment|smsBtn: " + e.toString());
							}

						}
					}
				});

				// The initial SMS state uses the same rule as the change listener, applied to the
				// check made by the number loop.
				if(!checkedButton.contains("Mobile")){
					smsBtn.setEnabled(false);
					smsFrameLayout.setBackgroundColor(getResources().getColor(R.color.grey1));
				}
				else
				{
					smsBtn.setEnabled(accountCollection.get(generalAccount.getActiveSipAccount()).isSmsEnabled());

					if(accountCollection.get(generalAccount.getActiveSipAccount()).isSmsEnabled())
						smsFrameLayout.setBackgroundColor(getResources().getColor(R.color.brand_color));
					else
						smsFrameLayout.setBackgroundColor(getResources().getColor(R.color.grey1));
				}

			}



			// imFrameLayout is this same container, looked up by the same id, so with RCS off the
			// IM action is hidden rather than shown disabled.
			FrameLayout imContainer = (FrameLayout) v.findViewById(R.id.action_start_im_session_container);

			if(fromChat){
				imContainer.setVisibility(View.GONE);
			} else {
				imContainer.setVisibility(View.VISIBLE);

				Button imBtn = (Button) v.findViewById(R.id.action_start_im_session);
				EvberenSipClient.setTypeface(imBtn);
				imBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (TextUtils.isEmpty(checkedButton)) {
							Toast.makeText(getActivity().getApplicationContext(), R.string.select_contact_phone_number, Toast.LENGTH_LONG).show();
						} else {
							try {

								getActivity().getSupportFragmentManager()
										.beginTransaction()
										.remove(LdapDialogFragment.this)
										.commit();

								// Same flow as SMS, but it opens the message screen as an
								// instant-message conversation.
								String contact = engine.validateNumber(checkedButton).trim();
								String name = EvberenSipClient.resolveDisplayNameByNumber(contact).trim();

								MessagesScreenFragment messagesScreenFragment = MessagesScreenFragment.newInstance(contact, name, Constants.INSTANT_MESSAGE, 0, false);

								FragmentTransaction ft = getFragmentManager().beginTransaction();
								ft.replace(R.id.fragment_container, messagesScreenFragment, "messages_screen_fragment");
								ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
								ft.commit();

								getActivity().setTitle(getString(R.string.messages_im_tab));
							} catch (Exception e) {
								Log.w(TAG, "Dialog Fragment|imBtn: " + e.toString());
							}
						}
					}
				});

				imBtn.setEnabled(accountCollection.get(generalAccount.getActiveSipAccount()).isRcsEnabled());

				if(accountCollection.get(generalAccount.getActiveSipAccount()).isRcsEnabled())
					imFrameLayout.setVisibility(View.VISIBLE);
				else
					imFrameLayout.setVisibility(View.GONE);

			}


			Button remoteBtnCall = (Button) v.findViewById(R.id.action_remote_call);
			EvberenSipClient.setTypeface(remoteBtnCall);

			// The remote-call button is shown only with PBX features on the account.
			if(EvberenSipClient.isAccountPbxEnabled()) {
				remoteBtnCall.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				
				remoteBtnCall.setVisibility(View.VISIBLE);
			}
			else
			{
				remoteBtnCall.setVisibility(View.GONE);
			}
		}

		numbers.clear();
		return v;
	}

}
