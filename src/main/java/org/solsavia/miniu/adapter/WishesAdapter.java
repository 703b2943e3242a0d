/*
 * Binds a list of Wishes to rows of the wishes_item layout, each with an image, a description and
 * a price. Rows are recycled through a ViewHolder kept in the view tag. The caller's list is held
 * by reference, with position used as the item id. formatPrice puts the price in the hint beside a
 * currency drawable, or shows "----" when the price is null or "0".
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
import org.solsavia.miniu.model.Wishes;

public class WishesAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Drawable mPriceLeft;
	private List<Wishes> mData;

	public WishesAdapter(Context context, List<Wishes> data) {
		mInflater = LayoutInflater.from(context);
		// Loaded once and given bounds from its minimum size, which setCompoundDrawables needs
		// before it will draw it; the same instance is shared by every row.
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
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.wishes_item, null);
			viewHolder.image = (ImageView) convertView
					.findViewById(R.id.wishes_item_img);
			viewHolder.description = (TextView) convertView
					.findViewById(R.id.wishes_item_description);
			viewHolder.price = (TextView) convertView
					.findViewById(R.id.wishes_item_price);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Wishes wishes = mData.get(position);
		String url = wishes.getFirstImageUrl();
		// Loads the image asynchronously through the shared ImageLoader, with the literal "!200"
		// appended to the URL.
		ImageLoader.getInstance().displayImage(url + "!200",
				viewHolder.image);
		viewHolder.description.setText(wishes.getDepictRemark());
		formatPrice(viewHolder.price, wishes.getPrice());
		return convertView;
	}

	static class ViewHolder {
		ImageView image;
		TextView description;
		TextView price;
	}

	/**
	 * 格式化商品价格
	 * 
	 * @param priceView
	 * @param price
	 */
	private void formatPrice(TextView priceView, String price) {
		// Only null and the exact string "0" take the placeholder branch; "0.00" is shown beside
		// the drawable with 5 px padding. Both branches set the drawable because the view may be
		// recycled.
		if (price == null || price.equals("0")) {
			priceView.setCompoundDrawables(null, null, null, null);
			priceView.setHint("----");
		} else {
			priceView.setCompoundDrawables(mPriceLeft, null, null, null);
			priceView.setCompoundDrawablePadding(5);
			priceView.setHint(price);
		}
	}

}
