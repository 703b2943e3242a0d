/*
 * Builds a focusable popup on a dark grey background that holds two equal cells side by side: a
 * favourite cell (an image plus a label) and a buy label. The popup is placed to the left of an
 * anchor view. It attaches no click handling itself. Callers fetch the cells through the getters
 * to add handlers or to set the favourite image.
 */
package org.solsavia.miniu.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small popup with a favourite entry (an image the caller sets) and a buy entry, shown to the
 * left of its anchor.
 */
public class TitlePopup extends PopupWindow
{
	private View mFavoriteView;
	private ImageView mFavoriteImage;
	private View mBuyView;

	public TitlePopup(Context context, int width, int height)
	{
		super(context);
		setWidth(width);
		setHeight(height);
		// Focusable plus outside-touchable, with the background drawable set below, lets a touch
		// outside the popup dismiss it.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout favoriteView = new LinearLayout(context);
		favoriteView.setGravity(Gravity.CENTER);
		mFavoriteImage = new ImageView(context);
		favoriteView.addView(mFavoriteImage);
		TextView favoriteText = new TextView(context);
		favoriteText.setTextColor(Color.WHITE);
		favoriteText.setText("收藏");
		favoriteView.addView(favoriteText);
		// Zero width with weight 1 splits the popup width evenly between the two cells. Each cell
		// fills the full popup height.
		layout.addView(favoriteView, new LinearLayout.LayoutParams(0, height, 1f));
		mFavoriteView = favoriteView;

		TextView buyView = new TextView(context);
		buyView.setGravity(Gravity.CENTER);
		buyView.setTextColor(Color.WHITE);
		buyView.setText("购买");
		layout.addView(buyView, new LinearLayout.LayoutParams(0, height, 1f));
		mBuyView = buyView;

		setContentView(layout);
	}

	public View getChildFavoriteView()
	{
		return mFavoriteView;
	}

	public ImageView getChildFavoriteImage()
	{
		return mFavoriteImage;
	}

	public View getChildBuyView()
	{
		return mBuyView;
	}

	/**
	 * Shows the popup to the left of the anchor, centred on it vertically.
	 */
	public void show(View anchor)
	{
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// The x value is the anchor's left edge minus the popup width, so the popup ends where the
		// anchor begins. The y value centres it: for an anchor at y 100 with height 40 and a popup
		// height of 60, y is 100 + (40 - 60) / 2 = 90.
		showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] - getWidth(),
				location[1] + (anchor.getHeight() - getHeight()) / 2);
	}
}
