package org.solsavia.miniu.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.solsavia.miniu.R;
import org.solsavia.miniu.adapter.ReleaseAdapter;
import org.solsavia.miniu.model.ProductItem;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.solsavia.miniu.view.pullfresh.PullToRefreshBase;
import org.solsavia.miniu.view.pullfresh.PullToRefreshListView;

/**
 * 我的发布: my goods (user.goods.list), newest first, grouped by day; a row opens its comments.
 */
public class MyReleaseActivity extends DldqActivity {

	private PullToRefreshListView mPullToRefreshListView;
	private ReleaseAdapter mAdapter;
	private List<ProductItem> mProducts = new ArrayList<ProductItem>();
	private int mCurrentPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_list_layout);
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(getString(R.string.my_release_title_str));
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.profile_listview);
		mPullToRefreshListView.setPullLoadEnabled(false);
		mPullToRefreshListView.setScrollLoadEnabled(true);
		ListView listView = mPullToRefreshListView.getRefreshableView();
		mAdapter = new ReleaseAdapter(mContext);
		mAdapter.setProducts(mProducts);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ProductItem item = (ProductItem) mAdapter.getItem(position);
				Intent intent = new Intent(mContext, CommentsActivity.class);
				intent.putExtra("goodsId", item.getGoodsId() + "");
				startActivity(intent);
			}
		});
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				mCurrentPage = 1;
				loadData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData();
			}
		});
		mPullToRefreshListView.doPullRefreshing(true, 500);
	}

	private void loadData() {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getUser_2().getUserId());
		params.put("currentPage", mCurrentPage + "");
		params.put("method", "user.goods.list");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String data) {
				if (data != null) {
					parseData(data);
				}
				mPullToRefreshListView.onPullDownRefreshComplete();
				mPullToRefreshListView.onPullUpRefreshComplete();
			}
		});
	}

	private void parseData(String data) {
		Result result = DldqUtils.parseResult(mContext, data);
		if (!result.isSuccess()) {
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
			return;
		}
		try {
			JSONArray array = new JSONArray(result.getData());
			if (mCurrentPage == 1) {
				mProducts.clear();
			}
			Gson gson = new Gson();
			for (int i = 0; i < array.length(); i++) {
				mProducts.add(gson.fromJson(array.get(i).toString(), ProductItem.class));
			}
			if (array.length() > 0) {
				mCurrentPage++;
			}
			mAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
