/*
 * Shows a searchable list of contacts so the user can pick phone numbers, then returns the picked
 * numbers to the calling screen in a result intent. onCreate reads the request options from the
 * intent extras and calls fillData, which fills the shared allContacts list from one of three
 * sources: the numbers passed in (remove mode), saved favourites (empty search), or the device
 * address book plus an LDAP directory (non-empty search). Search text is debounced for one second
 * and then loaded on a worker thread. Rows reach allContacts only through runnables posted to the
 * UI thread, and PresentContacts sorts the list and refreshes the adapter. Tapping a row either
 * adds its single number to addedNumbers or opens a dialog to choose among several numbers. Done,
 * Cancel and one-number mode all end in SendArrayBack, which sets the result and finishes.
 */
package si.evberen.sip.client.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.EntrySorter;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.controls.SortKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.HockeyApp;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.R;
import si.evberen.sip.client.data.Contact;
import si.evberen.sip.client.data.Constants;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.db.DbAdapter;
import si.evberen.sip.client.dialogs.ChooseContactNumbersDialog;
import si.evberen.sip.client.ldap.LdapMain;
import si.evberen.sip.client.util.StringUtils;
import si.evberen.sip.client.view.TypefaceSpan;

/**
 * List screen for choosing numbers; the list rows are backed by allContacts through
 * CustomArrayAdapter, and the chosen numbers build up in addedNumbers until the screen finishes.
 */
public class ChooseContactNumbersActivity extends FragmentListActivity {
    private static final String TAG = ChooseContactNumbersActivity.class.getCanonicalName();
    /**
     * Set to the application context in onCreate. Because it is static, it is shared by every
     * instance and stays set after this screen is gone.
     */
    public static Context context;

    private SearchView searchView;
    private TextView textView;
    private ActionBar actionBar;
    private Button btCancel;
    private Button btDone;
    /**
     * Numbers chosen so far, in the order they were picked and without exact duplicates (see
     * AddNumberToList). This list is what SendArrayBack returns under NUMBERS_SEND.
     */
    private List<String> addedNumbers;
    /**
     * Numbers the caller sent in under NUMBERS_SEND; in remove mode these are the rows shown.
     * onCreate makes sure it is not null on either path.
     */
    private List<String> incNumbers;
    /**
     * The same list object is passed to CustomArrayAdapter, so adding to or clearing it changes
     * the visible rows once notifyDataSetChanged runs.
     */
    private ArrayList<Contact> allContacts;
    private Boolean isOneNumber;
    /**
     * When true, fillData lists incNumbers instead of searching favourites, the address book or
     * LDAP.
     */
    private Boolean isRemovingNumbers;
    private ArrayAdapter<Contact> adapter;
    /**
     * Latest text from onQueryTextChange. The delayed search reads it when it runs, not when it
     * was posted, so it always searches the newest text.
     */
    private String querySearch;
    private int getNumbersType = 0; // 0->no number filter; 1->main number;2->mobile numbers
    private int type;// chat type passed in the intent
    /**
     * Query of the most recent fillData call. The LDAP thread compares its own query against it to
     * drop results that are out of date.
     */
    private String searchString;
    private final Engine engine = Engine.getInstance();
    /**
     * Read once when the activity is built; it supplies the LDAP attribute names and the hit limit
     * used by fillDataLDAP.
     */
    private GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
    /**
     * Created while the activity is constructed on the main thread, so its delayed runnables run
     * on the main thread.
     */
    private Handler queryHandler = new Handler();
    /**
     * Passed in by the caller and handed back unchanged in the result, presumably so the caller
     * knows which field the numbers are for.
     */
    private int editTextViewId;


    private DbAdapter dbAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        // Phones are locked to portrait; tablets keep the normal orientation behaviour.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if(!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Window features must be requested before setContentView at the line below, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getWindow().getAttributes().windowAnimations = R.style.EvberenSipClientTheme;
        this.context = getApplicationContext();




