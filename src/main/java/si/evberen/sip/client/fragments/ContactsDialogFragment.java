/*
 * Shows a contact's name, avatar and phone numbers as a radio list in a dialog, and places a voice
 * or video call to the checked entry. The factory methods store the contact, avatar and
 * number-to-type map before the view is built. onCreateView reads the account preferences, builds
 * one radio button per number with a type label, and wires the dial buttons. The checked button's
 * full text, label plus number, is what the call methods receive. The map is cleared at the end of
 * onCreateView, so building the view a second time shows no numbers.
 */
package si.evberen.sip.client.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.fenvavia.ngn.sip.NgnAVSession;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Constants;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.GeneralAccount;

public class ContactsDialogFragment extends DialogFragment
{
	/**
	 * Log tag for the warnings written by the dial handlers.
	 */
	private static String TAG = ContactsDialogFragment.class.getCanonicalName();
	/**
	 * Full text of the checked radio button, type label included, passed as the call destination;
	 * stays empty until some button is checked.
	 */
	private String checkedButton = "";
	private String selectedContact;
	private Bitmap avatarBitmap;
	List<Account> accountCollection;
	private final Engine engine =Engine.getInstance();
	HashMap<String, Integer> numbers;
	/**
	 * Static, so one value is shared by every instance and kept for later dialogs built by the
	 * three-argument factory; it is compared against phone type codes, not against numbers.
	 */
	private static int selectedNumber;
	GeneralAccount generalAccount;

	/**
	 * Leaves selectedNumber at whatever an earlier four-argument call set.
	 */
	public static ContactsDialogFragment newInstance(final String selectedContact, final HashMap<String, Integer> numbers, final Bitmap avatarBitmap)
	{
		final ContactsDialogFragment contactsDialog = new ContactsDialogFragment();
		contactsDialog.setSelectedContact(selectedContact, avatarBitmap);
		contactsDialog.setNumbers(numbers);
		return contactsDialog;
	}

	public static ContactsDialogFragment newInstance(final String selectedContact, final HashMap<String, Integer> numbers, final int pickedNumber, final Bitmap avatarBitmap)
	{
		final ContactsDialogFragment contactsDialog = new ContactsDialogFragment();
		contactsDialog.setSelectedContact(selectedContact, avatarBitmap);
		contactsDialog.setNumbers(numbers);
		selectedNumber = pickedNumber;
		return contactsDialog;
	}

	/**
	 * A null avatar is replaced by the bundled default drawable, which needs
	 * MainActivity.getActivity() to return a live activity.
	 */
	private void setSelectedContact(String selectedContact, Bitmap avatar)
	{
		this.selectedContact = selectedContact;
		if(avatar == null)
		{
			this.avatarBitmap = BitmapFactory.decodeResource(MainActivity.getActivity().getResources(),
					R.drawable.avatar_48);
		}
		else
		{
			this.avatarBitmap = avatar;
		}
	}

