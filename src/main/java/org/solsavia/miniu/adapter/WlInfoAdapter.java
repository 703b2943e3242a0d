/*
 * Shows logistics tracking entries as a list of rows that cannot be clicked. Each row has a date,
 * a clock time and the entry's content. getView splits the formatted creation time across two
 * views through formatTime. It colors the content through formatState, which highlights position 0
 * and gives the rest the normal color. The caller's list is held by reference, and position serves
 * as the item id.
 */
package org.solsavia.miniu.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.WlInfo;
import org.solsavia.miniu.util.DldqUtils;

public class WlInfoAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<WlInfo> data;
	private Drawable topImg;
	private Drawable middleImg;
	private Drawable bottomImg;
	private Resources mResources;

	public WlInfoAdapter(Context context, List<WlInfo> data) {
		this.data = data;
		mInflater = LayoutInflater.from(context);
		mResources = context.getResources();
	}

	@Override
	public boolean isEnabled(int position) {
		// Returning false for every position makes all rows unselectable and ignored by item click
		// listeners.
		return false;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 显示
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflated with a null parent, so layout params on the root of wl_list_item are not
			// applied.
			convertView = mInflater
					.inflate(R.layout.wl_list_item, null);
			viewHolder.time = (TextView) convertView
					.findViewById(R.id.wl_item_time);
			viewHolder.time2 = (TextView) convertView
					.findViewById(R.id.wl_item_time_2);
			viewHolder.step = (TextView) convertView
					.findViewById(R.id.wl_item_step);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		WlInfo wlInfo = data.get(position);
		formatTime(viewHolder.time, viewHolder.time2, wlInfo.getCreateTime());
		viewHolder.step.setText(wlInfo.getContent());
		// formatState sets the same text again and picks the color. The color must be set on every
		// bind because a view first used for row 0 may be recycled to another position.
		formatState(viewHolder.step, position, wlInfo.getContent());
		return convertView;
	}

	static class ViewHolder {
		public TextView time;
		public TextView time2;
		public TextView step;
	}
	
	/**
	 * 设置物流状态
	 * @param position
	 */
	private void formatState(TextView tv, int position, String content) {
		// Only the first row gets order_wl_current_color; every other row gets
		// order_wl_normal_color.
		if(position == 0) {
			tv.setTextColor(mResources.getColor(R.color.order_wl_current_color));
		} else {
			tv.setTextColor(mResources.getColor(R.color.order_wl_normal_color));
		}
		tv.setText(content);
	}

	/**
	 * 显示state图标
	 * @param img
	 * @param position
	 */
	@SuppressWarnings("unused")
	private void showStateImg(ImageView img, int position) {
		if(position == 0) {
			img.setBackground(topImg);
		} else if((getCount() - 1) == position){
			img.setBackground(bottomImg);
		} else {
			img.setBackground(middleImg);
		}
	}
	
	/**
	 * 格式化时间显示
	 * @param dateView
	 * @param timeStamp
	 */
	private void formatTime(TextView dateView, TextView clockView, long timeStamp) {
		// Splits "yyyy-MM-dd HH:mm" at the space: the date goes to dateView and "HH:mm" to
		// clockView. If the result has no space, both views keep whatever text they had.
		String time = DldqUtils.timeStampToString(timeStamp, "yyyy-MM-dd HH:mm");
		String[] arr = time.split(" ");
		if(arr != null && arr.length > 1) {
			dateView.setText(arr[0]);
			clockView.setText(arr[1]);
		} 
	}
}
