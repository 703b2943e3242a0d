/*
 * Binds a list of Order objects to rows of the orders_item layout. The caller's list is held by
 * reference, and position doubles as the item id. getView reuses recycled rows through a
 * ViewHolder kept in the view tag. It then fills the order number, thumbnail, description, price,
 * count, counterpart user and status label. setApplayText picks which party to show by comparing
 * the order's applicant id with the logged-in user, and formatPrice shows a placeholder when the
 * price is missing or zero.
 */
package org.solsavia.miniu.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.solsavia.miniu.R;
import org.solsavia.miniu.main.MiniuApplication;
import org.solsavia.miniu.model.Order;
import org.solsavia.miniu.util.DldqUtils;

public class OrdersAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Drawable mPriceLeft;
	private List<Order> mData;
	private Context mContext;

	public OrdersAdapter(Context context, List<Order> data) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// Loaded once and shared by every price row. setBounds is needed because
		// setCompoundDrawables, unlike its WithIntrinsicBounds variant, uses the drawable's
		// existing bounds and would draw nothing with empty ones.
		mPriceLeft = context.getResources().getDrawable(
				R.drawable.price_china);
		mPriceLeft.setBounds(0, 0, mPriceLeft.getMinimumWidth(),
				mPriceLeft.getMinimumHeight());
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 显示
		ViewHolder viewHolder;
		// A null convertView means no recycled row is available, so a new one is inflated and its
		// views are looked up once and cached in the tag. Otherwise the cached holder is reused,
		// so every field below must be reassigned on each call or it keeps the previous order's
		// data.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflated with a null parent, so layout params on the item root are not applied; the
			// SuppressLint only silences that lint warning.
			convertView = mInflater.inflate(R.layout.orders_item, null);
			viewHolder.orderNo = (TextView) convertView
					.findViewById(R.id.orders_item_no);
			viewHolder.image = (ImageView) convertView
					.findViewById(R.id.orders_item_img);
			viewHolder.description = (TextView) convertView
					.findViewById(R.id.orders_item_description);
			viewHolder.price = (TextView) convertView
					.findViewById(R.id.orders_item_price);
			viewHolder.count = (TextView) convertView
					.findViewById(R.id.orders_item_count);
			viewHolder.avatar = (ImageView) convertView
					.findViewById(R.id.orders_item_avatar);
			viewHolder.nickname = (TextView) convertView
					.findViewById(R.id.orders_item_nickname);
			viewHolder.applyDes = (TextView) convertView
					.findViewById(R.id.orders_item_apply);
			viewHolder.status = (TextView) convertView
					.findViewById(R.id.order_status);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Order order = mData.get(position);
		viewHolder.orderNo.setText(mContext.getResources().getString(R.string.order_detail_order_no_str, order.getOrderNo()));
		String url = order.getFirstImageUrl();
		// The thumbnail loads asynchronously through the shared ImageLoader instance, with the
		// literal "!75" appended to the URL.
		ImageLoader.getInstance().displayImage(url + "!75",
				viewHolder.image);
		viewHolder.description.setText(order.getDepictRemark());
		formatPrice(viewHolder.price, order.getPrice());
		viewHolder.count.setText(mContext.getResources().getString(R.string.order_count_str, order.getOrderNum()));
		setApplayText(order, viewHolder.avatar, viewHolder.nickname, viewHolder.applyDes);
		viewHolder.status.setText(DldqUtils.getOrderStatus(mContext.getResources(),
				order.getOrderStatus()));
		return convertView;
	}

	static class ViewHolder {
		TextView orderNo;
		ImageView image;
		TextView description;
		TextView price;
		TextView count;
		ImageView avatar;
		TextView nickname;
		TextView applyDes;
		TextView status;
	}

	/**
	 * 设置申购信息
	 * 
	 * @param order
	 * @param avatar
	 * @param nickName
	 * @param applyDes
	 */
	@SuppressLint("StringFormatMatches")
	private void setApplayText(Order order, ImageView avatar,
			TextView nickName, TextView applyDes) {
		// Integer.parseInt throws NumberFormatException if the logged-in user's id is not a
		// decimal integer. When that user is the applicant, the row shows the buyer with the
		// shopping label; otherwise it shows the applicant with the apply-to-buy label.
		if (order.getApplyUserId() == Integer.parseInt(MiniuApplication
				.getInstance().getLoginUser().getUserId())) { // 采购方
			ImageLoader.getInstance().displayImage(
					order.getBuyerAvatar() + "!75", avatar);
			nickName.setText(order.getBuyerNickName());
			applyDes.setText(R.string.shopping_str);
		} else { // 供应方
			ImageLoader.getInstance().displayImage(
					order.getApplyAvatar() + "!75", avatar);
			nickName.setText(order.getApplyNickName());
			applyDes.setText(R.string.apply_buy_str);
		}
	}

	/**
	 * 格式化商品价格
	 * 
	 * @param priceView
	 * @param price
	 */
	private void formatPrice(TextView priceView, String price) {
		// The price goes into the hint, not the text. Only null or the exact string "0" clears the
		// drawable and shows "----". Any other value, such as "0.00", keeps the currency drawable
		// with 5 px padding. Both branches set the drawable because the view may be recycled.
		if (price == null || price.equals("0")) {
			priceView.setCompoundDrawables(null, null, null, null);
			priceView.setHint("----");
		} else {
			priceView.setCompoundDrawables(mPriceLeft, null, null, null);
			priceView.setCompoundDrawablePadding(5);
			priceView.setHint(price);
		}
	}

	/**
	 * Maps status codes 0 through 5 to the matching order_status string resources; any other code
	 * returns null.
	 */
	private String getOrderStatus(int status) {
		String text = null;
		switch (status) {
		case 0:
			text = mContext.getResources().getString(R.string.order_status_0);
			break;
		case 1:
			text = mContext.getResources().getString(R.string.order_status_1);
			break;
		case 2:
			text = mContext.getResources().getString(R.string.order_status_2);
			break;
		case 3:
			text = mContext.getResources().getString(R.string.order_status_3);
			break;
		case 4:
			text = mContext.getResources().getString(R.string.order_status_4);
			break;
		case 5:
			text = mContext.getResources().getString(R.string.order_status_5);
			break;

		default:
			break;
		}
		return text;
	}
}