	/**
	 * Keeps the caller's map reference, so the clear at the end of onCreateView empties the
	 * caller's map too.
	 */
	private void setNumbers(HashMap<String, Integer> numbers)
	{
		this.numbers = numbers;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.fragment_contacts_screen_dialog, container);
		generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
		accountCollection = EvberenSipClient.getAllAccountPreferences();
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_root);
		FrameLayout smsFrameLayout = (FrameLayout) v.findViewById(R.id.action_start_sms_session_container);
		FrameLayout imFrameLayout = (FrameLayout) v.findViewById(R.id.action_start_im_session_container);
		smsFrameLayout.setVisibility(View.GONE);
		imFrameLayout.setVisibility(View.GONE);
		ImageView avatar = (ImageView) v.findViewById(R.id.avatar);
		avatar.setImageBitmap(avatarBitmap);

		final TextView title = (TextView) v.findViewById(R.id.dialog_title);
		EvberenSipClient.setTypeface(title);
		title.setText(selectedContact);
		// Drops the dialog's own title bar so only the custom title view shows the contact name.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		LinearLayout mNumbersLayout = (LinearLayout) v.findViewById(R.id.layout_top);
		mNumbersLayout.removeAllViews();

		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Indents the radio group 20 pixels from the left.
		lparams.setMargins(20, 0, 0, 0);

		RadioGroup rg = new RadioGroup(getActivity());
		rg.setOrientation(LinearLayout.VERTICAL);

		// With an empty map no buttons are built and none of the dial buttons get click handlers.
		if(numbers.size() != 0)
		{
			// HashMap iteration order is unspecified, so the order of the buttons can change
			// between runs.
			for (String number : numbers.keySet())
			{
				// Unboxing the stored Integer; a null value in the map would throw here.
				int type = numbers.get(number);
				String strType = "Other: ";
				// A null key gets no button at all.
				if(number != null)
				{
					if (type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
					{
						strType = "Home: ";
					}
					else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
					{
						strType = "Mobile: ";
					}
					else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
					{
						strType = "Work: ";
					}
					else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK || type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME)
					{
						strType = "Fax: ";
					}
					else if (type == 6)
					{
						strType = getActivity().getString(R.string.ldap_phone_number).replace("number", "") + ": ";
					}
					else if (type == 7)
					{
						strType = getActivity().getString(R.string.ldap_short_number).replace("number", "") + ": ";
					}
					else if (type == 8)
					{
						strType = getActivity().getString(R.string.ldap_mobile_number).replace("number", "") + ": ";
					}
					else if (type == 9)
					{
						strType = getActivity().getString(R.string.ldap_short_mobile_number).replace("number", "") + ": ";
					}

					final RadioButton rb = new RadioButton(getActivity());
					EvberenSipClient.setTypeface(rb);
					rg.addView(rb);
					rb.setText(strType + number);
					// A lone number is checked automatically.
					if (numbers.size() == 1)
					{
						rg.check(rb.getId());
						checkedButton = (rb.getText()).toString();
					}
					else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE || type == selectedNumber)
					{
						rg.check(rb.getId());
						checkedButton = (rb.getText()).toString();
					}
				}
			}

			mNumbersLayout.addView(rg);
			// Attached after the initial checks, so those checks do not run the SMS-button logic
			// below.
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(RadioGroup rg, int checkedId)
				{
					for (int i = 0; i < rg.getChildCount(); i++)
					{
						final RadioButton btn = (RadioButton) rg.getChildAt(i);

						if (btn.getId() == checkedId)
						{
							checkedButton = (btn.getText()).toString();
							Button smsBtn = (Button)v.findViewById(R.id.action_start_sms_session);
							// The SMS button is enabled only when the label text contains
							// "Mobile", and then only if the active account allows SMS.
							if(!checkedButton.contains("Mobile"))
							{
								smsBtn.setEnabled(false);
							}
							else
							{
								// The active account number is used as an index into the account
								// list.
								smsBtn.setEnabled(accountCollection.get(generalAccount.getActiveSipAccount()).isSmsEnabled());
							}
						}
					}
				}
			});

			Button dialBtn = (Button) v.findViewById(R.id.action_audiocall);
			EvberenSipClient.setTypeface(dialBtn);
			dialBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// While the phone is ringing the click does nothing and the dialog stays
						// open.
						if(EvberenSipClient.getTelephonyManager().getCallState() != TelephonyManager.CALL_STATE_RINGING)
						{
							final NgnAVSession aVSession = engine.makeVoiceCall(checkedButton, generalAccount.getActiveSipAccount());
							// The call screen opens only when a session with a display name came
							// back; the dialog is removed either way.
							if (aVSession != null && aVSession.getRemotePartyDisplayName() != null)
							{
								final Intent i = new Intent();
								i.setClass(EvberenSipClient.getContext(), CallScreenActivity.class);
								i.putExtra(Constants.CALL_SESSION_ID, aVSession.getId());
								i.putExtra(Constants.CALL_TYPE, Constants.NEW_OUTGOING_CALL);
								startActivity(i);
							}
							getActivity().getSupportFragmentManager().beginTransaction().remove(ContactsDialogFragment.this).commit();
						}
					}
					catch (Exception e)
					{
						// Any exception is logged as a warning and the dialog stays open.
						Log.w(TAG, "Dialog Fragment|dialBtn: "+e.toString());
					}
				}
			});

			Button dialVideoBtn = (Button) v.findViewById(R.id.action_videocall);
			// Reads the active account through the no-argument preferences getter rather than the
			// generalAccount field; the video button and its container are shown only when that
			// account has video codecs enabled.
			boolean videoCodecsEnabled = EvberenSipClient.getAllAccountPreferences().get(EvberenSipClient.getGeneralAccountPreferences().getActiveSipAccount()).isVideoCodecsEnabled();
			if (videoCodecsEnabled)
			{
				EvberenSipClient.setTypeface(dialVideoBtn);
				dialVideoBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							// Same ringing check as the voice button.
							if (EvberenSipClient.getTelephonyManager().getCallState() != TelephonyManager.CALL_STATE_RINGING)
							{
								// Same flow as the voice call, using a video session.
								final NgnAVSession aVSession = engine.makeVideoCall(checkedButton, generalAccount.getActiveSipAccount());
								if (aVSession != null && aVSession.getRemotePartyDisplayName() != null)
								{
									final Intent i = new Intent();
									i.setClass(EvberenSipClient.getContext(), CallScreenActivity.class);
									i.putExtra(Constants.CALL_SESSION_ID, aVSession.getId());
									i.putExtra(Constants.CALL_TYPE, Constants.NEW_OUTGOING_CALL);
									startActivity(i);
								}
								getActivity().getSupportFragmentManager().beginTransaction().remove(ContactsDialogFragment.this).commit();
							}
						}
						catch (Exception e)
						{
							Log.w(TAG, "Dialog Fragment|dialVideoBtn: "+e.toString());
						}
					}
				});
				((FrameLayout)dialVideoBtn.getParent()).setVisibility(View.VISIBLE);
			}
			else
			{
				((FrameLayout)dialVideoBtn.getParent()).setVisibility(View.GONE);
			}

			Button remoteBtnCall = (Button) v.findViewById(R.id.action_remote_call);
			EvberenSipClient.setTypeface(remoteBtnCall);
			// The remote call button is shown only for PBX-enabled accounts.
			if(EvberenSipClient.isAccountPbxEnabled())
			{
				remoteBtnCall.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

					}
				});
				remoteBtnCall.setVisibility(View.VISIBLE);
			}
			else
			{
				remoteBtnCall.setVisibility(View.GONE);
			}
		}
		// Empties the map, including the caller's copy, after the buttons are built.
		numbers.clear();
		return v;
	}
}
