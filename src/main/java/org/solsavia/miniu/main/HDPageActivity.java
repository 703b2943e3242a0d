/*
 * Shows a web page given by the "url" extra and exposes this activity to page scripts under the
 * name "android". The action-bar title follows the page title, links open inside the same WebView,
 * and caching is off. Script calls open a product detail, an order screen, a chat or a tag page as
 * new activities.
 */
package org.solsavia.miniu.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import org.solsavia.miniu.R;
import org.solsavia.miniu.util.DldqUtils;

public class HDPageActivity extends DldqActivity {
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
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);

		// A null url leaves the WebView blank, and only the title bar is set up.
		String webUrl = getIntent().getStringExtra("url");

		mWebView = (WebView) findViewById(R.id.star_history_webview);
		// LOAD_NO_CACHE makes every load go to the network instead of reusing cached copies.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// The page calls the @JavascriptInterface methods below as window.android.*.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(this, "android");

		WebChromeClient chromClient = new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				mTitle.setText(title);
			}
		};
		mWebView.setWebChromeClient(chromClient);

		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		};
		mWebView.setWebViewClient(webViewClient);
		if (webUrl != null) {
			mWebView.loadUrl(webUrl);
		}
	}

	@JavascriptInterface
	public void openGoodsDetail(String goodsId, String goodsCount) {
		Intent intent = new Intent(this, ProductDetailActivity.class);
		intent.putExtra("goodsId", goodsId);
		// goodsCount must be a decimal string: "3" becomes 3, while a non-numeric value throws
		// NumberFormatException.
		intent.putExtra("goodsCount", Integer.parseInt(goodsCount));
		startActivity(intent);
	}

	@JavascriptInterface
	public void applyOrder(String goodsId) {
		Intent intent = new Intent(this, MiniuOrderMainActivity.class);
		// This screen gets the key "goods_id", while the detail screen gets "goodsId"; each key
		// must match what its target activity reads.
		intent.putExtra("goods_id", goodsId);
		startActivity(intent);
	}

	@JavascriptInterface
	public void sendMessage(String toUserHxId) {
		DldqUtils.startChatWithMiniu(this);
	}

	@JavascriptInterface
	public void openTagPage(String tagName) {
		Intent intent = new Intent(this, FriendActivity.class);
		intent.putExtra("product_tag", tagName);
		startActivity(intent);
	}

	@JavascriptInterface
	public void shareActionSheet(String shareInfo) {

	}

}
