/*
 * A serializable holder for one user's order counts, split by order state. The JSON sample below
 * shows the response it mirrors: a user id plus one count per state. Values are only stored and
 * returned; nothing here parses, sums or checks them, so the total and the per-state counts are
 * not kept consistent by this class.
 */
package org.solsavia.miniu.model;

import java.io.Serializable;

public class OrdersModel implements Serializable
{
	/**
	 * A fixed serial version lets serialized instances be read back as long as the field set stays
	 * compatible.
	 */
	private static final long serialVersionUID = -144464646464L;

	//{"isSuccess":"true","userId":28,"orderCount":0,"noConfirmCount":0,"partPaidCount":0,"noPaidCount":0,"noSendCount":0,
	//"hasSentCount":0,"finishedCount":0,"noRefundCount":0,"hasRefundCount":0,"closedCount":0}
	
	private int userId;
	/**
	 * The counts are held as strings even though the sample carries numbers. Callers must parse
	 * them before doing arithmetic, and each one is null until its setter runs.
	 */
	private String orderCount; //全部订单
	private String noConfirmCount; //未确认
	private String partPaidCount; //部分付款
	private String noPaidCount; //未付款
	private String noSendCount; //未发货
	private String hasSentCount; //已发货
	private String finishedCount; //已完成
	private String noRefundCount; //未退款
	private String hasRefundCount; //已退款
	private String closedCount; //已关闭
	
	
	
	/**
	 * userId is a primitive, so it reads 0 rather than null when it was never set.
	 */
	public int getUserId()
	{
		return userId;
	}
	public void setUserId(int userId)
	{
		this.userId = userId;
	}
	
	
	public String getOrderCount()
	{
		return orderCount;
	}
	public void setOrderCount(String orderCount)
	{
		this.orderCount = orderCount;
	} 
	public String getNoConfirmCount()
	{
		return noConfirmCount;
	}
	public void setNoConfirmCount(String noConfirmCount)
	{
		this.noConfirmCount = noConfirmCount;
	}
	public String getPartPaidCount()
	{
		return partPaidCount;
	}
	public void setPartPaidCount(String partPaidCount)
	{
		this.partPaidCount = partPaidCount;
	}
	public String getNoPaidCount()
	{
		return noPaidCount;
	}
	public void setNoPaidCount(String noPaidCount)
	{
		this.noPaidCount = noPaidCount;
	}
	public String getNoSendCount()
	{
		return noSendCount;
	}
	public void setNoSendCount(String noSendCount)
	{
		this.noSendCount = noSendCount;
	}
	public String getHasSentCount()
	{
		return hasSentCount;
	}
	public void setHasSentCount(String hasSentCount)
	{
		this.hasSentCount = hasSentCount;
	}
	public String getFinishedCount()
	{
		return finishedCount;
	}
	public void setFinishedCount(String finishedCount)
	{
		this.finishedCount = finishedCount;
	}
	public String getNoRefundCount()
	{
		return noRefundCount;
	}
	public void setNoRefundCount(String noRefundCount)
	{
		this.noRefundCount = noRefundCount;
	}
	public String getHasRefundCount()
	{
		return hasRefundCount;
	}
	public void setHasRefundCount(String hasRefundCount)
	{
		this.hasRefundCount = hasRefundCount;
	}
	public String getClosedCount()
	{
		return closedCount;
	}
	public void setClosedCount(String closedCount)
	{
		this.closedCount = closedCount;
	}
}
