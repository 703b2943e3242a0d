/*
 * Loads the page at RequestUtil.USER_AGREEMENT in a full-screen WebView under the agreement title,
 * with the right title-bar action hidden.
 */
package org.solsavia.miniu.main;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import org.solsavia.miniu.R;
import org.solsavia.miniu.util.RequestUtil;

/**
 * Shows the user agreement page in a WebView, as StarHistoryActivity shows its page.
 */
public class AgreementActivity extends DldqActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is shared with the star-history screen, which is why the WebView keeps that
		// screen's id.
		setContentView(R.layout.star_history_main_layout);
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.agreement_title_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		WebView webView = (WebView) findViewById(R.id.star_history_webview);
		// With a WebViewClient set, links tapped on the page load inside this WebView instead of
		// being handed to a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(RequestUtil.USER_AGREEMENT);
	}
}
