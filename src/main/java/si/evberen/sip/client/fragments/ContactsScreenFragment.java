/*
 * Shows the device's contacts that have a phone number as an alphabetically sorted, searchable
 * list, and starts calls or contact edits from it. fillData queries the contacts provider and
 * binds the cursor through a SimpleCursorAdapter whose view binder loads photos and draws letter
 * headers. The search box in the options menu re-queries through the adapter's filter provider. A
 * tap looks up the contact's numbers and follows the click action stored in the general
 * preferences. A long press opens a context menu whose handler moves the adapter cursor to that
 * row before reading the contact id; both paths write into the shared numbers map.
 */
package si.evberen.sip.client.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.HockeyApp;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.util.StringUtils;

public class ContactsScreenFragment extends ListFragment {

	/**
	 * Used as the log tag when a delete fails.
	 */
	private static final String TAG = ContactsScreenFragment.class.getCanonicalName();

	/**
	 * Shared engine instance, passed to the call helpers and used directly for remote calls.
	 */
	private final Engine engine = Engine.getInstance();

	/**
	 * Request codes for the insert and edit intents; onActivityResult has an empty body, so
	 * neither code triggers anything on return.
	 */
	private static final int PICK_CONTACT_REQUEST = 100; // The request code
	private static final int EDIT_CONTACT_REQUEST = 101; // The request code

	public static final int DIALOG_SELECTION_ID = 1;

	/**
	 * Created in fillData; the search listener and onContextItemSelected use it, so they rely on
	 * fillData having run in onActivityCreated.
	 */
	private SimpleCursorAdapter adapter;
	/**
	 * Display name of the last tapped row, handed to the numbers dialog.
	 */
	private String selectedContact;
	/**
	 * Maps each phone number to its Phone.TYPE; a number listed twice keeps only the last type
	 * read, and a null number becomes a null key.
	 */
	HashMap<String, Integer> numbers;

	private SearchView searchView;

	/**
	 * setHasOptionsMenu(true) is what makes onPrepareOptionsMenu run for this fragment.
	 */
	public static ContactsScreenFragment newInstance() {
		final ContactsScreenFragment contactsScreen = new ContactsScreenFragment();
		contactsScreen.setHasOptionsMenu(true);
		return (contactsScreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Created here so onContextItemSelected can add to it even before any row has been tapped.
		numbers = new HashMap<String, Integer>();
		View v = inflater.inflate(R.layout.fragment_contacts_screen, container, false);
		final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		// The swipe container only wraps the list; its pull-to-refresh gesture is turned off.
		swipeRefreshLayout.setEnabled(false);
		return v;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// fillData needs the activity's ContentResolver and the created list view, so it runs here
		// rather than in onCreateView.
		fillData();
		getActivity().setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setProgressBarIndeterminateVisibility(false);


		((MainActivity) getActivity()).setTitle(getString(R.string.contacts_tab));
		HockeyApp.sendShowScreen("Contacts");

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The name is read from the row's rendered view, not from the cursor.
		selectedContact = ((TextView) v.findViewById(R.id.screen_tab_contacts_item_textView_displayname)).getText()
				.toString();
		ImageView iv = (ImageView) v.findViewById(R.id.screen_tab_contacts_item_imageView_avatar);

		Bitmap avatarBitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();

		// id is the adapter row id, which is the contact _ID of the Contacts cursor; super-primary
		// numbers sort first.
		Cursor phones = getActivity().getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.NUMBER, Phone.TYPE },
				Phone.CONTACT_ID + "=" + id, null, Phone.IS_SUPER_PRIMARY + " DESC");

		String phoneNumber = "";

