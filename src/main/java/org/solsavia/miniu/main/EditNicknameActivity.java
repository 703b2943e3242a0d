/*
 * One screen edits one of three profile fields of the logged-in user, chosen by the "editType"
 * extra: 0 for nickname, 1 for real name, 2 for email. The type picks the title, whether the mail
 * description shows, the initial text or hint, the error toast, the request parameter name and the
 * setter applied after success. Confirm sends a "user.update" GET. Success updates the in-memory
 * login user and closes the screen; failure shows a generic failure toast.
 */
package org.solsavia.miniu.main;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;

public class EditNicknameActivity extends DldqActivity {
	private EditText mNickName;
	private TextView mMailDescription;
	private Button mConfirm;
	private int mEditType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_edit_nickname_layout);
		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			// Missing extras leave mEditType at 0, so nickname is the default. Values outside 0 to
			// 2 set no title and pre-fill nothing. Their request then carries only userId and
			// method, and their empty-input toast uses the email text.
			mEditType = bun.getInt("editType", 0);
		}
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		// The action-bar right button is hidden; submission goes through the confirm button in the
		// layout.
		mNextView.setVisibility(View.GONE);
		mNickName = (EditText) findViewById(R.id.dldq_edit_nickname);
		mMailDescription = (TextView) findViewById(R.id.dldq_edit_mail);
		switch (mEditType) {
		case 0:
			mTitle.setText(getString(R.string.user_info_edit_nickname_title_str));
			mMailDescription.setVisibility(View.GONE);
			break;
		case 1:
			mTitle.setText(getString(R.string.user_info_edit_realname_title_str));
			mMailDescription.setVisibility(View.GONE);
			break;
		case 2:
			mTitle.setText(getString(R.string.mail_title_str));
			mMailDescription.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		mConfirm = (Button) findViewById(R.id.dldq_edit_nickname_confirm);
		mConfirm.setOnClickListener(this);
		mContext = this;
	}

	@Override
	public void onResume() {
		super.onResume();
		mUser = getLoginUser();
		if (mUser != null) {
			// Runs on every resume, so returning to the screen replaces typed text with the stored
			// value.
			initData(mUser);
		}
	}

	private void initData(User user) {
		switch (mEditType) {
		case 0:
			mNickName.setText(user.getNickName());
			break;
		case 1:
			String realName = user.getRealName();
			// An empty stored real name or email shows a hint instead, leaving the field empty.
			if (realName != null && !realName.equals("")) {
				mNickName.setText(user.getRealName());
			} else {
				mNickName.setHint(R.string.realname_hint_str);
			}
			break;
		case 2:
			String email = user.getEmail();
			if (email != null && !email.equals("")) {
				mNickName.setText(user.getEmail());
			} else {
				mNickName.setHint(R.string.mail_hint_str);
			}
			break;
		default:
			break;
		}
		// Moves the cursor to the end of any pre-filled text.
		CharSequence text = mNickName.getText();
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable) text;
			Selection.setSelection(spanText, text.length());
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.dldq_edit_nickname_confirm:
			confirmEdit();
			break;
		default:
			break;
		}
	}

	private void confirmEdit() {
		final String nickName = mNickName.getText().toString();
		// Whitespace-only input is rejected, but accepted input is sent untrimmed; for example "
		// Ann " is sent with its spaces.
		if (nickName == null || nickName.trim().equals("")) {
			DldqUtils.makeToastMsg(this,
					getString(mEditType == 0 ? R.string.user_info_edit_nickname_error_str
							: mEditType == 1 ? R.string.user_info_edit_realname_error_str
									: R.string.user_info_edit_email_error_str))
					.show();
		} else {
			mProgressDialog = DldqUtils.getDialog(mContext,
					getString(R.string.footer_loading));

			mProgressDialog.show();
			RequestParams params = RequestUtil.getParams();
			params.put("userId", mUser.getUserId());
			// The same text goes under a different parameter per type; for example, type 2 sends
			// it as "email".
			switch (mEditType) {
			case 0:
				params.put("nickName", nickName);
				break;
			case 1:
				params.put("realName", nickName);
				break;
			case 2:
				params.put("email", nickName);
				break;
			default:
				break;
			}
			params.put("method", "user.update");
			RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

				@Override
				public void onDataLoaded(String data) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					if (data != null) {
						parseResult(data, nickName);
					}
				}
			});
		}
	}

	private void parseResult(String data, String param) {
		Result result = DldqUtils.parseResult(mContext, data);
		if (result.isSuccess()) {
			DldqUtils.makeToastMsg(mContext, getString(R.string.user_info_update_success_str)).show();
			switch (mEditType) {
			case 0:
				getLoginUser().setNickName(param);
				break;
			case 1:
				getLoginUser().setRealName(param);
				break;
			case 2:
				getLoginUser().setEmail(param);
			default:
				break;
			}
			finish();
		} else {
			// This failure toast is a fixed string; the server's message is not shown.
			DldqUtils.makeToastMsg(mContext, getString(R.string.user_info_update_failed_str)).show();
		}
	}

	private void updateDb(String param) {
		ContentValues values = new ContentValues();
		switch (mEditType) {
		case 0:
			getLoginUser().setNickName(param);
			values.put("nickname", param);
			break;
		case 1:
			getLoginUser().setRealName(param);
			values.put("realname", param);
			break;
		case 2:
			getLoginUser().setEmail(param);
			values.put("email", param);
		default:
			break;
		}
	}
}
