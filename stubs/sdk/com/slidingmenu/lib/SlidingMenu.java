// Stand-in for the SlidingMenu SDK: a frame holding the content and the menu above it; nothing slides, showing the menu makes it visible and showing the content hides it.
package com.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private View mContent;
	private View mMenu;

	private int mMode;
	private int mTouchModeAbove;
	private int mShadowWidthRes;
	private int mShadowDrawableRes;
	private int mBehindOffsetRes;
	private float mFadeDegree;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setContent(View content) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = content;
		addView(mContent, 0);
	}

	public void setMenu(View menu) {
		if (mMenu != null) {
			removeView(mMenu);
		}
		mMenu = menu;
		mMenu.setVisibility(View.GONE);
		addView(mMenu);
	}

	public boolean isMenuShowing() {
		return mMenu != null && mMenu.getVisibility() == View.VISIBLE;
	}

	public void showMenu() {
		mMenu.setVisibility(View.VISIBLE);
	}

	public void showContent() {
		if (mMenu != null) {
			mMenu.setVisibility(View.GONE);
		}
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	/**
	 * This stub's setters for mode, touch mode, shadow, offset and fade only store the value; in
	 * the SlidingMenu library they change how the menu is laid out and drawn.
	 */
	public void setMode(int mode) {
		mMode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidthRes = resId;
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawableRes = resId;
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffsetRes = resId;
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}
}
