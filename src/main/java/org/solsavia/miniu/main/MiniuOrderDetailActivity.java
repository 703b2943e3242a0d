/*
 * Shows one order fetched by its number and lets the user pay for it, check its shipping, or
 * attach a delivery address. The order number comes from the intent, and initViews binds the
 * views, registers a download-complete receiver and calls getOrderDetail. The server response is
 * parsed into orderInfo, and its status (0, 1 or 2) decides which panels and buttons appear. A
 * payment first asks the server for a charge for the chosen channel, then passes that charge to a
 * payment activity; onActivityResult reads pay_result and reloads the order on success. If the
 * bank plugin is missing, its apk is downloaded, and the receiver opens the installer when that
 * download finishes.
 */
package org.solsavia.miniu.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.Order;
import org.solsavia.miniu.model.PostAddress;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.solsavia.miniu.view.DldqAlert;
import org.solsavia.miniu.view.DldqProgressDialog;

public class MiniuOrderDetailActivity extends DldqActivity {

	/**
	 * Order number from the "order_num" intent extra; every request this screen makes sends it as
	 * orderNo.
	 */
	private String mOrderNum;
	/**
	 * Last order parsed from the server; null until getOrderDetail succeeds, and payOrder does
	 * nothing while it is null.
	 */
	private Order orderInfo;
	private ImageView image;
	private TextView description;
	private TextView price;
	private TextView orderNo;
	private TextView orderTime;
	private View notPaiedView; // 未付款
	private TextView orderStatus;
	private View bankpayView; // 网银支付
	private View alipayView; // 支付宝支付
	private Button mmpayView;
	private View topView; // 支付按钮布局
	private View bottomView;
	private View hasPaiedView; // 已支付
	private TextView totalPrice;
	private View chatWithMiniu;
	private View checkWl;
	private View mMainView;
	private View addAddress;
	private View addressContent;
	private TextView nameMobile;
	private TextView address;

	private DownloadManager mDownloadManager;
	private DownloadCompleteReceiver mDownloadCompleteReceiver;
	/**
	 * Id returned by enqueue for the plugin apk; the receiver ignores completions carrying any
	 * other id.
	 */
	private long mDownloadId;

	/**
	 * Pay-type dialog while it is showing; set back to null when it is dismissed.
	 */
	private Dialog choosePayType;
	/**
	 * Loaded from resources the first time the chooser opens; its item order must match the
	 * indices 0, 1 and 2 checked in showChoosePayType.
	 */
	private String[] payTypeArray;

