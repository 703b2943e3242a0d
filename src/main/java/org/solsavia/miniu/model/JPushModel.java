/*
 * Holds the fields of one push message, each with a getter and a setter. Being Serializable, it
 * can be passed whole in an Intent extra. Every field except timeStamp is a String, so ids and
 * counts are kept as text.
 */
package org.solsavia.miniu.model;

import java.io.Serializable;

/**
 * A push message. type is a numeric String (101 follow, 102 comment, 103/104 like, ...);
 * timeStamp is in milliseconds.
 */
public class JPushModel implements Serializable
{
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1003L;
	
	private String currentUserId;
	/**
	 * Compare type as text, e.g. "101".equals(type), not with == or as a number.
	 */
	private String type;
	private String nickName;
	private String avatar;
	private String fromUserId;
	private String content;
	private String goodsId;
	private String goodsImg;
	/**
	 * A count kept as text: parse it before arithmetic, expecting NumberFormatException on
	 * non-numeric text.
	 */
	private String goodsImgNum;
	private String orderNo;
	/**
	 * Milliseconds, the unit of System.currentTimeMillis, so it can go straight to
	 * DldqUtils.getTimeFormat or timeStampToString.
	 */
	private long timeStamp;
	
	public String getCurrentUserId()
	{
		return currentUserId;
	}
	public void setCurrentUserId(String currentUserId)
	{
		this.currentUserId = currentUserId;
	}
	public String getType()
	{
		return type;
	}
	public void setType(String type)
	{
		this.type = type;
	}
	public String getNickName()
	{
		return nickName;
	}
	public void setNickName(String nickName)
	{
		this.nickName = nickName;
	}
	public String getAvatar()
	{
		return avatar;
	}
	public void setAvatar(String avatar)
	{
		this.avatar = avatar;
	}
	public String getFromUserId()
	{
		return fromUserId;
	}
	public void setFromUserId(String fromUserId)
	{
		this.fromUserId = fromUserId;
	}
	public String getContent()
	{
		return content;
	}
	public void setContent(String content)
	{
		this.content = content;
	}
	public String getGoodsId()
	{
		return goodsId;
	}
	public void setGoodsId(String goodsId)
	{
		this.goodsId = goodsId;
	}
	public String getGoodsImg()
	{
		return goodsImg;
	}
	public void setGoodsImg(String goodsImg)
	{
		this.goodsImg = goodsImg;
	}
	public String getGoodsImgNum()
	{
		return goodsImgNum;
	}
	public void setGoodsImgNum(String goodsImgNum)
	{
		this.goodsImgNum = goodsImgNum;
	}
	public String getOrderNo()
	{
		return orderNo;
	}
	public void setOrderNo(String orderNo)
	{
		this.orderNo = orderNo;
	}
	public long getTimeStamp()
	{
		return timeStamp;
	}
	public void setTimeStamp(long timeStamp)
	{
		this.timeStamp = timeStamp;
	}
}
