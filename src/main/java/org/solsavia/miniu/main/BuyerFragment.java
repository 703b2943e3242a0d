/*
 * Shows a paged list of buyers for the logged-in user in a pull-to-refresh list. Pulling down
 * resets mCurrentPage to 1 and reloads, while scrolling to the end fetches the next page; both go
 * through loadData, whose reply parseData adds to mBuyersData, the list the adapter displays. A
 * page with at least one item advances mCurrentPage, and a successful response stores a refresh
 * time in preferences that is then shown as the list's last-updated label. Baidu StatService is
 * told of pause and resume.
 */
package org.solsavia.miniu.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.solsavia.miniu.R;
import org.solsavia.miniu.adapter.BuyerAdapter;
import org.solsavia.miniu.model.Buyer;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.PreferenceUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.solsavia.miniu.view.pullfresh.PullToRefreshBase;
import org.solsavia.miniu.view.pullfresh.PullToRefreshListView;
import org.json.JSONArray;
import org.json.JSONException;

public class BuyerFragment extends Fragment {

	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private BuyerAdapter mBuyerAdapter;

	private Context mContext;
	/**
	 * Shared with BuyerAdapter, so it is modified in place and followed by notifyDataSetChanged;
	 * page 1 clears it, later pages append.
	 */
	private List<Buyer> mBuyersData = new ArrayList<Buyer>();

	/**
	 * Next page to request, starting at 1; it advances only when a page returns items.
	 */
	private int mCurrentPage = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.child_buyer_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mContext = getActivity();
		initViews(getView());
	}

	private void initViews(View view) {
		mPullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.buyer_listview);
		// The pull-up gesture is off; the next page is loaded by scrolling to the bottom instead.
		mPullToRefreshListView.setPullLoadEnabled(false);
		mPullToRefreshListView.setScrollLoadEnabled(true);
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setDivider(null);

		mBuyerAdapter = new BuyerAdapter(mContext, mBuyersData);
		mListView.setAdapter(mBuyerAdapter);

		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Reset before loading so parseData treats the reply as page 1 and clears
						// the old rows.
						mCurrentPage = 1;
						loadData();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadData();
					}
				});
		// Shows the stored time before the first load completes.
		setLastUpdateTime();
		// Starts a pull-down refresh at once, so the first page loads as soon as the view is set
		// up.
		mPullToRefreshListView.doPullRefreshing(true, 500);
	}

	private void loadData() {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", MiniuApplication.getInstance().getLoginUser()
				.getUserId());
		params.put("currentPage", String.valueOf(mCurrentPage));
		params.put("method", "buyer.classify.list");

		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String data) {
				if (data != null) {
					parseData(data);
				} else {
					// A null data means the request failed; the indicators are reset so the list
					// leaves its loading state.
					resetPullView();
				}
			}
		});
	}

	private void parseData(String data) {
		Result result = DldqUtils
				.parseResult(mContext, data);
		if (result.isSuccess()) {
			Gson gson = new Gson();
			try {
				// result.getData() must be a JSON array string; each element is mapped to a Buyer
				// by Gson.
				JSONArray array = new JSONArray(result.getData());
				int size = array.length();
				// An empty page keeps the old rows and does not advance the page, so the next
				// scroll asks for the same page again; after pages 1 and 2 load, mCurrentPage is
				// 3, and an empty reply leaves it at 3.
				if (size > 0) {
					if (mCurrentPage == 1) {
						mBuyersData.clear();
					}
					for (int i = 0; i < size; i++) {
						Buyer buyer = gson.fromJson(array.get(i).toString(),
								Buyer.class);
						mBuyersData.add(buyer);
					}
					mCurrentPage++;
				}
				mBuyerAdapter.notifyDataSetChanged();
				resetPullView();
				// The toast appears only when no rows are shown at all, such as after an empty
				// first page.
				if (mBuyersData.size() == 0) {
					DldqUtils.makeToastMsg(mContext, "暂无买手信息").show();
				}
				// The refresh time is stored only after a successful, parsed response, then shown
				// by setLastUpdateTime.
				PreferenceUtils.getInstance(mContext)
						.setFoundBuyerLastRefreshTime();
				setLastUpdateTime();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			DldqUtils.makeToastMsg(mContext,
					result.getMessage()).show();
			resetPullView();
		}
	}

	private void resetPullView() {
		mPullToRefreshListView.onPullDownRefreshComplete();
		mPullToRefreshListView.onPullUpRefreshComplete();
		// More data is always reported, even after an empty page, so scroll loading stays enabled.
		mPullToRefreshListView.setHasMoreData(true);
	}

	/**
	 * Formats the stored refresh time through DldqUtils.getTimeFormat and shows it as the list's
	 * label.
	 */
	private void setLastUpdateTime() {
		long time = PreferenceUtils.getInstance(mContext)
				.getFoundBuyerLastRefreshTime();
		String text = DldqUtils.getTimeFormat(mContext, time);
		mPullToRefreshListView.setLastUpdatedLabel(text);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with StatService.onResume below so Baidu statistics record this fragment as a
		// page.
		StatService.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
