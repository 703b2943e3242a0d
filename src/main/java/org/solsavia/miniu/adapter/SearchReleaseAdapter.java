/*
 * Binds a list of products to list rows in four layouts, chosen by how many image URLs each
 * product has, and wires each row's taps to other screens, share messages and server requests.
 * getView picks a view type from the image count and, on first use, inflates the shared row layout
 * with an image block whose 1, 3, 6 or 9 ImageViews go into a holder stored as the row's tag. It
 * then binds the user, description, images, price, time, area and like count. The product list is
 * shared with the caller: a like changes an item in place and a successful delete removes one,
 * each followed by notifyDataSetChanged. Share choices from the bottom sheet are posted to the
 * caller's Handler rather than handled here.
 */
package org.solsavia.miniu.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;

import org.solsavia.miniu.R;
import org.solsavia.miniu.main.ChatActivity;
import org.solsavia.miniu.main.CommentsActivity;
import org.solsavia.miniu.main.ImagePagerActivity;
import org.solsavia.miniu.main.MiniuApplication;
import org.solsavia.miniu.main.OnDataLoadedListener;
import org.solsavia.miniu.main.PersonInfoDetailActivity;
import org.solsavia.miniu.main.ShoppingActivity;
import org.solsavia.miniu.model.Product;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.task.DownloadPicturesTask;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.solsavia.miniu.view.DldqProgressDialog;

/**
 * Holds no per-row state beyond the view holders; each bind reads straight from the Product at its
 * position, and click listeners capture either that Product or its position.
 */
public class SearchReleaseAdapter extends BaseAdapter {
	
	/**
	 * View type ids returned by getItemViewType; they must stay within 0..3 because
	 * getViewTypeCount returns 4 and ListView keeps one recycle bin per type.
	 */
	private static final int TYPE_ONE = 0;
	private static final int TYPE_TWO = 1;
	private static final int TYPE_THREE = 2;
	private static final int TYPE_FOUR = 3;
	
	private Context mContext;
	private LayoutInflater mInflater;
	private List<Product> products;
	/**
	 * Receives the share messages posted from the bottom sheet; the adapter only sends them.
	 */
	private Handler mHandler;
	private Resources mResources;
	/**
	 * Icon drawn to the left of a shown price; its bounds are set once in the constructor because
	 * setCompoundDrawables draws a drawable at the bounds it already has, and empty bounds would
	 * give it no size.
	 */
	private Drawable mPriceLeft;
	/**
	 * Toast text for the add-to-wishes choice, read once in the constructor.
	 */
	private String mAddToWished;
	
	/**
	 * Cached child views for a one-image row; ViewHolder1 to ViewHolder3 repeat these fields with
	 * 3, 6 and 9 image cells. A holder is stored as the row's tag and reused whenever ListView
	 * recycles a row of the same type.
	 */
	class ViewHolder0 {
		ImageView header;
		ImageView vTag;//认证信息
		TextView nickName;
		TextView master;
		TextView description;
		FrameLayout layout;//9宫格图片容器
		ImageView image0;
		
		TextView price;//价格信息
		TextView time;//发布时间
		TextView area;//地区
		TextView likeCount;//喜欢数量
		ImageView more;//更多信息
	}
	
	class ViewHolder1 {
		ImageView header;
		ImageView vTag;//认证信息
		TextView nickName;
		TextView master;
		TextView description;
		FrameLayout layout;//9宫格图片容器
		
		ImageView image0;
		ImageView image1;
		ImageView image2;
		
		TextView price;//价格信息
		TextView time;//发布时间
		TextView area;//地区
		TextView likeCount;//喜欢数量
		ImageView more;//更多信息
	}
	
	class ViewHolder2 {
		ImageView header;
		ImageView vTag;//认证信息
		TextView nickName;
		TextView master;
		TextView description;
		FrameLayout layout;//9宫格图片容器
		
		ImageView image0;
		ImageView image1;
		ImageView image2;
		ImageView image3;
		ImageView image4;
		ImageView image5;
		
		TextView price;//价格信息
		TextView time;//发布时间
		TextView area;//地区
		TextView likeCount;//喜欢数量
		ImageView more;//更多信息
	}
	
	class ViewHolder3 {
		ImageView header;
		ImageView vTag;//认证信息
		TextView nickName;
		TextView master;
		TextView description;
		FrameLayout layout;//9宫格图片容器
		
		ImageView image0;
		ImageView image1;
		ImageView image2;
		ImageView image3;
		ImageView image4;
		ImageView image5;
		ImageView image6;
		ImageView image7;
		ImageView image8;
		
		TextView price;//价格信息
		TextView time;//发布时间
		TextView area;//地区
		TextView likeCount;//喜欢数量
		ImageView more;//更多信息
	}
	
