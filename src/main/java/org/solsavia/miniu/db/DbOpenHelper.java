/*
 * Creates the app's SQLite file with a user, a contact and a push-message table. SQLiteOpenHelper
 * runs onCreate on the first getWritableDatabase or getReadableDatabase call against a missing
 * file. JPushModelDao and UserDao each build their own helper and close it after every operation.
 */
package org.solsavia.miniu.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database: the user, the chat contacts and the saved push messages.
 */
public class DbOpenHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "miniu.db";
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_USER = "user";
	public static final String TABLE_CONTACT = "contact";
	public static final String TABLE_JPUSH = "jpush_message";

	private static final String CREATE_USER = "CREATE TABLE " + TABLE_USER + " ("
			+ "user_id TEXT PRIMARY KEY, hx_uid TEXT, send_id TEXT, user_code TEXT, modify_times TEXT, "
			+ "nickname TEXT, password TEXT, pay_password TEXT, realname TEXT, sex TEXT, borndate TEXT, "
			+ "phone TEXT, email TEXT, postal_address TEXT, avatar TEXT, signature TEXT, role_type INTEGER, "
			+ "buyer_type TEXT, country_code TEXT, country_name TEXT, city_name TEXT, area TEXT, "
			+ "random_num TEXT, register_time TEXT, complaints_count TEXT, follow_count TEXT, "
			+ "fans_count TEXT, honor_rank TEXT)";

	private static final String CREATE_CONTACT = "CREATE TABLE " + TABLE_CONTACT + " ("
			+ "username TEXT PRIMARY KEY, nick TEXT, header TEXT)";

	/**
	 * The AUTOINCREMENT _id gives each saved message a rising id, which getJPushMessages uses to
	 * order messages that share one time_stamp.
	 */
	private static final String CREATE_JPUSH = "CREATE TABLE " + TABLE_JPUSH + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, current_user_id TEXT, type TEXT, nick_name TEXT, "
			+ "avatar TEXT, from_user_id TEXT, content TEXT, goods_id TEXT, goods_img TEXT, "
			+ "goods_img_num TEXT, order_no TEXT, time_stamp INTEGER)";

	public DbOpenHelper(Context context)
	{
		// The application context is kept instead of the caller's, so a helper held by a DAO does
		// not keep an Activity alive.
		super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// onCreate runs only when the file does not exist yet, so editing these statements later
		// does not change databases already created at version 1.
		db.execSQL(CREATE_USER);
		db.execSQL(CREATE_CONTACT);
		db.execSQL(CREATE_JPUSH);
	}

	/**
	 * Raising DATABASE_VERSION makes SQLiteOpenHelper call this on existing files; it issues no
	 * statements, so any schema change has to be written here together with the version change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
