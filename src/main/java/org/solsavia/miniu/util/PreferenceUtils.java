/*
 * Persists the app's settings, per-screen refresh timestamps, login data and cached objects under
 * fixed keys in one private SharedPreferences file. The first getInstance call builds the single
 * instance and stores the preferences in a static field. Every call, the first included, replaces
 * the static editor with a new one, so the setters need getInstance to have run at least once.
 * Each setter writes one key and commits at once, and each getter reads the preferences directly,
 * with a default for a missing key. Users are stored as Gson JSON, while the chat map and push
 * list are Java-serialized and Base64-encoded into strings.
 */
package org.solsavia.miniu.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.solsavia.miniu.model.JPushModel;
import org.solsavia.miniu.model.User;

public class PreferenceUtils {

	/**
	 * Name of the preferences file; every key below lives in this one file, so clearPreferences
	 * wipes all of them together.
	 */
	public static final String PREFERENCE_NAME = "saveInfo";
	/**
	 * Static, so it outlives any one Context: it is set once by the constructor and read by all
	 * getters.
	 */
	private static SharedPreferences mSharedPreferences;
	private static PreferenceUtils mPreferenceUtils;
	/**
	 * Shared by all setters and replaced on every getInstance call; a value put through it is only
	 * saved by the commit that follows each put.
	 */
	private static SharedPreferences.Editor editor;

	/**
	 * These strings are the stored identifiers: renaming one leaves old values under the old key,
	 * so the matching getter falls back to its default.
	 */
	private static final String LOGIN_TYPE = "login_type";
	private static final String PRODUCT_LAST_REFRESH_TIME = "product_last_refresh_time";
	private static final String MY_FOLLOW_LAST_REFRESH_TIME = "my_follow_last_refresh_time";
	private static final String MY_FANS_LAST_REFRESH_TIME = "my_fans_last_refresh_time";
	private static final String TA_FOLLOW_LAST_REFRESH_TIME = "ta_follow_last_refresh_time";
	private static final String TA_FANS_LAST_REFRESH_TIME = "ta_fans_last_refresh_time";
	private static final String MY_RELEASE_LAST_REFRESH_TIME = "my_release_last_refresh_time";
	private static final String TA_RELEASE_LAST_REFRESH_TIME = "ta_release_last_refresh_time";
	private static final String MY_APPLY_LAST_REFRESH_TIME = "my_apply_last_refresh_time";
	private static final String MY_ORDER_LAST_REFRESH_TIME = "my_order_last_refresh_time";
	private static final String MY_WISHES_LAST_REFRESH_TIME = "my_wishes_last_refresh_time";
	private static final String FOUND_BUYER_LAST_REFRESH_TIME = "found_buyer_last_refresh_time";
	private static final String FOUND_STROLL_LAST_REFRESH_TIME = "found_stroll_last_refresh_time";
	private static final String FOUND_MORE_LAST_REFRESH_TIME = "found_more_last_refresh_time";
	private static final String DEFAULT_ADDRESS = "default_address";
	private static final String PUSH_HISTORY_COUNT = "push_history_count";
	private static final String PUSH_HISTORY_INFO = "push_history_info";
	private static final String CURRENT_USERS_INFO = "current_users_info";
	private static final String CHAT_HISTORY_USERS_INFO = "chat_history_users_info";
	private static final String BIND_ALIPAY_ACCOUNT = "bind_aplipay_account";
	private static final String IS_FIRST_START_APP = "is_first_start_app";
	private static final String MINIU_ORDER_LIST_LAST_REFRESH_TIME = "miniu_order_list_last_refresh_time";
	private static final String MINIU_ORDER_WL_LIST_LAST_REFRESH_TIME = "miniu_order_wl_list_last_refresh_time";
	private static final String CURRENT_CLIENT_INFO = "current_client_info";
	private static final String CHAT_USER_NAME = "chat_user_name";
	private static final String CHAT_PASSWORD = "chat_password";

	/**
	 * Unlike the keys above these are instance fields, but as there is only one instance they
	 * behave the same; the four message settings all default to true.
	 */
	private String SHARED_KEY_SETTING_NOTIFICATION = "shared_key_setting_notification";
	private String SHARED_KEY_SETTING_SOUND = "shared_key_setting_sound";
	private String SHARED_KEY_SETTING_VIBRATE = "shared_key_setting_vibrate";
	private String SHARED_KEY_SETTING_SPEAKER = "shared_key_setting_speaker";

	/**
	 * Private, so getInstance is the only way to create the object; MODE_PRIVATE limits the file
	 * to this app.
	 */
	private PreferenceUtils(Context cxt) {
		mSharedPreferences = cxt.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
	}

