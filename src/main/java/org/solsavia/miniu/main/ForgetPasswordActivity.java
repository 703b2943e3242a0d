/*
 * Runs the first step of a password reset: it collects a phone number with a country code, asks
 * the server to start the reset, and then opens VertifyCodeActivity. The country is picked through
 * ChooseCountryActivity for a result, which updates mCountryCode and the area label. requestPwd
 * checks network and phone format before it posts "user.forgetpwd.stepOne". parseResult closes the
 * dialog and, on success, passes the phone and country code on; otherwise it shows the server's
 * message.
 */
package org.solsavia.miniu.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.model.SortModel;
import org.solsavia.miniu.util.CommonUtils;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;

public class ForgetPasswordActivity extends DldqActivity {
	/**
	 * Identifies the country picker's result in onActivityResult.
	 */
	public static final int REQUEST_CODE = 300;

	private TextView mAreaText;
	private EditText mPhoneNumber;

	private SortModel mArea;
	private View mChooseAreaView;

	/**
	 * Sent as the country code when the user never picks an area.
	 */
	private String mCountryCode = "86";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_forget_password_layout);
		initView();
	}

	private void initView() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.reset_password_title_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(getString(R.string.actionbar_next_str));
		mNextView.setOnClickListener(this);

		mChooseAreaView = findViewById(R.id.dldq_forget_password_area_view);
		mChooseAreaView.setOnClickListener(this);
		mAreaText = (TextView) findViewById(R.id.dldq_forget_password_choose_area);

		mPhoneNumber = (EditText) findViewById(R.id.dldq_forget_password_phone);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.dldq_actionbar_right:
			requestPwd();
			break;
		case R.id.dldq_forget_password_area_view:
			startChooseArea();
			break;
		default:
			break;
		}
	}

	private void startChooseArea() {
		Intent intent = new Intent(this, ChooseCountryActivity.class);
		startActivityForResult(intent, REQUEST_CODE);
	}

	private void startVertifyCode(String phone) {
		Intent intent = new Intent(this, VertifyCodeActivity.class);
		// The verify screen receives the same phone and country code that were sent in step one.
		intent.putExtra("from", 1);
		intent.putExtra("phone", phone);
		intent.putExtra("countryCode", mCountryCode);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the previous country code and label unchanged.
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			mArea = (SortModel) data.getExtras().getSerializable("area");
			// For example, picking an area whose number is "1" makes later requests send
			// countryCode "1".
			mCountryCode = mArea.getNumber();
			mAreaText.setText(getString(R.string.choose_country_result_str,
					mArea.getName(), mArea.getNumber()));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void requestPwd() {
		final String phone = mPhoneNumber.getText().toString();
		// 判断是否有网络
		if (!CommonUtils.isNetWorkConnected(this)) {
			DldqUtils.makeToastMsg(this,
					getString(R.string.network_isnot_available)).show();
			return;
		}
		// 判断手机号码是否合理
		if (!DldqUtils.isMobile(phone)) {
			DldqUtils.makeToastMsg(this,
					getString(R.string.register_phone_error_str)).show();
			return;
		}

		// The dialog is shown only after both checks pass, so the early returns never leave one
		// open.
		mProgressDialog = DldqUtils.getDialog(this,
				getString(R.string.register_vertify_code_str));
		mProgressDialog.show();

		RequestParams params = RequestUtil.getParams();
		params.put("phone", phone);
		params.put("countryCode", mCountryCode);
		params.put("method", "user.forgetpwd.stepOne");

		// This step uses POST, while the profile screens send their updates by GET.
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String data) {
				// parseResult both dismisses the dialog and reports the outcome, and it runs only
				// for non-null data; RequestUtil has already reported a failed request.
				if (data != null) {
					parseResult(data, phone);
				} else if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			}
		});
	}

	private void parseResult(String data, String phone) {
		Result result = DldqUtils.parseResult(this, data);
		// The dialog is dismissed before branching, so both success and failure close it.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		if (result.isSuccess()) {
			startVertifyCode(phone);
		} else {
			// On failure, the toast shows the message carried in the server reply rather than a
			// fixed string.
			DldqUtils.makeToastMsg(this, result.getMessage()).show();
		}
	}
}
