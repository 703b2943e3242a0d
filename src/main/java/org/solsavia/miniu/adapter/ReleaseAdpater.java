/*
 * Package-private adapter that reports zero rows, returns no items and gives null for any row
 * view. It also holds private helpers for comparing timestamps and formatting a date label.
 */
package org.solsavia.miniu.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.solsavia.miniu.util.DldqUtils;

public class ReleaseAdpater extends BaseAdapter {

	private LayoutInflater mInflater;

	/**
	 * Package-private: only classes in org.solsavia.miniu.adapter can create it.
	 */
	ReleaseAdpater(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	/**
	 * 判断是否同一天
	 * 
	 * @param curr
	 * @param pre
	 * @return
	 */
	@SuppressWarnings("unused")
	private boolean isSameDay(long curr, long pre) {
		// Returns true when curr is less than 86,400,000 ms (24 hours) after pre, and also
		// whenever curr is earlier than pre, since a negative difference passes. The product
		// 1000*60*60*24 fits in an int, so it does not overflow before widening to long.
		return curr - pre < 1000 * 60 * 60 * 24;
	}

	/**
	 * 格式化显示时间
	 * 
	 * @param time
	 * @return
	 */
	@SuppressWarnings("unused")
	private SpannableString formatTime(long time) {
		// The last two characters, the day, get a 30 dip size span: "3月07" has length 4, so the
		// span runs from index 2 to 4.
		String timeStr = DldqUtils.timeStampToString(time, "M月dd");
		int len = timeStr.length();
		SpannableString ss = new SpannableString(timeStr);
		AbsoluteSizeSpan dipSpan = new AbsoluteSizeSpan(30, true);
		ss.setSpan(dipSpan, len - 2, len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return ss;
	}

	@SuppressWarnings("unused")
	static class ViewHolder {
		TextView time;
		ImageView image;
		TextView description;
	}
}
