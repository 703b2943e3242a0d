package org.solsavia.miniu.db;

import android.net.Uri;

/**
 * Content URIs of the app's local data.
 */
public class DldqSettings
{
	/**
	 * The user table, with the columns of DbOpenHelper.TABLE_USER.
	 */
	public static final Uri USER_CONTENT_URI = Uri.parse("content://org.solsavia.miniu.settings/user");
}
