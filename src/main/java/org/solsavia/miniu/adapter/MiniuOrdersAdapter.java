/*
 * Feeds a list of orders: each row shows the order number and total price through format string
 * resources, the apply time, a thumbnail, a description and a status text. The status comes from a
 * local mapping of codes 0, 1 and 2 to string resources. Rows are recycled through a ViewHolder
 * kept as the view's tag, and every field is reset on each bind.
 */
package org.solsavia.miniu.adapter;

import android.content.Context;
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
 * 秘鸟订单
 */
public class MiniuOrdersAdapter extends BaseAdapter
{
	private Context mContext;
	private List<Order> mData;
	private LayoutInflater mInflater;
	
	public MiniuOrdersAdapter(Context context, List<Order> data)
	{
		mContext = context;
		mInflater = LayoutInflater.from(context);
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
			convertView = mInflater.inflate(R.layout.miniu_order_item, null);
			
			viewHolder.image = (ImageView) convertView.findViewById(R.id.order_item_img);
			viewHolder.orderNo = (TextView) convertView.findViewById(R.id.order_item_no);
			viewHolder.time = (TextView) convertView.findViewById(R.id.order_item_time);
			viewHolder.description = (TextView) convertView.findViewById(R.id.order_item_description);
			viewHolder.price = (TextView) convertView.findViewById(R.id.order_item_price);
			viewHolder.status = (TextView) convertView.findViewById(R.id.order_item_status);
			
			convertView.setTag(viewHolder);
		} else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		Order orderBean = mData.get(position);
		// The order number is inserted into a format string resource instead of being shown raw.
		viewHolder.orderNo.setText(mContext.getResources().getString(R.string.order_detail_order_no_str, orderBean.getOrderNo()));
		// The apply timestamp is formatted as year-month-day and hour-minute text.
		viewHolder.time.setText(DldqUtils.timeStampToString(orderBean.getApplyTimeStamp(), "yyyy-MM-dd  HH:mm"));
		// This list loads the image with "!200" appended to the URL.
		ImageLoader.getInstance().displayImage(orderBean.getFirstImageUrl() + "!200", viewHolder.image);
		viewHolder.description.setText(orderBean.getDepictRemark());
		viewHolder.price.setText(mContext.getResources().getString(R.string.order_total_price_str, orderBean.getPrice()));
		viewHolder.status.setText(getOrderStatus(orderBean.getOrderStatus()));
		
		return convertView;
	}
	
	/**
	 * Maps status codes 0, 1 and 2 to their string resources. Any other code leaves the result
	 * null, and setText(null) shows an empty status.
	 */
	private String getOrderStatus(int status)
	{
		String statusStr = null;
		switch (status)
		{
			case 0:
				statusStr = mContext.getResources().getString(R.string.miniu_order_status_0);
			break;
			
			case 1:
				statusStr = mContext.getResources().getString(R.string.miniu_order_status_1);
			break;
			
			case 2:
				statusStr = mContext.getResources().getString(R.string.miniu_order_status_2);
			break;
		}
		return statusStr;
	}

	/**
	 * Caches one inflated row's image, order number, time, description, price and status views.
	 */
	class ViewHolder
	{
		ImageView image;
		TextView orderNo;
		TextView time;
		TextView description;
		TextView price;
		TextView status;
	}
}
