/*
 * Lets the logged-in user change the password on a layout with two fields: the first becomes the
 * old-password input here, and the second takes the new one. Tapping the action bar's done item
 * checks that both fields are non-empty. It then passes both through DldqUtils.signature and posts
 * them with "user.password.reset". The server's message is shown as a toast, and the screen closes
 * on success.
 */
package org.solsavia.miniu.main;

import android.os.Bundle;
import android.text.InputType;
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
 * Changes my password from the settings ("password" 1): the old and the new one, both through
 * DldqUtils.signature, sent by "user.password.reset".
 */
public class ResetPasswordActivity extends DldqActivity {

	private EditText mOldPassword;
	private EditText mNewPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_two_fields_layout);
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.change_password_title_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(R.string.done_str);
		mNextView.setOnClickListener(this);
		mOldPassword = (EditText) findViewById(R.id.account_first_field);
		mOldPassword.setHint(R.string.old_password_hint_str);
		// The shared layout's first field is made a password field here; the text class with the
		// password variation hides what is typed.
		mOldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mNewPassword = (EditText) findViewById(R.id.account_password_field);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Only the done item is handled here, after super.onClick has already seen the click.
		if (v == mNextView) {
			String oldPassword = mOldPassword.getText().toString();
			String newPassword = mNewPassword.getText().toString();
			// Only empty strings are rejected; there is no trim, so a field holding only spaces is
			// sent as typed.
			if (oldPassword.equals("") || newPassword.equals("")) {
				DldqUtils.makeToastMsg(this, getString(R.string.login_passwd_empty_error_str)).show();
				return;
			}
			mProgressDialog = DldqUtils.getDialog(this, getString(R.string.user_info_updating_str));
			mProgressDialog.show();
			RequestParams params = RequestUtil.getParams();
			params.put("userId", getLoginUser().getUserId());
			params.put("oldPassword", DldqUtils.signature(oldPassword));
			params.put("newPassword", DldqUtils.signature(newPassword));
			params.put("method", "user.password.reset");
			RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

				@Override
				public void onDataLoaded(String data) {
					mProgressDialog.dismiss();
					// On a null reply the dialog closes with no message, and the screen stays open
					// for another try.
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
