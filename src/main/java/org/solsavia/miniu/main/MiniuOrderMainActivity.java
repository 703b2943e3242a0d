/*
 * Creates an order for the goods id passed in the launching intent, then shows that order and lets
 * the user pay for it and attach a delivery address. Each server call goes through
 * RequestUtil.requestResultPost, and its callback dismisses the current progress dialog. Create
 * and detail responses both pass through parseData, which stores orderInfo and mOrderNum and then
 * rebuilds the screen through initOrderValues according to the order status. A payment request
 * fetches a charge string and starts a payment activity for REQUEST_CODE_PAYMENT; a successful
 * result fetches the order details again. Bank payment needs a plugin, which is downloaded through
 * DownloadManager and opened for install by DownloadCompleteReceiver.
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

/**
 * 订单状态主界面
 *
 */
public class MiniuOrderMainActivity extends DldqActivity {
	/**
	 * Root of the order content; it is made visible only once an order has been parsed.
	 */
	private View mMainView;

	private ImageView image;
	private TextView description;
	private TextView price;//单价

	private TextView orderNo;
	private TextView orderTime;

	/**
	 * Panel with the pay buttons, shown for status 0 and 1 and hidden for status 2.
	 */
	private View notPaiedView;
	private TextView orderStatus;
	private TextView totalPrice;

	private Button mmpayView;
	private View alipayView;
	private View bankpayView;
	private View topView;
	
	/**
	 * Panel shown only for status 2.
	 */
	private View hasPaiedView;
	private View bottomView;
	private View checkWl;
	private View chatWithMiniu;
	private View addAddress;
	private View addressContent;
	private TextView nameMobile;
	private TextView address;
	/**
	 * Request code for the address chooser, kept apart from REQUEST_CODE_PAYMENT so
	 * onActivityResult can tell the two results apart.
	 */
	private static final int REQUEST_AREA = 509;

	/** payment use*/
	private static final String CHANNEL_WECHAT = "wx";
	/**
	 * These channel strings are sent as the payChannel parameter of the charge request.
	 */
	private static final String CHANNEL_ALIPAY = "alipay";
	private static final String CHANNEL_UPACP = "upacp";
	private static final int REQUEST_CODE_PAYMENT = 1;

