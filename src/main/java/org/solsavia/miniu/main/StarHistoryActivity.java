/*
 * Shows a user's point history as a web page: the URL is RequestUtil.SHOW_POINT_HISTORY with the
 * intent's "user_id" extra appended. Caching is off so each visit fetches the page again, and
 * links tapped on it open inside the same WebView.
 */
package org.solsavia.miniu.main;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import org.solsavia.miniu.R;
import org.solsavia.miniu.util.RequestUtil;

public class StarHistoryActivity extends DldqActivity {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.star_history_main_layout);
		initView();
	}

	private void initView() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(getString(R.string.star_history_title_str));
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		mWebView = (WebView) findViewById(R.id.star_history_webview);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		WebViewClient wvc = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				webView.loadUrl(url);
				return true;
			}
		};
		mWebView.setWebViewClient(wvc);
		mWebView.loadUrl(RequestUtil.SHOW_POINT_HISTORY
				+ getIntent().getStringExtra("user_id"));
	}

}