		// A fresh map per tap, so the dialog lists only this contact's numbers.
		numbers = new HashMap<String, Integer>();
		try {
			while (phones.moveToNext()) {
				String number = phones.getString(phones.getColumnIndex(Phone.NUMBER));
				int type = phones.getInt(phones.getColumnIndex(Phone.TYPE));
				numbers.put(number, type);
				// The first mobile, home or work number in cursor order wins. For rows (fax A,
				// work B, mobile C), phoneNumber becomes B while numbers holds all three.
				if (phoneNumber.equals("") && (type == Phone.TYPE_MOBILE || type == Phone.TYPE_HOME || type == Phone.TYPE_WORK)) {
					phoneNumber = number;
				}
			}
			phones.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// An empty map means the contact has no phone rows at all.
		if (numbers.size() != 0) {

			// A contact whose only row has a null number is treated as having no number, and so is one
			// without a mobile, home or work number for every action but the dialog, which lists all.
			if ((numbers.containsKey(null) && numbers.size() == 1) || (phoneNumber.equals("")
					&& EvberenSipClient.getGeneralAccountPreferences().getDefaultLdapClickAction() != R.id.contact_action_always_ask)) {
				Toast.makeText(getActivity(), getString(R.string.nophonenumber), Toast.LENGTH_SHORT).show();
			} else {

				GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences();

				// Dispatches on the stored R.id value; a value matching no case does nothing.
				switch (generalAccount.getDefaultLdapClickAction()) {
				case R.id.contact_action_always_ask:

					// The dialog receives every number, including types other than mobile, home
					// and work.
					ContactsDialogFragment contactsDialog = ContactsDialogFragment.newInstance(selectedContact, numbers,
							avatarBitmap);
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					contactsDialog.show(ft, "ContactsDialog");

					break;
				case R.id.contact_action_audio:

					EvberenSipClient.startAudioCall(getActivity(), phoneNumber, engine,
							generalAccount.getActiveSipAccount());

					break;
				case R.id.contact_action_message:

					EvberenSipClient.startAudioCall(getActivity(), phoneNumber, engine,
							generalAccount.getActiveSipAccount());

					break;
				case R.id.contact_action_remote:

					FragmentTransaction ft2 = getFragmentManager().beginTransaction();
					engine.makeRemoteCall(getActivity(), ft2, engine, phoneNumber,
							generalAccount.getActiveSipAccount());

					break;
				case R.id.contact_action_video:
					EvberenSipClient.startVideoCall(getActivity(), phoneNumber, engine,
							generalAccount.getActiveSipAccount());

					break;
				}
			}
		} else {
			Toast.makeText(getActivity(), getString(R.string.nophonenumber), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is prepared again each time it is shown; clearing it first keeps the items from
		// being added twice.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.menu_contacts_screen, menu);

		// Each keystroke runs the adapter's filter, which calls the FilterQueryProvider set in
		// fillData and swaps in the new cursor.
		searchView = (SearchView) menu.findItem(R.id.searchcontacts).getActionView();
		searchView.setOnQueryTextListener(new OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				adapter.getFilter().filter(newText);
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting filters once more and drops focus from the search field; returning
				// true marks the submit as handled.
				adapter.getFilter().filter(query);
				searchView.clearFocus();
				return true;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.exit:
			((MainActivity) getActivity()).onLogout();
			return true;
		case R.id.newcontact:

			// The finishActivityOnSaveCompleted extra asks the contacts editor to return here
			// after saving.
			Intent i = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
			i.setType("vnd.android.cursor.dir/contact");
			i.putExtra("finishActivityOnSaveCompleted", true);
			startActivityForResult(i, PICK_CONTACT_REQUEST);

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * The SimpleCursorAdapter constructor that takes a flags argument needs Honeycomb, hence the
	 * target annotation.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) private void fillData() {

		ContentResolver cr = getActivity().getContentResolver();
		// Only contacts with a phone number are listed. The case-insensitive order puts "adam" and
		// "Bob" as A then B, which the letter header relies on since it compares neighbouring
		// rows.
		Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
				"HAS_PHONE_NUMBER = 1", null, "DISPLAY_NAME COLLATE NOCASE ASC");

		// DISPLAY_NAME is mapped twice, to the name view and to the letter header, and PHOTO_ID to
		// the avatar; flags 0 turns off the adapter's automatic requery.
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.contacts_screen_contact_item, c, new String[] {
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.DISPLAY_NAME }, new int[] {
				R.id.screen_tab_contacts_item_textView_displayname,
				R.id.screen_tab_contacts_item_imageView_avatar, R.id.screen_tab_contacts_item_textView_capital }, 0);
		adapter.setViewBinder(new MyViewBinder());
		setListAdapter(adapter);

		adapter.setFilterQueryProvider(new FilterQueryProvider() {

			// The filter keeps the phone-number condition and the same ordering, adding a name
			// match built by buildInLikeQuery, so headers stay correct while searching.
			public Cursor runQuery(CharSequence constraint) {

				ContentResolver cr = getActivity().getContentResolver();

				Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
						"HAS_PHONE_NUMBER = 1 AND "
								+ StringUtils.buildInLikeQuery("DISPLAY_NAME", constraint.toString()), null,
								"DISPLAY_NAME COLLATE NOCASE ASC");

				return c;
			}
		});

		// Registering the list makes a long press on a row call onCreateContextMenu.
		registerForContextMenu(getListView());
	}

