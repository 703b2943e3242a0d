// Stand-in for the Easemob chat SDK: a chat server in this process's memory (accounts, conversations, messages); a message to the account logged in here is broadcast to the app. The logged-in account is kept in the app's storage, so that a new start logs it in again, as the SDK does.
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.easemob.EMCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {

	private static final String NEW_MESSAGE_ACTION = "easemob.newmsg";
	private static final String ACK_MESSAGE_ACTION = "easemob.ackmsg";
	private static final String CMD_MESSAGE_ACTION = "easemob.cmdmsg";

	private static EMChatManager instance = new EMChatManager();

	Context context;
	boolean appInited = false;

	/**
	 * Each account's conversations, by the other account's name.
	 */
	private Map<String, Map<String, EMConversation>> accounts = new HashMap<String, Map<String, EMConversation>>();
	/**
	 * Every message sent, by id.
	 */
	private Map<String, EMMessage> messages = new HashMap<String, EMMessage>();
	String currentUser;

	public static EMChatManager getInstance() {
		return instance;
	}

	/**
	 * Logs the account in, creating it if it is new; the password is not checked. The callback is
	 * called on the calling thread.
	 */
	public void login(String username, String password, EMCallBack callback) {
		if (TextUtils.isEmpty(username)) {
			callback.onError(-1, "user name is empty");
			return;
		}
		if (!accounts.containsKey(username)) {
			accounts.put(username, new HashMap<String, EMConversation>());
		}
		currentUser = username;
		saved().edit().putString("user", username).commit();
		callback.onSuccess();
	}

	public void logout() {
		currentUser = null;
		saved().edit().remove("user").commit();
	}

	/**
	 * Where the logged-in account is kept between starts.
	 */
	SharedPreferences saved() {
		return context.getSharedPreferences("easemob.chat", Context.MODE_PRIVATE);
	}

	/**
	 * The accounts that the logged-in one has a conversation with.
	 */
	public List<String> getContactUserNames() {
		return new ArrayList<String>(accounts.get(currentUser).keySet());
	}

	public String getNewMessageBroadcastAction() {
		return NEW_MESSAGE_ACTION;
	}

	public String getAckMessageBroadcastAction() {
		return ACK_MESSAGE_ACTION;
	}

	public String getCmdMessageBroadcastAction() {
		return CMD_MESSAGE_ACTION;
	}

	/**
	 * The real SDK clears its own notifications here; this one makes none.
	 */
	public void activityResumed() {
	}

	public EMMessage getMessage(String msgId) {
		return messages.get(msgId);
	}

	/**
	 * The logged-in account's conversation with the given one, made if there is none yet.
	 */
	public EMConversation getConversation(String username) {
		return getConversation(currentUser, username);
	}

	/**
	 * Sends a message from the logged-in account to the message's receipt.
	 */
	public void sendMessage(EMMessage message, EMCallBack callback) {
		if (currentUser == null) {
			callback.onError(-1, "not logged in");
			return;
		}
		message.from = currentUser;
		deliver(message);
		callback.onSuccess();
	}

	/**
	 * For tests and the start command: the message's sender (setFrom) sends it to the logged-in
	 * account.
	 */
	public void receiveMessage(EMMessage message) {
		message.to = currentUser;
		deliver(message);
	}

	/**
	 * For tests: the receipt has read a message that the logged-in account sent; the app is told.
	 */
	public void ackMessage(EMMessage message) {
		if (context != null && appInited) {
			Intent intent = new Intent(ACK_MESSAGE_ACTION);
			intent.putExtra("msgid", message.msgId);
			intent.putExtra("from", message.to);
			context.sendOrderedBroadcast(intent, null);
		}
	}

	private EMConversation getConversation(String owner, String username) {
		Map<String, EMConversation> conversations = accounts.get(owner);
		if (conversations == null) {
			conversations = new HashMap<String, EMConversation>();
			accounts.put(owner, conversations);
		}
		EMConversation conversation = conversations.get(username);
		if (conversation == null) {
			conversation = new EMConversation();
			conversations.put(username, conversation);
		}
		return conversation;
	}

	/**
	 * A text message goes into the sender's conversation with the receiver and the receiver's with
	 * the sender; a command message is kept by id only. When the receiver is logged in here, the app
	 * is told.
	 */
	private void deliver(EMMessage message) {
		messages.put(message.msgId, message);
		if (message.type != EMMessage.Type.CMD) {
			getConversation(message.from, message.to).addMessage(message);
			getConversation(message.to, message.from).addMessage(message);
		}
		if (message.to.equals(currentUser) && context != null && appInited) {
			if (message.type == EMMessage.Type.CMD) {
				Intent intent = new Intent(CMD_MESSAGE_ACTION);
				intent.putExtra("msgid", message.msgId);
				intent.putExtra("message", message);
				context.sendOrderedBroadcast(intent, null);
			} else {
				Intent intent = new Intent(NEW_MESSAGE_ACTION);
				intent.putExtra("msgid", message.msgId);
				intent.putExtra("from", message.from);
				context.sendOrderedBroadcast(intent, null);
			}
		}
	}
}