	// 支付渠道
	private static final String CHANNEL_WECHAT = "wx";
	/**
	 * Channel codes sent as payChannel in payOrder.
	 */
	private static final String CHANNEL_ALIPAY = "alipay";
	private static final String CHANNEL_UPACP = "upacp";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.miniu_order_detail_layout);

		initViews();
	}

	/**
	 * Binds every view field, then registers the receiver and starts the load; onDestroy
	 * unregisters the receiver unconditionally, so it must be registered here.
	 */
	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.order_detail_title_str);
		findViewById(R.id.dldq_actionbar_right).setVisibility(View.GONE);
		// May be null when the extra is absent; getOrderDetail then sends no request.
		mOrderNum = getIntent().getStringExtra("order_num");
		chatWithMiniu = findViewById(R.id.private_chat_view);
		mMainView = findViewById(R.id.order_main_view);
		image = (ImageView) findViewById(R.id.order_img);
		description = (TextView) findViewById(R.id.order_description);
		price = (TextView) findViewById(R.id.order_price);
		orderNo = (TextView) findViewById(R.id.order_no);
		orderTime = (TextView) findViewById(R.id.order_time);
		notPaiedView = findViewById(R.id.order_info_not_paied_view);
		orderStatus = (TextView) findViewById(R.id.order_detail_status);
		totalPrice = (TextView) findViewById(R.id.order_detail_total_price);
		hasPaiedView = findViewById(R.id.order_detail_has_paied_view);
		mmpayView = (Button) findViewById(R.id.order_detail_mm_pay);
		topView = findViewById(R.id.order_detail_top_view);
		alipayView = findViewById(R.id.order_detail_alipay_pay);
		bankpayView = findViewById(R.id.order_detail_bank_pay);
		bottomView = findViewById(R.id.order_detail_bottom_view);
		checkWl = findViewById(R.id.order_detail_check_wl);
		addAddress = findViewById(R.id.order_detail_add_address);
		addressContent = findViewById(R.id.order_detail_address_content);
		nameMobile = (TextView) findViewById(R.id.order_detail_address_name_mobile);
		address = (TextView) findViewById(R.id.order_detail_address_address);

		mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		mDownloadCompleteReceiver = new DownloadCompleteReceiver();
		registerReceiver(mDownloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		getOrderDetail();
	}

	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mDownloadCompleteReceiver);
	}

	/**
	 * Does nothing for a null or empty order number; otherwise shows a progress dialog and posts
	 * order.details. It also runs again after a successful payment, to refresh the status panels.
	 */
	private void getOrderDetail() {
		if (mOrderNum != null && !mOrderNum.equals("")) {
			mProgressDialog = new DldqProgressDialog(MiniuOrderDetailActivity.this, getString(R.string.gain_order_detail_str));
			mProgressDialog.show();
			RequestParams params = RequestUtil.getParams();
			params.put("userId", getLoginUser().getUserId());
			params.put("orderNo", mOrderNum);
			params.put("method", "order.details");
			RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

				@Override
				public void onDataLoaded(String data) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					// A null response only dismisses the dialog, and the screen keeps what it
					// already shows.
					if (data != null) {
						parseData(data);
					}
				}
			});
		}
	}

	/**
	 * On success Gson maps the result data into orderInfo before rendering; on failure only the
	 * server message is toasted, and orderInfo keeps its previous value.
	 */
	private void parseData(String data) {
		Result result = DldqUtils.parseResult(mContext, data);
		if (result.isSuccess()) {
			Gson gson = new Gson();
			orderInfo = gson.fromJson(result.getData(), Order.class);
			
			initOrderInfos(orderInfo);
		} else {
			DldqUtils.makeToastMsg(MiniuOrderDetailActivity.this, result.getMessage()).show();
		}

	}

	/**
	 * A null order changes nothing; the main view is made visible and chat is wired only once an
	 * order has loaded.
	 */
	private void initOrderInfos(Order info) {
		if (info != null) {
			chatWithMiniu.setOnClickListener(this);
			mMainView.setVisibility(View.VISIBLE);
			// The "!200" suffix is appended to the URL as-is, so a URL ending in a.jpg becomes
			// a.jpg!200.
			ImageLoader.getInstance().displayImage(info.getFirstImageUrl() + "!200", image);
			description.setText(info.getDepictRemark());
			price.setText("￥ " + info.getPrice());
			orderNo.setText(getString(R.string.order_detail_order_no_str, info.getOrderNo()));
			orderTime.setText(getString(R.string.order_detail_order_time_str, DldqUtils.timeStampToString(info.getCreateTime(), "yyyy-MM-dd  HH:mm")));

			initOrderValues(info.getOrderStatus(), info);
		}
	}

	/**
	 * Status 0 shows the unpaid panel and the pay buttons in the top view. Every other status
	 * hides the top view and shows the bottom view with tracking and the address. Statuses other
	 * than 1 and 2 also take that branch but leave the paid and unpaid panels as they were.
	 */
	private void initOrderValues(int status, Order info) {
		if (status == 0) {
			notPaiedView.setVisibility(View.VISIBLE);
			hasPaiedView.setVisibility(View.GONE);
			topView.setVisibility(View.VISIBLE);
			bottomView.setVisibility(View.GONE);
			// With a bail amount above zero, the status text is filled in and the bail is shown as
			// the amount to pay; otherwise the full total is shown and the status text is not set
			// here.
			if (info.getTotalBailAmount() > 0) {
				DldqUtils.getMiniuOrderStatus(orderStatus, getResources(), status);
				totalPrice.setText(getString(R.string.order_bail_price_str, orderInfo.getTotalBailAmount() + ""));
			} else {
				totalPrice.setText(getString(R.string.order_total_price_str, info.getTotalAmount() + ""));
			}

			mmpayView.setText(R.string.pay_type_mm_str);
			mmpayView.setOnClickListener(this);
			alipayView.setOnClickListener(this);
			bankpayView.setOnClickListener(this);
		} else {
			// Status 1 relabels the main button with the balance amount, and onClick then opens
			// the pay-type chooser instead of paying directly.
			if (status == 1) {
				notPaiedView.setVisibility(View.VISIBLE);
				hasPaiedView.setVisibility(View.GONE);
				DldqUtils.getMiniuOrderStatus(orderStatus, getResources(), status);
				totalPrice.setText("￥" + info.getTotalBailAmount());
				mmpayView.setText(getString(R.string.pay_left_money_str, info.getTotalBalanceAmount() + ""));
				mmpayView.setOnClickListener(this);
			} else if (status == 2) {
				notPaiedView.setVisibility(View.GONE);
				hasPaiedView.setVisibility(View.VISIBLE);
			}
			topView.setVisibility(View.GONE);
			bottomView.setVisibility(View.VISIBLE);
			checkWl.setOnClickListener(this);
			// A non-empty consignee means an address is already bound, so it is displayed;
			// otherwise the add-address entry is shown and opens the address chooser.
			if (info.getConsignee() != null && !info.getConsignee().equals("")) {
				addressContent.setVisibility(View.VISIBLE);
				addAddress.setVisibility(View.GONE);
				nameMobile.setText(info.getConsignee() + "   " + info.getPhone());
				address.setText(info.getAddress());
			} else {
				addressContent.setVisibility(View.GONE);
				addAddress.setVisibility(View.VISIBLE);
				addAddress.setOnClickListener(this);
			}
		}
	}

	/**
	 * The main pay button depends on the loaded status: 0 pays with the first channel code, 1
	 * opens the chooser, and any other status, or no loaded order, does nothing.
	 */
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.private_chat_view:
			DldqUtils.startChatWithMiniu(this);
			break;
		case R.id.order_detail_mm_pay:
			if (orderInfo != null) {
				if (orderInfo.getOrderStatus() == 0) {
					payOrder(CHANNEL_WECHAT);
				} else if (orderInfo.getOrderStatus() == 1) {
					showChoosePayType();
				}
			}
			break;
		case R.id.order_detail_alipay_pay:
			payOrder(CHANNEL_ALIPAY);
			break;
		// The bank channel needs its plugin installed; when the check fails, the download dialog
		// is offered instead of a charge request.
		case R.id.order_detail_bank_pay:
			if (DldqUtils.checkUpPluginInstall(MiniuOrderDetailActivity.this)) {
				payOrder(CHANNEL_UPACP);
			} else {
				showPluginNotInstalledDialog();
			}
			break;
		case R.id.order_detail_check_wl:
			checkWlInfo();
			break;
		case R.id.order_detail_add_address:
			startChoosePostAddress();
			break;
		default:
			break;
		}
	}

	/**
	 * Indices 0, 1 and 2 map to the three channel codes in the order of the resource array; any
	 * other index does nothing.
	 */
	private void showChoosePayType() {
		if (payTypeArray == null) {
			payTypeArray = getResources().getStringArray(R.array.choose_pay_type);
		}
		choosePayType = DldqAlert.showAlert(this, null, payTypeArray, null, new DldqAlert.OnItemClick() {

			@Override
			public void onClick(int which) {
				if (which == 0) { // 微信支付
					payOrder(CHANNEL_WECHAT);
				} else if (which == 1) { // 支付宝支付
					payOrder(CHANNEL_ALIPAY);
				} else if (which == 2) { // 银联支付
					if (DldqUtils.checkUpPluginInstall(MiniuOrderDetailActivity.this)) {
						payOrder(CHANNEL_UPACP);
					} else {
						showPluginNotInstalledDialog();
					}
				}
			}
		});
		// Clearing the field on dismiss keeps choosePayType non-null only while the dialog is on
		// screen.
		choosePayType.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				choosePayType = null;
			}
		});
	}

	/**
	 * Request code for the address chooser, told apart from REQUEST_CODE_PAYMENT (1) in
	 * onActivityResult.
	 */
	private static final int REQUEST_AREA = 509;

	private void startChoosePostAddress() {
		Intent intent = new Intent(this, MiniuAddressActivity.class);
		// onActivityResult expects the result of this launch to carry a Serializable PostAddress
		// under "address".
		intent.putExtra("is_choose_mode", true);
		startActivityForResult(intent, REQUEST_AREA);
	}

	private void checkWlInfo() {
		Intent intent = new Intent(MiniuOrderDetailActivity.this, MiniuOrderWlActivity.class);
		intent.putExtra("check_order_num", mOrderNum);
		startActivity(intent);
	}

	/**
	 * Posts pingpp.charge.create for this order and channel, then passes the response and the same
	 * channel to parsePingppData.
	 */
	private void payOrder(final String channel) {
		if (orderInfo != null) {
			mProgressDialog = new DldqProgressDialog(this, "正在请求支付信息...");
			mProgressDialog.show();
			RequestParams params = RequestUtil.getParams();
			params.put("userId", getLoginUser().getUserId());
			params.put("orderNo", mOrderNum);
			params.put("payChannel", channel);
			params.put("method", "pingpp.charge.create");
			RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

				@Override
				public void onDataLoaded(String data) {
					// The progress dialog is dismissed on every response, null or not, before any
					// parsing.
					dismissMiniuDialog();
					if (data != null) {
						parsePingppData(data, channel);
					}
				}
			});
		}
	}

	private void parsePingppData(String data, String channel) {
		Result result = DldqUtils.parseResult(mContext, data);
		if (result.isSuccess()) {
			startPingppPay(result.getData());
		} else {
			DldqUtils.makeToastMsg(MiniuOrderDetailActivity.this, result.getMessage()).show();
		}

	}

	/**
	 * Launches the component by explicit name under this app's package; for example, package
	 * org.solsavia.miniu gives org.solsavia.miniu.wxapi.WXPayEntryActivity. The charge JSON goes
	 * in the charge extra, and the result returns under REQUEST_CODE_PAYMENT.
	 */
	private void startPingppPay(String data) {
		Intent intent = new Intent();
		String packageName = getPackageName();
		ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
		intent.setComponent(componentName);
		intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", data);
		startActivityForResult(intent, REQUEST_CODE_PAYMENT);
	}

	private static final int REQUEST_CODE_PAYMENT = 1;

	private void dismissMiniuDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Starts as a single space, so a pay_result that matches no branch still toasts a blank
		// text instead of null.
		String toastMsg = " ";

		if (requestCode == REQUEST_CODE_PAYMENT) {
			dismissMiniuDialog();
			if (resultCode == RESULT_OK) {
				String result = data.getExtras().getString("pay_result");
				/*
				 * 处理返回值 "success" - payment succeed "fail" - payment failed
				 * "cancel" - user canceld "invalid" - payment plugin not
				 * installed
				 */
				result += ":";
				// The checks run in the order success, fail, cancel, invalid, using contains on
				// the value with ":" appended; "success" becomes "success:" and hits the first
				// branch. Only success reloads the order.
				if (result.contains("success")) {
					toastMsg = "支付成功!";
					getOrderDetail();
				} else if (result.contains("fail")) {
					toastMsg = "支付失败!";
				} else if (result.contains("cancel")) {
					toastMsg = "已取消支付!";
				} else if (result.contains("invalid")) {
					toastMsg = "请下载安装银联支付插件!";
				}
				DldqUtils.makeToastMsg(this, toastMsg).show();
			} else if (resultCode == RESULT_CANCELED) {
				DldqUtils.makeToastMsg(this, "已取消支付!").show();
			}
		} else if (requestCode == REQUEST_AREA && resultCode == RESULT_OK) {
			// The picked address is shown before the server confirms it; bindAddressToOrder
			// restores the add-address entry if binding fails.
			addAddress.setVisibility(View.GONE);
			addressContent.setVisibility(View.VISIBLE);
			PostAddress pAddress = (PostAddress) data.getSerializableExtra("address");
			nameMobile.setText(pAddress.getRealName() + "   " + pAddress.getPhone());
			address.setText(pAddress.getAddress());
			bindAddressToOrder(pAddress.getRealName(), pAddress.getPhone(), pAddress.getAddress());
		}
	}

	/**
	 * Posts user.order.address with the picked name, phone and address. A success changes nothing
	 * more, while a failure toasts the message and swaps back to the add-address view.
	 */
	private void bindAddressToOrder(String realName, String phone, String address) {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("orderNo", mOrderNum);
		params.put("realName", realName);
		params.put("phone", phone);
		params.put("address", address);
		params.put("method", "user.order.address");

		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				Result result = DldqUtils.parseResult(MiniuOrderDetailActivity.this, data);
				if (!result.isSuccess()) {
					DldqUtils.makeToastMsg(MiniuOrderDetailActivity.this, result.getMessage()).show();
					addAddress.setVisibility(View.VISIBLE);
					addressContent.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * The button labelled install starts downloadUpApk; the other button only closes the dialog.
	 */
	private void showPluginNotInstalledDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MiniuOrderDetailActivity.this).setTitle("提示：").setIcon(null).setMessage("检测到未安装银联插件，是否下载安装?").setNegativeButton("安装", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadUpApk();
			}
		}).setPositiveButton(android.R.string.cancel, null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Queues the plugin apk into the public Downloads folder and stores the returned id in
	 * mDownloadId. Queuing again overwrites that id, so only the latest download opens the
	 * installer.
	 */
	private void downloadUpApk() {
		DownloadManager.Request down = new DownloadManager.Request(Uri.parse("https://mobile.unionpay.com/getclient?platform=android&type=securepayplugin"));
		// 设置允许使用的网络类型，这里是移动网络和wifi都可以
		down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		down.setShowRunningNotification(true);
		// 显示下载界面
		down.setVisibleInDownloadsUi(true);
		down.setShowRunningNotification(true);

		String fileName = "UPPayPluginExPro3.0.apk";
		// 设置下载到sdcard的目录
		down.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

		// 入列
		mDownloadId = mDownloadManager.enqueue(down);
	}

	/**
	 * Opens the package installer on this screen's finished apk, granting read permission on its
	 * content URI.
	 */
	class DownloadCompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			// null unless it is this screen's download and it succeeded
			Uri apk = id == mDownloadId ? mDownloadManager.getUriForDownloadedFile(id) : null;
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE) && apk != null) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(apk, "application/vnd.android.package-archive");
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(i);
			}
		}

	}
}
