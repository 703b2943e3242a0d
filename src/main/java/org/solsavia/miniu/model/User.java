/*
 * Holds one user's profile and session data. Being Serializable, the logged-in client can be
 * passed whole as the "userInfo" Intent extra by DldqUtils.startChatWithMiniu. hxPwd,
 * serviceHxUId, starPoint, markCount and confirmStatus have only getters. The fields from sendId
 * to honorRank have only setters, so their values are written in but never read back through this
 * class.
 */
package org.solsavia.miniu.model;

import java.io.Serializable;

/**
 * A user as the server sends it. roleType is 1 for an ordinary user, 2 for a buyer and 3 for a
 * verified buyer; the follow and fans counts are numeric Strings.
 */
public class User implements Serializable
{
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1001L;
	
	/**
	 * userId is text here, while Order keeps user ids as int; convert with Integer.parseInt before
	 * comparing them.
	 */
	private String userId;
	/**
	 * DldqUtils.startChatWithMiniu sends the current client's value of this field as the "userId"
	 * extra, so it must be set before that call.
	 */
	private String hxUId;
	/**
	 * hxPwd can be read but not set through this class, so it keeps the value the object was built
	 * with.
	 */
	private String hxPwd;
	private String serviceHxUId;
	/**
	 * A setter exists, so a new key can be stored on the existing object without rebuilding it.
	 */
	private String sessionKey;
	private String nickName;
	private String avatar;
	/**
	 * UpgradeToVBuyeMainActivity returns 3 from getRoleType, the same code as here.
	 */
	private int roleType;
	private String area;
	private String signature;
	private int followStatus;
	/**
	 * Both counts are text; to show a count plus one, parse with Integer.parseInt, which throws
	 * NumberFormatException on empty or non-numeric text.
	 */
	private String followCount;
	private String fansCount;
	private String userCode;
	private String phone;
	private String realName;
	private String email;
	private String weixinAccount;
	private String weiboXL;
	private String taobao;
	/**
	 * DldqUtils.getPointPicture maps 1 to 5 to their own drawables and any other value, including
	 * 0, to star_0.
	 */
	private int starPoint;
	private int markCount;
	private int confirmStatus;
	private String sendId;
	private String modifyTimes;
	private String password;
	private String payPassword;
	private String sex;
	private String borndate;
	private String postalAddress;
	private String buyerType;
	private String countryCode;
	private String countryName;
	private String cityName;
	private String randomNum;
	/**
	 * Text rather than the millisecond long used by the other models, so convert it before passing
	 * it to DldqUtils.getTimeFormat.
	 */
	private String registerTime;
	private String complaintsCount;
	private String honorRank;
	private int isShowImgDLBtn; // others may one-key download my goods' pictures: 0 no, 1 yes
	
	public String getUserId()
	{
		return userId;
	}
	public void setUserId(String userId)
	{
		this.userId = userId;
	}
	public String getHxUId()
	{
		return hxUId;
	}
	public void setHxUId(String hxUId)
	{
		this.hxUId = hxUId;
	}
	public String getHxPwd()
	{
		return hxPwd;
	}
	public String getServiceHxUId()
	{
		return serviceHxUId;
	}
	public String getSessionKey()
	{
		return sessionKey;
	}
	public void setSessionKey(String sessionKey)
	{
		this.sessionKey = sessionKey;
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
	public int getRoleType()
	{
		return roleType;
	}
	public void setRoleType(int roleType)
	{
		this.roleType = roleType;
	}
	public String getArea()
	{
		return area;
	}
	public void setArea(String area)
	{
		this.area = area;
	}
	public String getSignature()
	{
		return signature;
	}
	public void setSignature(String signature)
	{
		this.signature = signature;
	}
	public int getFollowStatus()
	{
		return followStatus;
	}
	public void setFollowStatus(int followStatus)
	{
		this.followStatus = followStatus;
	}
	public String getFollowCount()
	{
		return followCount;
	}
	public void setFollowCount(String followCount)
	{
		this.followCount = followCount;
	}
	public String getFansCount()
	{
		return fansCount;
	}
	public void setFansCount(String fansCount)
	{
		this.fansCount = fansCount;
	}
	public String getUserCode()
	{
		return userCode;
	}
	public void setUserCode(String userCode)
	{
		this.userCode = userCode;
	}
	public String getPhone()
	{
		return phone;
	}
	public void setPhone(String phone)
	{
		this.phone = phone;
	}
	public String getRealName()
	{
		return realName;
	}
	public void setRealName(String realName)
	{
		this.realName = realName;
	}
	public String getEmail()
	{
		return email;
	}
	public void setEmail(String email)
	{
		this.email = email;
	}
	public String getWeixinAccount()
	{
		return weixinAccount;
	}
	public void setWeixinAccount(String weixinAccount)
	{
		this.weixinAccount = weixinAccount;
	}
	public String getWeiboXL()
	{
		return weiboXL;
	}
	public void setWeiboXL(String weiboXL)
	{
		this.weiboXL = weiboXL;
	}
	public String getTaobao()
	{
		return taobao;
	}
	public void setTaobao(String taobao)
	{
		this.taobao = taobao;
	}
	public int getStarPoint()
	{
		return starPoint;
	}
	public int getMarkCount()
	{
		return markCount;
	}
	public int getConfirmStatus()
	{
		return confirmStatus;
	}
	public void setSendId(String sendId)
	{
		this.sendId = sendId;
	}
	public void setModifyTimes(String modifyTimes)
	{
		this.modifyTimes = modifyTimes;
	}
	public void setPassword(String password)
	{
		this.password = password;
	}
	public void setPayPassword(String payPassword)
	{
		this.payPassword = payPassword;
	}
	public void setSex(String sex)
	{
		this.sex = sex;
	}
	public void setBorndate(String borndate)
	{
		this.borndate = borndate;
	}
	public void setPostalAddress(String postalAddress)
	{
		this.postalAddress = postalAddress;
	}
	public void setBuyerType(String buyerType)
	{
		this.buyerType = buyerType;
	}
	public void setCountryCode(String countryCode)
	{
		this.countryCode = countryCode;
	}
	public void setCountryName(String countryName)
	{
		this.countryName = countryName;
	}
	public void setCityName(String cityName)
	{
		this.cityName = cityName;
	}
	public void setRandomNum(String randomNum)
	{
		this.randomNum = randomNum;
	}
	public void setRegisterTime(String registerTime)
	{
		this.registerTime = registerTime;
	}
	public void setComplaintsCount(String complaintsCount)
	{
		this.complaintsCount = complaintsCount;
	}
	public void setHonorRank(String honorRank)
	{
		this.honorRank = honorRank;
	}
	public int getIsShowImgDLBtn()
	{
		return isShowImgDLBtn;
	}
	/**
	 * The setter accepts any int, but the field comment defines only 0 and 1.
	 */
	public void setIsShowImgDLBtn(int isShowImgDLBtn)
	{
		this.isShowImgDLBtn = isShowImgDLBtn;
	}
}
