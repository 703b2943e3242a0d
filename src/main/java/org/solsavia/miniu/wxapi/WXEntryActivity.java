package org.solsavia.miniu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.solsavia.miniu.main.DldqJPushReceiver;
import org.solsavia.miniu.main.LoginMainActivity;
import org.solsavia.miniu.main.MainActivity1;
import org.solsavia.miniu.main.MiniuApplication;
import org.solsavia.miniu.model.JPushModel;

/**
 * Entry after the splash and after logout: opens the main screen when a user is signed in,
 * else the login screen, and closes itself.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "WXEntryActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The push that started the app, null on a normal launch.
		JPushModel model = (JPushModel) getIntent().getSerializableExtra("model");
		MiniuApplication app = MiniuApplication.getInstance();
		// Same check as LoginMainActivity.onResume: a user and both chat credentials.
		if (app.getLoginUser() != null && app.getUserName() != null && app.getPassword() != null) {
			startActivity(new Intent(this, MainActivity1.class));
			if (model != null) {
				startPushScreen(model);
			}
		} else {
			startActivity(new Intent(this, LoginMainActivity.class));
		}
		finish();
	}

	/**
	 * 打开推送对应的界面（主界面已经打开）
	 */
	private void startPushScreen(JPushModel model) {
		startActivity(DldqJPushReceiver.getPushScreenIntent(this, model));
	}

	@Override
	public void onReq(BaseReq req) {
		Log.e(TAG, "onReq " + req);
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.e(TAG, "onResp " + resp);
	}
}
