/*
 * Shows a paged product feed in a pull-to-refresh list, with header buttons for the side menu,
 * search and chat, and sharing of a product to WeChat. onActivityCreated registers the WeChat API
 * and then builds the views; the refresh listener calls loadData, which requests "goods.list" for
 * currentPage, and parseData fills mProductsData, the list StrollAdapter displays. The adapter is
 * given mShareHandler, and a message with what 100 carrying a Product starts sharedToFriends.
 * currentPage is shared by the listener, which resets it on pull-down, and the parser, which
 * advances it after each non-empty page.
 */
package org.solsavia.miniu.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.solsavia.miniu.R;
import org.solsavia.miniu.adapter.StrollAdapter;
import org.solsavia.miniu.model.Product;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.PreferenceUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.solsavia.miniu.view.pullfresh.PullToRefreshBase;
import org.solsavia.miniu.view.pullfresh.PullToRefreshListView;
import org.json.JSONArray;
import org.json.JSONException;

public class StrollFragment extends Fragment implements View.OnClickListener {

	private Context mContext;
	private View mPrivateChatView;
	private View mPersonCenterView;
	private View mSearchView;

	/**
	 * The next page to request, starting at 1; it rises only when a page returns items.
	 */
	private int currentPage = 1;
	private boolean mIsRefreshing = true;

	private PullToRefreshListView mPullToRefreshListView;
	private ListView mProductListView;

	private List<Product> mProductsData;