        setContentView(R.layout.activity_choose_contact_numbers);
        setProgressBarIndeterminateVisibility(true);
        if(getIntent().getExtras()!=null) {
            // getInt returns 0 for any missing key, so a missing CHAT_TYPE or NUMBERS_TYPE means
            // no type and no number filter.
            type = getIntent().getExtras().getInt(Constants.CHAT_TYPE);
            getNumbersType = getIntent().getExtras().getInt(Constants.NUMBERS_TYPE);
            // getBoolean returns a primitive false for a missing key, so the Boolean fields are
            // never null and the toString calls below are safe from null.
            isOneNumber = getIntent().getExtras().getBoolean(Constants.NUMBER_ONE);
            isRemovingNumbers = getIntent().getExtras().getBoolean(Constants.NUMBERS_REMOVE);
            incNumbers = getIntent().getExtras().getStringArrayList(Constants.NUMBERS_SEND);
            editTextViewId = getIntent().getExtras().getInt(Constants.NUMBER_VIEW_ID);
            if (incNumbers == null)
                incNumbers = new ArrayList<>();
            Log.i(TAG, "Intent, isOneNumber: " + isOneNumber.toString());
            Log.i(TAG, "Intent, isRemovingNumbers: " + isRemovingNumbers.toString());
            Log.i(TAG, "Intent, incNumbers: " + incNumbers.toString());
        } else {
            getNumbersType = 0;
            isOneNumber = false;
            isRemovingNumbers = false;
            incNumbers = new ArrayList<>();
            Log.i(TAG, "Intent, extras was null");
        }

        // Chat type 1 overrides whatever NUMBERS_TYPE asked for and limits every source to mobile
        // numbers.
        if (type == 1)
            getNumbersType = Constants.MOBILE_NUMBERS;

        // Cancel clears this list before returning, so the caller gets an empty list with
        // RESULT_CANCELED.
        addedNumbers = new ArrayList<>();//prepare the list of numbers sent back on disposal
        // Runs on the main thread before textView is looked up. An empty query loads favourites,
        // or in remove mode every passed number, because every string contains "".
        fillData("");

        textView = (TextView) findViewById(R.id.activity_choose_contact_numbers_choosen_numbers);
        EvberenSipClient.setTypeface(textView);