	/**
	 * Binds every mapped column itself and always returns true, so SimpleCursorAdapter never
	 * applies its default binding.
	 */
	private class MyViewBinder implements ViewBinder {

		/**
		 * Reads the PHOTO blob of the Data row whose id is photoId and decodes it; returns null
		 * when no row is found or any step throws.
		 */
		public Bitmap loadContactPhoto(long photoId) {
			Bitmap photoBM = null;
			try {
				Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);
				ContentResolver cr = getActivity().getContentResolver();
				Cursor cursor = cr.query(photoUri, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
						ContactsContract.Data.PHOTO_ID + "!= 0", null, null);
				if (cursor != null && cursor.moveToNext()) {
					byte[] data = cursor.getBlob(0);
					photoBM = BitmapFactory.decodeByteArray(data, 0, data.length);
					cursor.close();
				}
			} catch (Exception e) {
				photoBM = null;
			}
			return photoBM;
		}

		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

			int viewId = view.getId();

			if (viewId == R.id.screen_tab_contacts_item_imageView_avatar) {
				ImageView photo = (ImageView) view.findViewById(R.id.screen_tab_contacts_item_imageView_avatar);
				Bitmap photoBitmap = null;
				// A photo id of 0 means the contact has no photo, so the default avatar is shown
				// without a query.
				long photoId = cursor.getLong(columnIndex);
				if (photoId != 0) {
					photoBitmap = loadContactPhoto(photoId);
				}
				if (photoBitmap == null) {

					photo.setImageResource(R.drawable.avatar_48);
				} else {
					photo.setImageBitmap(photoBitmap);
				}
			}
			if (viewId == R.id.screen_tab_contacts_item_textView_displayname) {
				TextView contact = (TextView) view;
				EvberenSipClient.setTypeface(contact);
				contact.setText(cursor.getString(columnIndex));
			}
			if (viewId == R.id.screen_tab_contacts_item_textView_capital) {
				// Saved because the cursor is moved to the previous row to compare initials.
				int currentPos = cursor.getPosition();

				TextView capital = (TextView) view;

				EvberenSipClient.setTypeface(capital);

				// the letter header shows only on the first contact of each initial
				capital.setVisibility(View.GONE);
				String contactName = cursor.getString(columnIndex);
				String firstLetter = "";

				// An empty name yields an empty initial, which only matches another empty name.
				if (contactName.length() > 0)
					firstLetter = contactName.substring(0, 1).toUpperCase(Locale.getDefault());

				if (cursor.isFirst()) {
					capital.setVisibility(View.VISIBLE);
					capital.setText(firstLetter);

				}

				else {

					// Looks at the previous row. For "Adam", "Anna", "Bob": Anna's previous
					// initial is A, so her header stays hidden, while Bob's previous is A against
					// B, so his shows. The header is the last column in the adapter's list, so
					// this move comes after the row's other views are bound.
					cursor.moveToPosition(currentPos - 1);

					String previousFirstLetter = "";
					if (cursor.getString(columnIndex).length() > 0)
						previousFirstLetter = cursor.getString(columnIndex).substring(0, 1)
								.toUpperCase(Locale.getDefault());
					if (!previousFirstLetter.equals(firstLetter)) {
						capital.setVisibility(View.VISIBLE);
						capital.setText(firstLetter);
					}
				}
			}
			// Returning true tells the adapter this view is fully bound.
			return true;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Order values follow insertion: details, audio, then the optional video and remote items.
		int idx = 0;

