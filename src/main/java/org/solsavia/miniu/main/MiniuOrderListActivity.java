/*
 * Lists the user's orders page by page, with pull-down refresh and scroll-to-load, and opens the
 * detail screen for a tapped order. requestData posts user.order.pageList for currentPage, and
 * parseData appends the returned orders to mData, which the adapter renders. currentPage advances
 * only when a page is non-empty. A pull-down resets it to 1, so the next parse clears the list
 * first.
 */
package org.solsavia.miniu.main;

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
import org.solsavia.miniu.adapter.MiniuOrdersAdapter;
import org.solsavia.miniu.model.Order;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.PreferenceUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.solsavia.miniu.view.pullfresh.PullToRefreshBase;
import org.solsavia.miniu.view.pullfresh.PullToRefreshListView;
import org.json.JSONArray;
import org.json.JSONException;

public class MiniuOrderListActivity extends DldqActivity {

	private ListView mListView;
	private PullToRefreshListView mPullToRefreshListView;
	private MiniuOrdersAdapter mAdapter;
	/**
	 * The same list instance the adapter renders and the item click reads by position; it is
	 * cleared and refilled in place, never replaced.
	 */
	private List<Order> mData = new ArrayList<Order>();
	private View chatWithMiniu;

	/**
	 * Next page to request, starting at 1.
	 */
	private int currentPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.miniu_order_list_layout);
		mContext = this;
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.miniu_order_title_str);
		findViewById(R.id.dldq_actionbar_right).setVisibility(View.GONE);

		chatWithMiniu = findViewById(R.id.private_chat_view);
		chatWithMiniu.setOnClickListener(this);

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.miniu_order_listview);
		// More orders load when the list is scrolled to its end, not through a pull-up gesture.
		mPullToRefreshListView.setPullLoadEnabled(false);
		mPullToRefreshListView.setScrollLoadEnabled(true);
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setDivider(null);
		mAdapter = new MiniuOrdersAdapter(mContext, mData);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mContext, MiniuOrderDetailActivity.class);
				// Passes the order number under the extra key the detail screen reads.
				intent.putExtra("order_num", mData.get(position).getOrderNo());
				startActivity(intent);
			}
		});
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				currentPage = 1;
				requestData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				requestData();
			}
		});

		setLastUpdateTime();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the list on every resume, including the first one after onCreate, with a 500
		// delay argument.
		mPullToRefreshListView.doPullRefreshing(true, 500);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mBackBtn) {
			finish();
		} else if (v == chatWithMiniu) {
			DldqUtils.startChatWithMiniu(this);
		}
	}

	/**
	 * The label shows the stored time of the last successful parse, formatted by DldqUtils.
	 */
	private void setLastUpdateTime() {
		long time = PreferenceUtils.getInstance(mContext).getMiniuOrderList();
		String text = DldqUtils.getTimeFormat(mContext, time);
		mPullToRefreshListView.setLastUpdatedLabel(text);
	}

	private void requestData() {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("currentPage", currentPage + "");
		params.put("method", "user.order.pageList");
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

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

	/**
	 * Ends both refresh states after every response; has-more is always set back to true, so
	 * reaching the end can request again even after an empty page.
	 */
	private void resetPullView() {
		mPullToRefreshListView.onPullDownRefreshComplete();
		mPullToRefreshListView.onPullUpRefreshComplete();
		mPullToRefreshListView.setHasMoreData(true);
	}

	/**
	 * For example, a first page with 10 orders clears the list, adds 10 and moves currentPage to
	 * 2; a later empty page adds nothing and leaves currentPage unchanged, so the same page is
	 * requested next time.
	 */
	private void parseData(String data) {
		Result result = DldqUtils.parseResult(this, data);
		if (result.isSuccess()) {
			Gson gson = new Gson();
			try {
				JSONArray array = new JSONArray(result.getData());
				int size = array.length();
				if (currentPage == 1) {
					mData.clear();
				}
				if (size > 0) {
					Order order;
					for (int i = 0; i < size; i++) {
						order = gson.fromJson(array.get(i).toString(), Order.class);
						mData.add(order);
					}
					currentPage++;
				}
				mAdapter.notifyDataSetChanged();
				// Fires after any successful parse that leaves no orders, including a first page
				// that comes back empty.
				if (mData.size() == 0) {
					DldqUtils.makeToastMsg(mContext, "暂无订单").show();
				}
				// The refresh time is stored only when the data parsed as a JSON array; a
				// JSONException skips both this and the label update.
				PreferenceUtils.getInstance(mContext).setMiniuOrderList();
				setLastUpdateTime();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
		}
		// Runs on both success and failure, so the refresh indicators always stop.
		resetPullView();

	}

}