	/**
	 * The Context is only used on the first call; later calls return the same instance whatever
	 * Context they pass, but still swap in a new editor.
	 */
	public static PreferenceUtils getInstance(Context cxt) {
		if (mPreferenceUtils == null) {
			mPreferenceUtils = new PreferenceUtils(cxt);
		}
		editor = mSharedPreferences.edit();
		return mPreferenceUtils;
	}

	/**
	 * Removes every key in the file, settings and chat credentials included; afterwards each
	 * getter returns its default, e.g. getFirstUsaging turns back to true and getLoginType to 1.
	 */
	public void clearPreferences() {
		editor.clear().commit();
	}

	/**
	 * Each setter follows this pattern: put one value, then commit() synchronously, so the value
	 * is written before the method returns and a later getter sees it.
	 */
	public void setSettingMsgNotification(boolean enabled) {
		editor.putBoolean(SHARED_KEY_SETTING_NOTIFICATION, enabled);
		editor.commit();
	}

	/**
	 * Defaults to true, so notifications count as on until the user turns them off; the sound,
	 * vibrate and speaker getters below do the same.
	 */
	public boolean getSettingMsgNotification() {
		return mSharedPreferences.getBoolean(SHARED_KEY_SETTING_NOTIFICATION,
				true);
	}

	public void setSettingMsgSound(boolean enabled) {
		editor.putBoolean(SHARED_KEY_SETTING_SOUND, enabled);
		editor.commit();
	}

	public boolean getSettingMsgSound() {
		return mSharedPreferences.getBoolean(SHARED_KEY_SETTING_SOUND, true);
	}

	public void setSettingMsgVibrate(boolean enabled) {
		editor.putBoolean(SHARED_KEY_SETTING_VIBRATE, enabled);
		editor.commit();
	}

	public boolean getSettingMsgVibrate() {
		return mSharedPreferences.getBoolean(SHARED_KEY_SETTING_VIBRATE, true);
	}

	public void setSettingMsgSpeaker(boolean enabled) {
		editor.putBoolean(SHARED_KEY_SETTING_SPEAKER, enabled);
		editor.commit();
	}

	public boolean getSettingMsgSpeaker() {
		return mSharedPreferences.getBoolean(SHARED_KEY_SETTING_SPEAKER, true);
	}

	public void setLoginType(int type) {
		editor.putInt(LOGIN_TYPE, type);
		editor.commit();
	}

	public int getLoginType() {
		// Returns 1 when no login type has been saved, including right after clearPreferences.
		return mSharedPreferences.getInt(LOGIN_TYPE, 1);
	}

