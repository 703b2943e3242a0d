/*
 * Lists the goods a search keyword and tag return, and shares a chosen product to WeChat. onCreate
 * creates and registers the WeChat API, then initViews binds the action bar, hint and list and
 * starts one GET request. Its callback parses the response into mProductsData, the same list
 * instance the ProductAdapter renders. Share requests come from the adapter as broadcasts, and
 * they are only received while the activity is resumed, because the receiver is registered in
 * onResume and removed in onPause. The private chat row opens a chat with the user attached to the
 * first result.
 */
package org.solsavia.miniu.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.solsavia.miniu.R;
import org.solsavia.miniu.adapter.ProductAdapter;
import org.solsavia.miniu.model.Product;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.solsavia.miniu.view.DldqProgressDialog;
import org.json.JSONArray;
import org.json.JSONException;

public class SearchResultActivity extends DldqActivity {

	/**
	 * Shared by reference with ProductAdapter. It is cleared and refilled in place, never
	 * reassigned, so the adapter always reads the current results.
	 */
	private List<Product> mProductsData;
	private ProductAdapter mProductAdapter;
	private ListView mListView;
	private TextView mDescription;
	private View mPrivateChat;
	private IWXAPI mWeixinApi;

	// ProductAdapter hands its shares to the host as this broadcast; "friend" means the timeline.
	private BroadcastReceiver mShareReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			shareToWeixin(mWeixinApi, (Product) intent.getSerializableExtra("product_info"),
					intent.getBooleanExtra("friend", false));
		}
	};

	/**
	 * Static, so the API comes from the argument rather than a field. The shared page URL is the
	 * share base followed by the logged-in user id and the goods id. Title and description get the
	 * same text: the product's remark when it is non-null and non-empty, otherwise a fixed
	 * default.
	 */
	static void shareToWeixin(IWXAPI api, Product product, boolean timeline) {
		WXWebpageObject webObj = new WXWebpageObject();
		webObj.webpageUrl = RequestUtil.SHARE_GOOD_TO_WEIXIN_URL + MiniuApplication.getInstance().getLoginUser().getUserId() + "&goodsId=" + product.getGoodsId();
		WXMediaMessage msg = new WXMediaMessage(webObj);
		String title = (product.getDepictRemark() != null && !product.getDepictRemark().equals("")) ? product.getDepictRemark() : "我在「米妞」上的新发现，快来看看吧！";
		msg.title = title;
		msg.description = title;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds, as text, gives each request its own transaction id.
		req.transaction = System.currentTimeMillis() + "";
		req.message = msg;
		// A true flag posts to the timeline scene. A false flag sends to a single chat session.
		req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.miniu_search_result_layout);
		mWeixinApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		mWeixinApi.registerApp("YOUR_WX_APP_ID");
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so a share broadcast sent while this screen is
		// paused is not handled here.
		registerReceiver(mShareReceiver, new IntentFilter("org.solsavia.miniu.SHARE_TO_WEIXIN_ACTION"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mShareReceiver);
	}

	private void initViews() {
		String key = getIntent().getStringExtra("searchKey");
		String tagName = getIntent().getStringExtra("tag_name");
		
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(key);
		findViewById(R.id.dldq_actionbar_right).setVisibility(View.GONE);

		mDescription = (TextView) findViewById(R.id.search_description);
		// The keyword is formatted into the hint string.
		mDescription.setHint(getString(R.string.search_description_str, key));
		mPrivateChat = findViewById(R.id.private_chat_view);
		mPrivateChat.setOnClickListener(this);

		mProductsData = new ArrayList<Product>();
		mListView = (ListView) findViewById(R.id.search_result_listview);
		mProductAdapter = new ProductAdapter(this, mProductsData);
		mListView.setAdapter(mProductAdapter);

		// Runs after the adapter is attached to the list, so notifyDataSetChanged in the parser
		// shows results at once.
		startSearch(key, tagName);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mBackBtn) {
			finish();
		} else if (v == mPrivateChat) {
			privateChat();
		} 
	}

	/**
	 * Does nothing when there are no results. Otherwise the first product's user becomes the chat
	 * partner; the intent carries their Hx id and the User object.
	 */
	private void privateChat() {
		if (!mProductsData.isEmpty()) {
			User user = mProductsData.get(0).getUserInfo();
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("userId", user.getHxUId());
			intent.putExtra("userInfo", user);
			startActivity(intent);
		}
	}
	
	private void startSearch(String key, String tag) {
		// Created on the first search only and reused after that.
		if (mProgressDialog == null) {
			mProgressDialog = new DldqProgressDialog(this, getString(R.string.query_str));
		}
		mProgressDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", MiniuApplication.getInstance().getLoginUser().getUserId());
		// Asks for one fixed page of up to 40 goods. A missing tag extra is sent as null.
		params.put("pageSize", "40");
		params.put("keyword", key);
		params.put("tagName", tag);
		params.put("method", "search.tag.goodslist");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			
			@Override
			public void onDataLoaded(String result) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// The dialog is dismissed even when result is null; in that case the list is left
				// unchanged.
				if (result != null) {
					parseSearchProductData(result);
				}
			}
		});
	}

	/**
	 * r.getData() must be a JSON array string. Each element is turned back into text and mapped
	 * onto Product by Gson. An empty array leaves the list empty, and the adapter is still
	 * notified so it shows nothing.
	 */
	private void parseSearchProductData(String result) {
		Result r = DldqUtils.parseResult(this, result);
		if (r.isSuccess()) {
			mProductsData.clear();
			try {
				Product product;
				Gson gson = new Gson();
				JSONArray array = new JSONArray(r.getData());
				int size = array.length();
				if(size > 0) {
					for(int i = 0; i < size; i++) {
						product = gson.fromJson(array.get(i).toString(), Product.class);
						mProductsData.add(product);
					}
				}
				mProductAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
					e.printStackTrace();
			}
			
		} else {
			// On failure the server's message is shown as a toast and the old list is kept.
			DldqUtils.makeToastMsg(this, r.getMessage()).show();
		}		
	}


}
