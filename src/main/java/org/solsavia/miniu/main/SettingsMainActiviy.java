/*
 * Settings hub: each row bound in initViews either opens a screen or starts an action, and onClick
 * dispatches by view id. Two flows call the server and share mProgressDialog. Logout posts
 * user.logout with a signed key; on success it broadcasts a logout intent and finishes. The
 * version check fetches channel info, compares its integer version with this package's versionCode
 * and offers a download. The download runs through DownloadManager and mFilePath records where the
 * file lands. DownloadCompleteReceiver, registered only between onResume and onPause, opens the
 * installer when the file belongs to this package and has matching signatures.
 */
package org.solsavia.miniu.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.PreferenceUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsMainActiviy extends DldqActivity {
	
	private View mOneKeyView;
	private View mWatermarkView;
	private View mResetPasswdView;
	private View mClearView;
	private View mBlacklistView;
	private View mUpdateView;
	private View mSuggestionView;
	private View mAgreementView;
	private View mBoutUsView;
	private Button mLoginOff;
	private DownloadManager mDownloadManager;
	private DownloadCompleteReceiver mDownloadCompleteReceiver;
	/**
	 * Set only by downloadApk. It stays null until the first download started from this activity
	 * instance, and while it is null the receiver ignores completions.
	 */
	private String mFilePath; // local path of the downloaded apk

	// opens the installer for the downloaded apk once a download completes
	class DownloadCompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action check comes first. The null path and the signature match then gate the
			// installer, so a completion for any other download or a mismatched file opens
			// nothing.
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					&& mFilePath != null && isSignedAsInstalledApp(mFilePath)) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// A file-scheme URI with the APK MIME type hands the archive to the system package
				// installer.
				i.setDataAndType(Uri.parse("file://" + mFilePath), "application/vnd.android.package-archive");
				startActivity(i);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_settings_layout);
		// Set before initViews and before any dialog, because the dialog builders and request
		// callbacks use mContext.
		mContext = this;
		mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		mDownloadCompleteReceiver = new DownloadCompleteReceiver();
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(getString(R.string.settings_title_str));
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		mOneKeyView = findViewById(R.id.dldq_settings_one_key);
		mOneKeyView.setOnClickListener(this);
		
		mWatermarkView = findViewById(R.id.dldq_settings_watermark);

		mResetPasswdView = findViewById(R.id.dldq_settings_reset_passwd_view);
		// Login type 0 hides the reset-password row and gives it no click listener, so onClick's
		// reset case only runs for other login types.
		int type = PreferenceUtils.getInstance(this).getLoginType();
		if (type == 0) {
			mResetPasswdView.setVisibility(View.GONE);
		} else {
			mResetPasswdView.setVisibility(View.VISIBLE);
			mResetPasswdView.setOnClickListener(this);
		}
		mClearView = findViewById(R.id.dldq_settings_clear_view);
		mClearView.setOnClickListener(this);
		mBlacklistView = findViewById(R.id.dldq_settings_blacklist_view);
		mBlacklistView.setOnClickListener(this);
		mUpdateView = findViewById(R.id.dldq_settings_update_view);
		mUpdateView.setOnClickListener(this);
		mSuggestionView = findViewById(R.id.dldq_settings_suggestion_view);
		mSuggestionView.setOnClickListener(this);
		mAgreementView = findViewById(R.id.dldq_settings_agreement_view);
		mAgreementView.setOnClickListener(this);
		mBoutUsView = findViewById(R.id.dldq_settings_about_view);
		mBoutUsView.setOnClickListener(this);
		mLoginOff = (Button) findViewById(R.id.dldq_login_off);
		mLoginOff.setOnClickListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the register in onResume, so a completion that arrives while the screen is
		// paused does not open the installer.
		unregisterReceiver(mDownloadCompleteReceiver);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.dldq_settings_one_key:
			startOneKeyPicture();
			break;
		case R.id.dldq_settings_clear_view: 
			clearMemory();
			break;
		case R.id.dldq_settings_reset_passwd_view:
			startResetPasswd();
			break;
		case R.id.dldq_settings_update_view:
			checkVersion();
			break;
		case R.id.dldq_settings_suggestion_view:
			startSuggetion();
			break;
		case R.id.dldq_settings_agreement_view:
			startAgreement();
			break;
		case R.id.dldq_settings_about_view:
			startAbout();
			break;
		case R.id.dldq_login_off:
			showLoginOffDialog();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(mDownloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	private void startOneKeyPicture() {
		Intent intent = new Intent(this, OneKeyPicturesActivity.class);
		startActivity(intent);
	}

	private void startResetPasswd() {
		Intent intent = new Intent(this, ResetPasswordActivity.class);
		// ResetPasswordActivity gets the extra "password" set to 1.
		intent.putExtra("password", 1);
		startActivity(intent);
	}

	private void startAgreement() {
		Intent intent = new Intent(this, AgreementActivity.class);
		startActivity(intent);
	}

	private void startSuggetion() {
		Intent intent = new Intent(this, EditSignatureActivity.class);
		intent.putExtra("type", 1);
		startActivity(intent);
	}

	private void startAbout() {
		Intent intent = new Intent(this, SettingsAboutActiviy.class);
		startActivity(intent);
	}
	
	/**
	 * The picture folder's size and file count fall back to "0" and 0 if either lookup throws, and
	 * the dialog still opens. path is final so the button listener can read it.
	 */
	private void clearMemory() {
		final String path = DldqUtils.getPictruePath();
		String size = "0";
		int count = 0;
		try {
			size = DldqUtils.getFileSize(new File(path));
			count = DldqUtils.getFileCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
		View view = LayoutInflater.from(mContext).inflate(R.layout.dldq_clear_memory_layout, null);
		TextView contentView = (TextView) view.findViewById(R.id.dldq_clear_memory_content);
		String content = getString(R.string.settings_clear_mem_content_str, size, count);
		contentView.setText(content);
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.settings_clear_mem_str))
		.setIcon(null)
		.setView(view)
		.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					DldqUtils.deleteFolderFile(path, true);
				} catch (IOException e) {
					// A failed delete is only logged; the user gets no message.
					Log.e("SettingsMainActiviy", "delete files failed...");
				}
			}
		})
		.setPositiveButton(android.R.string.cancel, null)
		.show();
	}

	private void showLoginOffDialog() {
		new AlertDialog.Builder(mContext)
		.setTitle(R.string.login_off_title_str)
		.setMessage(R.string.login_off_content_str)
		.setPositiveButton(R.string.cancel, null)
		.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				loginOff();
			}
		})
		.create()
		.show();
	}

	private void loginOff() {
		// Made anew by both loginOff and checkVersion, each with its own text.
		mProgressDialog = DldqUtils.getDialog(mContext, getString(R.string.login_off_str));
		mProgressDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("method", "user.logout");
		// The secret key is DldqUtils' signature of the user's code.
		params.put("secretKey", DldqUtils.signature(getLoginUser().getUserCode()));
		RequestUtil.requestResultPost(params,  new OnDataLoadedListener() {
			
			@Override
			public void onDataLoaded(String result) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (result != null) {
					Result r = DldqUtils.parseResult(SettingsMainActiviy.this, result);
					if (r.isSuccess()) {
						// On success the logout action is broadcast and this screen closes. On
						// failure the server message is toasted and the screen stays open.
						mContext.sendBroadcast(new Intent("org.solsavia.miniu.LoginOff"));
						SettingsMainActiviy.this.finish();
					} else {
						DldqUtils.makeToastMsg(mContext, r.getMessage()).show();
					}
				}
			}
		});
	}

	private void checkVersion() {
		mProgressDialog = DldqUtils.getDialog(mContext, getString(R.string.check_updating_str));
		mProgressDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("method", "appChannel.info");
		// Always asks about one fixed channel name.
		params.put("channelNo", "官网");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			
			@Override
			public void onDataLoaded(String result) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (result != null) {
					parseResult(result);
				}
			}
		});
	}

	/**
	 * r.getData() must be a JSON object with an integer "version" and a string "apkVersion". For
	 * example, installed versionCode 20 with server version 21 shows the update dialog, while 20
	 * shows the up-to-date toast. A missing key throws JSONException, which is only printed.
	 */
	private void parseResult(String result) {
		Result r = DldqUtils.parseResult(this, result);
		JSONObject json;
		if (r.isSuccess()) {
			try {
				json = new JSONObject(r.getData());
				int buildVersion = json.getInt("version");
				if (buildVersion > getCurrentBuildVersion()) {
					// Dots become underscores for the file name. For example, "2.1.0" becomes
					// "2_1_0", saved as "org.solsavia.miniu_2_1_0.apk".
					String version = json.getString("apkVersion").replace(".", "_");
					Dialog dialog = getUpdateDialog(version);
					dialog.show();
				} else {
					DldqUtils.makeToastMsg(this, "当前版本已是最新...").show();
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
		} else {
			DldqUtils.makeToastMsg(this, r.getMessage()).show();
		}
	}

	/**
	 * Returns false when the archive can't be read, has no signatures or declares another package
	 * name. Otherwise Arrays.equals compares it with the installed signatures, so both arrays must
	 * have the same count and order.
	 */
	private boolean isSignedAsInstalledApp(String path) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private int getCurrentBuildVersion() {
		// Stays -1 if the lookup fails, so any non-negative server version counts as newer.
		int buildVersion = -1;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
			buildVersion = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		return buildVersion;
	}

	@SuppressLint("InlinedApi")
	@TargetApi(9)
	private void downloadApk(String version) {
		DownloadManager.Request down = new DownloadManager.Request(Uri.parse("http://static.downloads.example/Android/app_android.apk"));
		// The download may run over both mobile data and Wi-Fi.
		down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		down.setShowRunningNotification(true);
		down.setVisibleInDownloadsUi(true);
		down.setShowRunningNotification(true);
		String fileName = "org.solsavia.miniu_" + version + ".apk";
		// Built from the same public Downloads directory and file name passed to
		// setDestinationInExternalPublicDir, so the receiver checks the file the manager writes.
		// It is set before enqueue, so a quick completion already sees the path.
		mFilePath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + fileName;
		down.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		mDownloadManager.enqueue(down);
	}

	/**
	 * version arrives with dots already replaced by underscores. OK, on the negative button,
	 * starts the download; cancel just closes the dialog.
	 */
	private Dialog getUpdateDialog(final String version) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.new_version_title_str))
		.setIcon(null)
		.setMessage(R.string.new_version_msg_str)
		.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadApk(version);
			}
		})
		.setPositiveButton(android.R.string.cancel, null);
		return builder.create();
	}
}
