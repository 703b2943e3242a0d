/*
 * Second screen of password reset. It takes the phone and country code passed in by the previous
 * screen, collects the SMS code and a new password, and posts them as "user.forgetpwd.stepTwo".
 * The request goes out only when both fields are non-empty. The progress dialog stays up until the
 * reply arrives, and the screen closes only when the parsed reply reports success.
 */
package org.solsavia.miniu.main;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;

/**
 * Second step of the forgotten password ("from" 1): the code sent to "phone" and a new password
 * (through DldqUtils.signature), sent by "user.forgetpwd.stepTwo".
 */
public class VertifyCodeActivity extends DldqActivity {

	private EditText mCode;
	private EditText mPassword;
	private String mPhone;
	private String mCountryCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_two_fields_layout);
		// Both extras are read once here and sent as read with the request.
		mPhone = getIntent().getStringExtra("phone");
		mCountryCode = getIntent().getStringExtra("countryCode");
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.reset_password_title_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(R.string.done_str);
		mNextView.setOnClickListener(this);
		mCode = (EditText) findViewById(R.id.account_first_field);
		mCode.setHint(R.string.vertify_code_hint_str);
		mPassword = (EditText) findViewById(R.id.account_password_field);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Only the right-hand action-bar view starts the reset; other clicks are left to the base
		// class.
		if (v == mNextView) {
			String code = mCode.getText().toString();
			String password = mPassword.getText().toString();
			// The checks run in this order, so with both fields empty only the code error is
			// shown; whitespace-only input passes both checks.
			if (code.equals("")) {
				DldqUtils.makeToastMsg(this, getString(R.string.register_vertify_code_error_str)).show();
				return;
			}
			if (password.equals("")) {
				DldqUtils.makeToastMsg(this, getString(R.string.login_passwd_empty_error_str)).show();
				return;
			}
			mProgressDialog = DldqUtils.getDialog(this, getString(R.string.register_vertify_vertify_code_str));
			mProgressDialog.show();
			RequestParams params = RequestUtil.getParams();
			params.put("phone", mPhone);
			params.put("countryCode", mCountryCode);
			params.put("smsCode", code);
			// The password is sent as the MD5 hex digest from DldqUtils.signature, not as typed.
			params.put("newPassword", DldqUtils.signature(password));
			params.put("method", "user.forgetpwd.stepTwo");
			RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

				@Override
				public void onDataLoaded(String data) {
					mProgressDialog.dismiss();
					// A null reply leaves the screen open with no message. Otherwise the server's
					// message is shown, whether or not the reset succeeded.
					if (data != null) {
						Result result = DldqUtils.parseResult(mContext, data);
						DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
						if (result.isSuccess()) {
							finish();
						}
					}
				}
			});
		}
	}
}
