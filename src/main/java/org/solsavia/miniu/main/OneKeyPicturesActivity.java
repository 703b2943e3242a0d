/*
 * A single checkbox controls whether the user's goods pictures may be one-key downloaded. Its
 * starting state comes from the logged-in user's isShowImgDLBtn. Each click sends the new value
 * with "user.update" and shows a progress dialog until the reply arrives, then either stores the
 * value on the user or puts the box back.
 */
package org.solsavia.miniu.main;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;

/**
 * Whether others may one-key download my goods' pictures (isShowImgDLBtn), saved through
 * "user.update".
 */
public class OneKeyPicturesActivity extends DldqActivity {

	private CheckBox mAllow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_one_key_layout);
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.one_key_title_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		mAllow = (CheckBox) findViewById(R.id.one_key_pictures_check);
		// Any non-zero value counts as allowed, and only 0 leaves the box unchecked.
		mAllow.setChecked(getLoginUser().getIsShowImgDLBtn() != 0);
		mAllow.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mAllow) {
			// By the time of the click the CheckBox has already toggled itself, so isChecked is
			// the wanted new state: checked sends 1 and unchecked sends 0.
			save(mAllow.isChecked() ? 1 : 0);
		}
	}

	private void save(final int value) {
		mProgressDialog = DldqUtils.getDialog(this, getString(R.string.user_info_updating_str));
		mProgressDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("isShowImgDLBtn", String.valueOf(value));
		params.put("method", "user.update");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				mProgressDialog.dismiss();
				Result result = DldqUtils.parseResult(mContext, data);
				if (result.isSuccess()) {
					// The in-memory user changes only after the server accepts, so the box's
					// starting state on the next visit follows what was actually saved.
					getLoginUser().setIsShowImgDLBtn(value);
					DldqUtils.makeToastMsg(mContext, getString(R.string.user_info_update_success_str)).show();
				} else {
					// This restores the state from before the click: a value of 1 means the box
					// was unchecked before, so value == 0 gives false.
					mAllow.setChecked(value == 0);
					DldqUtils.makeToastMsg(mContext, getString(R.string.user_info_update_failed_str)).show();
				}
			}
		});
	}
}