	/**
	 * Last parsed order, null until a create or detail response succeeds; the mm pay button and
	 * payOrder do nothing while it is null.
	 */
	private Order orderInfo;
	/**
	 * Order number copied from the parsed order and sent by the detail, pay, logistics and
	 * address-binding calls.
	 */
	private String mOrderNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.miniu_order_detail_layout);
		initViews();
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.order_create_title_str);
		findViewById(R.id.dldq_actionbar_right).setVisibility(View.GONE);

		chatWithMiniu=findViewById(R.id.private_chat_view);
		chatWithMiniu.setOnClickListener(this);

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
		
		// The receiver registered here is unregistered in onDestroy, so each onCreate is matched
		// by one unregister.
		mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);  
		mDownloadCompleteReceiver = new DownloadCompleteReceiver();
		registerReceiver(mDownloadCompleteReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		
		// A new order is requested on every onCreate from the goods_id extra; no saved state is
		// restored.
		String goodsId = getIntent().getStringExtra("goods_id");
		createOrder(goodsId);
	}
	
	/**
	 * 创建订单
	 * @param goodsId
	 */
	private void createOrder(String goodsId) {
		// Each request replaces mProgressDialog, so dismissMiniuDialog closes only the most recent
		// dialog.
		mProgressDialog = new DldqProgressDialog(this,
				getString(R.string.order_creating_str));
		mProgressDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("v", "2.0");
		params.put("goodsId", goodsId);
		params.put("method", "shopping.apply");
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String resultStr) {
				// The dialog is dismissed before the null check, so it closes even when the
				// response is null.
				dismissMiniuDialog();
				if (resultStr != null) {
					parseData(resultStr);
				}
			}
		});
	}
	

	private DownloadCompleteReceiver mDownloadCompleteReceiver;
	private DownloadManager mDownloadManager;
	/**
	 * Id returned by the last enqueue; it stays 0 until a download starts, and a later download
	 * overwrites it.
	 */
	private long mDownloadId;
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in initViews.
		unregisterReceiver(mDownloadCompleteReceiver);
	};
	
	/**
	 * Reacts only to the completion of this screen's own download and opens the finished APK in
	 * the system installer.
	 */
	class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
                    // Falls back to -1 when the broadcast carries no id.
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // null unless it is this screen's download and it succeeded
                    Uri apk = id == mDownloadId ? mDownloadManager.getUriForDownloadedFile(id) : null;
                    if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE) && apk != null) {
    	                Intent i = new Intent(Intent.ACTION_VIEW);
    	                // The package-archive MIME type routes the view intent to the installer,
    	                // and the read-grant flag lets it open the content URI from
    	                // DownloadManager.
    	                i.setDataAndType(apk, "application/vnd.android.package-archive");
    	                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    	                startActivity(i);
                    }
        }
	}

	/**
	 * 获取订单详情
	 */
	private void getOrderDetail() {
		// No request is sent until an order number is known from an earlier parse.
		if(mOrderNum != null && !mOrderNum.equals("")){
			mProgressDialog = new DldqProgressDialog(this,
					getString(R.string.gain_order_detail_str));
			mProgressDialog.show();
			RequestParams params = RequestUtil.getParams();
			params.put("userId", getLoginUser().getUserId());
			params.put("orderNo", mOrderNum);
			params.put("method", "order.details");
			RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

				@Override
				public void onDataLoaded(String resultStr) {
					dismissMiniuDialog();
					if (resultStr != null) {
						parseData(resultStr);
					}
				}
			});
		}
	}

	/**
	 * 解析数据
	 * 
	 * @param data
	 */
	private void parseData(String data) {
		// parseResult splits the response into a success flag, a message and a data string; on
		// failure only the message is shown as a toast.
		Result result = DldqUtils.parseResult(mContext, data);
		if (result.isSuccess()) {
			Gson gson = new Gson();
			// Create and detail responses both land here, so a detail response replaces orderInfo
			// and redraws the same views.
			orderInfo = gson.fromJson(result.getData(), Order.class);
			initOrderInfos(orderInfo);
		} else {
			DldqUtils.makeToastMsg(this, result.getMessage()).show();
		}
	}

	/**
	 * 初始化订单信息
	 * 
	 * @param order
	 */
	private void initOrderInfos(Order order) {
		if (order != null) {
			// mOrderNum is refreshed from every parsed order, including the order created at
			// start.
			mOrderNum = order.getOrderNo();
			mMainView.setVisibility(View.VISIBLE);

			ImageLoader.getInstance().displayImage(
					order.getFirstImageUrl() + "!200", image);
			description.setText(order.getDepictRemark());
			price.setText("￥ " + order.getPrice());
			orderNo.setText(getString(R.string.order_detail_order_no_str,
					order.getOrderNo()));
			orderTime.setText(getString(
					R.string.order_detail_order_time_str,
					DldqUtils.timeStampToString(order.getCreateTime(),
							"yyyy-MM-dd  HH:mm")));

			initOrderValues(order.getOrderStatus(), order);
		}
	}

	/**
	 * 根据订单状态初始化对应界面
	 * 
	 * @param status
	 * @param order
	 */
	private void initOrderValues(int status, Order order) {
		// Status 0 shows the three pay buttons, status 1 shows the bail amount and a balance
		// button, and status 2 shows the paid panel; for any other value only the status != 0
		// block below runs.
		if (status == 0) {
			notPaiedView.setVisibility(View.VISIBLE);
			hasPaiedView.setVisibility(View.GONE);

			topView.setVisibility(View.VISIBLE);
			bottomView.setVisibility(View.GONE);

			// 先支付保证金
			if (order.getTotalBailAmount() > 0) {
				DldqUtils.getMiniuOrderStatus(this.orderStatus, getResources(),
						status);
				// orderInfo is the same object as order here, because parseData assigns it before
				// calling initOrderInfos.
				totalPrice.setText(getString(R.string.order_bail_price_str,
						orderInfo.getTotalBailAmount() + ""));
			} else {
				totalPrice.setText(getString(R.string.order_total_price_str,
						order.getTotalAmount() + ""));
			}

			mmpayView.setText(R.string.pay_type_mm_str);

			/** set click event listener **/
			mmpayView.setOnClickListener(this);
			alipayView.setOnClickListener(this);
			bankpayView.setOnClickListener(this);
		} else if (status == 1) {
			notPaiedView.setVisibility(View.VISIBLE);
			hasPaiedView.setVisibility(View.GONE);

			DldqUtils.getMiniuOrderStatus(this.orderStatus, getResources(),
					status);
			// For status 1 the total line shows the bail amount with a ￥ prefix, and the button
			// shows the balance still owed.
			totalPrice.setText("￥" + order.getTotalBailAmount());

			mmpayView.setText(getString(R.string.pay_left_money_str,
					order.getTotalBalanceAmount() + ""));

			mmpayView.setOnClickListener(this);
		} else if (status == 2) {
			notPaiedView.setVisibility(View.GONE);
			hasPaiedView.setVisibility(View.VISIBLE);
		}

		// Any non-zero status swaps the top panel for the bottom one, which holds the logistics
		// button and the address area.
		if (status != 0) {
			topView.setVisibility(View.GONE);
			bottomView.setVisibility(View.VISIBLE);

			checkWl.setOnClickListener(this);

			// A null or empty consignee shows the add-address prompt; otherwise the stored
			// consignee, phone and address are shown.
			if (order.getConsignee()==null
					||order.getConsignee().equals("")) {
				addressContent.setVisibility(View.GONE);
				addAddress.setVisibility(View.VISIBLE);
				addAddress.setOnClickListener(this);
			}else{
				addressContent.setVisibility(View.VISIBLE);
				addAddress.setVisibility(View.GONE);
				nameMobile.setText(order.getConsignee()
						+ "   " + order.getPhone());
				address.setText(order.getAddress());
			}
		}
	}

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
		case R.id.order_detail_mm_pay:
			// For status 0 the button pays straight through the wx channel; for status 1 it opens
			// the channel chooser; other statuses do nothing.
			if (orderInfo != null) {
				if (orderInfo.getOrderStatus() == 0) {
					payOrder(CHANNEL_WECHAT);
				} else if (orderInfo.getOrderStatus() == 1) {
					// 显示选择支付方式
					showChoosePayType();
				}
			}
			break;
		case R.id.order_detail_alipay_pay:
			payOrder(CHANNEL_ALIPAY);
			break;
		case R.id.order_detail_bank_pay:
			// Bank payment goes ahead only when the plugin is installed; otherwise the user is
			// offered a download.
			if (DldqUtils.checkUpPluginInstall(this)) {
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
	 * Holds the open chooser dialog; it is set back to null when the dialog is dismissed.
	 */
	private Dialog choosePayType;
	private String[] payTypeArray;

	/**
	 * 显示选择支付方式Dialog
	 */
	private void showChoosePayType() {
		// The string array is loaded once and reused on later openings.
		if (payTypeArray == null) {
			payTypeArray = getResources().getStringArray(R.array.choose_pay_type);
		}
		choosePayType = DldqAlert.showAlert(this, null, payTypeArray, null,
				new DldqAlert.OnItemClick() {

					@Override
					public void onClick(int which) {
						// Positions 0, 1 and 2 map to the wx, alipay and upacp channels, so the
						// entries in choose_pay_type must stay in that order.
						if (which == 0) {
							payOrder(CHANNEL_WECHAT);
						} else if (which == 1) {
							payOrder(CHANNEL_ALIPAY);
						} else if (which == 2) {
							if (DldqUtils.checkUpPluginInstall(MiniuOrderMainActivity.this)) {
								payOrder(CHANNEL_UPACP);
							} else {
								showPluginNotInstalledDialog();
							}
						}
					}
				});
		choosePayType.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				choosePayType=null;
			}
		});
	}

	/**
	 * 启动选择收货地址页
	 */
	private void startChoosePostAddress() {
		Intent intent = new Intent(this, MiniuAddressActivity.class);
		// Opens the address list in choose mode, and the picked PostAddress comes back to
		// onActivityResult under REQUEST_AREA.
		intent.putExtra("is_choose_mode", true);
		startActivityForResult(intent, REQUEST_AREA);
	}

	/**
	 * 查看物流
	 */
	private void checkWlInfo() {
		Intent intent = new Intent(this, MiniuOrderWlActivity.class);
		intent.putExtra("check_order_num", mOrderNum);
		startActivity(intent);
	}

	/**
	 * 去支付
	 * @param channel wx,alipay,upacp
	 */
	private void payOrder(final String channel) {
		// Nothing is sent before an order has been parsed, because mOrderNum comes from that
		// order.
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
				public void onDataLoaded(String resultStr) {
					dismissMiniuDialog();
					if (resultStr != null) {
						parsePingppData(resultStr, channel);
					}
				}
			});
		}
	}

	/**
	 * 解析Pingpp返回的数据
	 * @param data
	 */
	private void parsePingppData(String data,String channel) {
		Result result = DldqUtils.parseResult(mContext, data);
		if (result.isSuccess()) {
			// The data string is passed on unchanged as the charge for the payment activity.
			startPingppPay(result.getData());
		} else {
			DldqUtils.makeToastMsg(this, result.getMessage()).show();
		}
	}

	/**
	 * 启动Pingpp支付页
	 * 
	 * @param charge
	 */
	private void startPingppPay(String charge) {
		Intent intent = new Intent();
		String packageName = getPackageName();
		// Targets an activity inside this app by name built from its own package, and the charge
		// goes under the Pingpp PaymentActivity extra key.
		ComponentName componentName = new ComponentName(packageName,
				packageName + ".wxapi.WXPayEntryActivity");
		intent.setComponent(componentName);
		intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge);
		startActivityForResult(intent, REQUEST_CODE_PAYMENT);
	}
	
	/**
	 * 关闭ProgressDialog
	 */
	private void dismissMiniuDialog(){
		// mProgressDialog is null until the first request creates one.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PAYMENT) {
			// Closes any dialog still showing when control comes back from the payment activity.
			dismissMiniuDialog();
			if (resultCode == RESULT_OK) {
				// A ":" is appended, so a missing pay_result becomes "null:", matches no keyword,
				// and the toast is " ".
				String result = data.getExtras().getString("pay_result") + ":";
				String toastMsg = " ";
				// Keywords are checked in order: success, fail, cancel, invalid. For example,
				// "success:" shows the success toast and fetches the details again so the status
				// panels update.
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
		}else if (requestCode == REQUEST_AREA && resultCode == RESULT_OK) {
			addAddress.setVisibility(View.GONE);
			addressContent.setVisibility(View.VISIBLE);
			PostAddress pAddress = (PostAddress) data.getSerializableExtra("address");
			nameMobile.setText(pAddress
					.getRealName() + "   " + pAddress.getPhone());
			address.setText(pAddress.getAddress());
			bindAddressToOrder(pAddress.getRealName(),pAddress.getPhone(),pAddress.getAddress());
		}
	}
	
	/**
	 * Sends the chosen address for mOrderNum without a progress dialog; a success changes nothing
	 * on screen.
	 */
	private void bindAddressToOrder(String realName, String phone,
			String address) {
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
				Result result = DldqUtils.parseResult(MiniuOrderMainActivity.this, data);
				if (!result.isSuccess()) {
					DldqUtils.makeToastMsg(MiniuOrderMainActivity.this, result.getMessage()).show();
					// On failure the prompt comes back so the user can choose an address again.
					addAddress.setVisibility(View.VISIBLE);
					addressContent.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/***
	 * 提示未安装银联插件
	 */
	private void showPluginNotInstalledDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The negative button starts the plugin download, and the positive cancel button only
		// closes the dialog.
		builder.setTitle("提示：")
				.setIcon(null).setMessage("检测到未安装银联插件，是否下载安装?")
				.setNegativeButton("安装", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadUpApk();
					}
				}).setPositiveButton(android.R.string.cancel, null);
		builder.create().show();
	}

	/**
	 * 下载银联插件
	 */
	private void downloadUpApk() {
		// The request allows mobile and Wi-Fi, shows in the downloads UI and saves under a fixed
		// name in the public Downloads folder.
		DownloadManager.Request down = new DownloadManager.Request(
				Uri.parse("https://mobile.unionpay.com/getclient?platform="
						+ "android&type=securepayplugin"));
		down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
				| DownloadManager.Request.NETWORK_WIFI);
		down.setShowRunningNotification(true);
		down.setVisibleInDownloadsUi(true);
		down.setShowRunningNotification(true);
		// 设置下载的路径
		String apkName = "UPPayPluginExPro3.0.apk";
		down.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
				apkName);
		// 将下载请求加入下载队列
		mDownloadId = mDownloadManager.enqueue(down);
	}
}
