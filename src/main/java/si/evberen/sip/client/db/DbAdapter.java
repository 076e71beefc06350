/*
 * Wraps the database from DatabaseHelper with the queries the client needs: it saves and looks up
 * favourite contacts built from LDAP directory entries, records chat and call history rows grouped
 * by chat ID, and keeps a list of Wi-Fi network IDs. Callers must call open before any query
 * method, since open sets the helper and database fields those methods use, and call close when
 * done. Query methods hand back Cursors that the caller must close. createContentValues stamps
 * created_date on each history row, and the history fetches order by that text column.
 */
package si.evberen.sip.client.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.unboundid.ldap.sdk.Entry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.data.Contact;
import si.evberen.sip.client.data.GeneralAccount;

public class DbAdapter {

	private static final String DATABASE_TABLE_MESSAGES = "message_history";
	private static final String DATABASE_TABLE_FAVOURITES = "favourite_contacts";
	private static final String DATABASE_TABLE_NETWORK = "network_failures";
	public static final String KEY_CHAT_ID = "chat_id";
	public static final String KEY_CONTACT_NAME = "contact_name";
	public static final String KEY_CONTACT_NUM = "contact_num";
	public static final String KEY_CHAT_NAME = "chat_name";
	public static final String KEY_GROUP = "group_chat";
	public static final String KEY_COM_TYPE = "com_type";
	public static final String KEY_COM_RESULT = "com_result";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_CREATED_DATE = "created_date";
	public static final String KEY_WIFI_ID = "wifi_id";

	public static final String DATABASE_CREATE_NETWORKS =
			"CREATE TABLE " + DATABASE_TABLE_NETWORK + "(" +
					"wifi_id TEXT" +
					");";
	public static final String DATABASE_CREATE_FAVOURITES =
			"CREATE TABLE " + DATABASE_TABLE_FAVOURITES + "(" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"display_name TEXT, " +
					"first_name TEXT, " +
					"last_name TEXT, " +
					"middle_name TEXT, " +
					"department TEXT, " +
					"telephone_number TEXT, " +
					"short_number TEXT, " +
					"mobile TEXT, " +
					"short_mobile TEXT, " +
					"mail TEXT, " +
					"uid TEXT UNIQUE, " +
					"presenceId TEXT, " +
					"photo TEXT, " +
					"title TEXT" +
					");";
	private static final String KEY_ROWID = "_id";
	private static final String KEY_DISPLAY_NAME = "display_name";
	private static final String KEY_FIRST_NAME = "first_name";
	private static final String KEY_LAST_NAME = "last_name";
	private static final String KEY_MIDDLE_NAME = "middle_name";
	private static final String KEY_DEPARTMENT = "department";
	private static final String KEY_TELEPHONE_NUMBER = "telephone_number";
	private static final String KEY_SHORT_NUMBER = "short_number";
	private static final String KEY_MOBILE = "mobile";
	private static final String KEY_SHORT_MOBILE = "short_mobile";
	private static final String KEY_MAIL = "mail";
	private static final String KEY_UNIQUE_ID = "uid";
	private static final String KEY_PRESENCE_ID = "presenceId";
	private static final String KEY_PHOTO_ID = "photo";
	private static final String KEY_TITLE_ID = "title";
	/**
	 * These are cursor indexes into getAllFavouriteContacts results. With all columns selected,
	 * _id is index 0 and the rest follow the order of the favourites CREATE statement, so
	 * display_name is 1 and title is 14.
	 */
	public static final int COL_DISPLAY_NAME = 1;
	public static final int COL_FIRST_NAME = 2;
	public static final int COL_LAST_NAME = 3;
	public static final int COL_MIDDLE_NAME = 4;
	public static final int COL_DEPARTMENT = 5;
	public static final int COL_TELEPHONE_NUMBER = 6;
	public static final int COL_SHORT_NUMBER = 7;
	public static final int COL_MOBILE = 8;
	public static final int COL_SHORT_MOBILE = 9;
	public static final int COL_MAIL = 10;
	public static final int COL_UNIQUE_ID = 11;
	public static final int COL_PRESENCE_ID = 12;
	public static final int COL_PHOTO_ID = 13;
	public static final int COL_TITLE_ID = 14;
	private static final String TAG = "DbAdapter";
	private static final String DATABASE_CREATE_MESSAGES =
			"CREATE TABLE " + DATABASE_TABLE_MESSAGES + "(" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"chat_id INTEGER NOT NULL, " +
					"chat_name TEXT, " + //Group chat user friendly name
					"contact_num TEXT, " +
					"contact_name TEXT, " +
					"com_type INTEGER NOT NULL, " +
					"com_result TEXT, " +
					"content TEXT, " +
					"group_chat INTEGER DEFAULT 0, " +
					"created_date TEXT NOT NULL" +
					");";
	private DatabaseHelper databaseHelper;
	private SQLiteDatabase database;

