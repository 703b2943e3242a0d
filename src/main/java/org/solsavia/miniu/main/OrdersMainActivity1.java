/*
 * One screen serves two paged lists, chosen by the "isOrder" extra: the buyer's orders from
 * "order.buyer.list" or the applications from "order.apply.list". Each list has its own adapter
 * and its own last-refresh time kept in PreferenceUtils. Requests are posted, the list reloads on
 * every resume, and each loaded page records and shows a new refresh time.
 */
package org.solsavia.miniu.main;

import android.content.Intent;
import android.os.Bundle;

import org.solsavia.miniu.R;
import org.solsavia.miniu.adapter.AppliesAdapter;
import org.solsavia.miniu.adapter.OrdersAdapter;
import org.solsavia.miniu.model.Order;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.PreferenceUtils;

/**
 * My orders ("isOrder" true: orders I am asked to buy) or my applications (false: orders I asked a
 * buyer for), paged from the server; a row opens OrderDetailActivity1.
 */
public class OrdersMainActivity1 extends PagedListActivity<Order> {

	private boolean isOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the extra is missing, the default is true, which shows the orders list.
		isOrder = getIntent().getBooleanExtra("isOrder", true);
		// This must be set before the first loadData, which reads mPost to choose POST over GET.
		mPost = true;
		initList(R.layout.orders_main_layout, R.id.orders_main_listview,
				isOrder ? R.string.miniu_order_title_str : R.string.my_applies_title_str, Order.class,
				isOrder ? new OrdersAdapter(this, mData) : new AppliesAdapter(this, mData));
		setLastUpdateTime();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing in onResume also reloads the list when the user comes back from an order's
		// detail screen.
		mPullToRefreshListView.doPullRefreshing(true, 500);
	}

	private void setLastUpdateTime() {
		PreferenceUtils prefs = PreferenceUtils.getInstance(mContext);
		long time = isOrder ? prefs.getMyOrdersLastRefreshTime() : prefs.getMyAppliesLastRefreshTime();
		mPullToRefreshListView.setLastUpdatedLabel(DldqUtils.getTimeFormat(mContext, time));
	}

	@Override
	protected String getMethod() {
		return isOrder ? "order.buyer.list" : "order.apply.list";
	}

	@Override
	protected void onRowClick(Order order) {
		Intent intent = new Intent(mContext, OrderDetailActivity1.class);
		intent.putExtra("order_num", order.getOrderNo());
		startActivity(intent);
	}

	@Override
	protected void onPageLoaded() {
		if (isOrder) {
			PreferenceUtils.getInstance(mContext).setMyOrdersLastRefreshTime();
		} else {
			PreferenceUtils.getInstance(mContext).setMyAppliesLastRefreshTime();
		}
		setLastUpdateTime();
	}
}
