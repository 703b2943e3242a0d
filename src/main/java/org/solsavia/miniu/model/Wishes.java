/*
 * One wish-list goods: id, first image, description, price as text and image count. It has getters
 * only, like ProductItem plus a price.
 */
package org.solsavia.miniu.model;

/**
 * A goods on the user's wish list.
 */
public class Wishes
{
	private int goodsId;
	private String firstImageUrl;
	private String depictRemark;
	private String price;
	private int goodsImagesCount;
	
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
	public int getGoodsImagesCount()
	{
		return goodsImagesCount;
	}
}