	public DbAdapter() {
		Log.i(TAG, "DbAdapter init");
	}

	/**
	 * Must run before any query method, since database stays null until then; getWritableDatabase
	 * also triggers onCreate or onUpgrade on the first open.
	 */
	public DbAdapter open() throws SQLException {
		databaseHelper = new DatabaseHelper(EvberenSipClient.getContext().getApplicationContext());
		database = databaseHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closing the helper also closes the database opened by open, so open must be called again
	 * before further queries.
	 */
	public void close() {
		databaseHelper.close();
	}

	/**
	 * Adds a Wi-Fi network ID to the list only when it is not "mobile" and not already listed,
	 * using tryRegisterWithoutTunnel as the duplicate check. Returns the new row ID, 0 when
	 * nothing was inserted, or -1 if SQLite's insert fails.
	 */
	public long insertNetworkInFailureList(String networkId) {
		long mRowId = 0L;

		if (!networkId.equals("mobile")) {

			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_WIFI_ID, networkId);

			if (tryRegisterWithoutTunnel(networkId))
				mRowId = database.insert(DATABASE_TABLE_NETWORK, null, initialValues);
		}

		return mRowId;
	}

	/**
	 * Returns true for "mobile" or for any network ID with no row in the list, and false once the
	 * ID has been recorded. For example, after insertNetworkInFailureList("home") this returns
	 * false for "home" and true for "office".
	 */
	public boolean tryRegisterWithoutTunnel(String networkId) {
		boolean addToList;

		if (networkId.equals("mobile")) {
			addToList = true;
		} else {
			Cursor c = database.query(
					DATABASE_TABLE_NETWORK,
					new String[] {KEY_WIFI_ID},
					KEY_WIFI_ID + " = ?",
					new String[] {networkId},
					null, null, null, null);

			List<String> wifis = new ArrayList<>();

			if (c != null)
				while (c.moveToNext())
					wifis.add(c.getString(0));

			c.close();
			addToList = wifis.isEmpty();
		}

		return addToList;
	}

