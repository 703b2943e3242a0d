/*
 * Holds one comment with getters only and no setters, so its fields are filled directly, for
 * instance when a serialized copy is read back.
 */
package org.solsavia.miniu.model;

import java.io.Serializable;

/**
 * A comment on a goods. status 1 is a comment on the goods, 2 a reply to toUserId.
 */
public class Comments implements Serializable
{
	/**
	 * Changing this value makes comments serialized under the old value fail to read back, with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1004L;
	
	private int fromUserId;
	private String fromUserNickName;
	private String fromUserAvatar;
	private int fromUserRoleType;
	private int toUserId;
	private String toUserNickName;
	private int status;
	private String content;
	private long createTime;
	
	public int getFromUserId()
	{
		return fromUserId;
	}
	public String getFromUserNickName()
	{
		return fromUserNickName;
	}
	public String getFromUserAvatar()
	{
		return fromUserAvatar;
	}
	public int getFromUserRoleType()
	{
		return fromUserRoleType;
	}
	public int getToUserId()
	{
		return toUserId;
	}
	public String getToUserNickName()
	{
		return toUserNickName;
	}
	public int getStatus()
	{
		return status;
	}
	public String getContent()
	{
		return content;
	}
	public long getCreateTime()
	{
		return createTime;
	}
}
