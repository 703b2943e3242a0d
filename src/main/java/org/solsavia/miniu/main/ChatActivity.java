package org.solsavia.miniu.main;

public class ChatActivity extends DldqActivity {

	public static ChatActivity activityInstance;

	private String toChatUsername;

	public String getToChatUsername() {
		return toChatUsername;
	}
}
