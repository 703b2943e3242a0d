/*
 * Phone-number login screen. The user can pick a region in ChooseCountryActivity, which replaces
 * the default country code 86. Login first checks for a network and non-blank fields, then shows a
 * progress dialog and posts user.login.phone. On a successful reply the user is stored in
 * MiniuApplication and in preferences, and the app then signs in to the Easemob chat server with
 * the user's hx credentials. When chat login succeeds, it saves those credentials, builds and
 * persists the contact list, broadcasts a finish action and opens MainActivity1. onResume skips
 * the form entirely when a login user and both chat credentials are already present.
 */
package org.solsavia.miniu.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.util.HanziToPinyin;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solsavia.miniu.R;
import org.solsavia.miniu.db.UserDao;
import org.solsavia.miniu.model.HxUser;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.model.SortModel;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.util.CommonUtils;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.PreferenceUtils;
import org.solsavia.miniu.util.RequestUtil;

public class LoginMainActivity extends DldqActivity {

	public static final String TAG = "SettingsMainActiviy";

	/**
	 * Shared by startChooseArea and onActivityResult to recognise the region picker's reply.
	 */
	private static final int REQUEST_CODE = 1000;

	private Button mLogin;

	private EditText mPhoneView;
	private EditText mPasswdView;

	private View mChooseAreaView;
	private TextView mAreaTextView;

	private View mForgetPasswdView;