		menu.setHeaderTitle(getString(R.string.contactopt));
		menu.add(0, R.id.contact_action_details, idx++, getString(R.string.detailscontact));
		menu.add(0, R.id.contact_action_audio, idx++, getString(R.string.audio_call));

		GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences();
		// The active account is looked up by the index stored in the general preferences to read
		// its video setting.
		Account account = EvberenSipClient.getAllAccountPreferences().get(generalAccount.getActiveSipAccount());

		// Video calling is offered only when the active account has video codecs enabled.
		if (account.isVideoCodecsEnabled()) {
			menu.add(0, R.id.contact_action_video, idx++, getString(R.string.video_call));
		}

		// The remote call item appears only when the account's PBX is enabled.
		if (EvberenSipClient.isAccountPbxEnabled()) {
			menu.add(0, R.id.contact_action_remote, idx++, getString(R.string.remote_call));
		}

		// Order 0 places delete and edit after details but ahead of the call items.
		menu.add(0, R.id.contact_action_delete, 0, getString(R.string.deletecontact));
		menu.add(0, R.id.contact_action_save, 0, getString(R.string.editcontact));

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// This is the cursor the list shows, so moving it below selects the long-pressed contact.
		Cursor c = adapter.getCursor();

		ContextMenuInfo menuInfo = item.getMenuInfo();
		if (menuInfo instanceof AdapterContextMenuInfo) {
			// point the cursor at the long-pressed row
			c.moveToPosition(((AdapterContextMenuInfo) menuInfo).position);
		}

		// The contact id is read as a string and concatenated into the phone query and the contact
		// URIs.
		final String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

		GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences();