        btCancel = (Button) findViewById(R.id.cancelButton);
        EvberenSipClient.setTypeface(btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addedNumbers.clear();
                SendArrayBack(RESULT_CANCELED);
            }
        });

        btDone = (Button) findViewById(R.id.doneButton);
        EvberenSipClient.setTypeface(btDone);
        btDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done adds the typed search text as a number only when it is non-empty and
                // numeric. Contacts picked earlier stay in addedNumbers and are returned with it.
                // Any other text returns the picked numbers, or RESULT_CANCELED when none are.
                if (searchString.isEmpty()==false&&StringUtils.isNumeric(searchString)) {
                    AddNumberToList(searchString);
                    SendArrayBack(RESULT_OK);
                } else {
                    Log.d(TAG," empty and no numeric string ()" );

                    // Example: the field holds "abc" and two contacts were picked, so both are
                    // returned with RESULT_OK; with no picks the result is RESULT_CANCELED.
                    SendArrayBack(addedNumbers.isEmpty() ? RESULT_CANCELED : RESULT_OK);
                }
            }
        });

        //SetTitle
        actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Uses the String overload below, which writes to actionBar, so it must come after
        // actionBar is assigned above.
        setTitle(getString(R.string.chooseContactsActivity));


        // The favourites load in fillData ran on this thread, so by now the only pending work is
        // the UI runnables it posted.
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        // Reports this screen under the name "Contacts" each time it comes to the front.
        HockeyApp.sendShowScreen("Contacts");
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back returns the original request intent with RESULT_CANCELED. The Cancel button instead
        // builds a new intent that carries an empty number list.
        setResult(RESULT_CANCELED,getIntent());
        finish();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = getWindow();
        // Asks for a 32-bit RGBA window surface once the window is attached.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Sets the title on the action bar instead of the window title, with the Roboto-Light typeface
     * span covering the whole text.
     */
    public void setTitle(String title) {
        SpannableString s = new SpannableString(title);
        s.setSpan(new TypefaceSpan(this, "Roboto-Light"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);
    }

    /**
     * Called on the main thread from onCreate and onQueryTextSubmit, and on a worker thread from
     * the debounced search. Row changes are posted with runOnUiThread; when this already runs on
     * the UI thread, those runnables execute at once, in call order.
     */
    private void fillData(String searchString) {
        this.searchString=searchString;

        // On the first call the list is only created here, and the adapter below is built on it.
        // Later calls clear the rows from the previous query.
        if (allContacts==null) {
            allContacts = new ArrayList<>();
            Log.i(TAG,"1");
        } else {
            // The clear is posted to the UI thread, so it can run after rows that the fill methods
            // below have already queued. allContacts is changed on the UI thread only.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    allContacts.clear();
                    adapter.notifyDataSetChanged();
                }
            });
            Log.i(TAG,"2");
        }

        // The adapter is built once and reused, so the add and clear runnables from later calls
        // all work on the same adapter.
        if (adapter == null) {
            adapter = new CustomArrayAdapter(this, allContacts);
            setListAdapter(adapter);
            Log.i(TAG,"3");
        }
        // Remove mode lists only the numbers passed in and never searches favourites, the address
        // book or LDAP.
        if(isRemovingNumbers) {//if removing removes and presents contacts
            fillDataToRemove(searchString);
            // Posted after the row-adding runnables from fillDataToRemove, so the sort sees those
            // rows. LDAP names found later by ResolveNameFromNumber are not re-sorted.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PresentContacts();
                }
            });
            Log.i(TAG,"4");
        } else {//adds all contacts to list
            // A null or empty query shows favourites; any other text searches the address book at
            // once and LDAP in the background.
            if (searchString!=null&&!searchString.isEmpty()){//if searching fills from local address book and LDAP
                fillDataLocal(searchString);
                Log.i(TAG,"6");
                // fillDataLDAP returns as soon as its thread starts. That thread adds its own rows
                // and calls PresentContacts again, so the call posted below sorts only the
                // address-book rows.
                fillDataLDAP(searchString);
                Log.i(TAG,"7");
            } else {
                fillDataFavourites();
                Log.i(TAG,"5");
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PresentContacts();
                }
            });
        }
    }

    /**
     * Tries the app's own lookup first. If that lookup returns the number itself, it falls back to
     * a one-hit LDAP search by phone number on a new thread, which writes the name into the
     * contact object and does not notify the adapter.
     */
    private void ResolveNameFromNumber(Contact contact) {
        final String number;
        String name = EvberenSipClient.resolveDisplayNameByNumber(contact.getTelephoneNumber()).trim();
        // A result equal to the number, after trimming both, is taken to mean no name was found.
        if (!name.trim().equals(contact.getTelephoneNumber().trim())) {
            contact.setDisplayName(name);
        } else {
            number = name;
            new Thread () {
                @Override
                public void run() {
                    GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
                    // createLdapFilter may return null, in which case the LDAP lookup is skipped
                    // and the number stays as the name.
                    Filter filter = LdapMain.createLdapFilter (number, LdapMain.SEARCH_BY_PHONE_NUMBER);

                    if(filter!=null) {
                        // Asks for at most one entry; only the first entry's first, middle and
                        // last name attributes are joined into the display name.
                        SearchResult searchResult = LdapMain.getInstance().search(filter, 1, false);
                        if(searchResult != null && searchResult.getSearchEntries() != null && searchResult.getSearchEntries().size() > 0) {
                            String tempFirst = searchResult.getSearchEntries().get(0).getAttributeValue(generalAccount.getLdapFirstNameField());
                            String tempLast = searchResult.getSearchEntries().get(0).getAttributeValue(generalAccount.getLdapLastNameField());
                            String tempMiddle = searchResult.getSearchEntries().get(0).getAttributeValue(generalAccount.getLdapMiddleNameField());
                            String displayname =StringUtils.glue(tempFirst, tempMiddle,tempLast);
                            contact.setDisplayName(displayname);
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Adds a number to the chosen list and refreshes the text that shows the chosen numbers.
     */
    public void AddNumberToList(String number) {
        // Duplicates are checked by exact string match, so "041 123" and "041123" both get added.
        for (String num:addedNumbers) {//checks if it is already inside the list
            if (num.equals(number))
                return;
        }
        addedNumbers.add(number);

        // In one-number mode the first added number finishes the screen at once. The method still
        // goes on to update the text below; finish only schedules the close.
        if (isOneNumber) {
            if (addedNumbers.size()==1){//if in one number mode it takes the first number it finds and sends back
                SendArrayBack(RESULT_OK);
            }
        }
        // Joins the chosen numbers with ", ", so ["123", "456"] is shown as "123, 456".
        String numbersString="";
        for (String number1:addedNumbers) {
            if (numbersString.equals(""))
                numbersString=number1;
            else
                numbersString=numbersString+", "+number1;
        }
        textView.setText(numbersString);
    }

    /**
     * sends array of results back to previous activity with given result code
     */
    private void SendArrayBack(int resultCode) {
        // Builds a fresh intent holding the chosen numbers, the chat type, the incoming "action"
        // extra (ACTION_NONE if absent) and the caller's view id.
        Intent returnIntent = new Intent();
        // The cast holds because onCreate creates addedNumbers as an ArrayList.
        returnIntent.putStringArrayListExtra(Constants.NUMBERS_SEND, (ArrayList<String>)addedNumbers);
        returnIntent.putExtra(Constants.CHAT_TYPE, type);
        returnIntent.putExtra("action", getIntent().getIntExtra("action",Constants.ACTION_NONE));
        returnIntent.putExtra(Constants.NUMBER_VIEW_ID,editTextViewId);
        setResult(resultCode, returnIntent);
        finish();
    }

    /**
     * method that fills list when the search type is remove
     * @param searchString possible filtering string
     */
    private void fillDataToRemove(String searchString) {
        // With nothing to remove, the screen finishes with RESULT_OK and an empty list; the loop
        // below then has nothing to do.
        if (incNumbers.size() < 1) {
            SendArrayBack(RESULT_OK);
        }
        for (String number:incNumbers) {
            final Contact contact = new Contact();
            contact.setTelephoneNumber(number);
            // The number stands for the name until one is found.
            contact.setDisplayName(number);
            // May start a background LDAP lookup, so the name on a row can change after the row is
            // shown.
            ResolveNameFromNumber(contact);
            // Substring match on the number: "12" matches "0412345"; an empty query matches every
            // number.
            if (number.contains(searchString)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        allContacts.add(contact);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * fills list from local address book
     * @param SearchString possible query string
     */
    private void fillDataLocal(String SearchString) {
        // Selects name rows of contacts that have a phone number, with the DISPLAY_NAME filter
        // built by StringUtils.buildInLikeQuery. Rows are ordered by family name (or given, then
        // middle name if it is missing), then by given or middle name, then by middle name;
        // COLLATE NOCASE applies to the last key only.
        Cursor cur = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME ,
                        ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts._ID,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME},
                "has_phone_number!=0 AND mimetype='vnd.android.cursor.item/name' AND "+
                        StringUtils.buildInLikeQuery("DISPLAY_NAME",SearchString),
                null,"COALESCE("+
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME+","+
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME+","+
                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME+"), COALESCE("+
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME+","+
                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME+"),"+
                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME+" COLLATE NOCASE ASC");
        // Any exception ends the scan quietly; rows already posted stay in the list.
        try {
            while (cur.moveToNext()) {

                final Contact contact = new Contact();
                // The contact id links this name row to the phone rows queried below.
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                contact.setDisplayName(cur.getString(cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)));
                // When the contact has no display name, one is built from its given, middle and
                // family names.
                if (contact.getDisplayName() == null || contact.getDisplayName().isEmpty()) {
                    contact.setFirstName(cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
                    contact.setMiddleName(cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)));
                    contact.setLastName(cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));
                    contact.setDisplayName(StringUtils.BuildDisplayNameFromContact(contact));
                }
                boolean areNumbers = false;
                // One phone query per contact, with the super-primary number first. Each matching
                // row overwrites the field for its kind, so the last row of a kind is the one
                // kept.
                Cursor pCur = getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE},
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id, null, ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " DESC");

                try {
                    while (pCur.moveToNext()) {
                        String number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        int type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        if (number==null||number.isEmpty())
                            continue;
                        // Phone type codes 1 and 3 fill the telephone and short number fields and
                        // are skipped under the mobile filter. Codes 2, 4 and 5 fill the mobile
                        // and short mobile fields and are skipped under the work filter. With
                        // getNumbersType 0, every code is taken.
                        if (getNumbersType != Constants.MOBILE_NUMBERS) {// if checked for home or no
                            if (type == 1) {
                                contact.setTelephoneNumber(number);
                                areNumbers = true;
                            } else if (type == 3) {
                                contact.setShortNumber(number);
                                areNumbers = true;
                            }
                        }
                        if (getNumbersType != Constants.WORK_NUMBERS) {//if checked for mobile or no
                            if (type == 2) {
                                contact.setMobile(number);
                                areNumbers = true;
                            } else if (type == 4 || type == 5) {
                                contact.setShortMobile(number);
                                areNumbers = true;
                            }
                        }
                    }
                    pCur.close();
                } catch (Exception ex) {
                }
                // Contacts without a name or without any allowed number are left out of the list.
                if (contact.getDisplayName()!=null&&!contact.getDisplayName().isEmpty()&&areNumbers) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            allContacts.add(contact);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        } catch (Exception ex) {
        }
        cur.close();
    }

    /**
     * fills list with favourites from database
     */
    private void fillDataFavourites()  {
        dbAdapter = new DbAdapter();
        dbAdapter.open();
        Cursor cur = dbAdapter.getAllFavouriteContacts();
        try {
            // The loop reads the current row before its first moveToNext. If the cursor is not on
            // a row, the first getString throws and the catch below ends the fill with nothing
            // added.
            do {
                final Contact contact = new Contact();
                // Favourite rows are read by column position: 1 is the display name; 2, 3 and 4
                // are the first, last and middle names; 6 and 7 fill the telephone and short
                // number; 8 and 9 fill the mobile and short mobile.
                contact.setDisplayName(cur.getString(1));
                if (contact.getDisplayName() == null || contact.getDisplayName().isEmpty()) {
                    contact.setFirstName(cur.getString(2));
                    contact.setMiddleName(cur.getString(4));
                    contact.setLastName(cur.getString(3));
                    contact.setDisplayName(StringUtils.BuildDisplayNameFromContact(contact));
                }

                boolean areNumbers = false;
                if(getNumbersType!=Constants.MOBILE_NUMBERS) {
                    String number = cur.getString(6);
                    if (number!=null&&!number.isEmpty()){
                        contact.setTelephoneNumber(number);
                        areNumbers=true;
                    }
                    number = cur.getString(7);
                    if (number!=null&&!number.isEmpty()) {
                        contact.setShortNumber(number);
                        areNumbers=true;
                    }
                }
                if(getNumbersType!=Constants.WORK_NUMBERS) {
                    String number = cur.getString(8);
                    if (number!=null&&!number.isEmpty()){
                        contact.setMobile(number);
                        areNumbers=true;
                    }
                    number = cur.getString(9);
                    if (number!=null&&!number.isEmpty()) {
                        contact.setShortMobile(number);
                        areNumbers=true;
                    }
                }
                if (contact.getDisplayName()!=null&&!contact.getDisplayName().isEmpty()&&areNumbers) {
                    Log.i("contacts", "added contact: "+contact.getDisplayName());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            allContacts.add(contact);
                            adapter.notifyDataSetChanged();
                        }});
                }

            } while (cur.moveToNext());
        } catch (Exception ex) {
           Log.i(TAG, "fill data exception: " + ex.getMessage());
        }
        // The database opened above is closed here, even after an exception, because the catch
        // does not return.
        dbAdapter.close();
    }

    /**
     * Fills list from LDAP
     * @param queryString possible string for query
     */
    private void fillDataLDAP (final String queryString) {
        try {
            // An empty query starts no search. fillData passes only non-empty text here anyway.
            if (queryString.length() > 0) {
                new Thread () {
                    @Override
                    public void run() {
                        Filter filter = LdapMain.createLdapFilter (queryString, LdapMain.SEARCH_BY_PERSONAL_NAME);
                        if(filter != null) {
                            // The account setting caps how many entries the server returns.
                            SearchResult searchResult = LdapMain.getInstance().search(filter, generalAccount.getLdapMaxHits(),false);
                            if(searchResult != null && searchResult.getSearchEntries() != null) {
                                EntrySorter entrySorter;
                                // Sorts the entries by the cn attribute in ascending order,
                                // without grouping them by directory hierarchy.
                                entrySorter = new EntrySorter(false, new SortKey("cn"));
                                SortedSet<Entry> sortedEntries = entrySorter.sort(searchResult.getSearchEntries());
                                ArrayList<Entry> entries = new ArrayList<>(sortedEntries);
                                for (Entry entry : entries) {
                                    final Contact contact = new Contact();
                                    contact.setDisplayName(entry.getAttributeValue(generalAccount.getLdapDisplayNameField()));
                                    if (contact.getDisplayName() == null || contact.getDisplayName().isEmpty()) {
                                        contact.setFirstName(entry.getAttributeValue(generalAccount.getLdapFirstNameField()));
                                        contact.setMiddleName(entry.getAttributeValue(generalAccount.getLdapMiddleNameField()));
                                        contact.setLastName(entry.getAttributeValue(generalAccount.getLdapLastNameField()));
                                        contact.setDisplayName(StringUtils.BuildDisplayNameFromContact(contact));
                                    }
                                    boolean areNumbers = false;
                                    if (getNumbersType != Constants.MOBILE_NUMBERS) {
                                        // Attribute names come from the account settings, so which
                                        // LDAP fields count as each kind of number is set per
                                        // account.
                                        String number = entry.getAttributeValue(generalAccount.getLdapPhoneNumberField());
                                        if (number != null && !number.isEmpty()) {
                                            contact.setTelephoneNumber(number);
                                            areNumbers = true;
                                        }
                                        number = entry.getAttributeValue(generalAccount.getLdapShortNumberField());
                                        if (number != null && !number.isEmpty()) {
                                            contact.setShortNumber(number);
                                            areNumbers = true;
                                        }
                                    }
                                    if (getNumbersType != Constants.WORK_NUMBERS) {
                                        String number = entry.getAttributeValue(generalAccount.getLdapMobileNumberField());
                                        if (number != null && !number.isEmpty()) {
                                            contact.setMobile(number);
                                            areNumbers = true;
                                        }
                                        number = entry.getAttributeValue(generalAccount.getLdapShortMobileNumberField());
                                        if (number != null && !number.isEmpty()) {
                                            contact.setShortMobile(number);
                                            areNumbers = true;
                                        }
                                    }
                                    // Rows are added on the UI thread, as the other fill methods
                                    // add theirs. The check drops results when the user has typed
                                    // a newer query since this search started, because fillData
                                    // overwrites searchString on every call.
                                    if (searchString.equals(queryString)) {
                                        if (contact.getDisplayName() != null && !contact.getDisplayName().isEmpty() && areNumbers) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // No notify here; the PresentContacts runnable
                                                    // posted after the loop is queued behind every add,
                                                    // so it sorts and refreshes once they have all run.
                                                    allContacts.add(contact);
                                                }
                                            });
                                        }
                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again when the runnable runs, since a newer
                                        // query may have started while the adds were waiting in
                                        // the queue.
                                        if (searchString.equals(queryString))
                                            PresentContacts();
                                    }
                                });
                            }
                        }
                    }
                }.start();
            }
        } catch (Exception ex) {}
    }

    /**
     * presents contacts already filled in
     */
    private void PresentContacts() {
        // Every caller runs this on the UI thread, where the rows are added. CompareContactsByName
        // needs a non-null display name on every contact, which the fill methods guarantee.
        Collections.sort(allContacts, new CompareContactsByName());
        // Callers are already on the UI thread, so this runs at once. It redraws the sorted list
        // and hides the progress indicator that onQueryTextChange turned on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                setProgressBarIndeterminateVisibility(false);
            }
        });
    }

    /**
     * method that takes the selected contact and adds its number to the list,
     * or lets the user choose when the contact has several numbers
     */
    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        int numNumbers = 0;
        String number = "";
        if (allContacts.get(position).getTelephoneNumber() != null&&allContacts.get(position).getTelephoneNumber().equals("") == false) {
            number = allContacts.get(position).getTelephoneNumber();
            numNumbers++;
        }
        if (allContacts.get(position).getMobile() != null&&allContacts.get(position).getMobile().equals("") == false) {
            number = allContacts.get(position).getMobile();
            numNumbers++;
        }
        if (allContacts.get(position).getShortMobile() != null&&allContacts.get(position).getShortMobile().equals("") == false) {
            number = allContacts.get(position).getShortMobile();
            numNumbers++;
        }
        if (allContacts.get(position).getShortNumber() != null&&allContacts.get(position).getShortNumber().equals("") == false) {
            number = allContacts.get(position).getShortNumber();
            numNumbers++;
        }

        // A row with no number shows a toast and adds nothing.
        if (numNumbers == 0) {
            Toast.makeText(this, getString(R.string.nophonenumber), Toast.LENGTH_LONG).show();
        } else if(numNumbers == 1) {
            AddNumberToList(number);
        } else {
            // The dialog gets the whole contact; how the chosen number comes back is handled by
            // the dialog.
            ChooseContactNumbersDialog chooseContactNumbersDialog = ChooseContactNumbersDialog.newInstance(allContacts.get(position));
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            chooseContactNumbersDialog.show(ft, "LdapDialogFragment");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it is prepared. Clearing it first keeps the items from
        // being added twice, and it installs a new search listener each time.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_choose_contact_numbers_screen, menu);

        searchView = (SearchView) menu.findItem(R.id.searchcontacts).getActionView();
        // Opens the search field expanded, so the user can type straight away.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {

                querySearch = newText;
                // Debounce: each change cancels the pending search and schedules a new one for
                // 1000 ms later. Typing "ann" quickly therefore runs fillData only once, with
                // "ann".
                queryHandler.removeCallbacksAndMessages(null);
                setProgressBarIndeterminateVisibility(true);
                queryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs fillData off the main thread, so the address-book queries do not
                        // block the UI; its list changes still reach the UI thread through
                        // runOnUiThread.
                        new Thread () {
                            @Override
                            public void run() {
                                fillData(querySearch);
                            }
                        }.start();
                    }
                }, 1000);

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Submit searches at once on the main thread and hides the keyboard by clearing
                // focus.
                fillData(newText);
                searchView.clearFocus();
                return true;
            }

        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.exit:
                // Finishing without setResult gives the caller RESULT_CANCELED and no data.
                finish();
                break;
            case R.id.clear:
                // Only empties the chosen numbers; the next AddNumberToList rebuilds the shown
                // text from the emptied list.
                addedNumbers.clear();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    /**
     * Draws each contact row with an avatar, the name, and a letter header shown only where the
     * first letter differs from the previous row's. The headers are right only while the list is
     * sorted by name.
     */
    private class CustomArrayAdapter extends ArrayAdapter<Contact> {
        private final Context context;
        private final ArrayList<Contact> contactList;

        public CustomArrayAdapter(Context context, ArrayList<Contact> contactList) {
            super(context, R.layout.activity_choose_contact_numbers_item, contactList);
            this.context = context;
            this.contactList = contactList;
        }

        @Override
        public int getCount() {
            return contactList.size();
        }

        @Override
        public Contact getItem(int position) {
            return contactList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position, so ids change whenever the list is sorted or
            // cleared.
            return position;
        }

        @Override
        public View getView(final int position, View rowView, final ViewGroup parent) {
            if (contactList.isEmpty() == false) {
                // Inflates only when no recycled row is given; a recycled row keeps its old views,
                // so every field below is reset.
                if (rowView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.activity_choose_contact_numbers_item, parent, false);
                }

                ImageView photo = (ImageView) rowView.findViewById(R.id.activity_choose_contact_numbers_item_imageView_avatar);
                // The avatar is looked up by the telephone number field only, not the mobile or
                // short numbers.
                EvberenSipClient.setContactAvatar((Activity) getContext(), contactList.get(position).getTelephoneNumber(), photo);


                TextView contact = (TextView) rowView.findViewById(R.id.activity_choose_contact_numbers_item_textView_displayname);
                EvberenSipClient.setTypeface(contact);

                TextView capital = (TextView) rowView.findViewById(R.id.activity_choose_contact_numbers_item_textView_capital);
                EvberenSipClient.setTypeface(capital);
                // Hidden by default, since a recycled row may still show the header from an
                // earlier position.
                capital.setVisibility(View.GONE);

                if (contactList.isEmpty() == false) {
                    // The first letter is upper-cased in the default locale. Example: "ana" after
                    // "Ante" gives "A" both times, so no header; "Bor" after "Ana" shows "B".
                    String firstLetter = contactList.get(position).getDisplayName().substring(0, 1).toUpperCase(Locale.getDefault());

                    if (position == 0) {
                        capital.setVisibility(View.VISIBLE);
                        capital.setText(firstLetter);
                    } else if (contactList.get(position - 1).getDisplayName().substring(0, 1).toUpperCase(Locale.getDefault()).equals(firstLetter) == false) {
                        capital.setVisibility(View.VISIBLE);
                        capital.setText(firstLetter);
                    }

                    contact.setText(contactList.get(position).getDisplayName());

                }
            }

            return rowView;
        }
    }

    /**
     * Orders contacts by display name using String.compareTo, which is case-sensitive: "Zoran"
     * sorts before "ana" because upper-case letters compare lower than lower-case ones.
     */
    public class CompareContactsByName implements Comparator<Contact> {
        @Override
        public int compare(Contact contact1, Contact contact2) {
            return contact1.getDisplayName().compareTo(contact2.getDisplayName());
        }
    }

}
