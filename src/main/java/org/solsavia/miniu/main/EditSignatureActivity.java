/*
 * Lets the logged-in user either edit a profile signature or send a feedback message, and both
 * modes share one text field. onCreate reads the "type" extra to pick the mode, initViews sets the
 * title, hint and action label for that mode, and onResume fills the field from the login user.
 * The right-hand action-bar button then routes to confirmEdit or confirmSuggestion. Each sends a
 * GET request through RequestUtil behind a progress dialog and reacts in its callback. After a
 * successful signature update, the new text is written back to the object getLoginUser returns,
 * and the screen closes.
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
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;

public class EditSignatureActivity extends DldqActivity {
	private EditText mSignature;
	private EditText mMail;
	private View mMailView;

	private boolean mSignatureTag; // true to edit signature, else to feedback

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_edit_signature_layout);

		mContext = this;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Only type 0 selects signature editing, and a missing "type" key also reads as 0; for
			// example, type 1 or any other nonzero value gives feedback mode.
			int type = extras.getInt("type", 0);
			mSignatureTag = (type == 0) ? true : false;
		} else {
			// With no extras bundle at all, the screen behaves as if type 0 had been passed.
			mSignatureTag = true;
		}
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mSignature = (EditText) findViewById(R.id.dldq_edit_signature);
		mMailView = findViewById(R.id.suggestion_email_view);
		mMail = (EditText) findViewById(R.id.suggestion_email);

		if (mSignatureTag) {
			mTitle.setText(R.string.user_info_detail_signature_str);
			mMailView.setVisibility(View.GONE);
			mNextView.setText(R.string.save_str);
		} else {
			mMailView.setVisibility(View.GONE);
			mTitle.setText(R.string.settings_suggestion_str);
			mNextView.setText(R.string.send_str);
			mSignature.setHint(R.string.suggestion_description_str);
		}
		// One right-hand view serves both modes; onClick uses mSignatureTag to decide which
		// request it triggers.
		mNextView.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, so in signature mode a stored non-null signature replaces
		// whatever is in the field; with no login user the field is left as it is.
		mUser = getLoginUser();
		if (mUser != null) {
			initData(mUser);
		}
	}

	private void initData(User user) {
		// In feedback mode nothing is prefilled, and only the cursor placement below applies.
		if (mSignatureTag) {
			String signature = user.getSignature();
			if (signature != null) {
				mSignature.setText(signature);
			}
		}

		// Moves the cursor after the last character, so a 12-character signature gets its
		// selection at index 12 and typing continues at the end.
		CharSequence text = mSignature.getText();
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable) text;
			Selection.setSelection(spanText, text.length());
		}
	}

	@Override
	public void onClick(View v) {
		// The base class's click handling runs first, then the ids below are handled here.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.dldq_actionbar_right:
			if (mSignatureTag) {
				confirmEdit();
			} else {
				confirmSuggestion();
			}
			break;
		default:
			break;
		}
	}

	private void confirmEdit() {
		final String signature = mSignature.getText().toString();
		// Only an exactly empty string is rejected here, so text made of spaces is sent as typed.
		if (signature != null && !signature.equals("")) {
			mProgressDialog = DldqUtils.getDialog(mContext,
					getString(R.string.user_info_updating_str));
			mProgressDialog.show();
			RequestParams params = RequestUtil.getParams();
			// mUser comes from onResume, so this path expects a login user to have been found
			// there.
			params.put("userId", mUser.getUserId());
			params.put("signature", signature);
			params.put("method", "user.update");
			// The callback closes the dialog before anything else, and a null reply skips parsing
			// and leaves the screen open with no message from this class.
			RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

				@Override
				public void onDataLoaded(String data) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					if (data != null) {
						parseResult(data, signature);
					}
				}
			});
		} else {
			DldqUtils.makeToastMsg(this,
					getString(R.string.signature_empty_error_str)).show();
		}
	}

	/**
	 * On success, shows a toast, stores the signature on the login user and closes; on failure,
	 * shows a toast and keeps the screen open so the user can retry.
	 */
	private void parseResult(String data, String signature) {
		Result result = DldqUtils.parseResult(mContext, data);
		if (result.isSuccess()) {
			DldqUtils.makeToastMsg(mContext,
					getString(R.string.user_info_update_success_str)).show();
			getLoginUser().setSignature(signature);
			finish();
		} else {
			DldqUtils.makeToastMsg(mContext,
					getString(R.string.user_info_update_failed_str)).show();
		}
	}

	private void updateDb(String signature) {
		ContentValues values = new ContentValues();
		values.put("signature", signature);
	}

	private void confirmSuggestion() {
		final String suggestion = mSignature.getText().toString();
		if (suggestion != null && !suggestion.equals("")) {
			mProgressDialog = DldqUtils.getDialog(mContext,
					getString(R.string.suggestion_sending_str));
			mProgressDialog.show();
			RequestParams params = RequestUtil.getParams();
			params.put("userId", mUser.getUserId());
			params.put("content", suggestion);
			params.put("email", "");
			// The "method" parameter selects the server operation; here it is the feedback call
			// rather than the "user.update" used for the signature.
			params.put("method", "user.feedBack.add");
			RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

				@Override
				public void onDataLoaded(String data) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					if (data != null) {
						Result result = DldqUtils.parseResult(mContext, data);
						// A success reply shows a confirmation toast and closes the screen.
						if (result.isSuccess()) {
							DldqUtils
									.makeToastMsg(mContext,
											getString(R.string.idcard_done_title_str))
									.show();
							finish();
						}
					}
				}
			});
		} else {
			DldqUtils.makeToastMsg(mContext,
					getString(R.string.suggestion_empty_str)).show();
		}
	}
}