	/**
	 * Sent as countryCode whenever no region has been picked.
	 */
	private String mCountryCode = "86";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_login_main_layout);
		initView();
	}

	/**
	 * The back button, title, right-hand view and mContext are not declared in this class;
	 * mContext must be set here before login or startGetPasswd use it.
	 */
	private void initView() {
		// actionbar
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(getString(R.string.login_title_str));
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);

		// 选择地区
		mChooseAreaView = findViewById(R.id.dldq_login_area_view);
		mChooseAreaView.setOnClickListener(this);
		mAreaTextView = (TextView) findViewById(R.id.dldq_login_choose_area);

		// 忘记密码
		mForgetPasswdView = findViewById(R.id.dldq_login_forget_passwd);
		mForgetPasswdView.setOnClickListener(this);

		mPhoneView = (EditText) findViewById(R.id.dldq_login_phone);
		mPasswdView = (EditText) findViewById(R.id.dldq_login_passwd);

		mLogin = (Button) findViewById(R.id.dldq_login_confirm);
		mLogin.setOnClickListener(this);
		mContext = this;
	}

	// 查询当前用户信息，当前用户已经登录自动跳转到首页
	@Override
	public void onResume() {
		super.onResume();
		User user = MiniuApplication.getInstance().getLoginUser();
		// All three values must be non-null; the chat username and password are set in loginHx on
		// chat success, so a login that stopped at the server step does not skip this screen.
		if (user != null && MiniuApplication.getInstance().getUserName() != null && MiniuApplication.getInstance().getPassword() != null) {
			Intent intent = new Intent(LoginMainActivity.this,
					MainActivity1.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.dldq_login_area_view:// 进入地区选择界面
			startChooseArea();
			break;
		case R.id.dldq_login_confirm: // 登录操作
			login();
			break;
		case R.id.dldq_login_forget_passwd:
			startGetPasswd();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result changes the region, so cancelling keeps the previous code; picking an
		// entry whose number is 44 makes the next login send countryCode 44.
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			SortModel area = (SortModel) data.getExtras().get("area");
			mCountryCode = area.getNumber();
			mAreaTextView.setText(getString(R.string.choose_country_result_str,
					area.getName(), area.getNumber()));
		}
	}

	// 进入地区选择界面
	private void startChooseArea() {
		Intent intent = new Intent(LoginMainActivity.this,
				ChooseCountryActivity.class);
		startActivityForResult(intent, REQUEST_CODE);
	}

	// 进入获取密码界面
	private void startGetPasswd() {
		Intent intent = new Intent(mContext, ForgetPasswordActivity.class);
		startActivity(intent);
	}

	// 登录操作
	private void login() {
		if (!CommonUtils.isNetWorkConnected(this)) {
			Toast.makeText(this, R.string.network_isnot_available,
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			String phone = mPhoneView.getText().toString();
			String passwd = mPasswdView.getText().toString();
			// Trimming only applies to the emptiness test, so "   " is rejected, but a valid phone
			// is sent exactly as typed.
			if (!(phone != null && !"".equals(phone.trim()))) {
				Toast.makeText(
						mContext,
						getString(R.string.login_phone_empty_error_str),
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (!(passwd != null && !"".equals(passwd.trim()))) {
				Toast.makeText(mContext,
						getString(R.string.login_passwd_empty_error_str),
						Toast.LENGTH_SHORT).show();
				return;
			}

			// The dialog stays up until parseResult reports a failure or one of the chat-login
			// callbacks dismisses it.
			mProgressDialog = DldqUtils.getDialog(mContext,
					getString(R.string.login_loading_str));
			mProgressDialog.show();
			loginRequest(phone, passwd);
		}
	}

	@SuppressWarnings("deprecation")
	private void loginRequest(String phone, String passwd) {
		// The JPush registration id is sent to the server as sendId.
		String jPushId = JPushInterface.getRegistrationID(this);
		Log.e("loginlog", "phone login -------jPushId = " + jPushId);
		RequestParams params = RequestUtil.getParams();
		params.put("method", "user.login.phone");
		params.put("countryCode", mCountryCode);
		params.put("phone", phone);
		params.put("sendId", jPushId);
		// The password goes through DldqUtils.signature before being added to the request, so the
		// raw text is not put in the parameters.
		params.put("password", DldqUtils.signature(passwd));
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String data) {
				if (data != null) {
					parseResult(data);
				}
			}
		});
	}

	private void parseResult(String data) {
		Result ret = DldqUtils.parseResult(this, data);
		// The user is saved to the application and to preferences before the chat login, so these
		// copies remain even if the chat login later fails.
		if (ret.isSuccess()) {
			Gson gson = new Gson();
			User user = gson.fromJson(ret.getData(), User.class);
			MiniuApplication.getInstance().setUser(user);
			// 保持到首选项中
			PreferenceUtils.getInstance(this).saveCurrentUserInfo(user);
			loginHx(user);
		} else {
			if (mProgressDialog != null)
				mProgressDialog.dismiss();

			DldqUtils.makeToastMsg(mContext, ret.getMessage()).show();
		}
	}

	/**
	 * 登陆环信
	 */
	private void loginHx(final User user) {
		// The chat credentials come from the login reply, not from the form.
		final String username = user.getHxUId();
		final String password = user.getHxPwd();
		// 调用sdk登陆方法登陆聊天服务器
		EMChatManager.getInstance().login(username, password, new EMCallBack() {

			@Override
			public void onSuccess() {

				// 登陆成功，保存用户名密码
				MiniuApplication.getInstance().setUserName(username);
				MiniuApplication.getInstance().setPassword(password);

				runOnUiThread(new Runnable() {
					public void run() {
					}
				});
				// Failures while building or saving contacts are caught so the dialog is still
				// dismissed and navigation still happens.
				try {
					// 处理好友列表
					List<String> usernames = EMChatManager.getInstance().getContactUserNames();
					Map<String, HxUser> userlist = new HashMap<String, HxUser>();
					// Each chat contact becomes an HxUser keyed by username, with its index header
					// set before it is saved through UserDao.
					for (String username : usernames) {
						HxUser hxUser = new HxUser();
						hxUser.setUsername(username);
						setUserHearder(username, hxUser);
						userlist.put(username, hxUser);
					}
					MiniuApplication.getInstance().setContactList(userlist);
					// 保存contact信息
					UserDao dao = new UserDao(LoginMainActivity.this);
					List<HxUser> users = new ArrayList<HxUser>(
							userlist.values());
					dao.saveContactList(users);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// 跳转到主界面
				loginSuccess();
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, final String message) {
				// The dialog is closed first, then the toast is shown on the UI thread; a message
				// containing the capital-letters text gets its own dedicated notice, and any other
				// message is shown after a generic failure prefix.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				LoginMainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						if (message.indexOf("not support the capital letters") != -1) {
							Toast.makeText(getApplicationContext(), "用户名不支持大写字母", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getApplicationContext(), "登录失败: " + message,Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
	}

	/**
	 * Chooses the list index letter from the nick, or from the username when the nick is empty,
	 * which is always the case for the fresh HxUser built in loginHx. item_new_friends gets an
	 * empty header and a leading digit gets "#", so "9abc" becomes "#". Otherwise the first
	 * character is converted to pinyin and the first letter of the result is upper-cased, and
	 * anything outside a to z falls back to "#".
	 */
	protected void setUserHearder(String username, HxUser user) {
		String headerName = null;
		if (!TextUtils.isEmpty(user.getNick())) {
			headerName = user.getNick();
		} else {
			headerName = user.getUsername();
		}
		if (username.equals("item_new_friends")) {
			user.setHeader("");
		} else if (Character.isDigit(headerName.charAt(0))) {
			user.setHeader("#");
		} else {
			user.setHeader(HanziToPinyin.getInstance() 
					.get(headerName.substring(0, 1)).get(0).target
					.substring(0, 1).toUpperCase());
			char header = user.getHeader().toLowerCase().charAt(0);
			if (header < 'a' || header > 'z') {
				user.setHeader("#");
			}
		}
	}
	
    /**
     * 登陆成功之后跳转到主界面
     */
    private void loginSuccess() {
    	// 登陆成功后，发送结束广播
    	Intent intentFinish = new Intent("org.solsavia.miniu.FinishAction");
    	// The finish broadcast goes out before MainActivity1 starts, so any screen listening for
    	// that action can close itself.
    	mContext.sendBroadcast(intentFinish);
        Intent intent = new Intent(this, MainActivity1.class);
        startActivity(intent);
        // The result is set before finish so that a caller that started this screen for a result
        // receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

}
