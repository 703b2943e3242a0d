// Stand-in for the Easemob chat SDK: the entry that gives the chat the app's context, logs in again the account of the last run, and says when the app listens.
package com.easemob.chat;

import android.content.Context;

public class EMChat {

	private static EMChat instance = new EMChat();

	public static EMChat getInstance() {
		return instance;
	}

	/**
	 * Keeps the application context, to which the chat sends its broadcasts, and logs in again the
	 * account that was logged in when the app last ran; the app is not listening yet.
	 */
	public void init(Context context) {
		EMChatManager manager = EMChatManager.getInstance();
		manager.context = context.getApplicationContext();
		manager.currentUser = manager.saved().getString("user", null);
		manager.appInited = false;
	}

	/**
	 * The app has registered its receivers: broadcasts go out from now on.
	 */
	public void setAppInited() {
		EMChatManager.getInstance().appInited = true;
	}
}
