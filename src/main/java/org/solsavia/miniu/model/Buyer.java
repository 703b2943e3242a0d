/*
 * Holds one buyer channel's id, name and users as the server sends them, through getters only.
 */
package org.solsavia.miniu.model;

import java.util.List;

/**
 * A buyer channel with its buyers.
 */
public class Buyer
{
	private int channelId;
	private String channelName;
	private List<User> userList;
	
	public int getChannelId()
	{
		return channelId;
	}
	public String getChannelName()
	{
		return channelName;
	}
	public List<User> getUserList()
	{
		return userList;
	}
}
