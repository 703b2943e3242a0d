/*
 * Shows the current user's wallet as a server web page inside a WebView. It reuses the
 * star-history layout, swaps in the wallet title and hides the right-hand action bar item. The
 * page address is MY_WALLET_URL with the user id appended.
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

/**
 * 我的钱包: the server's wallet page for the current user, shown as StarHistoryActivity shows its
 * page.
 */
public class MyWalletActivity extends DldqActivity {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.star_history_main_layout);
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(getString(R.string.my_wallet_title_str));
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		mWebView = (WebView) findViewById(R.id.star_history_webview);
		// LOAD_NO_CACHE makes each opening of the screen fetch the wallet page from the network
		// instead of showing a stored copy.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				// Loading the link here and returning true keeps every link the page follows
				// inside this WebView instead of handing it to another app.
				webView.loadUrl(url);
				return true;
			}
		});
		mWebView.loadUrl(RequestUtil.MY_WALLET_URL + getLoginUser().getUserId());
	}
}
