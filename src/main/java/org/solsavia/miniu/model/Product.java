/*
 * A serializable holder for one goods item and the data shown with it. It carries the price,
 * description, place, images and tags, plus social counters for comments, likes, praise,
 * complaints and shares, and 0/1 display flags. It also holds the linked objects: the creating
 * user, the comment list and the current user's default address. Every member is a plain field
 * with a getter and setter, with no validation or derivation, so related fields are not kept in
 * step. For example, goodsImagesCount, goodsImages, images and firstImageUrl are each set
 * independently.
 */
package org.solsavia.miniu.model;

import java.io.Serializable;
import java.util.List;

public class Product implements Serializable
{
	/**
	 * Serializable is needed for every linked type too. User, Comments and PostAddress must also
	 * be serializable, or serializing a populated Product fails.
	 */
	private static final long serialVersionUID = 1000L;
	
	private int goodsId;
	private String price; //价格,关联字段（被隐藏展示出来的)
	private String depictRemark; //描述,关联字段（被隐藏展示出来的)
	private String position; //地点,关联字段（被隐藏展示出来的)
	/**
	 * The flag fields use int rather than boolean, so any value other than 0 or 1 is stored as
	 * given. Callers should compare against 1 rather than treat nonzero as true.
	 */
	private int isShowPrice; //是否显示价格 0:否， 1:是
	private long commentsCount; //评论总数
	private long likesCount; //点赞总数
	private int isMyLike; //  是否已经关注: 0: 否， 1: 是
	private long complaintsCount; //投诉总数
	private long weiboSharesCount; //微博分享数
	private long weixinSharesCount; //微信好友分享数
	private long commendPoints; //总点赞分值
	/**
	 * Only the two status values in the comment are described; other values are accepted
	 * unchanged.
	 */
	private int status; //0：状态正常  -4: 被隐藏 
	private int createUserId; //创建用户ID
	/**
	 * createTime is a long with no unit conversion here, so it keeps whatever unit the source
	 * supplied.
	 */
	private long createTime; //创建时间
	private int goodsImagesCount; //图片总数
	/**
	 * This is a single string, not a list. The sample shows one entry whose parts are joined by
	 * double underscores, but no code here splits it into images.
	 */
	private String goodsImages; //"1__http://cdn.example/image_50.png__1280__722"
	/**
	 * The array is stored and returned by reference, not copied. Editing the array a caller passed
	 * in, or one it got back, changes this product's images.
	 */
	private String[] images; //图片列表,关联字段
	private String  goodsTags; //标签
	private User userInfo; //用户信息,关联字段
	/**
	 * The list reference is kept as given and may be null when comments were not loaded.
	 */
	private List<Comments> commentsList; //评论列表,关联字段
	private int isSysRecommend; //是否是系统推荐 0: 否， 1: 是
	/**
	 * Held separately and never derived from images, so it can disagree with images[0].
	 */
	private String firstImageUrl; //列表中的第一张图片的URL
	
	/**
	 * Populated only when the current user's default address was attached; otherwise null.
	 */
	private PostAddress curUserAddress; //我的默认地址,关联字段
	private int isShowBuyBtn; //是否显示购买按钮 0:否， 1:是
	private int isShowImgDLBtn; //是否显示图片下载按钮 0:否， 1:是
	private int isMyPraise; //  是否点过赞: 0: 否， 1: 是
	private long praiseCount; //被点赞总数
	private int isImgWatermark; // 是否是图片水印 0:否，1:是
	
