/*
 * Replaces the whole contact table inside one transaction, so a failure part-way leaves the
 * earlier contacts in place.
 */
package org.solsavia.miniu.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.solsavia.miniu.model.HxUser;

/**
 * Saves the chat contacts.
 */
public class UserDao
{
	private DbOpenHelper mHelper;

	public UserDao(Context context)
	{
		mHelper = new DbOpenHelper(context);
	}

	/**
	 * Replaces the saved contacts with the given list.
	 */
	public void saveContactList(List<HxUser> contactList)
	{
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			// Deleting first makes the table match the list exactly; an empty list leaves no
			// contacts at all.
			db.delete(DbOpenHelper.TABLE_CONTACT, null, null);
			for (HxUser user : contactList)
			{
				ContentValues values = new ContentValues();
				values.put("username", user.getUsername());
				values.put("nick", user.getNick());
				values.put("header", user.getHeader());
				// replace keeps one row per username: if the list holds "a" twice, the later
				// entry's nick and header win.
				db.replace(DbOpenHelper.TABLE_CONTACT, null, values);
			}
			db.setTransactionSuccessful();
		} finally
		{
			// setTransactionSuccessful is reached only after every row was written; without it
			// this rolls back the delete too.
			db.endTransaction();
			mHelper.close();
		}
	}
}
