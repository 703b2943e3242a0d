/*
 * Shows one order, named by the "order_num" extra, fetched with "order.details" and filled into
 * the layout from the parsed Order. The header shows the other party, chosen by comparing the
 * apply user id with the logged-in user. A receiver registered in onCreate and removed in
 * onDestroy re-fetches when an UPDATE_ORDER_STATUS broadcast carries this order's number. The
 * complain button opens ComplaineActivity. The rate button opens DldqPointActivity for the other
 * party, but only once an order has loaded.
 */
package org.solsavia.miniu.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.Order;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;

/**
 * One order asked of a buyer ("order_num"), from order.details. It opens the complaint and the
 * rating of the other party, and reloads when the app broadcasts a status change of this order.
 */
public class OrderDetailActivity1 extends DldqActivity {
	/**
	 * This is the action the receiver listens for, and a reload also needs the broadcast's
	 * "order_number" extra to equal mOrderNo.
	 */
	private static final String UPDATE_ORDER_STATUS = "org.solsavia.miniu.UPDATE_ORDER_STATUS";

	private String mOrderNo;
	/**
	 * Stays null until the first successful reply, and onClick ignores the rate button while it is
	 * null.
	 */
	private Order mOrder;
	private View mComplainBtn;
	private View mRateBtn;

	private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts about other orders are ignored, and the null check also covers an intent
			// that was started without "order_num".
			if (mOrderNo != null && mOrderNo.equals(intent.getStringExtra("order_number"))) {
				getOrderDetail();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail1_layout);
		mOrderNo = getIntent().getStringExtra("order_num");
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.order_detail_title_str);
		findViewById(R.id.dldq_actionbar_right).setVisibility(View.GONE);
		mComplainBtn = findViewById(R.id.order1_complain);
		mComplainBtn.setOnClickListener(this);
		mRateBtn = findViewById(R.id.order1_rate);
		mRateBtn.setOnClickListener(this);
		registerReceiver(mStatusReceiver, new IntentFilter(UPDATE_ORDER_STATUS));
		getOrderDetail();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mStatusReceiver);
		super.onDestroy();
	}

	private void getOrderDetail() {
		// Each fetch replaces mProgressDialog with a new dialog, so a reload triggered by the
		// receiver shows its own dialog.
		mProgressDialog = DldqUtils.getDialog(this, getString(R.string.gain_order_detail_str));
		mProgressDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("orderNo", mOrderNo);
		params.put("method", "order.details");
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// A null reply, from a failed request or no network, only closes the dialog, keeps
				// the values already shown and shows no message.
				if (data != null) {
					Result result = DldqUtils.parseResult(mContext, data);
					if (result.isSuccess()) {
						// The reply's data string is mapped onto Order and kept so the rate button
						// knows whom to rate.
						mOrder = new Gson().fromJson(result.getData(), Order.class);
						initValues(mOrder);
					} else {
						DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
					}
				}
			}
		});
	}

	private void initValues(Order order) {
		// The other party: the buyer for the applicant, the applicant for the buyer.
		boolean isApplicant = String.valueOf(order.getApplyUserId()).equals(getLoginUser().getUserId());
		// The other party's avatar URL gets "!75" appended, as the goods image URL below does.
		ImageLoader.getInstance().displayImage(
				(isApplicant ? order.getBuyerAvatar() : order.getApplyAvatar()) + "!75",
				(ImageView) findViewById(R.id.order1_avatar));
		setText(R.id.order1_nickname, isApplicant ? order.getBuyerNickName() : order.getApplyNickName());
		setText(R.id.order1_status, DldqUtils.getOrderStatus(getResources(), order.getOrderStatus()));
		ImageLoader.getInstance().displayImage(order.getFirstImageUrl() + "!75",
				(ImageView) findViewById(R.id.order1_img));
		setText(R.id.order1_description, order.getDepictRemark());
		// The count, order number and leave message are placed into their format strings, while
		// the consignee and phone are joined with one space.
		setText(R.id.order1_count, getString(R.string.order_count_str, order.getOrderNum()));
		setText(R.id.order1_no, getString(R.string.order_detail_order_no_str, order.getOrderNo()));
		setText(R.id.order1_msg, getString(R.string.order_leave_msg_str, order.getLeaveMsg()));
		setText(R.id.order1_name_phone, order.getConsignee() + " " + order.getPhone());
		setText(R.id.order1_address, order.getAddress());
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mComplainBtn) {
			startActivity(new Intent(this, ComplaineActivity.class).putExtra("order_no", mOrderNo));
		} else if (v == mRateBtn && mOrder != null) {
			boolean isApplicant = String.valueOf(mOrder.getApplyUserId()).equals(getLoginUser().getUserId());
			startActivity(new Intent(this, DldqPointActivity.class)
					.putExtra("star_user_id",
							String.valueOf(isApplicant ? mOrder.getBuyerUserId() : mOrder.getApplyUserId()))
					.putExtra("order_number", mOrderNo));
		}
	}
}
