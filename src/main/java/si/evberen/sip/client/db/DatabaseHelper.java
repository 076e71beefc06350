/*
 * Creates and versions the app's SQLite database, which holds message history, favourite contacts
 * and a list of network IDs. The Android open helper calls onCreate when the database file does
 * not exist yet, and onUpgrade when the stored version is lower than DATABASE_VERSION. An upgrade
 * drops every table and rebuilds it through onCreate, so no data survives a version change.
 */
package si.evberen.sip.client.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = DatabaseHelper.class.getCanonicalName();	

	/**
	 * Raising this number makes the next open run onUpgrade, which wipes all three tables.
	 */
	private static final int DATABASE_VERSION = 11;
	private static final String DATABASE_NAME = "EvberenSipClient";
	private static final String DATABASE_TABLE_MESSAGES = "message_history";
	private static final String DATABASE_TABLE_FAVOURITES = "favourite_contacts";
	private static final String DATABASE_TABLE_NETWORK = "network_failures";

	private static final String DATABASE_CREATE_MESSAGES =
			"CREATE TABLE " + DATABASE_TABLE_MESSAGES + "(" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"chat_id INTEGER NOT NULL, " +
					"chat_name TEXT, " + //Group chat user friendly name
					"contact_num TEXT, " +
					"contact_name TEXT, " +
					"contact_active TEXT, " +
					"com_type TEXT, " +
					"com_result TEXT, " +
					"content TEXT, " +
					"group_chat TEXT, " +
					"created_date TEXT NOT NULL" +
					");";

	private static final String DATABASE_CREATE_FAVOURITES =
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

	/**
	 * This table has no key or unique constraint; duplicate IDs are kept out only by the check
	 * DbAdapter makes before inserting.
	 */
	private static final String DATABASE_CREATE_NETWORKS =
			"CREATE TABLE " + DATABASE_TABLE_NETWORK + "(" +
					"wifi_id TEXT" +
					");";

	/**
	 * Initialization of Database Helper.<br><br>
	 *
	 * @param context	(Context): Application Context.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creates tables in database.<br><br>
	 *
	 * @param db	(SQLiteDatabase): Database to be modified.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The three statements share one try, so if one fails the tables after it are not created
		// and the failure is only logged.
		try {
			db.execSQL(DATABASE_CREATE_MESSAGES);
			db.execSQL(DATABASE_CREATE_FAVOURITES);
			db.execSQL(DATABASE_CREATE_NETWORKS);
		} catch (SQLException e) {
			Log.w(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Outdated tables will be destroyed.<br><br>
	 *
	 * @param db				(SQLiteDatabase): Database to be modified.
	 * @param oldVersion	(int): Old DB version.
	 * @param newVersion	(int): New DB version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(DatabaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// IF EXISTS keeps a drop from failing when a table is absent. Recreation must come after
		// the drops because onCreate uses plain CREATE TABLE, which fails if the table is still
		// there.
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MESSAGES);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_FAVOURITES);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NETWORK);
		onCreate(db);
	}

	/**
	 * Closes database if finalize method is called.<br><br>
	 */
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
}