	private StrollAdapter mStrollAdapter;
	

	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI weixinApi;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.child_stroll_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mContext is first set here, so every method that uses it depends on onActivityCreated
		// having run.
		mContext = getActivity();
		weixinApi = WXAPIFactory.createWXAPI(mContext,
				"YOUR_WX_APP_ID", true);
		weixinApi.registerApp("YOUR_WX_APP_ID");
		initViews(getView());
	}

	private void initViews(View v) {
		
		mPrivateChatView = v.findViewById(R.id.private_chat_view);
		mPrivateChatView.setOnClickListener(this);
		
		mPersonCenterView = v.findViewById(R.id.dldq_actionbar_back);
		mPersonCenterView.setOnClickListener(this);
		mSearchView = v.findViewById(R.id.dldq_actionbar_right);
		mSearchView.setOnClickListener(this);
		
		mProductsData = new ArrayList<Product>();
		
		mPullToRefreshListView = (PullToRefreshListView) getView()
				.findViewById(R.id.stroll_listview);
		mPullToRefreshListView.setPullLoadEnabled(false);
		mPullToRefreshListView.setScrollLoadEnabled(true); // 上拉属性
		mProductListView = mPullToRefreshListView.getRefreshableView();
		mProductListView.setDivider(null);
		// The adapter shares mProductsData, so changes made by parseData appear after
		// notifyDataSetChanged.
		mStrollAdapter = new StrollAdapter(mContext, mProductsData, mShareHandler);
		mProductListView.setAdapter(mStrollAdapter);
		
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						mIsRefreshing = true;
						// Going back to page 1 makes parseData clear the old items before adding
						// the fresh ones.
						currentPage = 1;
						loadData();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// currentPage is left alone, so a pull-up fetches the page after the last
						// one loaded.
						mIsRefreshing = false;
						loadData();
					}
				});
		setLastUpdateTime();

		mPullToRefreshListView.doPullRefreshing(true, 500);
	}

	private void loadData() {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", MiniuApplication.getInstance().getLoginUser()
				.getUserId());
		params.put("currentPage", currentPage + "");
		params.put("method", "goods.list");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String data) {
				// With no reply only the pull indicators are reset; the list keeps its items.
				if (data != null) {
					parseData(data);
				} else {
					resetPullView();
				}
			}
		});
	}

	private void parseData(String data) {
		
		Result result = DldqUtils.parseResult(getActivity(), data);
		if (result.isSuccess()) {
			Gson gson = new Gson();
			try {
				JSONArray array = new JSONArray(result.getData());
				int length = array.length();
				// Example: page 1 returns 10 items, so the list is cleared, 10 are added and
				// currentPage becomes 2; if page 2 then returns none, nothing is added and the
				// next pull-up asks for page 2 again.
				if (length > 0) {// has data, load more
					if (currentPage == 1) {
						mProductsData.clear();
					}
					for (int i = 0; i < length; i++) {
						Product product = gson.fromJson(array.get(i)
								.toString(), Product.class);
						mProductsData.add(product);
					}
					currentPage++;
				}
				mStrollAdapter.notifyDataSetChanged();
				resetPullView();
				// The empty-feed toast appears only when the whole list, not just the last page,
				// is empty.
				if (mProductsData.size() == 0) {
					DldqUtils.makeToastMsg(mContext, "暂无发布信息").show();
				}
				// 保存最后一次刷新数据的时间
				PreferenceUtils.getInstance(mContext)
						.setFoundStrollLastRefreshTime();
				setLastUpdateTime();
			} catch (JSONException e) {
				e.printStackTrace();
				resetPullView();
			}
		} else {
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
			resetPullView();
		}
	}

	private void resetPullView() {
		mPullToRefreshListView.onPullDownRefreshComplete();
		mPullToRefreshListView.onPullUpRefreshComplete();
		mPullToRefreshListView.setHasMoreData(true);
	}

	private void setLastUpdateTime() {
		long foundTime = PreferenceUtils.getInstance(mContext)
				.getFoundStrollLastRefreshTime();
		String text = DldqUtils.getTimeFormat(mContext, foundTime);
		mPullToRefreshListView.setLastUpdatedLabel(text);
	}

	private Handler mShareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only messages with what 100 share; arg1 of 1 posts to the timeline scene and any
			// other value to a chat session.
			if (msg.what == 100) {
				Product item = (Product) msg.obj;
				sharedToFriends(item, msg.arg1 == 1 ? true : false);
			}
		}
	};

	private void sharedToFriends(Product product, boolean isFriendCicle) {
		// 初始化一个WXWebpageObject对象
		WXWebpageObject webObj = new WXWebpageObject();
		// The shared link carries the logged-in user's id and the product's goods id.
		webObj.webpageUrl = "http://api.shopapp.example:7070" + "/share/goods.action?appKey=android&userId=" + MiniuApplication.getInstance().getLoginUser().getUserId() + "&goodsId=" + product.getGoodsId();
		// 用WXWebpageObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage(webObj);
		// An empty or missing description falls back to a fixed promotional line, used as both
		// title and description.
		String title = (product.getDepictRemark() != null && !product.getDepictRemark().equals("")) ? product.getDepictRemark() : "我在「米妞」上的新发现，快来看看吧！";
		msg.title = title;
		msg.description = title;
		// The thumbnail comes only from the image loader's memory cache, keyed by the first image
		// URL, and is scaled to 80 by 80 before conversion to bytes.
		Bitmap cached = product.getImages() == null ? null : ImageLoader.getInstance().getMemoryCache().get(product.getImages()[0]);
		// the image may no longer be in the memory cache, and a goods without images has none
		if (cached != null) {
			Bitmap thumbBmp = Bitmap.createScaledBitmap(cached, 80, 80, true);
			msg.thumbData = DldqUtils.bmpToByteArray(thumbBmp, true);
		}
		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds tags this request's transaction.
		req.transaction = System.currentTimeMillis() + "";
		req.message = msg;
		req.scene = isFriendCicle ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		// 调用api接口发送数据到微信
		weixinApi.sendReq(req);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired StatService pause and resume calls track the time this fragment is visible.
		StatService.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	public void onClick(View v) {
		// Views are matched by identity; opening the side menu assumes the host activity is
		// MainActivity1.
		if (v == mPersonCenterView) {// open person center
			MainActivity1 instance = (MainActivity1) getActivity();
			instance.showLeftSlideMenu();
		}
		else if(v == mPrivateChatView){
			privateChat();
		}
		else if (v == mSearchView) {
			mContext.startActivity(new Intent(mContext, MiniuSearchActivity.class));
		}
	}
	
	//openchat from stroll view
	private void privateChat() {
		// The chat is opened with the author of the first product in the feed, so an empty feed
		// does nothing. The chat id from getHxUId goes under "userId" and the full User under
		// "userInfo".
		if (mProductsData.isEmpty()) {
			return;
		}
        User chatUserInfo = mProductsData.get(0).getUserInfo();
        Intent intent = new Intent(mContext, ChatActivity.class);
        intent.putExtra("userId", chatUserInfo.getHxUId());
        intent.putExtra("userInfo",chatUserInfo);
        mContext.startActivity(intent);
	}
}
