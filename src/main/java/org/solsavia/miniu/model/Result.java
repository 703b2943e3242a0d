package org.solsavia.miniu.model;

/**
 * A parsed server reply. data holds the reply's data as JSON text, or a plain string as sent.
 */
public class Result
{
	private boolean success;
	private String message;
	private String data;
	
	public boolean isSuccess()
	{
		return success;
	}
	public void setSuccess(boolean success)
	{
		this.success = success;
	}
	public String getMessage()
	{
		return message;
	}
	public void setMessage(String message)
	{
		this.message = message;
	}
	public String getData()
	{
		return data;
	}
	public void setData(String data)
	{
		this.data = data;
	}
}
