/*
 * Edits the logged-in user's code. Each time the screen resumes, the field is filled from the
 * in-memory login user. Done sends a "user.update" GET with the new code. On success the in-memory
 * user takes the new code and the screen closes; on failure the server's message is toasted. Empty
 * input is rejected locally with a toast and no request is made.
 */
package org.solsavia.miniu.main;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;

public class EditCodeActivity extends DldqActivity {
	private EditText mCodeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_edit_code_layout);
		mContext = this;
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.edit_code_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(R.string.done_str);
		mNextView.setOnClickListener(this);
		mCodeView = (EditText) findViewById(R.id.dldq_edit_code);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.dldq_actionbar_right:
			updateCode();
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume, which overwrites unsent edits with the stored code; updateCode
		// relies on mUser being assigned here.
		mUser = getLoginUser();
		if (mUser != null) {
			mCodeView.setText(mUser.getUserCode());
			CharSequence text = mCodeView.getText();
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				// Puts the cursor after the last character so typing appends to the existing code.
				Selection.setSelection(spanText, text.length());
			}
		}
	}

	private void updateCode() {
		final String code = mCodeView.getText().toString();
		// Only the empty string is rejected; a code made only of spaces is sent as is.
		if (code != null && !code.equals("")) {
			mProgressDialog = DldqUtils.getDialog(mContext,
					getString(R.string.user_info_updating_str));

			mProgressDialog.show();
			RequestParams params = RequestUtil.getParams();
			params.put("userId", mUser.getUserId());
			params.put("userCode", code);
			params.put("method", "user.update");
			RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

				@Override
				public void onDataLoaded(String data) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					if (data != null) {
						parseResult(data, code);
					}
				}
			});
		} else {
			DldqUtils.makeToastMsg(this, getString(R.string.edit_code_error_str)).show();
		}
	}

	private void parseResult(String data, String code) {
		Result result = DldqUtils.parseResult(mContext, data);
		if (result.isSuccess()) {
			DldqUtils.makeToastMsg(mContext,
					getString(R.string.user_info_update_success_str)).show();
			// Only the in-memory login user is changed, and only after the server reports success.
			getLoginUser().setUserCode(code);
			finish();
		} else {
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
		}
	}

	private void updateDb(String code) {
		ContentValues values = new ContentValues();
		values.put("user_code", code);
	}
}
