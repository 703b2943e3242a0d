/*
 * Edits one of three account fields of the login user, chosen by the "type" extra (0, 1 or 2). The
 * same mEditType value drives the title in initViews, the hint in initData, the request parameter
 * name and error text in confirmEdit, and the setter called in parseResult. The four switches
 * therefore have to stay in step when a type is added or changed. A "content" extra prefills the
 * field, and confirming sends "user.update" by GET behind a progress dialog. A successful reply
 * writes the value back to the login user and closes the screen.
 */
package org.solsavia.miniu.main;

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
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;

public class FixMoreInfoActivity extends DldqActivity {
	private Button mConfirm;
	private EditText mInfoEditText;

	private int mEditType; // 0:weixin; 1: weibo; 2: taobao
	private String mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_fix_more_info_layout);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without extras, mEditType keeps its default 0 and mContent stays null, so the screen
			// opens in type 0 with an empty field.
			mEditType = extras.getInt("type", 0);
			mContent = extras.getString("content", null);
		}
		mContext = this;
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		// The action-bar right view is hidden; confirmation goes through the separate confirm
		// button instead.
		mNextView.setVisibility(View.GONE);

		switch (mEditType) {
		case 0:
			mTitle.setText(getString(R.string.user_detail_bind_weixin_str));
			break;
		case 1:
			mTitle.setText(getString(R.string.user_detail_bind_weibo_str));
			break;
		case 2:
			mTitle.setText(getString(R.string.user_detail_bind_taobao_str));
			break;
		// A type outside 0–2 leaves the title as the layout defines it.
		default:
			break;
		}
		mInfoEditText = (EditText) findViewById(R.id.fix_more_edit_text);
		mConfirm = (Button) findViewById(R.id.fix_more_info_confirm);
		mConfirm.setOnClickListener(this);

		initData();
	}

	private void initData() {
		// Null or empty content falls through to the type-specific hint instead of prefilled text.
		if (mContent != null && !mContent.equals("")) {
			mInfoEditText.setText(mContent);
			CharSequence text = mInfoEditText.getText();
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}
		} else {
			switch (mEditType) {
			case 0:
				mInfoEditText.setHint(R.string.user_detail_bind_weixin_hint_str);
				break;
			case 1:
				mInfoEditText.setHint(R.string.user_detail_bind_weibo_hint_str);
				break;
			case 2:
				mInfoEditText.setHint(R.string.user_detail_bind_taobao_hint_str);
				break;
			default:
				break;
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
		case R.id.fix_more_info_confirm:
			confirmEdit();
			break;
		default:
			break;
		}
	}

	private void confirmEdit() {
		final String content = mInfoEditText.getText().toString();
		// The check trims, so "   " is rejected, but accepted content is sent untrimmed, exactly
		// as typed.
		if (content != null && !content.trim().equals("")) {
			// The dialog is built once and reused on later confirms, so its text stays the one set
			// on first creation.
			if (mProgressDialog == null) {
				mProgressDialog = DldqUtils.getDialog(mContext,
						getString(R.string.edit_price_str));
			}
			mProgressDialog.show();

			RequestParams params = RequestUtil.getParams();
			params.put("userId", getLoginUser().getUserId());
			switch (mEditType) {
			case 0:
				params.put("weixinAccount", content);
				break;
			case 1:
				params.put("weiboXL", content);
				break;
			case 2:
				params.put("taobao", content);
				break;
			// For an unknown type, no field parameter is added, and the request carries only
			// userId and method.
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
						parseResult(data, content);
					}
				}
			});
		} else {
			// The error text maps 0 and 1 to their own messages; every other value, including
			// out-of-range ones, gets the type 2 message.
			DldqUtils.makeToastMsg(
					this,
					getString(mEditType == 0 ? R.string.user_detail_bind_weixin_error_str
							: (mEditType == 1 ? R.string.user_detail_bind_weibo_error_str
									: R.string.user_detail_bind_taobao_error_str)))
					.show();
		}
	}

	/**
	 * param is the content captured when confirm was pressed, not whatever the field holds when
	 * the reply arrives.
	 */
	private void parseResult(String data, String param) {
		Result result = DldqUtils.parseResult(mContext, data);
		if (result.isSuccess()) {
			DldqUtils.makeToastMsg(mContext,
					getString(R.string.user_info_update_success_str)).show();
			switch (mEditType) {
			case 0:
				getLoginUser().setWeixinAccount(param);
				break;
			case 1:
				getLoginUser().setWeiboXL(param);
				break;
			case 2:
				getLoginUser().setTaobao(param);
				break;
			default:
				break;
			}
			finish();
		} else {
			DldqUtils.makeToastMsg(mContext,
					getString(R.string.user_info_update_failed_str)).show();
		}
	}
}
