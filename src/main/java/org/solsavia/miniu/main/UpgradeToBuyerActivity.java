/*
 * Submits an application for a buyer role. The real name must be non-empty after trimming; the ID
 * card number is trimmed but not checked. Both are posted with the user id and a role type to
 * "user.upgrade.apply". The server's message is shown as a toast, and the screen closes on
 * success. getTitleRes and getRoleType are the hooks a subclass overrides to apply for another
 * role with the same form.
 */
package org.solsavia.miniu.main;

import android.os.Bundle;
import android.text.TextUtils;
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
 * 升级为买手: sends the application (user.upgrade.apply) with the real name and ID card number;
 * the server then holds it under review (confirmStatus 0). UpgradeToVBuyeMainActivity asks for
 * the V certification the same way.
 */
public class UpgradeToBuyerActivity extends DldqActivity {

	private EditText mRealName;
	private EditText mIdCard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_layout);
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		// The title comes from getTitleRes, so a subclass can change it without repeating
		// onCreate.
		mTitle.setText(getString(getTitleRes()));
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		mRealName = (EditText) findViewById(R.id.upgrade_realname);
		mIdCard = (EditText) findViewById(R.id.upgrade_idcard);
		findViewById(R.id.upgrade_submit).setOnClickListener(this);
	}

	protected int getTitleRes() {
		return R.string.user_info_upgrade_buyer_str;
	}

	/** The role applied for: 2 buyer, 3 V buyer. */
	protected int getRoleType() {
		return 2;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.upgrade_submit) {
			String realName = mRealName.getText().toString().trim();
			// Checking after trim rejects a name made only of spaces.
			if (TextUtils.isEmpty(realName)) {
				DldqUtils.makeToastMsg(mContext, getString(R.string.user_info_edit_realname_error_str)).show();
				return;
			}
			RequestParams params = RequestUtil.getParams();
			params.put("userId", getLoginUser().getUserId());
			params.put("realName", realName);
			params.put("idCard", mIdCard.getText().toString().trim());
			// The role goes out as text, so role 2 is sent as "2".
			params.put("roleType", getRoleType() + "");
			params.put("method", "user.upgrade.apply");
			RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
				@Override
				public void onDataLoaded(String data) {
					// The server's message is shown whether or not the application succeeded, and
					// only success closes the form.
					Result result = DldqUtils.parseResult(mContext, data);
					DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
					if (result.isSuccess()) {
						finish();
					}
				}
			});
		}
	}
}
