/*
 * Second step of binding a phone number: the user types the SMS code and it is checked locally
 * before the server is asked to bind. The phone, country code and expected code arrive as intent
 * extras. Confirming posts "phone.bind.steptwo" and, on success, records the phone on the
 * logged-in user and closes the screen. The resend link allows one attempt per minute and posts
 * "phone.bind.stepone", replacing the expected code with the one in the new response.
 */
package org.solsavia.miniu.main;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.solsavia.miniu.view.DldqAlert;

public class MobileVertifyCodeActivity extends DldqActivity {

	public static final int MESSAGE = 1;

	private EditText mVertifyCode;
	private View mCheckBtn;
	private View mResendView;

	/**
	 * The phone, country code and expected code stay null if the intent carries no extras bundle.
	 */
	private String phone;
	private String smsCode;
	private String countryCode;

	/**
	 * Times of the previous and latest resend taps. Both start at 0, so the first tap always
	 * passes the one-minute check.
	 */
	private long mLastSendTime;
	private long mCurrentTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.miniu_vertify_code_layout);
		mContext = this;

		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			phone = bun.getString("mobile");
			countryCode = bun.getString("countryCode");
			smsCode = bun.getString("smsCode");
		}

		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.miniu_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mVertifyCode = (EditText) findViewById(R.id.miniu_vertify_code);
		mCheckBtn = (TextView) findViewById(R.id.check_code_confirm);
		mCheckBtn.setOnClickListener(this);
		mResendView = findViewById(R.id.miniu_no_vertify_code);
		mResendView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.miniu_actionbar_back:
			finish();
			break;
		case R.id.miniu_no_vertify_code:
			requestVertifyCode();
			break;
		case R.id.check_code_confirm:
			checktVertifyCode();
			break;
		default:
			break;
		}
	}

	private void checktVertifyCode() {
		String code = mVertifyCode.getText().toString();
		if (code.equals("")) {
			DldqUtils.makeToastMsg(this,
					getString(R.string.register_vertify_code_error_str)).show();
		} else {
			// The typed code is not compared directly: its signature must equal smsCode, so a
			// mismatch is rejected without a request. The raw typed code is what gets sent as
			// smsCode.
			String result = DldqUtils.signature(code);
			if (!result.equals(smsCode)) {
				DldqUtils.makeToastMsg(this,
						getString(R.string.vertify_code_not_right_str)).show();
			} else {
				// The dialog is created lazily on the first valid submission and reused
				// afterwards.
				if (mProgressDialog == null) {
					mProgressDialog = DldqUtils.getDialog(this,
							getString(R.string.register_vertify_vertify_code_str));
				}
				mProgressDialog.show();
				
				RequestParams params = RequestUtil.getParams();
				params.put("userId", getLoginUser().getUserId());
				params.put("phone", phone);
				params.put("countryCode", countryCode);
				params.put("smsCode", code);
				params.put("method", "phone.bind.steptwo");

				RequestUtil.requestResultPost(params,
						new OnDataLoadedListener() {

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
		}
	}

	/**
	 * On success the phone is stored on the cached login user before finishing, so screens that
	 * read getLoginUser see the new number.
	 */
	private void parseResult(String data) {
		Result result = DldqUtils.parseResult(this, data);
		if (result.isSuccess()) {
			getLoginUser().setPhone(phone);
			finish();
		} else {
			DldqUtils.makeToastMsg(this, result.getMessage()).show();
		}
	}

	/**
	 * Every tap shifts the old time into mLastSendTime, even a refused tap, so the window counts
	 * from the latest tap. With taps at T, T+50s and T+100s, the first passes and the next two are
	 * refused, each being 50000 ms after the one before.
	 */
	private void requestVertifyCode() {
		mLastSendTime = mCurrentTime;
		mCurrentTime = System.currentTimeMillis();

		if (mCurrentTime - mLastSendTime < 60 * 1000) {
			DldqUtils.makeToastMsg(this, "请在一分钟之后再次重发！").show();
		} else {
			// 重发验证码
			DldqAlert.showAlert(this, null,
					new String[] { getString(R.string.vertify_code_again_str) },
					null, new DldqAlert.OnItemClick() {

						@Override
						public void onClick(int which) {
							// The alert has a single item, so only index 0 triggers a resend.
							switch (which) {
							case 0:
								resendVertifyCode();
								break;
							}
						}
					});
		}
	}

	private void resendVertifyCode() {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("phone", phone);
		params.put("countryCode", countryCode);
		params.put("method", "phone.bind.stepone");

		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				// A successful response replaces smsCode, so later checks compare against the new
				// code. A failed response keeps the old one.
				Result result = DldqUtils.parseResult(mContext, data);
				if (result.isSuccess()) {
					smsCode = new Gson().fromJson(result.getData(), BindMobileActivity.SmsCode.class).getSmsCode();
				}
			}
		});
		// This toast shows straight after the request is sent, before any response arrives.
		DldqUtils.makeToastMsg(this,
				getString(R.string.register_vertify_code_ok_str)).show();
	}
}
