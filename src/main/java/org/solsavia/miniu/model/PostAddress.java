/*
 * Holds one address with getters only, so its id, name, phone and text are filled directly, as
 * when a serialized copy is read back.
 */
package org.solsavia.miniu.model;

import java.io.Serializable;

/**
 * A postal address of the user.
 */
public class PostAddress implements Serializable
{
	private static final long serialVersionUID = 1002L;
	
	private long id;
	private String realName;
	private String phone;
	private String address;
	
	public long getId()
	{
		return id;
	}
	public String getRealName()
	{
		return realName;
	}
	public String getPhone()
	{
		return phone;
	}
	public String getAddress()
	{
		return address;
	}
}
