/*
 * Read-only view of one order: goods summary, amounts, delivery details, the applying user, the
 * buyer and the logistics events. The class defines only getters, so nothing in it changes a field
 * once the object exists.
 */
package org.solsavia.miniu.model;

import java.util.List;

/**
 * One order. Times are in milliseconds; applyUserId is the user who applied, buyerUserId the buyer
 * asked to buy.
 */
public class Order
{
	private String orderNo;
	/**
	 * DldqUtils.getOrderStatus turns 0 to 5 into text and returns null for any other value.
	 */
	private int orderStatus;
	private int goodsId;
	private String firstImageUrl;
	private String depictRemark;
	/**
	 * price is text while the totals below are doubles; parse it before comparing it with them.
	 */
	private String price;
	private int orderNum;
	private String leaveMsg;
	private long createTime;
	private long applyTimeStamp;
	/**
	 * Doubles carry binary rounding, so format them, e.g. with DecimalFormat("0.00"), before
	 * display or equality checks.
	 */
	private double totalAmount;
	private double totalBailAmount;
	private double totalBalanceAmount;
	private String consignee;
	private String phone;
	private String address;
	private int applyUserId;
	private String applyAvatar;
	private String applyNickName;
	private int buyerUserId;
	private String buyerAvatar;
	private String buyerNickName;
	/**
	 * Each WlInfo has its own millisecond time and text; the field stays null until it is set, so
	 * check it before iterating.
	 */
	private List<WlInfo> logisticsList;
	
	public String getOrderNo()
	{
		return orderNo;
	}
	public int getOrderStatus()
	{
		return orderStatus;
	}
	public int getGoodsId()
	{
		return goodsId;
	}
	public String getFirstImageUrl()
	{
		return firstImageUrl;
	}
	public String getDepictRemark()
	{
		return depictRemark;
	}
	public String getPrice()
	{
		return price;
	}
	public int getOrderNum()
	{
		return orderNum;
	}
	public String getLeaveMsg()
	{
		return leaveMsg;
	}
	public long getCreateTime()
	{
		return createTime;
	}
	public long getApplyTimeStamp()
	{
		return applyTimeStamp;
	}
	public double getTotalAmount()
	{
		return totalAmount;
	}
	public double getTotalBailAmount()
	{
		return totalBailAmount;
	}
	public double getTotalBalanceAmount()
	{
		return totalBalanceAmount;
	}
	public String getConsignee()
	{
		return consignee;
	}
	public String getPhone()
	{
		return phone;
	}
	public String getAddress()
	{
		return address;
	}
	public int getApplyUserId()
	{
		return applyUserId;
	}
	public String getApplyAvatar()
	{
		return applyAvatar;
	}
	public String getApplyNickName()
	{
		return applyNickName;
	}
	public int getBuyerUserId()
	{
		return buyerUserId;
	}
	public String getBuyerAvatar()
	{
		return buyerAvatar;
	}
	public String getBuyerNickName()
	{
		return buyerNickName;
	}
	public List<WlInfo> getLogisticsList()
	{
		return logisticsList;
	}
}
