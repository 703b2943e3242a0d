/*
 * Stores each push message as one row tagged with a user id and reads one user's rows back as
 * JPushModel objects, newest first. Both methods open the database through the shared helper and
 * close it before returning, so no connection is held between calls.
 */
package org.solsavia.miniu.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.solsavia.miniu.model.JPushModel;

/**
 * Saves push messages per user and reads them back.
 */
public class JPushModelDao
{
	/**
	 * Shared by both methods; because each method closes it at the end, the DAO can be reused for
	 * any number of calls.
	 */
	private DbOpenHelper mHelper;

	public JPushModelDao(Context context)
	{
		mHelper = new DbOpenHelper(context);
	}

	public void saveJPushMessage(JPushModel model)
	{
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("current_user_id", model.getCurrentUserId());
		values.put("type", model.getType());
		values.put("nick_name", model.getNickName());
		values.put("avatar", model.getAvatar());
		values.put("from_user_id", model.getFromUserId());
		values.put("content", model.getContent());
		values.put("goods_id", model.getGoodsId());
		values.put("goods_img", model.getGoodsImg());
		values.put("goods_img_num", model.getGoodsImgNum());
		values.put("order_no", model.getOrderNo());
		values.put("time_stamp", model.getTimeStamp());
		// The returned row id is not read; a null model field is stored as NULL in its column.
		db.insert(DbOpenHelper.TABLE_JPUSH, null, values);
		mHelper.close();
	}

	/**
	 * The messages saved for the given user, newest first.
	 */
	public List<JPushModel> getJPushMessages(String currentUserId)
	{
		List<JPushModel> models = new ArrayList<JPushModel>();
		SQLiteDatabase db = mHelper.getReadableDatabase();
		// Ties on time_stamp are broken by insertion order, for example rows with time_stamp 1000
		// and _id 4 and 5 come back as 5, then 4; a user with no rows yields an empty list.
		Cursor cursor = db.query(DbOpenHelper.TABLE_JPUSH, null, "current_user_id = ?",
				new String[] { currentUserId }, null, null, "time_stamp DESC, _id DESC");
		while (cursor.moveToNext())
		{
			JPushModel model = new JPushModel();
			model.setCurrentUserId(cursor.getString(cursor.getColumnIndexOrThrow("current_user_id")));
			model.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
			model.setNickName(cursor.getString(cursor.getColumnIndexOrThrow("nick_name")));
			model.setAvatar(cursor.getString(cursor.getColumnIndexOrThrow("avatar")));
			model.setFromUserId(cursor.getString(cursor.getColumnIndexOrThrow("from_user_id")));
			model.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
			model.setGoodsId(cursor.getString(cursor.getColumnIndexOrThrow("goods_id")));
			model.setGoodsImg(cursor.getString(cursor.getColumnIndexOrThrow("goods_img")));
			model.setGoodsImgNum(cursor.getString(cursor.getColumnIndexOrThrow("goods_img_num")));
			model.setOrderNo(cursor.getString(cursor.getColumnIndexOrThrow("order_no")));
			model.setTimeStamp(cursor.getLong(cursor.getColumnIndexOrThrow("time_stamp")));
			models.add(model);
		}
		cursor.close();
		// The cursor is closed first, so its rows are released while the database is still open.
		mHelper.close();
		return models;
	}
}
