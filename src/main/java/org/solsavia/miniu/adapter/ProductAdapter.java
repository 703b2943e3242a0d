/*
 * Binds a list of products to list rows, picking one of three row layouts by each product's image
 * count and reusing recycled rows through holder objects kept in each view's tag. getView builds
 * or reuses a row, fills it through the matching setItemValues method, then attaches like, buy and
 * chat listeners to views in the shared item layout. Click handlers open other activities,
 * broadcast share intents or send requests through RequestUtil. The products list is shared state:
 * the like, favorite and delete handlers change entries in place or remove them, then call
 * notifyDataSetChanged so every visible row is bound again from the list.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import org.solsavia.miniu.main.ImagePagerActivity;
import org.solsavia.miniu.main.MiniuApplication;
import org.solsavia.miniu.main.MiniuOrderMainActivity;
import org.solsavia.miniu.main.OnDataLoadedListener;
import org.solsavia.miniu.main.PersonInfoDetailActivity;
import org.solsavia.miniu.main.ProductDetailActivity;
import org.solsavia.miniu.main.ShoppingActivity;
import org.solsavia.miniu.model.Product;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.task.DownloadPicturesTask;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.solsavia.miniu.view.DldqProgressDialog;
import org.solsavia.miniu.view.TitlePopup;

public class ProductAdapter extends BaseAdapter {
	/**
	 * ListView requires view type ids from 0 to getViewTypeCount() - 1; getItemViewType returns
	 * only the first three of these values.
	 */
	private static final int TYPE_ONE = 0;
	private static final int TYPE_TWO = 1;
	private static final int TYPE_THREE = 2;
	private static final int TYPE_FOUR = 3;
	
	private Context mContext;
	private LayoutInflater mInflater;
	private Resources mResources;
	/**
	 * Held by reference, not copied, so the caller's list and this adapter see the same changes;
	 * row positions index straight into it.
	 */
	private List<Product> products;
	/**
	 * Read once at construction and reused by both favorite handlers for their toast.
	 */
	private String mAddToWished;
	/**
	 * Inflater and resources are cached here so each getView call does not look them up again.
	 */
	public ProductAdapter(Context mContext, List<Product> products) {
		super();
		this.mContext = mContext;
		this.mInflater = LayoutInflater.from(mContext);
		this.mResources = mContext.getResources();
		mAddToWished = mResources.getString(R.string.add_to_wishes_str);
		this.products = products;
	}
	
	/**
	 * Swaps the backing list without calling notifyDataSetChanged, so the caller must notify for
	 * the rows to redraw.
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

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions; BaseAdapter's default hasStableIds is false, so ids shift
		// when an entry is removed.
		return position;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	// The item layout is chosen by how many images the product has
	@Override
	public int getItemViewType(int position) {
		// The default covers counts outside 1 to 9, such as 0 or 10, which get the single-image
		// layout; for example 3 images give TYPE_TWO and 7 give TYPE_THREE.
		int type = TYPE_ONE;
		Product product = products.get(position);
		int itemCount = product.getGoodsImagesCount();
		switch (itemCount) {
		case 1:
			type = TYPE_ONE;
			break;
		case 2:
		case 3:
		case 4:
			type = TYPE_TWO;	
			break;
		case 5: case 6: case 7: case 8: case 9:
			type = TYPE_THREE;
			break;
		}
		return type;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct ids getItemViewType returns; ListView keeps one
		// recycle pool per type, so a recycled view is always one built for the same type, and
		// that is why the getTag cast matches the holder class.
		return 3;
	}
	
	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		Product product = products.get(position);
		int type = getItemViewType(position);
		// The count, not the length of the split string, decides which image slots the values
		// methods show or hide.
		int total = product.getGoodsImagesCount();
		ViewHolder0 viewHolder0 = null;
		ViewHolder1 viewHolder1 = null;
		ViewHolder2 viewHolder2 = null;
		switch (type) {
		case TYPE_ONE:
			// A null view means no recycled row is available, so a new layout is inflated and its
			// holder stored in the tag; otherwise the holder saved earlier is reused and
			// findViewById is not repeated.
			if (contentView == null) {
				viewHolder0 = new ViewHolder0();
				contentView = setItemLayout0(contentView, viewHolder0);
			} else {
				viewHolder0 = (ViewHolder0) contentView.getTag();
			}
			setItemValues0(product, viewHolder0, position);
			break;
		case TYPE_TWO:
			if (contentView == null) {
				viewHolder1 = new ViewHolder1();
				contentView = setItemLayout1(contentView, viewHolder1);
			} else {
				viewHolder1 = (ViewHolder1) contentView.getTag();
			}
			setItemValues1(product, viewHolder1, total, position);
			break;
		case TYPE_THREE:
			if (contentView == null) {
				viewHolder2 = new ViewHolder2();
				contentView = setItemLayout2(contentView, viewHolder2);
			} else {
				viewHolder2 = (ViewHolder2) contentView.getTag();
			}
			setItemValues2(product, viewHolder2, total, position);
			break;
		}
		// These lookups run on every call for every type because the ids belong to the shared
		// dldq_product_item layout; rebinding the listeners each time makes a recycled row act on
		// its current product and position.
		setLikeClick(contentView.findViewById(R.id.dldq_product_item_like_view),
				(ImageView) contentView.findViewById(R.id.dldq_product_item_like_img), product, position);
		setBuyClick((TextView) contentView.findViewById(R.id.dldq_product_item_buy), product);
		setChatClick((ImageView) contentView.findViewById(R.id.dldq_product_item_chat), product);
		return contentView;
	}
	
	/**
	 * The incoming view is ignored and replaced by a fresh inflation; getView calls this only when
	 * it had no recycled view.
	 */
	private View setItemLayout0(View contentView, ViewHolder0 viewHolder) {
		contentView = mInflater.inflate(R.layout.dldq_product_item, null);
		viewHolder.header = (ImageView) contentView.findViewById(R.id.dldq_product_item_img);
		viewHolder.vTag = (ImageView) contentView.findViewById(R.id.dldq_product_item_authenticate);
		viewHolder.nickName = (TextView) contentView.findViewById(R.id.dldq_product_item_nickname);
		viewHolder.master = (TextView) contentView.findViewById(R.id.dldq_product_item_master);
		viewHolder.description = (TextView) contentView.findViewById(R.id.dldq_product_item_description);
		viewHolder.layout = (FrameLayout) contentView.findViewById(R.id.dldq_product_item_gridview);
		// The image area is a FrameLayout filled with a type-specific child layout, here one with
		// a single image slot, so the outer item layout is the same for all three types.
		View child = mInflater.inflate(R.layout.dldq_line_imagelines_one, null);
		viewHolder.layout.addView(child);
		viewHolder.image0 = (ImageView) child.findViewById(R.id.product_oneline_one);
		viewHolder.price = (TextView) contentView.findViewById(R.id.dldq_product_item_price);
		viewHolder.time = (TextView) contentView.findViewById(R.id.dldq_product_item_time);
		viewHolder.areaImg = (ImageView) contentView.findViewById(R.id.dldq_product_item_area_img);
		viewHolder.area = (TextView) contentView.findViewById(R.id.dldq_product_item_area);
		viewHolder.likeCount = (TextView) contentView.findViewById(R.id.dldq_product_item_like_count);
		viewHolder.moreView = contentView.findViewById(R.id.dldq_product_item_more_view);
		viewHolder.more = (ImageView) contentView.findViewById(R.id.dldq_product_item_more);
		contentView.setTag(viewHolder);
		return contentView;
	}
	
	private void setItemValues0(Product product, ViewHolder0 viewHolder, int position) {
		User user = product.getUserInfo();
		// The two-argument displayImage loads the avatar with its own URL suffix and sets no
		// placeholder or click listener; the profile click is added by setPeronDetail.
		displayImage(user.getAvatar(), viewHolder.header);
		setPeronDetail(viewHolder.header, product);
		viewHolder.nickName.setText(user.getNickName());
		setDescription(viewHolder.description, product);
		String[] arr = formatArr(product.getGoodsImages());
		// Only the picture depends on the image list. When the product has no image string, the
		// grid is hidden, so a recycled row shows none of another product's picture.
		viewHolder.layout.setVisibility(arr != null ? View.VISIBLE : View.GONE);
		if (arr != null) {
			// Storing the split array on the product lets the download action in setMoreListener
			// read it later through getImages.
			product.setImages(arr);
			// When the string holds one URL the array length is 1, so displayImage takes the
			// large-placeholder branch; for example "a.jpg" gives a one-element array and
			// displayFirstImage(true, ...).
			displayImage(arr[0], viewHolder.image0, arr, 0);
		}
		formatPrice(viewHolder.price, product);
		// The time, like the area and some counts, is shown as a hint; a TextView displays its
		// hint only while its text is empty, and these views get no text here.
		viewHolder.time.setHint(DldqUtils.getTimeFormat(mContext, product.getCreateTime()));
		setPosition(viewHolder.areaImg, viewHolder.area, product.getPosition());
		// This counter is the one the favorite toggle in setMiniuMoreClikLister changes; the like
		// button in setLikeClick changes the separate praise count.
		viewHolder.likeCount.setText(mResources.getString(R.string.like_count_str, product.getLikesCount() + ""));
		setMiniuMoreClikLister(viewHolder.moreView, viewHolder.more, product, position);
	}
	
	private View setItemLayout1(View contentView, ViewHolder1 viewHolder) {
		contentView = mInflater.inflate(R.layout.dldq_product_item, null);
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
		viewHolder.image3 = (ImageView) child.findViewById(R.id.product_oneline_four);
		viewHolder.price = (TextView) contentView.findViewById(R.id.dldq_product_item_price);
		viewHolder.time = (TextView) contentView.findViewById(R.id.dldq_product_item_time);
		viewHolder.areaImg = (ImageView) contentView.findViewById(R.id.dldq_product_item_area_img);
		viewHolder.area = (TextView) contentView.findViewById(R.id.dldq_product_item_area);
		viewHolder.likeCount = (TextView) contentView.findViewById(R.id.dldq_product_item_like_count);
		viewHolder.moreView = contentView.findViewById(R.id.dldq_product_item_more_view);
		viewHolder.more = (ImageView) contentView.findViewById(R.id.dldq_product_item_more);
		contentView.setTag(viewHolder);
		return contentView;
	}
	
	/**
	 * Indexes arr[0] and arr[1] directly, so it relies on the image string holding at least as
	 * many comma-separated entries as getGoodsImagesCount reports; a shorter string throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void setItemValues1(Product product, ViewHolder1 viewHolder, int total, int position) {
		User user = product.getUserInfo();
		displayImage(user.getAvatar(), viewHolder.header);
		setPeronDetail(viewHolder.header, product);
		viewHolder.nickName.setText(user.getNickName());
		setDescription(viewHolder.description, product);
		String[] arr = formatArr(product.getGoodsImages());
		if (arr != null) {
			product.setImages(arr);
			displayImage(arr[0], viewHolder.image0, arr, 0);
			displayImage(arr[1], viewHolder.image1, arr, 1);
			// Visibility of the last two slots is set on every bind because a recycled TYPE_TWO
			// row may have hidden them for an earlier product; for example total 3 shows image2
			// and hides image3, while slots 0 and 1 are never hidden since this type starts at two
			// images.
			if (total == 2) {
				viewHolder.image2.setVisibility(View.GONE);
				viewHolder.image3.setVisibility(View.GONE);
			} else if (total == 3) {
				displayImage(arr[2], viewHolder.image2, arr, 2);
				viewHolder.image2.setVisibility(View.VISIBLE);
				viewHolder.image3.setVisibility(View.GONE);
			} else if (total == 4) {
				displayImage(arr[2], viewHolder.image2, arr, 2);
				displayImage(arr[3], viewHolder.image3, arr, 3);
				viewHolder.image2.setVisibility(View.VISIBLE);
				viewHolder.image3.setVisibility(View.VISIBLE);
			}
			// Unlike setItemValues0, these bindings sit inside the arr != null branch, so they run
			// only when the product has a non-empty image string.
			formatPrice(viewHolder.price, product);
			viewHolder.time.setHint(DldqUtils.getTimeFormat(mContext, product.getCreateTime()));
			setPosition(viewHolder.areaImg, viewHolder.area, product.getPosition());
			viewHolder.likeCount.setText(mResources.getString(R.string.like_count_str, product.getLikesCount() + ""));
			setMiniuMoreClikLister(viewHolder.moreView, viewHolder.more, product, position);
		}
	}
	
	private View setItemLayout2(View contentView, ViewHolder2 viewHolder) {
		contentView = mInflater.inflate(R.layout.dldq_product_item, null);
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
		viewHolder.image6 = (ImageView) child.findViewById(R.id.product_oneline_seven);
		viewHolder.image7 = (ImageView) child.findViewById(R.id.product_oneline_eight);
		viewHolder.image8 = (ImageView) child.findViewById(R.id.product_oneline_nine);
		viewHolder.price = (TextView) contentView.findViewById(R.id.dldq_product_item_price);
		viewHolder.time = (TextView) contentView.findViewById(R.id.dldq_product_item_time);
		viewHolder.areaImg = (ImageView) contentView.findViewById(R.id.dldq_product_item_area_img);
		viewHolder.area = (TextView) contentView.findViewById(R.id.dldq_product_item_area);
		viewHolder.likeCount = (TextView) contentView.findViewById(R.id.dldq_product_item_like_count);
		viewHolder.moreView = contentView.findViewById(R.id.dldq_product_item_more_view);
		viewHolder.more = (ImageView) contentView.findViewById(R.id.dldq_product_item_more);
		contentView.setTag(viewHolder);
		return contentView;
	}
	
	/**
	 * Slots 0 to 4 are filled unconditionally since this type starts at five images; the switch
	 * then shows or hides slots 5 to 8 so a recycled row does not keep pictures from a product
	 * with more images.
	 */
	private void setItemValues2(Product product, ViewHolder2 viewHolder, int total, int position) {
		User user = product.getUserInfo();
		displayImage(user.getAvatar(), viewHolder.header);
		setPeronDetail(viewHolder.header, product);
		viewHolder.nickName.setText(user.getNickName());
		setDescription(viewHolder.description, product);
		String[] arr = formatArr(product.getGoodsImages());
		if (arr != null) {
			product.setImages(arr);
			displayImage(arr[0], viewHolder.image0, arr, 0);
			displayImage(arr[1], viewHolder.image1, arr, 1);
			displayImage(arr[2], viewHolder.image2, arr, 2);
			displayImage(arr[3], viewHolder.image3, arr, 3);
			displayImage(arr[4], viewHolder.image4, arr, 4);
			// No default case is needed here because getItemViewType maps only counts 5 to 9 to
			// TYPE_THREE; for example total 7 shows image5 and image6 and hides image7 and image8.
			switch (total) {
			case 5:
				viewHolder.image5.setVisibility(View.GONE);
				viewHolder.image6.setVisibility(View.GONE);
				viewHolder.image7.setVisibility(View.GONE);
				viewHolder.image8.setVisibility(View.GONE);
				break;
			case 6:
				displayImage(arr[5], viewHolder.image5, arr, 5);
				viewHolder.image5.setVisibility(View.VISIBLE);
				viewHolder.image6.setVisibility(View.GONE);
				viewHolder.image7.setVisibility(View.GONE);
				viewHolder.image8.setVisibility(View.GONE);
				break;
			case 7:
				displayImage(arr[5], viewHolder.image5, arr, 5);
				displayImage(arr[6], viewHolder.image6, arr, 6);
				viewHolder.image5.setVisibility(View.VISIBLE);
				viewHolder.image6.setVisibility(View.VISIBLE);
				viewHolder.image7.setVisibility(View.GONE);
				viewHolder.image8.setVisibility(View.GONE);
				break;
			case 8:
				displayImage(arr[5], viewHolder.image5, arr, 5);
				displayImage(arr[6], viewHolder.image6, arr, 6);
				displayImage(arr[7], viewHolder.image7, arr, 7);			
				viewHolder.image5.setVisibility(View.VISIBLE);
				viewHolder.image6.setVisibility(View.VISIBLE);
				viewHolder.image7.setVisibility(View.VISIBLE);
				viewHolder.image8.setVisibility(View.GONE);
				break;
			case 9:
				displayImage(arr[5], viewHolder.image5, arr, 5);
				displayImage(arr[6], viewHolder.image6, arr, 6);
				displayImage(arr[7], viewHolder.image7, arr, 7);
				displayImage(arr[8], viewHolder.image8, arr, 8);			
				viewHolder.image5.setVisibility(View.VISIBLE);
				viewHolder.image6.setVisibility(View.VISIBLE);
				viewHolder.image7.setVisibility(View.VISIBLE);
				viewHolder.image8.setVisibility(View.VISIBLE);
				break;
			}
			formatPrice(viewHolder.price, product);
			viewHolder.time.setHint(DldqUtils.getTimeFormat(mContext, product.getCreateTime()));
			setPosition(viewHolder.areaImg, viewHolder.area, product.getPosition());
			viewHolder.likeCount.setText(mResources.getString(R.string.like_count_str, product.getLikesCount() + ""));
			setMiniuMoreClikLister(viewHolder.moreView, viewHolder.more, product, position);
		}
	}
	
	/**
	 * Builds a holder for a nine-slot grid layout, looking up the same header, text and image ids
	 * as the other layout methods.
	 */
	private View setItemLayout3(View contentView, ViewHolder3 viewHolder) {
		contentView = mInflater.inflate(R.layout.dldq_product_item, null);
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
		// The vTag badge is visible only when the poster's getRoleType() returns 3.
		viewHolder.vTag.setVisibility(user.getRoleType() == 3 ? View.VISIBLE : View.GONE);
		setPeronDetail(viewHolder.header, product);
		viewHolder.nickName.setText(user.getNickName());
		showMaster(viewHolder.master, product.getIsSysRecommend());
		setDescription(viewHolder.description, product);
		String[] arr = formatArr(product.getGoodsImages());
		if (arr != null) {
			product.setImages(arr);
			displayImage(arr[0], viewHolder.image0, arr, 0);
			displayImage(arr[1], viewHolder.image1, arr, 1);
			displayImage(arr[2], viewHolder.image2, arr, 2);
			displayImage(arr[3], viewHolder.image3, arr, 3);
			displayImage(arr[4], viewHolder.image4, arr, 4);
			displayImage(arr[5], viewHolder.image5, arr, 5);
			displayImage(arr[6], viewHolder.image6, arr, 6);
			switch (total) {
			case 7:
				// INVISIBLE, unlike GONE in the other layouts, keeps the empty slots' space so the
				// remaining grid cells do not shift.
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
			}
			formatPrice(viewHolder.price, product);
			viewHolder.time.setHint(DldqUtils.getTimeFormat(mContext, product.getCreateTime()));
			setPosition(viewHolder.areaImg, viewHolder.area, product.getPosition());
			// Here the like count is a hint whose color depends on whether the current user has
			// praised the product (getIsMyPraise() == 1).
			viewHolder.likeCount.setHint(product.getLikesCount() + "");
			viewHolder.likeCount.setHintTextColor(mResources.getColor(product.getIsMyPraise() == 1 ? R.color.label_text_color : R.color.order_no_color));
			setMoreClick(viewHolder.more, product, position);
		}
	}
	
	/**
	 * The icon and text are shown or hidden together; a null or empty location hides both so a
	 * recycled row does not show the previous product's place.
	 */
	private void setPosition(ImageView areaImg, TextView area, String pos) {
		if (pos == null || pos.equals("")) {
			areaImg.setVisibility(View.GONE);
			area.setVisibility(View.GONE);
		} else {
			areaImg.setVisibility(View.VISIBLE);
			area.setVisibility(View.VISIBLE);
			area.setHint(pos);
		}
	}
	
	/**
	 * Compares the poster's user id with the logged-in user's id by equals, so the poster's id
	 * must be non-null; the poster sees no buy button on their own product.
	 */
	private void setBuyClick(TextView buyView, final Product product) {
		String productUid = product.getUserInfo().getUserId();
		User user = MiniuApplication.getInstance().getLoginUser();
		if (productUid.equals(user.getUserId())) {
			buyView.setVisibility(View.GONE);
		} else {
			buyView.setVisibility(View.VISIBLE);
			buyView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A poster with role type 1 gets a fixed toast instead of the purchase screen;
					// any other role opens ShoppingActivity with the whole product as an extra,
					// which needs Product to be Serializable or Parcelable.
					if (product.getUserInfo().getRoleType() == 1) {
						DldqUtils.makeToastMsg(mContext, "TA不是买手，不能申请代购!").show();
					} else {
						Intent intent = new Intent(mContext, ShoppingActivity.class);
						intent.putExtra("product", product);
						mContext.startActivity(intent);
					}
				}
			});
		}
	}
	
	/**
	 * The detail click is attached only when there is description text; an empty or null
	 * description hides the view instead.
	 */
	private void setDescription(TextView tv, Product product) {
		String description = product.getDepictRemark();
		if (description == null || description.equals("")) {
			tv.setVisibility(View.GONE);
		} else {
			setDetailClick(tv, product);
			tv.setVisibility(View.VISIBLE);
			tv.setText(description);
		}
	}
	
	/**
	 * Returns null rather than an empty array for null or empty input, which is what the callers
	 * test; String.split drops trailing empty entries, so "a,b," gives two elements and "a,b,c"
	 * gives three.
	 */
	private String[] formatArr(String images) {
		String[] array = null;
		if (images != null && !images.equals("")) {
			array = images.split(",");
		}
		return array;
	}
	
	/**
	 * INVISIBLE keeps the label's space, so the row height does not change between products.
	 */
	private void showMaster(TextView tv, int isSystem) {
		tv.setVisibility(isSystem == 1 ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * An isShowPrice of 0 replaces the price with a fixed inquiry text; any other value shows the
	 * yuan sign followed by the price, for example "￥99".
	 */
	private void formatPrice(TextView tv, Product product) {
		int isShow = product.getIsShowPrice();
		if (isShow == 0) {
			tv.setText("询价请私信");
		} else {
			tv.setText("￥" + product.getPrice());
		}
	}
	
	/**
	 * Commas in the label become spaces before it is inserted into the label format string, so
	 * "a,b" is shown as "a b"; an empty or null label hides the view.
	 */
	private void showLable(TextView tv, String label) {
		if (label != null && !label.equals("")) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(mResources.getString(R.string.product_item_label_str, label.replace(",", " ")));
		} else {
			tv.setVisibility(View.GONE);
		}
	}
	/**
	 * Chooses the placeholder and URL suffix by place in the list: a single-image product uses the
	 * large variant, the first of several uses the normal first-image variant, and the rest use
	 * displayProductImage; for example with three URLs, index 0 goes to displayFirstImage(false,
	 * ...) and index 2 to displayProductImage.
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
		// Each image opens the pager with the whole URL array and its own index, so the pager can
		// start on the tapped picture and swipe to the others.
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent imgIntent = new Intent(mContext,
						ImagePagerActivity.class);
				imgIntent.putExtra("image_urls", urls);
				imgIntent.putExtra("image_index", position);
				mContext.startActivity(imgIntent);
			}
		});
	}
	
	private void displayImage(String url, ImageView image) {
		ImageLoader.getInstance().displayImage(url + "!100", image);
	}
	
	/**
	 * Setting a default bitmap first clears the picture a recycled ImageView still shows until the
	 * loader delivers the new one.
	 */
	private void displayProductImage(String url, ImageView image) {
		image.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.dldq_image_default_bg));
		ImageLoader.getInstance().displayImage(url + "!200", image);
	}
	
	/**
	 * The flag picks both the placeholder drawable and the URL suffix, so the single-image layout
	 * requests a different variant than a grid cell.
	 */
	private void displayFirstImage(boolean only, ImageView image, final String url) {
		image.setImageBitmap(BitmapFactory.decodeResource(mResources, only ? R.drawable.dldq_image_default_big_bg : R.drawable.dldq_image_default_bg));
		ImageLoader.getInstance().displayImage(url + (only ? "!500" : "!200"), image, new SimpleImageLoadingListener(){
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// The loaded bitmap is also put into the loader's memory cache under the bare URL,
				// without the suffix that was requested.
				ImageLoader.getInstance().getMemoryCache().put(url, loadedImage);
			}
		});
	}
	
	/**
	 * Opens the poster's profile, passing only the user id; bound to the avatar on every bind.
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
	 * The identity check compares getHxUId values, not the user ids used by the buy and more
	 * buttons.
	 */
	private void setChatClick(ImageView img, final Product product) {
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				User currUser = MiniuApplication.getInstance().getLoginUser();
				User user = product.getUserInfo();
				if (currUser.getHxUId().equals(user.getHxUId())) {
					DldqUtils.makeToastMsg(mContext, "不能和自己聊天").show();
				} else {
					// The chat screen gets the poster plus the product's id, description, price,
					// first image URL and image count so it can link the conversation to this
					// product.
					Intent intent = new Intent(mContext, ChatActivity.class);
					intent.putExtra("userId", user.getHxUId());
					intent.putExtra("userInfo", user);
					intent.putExtra("withLinkType", "extMessageType_Goods");
					intent.putExtra("goodsId", product.getGoodsId() + "");
					intent.putExtra("goodsDescription", product.getDepictRemark());
					intent.putExtra("goodsPrice", product.getPrice());
					intent.putExtra("firstImageUrl", product.getFirstImageUrl());
					intent.putExtra("goodsImageCount", product.getGoodsImagesCount());
					mContext.startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Opens the product detail screen with the image count and the goods id as a string.
	 */
	private void setDetailClick(View view, final Product product) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ProductDetailActivity.class);
				intent.putExtra("goodsCount", product.getGoodsImagesCount());
				intent.putExtra("goodsId", product.getGoodsId() + "");
				mContext.startActivity(intent);
			}
		});
	}
	
	/**
	 * The icon is set from the product's current praise flag on each bind, while the user id is
	 * read once here and captured by the listener.
	 */
	private void setLikeClick(View likeView, final ImageView img, final Product product, final int position) {
		final String userId = MiniuApplication.getInstance().getLoginUser().getUserId();
		img.setImageResource(product.getIsMyPraise() == 1 ? R.drawable.product_like_pressed : R.drawable.product_like_normal);
		likeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the entry from the list at click time instead of using the captured
				// product, so it acts on whatever sits at that position when clicked.
				Product pro = products.get(position);
				String goodsId = pro.getGoodsId() + "";
				boolean isLike = pro.getIsMyPraise() == 1;
				RequestParams params = RequestUtil.getParams();
				params.put("userId", userId);
				params.put("goodsId", goodsId);
				params.put("method", isLike ? "user.goodspraise.cancel" : "user.goodspraise.add");
				// The flag, icon and praise count are changed locally before the request is sent,
				// and the request gets no listener, so the local state does not depend on the
				// response; for example a flag of 1 with count 5 sends the cancel method and
				// leaves flag 0 and count 4.
				pro.setIsMyPraise(isLike ? 0 : 1);
				img.setImageResource(isLike ? R.drawable.product_like_normal : R.drawable.product_like_pressed);
				pro.setPraiseCount(isLike ? pro.getPraiseCount() - 1L : pro.getPraiseCount() + 1L);
				RequestUtil.requestResultGet(params, null);
				// Rebinding every visible row makes the icon match the changed flag even if this
				// row view has since been reused.
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Ownership is worked out once at bind time by comparing user ids, then decides which dialog
	 * layout opens and which actions it gets.
	 */
	private void setMoreClick(ImageView img, final Product product, final int position) {
		final String pUserId = product.getUserInfo().getUserId();
		final String userId = MiniuApplication.getInstance().getLoginUser().getUserId();
		final boolean isMySelf = pUserId.equals(userId);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new bottom-aligned dialog is built on each click, so its listeners always
				// refer to this product and position.
				Dialog dlg = new Dialog(mContext, R.style.DldqTheme_DataSheet);
				dlg.getWindow().setGravity(Gravity.BOTTOM);
				dlg.setCanceledOnTouchOutside(true);
				dlg.setContentView(isMySelf ? R.layout.alert_dialog_more_del_layout : R.layout.alert_dialog_more_layout);
				setMoreListener(dlg, isMySelf, product, position);
				dlg.show();
			}
		});
	}
	
	/**
	 * Both dialog layouts must contain the two share ids, the cancel id and the id for last; the
	 * layout for others' products must also contain the download and buy ids, since findViewById
	 * returns null for a missing id.
	 */
	private void setMoreListener(final Dialog dialog, final boolean isMyself, final Product product, final int position) {
		View weixinFriend = dialog.findViewById(R.id.product_more_weixin_friend);
		weixinFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				// Sharing is delegated by broadcast; the two actions differ only by the friend
				// extra.
				mContext.sendBroadcast(new Intent("org.solsavia.miniu.SHARE_TO_WEIXIN_ACTION").putExtra("product_info", product).putExtra("friend", true));
			}
		});
		View weixin = dialog.findViewById(R.id.product_more_weixin);
		weixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				mContext.sendBroadcast(new Intent("org.solsavia.miniu.SHARE_TO_WEIXIN_ACTION").putExtra("product_info", product));
			}
		});
		// Holds the delete entry for one's own product or the complaint entry otherwise, so a
		// single listener below handles both with the same isMyself test.
		View last = null;
		if (isMyself) {
			last = dialog.findViewById(R.id.product_more_del);
		} else {
			View oneKeyDownload = dialog.findViewById(R.id.product_more_one_key);
			oneKeyDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					// A value of 0 from getIsShowImgDLBtn blocks the download with a toast;
					// otherwise the task gets the array stored on the product by setItemValues
					// during binding.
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
						Product pro = products.get(position);
						// The collect request is sent only when the product is not yet liked, but
						// the added-to-wishes toast is shown in both cases.
						if (pro.getIsMyLike() == 0) {
							String goodsId = pro.getGoodsId() + "";
							RequestParams params = RequestUtil.getParams();
							params.put("userId", MiniuApplication.getInstance().getLoginUser().getUserId());
							params.put("goodsId", goodsId);
							params.put("v", "2.0");
							params.put("method", "user.collect.add");
							RequestUtil.requestResultGet(params, null);
						}
						DldqUtils.makeToastMsg(mContext, mAddToWished).show();
					}
				}
			});
		}
		// The same listener opens the delete confirmation for one's own product and the complaint
		// confirmation for others, each closing the sheet first.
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
	 * The product is fetched from the list by position at bind time, and the popup with its
	 * listeners is built fresh on each click.
	 */
	private void setMiniuMoreClikLister(View moreView, final ImageView moreImg, Product product1, final int position) {
		final Product product = products.get(position);
		moreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final TitlePopup window = new TitlePopup(mContext, DldqUtils.dip2px(mContext, 200f), DldqUtils.dip2px(mContext, 40f));
				window.setAnimationStyle(R.style.criclePopupWindowAnimation);
				View favoriteView = window.getChildFavoriteView();
				ImageView favImg = window.getChildFavoriteImage();
				// The liked state is captured when the popup opens, so the favorite click sends
				// the opposite request: del when liked, add when not.
				final boolean likedFlag = product.getIsMyLike() == 1;
				if (likedFlag) {
					favImg.setImageResource(R.drawable.miniu_favorite_pressed);
				} else {
					favImg.setImageResource(R.drawable.miniu_favorite_normal);
				}
				View buyView = window.getChildBuyView();
				favoriteView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						window.dismiss();
						RequestParams params = RequestUtil.getParams();
						params.put("userId", MiniuApplication.getInstance().getLoginUser().getUserId());
						params.put("goodsId", product.getGoodsId() + "");
						params.put("method", likedFlag ? "user.collect.del" : "user.collect.add");
						RequestUtil.requestResultGet(params, null);
						if (!likedFlag) {
							DldqUtils.makeToastMsg(mContext, mAddToWished).show();
						}
						// Flips the like flag and moves the likes count by one; for example a
						// liked product with 10 likes sends user.collect.del and is left with 9,
						// and notifyDataSetChanged then shows the new count.
						products.get(position).setIsMyLike(likedFlag ? 0 : 1);
						product.setLikesCount(likedFlag ? (products.get(position).getLikesCount() - 1L) : (products.get(position).getLikesCount() + 1L));
						notifyDataSetChanged();
					}
				});
				// Opens the order screen for this product with its goods id as a string.
				buyView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						window.dismiss();
						Intent intent = new Intent(mContext, MiniuOrderMainActivity.class);
						intent.putExtra("goods_id", product.getGoodsId() + "");
						mContext.startActivity(intent);
					}
				});
				window.show(moreImg);
			}
		});
	}
	
	/**
	 * The positive button carries the cancel label with no listener, and the negative button
	 * carries the ok label and starts the delete.
	 */
	private void showDeleteDialog(final Product product) {
		new AlertDialog.Builder(mContext).setMessage(R.string.delete_product_msg_str)
										.setPositiveButton(R.string.cancel, null)
										.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												deleteProduct(product);
											}
										}).create().show();
	}
	
	/**
	 * A progress dialog covers the request; the callback dismisses it before parsing so the dialog
	 * closes on both success and failure.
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
					// List.remove(Object) uses equals, so the entry removed is the one equal to
					// the captured product, not the one at its old position; notifying then
					// redraws the shorter list.
					products.remove(product);
					notifyDataSetChanged();
					DldqUtils.makeToastMsg(mContext, mResources.getString(R.string.delete_product_success_str)).show();
				} else {
					DldqUtils.makeToastMsg(mContext, mResources.getString(R.string.delete_product_failed_str)).show();
				}
			}
		});
	}
	
	private void showComplaintDialog(final String goodsId) {
		new AlertDialog.Builder(mContext).setMessage(R.string.complaint_product_str)
										.setPositiveButton(R.string.cancel, null)
										.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												complaintProduct(goodsId);
											}
										}).create().show();
	}
	
	/**
	 * Sends the complaint for the goods id, and the callback shows the server's message as a toast
	 * whatever the result.
	 */
	private void complaintProduct(String goodsId) {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", MiniuApplication.getInstance().getLoginUser().getUserId());
		params.put("goodsId", goodsId);
		params.put("method", "goods.complaint");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener(){
			@Override
			public void onDataLoaded(String data) {
				Result result = DldqUtils.parseResult(mContext, data);
				DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
			}
		});
	}
	
	private void showMorePopWindow(Product product) {
		
	}
	
	/**
	 * Holds the views of a one-image row so that getView finds them once per inflated row and
	 * reads them back from the tag afterwards.
	 */
	class ViewHolder0 {
		ImageView header, vTag, image0, areaImg, more;
		TextView nickName, master, description, area, likeCount, price, time;
		FrameLayout layout;
		View moreView;
	}
	
	/**
	 * Holds the views of a row with up to four image slots, as filled in by setItemLayout1.
	 */
	class ViewHolder1 {
		ImageView header, vTag, image0, image1, image2, areaImg, more;
		ImageView image3;
		TextView nickName, master, description, area, likeCount, price, time;
		FrameLayout layout;
		View moreView;
	}
	
	/**
	 * Holds the views of a row with up to nine image slots, as filled in by setItemLayout2.
	 */
	class ViewHolder2 {
		ImageView header, vTag, image0, image1, image2, areaImg, more;
		ImageView image3, image4, image5, image6, image7, image8, image9;
		TextView nickName, master, description, area, likeCount, price, time;
		FrameLayout layout;
		View moreView;
	}
	
	/**
	 * Holds the views of a nine-slot row, as filled in by setItemLayout3.
	 */
	class ViewHolder3 {
		ImageView header, vTag, image0, image1, image2, areaImg, more;
		ImageView image3, image4, image5, image6, image7, image8;
		TextView nickName, master, description, area, likeCount, price, time;
		FrameLayout layout;
		View moreView;
	}
}
