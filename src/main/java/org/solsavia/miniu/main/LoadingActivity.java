/*
 * Splash screen that prepares the logged-in user's data and then moves on to WXEntryActivity. In
 * onCreate it shows the loading layout and copies the saved user and client from preferences into
 * the MiniuApplication singleton. It then starts a background thread. If the network is up, that
 * thread posts two server refreshes to the UI thread. Each refresh replaces one of those cached
 * values when the server answers with success. After a fixed three-second wait the thread opens
 * WXEntryActivity and finishes this screen.
 */
package org.solsavia.miniu.main;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mobstat.StatService;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import org.solsavia.miniu.R;
import org.solsavia.miniu.db.DldqSettings;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.PreferenceUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.solsavia.miniu.wxapi.WXEntryActivity;

public class LoadingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Started before the layout and data setup so that it is already running for the rest of
		// onCreate.
		Crashlytics.start(this);
		setContentView(R.layout.view_loading);
		loadingData();
	}

	private void loadingData() {
		// The preference copies are installed synchronously before the thread starts, so later
		// screens have a user and client even when the network refresh is skipped or fails.
		getCurrentUser();
		getCurrentClient();
		new Thread(mRunnable).start();
	}

	/**
	 * Posts user.baseInfo for the current login user's id; with no application or no login user it
	 * sends nothing, and a null or unsuccessful reply leaves the cached user untouched.
	 */
	private void getCurrentUserInfo() {
		if (MiniuApplication.getInstance() == null
				|| MiniuApplication.getInstance().getLoginUser() == null) {
			return;
		}
		RequestParams params = RequestUtil.getParams();
		params.put("userId", MiniuApplication.getInstance().getLoginUser()
				.getUserId());
		params.put("method", "user.baseInfo");
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String jsonString) {
				if (jsonString != null) {
					Result result = DldqUtils.parseResult(LoadingActivity.this,
							jsonString);
					if (result.isSuccess()) {
						Gson gson = new Gson();
						User user = gson.fromJson(result.getData(), User.class);
						// The session key is carried over from the current login user onto the
						// freshly parsed User before it replaces the cached one.
						user.setSessionKey(MiniuApplication.getInstance()
								.getLoginUser().getSessionKey());
						MiniuApplication.getInstance().setUser(user);
					}
				}
			}
		});
	}

	@SuppressWarnings("static-access")
	private void getCurrentClientInfo() {
		if (MiniuApplication.getInstance() == null
				|| MiniuApplication.getInstance().getLoginUser() == null) {
			return;
		}
		// Sends the user id together with the login user's service hxUId under method user.hxUId;
		// the reply is handled by parseMiniuInfo.
		String hxUId = MiniuApplication.getInstance().getLoginUser()
				.getServiceHxUId();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", MiniuApplication.getInstance().getLoginUser()
				.getUserId());
		params.put("hxUId", hxUId);
		params.put("method", "user.hxUId");
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String jsonString) {
				if (jsonString != null) {
					parseMiniuInfo(jsonString);
				}
			}
		});
	}

	// 设置小U的的信息
	private void parseMiniuInfo(String jsonString) {
		Result result = DldqUtils.parseResult(this, jsonString);
		// An unsuccessful Result keeps the client that was loaded from preferences.
		if (!result.isSuccess()) {
			return;
		}
		Gson gson = new Gson();
		User client = gson.fromJson(result.getData(), User.class);
		MiniuApplication.getInstance().setClient(client);
	}

	private void getCurrentUser() {
		User user = PreferenceUtils.getInstance(this).getCurrentUserInfo();
		MiniuApplication.getInstance().setUser(user);
	}

	private void getCurrentClient() {
		User client = PreferenceUtils.getInstance(this).getCurrentClientInfo();
		MiniuApplication.getInstance().setClient(client);
	}

	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (DldqUtils
						.checkNetWork(LoadingActivity.this)) {
					// The async client answers on the looper of the thread that asks: the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getCurrentUserInfo();
							getCurrentClientInfo();
						}
					});
				}
				// The delay is fixed and does not wait for the two requests, so the splash lasts
				// about three seconds whether or not they have answered.
				Thread.sleep(3000);
				enterMainView();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// JPush and StatService are paused here and resumed in onResume, keeping the two calls
		// paired per lifecycle.
		JPushInterface.onPause(this);
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
		StatService.onResume(this);
	}

	// 查询用户信息
	private void queryUserInfo() {
		// Queries every row of the user table with no projection, selection or order, and stores
		// whatever initUserInfo builds.
		Cursor cursor = getContentResolver().query(DldqSettings.USER_CONTENT_URI, null, null, null, null);
		((MiniuApplication) this.getApplication()).setUser(initUserInfo(cursor));
	}

	/**
	 * Returns null for a null or empty cursor; otherwise every row writes into the same User, so
	 * the last row wins (two rows give the second row's values).
	 */
	private User initUserInfo(Cursor cursor) {
		User user = null;
		if (cursor != null && cursor.getCount() > 0) {
			user = new User();
			// Rewinds before the loop so moveToNext starts at the first row whatever position the
			// cursor was left at.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				user.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
				user.setHxUId(cursor.getString(cursor.getColumnIndexOrThrow("hx_uid")));
				user.setSendId(cursor.getString(cursor.getColumnIndexOrThrow("send_id")));
				user.setUserCode(cursor.getString(cursor.getColumnIndexOrThrow("user_code")));
				user.setModifyTimes(cursor.getString(cursor.getColumnIndexOrThrow("modify_times")));
				user.setNickName(cursor.getString(cursor.getColumnIndexOrThrow("nickname")));
				user.setPassword(cursor.getString(cursor.getColumnIndexOrThrow("password")));
				user.setPayPassword(cursor.getString(cursor.getColumnIndexOrThrow("pay_password")));
				user.setRealName(cursor.getString(cursor.getColumnIndexOrThrow("realname")));
				user.setSex(cursor.getString(cursor.getColumnIndexOrThrow("sex")));
				user.setBorndate(cursor.getString(cursor.getColumnIndexOrThrow("borndate")));
				user.setPhone(cursor.getString(cursor.getColumnIndexOrThrow("phone")));
				user.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("email")));
				user.setPostalAddress(cursor.getString(cursor.getColumnIndexOrThrow("postal_address")));
				user.setAvatar(cursor.getString(cursor.getColumnIndexOrThrow("avatar")));
				user.setSignature(cursor.getString(cursor.getColumnIndexOrThrow("signature")));
				// role_type is the one column read as an int; all the others are read as strings.
				user.setRoleType(cursor.getInt(cursor.getColumnIndexOrThrow("role_type")));
				user.setBuyerType(cursor.getString(cursor.getColumnIndexOrThrow("buyer_type")));
				user.setCountryCode(cursor.getString(cursor.getColumnIndexOrThrow("country_code")));
				user.setCountryName(cursor.getString(cursor.getColumnIndexOrThrow("country_name")));
				user.setCityName(cursor.getString(cursor.getColumnIndexOrThrow("city_name")));
				user.setArea(cursor.getString(cursor.getColumnIndexOrThrow("area")));
				user.setRandomNum(cursor.getString(cursor.getColumnIndexOrThrow("random_num")));
				user.setRegisterTime(cursor.getString(cursor.getColumnIndexOrThrow("register_time")));
				user.setComplaintsCount(cursor.getString(cursor.getColumnIndexOrThrow("complaints_count")));
				user.setFollowCount(cursor.getString(cursor.getColumnIndexOrThrow("follow_count")));
				user.setFansCount(cursor.getString(cursor.getColumnIndexOrThrow("fans_count")));
				user.setHonorRank(cursor.getString(cursor.getColumnIndexOrThrow("honor_rank")));
			}
			cursor.close();
		}
		return user;
	}

	/**
	 *  进入WXEntryActivity界面，并传递推送数据
	 */
	private void enterMainView() {
		Intent intent = new Intent(LoadingActivity.this, WXEntryActivity.class);
		// Forwards the launch intent's push_model extra under the key model, so push data that
		// opened the app reaches the next screen.
		intent.putExtra("model", getIntent().getSerializableExtra("push_model"));
		startActivity(intent);
		// Finishing removes the splash from the back stack.
		finish();
	}
}
