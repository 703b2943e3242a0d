/*
 * Shows the app's label and version name on the about page, and opens the feedback editor.
 * initViews binds the action bar and rows, then fills in the version text once.
 */
package org.solsavia.miniu.main;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.solsavia.miniu.R;

public class SettingsAboutActiviy extends DldqActivity {

	private TextView mAppVersion;
	private View mSuggestionView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_settings_about_layout);
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(getString(R.string.settings_about_str));
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		mAppVersion = (TextView) findViewById(R.id.about_version);
		mSuggestionView = findViewById(R.id.give_suggestion_view);
		mSuggestionView.setOnClickListener(this);
		initValus();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Dispatches by view id; the back arrow finishes the screen.
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.give_suggestion_view:
			startSuggestion();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads this package's info and joins the label, a space and versionName, for example "Miniu
	 * 2.1.0". If the lookup throws NameNotFoundException, the text is left as the layout set it.
	 */
	private void initValus() {
		PackageManager packageManager = getPackageManager();
		try {
		    PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
		    mAppVersion.setText(
		    		new StringBuilder(packInfo.applicationInfo.loadLabel(getPackageManager()).toString())
		    		.append(" ")
		    		.append(packInfo.versionName).toString());
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
	}

	/**
	 * Passes type 1 to EditSignatureActivity, the same extra the main settings screen sends for
	 * its suggestion row.
	 */
	private void startSuggestion() {
		Intent intent = new Intent(this, EditSignatureActivity.class);
		intent.putExtra("type", 1);
		startActivity(intent);
	}
	
	
}
