// Stand-in for the Easemob chat SDK: the messages between the logged-in account and one other, in memory.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

	private List<EMMessage> messages = new ArrayList<EMMessage>();

	void addMessage(EMMessage message) {
		messages.add(message);
	}

	public EMMessage getMessage(String msgId) {
		for (EMMessage message : messages) {
			if (message.getMsgId().equals(msgId)) {
				return message;
			}
		}
		return null;
	}

	public List<EMMessage> getAllMessages() {
		return messages;
	}
}
