package org.solsavia.miniu.model;

/**
 * A chat contact. header is the index letter of the contact list.
 */
public class HxUser
{
	private String username;
	private String nick;
	private String header;
	
	public String getUsername()
	{
		return username;
	}
	public void setUsername(String username)
	{
		this.username = username;
	}
	public String getNick()
	{
		return nick;
	}
	public String getHeader()
	{
		return header;
	}
	public void setHeader(String header)
	{
		this.header = header;
	}
}
