/*
 * One released goods in a list: id, millisecond creation time, first image, description and image
 * count. It has getters only, so an entry is read and never edited in place.
 */
package org.solsavia.miniu.model;

/**
 * A released goods in a list; createTime is in milliseconds.
 */
public class ProductItem
{
	private int goodsId;
	private long createTime;
	private String firstImageUrl;
	private String depictRemark;
	private int goodsImagesCount;
	
	public int getGoodsId()
	{
		return goodsId;
	}
	public long getCreateTime()
	{
		return createTime;
	}
	public String getFirstImageUrl()
	{
		return firstImageUrl;
	}
	public String getDepictRemark()
	{
		return depictRemark;
	}
	public int getGoodsImagesCount()
	{
		return goodsImagesCount;
	}
}