	/**
	 * The list is kept by reference, not copied, so later changes from like and delete land in the
	 * caller's list too.
	 */
	public SearchReleaseAdapter(Context context, List<Product> products, Handler handler) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mHandler = handler;
		mResources = mContext.getResources();
		mAddToWished = mResources.getString(R.string.add_to_wishes_str);
		mPriceLeft = mResources.getDrawable(R.drawable.price_china);
		mPriceLeft.setBounds(0, 0, mPriceLeft.getMinimumWidth(), mPriceLeft.getMinimumHeight());
		this.products = products;
	}

	/**
	 * Replaces the list without redrawing; the caller has to call notifyDataSetChanged afterwards.
	 */
	public void setProducts(List<Product> products) {
		this.products = products;
	}

	@Override
	public int getCount() {
		return products.size();
	}

	@Override
	public Object getItem(int position) {
		return products.get(position);
	}

	/**
	 * The position itself is the id, so ids of later rows shift when a product is deleted.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Every row reports itself disabled, so the ListView draws no selection and fires no item
	 * clicks; taps reach only the listeners set on child views.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	/**
	 * Maps the image count to a layout: 1 gives TYPE_ONE, 2 to 3 TYPE_TWO, 4 to 6 TYPE_THREE, 7 to
	 * 9 TYPE_FOUR. Any other count, such as 0 or 10, falls to default and keeps TYPE_ONE. For
	 * example 5 images give TYPE_THREE, whose holder has 6 cells.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = TYPE_ONE;
		Product product = products.get(position);
		int count = product.getGoodsImagesCount();
		switch (count) {
		case 1:
			type = TYPE_ONE;
			break;
		case 2:
		case 3:
			type = TYPE_TWO;
			break;
		case 4:
		case 5:
		case 6:
			type = TYPE_THREE;
			break;
		case 7:
		case 8:
		case 9:
			type = TYPE_FOUR;
			break;
		default:
			break;
		}
		return type;
		
	}
	
	@Override
	public int getViewTypeCount() {
		return 4;
	}

	/**
	 * A non-null contentView comes from the recycle bin of the same type, since types are counted
	 * by getViewTypeCount, so its tag holds the matching holder class. total is the reported image
	 * count, which the bind methods use to decide which of the later cells are shown.
	 */
	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		Product product = products.get(position);
		int type = getItemViewType(position);
		int total = product.getGoodsImagesCount();
		switch (type) {
		case TYPE_ONE: {
			ViewHolder0 viewHolder0 = null;
			if (contentView == null) {
				viewHolder0 = new ViewHolder0();
				contentView = setItemLayout0(contentView, viewHolder0);
			} else {
				viewHolder0 = (ViewHolder0) contentView.getTag();
			}
			setItemValues0(product, viewHolder0, position);
		}
			break;
		case TYPE_TWO:{
			ViewHolder1 viewHolder1 = null;
			if (contentView == null) {
				viewHolder1 = new ViewHolder1();
				contentView = setItemLayout1(contentView, viewHolder1);
			} else {
				viewHolder1 = (ViewHolder1) contentView.getTag();
			}
			setItemValues1(product, viewHolder1, total, position);
		}
			break;
		case TYPE_THREE: {
			ViewHolder2 viewHolder2 = null;
			if (contentView == null) {
				viewHolder2 = new ViewHolder2();
				contentView = setItemLayout2(contentView, viewHolder2);
			} else {
				viewHolder2 = (ViewHolder2) contentView.getTag();
			}
			setItemValues2(product, viewHolder2, total, position);
		}
			break;
		case TYPE_FOUR: {
			ViewHolder3 viewHolder3 = null;
			if (contentView == null) {
				viewHolder3 = new ViewHolder3();
				contentView = setItemLayout3(contentView, viewHolder3);
			} else {
				viewHolder3 = (ViewHolder3) contentView.getTag();
			}
			setItemValues3(product, viewHolder3, total, position);
		}
			break;
		default:
			break;
		}
		
		// These views are looked up again on every call, so their listeners and the like icon are
		// reset for the current product even on recycled rows.
		setLikeClick(contentView.findViewById(R.id.dldq_product_item_like_view),
				(ImageView) contentView.findViewById(R.id.dldq_product_item_like_img), product, position);
		setBuyClick((TextView) contentView.findViewById(R.id.dldq_product_item_buy), product);
		setChatClick((ImageView) contentView.findViewById(R.id.dldq_product_item_chat), product);
		return contentView;
	}
	
	/**
	 * Inflates the shared row layout and adds a one-cell image block to its grid container. The
	 * block is added only here, at creation, so a recycled row keeps the block that matches its
	 * type. The passed contentView is not used and is replaced.
	 */
	private View setItemLayout0(View contentView, ViewHolder0 viewHolder) {
		contentView = mInflater.inflate(R.layout.dldq_product_item, null);
		//商品信息
		viewHolder.header = (ImageView) contentView.findViewById(R.id.dldq_product_item_img);
		viewHolder.vTag = (ImageView) contentView.findViewById(R.id.dldq_product_item_authenticate);
		viewHolder.nickName = (TextView) contentView.findViewById(R.id.dldq_product_item_nickname);
		viewHolder.master = (TextView) contentView.findViewById(R.id.dldq_product_item_master);
		viewHolder.description = (TextView) contentView.findViewById(R.id.dldq_product_item_description);
		viewHolder.layout = (FrameLayout) contentView.findViewById(R.id.dldq_product_item_gridview);
		// Inflating with a null root drops the child layout's own root layout attributes; addView
		// then gives it the FrameLayout's default layout params.
		View child = mInflater.inflate(R.layout.dldq_line_imagelines_one, null);
		viewHolder.layout.addView(child);
		viewHolder.image0 = (ImageView) child.findViewById(R.id.product_oneline_one);
		
		
		viewHolder.price = (TextView) contentView.findViewById(R.id.dldq_product_item_price);
		viewHolder.time = (TextView) contentView.findViewById(R.id.dldq_product_item_time);
		viewHolder.area = (TextView) contentView.findViewById(R.id.dldq_product_item_area);
		viewHolder.likeCount = (TextView) contentView.findViewById(R.id.dldq_product_item_like_count);
		viewHolder.more = (ImageView) contentView.findViewById(R.id.dldq_product_item_more);
		// The tag is how getView finds the holder again when this row is recycled.
		contentView.setTag(viewHolder);
		return contentView;
	}
	
	/**
	 * Sets every field on each call because a recycled row may still show another product's data.
	 */
	private void setItemValues0(Product product, ViewHolder0 viewHolder, int position) {
		User user = product.getUserInfo();
		displayImage(user.getAvatar(), viewHolder.header);
		// Role type 3 shows the vTag image; every other role hides it with GONE.
		viewHolder.vTag.setVisibility((user.getRoleType() == 3) ? View.VISIBLE : View.GONE);
		setPeronDetail(viewHolder.header, product);
		viewHolder.nickName.setText(user.getNickName());
		showMaster(viewHolder.master, product.getIsSysRecommend());
		
		setDescription(viewHolder.description, product);
		// Only the picture depends on the image URLs. A product with none hides the grid, so a
		// recycled row shows none of another product's picture; the rest below is bound anyway.
		String[] arr = formatArr(product.getGoodsImages());
		viewHolder.layout.setVisibility(arr != null ? View.VISIBLE : View.GONE);
		if (arr != null) {
			product.setImages(arr);
			displayImage(arr[0], viewHolder.image0, arr, 0);
		}
		
		formarPrice(viewHolder.price, product);
				
		// Time, area, like count and price are written with setHint, never setText, so they show
		// in the hint color.
		viewHolder.time.setHint(DldqUtils.getTimeFormat(mContext, product.getCreateTime()));
		setPosition(viewHolder.area, product.getPosition());
		viewHolder.likeCount.setHint("" + product.getPraiseCount());
		// The count turns label_text_color when the current user has liked the product (isMyPraise
		// 1) and order_no_color otherwise; setLikeClick changes both the count and this flag
		// before redrawing.
		viewHolder.likeCount.setHintTextColor((product.getIsMyPraise() == 1) ? mResources.getColor(R.color.label_text_color) : mResources.getColor(R.color.order_no_color));
		setMoreClick(viewHolder.more, product, position);
	}
	
	/**
	 * Same as setItemLayout0 but with a three-cell block, used for 2 or 3 images.
	 */
	private View setItemLayout1(View contentView, ViewHolder1 viewHolder) {
		contentView = mInflater.inflate(R.layout.dldq_product_item, null);
		//商品信息
		viewHolder.header = (ImageView) contentView.findViewById(R.id.dldq_product_item_img);
		viewHolder.vTag = (ImageView) contentView.findViewById(R.id.dldq_product_item_authenticate);
		viewHolder.nickName = (TextView) contentView.findViewById(R.id.dldq_product_item_nickname);
		viewHolder.master = (TextView) contentView.findViewById(R.id.dldq_product_item_master);
		viewHolder.description = (TextView) contentView.findViewById(R.id.dldq_product_item_description);
		viewHolder.layout = (FrameLayout) contentView.findViewById(R.id.dldq_product_item_gridview);
		View child = mInflater.inflate(R.layout.dldq_line_imagelines_1, null);
		viewHolder.layout.addView(child);
		viewHolder.image0 = (ImageView) child.findViewById(R.id.product_oneline_one);
		viewHolder.image1 = (ImageView) child.findViewById(R.id.product_oneline_two);
		viewHolder.image2 = (ImageView) child.findViewById(R.id.product_oneline_three);
		
		
		viewHolder.price = (TextView) contentView.findViewById(R.id.dldq_product_item_price);
		viewHolder.time = (TextView) contentView.findViewById(R.id.dldq_product_item_time);
		viewHolder.area = (TextView) contentView.findViewById(R.id.dldq_product_item_area);
		viewHolder.likeCount = (TextView) contentView.findViewById(R.id.dldq_product_item_like_count);
		viewHolder.more = (ImageView) contentView.findViewById(R.id.dldq_product_item_more);
		contentView.setTag(viewHolder);
		return contentView;
	}
	
	private void setItemValues1(Product product, ViewHolder1 viewHolder, int total, int position) {
		User user = product.getUserInfo();
		displayImage(user.getAvatar(), viewHolder.header);
		viewHolder.vTag.setVisibility((user.getRoleType() == 3) ? View.VISIBLE : View.GONE);
		setPeronDetail(viewHolder.header, product);
		viewHolder.nickName.setText(user.getNickName());
		showMaster(viewHolder.master, product.getIsSysRecommend());
		
		setDescription(viewHolder.description, product);
		String[] arr = formatArr(product.getGoodsImages());
		// With no URLs binding ends here; everything below is bound only for products that have
		// images.
		if (arr == null) {
			return;
		}
		// The split URLs are stored on the product so the download choice in the more menu can
		// fetch the same list.
		product.setImages(arr);
		
		displayImage(arr[0], viewHolder.image0, arr, 0);
		displayImage(arr[1], viewHolder.image1, arr, 1);
			
		// For 2 images the third cell becomes INVISIBLE, which keeps its space in the row; for 3
		// it is made visible again in case a recycled row had hidden it.
		if (total == 3) {
			displayImage(arr[2], viewHolder.image2, arr, 2);
			viewHolder.image2.setVisibility(View.VISIBLE);
		} else {
			viewHolder.image2.setVisibility(View.INVISIBLE);
		}
		
		formarPrice(viewHolder.price, product);
				
		viewHolder.time.setHint(DldqUtils.getTimeFormat(mContext, product.getCreateTime()));
		setPosition(viewHolder.area, product.getPosition());
		viewHolder.likeCount.setHint("" + product.getPraiseCount());
		viewHolder.likeCount.setHintTextColor((product.getIsMyPraise() == 1) ? mResources.getColor(R.color.label_text_color) : mResources.getColor(R.color.order_no_color));
		setMoreClick(viewHolder.more, product, position);
	}
	
	/**
	 * Same as setItemLayout0 but with a six-cell block, used for 4 to 6 images.
	 */
	private View setItemLayout2(View contentView, ViewHolder2 viewHolder) {
		contentView = mInflater.inflate(R.layout.dldq_product_item, null);
		//商品信息
		viewHolder.header = (ImageView) contentView.findViewById(R.id.dldq_product_item_img);
		viewHolder.vTag = (ImageView) contentView.findViewById(R.id.dldq_product_item_authenticate);
		viewHolder.nickName = (TextView) contentView.findViewById(R.id.dldq_product_item_nickname);
		viewHolder.master = (TextView) contentView.findViewById(R.id.dldq_product_item_master);
		viewHolder.description = (TextView) contentView.findViewById(R.id.dldq_product_item_description);
		viewHolder.layout = (FrameLayout) contentView.findViewById(R.id.dldq_product_item_gridview);
		View child = mInflater.inflate(R.layout.dldq_line_imagelines_2, null);
		viewHolder.layout.addView(child);
		viewHolder.image0 = (ImageView) child.findViewById(R.id.product_oneline_one);
		viewHolder.image1 = (ImageView) child.findViewById(R.id.product_oneline_two);
		viewHolder.image2 = (ImageView) child.findViewById(R.id.product_oneline_three);
		viewHolder.image3 = (ImageView) child.findViewById(R.id.product_oneline_four);
		viewHolder.image4 = (ImageView) child.findViewById(R.id.product_oneline_five);
		viewHolder.image5 = (ImageView) child.findViewById(R.id.product_oneline_six);
		
		
		viewHolder.price = (TextView) contentView.findViewById(R.id.dldq_product_item_price);
		viewHolder.time = (TextView) contentView.findViewById(R.id.dldq_product_item_time);
		viewHolder.area = (TextView) contentView.findViewById(R.id.dldq_product_item_area);
		viewHolder.likeCount = (TextView) contentView.findViewById(R.id.dldq_product_item_like_count);
		viewHolder.more = (ImageView) contentView.findViewById(R.id.dldq_product_item_more);
		contentView.setTag(viewHolder);
		return contentView;
	}
	
	private void setItemValues2(Product product, ViewHolder2 viewHolder, int total, int position) {
		User user = product.getUserInfo();
		displayImage(user.getAvatar(), viewHolder.header);
		viewHolder.vTag.setVisibility((user.getRoleType() == 3) ? View.VISIBLE : View.GONE);
		setPeronDetail(viewHolder.header, product);
		viewHolder.nickName.setText(user.getNickName());
		showMaster(viewHolder.master, product.getIsSysRecommend());
		
		setDescription(viewHolder.description, product);
		String[] arr = formatArr(product.getGoodsImages());
		if (arr == null) {
			return;
		}
		product.setImages(arr);
		
		displayImage(arr[0], viewHolder.image0, arr, 0);
		displayImage(arr[1], viewHolder.image1, arr, 1);
		
		// Four images fill cells 0, 1, 3 and 4 and hide cells 2 and 5: with arr = [a, b, c, d], c
		// goes to image3 and d to image4, and the hidden cells keep their space. Five images fill
		// cells 0 to 4 and six fill all of them.
		switch (total) {
		case 4:
			displayImage(arr[2], viewHolder.image3, arr, 2);
			displayImage(arr[3], viewHolder.image4, arr, 3);
			viewHolder.image2.setVisibility(View.INVISIBLE);
			viewHolder.image5.setVisibility(View.INVISIBLE);
			break;
		case 5:
			displayImage(arr[2], viewHolder.image2, arr, 2);
			displayImage(arr[3], viewHolder.image3, arr, 3);
			displayImage(arr[4], viewHolder.image4, arr, 4);
			viewHolder.image2.setVisibility(View.VISIBLE);
			viewHolder.image5.setVisibility(View.INVISIBLE);
			break;
		case 6:
			displayImage(arr[2], viewHolder.image2, arr, 2);
			displayImage(arr[3], viewHolder.image3, arr, 3);
			displayImage(arr[4], viewHolder.image4, arr, 4);
			displayImage(arr[5], viewHolder.image5, arr, 5);
			viewHolder.image2.setVisibility(View.VISIBLE);
			viewHolder.image5.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		
		formarPrice(viewHolder.price, product);
				
		viewHolder.time.setHint(DldqUtils.getTimeFormat(mContext, product.getCreateTime()));
		setPosition(viewHolder.area, product.getPosition());
		viewHolder.likeCount.setHint("" + product.getPraiseCount());
		viewHolder.likeCount.setHintTextColor((product.getIsMyPraise() == 1) ? mResources.getColor(R.color.label_text_color) : mResources.getColor(R.color.order_no_color));
		setMoreClick(viewHolder.more, product, position);
	}
	
	/**
	 * Same as setItemLayout0 but with a nine-cell block, used for 7 to 9 images.
	 */
	private View setItemLayout3(View contentView, ViewHolder3 viewHolder) {
		contentView = mInflater.inflate(R.layout.dldq_product_item, null);
		//商品信息
		viewHolder.header = (ImageView) contentView.findViewById(R.id.dldq_product_item_img);
		viewHolder.vTag = (ImageView) contentView.findViewById(R.id.dldq_product_item_authenticate);
		viewHolder.nickName = (TextView) contentView.findViewById(R.id.dldq_product_item_nickname);
		viewHolder.master = (TextView) contentView.findViewById(R.id.dldq_product_item_master);
		viewHolder.description = (TextView) contentView.findViewById(R.id.dldq_product_item_description);
		viewHolder.layout = (FrameLayout) contentView.findViewById(R.id.dldq_product_item_gridview);
		View child = mInflater.inflate(R.layout.dldq_line_imagelines_3, null);
		viewHolder.layout.addView(child);
		viewHolder.image0 = (ImageView) child.findViewById(R.id.product_oneline_one);
		viewHolder.image1 = (ImageView) child.findViewById(R.id.product_oneline_two);
		viewHolder.image2 = (ImageView) child.findViewById(R.id.product_oneline_three);
		viewHolder.image3 = (ImageView) child.findViewById(R.id.product_oneline_four);
		viewHolder.image4 = (ImageView) child.findViewById(R.id.product_oneline_five);
		viewHolder.image5 = (ImageView) child.findViewById(R.id.product_oneline_six);
		viewHolder.image6 = (ImageView) child.findViewById(R.id.product_oneline_seven);
		viewHolder.image7 = (ImageView) child.findViewById(R.id.product_oneline_eight);
		viewHolder.image8 = (ImageView) child.findViewById(R.id.product_oneline_nine);
		
		
		viewHolder.price = (TextView) contentView.findViewById(R.id.dldq_product_item_price);
		viewHolder.time = (TextView) contentView.findViewById(R.id.dldq_product_item_time);
		viewHolder.area = (TextView) contentView.findViewById(R.id.dldq_product_item_area);
		viewHolder.likeCount = (TextView) contentView.findViewById(R.id.dldq_product_item_like_count);
		viewHolder.more = (ImageView) contentView.findViewById(R.id.dldq_product_item_more);
		contentView.setTag(viewHolder);
		return contentView;
	}
	
	private void setItemValues3(Product product, ViewHolder3 viewHolder, int total, int position) {
		User user = product.getUserInfo();
		displayImage(user.getAvatar(), viewHolder.header);
		viewHolder.vTag.setVisibility((user.getRoleType() == 3) ? View.VISIBLE : View.GONE);
		setPeronDetail(viewHolder.header, product);
		viewHolder.nickName.setText(user.getNickName());
		showMaster(viewHolder.master, product.getIsSysRecommend());
		
		setDescription(viewHolder.description, product);
		String[] arr = formatArr(product.getGoodsImages());
		if (arr == null) {
			return;
		}
		product.setImages(arr);
		
		// This type always has at least 7 URLs, so the first seven cells are always filled; total
		// then decides cells 7 and 8, e.g. 8 images fill image7 and hide image8.
		displayImage(arr[0], viewHolder.image0, arr, 0);
		displayImage(arr[1], viewHolder.image1, arr, 1);
		displayImage(arr[2], viewHolder.image2, arr, 2);
		displayImage(arr[3], viewHolder.image3, arr, 3);
		displayImage(arr[4], viewHolder.image4, arr, 4);
		displayImage(arr[5], viewHolder.image5, arr, 5);
		displayImage(arr[6], viewHolder.image6, arr, 6);
		
		switch (total) {
		case 7:
			viewHolder.image7.setVisibility(View.INVISIBLE);
			viewHolder.image8.setVisibility(View.INVISIBLE);
			break;
		case 8:
			displayImage(arr[7], viewHolder.image7, arr, 7);
			viewHolder.image7.setVisibility(View.VISIBLE);
			viewHolder.image8.setVisibility(View.INVISIBLE);
			break;
		case 9:
			displayImage(arr[7], viewHolder.image7, arr, 7);
			displayImage(arr[8], viewHolder.image8, arr, 8);
			viewHolder.image7.setVisibility(View.VISIBLE);
			viewHolder.image8.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		
		formarPrice(viewHolder.price, product);
				
		viewHolder.time.setHint(DldqUtils.getTimeFormat(mContext, product.getCreateTime()));
		setPosition(viewHolder.area, product.getPosition());
		viewHolder.likeCount.setHint("" + product.getPraiseCount());
		viewHolder.likeCount.setHintTextColor((product.getIsMyPraise() == 1) ? mResources.getColor(R.color.label_text_color) : mResources.getColor(R.color.order_no_color));
		setMoreClick(viewHolder.more, product, position);
	}
	
	/**
	 * A null or empty area hides the view with GONE so it takes no space; otherwise it is made
	 * visible again, which a recycled row needs after showing a product without one.
	 */
	private void setPosition(TextView area, String pos) {
		if (pos == null || pos.equals("")) {
			area.setVisibility(View.GONE);
		} else {
			area.setVisibility(View.VISIBLE);
			area.setHint(pos);
		}
	}
	
	/**
	 * Hides the buy view on the current user's own products; the listener is set only in the
	 * visible branch. At click time role type 1 gets a refusal toast instead of opening
	 * ShoppingActivity with the product.
	 */
	private void setBuyClick(TextView buyView, final Product product) {
		String productUid = product.getUserInfo().getUserId();
		if (productUid.equals(MiniuApplication.getInstance().getLoginUser().getUserId())) {
			buyView.setVisibility(View.GONE);
		} else {
			buyView.setVisibility(View.VISIBLE);
			buyView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (product.getUserInfo().getRoleType() == 1) {
						DldqUtils.makeToastMsg(mContext, "TA不是买手，不能申请代购!").show();
						return;
					}
					Intent intent = new Intent(mContext, ShoppingActivity.class);
					intent.putExtra("product", product);
					mContext.startActivity(intent);
				}
			});
		}
	}
	
	/**
	 * Only a non-empty description gets the comment listener; an empty one is hidden with GONE,
	 * and a GONE view takes no taps, so a listener left from a recycled row is never reached.
	 */
	private void setDescription(TextView tv, Product product) {
		String description = product.getDepictRemark();
		if (description == null || description.equals("")) {
			tv.setVisibility(View.GONE);
		} else {
			setCommentClick(tv, product);
			tv.setVisibility(View.VISIBLE);
			tv.setText(description);
		}
	}
	
	/**
	 * Splits the comma-separated URL string; null or empty gives null, which callers treat as no
	 * images. String.split drops trailing empty strings, so "a,b," gives two URLs, while "a,,b"
	 * keeps an empty middle entry.
	 */
	private String[] formatArr(String images) {
		String[] array = null;
		if (images != null && !images.equals("")) {
			array = images.split(",");
		}
		return array;
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the label's space whether or not the product is
	 * recommended, so the rest of the row does not shift.
	 */
	private void showMaster(TextView tv, int isSystem) {
		tv.setVisibility((isSystem == 1) ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * isShowBuyBtn 0 hides the price entirely. Otherwise isShowPrice 0 clears the icon, which a
	 * recycled row may still carry, and shows a fixed text asking to inquire by private message;
	 * any other value shows the icon with 5 px padding and the price string.
	 */
	private void formarPrice(TextView tv, Product product) {
		int isBuy = product.getIsShowBuyBtn();
		if (isBuy == 0) {
			tv.setVisibility(View.GONE);
			return;
		} else {
			tv.setVisibility(View.VISIBLE);
		}
		
		int isShow = product.getIsShowPrice();
		if (isShow == 0) {
			tv.setCompoundDrawables(null, null, null, null);
			tv.setHint("询价请私信");
		} else {
			tv.setCompoundDrawables(mPriceLeft, null, null, null); //设置左图标  
			tv.setCompoundDrawablePadding(5);
			String price = product.getPrice();
			tv.setHint(price);
		}
	}
	
	private void showLable(TextView tv, String label) {
		if (label == null || label.equals("")) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(mResources.getString(R.string.product_item_label_str, label.replace(",", " ")));
		}
	}
	
	/**
	 * Chooses the loader by place in the list: a lone image goes through displayFirstImage with
	 * the big placeholder and a different URL suffix; in a multi-image row index 0 uses
	 * displayFirstImage with the small placeholder and the rest use displayProductImage. For an
	 * array of length 3, index 0 goes to displayFirstImage(false, ...) and indexes 1 and 2 to
	 * displayProductImage.
	 */
	private void displayImage(String url, ImageView image, final String[] urls, final int position) {
		if (urls.length == 1) {
			displayFirstImage(true, image, url);
		} else {
			if (position == 0) {
				displayFirstImage(false, image, url);
			} else {
				displayProductImage(url, image);
			}
		}
		
		// The tap handler carries the whole URL array and this index, so the pager opens on the
		// tapped image.
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, ImagePagerActivity.class);
				intent.putExtra("image_urls", urls);
				intent.putExtra("image_index", position);
				mContext.startActivity(intent);
			}
		});
	}
	
	
	/**
	 * Used for avatars; unlike the other loaders it sets no placeholder first.
	 */
	private void displayImage(String url, ImageView image) {
		ImageLoader.getInstance().displayImage(url + "!75", image);
	}
	
	
	/**
	 * Sets the default bitmap before loading so a recycled cell does not keep another product's
	 * picture while this one arrives.
	 */
	private void displayProductImage(String url, ImageView image) {
		image.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.dldq_image_default_bg));
		ImageLoader.getInstance().displayImage(url + "!75", image);
	}
	
	/**
	 * The placeholder and URL suffix depend on whether this is the only image. After loading, the
	 * bitmap is also put in the memory cache under the bare url, without the suffix, so a later
	 * lookup by that plain URL finds it.
	 */
	private void displayFirstImage(boolean only, ImageView image, final String url) {
		image.setImageBitmap(BitmapFactory.decodeResource(mResources, only ? R.drawable.dldq_image_default_big_bg : R.drawable.dldq_image_default_bg));
		ImageLoader.getInstance().displayImage(url + (only ? "!500" : "!75"), image, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				ImageLoader.getInstance().getMemoryCache().put(url, loadedImage);
			}
		});
	}
	
	
	/**
	 * Avatar tap opens the poster's profile, passing the user id.
	 */
	private void setPeronDetail(ImageView imageView, final Product product) {
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PersonInfoDetailActivity.class);
				intent.putExtra("userId", product.getUserInfo().getUserId());
				mContext.startActivity(intent);
			}
		});
	}
	
	/**
	 * Compares chat ids from getHxUId at click time; equal ids give a toast instead of opening
	 * ChatActivity with the other user's id and User object.
	 */
	private void setChatClick(ImageView img, final Product product) {
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				User currUser = MiniuApplication.getInstance().getLoginUser();
				User user = product.getUserInfo();
				String currHxId = currUser.getHxUId();
				String toHxId = user.getHxUId();
				if (currHxId.equals(toHxId)) {
					DldqUtils.makeToastMsg(mContext, "不能和自己聊天").show();
				} else {
					Intent intent = new Intent(mContext, ChatActivity.class);
					intent.putExtra("userId", user.getHxUId());
					intent.putExtra("userInfo", user);
					mContext.startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * The goods id is passed as a string and the image count as an int.
	 */
	private void setCommentClick(View view, final Product product) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CommentsActivity.class);
				intent.putExtra("goodsId", product.getGoodsId() + "");
				intent.putExtra("goodsCount", product.getGoodsImagesCount());
				mContext.startActivity(intent);
			}
		});
	}
	
	/**
	 * Sets the icon from isMyPraise on each bind. A click reads the product again by position,
	 * flips isMyPraise and adjusts the count and icon before any reply, then sends add or cancel
	 * with no response listener, so the reply never changes the row. Example: count 5 with
	 * isMyPraise 0 becomes 6 with 1 and sends user.goodspraise.add; a second click sends cancel
	 * and returns to 5.
	 */
	private void setLikeClick(final View likeView, final ImageView img, final Product product, final int position) {
		final String userId = MiniuApplication.getInstance().getLoginUser().getUserId();
		img.setImageResource((product.getIsMyPraise() == 1) ? R.drawable.product_like_pressed : R.drawable.product_like_normal);
		likeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Product pro = products.get(position);
				final String goodsId = pro.getGoodsId() + "";
				final boolean isLike = (pro.getIsMyPraise() == 1);
				RequestParams params = RequestUtil.getParams();
				params.put("userId", userId);
				params.put("goodsId", goodsId);
				params.put("method", isLike ? "user.goodspraise.cancel" : "user.goodspraise.add");
				
				pro.setIsMyPraise(isLike ? 0 : 1);
				img.setImageResource(isLike ? R.drawable.product_like_normal : R.drawable.product_like_pressed);
				pro.setPraiseCount(isLike ? (pro.getPraiseCount() - 1l) : (pro.getPraiseCount() + 1l));
				
				RequestUtil.requestResultGet(params, null);
				// Redraws so getView rebinds the count text and its color from the updated
				// product.
				SearchReleaseAdapter.this.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Ownership is worked out at bind time and picks the sheet layout: the delete layout for the
	 * user's own products, the other layout otherwise. A new dialog is built on each tap and shown
	 * at the bottom of the screen.
	 */
	private void setMoreClick(ImageView img, final Product product, final int position) {
		final String pUserId = product.getUserInfo().getUserId();
		final String userId = MiniuApplication.getInstance().getLoginUser().getUserId();
		final boolean isMySelf = pUserId.equals(userId);
		
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dlg = new Dialog(mContext, R.style.DldqTheme_DataSheet);
	            Window window = dlg.getWindow();
	            window.setGravity(Gravity.BOTTOM);
	            dlg.setCanceledOnTouchOutside(true);
	            dlg.setContentView(isMySelf ? R.layout.alert_dialog_more_del_layout : R.layout.alert_dialog_more_layout);
	            setMoreListener(dlg, isMySelf, product, position);
	            dlg.show();
			}
		});
	}
	
	/**
	 * Both share views post message 110 to mHandler with the product; they differ only in arg1, 1
	 * for product_more_weixin_friend and 0 for product_more_weixin. Other users' products get
	 * download, complaint and add-to-wishes handlers; own products get delete. Every id looked up
	 * here has to exist in the chosen layout, or the setOnClickListener call on it fails.
	 */
	private void setMoreListener(final Dialog dialog, final boolean isMyself, final Product product, final int position) {
		View weixinFriend = dialog.findViewById(R.id.product_more_weixin_friend);
		weixinFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				Message msg = new Message();
				msg.what = 110;
				msg.obj = product;
				msg.arg1 = 1;
				mHandler.sendMessage(msg);
			}
		});
		
		View weixin = dialog.findViewById(R.id.product_more_weixin);
		weixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				Message msg = new Message();
				msg.what = 110;
				msg.obj = product;
				msg.arg1 = 0;
				mHandler.sendMessage(msg);
			}
		});
		// last ends up as the complaint view for other users' products and the delete view for own
		// ones; one listener below serves both by checking isMyself.
		View last = null;
		if (!isMyself) {
			View oneKeyDownload = dialog.findViewById(R.id.product_more_one_key);
			oneKeyDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					// isShowImgDLBtn 0 means the poster has not allowed downloads; otherwise
					// DownloadPicturesTask fetches the URLs that binding stored with setImages.
					if (product.getIsShowImgDLBtn() == 0) {
						DldqUtils.makeToastMsg(mContext, "该用户未授权你使用此功能").show();
					} else {
						DldqUtils.makeToastMsg(mContext, "开始下载...").show();
						DownloadPicturesTask downloadTask = new DownloadPicturesTask(mContext, product.getImages());
						downloadTask.execute();
					}
				}
			});
			
			last = dialog.findViewById(R.id.product_more_complaint);
			View buy = dialog.findViewById(R.id.popup_text_buy);
			buy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (isMyself) {
						Toast.makeText(mContext, "这是你自己发布的哦，不要太自恋！", Toast.LENGTH_SHORT).show();
					} else {
						//商品喜欢
						Product pro = products.get(position);
						// Sends user.collect.add only when isMyLike is 0, with no listener; the
						// added-to-wishes toast shows in both cases.
						if (pro.getIsMyLike() == 0) {
							RequestParams params = RequestUtil.getParams();
							params.put("userId", MiniuApplication.getInstance().getLoginUser().getUserId());
							params.put("goodsId", pro.getGoodsId() + "");
							params.put("v", "2.0");
							params.put("method", "user.collect.add");
							RequestUtil.requestResultGet(params, null);
						}
						
						DldqUtils.makeToastMsg(mContext, mAddToWished).show();
					}
				}
			});
		} else {
			last = dialog.findViewById(R.id.product_more_del);
		}
		
		last.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (isMyself) {
					showDeleteDialog(product);
				} else {
					showComplaintDialog(product.getGoodsId() + "");
				}
			}
		});
		
		View cancel = dialog.findViewById(R.id.popup_text_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * The ok label sits on the negative button and triggers the delete; the positive button
	 * carries the cancel label and only closes the dialog.
	 */
	private void showDeleteDialog(final Product product) {
		new AlertDialog.Builder(mContext)
				.setMessage(R.string.delete_product_msg_str)
				.setPositiveButton(R.string.cancel, null)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteProduct(product);
					}
				}).create().show();
	}
	
	/**
	 * Shows a progress dialog, sends goods.del and, on the reply, closes the dialog and parses the
	 * result. Only success removes the product from the shared list, through List.remove and so by
	 * equals, and redraws, which moves every later row up one position.
	 */
	private void deleteProduct(final Product product) {
		final DldqProgressDialog pDialog = DldqUtils.getDialog(mContext, mResources.getString(R.string.delete_product_deling_str));
		pDialog.show();
		
		RequestParams params = RequestUtil.getParams();
		params.put("userId", MiniuApplication.getInstance().getLoginUser().getUserId());
		params.put("goodsId", product.getGoodsId() + "");
		params.put("method", "goods.del");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String data) {
				if (pDialog != null) {
					pDialog.dismiss();
				}

				Result result = DldqUtils.parseResult(mContext, data);
				if (result.isSuccess()) {
					products.remove(product);
					SearchReleaseAdapter.this.notifyDataSetChanged();
					
					DldqUtils.makeToastMsg(mContext, mResources.getString(R.string.delete_product_success_str)).show();
				} else {
					DldqUtils.makeToastMsg(mContext, mResources.getString(R.string.delete_product_failed_str)).show();
				}
			}
		});
	}
	
	
	/**
	 * Same button arrangement as the delete dialog: the ok label on the negative button sends the
	 * complaint.
	 */
	private void showComplaintDialog(final String goodsId) {
		new AlertDialog.Builder(mContext)
				.setMessage(R.string.complaint_product_str)
				.setPositiveButton(R.string.cancel, null)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						complaintProduct(goodsId);
					}
				}).create().show();
	}
	
	/**
	 * Reports the goods id with goods.complaint and shows whatever message the parsed result
	 * carries, whether or not it succeeded.
	 */
	private void complaintProduct(String goodsId) {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", MiniuApplication.getInstance().getLoginUser().getUserId());
		params.put("goodsId", goodsId);
		params.put("method", "goods.complaint");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String data) {
				Result result = DldqUtils.parseResult(mContext, data);
				DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
			}
		});
	}
}
