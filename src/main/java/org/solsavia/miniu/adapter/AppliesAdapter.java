/*
 * Feeds a list view of orders, one row per Order, showing buyer nickname, thumbnail, description,
 * price, count and a status text from DldqUtils. Rows are recycled through a ViewHolder kept as
 * the row's tag, so the child lookups run only when a row is first inflated. The price cell gets a
 * prefix icon, sized once in the constructor, unless the price is missing or "0", in which case a
 * dash placeholder is shown instead.
 */
package org.solsavia.miniu.adapter;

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
import org.solsavia.miniu.model.Order;
import org.solsavia.miniu.util.DldqUtils;

/**
 * 内购订单
 */
public class AppliesAdapter extends BaseAdapter
{
	private Context mContext;
	private List<Order> mData;
	private LayoutInflater mInflater;
	private Drawable mPriceLeft;
	
	public AppliesAdapter(Context context, List<Order> data)
	{
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are
		// fixed here once to the drawable's minimum size and reused by every row.
		mPriceLeft = context.getResources().getDrawable(R.drawable.price_china);
		mPriceLeft.setBounds(0, 0, mPriceLeft.getMinimumWidth(), mPriceLeft.getMinimumHeight());
		mData = data;
	}
	
	@Override
	public int getCount()
	{
		return mData.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mData.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;

		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.applies_item, null);
			
			viewHolder.nickname = (TextView) convertView.findViewById(R.id.applies_item_nickname);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.applies_item_img);
			viewHolder.description = (TextView) convertView.findViewById(R.id.applies_item_description);
			viewHolder.price = (TextView) convertView.findViewById(R.id.applies_item_price);
			viewHolder.count = (TextView) convertView.findViewById(R.id.applies_item_count);
			viewHolder.status = (TextView) convertView.findViewById(R.id.order_status);
			
			convertView.setTag(viewHolder);
		} else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Order orderBean = mData.get(position);
		viewHolder.nickname.setText(orderBean.getBuyerNickName());
		// Each bind reloads the image into the reused ImageView, replacing whatever an earlier row
		// put there; the URL gets "!75" appended.
		ImageLoader.getInstance().displayImage(orderBean.getFirstImageUrl() + "!75", viewHolder.image);
		viewHolder.description.setText(orderBean.getDepictRemark());
		formatPrice(viewHolder.price, orderBean.getPrice());
		// The order count is inserted into a format string resource rather than shown raw.
		viewHolder.count.setText(mContext.getResources().getString(R.string.order_count_str, orderBean.getOrderNum()));
		viewHolder.status.setText(DldqUtils.getOrderStatus(mContext.getResources(), orderBean.getOrderStatus()));
		return convertView;
	}
	
	/**
	 * Both branches set the compound drawables explicitly, so a recycled row never keeps the icon
	 * from a previous order. The value is written as a hint, so it shows only while the view has
	 * no text; for example, null or "0" gives "----" with no icon, and "12" gives the icon, 5 px
	 * of padding and "12".
	 */
	private void formatPrice(TextView tv, String price)
	{
		if (price == null || price.equals("0"))
		{
			tv.setCompoundDrawables(null, null, null, null);
			tv.setHint("----");
		} else {
			tv.setCompoundDrawables(mPriceLeft, null, null, null);
			tv.setCompoundDrawablePadding(5);
			tv.setHint(price);
		}
	}

	/**
	 * Caches one inflated row's child views so rebinding skips findViewById.
	 */
	class ViewHolder
	{
		TextView nickname;
		ImageView image;
		TextView description;
		TextView price;
		TextView count;
		TextView status;
	}
}
