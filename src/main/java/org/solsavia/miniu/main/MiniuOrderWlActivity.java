/*
 * Shows one order's header (image, description, price, order number, creation time) above a
 * pull-to-refresh list of its logistics entries. The order number comes from the launching intent.
 * Each onResume reloads the full order details, which fill the header and replace the logistics
 * list, while a pull-down fetches only the logistics list. Both requests post through RequestUtil
 * with the logged-in user's id and the order number, and both dismiss the shared progress dialog
 * in their callbacks. A successful logistics fetch stores a refresh time in preferences, which
 * then becomes the list's last-updated label.
 */
package org.solsavia.miniu.main;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.solsavia.miniu.R;
import org.solsavia.miniu.adapter.WlInfoAdapter;
import org.solsavia.miniu.model.Order;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.model.WlInfo;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.PreferenceUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.solsavia.miniu.view.DldqProgressDialog;
import org.solsavia.miniu.view.pullfresh.PullToRefreshBase;
import org.solsavia.miniu.view.pullfresh.PullToRefreshListView;
import org.json.JSONArray;
import org.json.JSONException;

public class MiniuOrderWlActivity extends DldqActivity {

	/**
	 * Read from the "check_order_num" intent extra; when it is null or empty, getOrderDetail sends
	 * no request.
	 */
	private String mOrderNum;

	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;

	/**
	 * Owned by the activity and handed to WlInfoAdapter. Both parse paths clear and refill it in
	 * place, so the adapter reflects changes only after notifyDataSetChanged.
	 */
	private List<WlInfo> mWlData = new ArrayList<WlInfo>();
	private WlInfoAdapter mWlInfoAdapter;

	// header
	private ImageView image;
	private TextView description;
	private TextView price;
	private TextView orderNo;
	private TextView orderTime;
	private View headerView;
	private View chatWithMiniu;

