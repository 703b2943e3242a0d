/*
 * Loads up to 40 goods for one tag with a single GET request and shows them in a
 * SearchReleaseAdapter list titled by the tag. The adapter's share taps come back through a
 * Handler, which passes the product and the target on to SearchResultActivity.shareToWeixin with
 * this screen's API object.
 */
package org.solsavia.miniu.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.solsavia.miniu.R;
import org.solsavia.miniu.adapter.SearchReleaseAdapter;
import org.solsavia.miniu.model.Product;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The goods of one tag (extra "product_tag"), opened from the event page.
 */
public class FriendActivity extends DldqActivity {

	private List<Product> mProductsData = new ArrayList<Product>();
	private SearchReleaseAdapter mAdapter;
	/**
	 * Created and registered in onCreate before the adapter exists, so a share posted from the
	 * list finds it set.
	 */
	private IWXAPI mWeixinApi;

	// SearchReleaseAdapter posts its shares as what 110; arg1 1 is the timeline.
	private Handler mShareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 110) {
				SearchResultActivity.shareToWeixin(mWeixinApi, (Product) msg.obj, msg.arg1 == 1);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_layout);
		mWeixinApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		mWeixinApi.registerApp("YOUR_WX_APP_ID");
		String tag = getIntent().getStringExtra("product_tag");
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(tag);
		findViewById(R.id.dldq_actionbar_right).setVisibility(View.GONE);
		mAdapter = new SearchReleaseAdapter(this, mProductsData, mShareHandler);
		((ListView) findViewById(R.id.friend_listview)).setAdapter(mAdapter);

		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		// Only the first 40 results are requested; this screen has no next-page load.
		params.put("pageSize", "40");
		params.put("tagName", tag);
		params.put("method", "search.tag.goodslist");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String data) {
				// A null reply leaves the list empty and shows no message.
				if (data != null) {
					parseData(data);
				}
			}
		});
	}

	private void parseData(String data) {
		Result result = DldqUtils.parseResult(this, data);
		// A failed result shows the server's message as a toast and leaves the list unchanged.
		if (!result.isSuccess()) {
			DldqUtils.makeToastMsg(this, result.getMessage()).show();
			return;
		}
		try {
			// Data that is not a JSON array throws here, before clear(), so any list already shown
			// stays as it was.
			JSONArray array = new JSONArray(result.getData());
			Gson gson = new Gson();
			mProductsData.clear();
			for (int i = 0; i < array.length(); i++) {
				// Each element is turned back into JSON text so Gson can map it onto Product.
				mProductsData.add(gson.fromJson(array.get(i).toString(), Product.class));
			}
			mAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
