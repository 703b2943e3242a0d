package org.solsavia.miniu.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.solsavia.miniu.model.User;
import org.solsavia.miniu.view.DldqProgressDialog;

/**
 * Base of the app's screens: the title bar views, a progress dialog and the signed-in user.
 */
public class DldqActivity extends Activity implements View.OnClickListener {

	protected Context mContext;
	protected DldqProgressDialog mProgressDialog;

	// actionbar
	protected ImageView mBackBtn;
	protected TextView mTitle;
	protected TextView mNextView;

	protected User mUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}

	/**
	 * The user held by the application, the same instance, so changes made to it are kept.
	 */
	public User getLoginUser() {
		return MiniuApplication.getInstance().getLoginUser();
	}

	@Override
	public void onClick(View v) {
		if (v == mBackBtn) {
			finish();
		}
	}
}
