/*
 * Shows an order form for the Product passed in the "product" intent extra, lets the user set a
 * quantity, pick a leave-message and a post address, and posts the order to the server. onCreate
 * calls initViews, which looks up every view and then initValues to fill them from the product and
 * the stored default address. The chosen name, phone, area and message are kept as hints on
 * TextViews, not as text: onActivityResult writes them there and sendOrderToServer reads them
 * back. On a successful reply parseData opens the order detail screen with the new order number
 * and closes this form.
 */
package org.solsavia.miniu.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.Order;
import org.solsavia.miniu.model.PostAddress;
import org.solsavia.miniu.model.Product;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.PreferenceUtils;
import org.solsavia.miniu.util.RequestUtil;

public class ShoppingActivity extends DldqActivity {

	/**
	 * Request codes that tell the two child screens apart in onActivityResult; only their being
	 * different matters.
	 */
	private static final int REQUEST_MSG = 505;
	private static final int REQUEST_AREA = 506;

	/**
	 * Stays null when the launching intent has no "product" extra; initValues then fills nothing
	 * and sendOrderToServer refuses the order.
	 */
	private Product mProduct;
	private Drawable mPriceLeft;
	private ImageView mProductImage;
	private ImageView mSubtractionView;
	private ImageView mAddView;
	private ImageView mAvatar;
	private TextView mNickName;