	private View mMainView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.miniu_order_wl_layout);
		mContext = this;
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.order_wl_title_str);
		findViewById(R.id.dldq_actionbar_right).setVisibility(View.GONE);

		// 获取订单号
		mOrderNum = getIntent().getStringExtra("check_order_num");

		headerView = findViewById(R.id.order_header_view);
		headerView.setBackgroundColor(getResources().getColor(R.color.white));
		chatWithMiniu = findViewById(R.id.private_chat_view);
		chatWithMiniu.setOnClickListener(this);

		mMainView = findViewById(R.id.order_main_view);
		image = (ImageView) findViewById(R.id.order_img);
		description = (TextView) findViewById(R.id.order_description);
		price = (TextView) findViewById(R.id.order_price);
		orderNo = (TextView) findViewById(R.id.order_no);
		orderTime = (TextView) findViewById(R.id.order_time);

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.wl_listview);
		mPullToRefreshListView.setPullLoadEnabled(false);
		mPullToRefreshListView.setScrollLoadEnabled(true);
		mListView = mPullToRefreshListView.getRefreshableView();

		mWlInfoAdapter = new WlInfoAdapter(this, mWlData);
		mListView.setAdapter(mWlInfoAdapter);

		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						requestData();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The logistics list is not paged, so a pull-up fetches nothing and only
						// ends the refresh state.
						resetPullView();
					}
				});

		// Reads the time saved by an earlier successful logistics fetch before any request has
		// run, so the label can show a previous session's time.
		setLastUpdateTime();
	}

	/**
	 * Fetches only the logistics list for the current order. A null response just stops the
	 * refresh indicators.
	 */
	private void requestData() {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("orderNo", mOrderNum);
		params.put("method", "order.logistics.list");

		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				// Safe to call even when the dialog was never created, because dismissMiniuDialog
				// checks for null.
				dismissMiniuDialog();
				if (data != null) {
					parseWlData(data);
				} else {
					resetPullView();
				}
			}
		});
	}

	/**
	 * Replaces the list only when the server returns at least one entry. An empty array leaves the
	 * old entries on screen, but refreshing still ends and the update time is still stamped.
	 */
	private void parseWlData(String data) {
		Result result = DldqUtils.parseResult(mContext, data);
		if (result.isSuccess()) {
			Gson gson = new Gson();
			try {
				JSONArray array = new JSONArray(result.getData());
				int size = array.length();
				// For example, a 3-element array leaves exactly those 3 entries, while a 0-element
				// array keeps whatever was shown before.
				if (size > 0) {
					mWlData.clear();
					for (int i = 0; i < size; i++) {
						WlInfo info = gson.fromJson(array.get(i).toString(),
								WlInfo.class);
						mWlData.add(info);
					}
				}
				resetPullView();
				mWlInfoAdapter.notifyDataSetChanged();
				// Stamps the value that getMiniuOrderWlList returns, which setLastUpdateTime reads
				// back on the next line.
				PreferenceUtils.getInstance(mContext).setMiniuOrderWlList();
				setLastUpdateTime();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// 请求失败
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
			resetPullView();
		}
	}

	/**
	 * Ends both the pull-down and pull-up states and always marks more data as available, whatever
	 * the response held.
	 */
	private void resetPullView() {
		mPullToRefreshListView.onPullDownRefreshComplete();
		mPullToRefreshListView.onPullUpRefreshComplete();
		mPullToRefreshListView.setHasMoreData(true);
	}

	private void setLastUpdateTime() {
		long time = PreferenceUtils.getInstance(mContext)
				.getMiniuOrderWlList();
		String text = DldqUtils.getTimeFormat(mContext, time);
		mPullToRefreshListView.setLastUpdatedLabel(text);
	}

	/**
	 * Runs every time the screen becomes visible again, so the header and logistics are refetched
	 * on each return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getOrderDetail();
	}

	private void getOrderDetail() {
		if (mOrderNum == null || mOrderNum.equals(""))
			return;

		// The dialog is created once, lazily, and reused on later resumes.
		if (mProgressDialog == null) {
			mProgressDialog = new DldqProgressDialog(this,
					getString(R.string.gain_order_detail_wl_str));
		}
		mProgressDialog.show();

		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("orderNo", mOrderNum);
		params.put("method", "order.details");

		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				dismissMiniuDialog();
				if (data != null) {
					parseData(data);
				}
			}
		});
	}

	/**
	 * Holds the last order parsed by parseData.
	 */
	private Order orderInfo;

	private void parseData(String data) {
		Result result = DldqUtils.parseResult(mContext, data);
		if (result.isSuccess()) {
			Gson gson = new Gson();
			orderInfo = gson.fromJson(result.getData(), Order.class);

			initOrderInfos(orderInfo);
		} else {
			DldqUtils.makeToastMsg(this, result.getMessage()).show();
		}
	}

	/**
	 * With no order, nothing changes. mMainView is made visible only here, once details have
	 * arrived.
	 */
	private void initOrderInfos(Order info) {
		if (info == null)
			return;
		mMainView.setVisibility(View.VISIBLE);
		ImageLoader.getInstance().displayImage(
				info.getFirstImageUrl() + "!200", image);
		description.setText(info.getDepictRemark());
		// The price gets a yen sign and a space, so a price of 99 shows as "￥ 99".
		price.setText("￥ " + info.getPrice());
		orderNo.setText(getString(R.string.order_detail_order_no_str,
				info.getOrderNo()));
		orderTime
				.setText(getString(R.string.order_detail_order_time_str,
						DldqUtils.timeStampToString(info.getCreateTime(),
								"yyyy-MM-dd  HH:mm")));

		// 物流信息
		if (!mWlData.isEmpty()) {
			mWlData.clear();
		}
		mWlData.addAll(info.getLogisticsList());
		mWlInfoAdapter.notifyDataSetChanged();
	}

	/**
	 * super.onClick runs first. The back button then closes the screen and the chat view opens a
	 * chat through DldqUtils.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.private_chat_view:
			DldqUtils.startChatWithMiniu(this);
			break;
		default:
			break;
		}
	}

	private void dismissMiniuDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
}
