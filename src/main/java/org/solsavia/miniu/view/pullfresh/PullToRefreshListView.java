package org.solsavia.miniu.view.pullfresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A pull-to-refresh ListView. With scroll loading enabled and more data to come, scrolling to the
 * last row loads more.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener
{
	private ListView mListView;
	private boolean mScrollLoadEnabled;
	private boolean mHasMoreData = true;
	private int mLastFirstVisibleItem;

	public PullToRefreshListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mListView = getRefreshableView();
		mListView.setOnScrollListener(this);
	}

	@Override
	protected ListView createRefreshableView(Context context)
	{
		return new ListView(context);
	}

	public void setScrollLoadEnabled(boolean scrollLoadEnabled)
	{
		mScrollLoadEnabled = scrollLoadEnabled;
	}

	public void setHasMoreData(boolean hasMoreData)
	{
		mHasMoreData = hasMoreData;
	}

	@Override
	protected boolean isReadyForPullDown()
	{
		if (mListView.getChildCount() == 0)
		{
			return true;
		}
		return mListView.getFirstVisiblePosition() == 0
				&& mListView.getChildAt(0).getTop() >= mListView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp()
	{
		if (mListView.getChildCount() == 0)
		{
			return true;
		}
		View lastChild = mListView.getChildAt(mListView.getChildCount() - 1);
		return mListView.getLastVisiblePosition() == mListView.getCount() - 1
				&& lastChild.getBottom() <= mListView.getHeight() - mListView.getPaddingBottom();
	}

	private void loadMoreIfAtEnd()
	{
		if (mScrollLoadEnabled && mHasMoreData && mListView.getCount() > 0
				&& mListView.getLastVisiblePosition() == mListView.getCount() - 1)
		{
			startLoading();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING)
		{
			loadMoreIfAtEnd();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Only a move of the list counts as scrolling; a layout that leaves the first row in place
		// (a data change, for example) does not load.
		if (firstVisibleItem != mLastFirstVisibleItem)
		{
			mLastFirstVisibleItem = firstVisibleItem;
			loadMoreIfAtEnd();
		}
	}
}
