/*
 * Lists released products as a timeline: each row shows an image and a description. A date label
 * appears only when the creation date differs from the row above. The product list is supplied
 * through setProducts and held by reference. getCount, getItem and getView all read it, so it must
 * be set before the adapter is attached to a list. isSameDay and formatTime both turn the creation
 * timestamp into text with DldqUtils.timeStampToString.
 */
package org.solsavia.miniu.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.ProductItem;
import org.solsavia.miniu.util.DldqUtils;

public class ReleaseAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Resources mResources;
	private List<ProductItem> products;

	public ReleaseAdapter(Context context) {
		mResources = context.getResources();
		mInflater = LayoutInflater.from(context);
	}

	public List<ProductItem> getProducts() {
		return products;
	}

	public void setProducts(List<ProductItem> products) {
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
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 显示
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.release_list_item, null);
			viewHolder.time = (TextView) convertView
					.findViewById(R.id.list_item_time);
			viewHolder.image = (ImageView) convertView
					.findViewById(R.id.list_item_img);
			viewHolder.description = (TextView) convertView
					.findViewById(R.id.list_item_description);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ProductItem productItem = products.get(position);
		// Row 0 always shows its date. Later rows compare the yyyy-MM-dd form of their creation
		// time with the previous row's, and on a match the label is INVISIBLE so it keeps its
		// space and rows stay aligned. With three items from one day followed by one from the
		// next, only rows 0 and 3 show a date.
		if (position == 0) {
			viewHolder.time.setVisibility(View.VISIBLE);
			viewHolder.time.setText(formatTime(productItem.getCreateTime()));
		} else {
			boolean isSameDay = isSameDay(productItem.getCreateTime(),
					products.get(position - 1).getCreateTime());
			if(isSameDay) {
				viewHolder.time.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.time.setVisibility(View.VISIBLE);
				viewHolder.time.setText(formatTime(productItem.getCreateTime()));
			}
		}
		// Resets the image to the default background before the asynchronous load, so a recycled
		// row does not show the previous product's picture while the new one arrives. The bitmap
		// is decoded from resources on every bind.
		viewHolder.image.setImageBitmap(BitmapFactory.decodeResource(
				mResources, R.drawable.dldq_image_default_bg));
		String url = productItem.getFirstImageUrl();
		ImageLoader.getInstance().displayImage(url + "!75",
				viewHolder.image);
		viewHolder.description.setText(productItem.getDepictRemark());
		return convertView;
	}

	/**
	 * 判断是否同一天
	 * @param curr
	 * @param pre
	 * @return
	 */
	private boolean isSameDay(long curr, long pre) {
		// Compares formatted calendar dates rather than elapsed time, so 23:59 on one day and
		// 00:01 on the next count as different days.
		String preTime = DldqUtils.timeStampToString(pre, "yyyy-MM-dd");
		String currTime = DldqUtils.timeStampToString(curr, "yyyy-MM-dd");
		return currTime.equals(preTime);
	}
	
	/**
	 * 格式化显示时间
	 * @param time
	 * @return
	 */
	private SpannableString formatTime(long time) {
		// For a time formatted as "3月07" the length is 4, so the span covers indexes 2 to 4 and
		// draws the day at 30 dip while the month keeps the view's size. This relies on the day
		// being the last two characters of the "M月dd" pattern.
		String timeStr = DldqUtils.timeStampToString(time, "M月dd");
		int len = timeStr.length();
		SpannableString ss = new SpannableString(timeStr);
		AbsoluteSizeSpan dipSpan = new AbsoluteSizeSpan(30, true);
		ss.setSpan(dipSpan, len - 2, len,
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return ss;
	}

	static class ViewHolder {
		TextView time;
		ImageView image;
		TextView description;
	}
}