	/**
	 * Writes one favourite contact. Because uid is UNIQUE in the table, inserting a contact whose
	 * uid is already saved makes insert return -1 instead of adding a second row.
	 */
	public long insertRow(Contact contact) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DISPLAY_NAME, contact.getDisplayName());
		initialValues.put(KEY_FIRST_NAME, contact.getFirstName());
		initialValues.put(KEY_LAST_NAME, contact.getLastName());
		initialValues.put(KEY_MIDDLE_NAME, contact.getMiddleName());
		initialValues.put(KEY_DEPARTMENT, contact.getDepartment());
		initialValues.put(KEY_TELEPHONE_NUMBER, contact.getTelephoneNumber());
		initialValues.put(KEY_SHORT_NUMBER, contact.getShortNumber());
		initialValues.put(KEY_MOBILE, contact.getMobile());
		initialValues.put(KEY_SHORT_MOBILE, contact.getShortMobile());
		initialValues.put(KEY_MAIL, contact.getMail());
		initialValues.put(KEY_UNIQUE_ID, contact.getUid());
		initialValues.put(KEY_PRESENCE_ID, contact.getPresenceId());
		initialValues.put(KEY_PHOTO_ID, contact.getAvatar());
		initialValues.put(KEY_TITLE_ID, contact.getTitle());

		return database.insert(DATABASE_TABLE_FAVOURITES, null, initialValues);
	}

	/**
	 * Returns every favourite sorted by display name without regard to case, already moved to its
	 * first row; the caller owns the cursor and must close it.
	 */
	public Cursor getAllFavouriteContacts() {
		Cursor c = database.query(
				DATABASE_TABLE_FAVOURITES,
				null, null, null, null, null,
				KEY_DISPLAY_NAME + " COLLATE NOCASE");

		if (c != null)
			c.moveToFirst();

		Log.i(TAG, "get all");
		return c;
	}

	/**
	 * Collects the uid of every saved favourite into a list, in the order SQLite returns them; an
	 * empty table gives an empty list.
	 */
	public List<String> getAllUids() {
		Cursor c = database.query(
				DATABASE_TABLE_FAVOURITES,
				new String[] {KEY_UNIQUE_ID},
				null, null, null, null, null);

		List<String> uids = new ArrayList<>();

		if (c != null)
			while (c.moveToNext())
				uids.add(c.getString(0));

		c.close();

		return uids;
	}

	/**
	 * Counts the rows with this exact uid and reports whether there are any; the cursor is closed
	 * before returning.
	 */
	public boolean isContactSaved(String uid) {
		Cursor c = database.query(
				DATABASE_TABLE_FAVOURITES,
				new String[] {KEY_UNIQUE_ID},
				KEY_UNIQUE_ID + " = ?",
				new String[] {uid},
				null, null, null);

		int numRows = c.getCount();
		c.close();
		return numRows != 0;
	}

	/**
	 * Returns true when at least one row with this uid was deleted, and false when no favourite
	 * matched.
	 */
	public boolean deleteContact(String uid) {
		return database.delete(DATABASE_TABLE_FAVOURITES, KEY_UNIQUE_ID + " = ?", new String[] {uid}) != 0;
	}

	/**
	 * Builds an unsaved Contact from a directory entry, reading each attribute whose name is set
	 * in the account preferences selected by GeneralAccount.getPreferencesTag(1).
	 * getAttributeValue yields null for an attribute the entry lacks, and that null is kept in the
	 * contact and later written to its column.
	 */
	public Contact prepareContact(Entry selectedEntry) {

		GeneralAccount account = EvberenSipClient.getGeneralAccountPreferences(
				GeneralAccount.getPreferencesTag(1));

		Contact contact = new Contact();

		contact.setDisplayName(selectedEntry.getAttributeValue(account.getLdapDisplayNameField()));
		contact.setFirstName(selectedEntry.getAttributeValue(account.getLdapFirstNameField()));
		contact.setLastName(selectedEntry.getAttributeValue(account.getLdapLastNameField()));
		contact.setMiddleName(selectedEntry.getAttributeValue(account.getLdapMiddleNameField()));
		contact.setDepartment(selectedEntry.getAttributeValue(account.getLdapDepartmentField()));
		contact.setTelephoneNumber(selectedEntry.getAttributeValue(account.getLdapPhoneNumberField()));
		contact.setShortNumber(selectedEntry.getAttributeValue(account.getLdapShortNumberField()));
		contact.setMobile(selectedEntry.getAttributeValue(account.getLdapMobileNumberField()));
		contact.setShortMobile(selectedEntry.getAttributeValue(account.getLdapShortMobileNumberField()));
		contact.setMail(selectedEntry.getAttributeValue(account.getLdapMailField()));
		contact.setUid(selectedEntry.getAttributeValue(account.getLdapUniqueIdField()));
		contact.setPresenceId(selectedEntry.getAttributeValue(account.getLdapPresenceIdField()));
		contact.setAvatar(selectedEntry.getAttributeValue(account.getLdapPhotoField()));
		contact.setTitle(selectedEntry.getAttributeValue(account.getLdapTitleField()));

		return contact;
	}

	/**
	 * Inserts through insertRow and only logs the resulting row ID, so a duplicate uid shows up as
	 * -1 in the log rather than as an error.
	 */
	public void saveContact(Contact selectedContact) {
		long mRowId = insertRow(selectedContact);
		Log.i(TAG, "new contact id: " + mRowId);
	}

	public boolean removeContact(String uid) {
		return deleteContact(uid);
	}

	/**
	 * Replaces the stored photo of the favourite with this uid; returns false when no favourite
	 * has that uid.
	 */
	public boolean updatePhoto(String uid, String photo) {
		ContentValues args = new ContentValues();
		args.put(KEY_PHOTO_ID, photo);
		return database.update(DATABASE_TABLE_FAVOURITES, args, KEY_UNIQUE_ID + " = ?", new String[] {uid}) > 0;
	}

	/**
	 * Finds a favourite whose full telephone number equals the given number and returns the photo
	 * string of the first match; short numbers and mobile numbers are not searched. Returns null
	 * for an empty or null number, when nothing matches, or when reading the column throws.
	 */
	public String getContactAvatar(String number) {
		String BASE64avatar = null;

		if (!TextUtils.isEmpty(number)) {
			Cursor mCursor = database.query(
					DATABASE_TABLE_FAVOURITES,
					new String[] {KEY_PHOTO_ID},
					KEY_TELEPHONE_NUMBER + " = ?",
					new String[] {number},
					null, null, null);

			if (mCursor != null && mCursor.getCount() != 0) {

				mCursor.moveToFirst();

				try {
					BASE64avatar = mCursor.getString(mCursor.getColumnIndexOrThrow(KEY_PHOTO_ID));

				} catch (SQLException e) {
					// The cursor is closed here because the early return skips the close below.
					if (mCursor != null && !mCursor.isClosed())
						mCursor.close();
					return null;
				}
			}
			if (mCursor != null)
				mCursor.close();
		}

		return BASE64avatar;
	}

	/**
	 * Inserts one history row stamped with the current time and returns its row ID, or -1 if the
	 * insert fails.
	 */
	public long createEntry(int chat_id, String chat_name, String contact_num, String contact_name, int com_type, String com_result, String content, int group_chat) {
		ContentValues initialValues = createContentValues(chat_id, chat_name, contact_num, contact_name, com_type, com_result, content, group_chat);
		return database.insert(DATABASE_TABLE_MESSAGES, null, initialValues);
	}

	/**
	 * Overwrites every history column of the row, and createContentValues sets created_date to the
	 * current time, so an updated row moves to the front of created_date DESC listings.
	 */
	public boolean updateEntry(long rowId, int chat_id, String chat_name, String contact_num, String contact_name, int com_type, String com_result, String content, int group_chat, String created_date) {
		ContentValues updateValues = createContentValues(chat_id, chat_name, contact_num, contact_name, com_type, com_result, content, group_chat);
		return database.update(DATABASE_TABLE_MESSAGES, updateValues, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Marks every 'incoming-fresh' row of one chat as 'incoming'; returns false when the chat had
	 * no such rows.
	 */
	public boolean updateThreadEntries(int chatId) {
		ContentValues args = new ContentValues();
		args.put(KEY_COM_RESULT, "incoming");
		return database.update(DATABASE_TABLE_MESSAGES, args, KEY_COM_RESULT + "= 'incoming-fresh' AND " + KEY_CHAT_ID + "=" + chatId, null) > 0;
	}

	public boolean deleteEntry(long rowId) {
		return database.delete(DATABASE_TABLE_MESSAGES, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public boolean deleteThread(int chatId) {
		return database.delete(DATABASE_TABLE_MESSAGES, KEY_CHAT_ID + "=" + chatId, null) > 0;
	}

	/**
	 * Deletes every history row with this com_type across all chats, not a single thread.
	 */
	public boolean deleteAllThreads(int com_type) {
		return database.delete(DATABASE_TABLE_MESSAGES, KEY_COM_TYPE + "= " + com_type, null) > 0;
	}

	/**
	 * Returns all history rows of one com_type, newest first. created_date sorts correctly as text
	 * because its format runs from year down to second with zero padding.
	 */
	public Cursor fetchAllEntries(int com_type) {

		return database.query(DATABASE_TABLE_MESSAGES, new String[] {KEY_ROWID, KEY_CHAT_ID, KEY_CHAT_NAME, KEY_CONTACT_NUM, KEY_CONTACT_NAME, KEY_COM_TYPE, KEY_COM_RESULT, KEY_CONTENT, KEY_GROUP, KEY_CREATED_DATE}, KEY_COM_TYPE + " = " + com_type, null, null, null, KEY_CREATED_DATE + " DESC");
	}

	/**
	 * Groups by chat_id so each chat appears once. The columns that are not grouped come from a
	 * row SQLite picks within each group, and the groups are ordered by created_date descending.
	 */
	public Cursor fetchThreads(int com_type) {
		return database.query(DATABASE_TABLE_MESSAGES, new String[] {KEY_ROWID, KEY_CHAT_ID, KEY_CHAT_NAME, KEY_CONTACT_NUM, KEY_CONTACT_NAME, KEY_CONTENT, KEY_CREATED_DATE, KEY_COM_RESULT}, KEY_COM_TYPE + " = " + com_type, null, KEY_CHAT_ID, null, KEY_CREATED_DATE + " DESC");
	}

	/**
	 * Looks up which chat IDs exist for a contact number with the given com_type and group flag,
	 * one row per chat, most recent first. The number is bound as an argument, while the integers
	 * are concatenated into the clause.
	 */
	public Cursor fetchThreadIdentify(String contactNum, int type, int isGroup) {
		return database.query(DATABASE_TABLE_MESSAGES, new String[] {KEY_ROWID, KEY_CHAT_ID}, KEY_CONTACT_NUM + " = ? AND " + KEY_COM_TYPE + " = " + type + " AND " + KEY_GROUP + " = " + isGroup, new String[] {contactNum}, KEY_CHAT_ID, null, KEY_CREATED_DATE + " DESC");
	}

	/**
	 * Returns all rows of one chat with no ORDER BY, so the rows come back in whatever order
	 * SQLite scans them.
	 */
	public Cursor fetchThread(int chat_id) {

		return database.query(DATABASE_TABLE_MESSAGES, new String[] {KEY_ROWID, KEY_COM_TYPE, KEY_CONTACT_NAME, KEY_COM_RESULT, KEY_CONTENT, KEY_CREATED_DATE}, KEY_CHAT_ID + " = " + chat_id, null, null, null, null);
	}

	/**
	 * Returns one row per distinct contact number in the chat, which lists the participants of a
	 * group chat together with the chat name and group flag.
	 */
	public Cursor fetchThreadInfo(int chat_id) {

		return database.query(DATABASE_TABLE_MESSAGES, new String[] {KEY_ROWID, KEY_CHAT_NAME, KEY_CONTACT_NUM, KEY_COM_TYPE, KEY_GROUP, KEY_CREATED_DATE}, KEY_CHAT_ID + " = " + chat_id, null, KEY_CONTACT_NUM, null, KEY_CREATED_DATE + " DESC");
	}

	/**
	 * Selects the single row with this _id, so grouping by chat_id merges nothing here. The cursor
	 * is moved to its first row and is empty when the ID does not exist.
	 */
	public Cursor fetchThreadFromRow(long rowId) {
		Cursor mCursor = database.query(DATABASE_TABLE_MESSAGES, new String[] {KEY_ROWID, KEY_CHAT_ID, KEY_CHAT_NAME, KEY_CONTACT_NUM, KEY_CONTACT_NAME, KEY_COM_TYPE, KEY_GROUP}, KEY_ROWID + " = " + rowId, null, KEY_CHAT_ID, null, KEY_CREATED_DATE + " DESC");

		if (mCursor != null)
			mCursor.moveToFirst();

		return mCursor;
	}

	/**
	 * Fetches one history row by _id with DISTINCT, positioned on its first row. The caller must
	 * check the count, since a missing ID gives an empty cursor.
	 */
	public Cursor fetchEntry(long rowId) throws SQLException {

		Cursor mCursor = database.query(true, DATABASE_TABLE_MESSAGES, new String[] {KEY_ROWID, KEY_CHAT_ID, KEY_CHAT_NAME, KEY_CONTACT_NUM, KEY_CONTACT_NAME, KEY_COM_TYPE, KEY_COM_RESULT, KEY_CONTENT, KEY_GROUP, KEY_CREATED_DATE}, KEY_ROWID + " = " + rowId, null, null, null, null, null);

		if (mCursor != null)
			mCursor.moveToFirst();

		return mCursor;
	}

	/**
	 * Builds the column values shared by createEntry and updateEntry. created_date is always the
	 * current time in yyyy-MM-dd HH:mm:ss form, with each field zero-padded (09:05:03 rather than
	 * 9:5:3), so text order matches time order.
	 */
	private ContentValues createContentValues(int chat_id, String chat_name, String contact_num, String contact_name, int com_type, String com_result, String content, int group_chat) {

		@SuppressWarnings("SpellCheckingInspection")
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

		Date now = new Date();

		ContentValues values = new ContentValues();
		values.put(KEY_CHAT_ID, chat_id);
		values.put(KEY_CHAT_NAME, chat_name);
		values.put(KEY_CONTACT_NUM, contact_num);
		values.put(KEY_CONTACT_NAME, contact_name);
		values.put(KEY_COM_TYPE, com_type);
		values.put(KEY_COM_RESULT, com_result);
		values.put(KEY_CONTENT, content);
		values.put(KEY_GROUP, group_chat);
		values.put(KEY_CREATED_DATE, sdf.format(now));
		return values;
	}

	/**
	 * Exposes the open database for callers that need queries not covered here; it is null before
	 * open.
	 */
	public SQLiteDatabase getDatabase() {
		return database;
	}
}
