/*
 * Base class for list screens fed page by page from one server method. initList sets up the title
 * bar and a PullToRefreshListView: a pull-down resets mCurrentPage to 1, and scrolling to the end
 * requests the current page. loadData sends userId, currentPage and getMethod(), using POST when
 * mPost is set. parseData turns the reply's data array into mItemClass items in mData. The
 * subclass's adapter must display mData, because only notifyDataSetChanged is called on it.
 */
package org.solsavia.miniu.main;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.solsavia.miniu.R;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.solsavia.miniu.view.pullfresh.PullToRefreshBase;
import org.solsavia.miniu.view.pullfresh.PullToRefreshListView;

/**
 * A list paged from the server under a title bar: pull down reloads page 1, scrolling to the end
 * loads the next page. Subclasses call initList in onCreate and give the method and the row click.
 */
public abstract class PagedListActivity<T> extends DldqActivity {

	protected PullToRefreshListView mPullToRefreshListView;
	/**
	 * This list is shared with the subclasses' adapters: it is cleared on page 1, appended to on
	 * later pages and indexed by row position on click.
	 */
	protected List<T> mData = new ArrayList<T>();
	/** Post the request instead of getting it. */
	protected boolean mPost;
	private BaseAdapter mAdapter;
	private Class<T> mItemClass;
	/**
	 * Holds the page the next loadData asks for. It advances only after a non-empty page, so an
	 * empty page leaves the number unchanged and the next scroll asks for the same page again.
	 */
	private int mCurrentPage = 1;

	protected abstract String getMethod();

	protected abstract void onRowClick(T item);

	/** Called after a page was added to the list. */
	protected void onPageLoaded() {
	}

	protected void initList(int layout, int listId, int title, Class<T> itemClass, BaseAdapter adapter) {
		setContentView(layout);
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(title);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);

		mItemClass = itemClass;
		mAdapter = adapter;
		mPullToRefreshListView = (PullToRefreshListView) findViewById(listId);
		mPullToRefreshListView.setPullLoadEnabled(false);
		mPullToRefreshListView.setScrollLoadEnabled(true);
		ListView listView = mPullToRefreshListView.getRefreshableView();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onRowClick(mData.get(position));
			}
		});
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				mCurrentPage = 1;
				loadData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData();
			}
		});
	}

	/** The profile screens' list, refreshed at once. */
	protected void initProfileList(int title, Class<T> itemClass, BaseAdapter adapter) {
		initList(R.layout.profile_list_layout, R.id.profile_listview, title, itemClass, adapter);
		mPullToRefreshListView.doPullRefreshing(true, 500);
	}

	private void loadData() {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("currentPage", mCurrentPage + "");
		params.put("method", getMethod());
		OnDataLoadedListener listener = new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String data) {
				if (data != null) {
					parseData(data);
				}
				// Both completion calls run whatever the outcome, so the refresh indicator stops
				// even after a failed or null reply.
				mPullToRefreshListView.onPullDownRefreshComplete();
				mPullToRefreshListView.onPullUpRefreshComplete();
			}
		};
		if (mPost) {
			RequestUtil.requestResultPost(params, listener);
		} else {
			RequestUtil.requestResultGet(params, listener);
		}
	}

	private void parseData(String data) {
		Result result = DldqUtils.parseResult(mContext, data);
		if (!result.isSuccess()) {
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
			return;
		}
		try {
			JSONArray array = new JSONArray(result.getData());
			// Clearing happens only after the data array parsed, so a failed page-1 reply keeps
			// the old rows.
			if (mCurrentPage == 1) {
				mData.clear();
			}
			Gson gson = new Gson();
			for (int i = 0; i < array.length(); i++) {
				mData.add(gson.fromJson(array.get(i).toString(), mItemClass));
			}
			// For example, if page 1 returns 10 items, mData holds 10 and mCurrentPage becomes 2;
			// a later empty reply adds nothing and leaves it at 2.
			if (array.length() > 0) {
				mCurrentPage++;
			}
			mAdapter.notifyDataSetChanged();
			onPageLoaded();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