	public int getGoodsId()
	{
		return goodsId;
	}
	public void setGoodsId(int goodsId)
	{
		this.goodsId = goodsId;
	}
	public String getPrice()
	{
		return price;
	}
	public void setPrice(String price)
	{
		this.price = price;
	}
	public String getDepictRemark()
	{
		return depictRemark;
	}
	public void setDepictRemark(String depictRemark)
	{
		this.depictRemark = depictRemark;
	}
	public String getPosition()
	{
		return position;
	}
	public void setPosition(String position)
	{
		this.position = position;
	}
	public int getIsShowPrice()
	{
		return isShowPrice;
	}
	public void setIsShowPrice(int isShowPrice)
	{
		this.isShowPrice = isShowPrice;
	}
	public long getCommentsCount()
	{
		return commentsCount;
	}
	public void setCommentsCount(long commentsCount)
	{
		this.commentsCount = commentsCount;
	}
	public long getLikesCount()
	{
		return likesCount;
	}
	public void setLikesCount(long likesCount)
	{
		this.likesCount = likesCount;
	}
	public int getIsMyLike()
	{
		return isMyLike;
	}
	public void setIsMyLike(int isMyLike)
	{
		this.isMyLike = isMyLike;
	}
	public long getComplaintsCount()
	{
		return complaintsCount;
	}
	public void setComplaintsCount(long complaintsCount)
	{
		this.complaintsCount = complaintsCount;
	}
	public long getWeiboSharesCount()
	{
		return weiboSharesCount;
	}
	public void setWeiboSharesCount(long weiboSharesCount)
	{
		this.weiboSharesCount = weiboSharesCount;
	}
	public long getWeixinSharesCount()
	{
		return weixinSharesCount;
	}
	public void setWeixinSharesCount(long weixinSharesCount)
	{
		this.weixinSharesCount = weixinSharesCount;
	}
	public long getCommendPoints()
	{
		return commendPoints;
	}
	public void setCommendPoints(long commendPoints)
	{
		this.commendPoints = commendPoints;
	}
	public int getStatus()
	{
		return status;
	}
	public void setStatus(int status)
	{
		this.status = status;
	}
	public int getCreateUserId()
	{
		return createUserId;
	}
	public void setCreateUserId(int createUserId)
	{
		this.createUserId = createUserId;
	}
	public long getCreateTime()
	{
		return createTime;
	}
	public void setCreateTime(long createTime)
	{
		this.createTime = createTime;
	}
	public int getGoodsImagesCount()
	{
		return goodsImagesCount;
	}
	public void setGoodsImagesCount(int goodsImagesCount)
	{
		this.goodsImagesCount = goodsImagesCount;
	}
	public String getGoodsImages()
	{
		return goodsImages;
	}
	public void setGoodsImages(String goodsImages)
	{
		this.goodsImages = goodsImages;
	}
	public String[] getImages()
	{
		return images;
	}
	public void setImages(String[] images)
	{
		this.images = images;
	}
	public String getGoodsTags()
	{
		return goodsTags;
	}
	public void setGoodsTags(String goodsTags)
	{
		this.goodsTags = goodsTags;
	}
	public User getUserInfo()
	{
		return userInfo;
	}
	public void setUserInfo(User userInfo)
	{
		this.userInfo = userInfo;
	}
	public List<Comments> getCommentsList()
	{
		return commentsList;
	}
	public void setCommentsList(List<Comments> commentsList)
	{
		this.commentsList = commentsList;
	}
	public int getIsSysRecommend()
	{
		return isSysRecommend;
	}
	public void setIsSysRecommend(int isSysRecommend)
	{
		this.isSysRecommend = isSysRecommend;
	}
	public String getFirstImageUrl()
	{
		return firstImageUrl;
	}
	public void setFirstImageUrl(String firstImageUrl)
	{
		this.firstImageUrl = firstImageUrl;
	}
	public PostAddress getCurUserAddress()
	{
		return curUserAddress;
	}
	public void setCurUserAddress(PostAddress curUserAddress)
	{
		this.curUserAddress = curUserAddress;
	}
	/**
	 * The matching setter for this flag sits further down, after the download-button accessors.
	 */
	public int getIsShowBuyBtn()
	{
		return isShowBuyBtn;
	}
	public int getIsMyPraise()
	{
		return isMyPraise;
	}
	public void setIsMyPraise(int isMyPraise)
	{
		this.isMyPraise = isMyPraise;
	}
	public long getPraiseCount()
	{
		return praiseCount;
	}
	public void setPraiseCount(long praiseCount)
	{
		this.praiseCount = praiseCount;
	}
	public int getIsShowImgDLBtn()
	{
		return isShowImgDLBtn;
	}
	public void setIsShowImgDLBtn(int isShowImgDLBtn)
	{
		this.isShowImgDLBtn = isShowImgDLBtn;
	}
	public void setIsShowBuyBtn(int isShowBuyBtn)
	{
		this.isShowBuyBtn = isShowBuyBtn;
	}
	/**
	 * Same 0/1 convention as the other display flags.
	 */
	public int getIsImgWatermark() {
		return isImgWatermark;
	}
	public void setIsImgWatermark(int isImgWatermark) {
		this.isImgWatermark = isImgWatermark;
	}
	
}
