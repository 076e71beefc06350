package si.evberen.sip.client.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.evberen.sip.client.R;

/**
 * Imports the phone's contacts that have phone numbers as raw contacts of the app's account, on a
 * background thread. Each gets the contact's name, so it joins the phone's contact, and one row of
 * MIME_TYPE per number with the number in DATA2; the Contacts app offers these rows as an action
 * that opens ViewingActivity. Contacts imported before (by SOURCE_ID) are skipped.
 */
public class NativeContacts {

    private static final String TAG = "NativeContacts";
    public static final String ACCOUNT_TYPE = "si.evberen.sip.client";
    public static final String MIME_TYPE = "vnd.android.cursor.item/vnd.si.evberen.sip.client.profile";

    private Context context;

    public NativeContacts(Context context) {
        this.context = context.getApplicationContext();

        new Thread(new Runnable() {
            @Override
            public void run() {
                importContacts();
            }
        }).start();
    }

    private void importContacts() {
        ContentResolver cr = context.getContentResolver();
        Account account = getAccount();

        Set<String> imported = new HashSet<>();
        Cursor rawCur = cr.query(RawContacts.CONTENT_URI, new String[]{RawContacts.SOURCE_ID},
                RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.ACCOUNT_NAME + " = ?",
                new String[]{account.type, account.name}, null);
        if (rawCur != null) {
            while (rawCur.moveToNext()) {
                imported.add(rawCur.getString(0));
            }
            rawCur.close();
        }

        // by contact id
        Map<String, String> names = new LinkedHashMap<>();
        Map<String, List<String>> numbers = new HashMap<>();
        Cursor phoneCur = cr.query(Phone.CONTENT_URI, new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER},
                null, null, null);
        if (phoneCur != null) {
            while (phoneCur.moveToNext()) {
                String contactId = phoneCur.getString(0);
                String number = phoneCur.getString(2);
                if (imported.contains(contactId) || TextUtils.isEmpty(number))
                    continue;

                if (!names.containsKey(contactId)) {
                    names.put(contactId, phoneCur.getString(1));
                    numbers.put(contactId, new ArrayList<String>());
                }
                numbers.get(contactId).add(number);
            }
            phoneCur.close();
        }

        String label = context.getString(R.string.app_name);
        for (String contactId : names.keySet()) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

            ops.add(ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI))
                    .withValue(RawContacts.ACCOUNT_NAME, account.name)
                    .withValue(RawContacts.ACCOUNT_TYPE, account.type)
                    .withValue(RawContacts.SOURCE_ID, contactId)
                    .build());

            ops.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI))
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, names.get(contactId))
                    .build());

            for (String number : numbers.get(contactId)) {
                ops.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI))
                        .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE, MIME_TYPE)
                        .withValue(Data.DATA2, number)
                        .withValue(Data.DATA3, label)
                        .build());
            }

            try {
                cr.applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (Exception e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * The app's account, added the first time.
     */
    private Account getAccount() {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length > 0)
            return accounts[0];

        Account account = new Account(context.getString(R.string.app_name), ACCOUNT_TYPE);
        accountManager.addAccountExplicitly(account, null, null);
        return account;
    }

    private static Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }
}
