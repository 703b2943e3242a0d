// Stand-in for the Easemob chat SDK: the entry that gives the chat the app's context and says when the app listens.
package com.easemob.chat;

import android.content.Context;

public class EMChat {

	private static EMChat instance = new EMChat();

	public static EMChat getInstance() {
		return instance;
	}

	/**
	 * Keeps the application context, to which the chat sends its broadcasts.
	 */
	public void init(Context context) {
		EMChatManager.getInstance().context = context.getApplicationContext();
	}

	/**
	 * The app has registered its receivers: broadcasts go out from now on.
	 */
	public void setAppInited() {
		EMChatManager.getInstance().appInited = true;
	}
}
