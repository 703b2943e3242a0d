// Stand-in for the Easemob chat SDK: the body of a command message, which names an action.
package com.easemob.chat;

public class CmdMessageBody extends MessageBody {

	public String action;

	public CmdMessageBody(String action) {
		this.action = action;
	}
}
