/*
 * Starts the image loader, push and chat SDKs when the process starts and holds app-wide session
 * state. The signed-in user, the service client, the contact map and the qiniuToken string live in
 * fields. The chat name and password are read and written through PreferenceUtils. logout() ends
 * the chat session and drops the user state.
 */
package org.solsavia.miniu.main;

import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Map;

import org.solsavia.miniu.model.HxUser;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.util.PreferenceUtils;

/**
 * Holds the signed-in user, the customer-service client and the chat login for the whole app.
 */
public class MiniuApplication extends Application {

	public static Context applicationContext;

	/**
	 * Set in onCreate, which runs before any Activity, so getInstance() returns null only to code
	 * running before that.
	 */
	private static MiniuApplication instance;

	// 当前登录用户
	private User user;
	// 小U客服
	private User client;
	private Map<String, HxUser> contactList;
	private String qiniuToken;

	@Override
	public void onCreate() {
		super.onCreate();
		applicationContext = this;
		instance = this;
		// Each SDK is initialised here once per process, before any screen can call into it.
		ImageLoader.getInstance().init(
				ImageLoaderConfiguration.createDefault(this));
		JPushInterface.init(this);
		EMChat.getInstance().init(this);
	}

	public static MiniuApplication getInstance() {
		return instance;
	}

	public User getLoginUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public User getClient() {
		return client;
	}

	public void setClient(User client) {
		this.client = client;
	}

	// 环信用户名和密码，聊天登录成功后才有值；和用户一样存在 preferences 中，重新启动后仍在
	public String getUserName() {
		return PreferenceUtils.getInstance(this).getChatUserName();
	}

	public void setUserName(String userName) {
		PreferenceUtils.getInstance(this).setChatUserName(userName);
	}

	public String getPassword() {
		return PreferenceUtils.getInstance(this).getChatPassword();
	}

	public void setPassword(String password) {
		PreferenceUtils.getInstance(this).setChatPassword(password);
	}

	public void setContactList(Map<String, HxUser> contactList) {
		this.contactList = contactList;
	}

	public void setQiniuToken(String qiniuToken) {
		this.qiniuToken = qiniuToken;
	}

	/**
	 * 退出登录：清除当前用户和聊天登录
	 */
	public void logout() {
		// The chat session is ended before the local user data is cleared.
		EMChatManager.getInstance().logout();
		PreferenceUtils.getInstance(this).clearUserInfo();
		user = null;
		setUserName(null);
		setPassword(null);
		// The service client and qiniuToken are left as they were.
		contactList = null;
	}
}