		Cursor phones = getActivity().getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.NUMBER, Phone.TYPE },

				Phone.CONTACT_ID + "=" + contactId, null, Phone.IS_SUPER_PRIMARY + " DESC");

		// Unlike a tap, the loop stops at the first mobile, home or work number, and it adds to
		// the shared map without clearing it.
		String phoneNumber = "";

		try {
			while (phones.moveToNext()) {
				String number = phones.getString(phones.getColumnIndex(Phone.NUMBER));
				int type = phones.getInt(phones.getColumnIndex(Phone.TYPE));
				numbers.put(number, type);
				if (type == Phone.TYPE_MOBILE || type == Phone.TYPE_HOME || type == Phone.TYPE_WORK) {
					phoneNumber = number;
					break;
				}
			}
			phones.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each call action shows the no-number toast instead of calling when no mobile, home or
		// work number was found.
		switch (item.getItemId()) {
		case R.id.contact_action_audio:

			if (!phoneNumber.equals("")) {
				EvberenSipClient.startAudioCall(getActivity(), phoneNumber, engine, generalAccount.getActiveSipAccount());
			} else
				Toast.makeText(getActivity(), getString(R.string.nophonenumber), Toast.LENGTH_SHORT).show();

			return true;

		case R.id.contact_action_video:

			if (!phoneNumber.equals("")) {
				EvberenSipClient.startVideoCall(getActivity(), phoneNumber, engine, generalAccount.getActiveSipAccount());
			} else
				Toast.makeText(getActivity(), getString(R.string.nophonenumber), Toast.LENGTH_SHORT).show();

			return true;
		case R.id.contact_action_remote:

			if (!phoneNumber.equals("")) {
				FragmentTransaction ft2 = getFragmentManager().beginTransaction();
				engine.makeRemoteCall(getActivity(), ft2, engine, phoneNumber, generalAccount.getActiveSipAccount());
			} else
				Toast.makeText(getActivity(), getString(R.string.nophonenumber), Toast.LENGTH_SHORT).show();

			return true;

		case R.id.contact_action_delete:

			// The dialog cannot be cancelled, so only its buttons close it; the negative button
			// has no listener and just dismisses.
			Builder builder = new AlertDialog.Builder(getActivity())
					.setMessage(getString(R.string.deletecontactdialogtitle))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.deletecontactdialogyes),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							deleteContact(contactId);
						}
					}).setNegativeButton(getString(R.string.deletecontactdialogno), null);
			builder.show();

			return true;

		case R.id.contact_action_details:
			Intent iDetails = new Intent(Intent.ACTION_VIEW);
			// Opens the contacts app's detail view for this contact's URI.
			iDetails.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId));
			startActivity(iDetails);
			return true;

		case R.id.contact_action_save:

			// The edit intent targets the single contact, and the same extra returns here after
			// saving.
			final Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);

			Intent iEdit = new Intent(Intent.ACTION_EDIT);
			iEdit.setDataAndType(contactUri, "vnd.android.cursor.item/contact");
			iEdit.putExtra("finishActivityOnSaveCompleted", true);
			startActivityForResult(iEdit, EDIT_CONTACT_REQUEST);

			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Does the same lookup as a tap but always opens the numbers dialog, without choosing a
	 * preferred number.
	 */
	@SuppressWarnings("unused") private void alwaysAskAction(View v, long id) {

		selectedContact = ((TextView) v.findViewById(R.id.screen_tab_contacts_item_textView_displayname)).getText()
				.toString();
		ImageView iv = (ImageView) v.findViewById(R.id.screen_tab_contacts_item_imageView_avatar);

		Bitmap avatarBitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();
		Cursor phones = getActivity().getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.NUMBER, Phone.TYPE },
				Phone.CONTACT_ID + "=" + id, null, Phone.IS_SUPER_PRIMARY + " DESC");

		numbers = new HashMap<String, Integer>();
		try {
			while (phones.moveToNext()) {
				String number = phones.getString(phones.getColumnIndex(Phone.NUMBER));
				int type = phones.getInt(phones.getColumnIndex(Phone.TYPE));
				numbers.put(number, type);
			}
			phones.close();
		} catch (Exception e) {
		}

		// a single null number counts as no number
		if (numbers.size() != 0) {

			// A lone null key means the single phone row had no number.
			if (numbers.containsKey(null) && numbers.size() == 1) {
				Toast.makeText(getActivity(), getString(R.string.nophonenumber), Toast.LENGTH_SHORT).show();
			} else {

				ContactsDialogFragment contactsDialog = ContactsDialogFragment.newInstance(selectedContact, numbers,
						avatarBitmap);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				contactsDialog.show(ft, "ContactsDialog");
			}
		} else {
			Toast.makeText(getActivity(), getString(R.string.nophonenumber), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Deletes through the lookup URI built from the contact's LOOKUP_KEY, then refreshes the list.
	 */
	private void deleteContact(String id) {

		Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);

		Cursor cur = getActivity().getContentResolver().query(contactUri, null, null, null, null);
		try {
			if (cur.moveToFirst()) {
				String lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
				Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
				getActivity().getContentResolver().delete(uri, null, null);

				adapter.notifyDataSetChanged();
				// Requery reloads the adapter's cursor so the deleted contact leaves the list.
				adapter.getCursor().requery();
			}
			cur.close();
		} catch (Exception e) {
			// A failed delete is only logged; the list stays as it was.
			Log.w(TAG, e.getMessage(), e);
		}

	}

}
