package org.solsavia.miniu.model;

/**
 * One logistics event of an order; createTime is in milliseconds.
 */
public class WlInfo
{
	private long createTime;
	private String content;
	
	public long getCreateTime()
	{
		return createTime;
	}
	public String getContent()
	{
		return content;
	}
}
