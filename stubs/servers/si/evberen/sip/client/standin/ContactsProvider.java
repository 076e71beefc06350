// Stands in for the phone's contacts provider (ContactsContract.AUTHORITY), which Robolectric
// lacks: an in-memory SQLite store that answers the ContactsContract queries the app makes.
// A test registers it with Robolectric.setupContentProvider(ContactsProvider.class,
// ContactsContract.AUTHORITY) and puts rows in with addContact, addPhone and addPhoto.
package si.evberen.sip.client.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CONTACTS_ID_PHOTO = 3;
    private static final int CONTACTS_LOOKUP = 4;
    private static final int CONTACTS_LOOKUP_ID = 5;
    private static final int DATA = 6;
    private static final int DATA_ID = 7;
    private static final int PHONES = 8;
    private static final int PHONE_LOOKUP = 9;
    private static final int RAW_CONTACTS = 10;
    private static final int RAW_CONTACTS_ID = 11;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(a, "contacts/#/photo", CONTACTS_ID_PHOTO);
        MATCHER.addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP);
        MATCHER.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
    }

    private static final List<String> RAW_COLUMNS = Arrays.asList(
            "account_name", "account_type", "sourceid", "deleted", "starred", "display_name");
    private static final List<String> DATA_COLUMNS = Arrays.asList(
            "raw_contact_id", "mimetype", "is_primary", "is_super_primary",
            "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8",
            "data9", "data10", "data11", "data12", "data13", "data14", "data15");
    private static final String[] PHONE_LOOKUP_COLUMNS = new String[] {
            PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER, PhoneLookup.TYPE,
            PhoneLookup.LABEL, PhoneLookup.LOOKUP_KEY, PhoneLookup.PHOTO_ID };

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // One raw contact is one contact: a contact's _id is its raw contact's _id.
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0,"
                + " starred INTEGER NOT NULL DEFAULT 0, display_name TEXT, photo_id INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                + " is_super_primary INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT,"
                + " data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT,"
                + " data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB)");
        String hasPhone = "EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "')";
        db.execSQL("CREATE VIEW view_raw_contacts AS SELECT r.*, r._id AS contact_id FROM raw_contacts r");
        db.execSQL("CREATE VIEW view_contacts AS SELECT r._id AS _id, r.display_name AS display_name,"
                + " r.photo_id AS photo_id, r.starred AS starred, CAST(r._id AS TEXT) AS lookup, "
                + hasPhone + " AS has_phone_number FROM raw_contacts r");
        db.execSQL("CREATE VIEW view_data AS SELECT d.*, r._id AS contact_id, r.account_name AS account_name,"
                + " r.account_type AS account_type, r.display_name AS display_name, r.photo_id AS photo_id,"
                + " r.starred AS starred, CAST(r._id AS TEXT) AS lookup, " + hasPhone + " AS has_phone_number"
                + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id");
        return true;
    }

    /** Adds a contact with a structured name and returns its contact id. */
    public long addContact(String givenName, String familyName) {
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_NAME, "local");
        raw.put(RawContacts.ACCOUNT_TYPE, "local");
        long contactId = ContentUris.parseId(insert(RawContacts.CONTENT_URI, raw));
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, contactId);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, givenName);
        name.put(StructuredName.FAMILY_NAME, familyName);
        insert(Data.CONTENT_URI, name);
        return contactId;
    }

    /** Adds a phone number (type: Phone.TYPE_MOBILE, TYPE_HOME, ...) and returns its data id. */
    public long addPhone(long contactId, String number, int type) {
        ContentValues phone = new ContentValues();
        phone.put(Data.RAW_CONTACT_ID, contactId);
        phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, number);
        phone.put(Phone.TYPE, type);
        return ContentUris.parseId(insert(Data.CONTENT_URI, phone));
    }

    /** Adds the contact's photo (encoded image bytes) and returns its data id, the contact's photo_id. */
    public long addPhoto(long contactId, byte[] photo) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, contactId);
        values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        values.put(Photo.PHOTO, photo);
        return ContentUris.parseId(insert(Data.CONTENT_URI, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("view_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACTS_ID:
                return db.query("view_contacts", projection, and(selection, "_id = ?"),
                        args(selectionArgs, uri.getPathSegments().get(1)), null, null, sortOrder);
            case CONTACTS_ID_PHOTO:
                return db.query("view_data", projection, and(selection, "contact_id = ? AND mimetype = ?"),
                        args(selectionArgs, uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE),
                        null, null, sortOrder);
            case DATA:
                return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA_ID:
                return db.query("view_data", projection, and(selection, "_id = ?"),
                        args(selectionArgs, uri.getLastPathSegment()), null, null, sortOrder);
            case PHONES:
                return db.query("view_data", projection, and(selection, "mimetype = ?"),
                        args(selectionArgs, Phone.CONTENT_ITEM_TYPE), null, null, sortOrder);
            case PHONE_LOOKUP:
                return phoneLookup(uri.getLastPathSegment(), projection);
            case RAW_CONTACTS:
                return db.query("view_raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case RAW_CONTACTS_ID:
                return db.query("view_raw_contacts", projection, and(selection, "_id = ?"),
                        args(selectionArgs, uri.getLastPathSegment()), null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The contacts with a phone number that PhoneNumberUtils.compare matches, one row per number. */
    @SuppressWarnings("deprecation")
    private Cursor phoneLookup(String number, String[] projection) {
        String[] columns = projection != null ? projection : PHONE_LOOKUP_COLUMNS;
        MatrixCursor result = new MatrixCursor(columns);
        Cursor phones = db.query("view_data", null, "mimetype = ?", new String[] { Phone.CONTENT_ITEM_TYPE },
                null, null, null);
        try {
            while (phones.moveToNext()) {
                if (!PhoneNumberUtils.compare(number, phones.getString(phones.getColumnIndex(Phone.NUMBER)))) {
                    continue;
                }
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    String column = columns[i];
                    if (PhoneLookup._ID.equals(column)) {
                        column = Data.CONTACT_ID;
                    } else if (PhoneLookup.NUMBER.equals(column)) {
                        column = Phone.NUMBER;
                    } else if (PhoneLookup.TYPE.equals(column)) {
                        column = Phone.TYPE;
                    } else if (PhoneLookup.LABEL.equals(column)) {
                        column = Phone.LABEL;
                    }
                    int index = phones.getColumnIndex(column);
                    row[i] = index < 0 ? null : phones.getString(index);
                }
                result.addRow(row);
            }
        } finally {
            phones.close();
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                long rawId = db.insert("raw_contacts", null, known(values, RAW_COLUMNS));
                return ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId);
            case DATA:
                long dataId = db.insert("data", null, known(values, DATA_COLUMNS));
                String rawContactId = values.getAsString(Data.RAW_CONTACT_ID);
                String mimetype = values.getAsString(Data.MIMETYPE);
                ContentValues contact = new ContentValues();
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    contact.put("display_name", displayName(values));
                } else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    contact.put("photo_id", dataId);
                }
                if (contact.size() > 0) {
                    db.update("raw_contacts", contact, "_id = ?", new String[] { rawContactId });
                }
                return ContentUris.withAppendedId(Data.CONTENT_URI, dataId);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** StructuredName.DISPLAY_NAME if given, else "given middle family". */
    private static String displayName(ContentValues values) {
        String displayName = values.getAsString(StructuredName.DISPLAY_NAME);
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        List<String> parts = new ArrayList<String>();
        for (String key : new String[] { StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME,
                StructuredName.FAMILY_NAME }) {
            if (!TextUtils.isEmpty(values.getAsString(key))) {
                parts.add(values.getAsString(key));
            }
        }
        return TextUtils.join(" ", parts);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (MATCHER.match(uri)) {
            case CONTACTS_ID:
                return deleteRawContacts("_id = ?", new String[] { uri.getPathSegments().get(1) });
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                return deleteRawContacts("_id = ?", new String[] { uri.getPathSegments().get(2) });
            case RAW_CONTACTS:
                return deleteRawContacts(selection, selectionArgs);
            case RAW_CONTACTS_ID:
                return deleteRawContacts(and(selection, "_id = ?"), args(selectionArgs, uri.getLastPathSegment()));
            case DATA:
                return db.delete("data", selection, selectionArgs);
            case DATA_ID:
                return db.delete("data", and(selection, "_id = ?"), args(selectionArgs, uri.getLastPathSegment()));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private int deleteRawContacts(String selection, String[] selectionArgs) {
        Cursor c = db.query("view_raw_contacts", new String[] { "_id" }, selection, selectionArgs, null, null, null);
        int count = 0;
        try {
            while (c.moveToNext()) {
                String[] id = new String[] { c.getString(0) };
                db.delete("data", "raw_contact_id = ?", id);
                count += db.delete("raw_contacts", "_id = ?", id);
            }
        } finally {
            c.close();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                return db.update("raw_contacts", known(values, RAW_COLUMNS), selection, selectionArgs);
            case RAW_CONTACTS_ID:
                return db.update("raw_contacts", known(values, RAW_COLUMNS), and(selection, "_id = ?"),
                        args(selectionArgs, uri.getLastPathSegment()));
            case DATA:
                return db.update("data", known(values, DATA_COLUMNS), selection, selectionArgs);
            case DATA_ID:
                return db.update("data", known(values, DATA_COLUMNS), and(selection, "_id = ?"),
                        args(selectionArgs, uri.getLastPathSegment()));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Only the columns the tables have; the real provider takes many more. */
    private static ContentValues known(ContentValues values, List<String> columns) {
        ContentValues result = new ContentValues(values);
        for (String key : values.keySet()) {
            if (!columns.contains(key)) {
                result.remove(key);
            }
        }
        return result;
    }

    private static String and(String selection, String condition) {
        return DatabaseUtils.concatenateWhere(selection, condition);
    }

    private static String[] args(String[] selectionArgs, String... more) {
        return DatabaseUtils.appendSelectionArgs(selectionArgs, more);
    }
}