	/**
	 * Stores the current wall-clock time in milliseconds; callers don't pass a time, so the stamp
	 * is always the moment of the call.
	 */
	public void setProductLastRefreshTime() {
		editor.putLong(PRODUCT_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * When the key is missing the default is the current time, so a list never refreshed reports
	 * that it was just refreshed: with nothing stored, now minus this value is 0. The long is
	 * boxed into a Long on return. Every LastRefreshTime getter below works the same way.
	 */
	public Long getProductLastRefreshTime() {
		return mSharedPreferences.getLong(PRODUCT_LAST_REFRESH_TIME,
				System.currentTimeMillis());
	}

	// 我的关注
	public void setMyFollowLastRefreshTime() {
		editor.putLong(MY_FOLLOW_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getMyFollowLastRefreshTime() {
		return mSharedPreferences.getLong(MY_FOLLOW_LAST_REFRESH_TIME,
				System.currentTimeMillis());
	}

	// 我的粉丝
	public void setMyFansLastRefreshTime() {
		editor.putLong(MY_FANS_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getMyFansLastRefreshTime() {
		return mSharedPreferences.getLong(MY_FANS_LAST_REFRESH_TIME,
				System.currentTimeMillis());
	}

	// 他的关注
	public void setTaFollowLastRefreshTime() {
		editor.putLong(TA_FOLLOW_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getTaFollowLastRefreshTime() {
		return mSharedPreferences.getLong(TA_FOLLOW_LAST_REFRESH_TIME,
				System.currentTimeMillis());
	}

	//  他的粉丝
	public void setTaFansLastRefreshTime() {
		editor.putLong(TA_FANS_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getTaFansLastRefreshTime() {
		return mSharedPreferences.getLong(TA_FANS_LAST_REFRESH_TIME,
				System.currentTimeMillis());
	}

	// 我的发布
	public void setMyReleaseLastRefreshTime() {
		editor.putLong(MY_RELEASE_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getMyReleaseLastRefreshTime() {
		return mSharedPreferences.getLong(MY_RELEASE_LAST_REFRESH_TIME,
				System.currentTimeMillis());
	}

	// 他的发布
	public void setTaReleaseLastRefreshTime() {
		editor.putLong(TA_RELEASE_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getTaReleaseLastRefreshTime() {
		return mSharedPreferences.getLong(TA_RELEASE_LAST_REFRESH_TIME,
				System.currentTimeMillis());
	}

	// 默认地址
	public void setDefaultAddress(String address) {
		// The string is stored as given; putting null removes the key, so getDefaultAddress then
		// returns null.
		editor.putString(DEFAULT_ADDRESS, address);
		editor.commit();
	}

	public String getDefaultAddress() {
		return mSharedPreferences.getString(DEFAULT_ADDRESS, null);
	}

	// 我的申请
	public void setMyAppliesLastRefreshTime() {
		editor.putLong(MY_APPLY_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getMyAppliesLastRefreshTime() {
		return mSharedPreferences.getLong(MY_APPLY_LAST_REFRESH_TIME,
				System.currentTimeMillis());
	}

	// 我的订单
	public void setMyOrdersLastRefreshTime() {
		editor.putLong(MY_ORDER_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getMyOrdersLastRefreshTime() {
		return mSharedPreferences.getLong(MY_ORDER_LAST_REFRESH_TIME,
				System.currentTimeMillis());
	}

	// 我的心愿
	public void setMyWishesLastRefreshTime() {
		editor.putLong(MY_WISHES_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getMyWishesLastRefreshTime() {
		return mSharedPreferences.getLong(MY_WISHES_LAST_REFRESH_TIME,
				System.currentTimeMillis());
	}

	// 发现寻购
	public void setFoundBuyerLastRefreshTime() {
		editor.putLong(FOUND_BUYER_LAST_REFRESH_TIME,
				System.currentTimeMillis());
		editor.commit();
	}

	public Long getFoundBuyerLastRefreshTime() {
		return mSharedPreferences.getLong(FOUND_BUYER_LAST_REFRESH_TIME,
				System.currentTimeMillis());
	}

	// 发现闲逛
	public void setFoundStrollLastRefreshTime() {
		editor.putLong(FOUND_STROLL_LAST_REFRESH_TIME,
				System.currentTimeMillis());
		editor.commit();
	}

	public Long getFoundStrollLastRefreshTime() {
		return mSharedPreferences.getLong(FOUND_STROLL_LAST_REFRESH_TIME,
				System.currentTimeMillis());
	}

	// 发现更多
	public void setFoundMoreLastRefreshTime() {
		editor.putLong(FOUND_MORE_LAST_REFRESH_TIME,
				System.currentTimeMillis());
		editor.commit();
	}

	public Long getFoundMoreLastRefreshTime() {
		return mSharedPreferences.getLong(FOUND_MORE_LAST_REFRESH_TIME,
				System.currentTimeMillis());
	}

	// 未读推送消息数量
	public void setUnreadMsgCount(String count) {
		// The unread count is kept as text rather than a number, so callers parse it themselves;
		// getUnreadMsgCount returns null when none was saved.
		editor.putString(PUSH_HISTORY_COUNT, count);
		editor.commit();
	}

	public String getUnreadMsgCount() {
		return mSharedPreferences.getString(PUSH_HISTORY_COUNT, null);
	}

	/**
	 * Writes the whole map with Java serialization, so the map and every User in it must be
	 * Serializable; if writing fails, the IOException is printed and the previously stored value
	 * is left as it was. The 3000 is only the initial buffer size; the stream grows as needed.
	 */
	public void setChatListInfo(Map<String, User> map) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(3000);
		ObjectOutputStream oos;
		String encoded;
		try {
			oos = new ObjectOutputStream(baos);
			oos.writeObject(map);
			// Base64 turns the serialized bytes into ASCII text so they fit in a preferences
			// string; getChatListInfo undoes these steps in reverse order.
			encoded = new String(Base64.encodeBase64(baos.toByteArray()));

			editor.putString(CHAT_HISTORY_USERS_INFO, encoded);
			editor.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null both when nothing is stored and when decoding or deserializing throws, since
	 * every exception is caught here; callers cannot tell the two cases apart.
	 */
	public Map<String, User> getChatListInfo() {
		Map<String, User> map = null;
		String wordBase64 = mSharedPreferences.getString(CHAT_HISTORY_USERS_INFO, null);
		if (wordBase64 != null) {
			byte[] base64Bytes = Base64.decodeBase64(wordBase64.getBytes());
			ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
			try {
				ObjectInputStream ois = new ObjectInputStream(bais);
				map = (Map<String, User>) ois.readObject();
			} catch (Exception e) {
			}
		}
		return map;
	}

	// 保存最近登录用户信息
	public void saveCurrentUserInfo(User user) {
		// A new Gson is built per call; it writes the User's fields as JSON, and
		// getCurrentUserInfo rebuilds the object from them.
		Gson gson = new Gson();
		String json = gson.toJson(user);
		editor.putString(CURRENT_USERS_INFO, json);
		editor.commit();
	}

	/**
	 * Null when no user was saved, or after clearUserInfo or clearPreferences.
	 */
	public User getCurrentUserInfo() {
		String json = mSharedPreferences.getString(CURRENT_USERS_INFO,
				null);
		User user = null;
		if (json != null) {
			Gson gson = new Gson();
			user = gson.fromJson(json, User.class);
		}
		return user;
	}

	// 保存推送信息
	public void savePushListInfo(List<JPushModel> list) {
		// A null or empty list writes nothing, so the last stored list stays in place;
		// clearPushListInfo is the way to drop it.
		if (list == null || list.isEmpty()) {
			return;
		}
		// Same serialize-then-Base64 path as setChatListInfo, so each JPushModel must be
		// Serializable.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(3000);
		ObjectOutputStream oos;
		String encoded;
		try {
			oos = new ObjectOutputStream(baos);
			oos.writeObject(list);
			encoded = new String(Base64.encodeBase64(baos.toByteArray()));

			editor.putString(PUSH_HISTORY_INFO, encoded);
			editor.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null when nothing is stored or when the stored text can't be read back, as any exception is
	 * caught.
	 */
	public List<JPushModel> getPushListInfo() {
		List<JPushModel> list = null;
		String wordBase64 = mSharedPreferences.getString(PUSH_HISTORY_INFO,
				null);
		if (wordBase64 != null) {
			byte[] base64Bytes = Base64.decodeBase64(wordBase64.getBytes());
			ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
			try {
				ObjectInputStream ois = new ObjectInputStream(bais);
				list = (List<JPushModel>) ois.readObject();
			} catch (Exception e) {
			}
		}
		return list;
	}

	/**
	 * Removes only the push list; the unread count under its own key is left as it is.
	 */
	public void clearPushListInfo() {
		editor.remove(PUSH_HISTORY_INFO);
		editor.commit();
	}

	// 清除用户信息
	public void clearUserInfo() {
		// Removes only the current user; the client info, chat list and chat credentials stay
		// stored.
		editor.remove(CURRENT_USERS_INFO);
		editor.commit();
	}

	// 绑定支付宝的时间
	public void setBindAlipayTime() {
		editor.putLong(BIND_ALIPAY_ACCOUNT, System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * -1 means no bind time was ever saved, unlike the refresh-time getters, which fall back to
	 * the current time.
	 */
	public Long getBindAlipayTime() {
		return mSharedPreferences.getLong(BIND_ALIPAY_ACCOUNT, -1);
	}

	public void setFirstUsaging(boolean isFirst) {
		editor.putBoolean(IS_FIRST_START_APP, isFirst);
		editor.commit();
	}

	/**
	 * True until setFirstUsaging(false) is saved, and true again after clearPreferences.
	 */
	public boolean getFirstUsaging() {
		return mSharedPreferences.getBoolean(IS_FIRST_START_APP, true);
	}

	/**
	 * Stores only the current time as the order list's refresh stamp; no list data is written.
	 */
	public void setMiniuOrderList() {
		editor.putLong(MINIU_ORDER_LIST_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getMiniuOrderList() {
		// -1 when never set, so callers can tell a first load from a stored stamp;
		// getMiniuOrderWlList below does the same.
		return mSharedPreferences.getLong(MINIU_ORDER_LIST_LAST_REFRESH_TIME, -1);
	}

	public void setMiniuOrderWlList() {
		editor.putLong(MINIU_ORDER_WL_LIST_LAST_REFRESH_TIME, System.currentTimeMillis());
		editor.commit();
	}

	public Long getMiniuOrderWlList() {
		return mSharedPreferences.getLong(MINIU_ORDER_WL_LIST_LAST_REFRESH_TIME, -1);
	}

	// 保存当前客户端信息
	public void saveCurrentClientInfo(User user) {
		// Same Gson path as saveCurrentUserInfo but under its own key, so clearUserInfo leaves
		// this value stored.
		Gson gson = new Gson();
		String json = gson.toJson(user);
		editor.putString(CURRENT_CLIENT_INFO, json);
		editor.commit();
	}

	public User getCurrentClientInfo() {
		String json = mSharedPreferences.getString(CURRENT_CLIENT_INFO, null);
		User user = null;
		if (json != null) {
			Gson gson = new Gson();
			user = gson.fromJson(json, User.class);
		}
		return user;
	}

	// 环信用户名和密码，null 时清除
	public void setChatUserName(String userName) {
		editor.putString(CHAT_USER_NAME, userName);
		editor.commit();
	}

	public String getChatUserName() {
		// Null when none was saved or after a null was stored.
		return mSharedPreferences.getString(CHAT_USER_NAME, null);
	}

	public void setChatPassword(String password) {
		editor.putString(CHAT_PASSWORD, password);
		editor.commit();
	}

	public String getChatPassword() {
		return mSharedPreferences.getString(CHAT_PASSWORD, null);
	}
}
