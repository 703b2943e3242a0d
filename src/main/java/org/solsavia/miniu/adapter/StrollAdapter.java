/*
 * Feeds a list of products into a list whose rows are never selectable, picking one of four row
 * layouts by how many pictures a product has. Each row reuses its inflated views through a holder
 * stored in the row's tag. getView picks the type, builds or recovers the holder, and binds the
 * header, description, picture grid and footer. It then wires the like, buy and chat controls that
 * the shared outer item layout gives every row. Clicks open other screens through the context,
 * send requests built from RequestUtil parameters, or post share messages to the handler passed
 * in. The product list is shared state: like toggles change its entries in place, a successful
 * delete removes from it, and each then calls notifyDataSetChanged to rebind.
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

public class StrollAdapter extends BaseAdapter {

	/**
	 * The list given by the caller, kept by reference. setProducts swaps it without notifying, and
	 * deleteProduct removes from this same object, so a caller holding the list sees the removal.
	 */
	private List<Product> products;
	private LayoutInflater mInflater;
	private Context mContext;
	private Resources mResources;
	/**
	 * Currency icon drawn left of a shown price; its bounds are fixed once in the constructor.
	 */
	private Drawable mPriceLeft;
	/**
	 * Loaded once so the wishlist toast does not look up the string resource on each tap.
	 */
	private String mAddToWished;
	/**
	 * Receives share requests from the more dialog as messages with what 100; what they do is up
	 * to the handler's owner.
	 */
	private Handler mHandler;

	/**
	 * Row layout types. Values must stay between 0 and getViewTypeCount() minus 1, because the
	 * list keeps a separate recycle pool per type value.
	 */
	private static final int TYPE_ONE = 0;
	private static final int TYPE_TWO = 1;
	private static final int TYPE_THREE = 2;
	private static final int TYPE_FOUR = 3;

	/**
	 * Resources, the toast string and the price icon are read once here. The handler must be
	 * non-null by the time a share entry is tapped.
	 */
	public StrollAdapter(Context context, List<Product> products, Handler handler) {
		super();
		this.mContext = context;
		this.mHandler = handler;
		this.mInflater = LayoutInflater.from(context);
		this.mResources = mContext.getResources();
		this.mAddToWished = mResources.getString(R.string.add_to_wishes_str);
		this.mPriceLeft = mResources.getDrawable(R.drawable.price_china);
		// setCompoundDrawables, unlike the intrinsic-bounds variant, draws with the drawable's own
		// bounds, so they are set here once to its minimum size.
		this.mPriceLeft.setBounds(0, 0, mPriceLeft.getMinimumWidth(), mPriceLeft.getMinimumHeight());
		this.products = products;
	}

	/**
	 * Replaces the backing list only; the caller must call notifyDataSetChanged for the list to
	 * redraw.
	 */
	public void setProducts(List<Product> products) {
		this.products = products;
	}

	@Override
	public int getCount() {
		// The list must be non-null; a null list throws here on the first layout pass.
		return products.size();
	}

	@Override
	public Object getItem(int position) {
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift after the removal done in deleteProduct.
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false tells the list to ask isEnabled for each row instead of assuming all
		// rows are enabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// No row is selectable or clickable as a list item; all interaction goes through listeners
		// set on child views in getView.
		return false;
	}

	@Override
	public int getItemViewType(int position) {
		// Buckets the picture count: 1 goes to TYPE_ONE, 2 and 3 to TYPE_TWO, 4 to 6 to
		// TYPE_THREE, and 7 to 9 to TYPE_FOUR. Any other count, such as 0 or 10, stays TYPE_ONE.
		// For example, 5 pictures give TYPE_THREE, the six-slot grid.
		int type = TYPE_ONE;
		Product product = products.get(position);
		switch (product.getGoodsImagesCount()) {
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
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of TYPE_ constants. Then every type gets its own recycle pool, and
		// a recycled row always holds the holder class that getView casts to.
		return 4;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		Product product = products.get(position);
		// The list recycles only views of the same type, so a non-null contentView here already
		// carries this type's holder, which keeps the casts in each branch valid.
		int type = getItemViewType(position);
		// The raw count, not the type, decides which slots are filled inside a grid: counts 2 and
		// 3 share TYPE_TWO, but 2 hides the third slot.
		int total = product.getGoodsImagesCount();
		switch (type) {
		case TYPE_ONE:
			ViewHolder0 viewHolder0 = null;
			// First use of a row: the layout is inflated once and its child views are cached in
			// the holder, which the layout method attaches as the tag.
			if (contentView == null) {
				viewHolder0 = new ViewHolder0();
				contentView = setItemLayout0(contentView, viewHolder0);
			} else {
				viewHolder0 = (ViewHolder0) contentView.getTag();
			}
			setItemValues0(product, viewHolder0, position);
			break;
		case TYPE_TWO:
			ViewHolder1 viewHolder1 = null;
			if (contentView == null) {
				viewHolder1 = new ViewHolder1();
				contentView = setItemLayout1(contentView, viewHolder1);
			} else {
				viewHolder1 = (ViewHolder1) contentView.getTag();
			}
			setItemValues1(product, viewHolder1, total, position);
			break;
		case TYPE_THREE:
			ViewHolder2 viewHolder2 = null;
			if (contentView == null) {
				viewHolder2 = new ViewHolder2();
				contentView = setItemLayout2(contentView, viewHolder2);
			} else {
				viewHolder2 = (ViewHolder2) contentView.getTag();
			}
			setItemValues2(product, viewHolder2, total, position);
			break;
		case TYPE_FOUR:
			ViewHolder3 viewHolder3 = null;
			if (contentView == null) {
				viewHolder3 = new ViewHolder3();
				contentView = setItemLayout3(contentView, viewHolder3);
			} else {
				viewHolder3 = (ViewHolder3) contentView.getTag();
			}
			setItemValues3(product, viewHolder3, total, position);
			break;
		}
		// These three controls are looked up by id on every call rather than held in the holder.
		// They are rebound each time so their listeners capture this row's product and position.
		setLikeClick(contentView.findViewById(R.id.dldq_product_item_like_view),
				(ImageView) contentView.findViewById(R.id.dldq_product_item_like_img), product, position);
		setBuyClick((TextView) contentView.findViewById(R.id.dldq_product_item_buy), product);
		setChatClick((ImageView) contentView.findViewById(R.id.dldq_product_item_chat), product);
		return contentView;
	}

	private View setItemLayout0(View contentView, ViewHolder0 viewHolder) {
		// Inflated with no parent, so the list supplies the row's layout params when it adds the
		// view.
		View view = mInflater.inflate(R.layout.dldq_product_item, null);
		// ----------------------------------------------------------
		// 商品信息头部,i.e. 用户头像、昵称、标签等
		viewHolder.header = (ImageView) view.findViewById(R.id.dldq_product_item_img);
		viewHolder.vTag = (ImageView) view.findViewById(R.id.dldq_product_item_authenticate);
		viewHolder.nickName = (TextView) view.findViewById(R.id.dldq_product_item_nickname);
		viewHolder.master = (TextView) view.findViewById(R.id.dldq_product_item_master);
		// ----------------------------------------------------------

		// ----------------------------------------------------------
		// 商品描述和图片GirdView
		viewHolder.description = (TextView) view.findViewById(R.id.dldq_product_item_description);
		viewHolder.layout = (FrameLayout) view.findViewById(R.id.dldq_product_item_gridview);
		// The one-picture strip goes into the grid frame once at inflation; the holder keeps its
		// only slot for later rebinding.
		View child = mInflater.inflate(R.layout.dldq_line_imagelines_one, null);
		viewHolder.layout.addView(child);
		viewHolder.image0 = (ImageView) child.findViewById(R.id.product_oneline_one);
		// ----------------------------------------------------------

		// ----------------------------------------------------------
		// 商品信息底部,i.e. 价格、时间、地点、喜欢数和更多
		viewHolder.price = (TextView) view.findViewById(R.id.dldq_product_item_price);
		viewHolder.time = (TextView) view.findViewById(R.id.dldq_product_item_time);
		viewHolder.area = (TextView) view.findViewById(R.id.dldq_product_item_area);
		viewHolder.likeCount = (TextView) view.findViewById(R.id.dldq_product_item_like_count);
		viewHolder.more = (ImageView) view.findViewById(R.id.dldq_product_item_more);
		// The holder is stored as the tag so getView can recover it from a recycled row without
		// calling findViewById again.
		view.setTag(viewHolder);
		// ----------------------------------------------------------

		return view;
	}

	private void setItemValues0(final Product product, ViewHolder0 viewHolder, int position) {

		// ----------------------------------------------------------
		// 商品信息头部,i.e. 用户头像、昵称、标签等
		final User user = product.getUserInfo();
		displayImage(user.getAvatar(), viewHolder.header);
		// Role type 3 shows the badge; any other value hides it with GONE so the badge takes no
		// space.
		viewHolder.vTag.setVisibility(user.getRoleType() == 3 ? View.VISIBLE : View.GONE);
		// The avatar gets the profile click here; the two-argument displayImage used for avatars
		// attaches no listener of its own.
		setPeronDetail(viewHolder.header, product);
		viewHolder.nickName.setText(user.getNickName());
		// A recommendation flag of 1 shows the label.
		showMaster(viewHolder.master, product.getIsSysRecommend());
		// ----------------------------------------------------------

		// ----------------------------------------------------------
		// 商品描述和图片GirdView
		setDescription(viewHolder.description, product);
		String[] arr = formatArr(product.getGoodsImages());
		// A null or empty image string yields null. In that case the picture grid is hidden, so a
		// recycled row shows none of another product's picture; the footer below is bound anyway.
		viewHolder.layout.setVisibility(arr != null ? View.VISIBLE : View.GONE);
		if (arr != null) {
			// The split array is saved on the product so later actions, such as the one-key
			// download in the more dialog, read the same URLs.
			product.setImages(arr);
			// Passing the whole array and the index lets a tap open the pager at this picture.
			displayImage(arr[0], viewHolder.image0, arr, 0);
		}
		// ----------------------------------------------------------

		// ----------------------------------------------------------
		// 商品信息底部,i.e. 价格、时间、地点、喜欢数和更多
		formarPrice(viewHolder.price, product);
		long time = product.getCreateTime();
		// Footer values are written as hints, not text, so they show in the hint colour while the
		// text stays empty; the setHintTextColor call below relies on this.
		viewHolder.time.setHint(DldqUtils.getTimeFormat(mContext, time));
		setPosition(viewHolder.area, product.getPosition());
		viewHolder.likeCount.setHint(product.getPraiseCount() + "");
		// The hint colour marks whether the logged-in user has already liked this product, shown
		// by a flag of 1.
		viewHolder.likeCount
				.setHintTextColor(mResources.getColor(product.getIsMyPraise() == 1 ? R.color.label_text_color
						: R.color.order_no_color));
		// Binding the more button per row captures this product and position, and whether the
		// product is the user's own.
		setMoreClick(viewHolder.more, product, position);
		// ----------------------------------------------------------
	}

	private View setItemLayout1(View contentView, ViewHolder1 viewHolder) {
		View view = mInflater.inflate(R.layout.dldq_product_item, null);
		// ----------------------------------------------------------
		// 商品信息头部,i.e. 用户头像、昵称、标签等
		viewHolder.header = (ImageView) view.findViewById(R.id.dldq_product_item_img);
		viewHolder.vTag = (ImageView) view.findViewById(R.id.dldq_product_item_authenticate);
		viewHolder.nickName = (TextView) view.findViewById(R.id.dldq_product_item_nickname);
		viewHolder.master = (TextView) view.findViewById(R.id.dldq_product_item_master);
		// ----------------------------------------------------------

		// ----------------------------------------------------------
		// 商品描述和图片GirdView
		viewHolder.description = (TextView) view.findViewById(R.id.dldq_product_item_description);
		viewHolder.layout = (FrameLayout) view.findViewById(R.id.dldq_product_item_gridview);
		// The three-slot strip replaces the one-slot strip. All four types share the same outer
		// item layout and ids, which lets getView find the like, buy and chat controls the same
		// way for every row.
		View child = mInflater.inflate(R.layout.dldq_line_imagelines_1, null);
		viewHolder.layout.addView(child);
		viewHolder.image0 = (ImageView) child.findViewById(R.id.product_oneline_one);
		viewHolder.image1 = (ImageView) child.findViewById(R.id.product_oneline_two);
		viewHolder.image2 = (ImageView) child.findViewById(R.id.product_oneline_three);
		// ----------------------------------------------------------

		// ----------------------------------------------------------
		// 商品信息底部,i.e. 价格、时间、地点、喜欢数和更多
		viewHolder.price = (TextView) view.findViewById(R.id.dldq_product_item_price);
		viewHolder.time = (TextView) view.findViewById(R.id.dldq_product_item_time);
		viewHolder.area = (TextView) view.findViewById(R.id.dldq_product_item_area);
		viewHolder.likeCount = (TextView) view.findViewById(R.id.dldq_product_item_like_count);
		viewHolder.more = (ImageView) view.findViewById(R.id.dldq_product_item_more);
		view.setTag(viewHolder);
		// ----------------------------------------------------------

		return view;
	}

	private void setItemValues1(final Product product, ViewHolder1 viewHolder, int total, int position) {

		// ----------------------------------------------------------
		// 商品信息头部,i.e. 用户头像、昵称、标签等
		final User user = product.getUserInfo();
		displayImage(user.getAvatar(), viewHolder.header);
		viewHolder.vTag.setVisibility(user.getRoleType() == 3 ? View.VISIBLE : View.GONE);
		setPeronDetail(viewHolder.header, product);
		viewHolder.nickName.setText(user.getNickName());
		showMaster(viewHolder.master, product.getIsSysRecommend());
		// ----------------------------------------------------------

		// ----------------------------------------------------------
		// 商品描述和图片GirdView
		setDescription(viewHolder.description, product);
		String[] arr = formatArr(product.getGoodsImages());
		// The slot binding and the whole footer binding sit inside this check, so they run only
		// when the image string splits into an array.
		if (arr != null) {
			product.setImages(arr);
			// arr[0] and arr[1] are read with no length check, so the string must split into at
			// least as many URLs as the picture count; for a count of 3, arr[2] is read too.
			displayImage(arr[0], viewHolder.image0, arr, 0);
			displayImage(arr[1], viewHolder.image1, arr, 1);
			// With 2 pictures the third slot turns INVISIBLE rather than GONE, so it keeps its
			// space in the strip. A recycled 3-picture row gets the slot back through VISIBLE.
			if (total == 3) {
				displayImage(arr[2], viewHolder.image2, arr, 2);
				viewHolder.image2.setVisibility(View.VISIBLE);
			} else {
				viewHolder.image2.setVisibility(View.INVISIBLE);
			}
			// ----------------------------------------------------------

			// ----------------------------------------------------------
			// 商品信息底部,i.e. 价格、时间、地点、喜欢数和更多
			formarPrice(viewHolder.price, product);
			long time = product.getCreateTime();
			viewHolder.time.setHint(DldqUtils.getTimeFormat(mContext, time));
			setPosition(viewHolder.area, product.getPosition());
			viewHolder.likeCount.setHint(product.getPraiseCount() + "");
			viewHolder.likeCount
					.setHintTextColor(mResources.getColor(product.getIsMyPraise() == 1 ? R.color.label_text_color
							: R.color.order_no_color));
			setMoreClick(viewHolder.more, product, position);
			// ----------------------------------------------------------
		}
	}

	private View setItemLayout2(View contentView, ViewHolder2 viewHolder) {
		View view = mInflater.inflate(R.layout.dldq_product_item, null);
		// ----------------------------------------------------------
		// 商品信息头部,i.e. 用户头像、昵称、标签等
		viewHolder.header = (ImageView) view.findViewById(R.id.dldq_product_item_img);
		viewHolder.vTag = (ImageView) view.findViewById(R.id.dldq_product_item_authenticate);
		viewHolder.nickName = (TextView) view.findViewById(R.id.dldq_product_item_nickname);
		viewHolder.master = (TextView) view.findViewById(R.id.dldq_product_item_master);
		// ----------------------------------------------------------

		// ----------------------------------------------------------
		// 商品描述和图片GirdView
		viewHolder.description = (TextView) view.findViewById(R.id.dldq_product_item_description);
		viewHolder.layout = (FrameLayout) view.findViewById(R.id.dldq_product_item_gridview);
		// Six-slot strip used for 4 to 6 pictures; every slot is cached so the switch in
		// setItemValues2 can place pictures freely.
		View child = mInflater.inflate(R.layout.dldq_line_imagelines_2, null);
		viewHolder.layout.addView(child);
		viewHolder.image0 = (ImageView) child.findViewById(R.id.product_oneline_one);
		viewHolder.image1 = (ImageView) child.findViewById(R.id.product_oneline_two);
		viewHolder.image2 = (ImageView) child.findViewById(R.id.product_oneline_three);
		viewHolder.image3 = (ImageView) child.findViewById(R.id.product_oneline_four);
		viewHolder.image4 = (ImageView) child.findViewById(R.id.product_oneline_five);
		viewHolder.image5 = (ImageView) child.findViewById(R.id.product_oneline_six);
		// ----------------------------------------------------------

		// ----------------------------------------------------------
		// 商品信息底部,i.e. 价格、时间、地点、喜欢数和更多
		viewHolder.price = (TextView) view.findViewById(R.id.dldq_product_item_price);
		viewHolder.time = (TextView) view.findViewById(R.id.dldq_product_item_time);
		viewHolder.area = (TextView) view.findViewById(R.id.dldq_product_item_area);
		viewHolder.likeCount = (TextView) view.findViewById(R.id.dldq_product_item_like_count);
		viewHolder.more = (ImageView) view.findViewById(R.id.dldq_product_item_more);
		view.setTag(viewHolder);
		// ----------------------------------------------------------

		return view;
	}

	private void setItemValues2(final Product product, ViewHolder2 viewHolder, int total, int position) {

		// ----------------------------------------------------------
		// 商品信息头部,i.e. 用户头像、昵称、标签等
		final User user = product.getUserInfo();
		displayImage(user.getAvatar(), viewHolder.header);
		viewHolder.vTag.setVisibility(user.getRoleType() == 3 ? View.VISIBLE : View.GONE);
		setPeronDetail(viewHolder.header, product);
		viewHolder.nickName.setText(user.getNickName());
		showMaster(viewHolder.master, product.getIsSysRecommend());
		// ----------------------------------------------------------

		// ----------------------------------------------------------
		// 商品描述和图片GirdView
		setDescription(viewHolder.description, product);
		String[] arr = formatArr(product.getGoodsImages());
		if (arr != null) {
			product.setImages(arr);
			displayImage(arr[0], viewHolder.image0, arr, 0);
			displayImage(arr[1], viewHolder.image1, arr, 1);
			// Four pictures skip slots image2 and image5: arr[2] goes to image3 and arr[3] to
			// image4, while the pager indices stay 2 and 3, so a tap still opens the matching
			// picture. Five pictures fill slots 0 to 4, and six fill all of them.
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
				// Visibility is set in every case because a recycled row of this type may come
				// from a product with a different count.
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
			}
			// ----------------------------------------------------------

			// ----------------------------------------------------------
			// 商品信息底部,i.e. 价格、时间、地点、喜欢数和更多
			formarPrice(viewHolder.price, product);
			long time = product.getCreateTime();
			viewHolder.time.setHint(DldqUtils.getTimeFormat(mContext, time));
			setPosition(viewHolder.area, product.getPosition());
			viewHolder.likeCount.setHint(product.getPraiseCount() + "");
			viewHolder.likeCount
					.setHintTextColor(mResources.getColor(product.getIsMyPraise() == 1 ? R.color.label_text_color
							: R.color.order_no_color));
			setMoreClick(viewHolder.more, product, position);
			// ----------------------------------------------------------
		}
	}

	private View setItemLayout3(View contentView, ViewHolder3 viewHolder) {
		View view = mInflater.inflate(R.layout.dldq_product_item, null);
		// ----------------------------------------------------------
		// 商品信息头部,i.e. 用户头像、昵称、标签等
		viewHolder.header = (ImageView) view.findViewById(R.id.dldq_product_item_img);
		viewHolder.vTag = (ImageView) view.findViewById(R.id.dldq_product_item_authenticate);
		viewHolder.nickName = (TextView) view.findViewById(R.id.dldq_product_item_nickname);
		viewHolder.master = (TextView) view.findViewById(R.id.dldq_product_item_master);
		// ----------------------------------------------------------

		// ----------------------------------------------------------
		// 商品描述和图片GirdView
		viewHolder.description = (TextView) view.findViewById(R.id.dldq_product_item_description);
		viewHolder.layout = (FrameLayout) view.findViewById(R.id.dldq_product_item_gridview);
		// Nine-slot strip used for 7 to 9 pictures; all nine slots are cached here.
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
		// ----------------------------------------------------------

		// ----------------------------------------------------------
		// 商品信息底部,i.e. 价格、时间、地点、喜欢数和更多
		viewHolder.price = (TextView) view.findViewById(R.id.dldq_product_item_price);
		viewHolder.time = (TextView) view.findViewById(R.id.dldq_product_item_time);
		viewHolder.area = (TextView) view.findViewById(R.id.dldq_product_item_area);
		viewHolder.likeCount = (TextView) view.findViewById(R.id.dldq_product_item_like_count);
		viewHolder.more = (ImageView) view.findViewById(R.id.dldq_product_item_more);
		view.setTag(viewHolder);
		// ----------------------------------------------------------

		return view;
	}

	private void setItemValues3(final Product product, ViewHolder3 viewHolder, int total, int position) {

		// ----------------------------------------------------------
		// 商品信息头部,i.e. 用户头像、昵称、标签等
		final User user = product.getUserInfo();
		displayImage(user.getAvatar(), viewHolder.header);
		viewHolder.vTag.setVisibility(user.getRoleType() == 3 ? View.VISIBLE : View.GONE);
		setPeronDetail(viewHolder.header, product);
		viewHolder.nickName.setText(user.getNickName());
		showMaster(viewHolder.master, product.getIsSysRecommend());
		// ----------------------------------------------------------

		// ----------------------------------------------------------
		// 商品描述和图片GirdView
		setDescription(viewHolder.description, product);
		String[] arr = formatArr(product.getGoodsImages());
		if (arr != null) {
			product.setImages(arr);
			// Slots 0 to 6 are always filled, since this type covers only 7 to 9 pictures; only
			// slots 7 and 8 vary.
			displayImage(arr[0], viewHolder.image0, arr, 0);
			displayImage(arr[1], viewHolder.image1, arr, 1);
			displayImage(arr[2], viewHolder.image2, arr, 2);
			displayImage(arr[3], viewHolder.image3, arr, 3);
			displayImage(arr[4], viewHolder.image4, arr, 4);
			displayImage(arr[5], viewHolder.image5, arr, 5);
			displayImage(arr[6], viewHolder.image6, arr, 6);
			// For example, 8 pictures put arr[7] into image7 and hide image8; 7 pictures hide
			// both.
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
			}
			// ----------------------------------------------------------

			// ----------------------------------------------------------
			// 商品信息底部,i.e. 价格、时间、地点、喜欢数和更多
			formarPrice(viewHolder.price, product);
			long time = product.getCreateTime();
			viewHolder.time.setHint(DldqUtils.getTimeFormat(mContext, time));
			setPosition(viewHolder.area, product.getPosition());
			viewHolder.likeCount.setHint(product.getPraiseCount() + "");
			viewHolder.likeCount
					.setHintTextColor(mResources.getColor(product.getIsMyPraise() == 1 ? R.color.label_text_color
							: R.color.order_no_color));
			setMoreClick(viewHolder.more, product, position);
			// ----------------------------------------------------------
		}
	}

	private void setPosition(TextView area, String pos) {
		// A null or empty location hides the field with GONE; otherwise it shows as a hint like
		// the other footer values.
		if (pos != null && !pos.equals("")) {
			area.setVisibility(View.VISIBLE);
			area.setHint(pos);
		} else {
			area.setVisibility(View.GONE);
		}
	}

	private void setBuyClick(TextView buyView, final Product product) {
		final MiniuApplication app = MiniuApplication.getInstance();
		// The product's own seller gets no buy button. The owner's id is the receiver of equals,
		// so it must be non-null.
		if (product.getUserInfo().getUserId().equals(app.getLoginUser().getUserId())) {
			buyView.setVisibility(View.GONE);
		} else {
			buyView.setVisibility(View.VISIBLE);
			buyView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checked at click time: for a seller with role type 1 the user only gets a
					// toast and no screen opens.
					if (product.getUserInfo().getRoleType() == 1) {
						DldqUtils.makeToastMsg(mContext, "TA不是买手，不能申请代购!").show();
						return;
					}

					Intent intent = new Intent(mContext, ShoppingActivity.class);
					// The whole product object travels as the intent extra.
					intent.putExtra("product", product);
					mContext.startActivity(intent);
				}
			});
		}
	}

	/**
	 * The comment screen is reachable only by tapping a non-empty description, because the click
	 * listener is set only in that branch.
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
	 * Splits on commas: for example, a string with three comma-separated URLs yields three
	 * entries. Null or empty input gives null, which callers treat as no pictures. String.split
	 * drops trailing empty entries, so a trailing comma adds no entry.
	 */
	private String[] formatArr(String images) {
		String[] array = null;
		if (images != null && !images.equals("")) {
			array = images.split(",");
		}
		return array;
	}

	private void showMaster(TextView tv, int isSystem) {
		// INVISIBLE rather than GONE keeps the label's space, so the header does not shift between
		// recommended and other products.
		tv.setVisibility((isSystem == 1) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * A buy-button flag of 0 hides the price entirely. Otherwise a price flag of 0 shows the fixed
	 * inquiry text with no icon, and any other value shows the currency icon before the price.
	 */
	private void formarPrice(TextView tv, Product product) {
		if (product.getIsShowBuyBtn() == 0) {
			tv.setVisibility(View.GONE);
			return;
		}
		tv.setVisibility(View.VISIBLE);
		int isShow = product.getIsShowPrice();
		if (isShow == 0) {
			// The icon is cleared explicitly because a recycled row keeps compound drawables from
			// the product it showed last.
			tv.setCompoundDrawables(null, null, null, null);
			tv.setHint("询价请私信");
		} else {
			tv.setCompoundDrawables(mPriceLeft, null, null, null);
			// This padding value is in pixels.
			tv.setCompoundDrawablePadding(5);
			String price = product.getPrice();
			tv.setHint(price);
		}
	}

	/**
	 * An empty or null label hides the view; otherwise commas become spaces before the label is
	 * formatted into the string resource.
	 */
	private void showLable(TextView tv, String label) {
		if (label == null || label.equals("")) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(mResources.getString(R.string.product_item_label_str, label.replace(",", " ")));
		}
	}

	/**
	 * Picks how the picture loads from the array size and the slot index. A lone picture gets the
	 * large placeholder and the !500 suffix, the first of several gets the small placeholder and
	 * !75, and the rest go through displayProductImage. The click listener captures the full array
	 * and the index.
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

	private void displayImage(String url, ImageView image) {
		// Used for avatars: no placeholder is set first and no click is attached; only the !75
		// suffix is appended to the URL.
		ImageLoader.getInstance().displayImage(url + "!75", image);
	}

	private void displayProductImage(String url, ImageView image) {
		// The placeholder is set before loading so a recycled slot does not show the previous
		// product's picture while the new one loads. The resource is decoded again on each call.
		image.setImageBitmap(BitmapFactory.decodeResource(mResources, R.drawable.dldq_image_default_bg));
		ImageLoader.getInstance().displayImage(url + "!75", image);
	}

	private void displayFirstImage(boolean only, final ImageView image, final String url) {
		image.setImageBitmap(BitmapFactory.decodeResource(mResources, only ? R.drawable.dldq_image_default_big_bg
				: R.drawable.dldq_image_default_bg));
		// Only first pictures get this listener. Once loaded, the bitmap is also put into the
		// loader's memory cache under the bare URL without its suffix, so a lookup by that URL
		// finds it.
		ImageLoader.getInstance().displayImage(url + (only ? "!500" : "!75"), image, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				ImageLoader.getInstance().getMemoryCache().put(url, loadedImage);
			}
		});
	}

	private void setPeronDetail(ImageView imageView, final Product product) {
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PersonInfoDetailActivity.class);
				// Only the owner's user id is passed; the profile screen works from that alone.
				intent.putExtra("userId", product.getUserInfo().getUserId());
				mContext.startActivity(intent);
			}
		});
	}

	private void setChatClick(ImageView img, final Product product) {
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				User currUser = MiniuApplication.getInstance().getLoginUser();
				User user = product.getUserInfo();
				// Self-chat is detected by comparing chat ids, not user ids. The logged-in user's
				// chat id is the receiver of equals, so it must be non-null.
				if (currUser.getHxUId().equals(user.getHxUId())) {
					DldqUtils.makeToastMsg(mContext, "不能和自己聊天").show();
					return;
				}

				Intent intent = new Intent(mContext, ChatActivity.class);
				intent.putExtra("userId", user.getHxUId());
				intent.putExtra("userInfo", user);

				// The product's id, description, price, first image and picture count go along
				// with the chat request under this link type.
				intent.putExtra("withLinkType", "extMessageType_Goods");
				intent.putExtra("goodsId", product.getGoodsId() + "");
				intent.putExtra("goodsDescription", product.getDepictRemark());
				intent.putExtra("goodsPrice", product.getPrice());
				intent.putExtra("firstImageUrl", product.getFirstImageUrl());
				intent.putExtra("goodsImageCount", product.getGoodsImagesCount());
				mContext.startActivity(intent);
			}
		});
	}

	private void setCommentClick(View view, final Product product) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CommentsActivity.class);
				// The goods id is sent as a string built from the product's id, together with the
				// picture count.
				intent.putExtra("goodsId", product.getGoodsId() + "");
				intent.putExtra("goodsCount", product.getGoodsImagesCount());
				mContext.startActivity(intent);
			}
		});
	}

	private void setLikeClick(View likeView, final ImageView img, final Product product, final int position) {
		// Read when the row binds, and captured by the click listener below.
		final String userId = MiniuApplication.getInstance().getLoginUser().getUserId();
		// The icon is set on every bind so a recycled row shows this product's like state, not the
		// last one's.
		img.setImageResource(product.getIsMyPraise() == 1 ? R.drawable.product_like_pressed
				: R.drawable.product_like_normal);
		likeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The product is read by position from the current list at click time, not taken
				// from the product captured at bind time.
				Product pro = products.get(position);
				final String goodsId = pro.getGoodsId() + "";
				// Example: a product with 5 likes that the user has not yet liked sends the add
				// method, its flag becomes 1, the icon turns pressed and the count becomes 6.
				// Clicking again sends cancel and returns the count to 5.
				final boolean isLike = (pro.getIsMyPraise() == 1) ? true : false;
				RequestParams params = RequestUtil.getParams();
				// userId
				params.put("userId", userId);
				// goodsId
				params.put("goodsId", goodsId);
				// method
				params.put("method", isLike ? "user.goodspraise.cancel" : "user.goodspraise.add");
				// Local state changes before the request is sent. The request passes a null
				// listener, so the UI never waits for or reacts to the server's answer.
				pro.setIsMyPraise(isLike ? 0 : 1); // 设置赞的状态
				img.setImageResource(isLike ? R.drawable.product_like_normal : R.drawable.product_like_pressed); // 替换UI图片
				pro.setPraiseCount(isLike ? (pro.getPraiseCount() - 1) : (pro.getPraiseCount() + 1));
				// 发送请求
				RequestUtil.requestResultGet(params, null);
				// Rebinding refreshes the count hint and its colour, which this listener does not
				// touch directly.
				notifyDataSetChanged();
			}
		});
	}

	private void setMoreClick(ImageView img, final Product product, final int position) {
		String pUserId = product.getUserInfo().getUserId();
		String userId = MiniuApplication.getInstance().getLoginUser().getUserId();

		// Ownership is computed once at bind time and decides which dialog layout and which
		// actions appear.
		final boolean isMySelf = pUserId.equals(userId);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A themed dialog pinned to the bottom of the window that closes on an outside
				// touch.
				final Dialog dlg = new Dialog(mContext, R.style.DldqTheme_DataSheet);
				android.view.Window window = dlg.getWindow();
				window.setGravity(Gravity.BOTTOM);
				dlg.setCanceledOnTouchOutside(true);
				dlg.setContentView(isMySelf ? R.layout.alert_dialog_more_del_layout
						: R.layout.alert_dialog_more_layout);
				// Listeners must be set after setContentView, since they look up views in the
				// dialog's content.
				setMoreListener(dlg, isMySelf, product, position);
				dlg.show();
			}
		});
	}

	private void setMoreListener(final Dialog dialog, final boolean isMyself, final Product product,
			final int position) {
		// Both share entries exist in both dialog layouts. They differ only in arg1, 1 here and 0
		// below, and carry the product as the message object.
		View weixinFriend = dialog.findViewById(R.id.product_more_weixin_friend);
		weixinFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				Message msg = new Message();
				msg.what = 100;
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
				msg.what = 100;
				msg.obj = product;
				msg.arg1 = 0;
				mHandler.sendMessage(msg);

			}
		});
		// Holds the delete entry for the owner or the complaint entry for everyone else; one
		// listener below serves both by checking isMyself.
		View last;
		if (isMyself) {
			last = dialog.findViewById(R.id.product_more_del);
		} else {
			// These entries are looked up only for other users' products, so only the non-owner
			// layout has to contain their ids.
			View oneKeyDownload = dialog.findViewById(R.id.product_more_one_key);
			oneKeyDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss(); // 关闭弹出框
					// A flag of 0 blocks the download with a toast. Otherwise the task gets the
					// URL array stored on the product during binding, so it depends on the row
					// having been bound with a non-empty image string.
					if (product.getIsShowImgDLBtn() == 0) {
						DldqUtils.makeToastMsg(mContext, "该用户未授权你使用此功能").show();
					} else {
						DldqUtils.makeToastMsg(mContext, "开始下载...").show();
						// 异步下载图片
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
					dialog.dismiss(); // 关闭弹出框
					if (isMyself) {
						Toast.makeText(mContext, "这是你自己发布的哦，不要太自恋！", Toast.LENGTH_SHORT).show();
					} else {
						// As in setLikeClick, the product is read by position at click time. The
						// collect request goes out only when the product is not yet in the
						// wishlist, but the added toast shows either way.
						Product pro = products.get(position);
						if (pro.getIsMyLike() == 0) {
							RequestParams params = RequestUtil.getParams();
							params.put("userId", MiniuApplication
									.getInstance().getLoginUser().getUserId());
							params.put("goodsId", pro.getGoodsId() + "");
							params.put("v", "2.0");
							params.put("method", "user.collect.add");
							RequestUtil.requestResultGet(params, null);
						}
						DldqUtils.makeToastMsg(mContext, mAddToWished).show();
					}
				}
			});
		}
		// Both choices first close the sheet, then ask for confirmation in a separate alert before
		// any request is sent.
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

		// Present in both dialog layouts; it only closes the sheet.
		View cancel = dialog.findViewById(R.id.popup_text_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss(); // 关闭弹出框
			}
		});
	}

	private void showDeleteDialog(final Product product) {
		// The confirming action sits on the negative button labelled ok; the positive button
		// labelled cancel only closes the alert.
		AlertDialog dialog = new AlertDialog.Builder(mContext).setMessage(R.string.delete_product_msg_str)
				.setPositiveButton(R.string.cancel, null)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteProduct(product);
					}
				}).create();
		dialog.show();
	}

	private void deleteProduct(final Product product) {
		// The progress dialog stays up until the answer arrives, and the callback dismisses it
		// before parsing.
		final DldqProgressDialog pDialog = DldqUtils
				.getDialog(mContext, mResources.getString(R.string.delete_product_deling_str));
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
					// List.remove uses equals, so the first element equal to this product is taken
					// out of the shared list, and the rows redraw.
					products.remove(product);
					notifyDataSetChanged();
					DldqUtils.makeToastMsg(mContext, mResources.getString(R.string.delete_product_success_str))
							.show();
				} else {
					DldqUtils.makeToastMsg(mContext, mResources.getString(R.string.delete_product_failed_str)).show();
				}
			}
		});
	}

	private void showComplaintDialog(final String goodsId) {
		AlertDialog dialog = new AlertDialog.Builder(mContext).setMessage(R.string.complaint_product_str)
				.setPositiveButton(R.string.cancel, null)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						complaintProduct(goodsId);
					}
				}).create();
		dialog.show();
	}

	private void complaintProduct(String goodsId) {
		// The server's message from the parsed result is shown as a toast whatever the outcome, so
		// the server decides the wording for success and failure.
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

	/**
	 * Caches the child views of a one-picture row so rebinding skips findViewById.
	 */
	class ViewHolder0 {
		// ----------------------------------------------------------
		// 商品信息头部,i.e. 用户头像、昵称、标签等
		ImageView header;
		ImageView vTag;
		TextView nickName;
		TextView master;
		// ----------------------------------------------------------

		// ----------------------------------------------------------
		// 商品描述和图片GirdView
		TextView description;
		/**
		 * The frame the picture strip is added into; setItemValues0 hides it when there are no
		 * pictures.
		 */
		FrameLayout layout;
		ImageView image0;
		// ----------------------------------------------------------

		// ----------------------------------------------------------
		// 商品信息底部,i.e. 价格、时间、地点、喜欢数和更多
		TextView price;
		TextView time;
		TextView area;
		TextView likeCount;
		ImageView more;
		// ----------------------------------------------------------
	}

	/**
	 * Holder for rows with 2 or 3 pictures; image2 is the slot shown or hidden.
	 */
	class ViewHolder1 {
		// ----------------------------------------------------------
		// 商品信息头部,i.e. 用户头像、昵称、标签等
		ImageView header;
		ImageView vTag;
		TextView nickName;
		TextView master;
		// ----------------------------------------------------------

		// ----------------------------------------------------------
		// 商品描述和图片GirdView
		TextView description;
		FrameLayout layout;
		ImageView image0;
		ImageView image1;
		ImageView image2;
		// ----------------------------------------------------------

		// ----------------------------------------------------------
		// 商品信息底部,i.e. 价格、时间、地点、喜欢数和更多
		TextView price;
		TextView time;
		TextView area;
		TextView likeCount;
		ImageView more;
		// ----------------------------------------------------------
	}

	/**
	 * Holder for rows with 4 to 6 pictures; image2 and image5 are the slots shown or hidden.
	 */
	class ViewHolder2 {
		// ----------------------------------------------------------
		// 商品信息头部,i.e. 用户头像、昵称、标签等
		ImageView header;
		ImageView vTag;
		TextView nickName;
		TextView master;
		// ----------------------------------------------------------

		// ----------------------------------------------------------
		// 商品描述和图片GirdView
		TextView description;
		FrameLayout layout;
		ImageView image0;
		ImageView image1;
		ImageView image2;
		ImageView image3;
		ImageView image4;
		ImageView image5;
		// ----------------------------------------------------------

		// ----------------------------------------------------------
		// 商品信息底部,i.e. 价格、时间、地点、喜欢数和更多
		TextView price;
		TextView time;
		TextView area;
		TextView likeCount;
		ImageView more;
		// ----------------------------------------------------------
	}

	/**
	 * Holder for rows with 7 to 9 pictures; image7 and image8 are the slots shown or hidden.
	 */
	class ViewHolder3 {
		// ----------------------------------------------------------
		// 商品信息头部,i.e. 用户头像、昵称、标签等
		ImageView header;
		ImageView vTag;
		TextView nickName;
		TextView master;
		// ----------------------------------------------------------

		// ----------------------------------------------------------
		// 商品描述和图片GirdView
		TextView description;
		FrameLayout layout;
		ImageView image0;
		ImageView image1;
		ImageView image2;
		ImageView image3;
		ImageView image4;
		ImageView image5;
		ImageView image6;
		ImageView image7;
		ImageView image8;
		// ----------------------------------------------------------

		// ----------------------------------------------------------
		// 商品信息底部,i.e. 价格、时间、地点、喜欢数和更多
		TextView price;
		TextView time;
		TextView area;
		TextView likeCount;
		ImageView more;
		// ----------------------------------------------------------
	}
}
