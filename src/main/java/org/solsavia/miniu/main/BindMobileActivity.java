/*
 * Collects a phone number and country dialling code for the logged-in user, checks the number
 * locally, then posts it to the server as the first step of phone binding. A country picker is
 * opened for a result and updates mCountryCode, which is sent with the request and passed onward.
 * On a successful reply the JSON data is read into SmsCode, and its phone and code, with the
 * country code, are handed to MobileVertifyCodeActivity. Any failure is shown as a toast.
 */
package org.solsavia.miniu.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.model.SortModel;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;

/**
 * 绑定手机
 */
public class BindMobileActivity extends DldqActivity {

	/**
	 * Request code that onActivityResult matches to recognise the country picker's reply.
	 */
	public static final int REQUEST_CODE = 100;

	private View mChooseCode;
	private TextView mCodeView;
	private EditText mMobileEdit;
	private View mSendBtn;

	/**
	 * Country dialling code sent to the server and forwarded to the next screen; it stays "86"
	 * unless a country is picked.
	 */
	private String mCountryCode = "86";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_mobile_main_layout);
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.miniu_actionbar_back);
		mBackBtn.setOnClickListener(this);

		mChooseCode = findViewById(R.id.bind_mobile_area_view);
		mChooseCode.setOnClickListener(this);

		mCodeView = (TextView) findViewById(R.id.bind_mobile_code);
		mMobileEdit = (EditText) findViewById(R.id.bind_mobile_mobile);
		// Pre-fills the field only when the logged-in user already has a non-empty phone.
		if (getLoginUser().getPhone() != null
				&& !getLoginUser().getPhone().equals("")) {
			mMobileEdit.setText(getLoginUser().getPhone());
		}

		mSendBtn = findViewById(R.id.bind_mobile_confirm);
		mSendBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mBackBtn) {
			finish();
		} else if (v == mChooseCode) {
			startActivityForResult(new Intent(this, ChooseCountryActivity.class),
					REQUEST_CODE);
		} else if (v == mSendBtn) {
			checkMobile();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores cancelled picks and results for other request codes, so a cancelled picker keeps
		// the previous country code.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
			// Expects the picker to return a serializable SortModel under the "area" extra.
			SortModel area = (SortModel) data.getExtras()
					.getSerializable("area");
			mCountryCode = area.getNumber();
			mCodeView.setText(getString(R.string.choose_country_result_str,
					area.getName(), mCountryCode));
		}
	}

	private void checkMobile() {
		String mobile = mMobileEdit.getText().toString();
		String error = null;
		// Empty and malformed input get different messages; the request is sent only when error
		// stays null.
		if (mobile.equals("")) {
			error = getString(R.string.register_phone_empty_error_str);
		} else if (!DldqUtils.isMobile(mobile)) {
			error = getString(R.string.register_phone_error_str);
		}

		if (error != null) {
			DldqUtils.makeToastMsg(this, error).show();
		} else {
			sendMobileToServer(mobile);
		}

	}

	private void sendMobileToServer(String mobile) {
		// The dialog is created on the first send and reused on later sends.
		if (mProgressDialog == null) {
			mProgressDialog = DldqUtils.getDialog(this,
					getString(R.string.register_vertify_phone_str));
		}
		mProgressDialog.show();

		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("phone", mobile);
		params.put("countryCode", mCountryCode);
		params.put("method", "phone.bind.stepone");

		// The callback dismisses the dialog first, whatever the outcome; a null data is treated as
		// a failed request and shows no message here.
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
			
			@Override
			public void onDataLoaded(String data) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (data != null) {
					parseResult(data);
				}
			}
		});
	}

	private void parseResult(String data) {
		Result result = DldqUtils.parseResult(this, data);
		if (result.isSuccess()) {
			DldqUtils.makeToastMsg(this,
					getString(R.string.register_vertify_code_ok_str)).show();
			Gson gson = new Gson();
			// result.getData() is a JSON string mapped by field name onto the phone, smsCode and
			// timeStamp fields of SmsCode.
			SmsCode smsCode = gson.fromJson(result.getData(), SmsCode.class);
			startNext(smsCode);
		} else {
			DldqUtils.makeToastMsg(this,
					result.getMessage()).show();
		}
	}

	private void startNext(SmsCode smsCode) {
		Intent in = new Intent(this, MobileVertifyCodeActivity.class);
		// The phone forwarded is the one the server returned, not the text typed in the field.
		in.putExtra("mobile", smsCode.getPhone());
		in.putExtra("smsCode", smsCode.getSmsCode());
		in.putExtra("countryCode", mCountryCode);
		startActivity(in);
	}

	/**
	 * Gson target for the reply to the phone.bind.stepone request.
	 */
	class SmsCode {
		String phone;
		String smsCode;
		long timeStamp;

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public long getTimeStamp() {
			return timeStamp;
		}

		public void setTimeStamp(long timeStamp) {
			this.timeStamp = timeStamp;
		}

		public String getSmsCode() {
			return smsCode;
		}

		public void setSmsCode(String smsCode) {
			this.smsCode = smsCode;
		}
	}
}
