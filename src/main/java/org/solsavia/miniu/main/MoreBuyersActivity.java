/*
 * Paged list of buyers for one channel, titled with the area tag from the intent. Pull-down resets
 * to page 1 and pull-up asks for the next page; both go through loadData, which sends the current
 * page with a GET request. parseData appends the results and advances mCurrentPage only when a
 * page is non-empty. Tapping a row opens PersonInfoDetailActivity for that user. Each successful
 * load stamps a refresh time, which is shown as the list's last-updated label.
 */
package org.solsavia.miniu.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.solsavia.miniu.R;
import org.solsavia.miniu.adapter.SearchUserAdapter;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.PreferenceUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.solsavia.miniu.view.pullfresh.PullToRefreshBase;
import org.solsavia.miniu.view.pullfresh.PullToRefreshListView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 更多买手
 * 
 */
public class MoreBuyersActivity extends DldqActivity {

	private String mChannelId;
	private String mAreaValue;

	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private SearchUserAdapter mBuyerAdapter;
	private List<User> mUsers = new ArrayList<User>();
	/**
	 * The next page to request. It starts at 1, is reset to 1 by a pull-down, and goes up by one
	 * after each non-empty page.
	 */
	private int mCurrentPage = 1;

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_buyer_layout);
		mContext = this;
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mAreaValue = getIntent().getStringExtra("areaTag");
		mChannelId = getIntent().getStringExtra("channel_id");
		mTitle.setText(mAreaValue);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.buyer_listview);
		mPullToRefreshListView.setPullLoadEnabled(false);
		mPullToRefreshListView.setScrollLoadEnabled(true);

		mListView = mPullToRefreshListView.getRefreshableView();
		mBuyerAdapter = new SearchUserAdapter(mContext, mUsers);
		mListView.setAdapter(mBuyerAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Hands the tapped user's id to the detail screen as the "userId" extra.
				User user = (User) mBuyerAdapter.getItem(position);
				Intent intent = new Intent(mContext,
						PersonInfoDetailActivity.class);
				intent.putExtra("userId", user.getUserId());
				mContext.startActivity(intent);
			}
		});

		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						mCurrentPage = 1;
						loadData();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadData();
					}
				});

		setLastUpdateTime();
		// Nothing else in initViews calls loadData, so the first page is loaded only through this
		// call.
		mPullToRefreshListView.doPullRefreshing(true, 500);
	}

	/**
	 * The page number is sent as a string, for example "1" on the first load.
	 */
	private void loadData() {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("currentPage", mCurrentPage + "");
		params.put("channelId", mChannelId);
		params.put("method", "channel.buyer.list");

		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				if (data != null) {
					parseData(data);
				} else {
					resetPullView();
				}
			}
		});
	}

	private void parseData(String data) {
		Result result = DldqUtils.parseResult(this, data);
		if (result.isSuccess()) {
			Gson gson = new Gson();
			try {
				JSONArray array = new JSONArray(result.getData());

				int size = array.length();
				if (size > 0) {
					// The list is cleared only when page 1 comes back with data. For example, with
					// 5 users shown, a pull-down returning 3 leaves those 3 and moves the page to
					// 2. If page 1 comes back empty, the old users stay.
					if (mCurrentPage == 1) {
						mUsers.clear();
					}
					for (int i = 0; i < size; i++) {
						User user = gson.fromJson(array.get(i).toString(),
								User.class);
						mUsers.add(user);
					}
					// An empty page leaves mCurrentPage unchanged, so the next pull-up asks for
					// the same page again.
					mCurrentPage++;
				}
				mBuyerAdapter.notifyDataSetChanged();
				resetPullView();
				// The toast appears only when the whole list is empty, not when a later page adds
				// nothing.
				if (mUsers.size() == 0) {
					DldqUtils.makeToastMsg(mContext, "暂无更多买手").show();
				}
				PreferenceUtils.getInstance(mContext)
						.setFoundMoreLastRefreshTime();
				setLastUpdateTime();
			} catch (JSONException e) {
				e.printStackTrace();
				resetPullView();
			}
		} else {
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
			resetPullView();
		}
	}

	private void resetPullView() {
		mPullToRefreshListView.onPullDownRefreshComplete();
		mPullToRefreshListView.onPullUpRefreshComplete();
		// More data is always reported as available, so loading stays possible even after an empty
		// page.
		mPullToRefreshListView.setHasMoreData(true);
	}

	private void setLastUpdateTime() {
		long time = PreferenceUtils.getInstance(mContext)
				.getFoundMoreLastRefreshTime();
		String text = DldqUtils.getTimeFormat(mContext, time);
		mPullToRefreshListView.setLastUpdatedLabel(text);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Matches the clicked view by identity against mBackBtn rather than by id.
		if (v == mBackBtn) {
			finish();
		}
	}
}
