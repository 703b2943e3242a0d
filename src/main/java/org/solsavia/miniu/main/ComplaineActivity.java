/*
 * Lets the user write a complaint about one order and send it to the server. The order number
 * comes from the launching intent's "order_no" extra and the text comes from the edit field.
 * Tapping the action-bar right button sends an "order.complaint" GET request. A successful result
 * closes the screen; a failed result keeps it open and shows the server's message as a toast.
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

public class ComplaineActivity extends DldqActivity {
	private EditText mContent;
	private String mOrderNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_toushu_layout);
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.chat_settings_complaints_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(R.string.send_str);
		mNextView.setOnClickListener(this);
		// Read once at setup; mOrderNo stays null if the launching intent has no "order_no" extra.
		mOrderNo = getIntent().getStringExtra("order_no");
		mContent = (EditText) findViewById(R.id.dldq_complaine_content);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mBackBtn) {
			finish();
		} else if (v == mNextView) {
			sendComplain();
		}
	}

	private void sendComplain() {
		// The dialog is created on the first send and reused on later taps, so repeated sends show
		// the same dialog instance.
		if (mProgressDialog == null) {
			mProgressDialog = DldqUtils.getDialog(this,
					getString(R.string.gain_userinfo_str));
		}
		mProgressDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("orderNo", mOrderNo);
		params.put("content", mContent.getText().toString());
		params.put("method", "order.complaint");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				// The dialog is dismissed before the body is checked, so it closes even when no
				// data arrived; in that case the screen stays open with no message.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (data != null) {
					Result result = DldqUtils.parseResult(
							ComplaineActivity.this, data);
					if (result.isSuccess()) {
						ComplaineActivity.this.finish();
					} else {
						DldqUtils.makeToastMsg(ComplaineActivity.this,
								result.getMessage()).show();
					}
				}
			}
		});
	}

}
