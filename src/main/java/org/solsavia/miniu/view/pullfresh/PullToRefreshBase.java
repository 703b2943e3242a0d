package org.solsavia.miniu.view.pullfresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A refreshable view under a header that shows the last-updated label while a refresh runs.
 * Pulling down when the view is at its top starts a refresh; pulling up at its end loads more when
 * pull loading is enabled. Each runs once until its complete method is called.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout
{
	public static interface OnRefreshListener<V extends View>
	{
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private TextView mHeaderView;
	private T mRefreshableView;
	private OnRefreshListener<T> mRefreshListener;
	private boolean mPullLoadEnabled;
	private boolean mPullRefreshing;
	private boolean mPullLoading;
	private int mTouchSlop;
	private float mDownY;
	private boolean mIsBeingDragged;

	public PullToRefreshBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		mHeaderView = new TextView(context);
		mHeaderView.setGravity(android.view.Gravity.CENTER);
		mHeaderView.setPadding(padding, padding, padding, padding);
		mHeaderView.setVisibility(View.GONE);
		addView(mHeaderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mRefreshableView = createRefreshableView(context);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	protected abstract T createRefreshableView(Context context);

	/**
	 * Whether the refreshable view shows its top, so a pull down may start a refresh.
	 */
	protected abstract boolean isReadyForPullDown();

	/**
	 * Whether the refreshable view shows its end, so a pull up may load more.
	 */
	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView()
	{
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener)
	{
		mRefreshListener = refreshListener;
	}

	public void setPullLoadEnabled(boolean pullLoadEnabled)
	{
		mPullLoadEnabled = pullLoadEnabled;
	}

	public void setLastUpdatedLabel(CharSequence label)
	{
		mHeaderView.setText(label);
	}

	/**
	 * Starts a refresh after delayMillis, as if the user had pulled down.
	 */
	public void doPullRefreshing(boolean smoothScroll, long delayMillis)
	{
		postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				startRefreshing();
			}
		}, delayMillis);
	}

	public void onPullDownRefreshComplete()
	{
		mPullRefreshing = false;
		mHeaderView.setVisibility(View.GONE);
	}

	public void onPullUpRefreshComplete()
	{
		mPullLoading = false;
	}

	protected void startRefreshing()
	{
		if (mPullRefreshing)
		{
			return;
		}
		mPullRefreshing = true;
		mHeaderView.setVisibility(View.VISIBLE);
		if (mRefreshListener != null)
		{
			mRefreshListener.onPullDownToRefresh(this);
		}
	}

	protected void startLoading()
	{
		if (mPullLoading)
		{
			return;
		}
		mPullLoading = true;
		if (mRefreshListener != null)
		{
			mRefreshListener.onPullUpToRefresh(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getY();
				mIsBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float deltaY = ev.getY() - mDownY;
				if ((deltaY > mTouchSlop && isReadyForPullDown())
						|| (deltaY < -mTouchSlop && mPullLoadEnabled && isReadyForPullUp()))
				{
					mIsBeingDragged = true;
				}
				break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!mIsBeingDragged)
		{
			return false;
		}
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_UP:
				mIsBeingDragged = false;
				if (ev.getY() > mDownY)
				{
					startRefreshing();
				} else
				{
					startLoading();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mIsBeingDragged = false;
				break;
		}
		return true;
	}
}
