package org.solsavia.miniu.main;

import android.content.Intent;
import android.os.Bundle;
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
import org.solsavia.miniu.adapter.AppliesAdapter;
import org.solsavia.miniu.adapter.OrdersAdapter;
import org.solsavia.miniu.model.Order;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.PreferenceUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.solsavia.miniu.view.pullfresh.PullToRefreshBase;
import org.solsavia.miniu.view.pullfresh.PullToRefreshListView;

/**
 * My orders ("isOrder" true: orders I am asked to buy) or my applications (false: orders I asked a
 * buyer for), paged from the server; a row opens OrderDetailActivity1.
 */
public class OrdersMainActivity1 extends DldqActivity {

	private PullToRefreshListView mPullToRefreshListView;
	private BaseAdapter mAdapter;
	private List<Order> mData = new ArrayList<Order>();
	private boolean isOrder;
	private int currentPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orders_main_layout);
		isOrder = getIntent().getBooleanExtra("isOrder", true);
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(isOrder ? R.string.miniu_order_title_str : R.string.my_applies_title_str);
		findViewById(R.id.dldq_actionbar_right).setVisibility(View.GONE);

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.orders_main_listview);
		mPullToRefreshListView.setPullLoadEnabled(false);
		mPullToRefreshListView.setScrollLoadEnabled(true);
		ListView listView = mPullToRefreshListView.getRefreshableView();
		mAdapter = isOrder ? new OrdersAdapter(this, mData) : new AppliesAdapter(this, mData);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mContext, OrderDetailActivity1.class);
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
		mPullToRefreshListView.doPullRefreshing(true, 500);
	}

	private void setLastUpdateTime() {
		PreferenceUtils prefs = PreferenceUtils.getInstance(mContext);
		long time = isOrder ? prefs.getMyOrdersLastRefreshTime() : prefs.getMyAppliesLastRefreshTime();
		mPullToRefreshListView.setLastUpdatedLabel(DldqUtils.getTimeFormat(mContext, time));
	}

	private void requestData() {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getUser_2().getUserId());
		params.put("currentPage", currentPage + "");
		params.put("method", isOrder ? "order.buyer.list" : "order.apply.list");
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				if (data != null) {
					parseData(data);
				}
				mPullToRefreshListView.onPullDownRefreshComplete();
				mPullToRefreshListView.onPullUpRefreshComplete();
			}
		});
	}

	private void parseData(String data) {
		Result result = DldqUtils.parseResult(this, data);
		if (!result.isSuccess()) {
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
			return;
		}
		try {
			JSONArray array = new JSONArray(result.getData());
			if (currentPage == 1) {
				mData.clear();
			}
			Gson gson = new Gson();
			for (int i = 0; i < array.length(); i++) {
				mData.add(gson.fromJson(array.get(i).toString(), Order.class));
			}
			if (array.length() > 0) {
				currentPage++;
			}
			mAdapter.notifyDataSetChanged();
			if (isOrder) {
				PreferenceUtils.getInstance(mContext).setMyOrdersLastRefreshTime();
			} else {
				PreferenceUtils.getInstance(mContext).setMyAppliesLastRefreshTime();
			}
			setLastUpdateTime();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