	private EditText mNumber;
	private TextView mDesctiption;
	private TextView mProductPrice;
	private ImageView mRole;
	private View mContentView;
	private TextView mContent;
	private View mAreaChooseView;
	private TextView mNameView;
	private TextView mPhoneView;
	private TextView mAreaView;
	private Button mConfirmBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopping_layout);
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);

		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.shopping_title_str);

		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);

		mProduct = (Product) getIntent().getSerializableExtra("product");
		mPriceLeft = getResources().getDrawable(R.drawable.price_china);
		// setCompoundDrawables draws a drawable only within its bounds, so they are set once here
		// from its minimum size before initValues uses it beside the price.
		mPriceLeft.setBounds(0, 0, mPriceLeft.getMinimumWidth(),
				mPriceLeft.getMinimumHeight());

		mProductImage = (ImageView) findViewById(R.id.shopping_img);
		mDesctiption = (TextView) findViewById(R.id.shopping_description);
		mProductPrice = (TextView) findViewById(R.id.shopping_price);
		mAvatar = (ImageView) findViewById(R.id.shopping_avatar);
		mRole = (ImageView) findViewById(R.id.shopping_avatar_v);
		mNickName = (TextView) findViewById(R.id.shopping_nickname);
		mSubtractionView = (ImageView) findViewById(R.id.shopping_del);
		mSubtractionView.setOnClickListener(this);
		mAddView = (ImageView) findViewById(R.id.shopping_add);
		mAddView.setOnClickListener(this);
		mNumber = (EditText) findViewById(R.id.shopping_number);
		// The watcher keeps the quantity field from staying empty and keeps the cursor at its end.
		mNumber.addTextChangedListener(mTextWatcher);
		mContentView = findViewById(R.id.shopping_content_view);
		mContentView.setOnClickListener(this);
		mContent = (TextView) findViewById(R.id.shopping_content);
		mAreaChooseView = findViewById(R.id.shopping_area_view);
		mAreaChooseView.setOnClickListener(this);
		mNameView = (TextView) findViewById(R.id.shopping_area_name);
		mPhoneView = (TextView) findViewById(R.id.shopping_area_phone);
		mAreaView = (TextView) findViewById(R.id.shopping_area_area);
		mConfirmBtn = (Button) findViewById(R.id.shopping_confirm);
		mConfirmBtn.setOnClickListener(this);
		// Runs last because it writes into every view looked up above.
		initValues(mProduct);
	}

	private void initValues(Product product) {
		if (product == null) {
			return;
		}
		User user = product.getUserInfo();
		ImageLoader.getInstance().displayImage(
				product.getFirstImageUrl() + "!75", mProductImage);
		mDesctiption.setText(product.getDepictRemark());
		int priceShow = product.getIsShowPrice();
		// An isShowPrice of 0 hides the price, with no currency icon and a dash hint. Any other
		// value shows the price as a hint, with the icon 5 pixels to its left.
		if (priceShow == 0) {
			mProductPrice.setCompoundDrawables(null, null, null, null);
			mProductPrice.setHint("----");
		} else {// show price
			mProductPrice.setCompoundDrawables(mPriceLeft, null, null, null);
			mProductPrice.setCompoundDrawablePadding(5);
			mProductPrice.setHint(product.getPrice());
		}

		// Only role type 3 shows the mRole badge next to the avatar; every other role hides it.
		if (user.getRoleType() == 3) {
			mRole.setVisibility(View.VISIBLE);
		} else {
			mRole.setVisibility(View.GONE);
		}

		ImageLoader.getInstance().displayImage(user.getAvatar(), mAvatar);
		mNickName.setText(user.getNickName());
		// Puts the cursor after the existing digits, so typing appends to the quantity instead of
		// inserting before it.
		CharSequence text = mNumber.getText();
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable) text;
			Selection.setSelection(spanText, text.length());
		}
		String address = PreferenceUtils.getInstance(mContext)
				.getDefaultAddress();
		if (address != null) {
			// The default address is stored as one comma-separated string read as name, phone,
			// area; for example "Ann,555,North Rd" puts Ann, 555 and North Rd into the three
			// hints.
			String[] array = address.split(",");
			mNameView.setHint(array[0]);
			mPhoneView.setHint(array[1]);
			mAreaView.setHint(array[2]);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.shopping_del:
			decreaseNumber();
			break;
		case R.id.shopping_add:
			increaseNumber();
			break;
		case R.id.shopping_content_view:
			startChooseMessage();
			break;
		case R.id.shopping_area_view:
			startChoosePostAddress();
			break;
		case R.id.shopping_confirm:
			sendOrderToServer();
			break;
		default:
			break;
		}
	}

	private TextWatcher mTextWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updateSubtractionView(mNumber.getText());
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// When the field is cleared it is set back to "1", so decreaseNumber and increaseNumber
		// always have a number to parse. That setText fires this watcher again, but the second
		// pass sees "1" and changes nothing.
		public void afterTextChanged(Editable s) {
			final String text = mNumber.getText().toString();
			if (text == null || text.equals("")) {
				mNumber.setText("1");
			}
		}
	};

	private void updateSubtractionView(CharSequence text) {
		if (text == null || text.equals("")) {
			text = "1";
			mNumber.setText(text);
		}
		// Keeps the cursor at the end after every edit, as initValues does on first display.
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable) text;
			Selection.setSelection(spanText, text.length());
		}
	}

	private void decreaseNumber() {
		String numberStr = mNumber.getText().toString();
		int currNumber = Integer.valueOf(numberStr);
		// The quantity never goes below 1: starting from 3, taps give 2, then 1, then stay at 1.
		if (currNumber != 1) {// 当前数量不等于1
			currNumber--;
			mNumber.setText(currNumber + "");
		}
	}

	private void increaseNumber() {
		String numberStr = mNumber.getText().toString();
		int currNumber = Integer.valueOf(numberStr);
		// There is no upper limit; each tap adds one to whatever the field holds.
		currNumber++;
		mNumber.setText(currNumber + "");
	}

	private void startChooseMessage() {
		// The current message lives in mContent's hint and is passed as "leaveMsg" so the message
		// screen can show it again; an empty string is sent when there is none yet.
		boolean hasText = mContent.getHint() == null ? false : true;
		Intent intent = new Intent(this, LeaveMsgActivity.class);
		intent.putExtra("leaveMsg",
				hasText ? mContent.getHint().toString() : "");
		startActivityForResult(intent, REQUEST_MSG);
	}

	private void startChoosePostAddress() {
		Intent intent = new Intent(this, MiniuAddressActivity.class);
		// Opens the address list in choose mode; the picked PostAddress comes back under
		// REQUEST_AREA.
		intent.putExtra("is_choose_mode", true);
		startActivityForResult(intent, REQUEST_AREA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are applied, so backing out of either child screen leaves the
		// current hints unchanged. The address arrives in the "address" extra and the message in
		// "lmsg".
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_AREA) {
				PostAddress address = (PostAddress) data
						.getSerializableExtra("address");
				mNameView.setHint(address.getRealName());
				mPhoneView.setHint(address.getPhone());
				mAreaView.setHint(address.getAddress());
			} else if (requestCode == REQUEST_MSG) {
				String msg = data.getStringExtra("lmsg");
				mContent.setHint(msg);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void sendOrderToServer() {
		CharSequence realNameHint = mNameView.getHint();
		CharSequence phoneHint = mPhoneView.getHint();
		CharSequence areaHint = mAreaView.getHint();

		// With no default address and none chosen, the order is refused with a toast before any
		// dialog or request starts; so is an order without a product extra.
		if (realNameHint == null || phoneHint == null || areaHint == null) {
			DldqUtils.makeToastMsg(this, getString(R.string.order_error_str))
					.show();
			return;
		}
		if (mProduct == null) {
			DldqUtils.makeToastMsg(this, getString(R.string.order_sending_error_str)).show();
			return;
		}
		// The hints checked above become the consignee fields of the order.
		String realName = realNameHint.toString();
		String phone = phoneHint.toString();
		String address = areaHint.toString();
		// The quantity is sent exactly as typed in the field.
		String orderNum = mNumber.getText().toString();
		CharSequence leaveMsgHint = mContent.getHint();
		String leaveMsg = "";
		if (leaveMsgHint != null) {
			leaveMsg = leaveMsgHint.toString();
		}
		// The dialog shown here is dismissed in the callback whether or not data came back.
		mProgressDialog = DldqUtils.getDialog(this,
				getString(R.string.order_sending_str));
		mProgressDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("goodsId", mProduct.getGoodsId() + "");
		params.put("orderNum", orderNum);
		params.put("leaveMessage", leaveMsg);
		params.put("consignee", realName);
		params.put("phone", phone);
		params.put("address", address);
		// "order.save" selects the server action; the other parameters are added to the base set
		// from RequestUtil.getParams.
		params.put("method", "order.save");
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String data) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// A null reply only closes the dialog, leaving the form filled so the user can
				// confirm again.
				if (data != null) {
					parseData(data);
				}
			}
		});
	}

	private void parseData(String data) {
		// The result data is parsed as JSON into an Order. On success the server message is shown,
		// the detail screen opens with the order number, and finish removes this form so Back does
		// not return to it. On failure a generic error toast is shown and the form stays.
		Result result = DldqUtils.parseResult(this, data);
		if (result.isSuccess()) {
			DldqUtils.makeToastMsg(this, result.getMessage()).show();
			Gson gson = new Gson();
			Order order = gson.fromJson(result.getData(), Order.class);
			startActivity(new Intent(this, OrderDetailActivity1.class)
					.putExtra("order_num", order.getOrderNo()));
			finish();
		} else {
			DldqUtils.makeToastMsg(this,
					getString(R.string.order_sending_error_str)).show();
		}
	}
}
