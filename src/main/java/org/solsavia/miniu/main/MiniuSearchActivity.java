/*
 * Search entry screen with a text box, a search trigger and a grid of hot brands that is loaded
 * once when the activity is created. Tapping a brand and submitting non-empty text both go through
 * startSearch. startSearch opens SearchResultActivity with the key and forwards the incoming
 * "tag_name" extra unchanged. The brand list is fetched with a GET request, parsed from a JSON
 * array into BrandItem objects, and shown by the inner HotBrandAdapter, which reads the same
 * mListData.
 */
package org.solsavia.miniu.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.json.JSONArray;
import org.json.JSONException;

public class MiniuSearchActivity extends DldqActivity {

	private View mBackView;
	private View mSearchView;
	private EditText mSearchEditText;
	private GridView mGridView;
	private HotBrandAdapter mHotBrandAdapter;

	/**
	 * Shared by the grid click handler and HotBrandAdapter. Grid positions index it directly.
	 */
	private List<BrandItem> mListData = new ArrayList<BrandItem>();

	private LayoutInflater mLayoutInflater;

	/**
	 * Forwarded to the result screen as-is and stays null when the intent has no such extra.
	 */
	private String mTagName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.miniu_search_main_layout);
		mLayoutInflater = LayoutInflater.from(this);
		mContext = this;
		initViews();
	}

	private void initViews() {
		mBackView = findViewById(R.id.miniu_actionbar_back);
		mBackView.setOnClickListener(this);
		mSearchEditText = (EditText) findViewById(R.id.miniu_search_content);
		mSearchView = findViewById(R.id.search_view);
		mSearchView.setOnClickListener(this);

		mGridView = (GridView) findViewById(R.id.hot_brand_gridView);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The position maps straight into mListData because the adapter exposes that list
				// in order.
				BrandItem item = mListData.get(position);
				String brandTag = item.getBrandTag();
				startSearch(brandTag);
			}
		});

		mHotBrandAdapter = new HotBrandAdapter();
		mGridView.setAdapter(mHotBrandAdapter);

		mTagName = getIntent().getStringExtra("tag_name");

		// The brand grid is requested only here, not on resume.
		getHotBrand();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.miniu_actionbar_back:
			finish();
			break;
		case R.id.search_view:
			checkAndStartSearch();
			break;
		default:
			break;
		}
	}

	private void getHotBrand() {
		RequestParams params = RequestUtil.getParams();
		params.put("method", "search.brand.list");

		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				// This class never creates mProgressDialog itself, so the dismiss runs only if one
				// already exists.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (data != null) {
					parseData(data);
				}
			}
		});
	}

	/**
	 * The list is cleared before the size check, so an empty array empties the grid. A failed
	 * result is ignored without any message.
	 */
	private void parseData(String data) {
		Result result = DldqUtils.parseResult(this, data);
		if (result.isSuccess()) {
			Gson gson = new Gson();
			try {
				JSONArray array = new JSONArray(result.getData());
				mListData.clear();
				int size = array.length();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						BrandItem item = gson.fromJson(array.get(i).toString(),
								BrandItem.class);
						mListData.add(item);
					}
				}
				mHotBrandAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only an exactly empty string is rejected; a key of spaces such as " " still starts a search.
	 */
	private void checkAndStartSearch() {
		String key = mSearchEditText.getText().toString();
		if (key.equals("")) {
			DldqUtils.makeToastMsg(mContext, "请输入搜索内容").show();;
		} else {
			startSearch(key);
		}
	}

	private void startSearch(String key) {
		Intent i = new Intent(this, SearchResultActivity.class);
		i.putExtra("searchKey", key);
		i.putExtra("tag_name", mTagName);
		startActivity(i);
	}

	/**
	 * Reads the outer mListData directly, and item ids are simply positions.
	 */
	class HotBrandAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			ViewHolder viewHolder;
			// New rows are inflated and get a ViewHolder stored as their tag. Recycled rows reuse
			// the tag instead of calling findViewById again.
			if (contentView == null) {
				contentView = mLayoutInflater.inflate(R.layout.hot_brand_item,
						null);
				viewHolder = new ViewHolder();
				viewHolder.img = (ImageView) contentView
						.findViewById(R.id.hot_brand_item_img);
				contentView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) contentView.getTag();
			}

			BrandItem item = mListData.get(position);

			// The image is set on every bind because a recycled row may be showing a different
			// brand.
			ImageLoader.getInstance().displayImage(item.getIconUrl(),
					viewHolder.img);

			return contentView;
		}

	}

	class ViewHolder {
		ImageView img;
	}

	/**
	 * Gson fills brandTag and iconUrl from JSON keys of the same names.
	 */
	class BrandItem {
		private String brandTag;
		private String iconUrl;

		public String getBrandTag() {
			return brandTag;
		}

		public void setBrandTag(String brandTag) {
			this.brandTag = brandTag;
		}

		public String getIconUrl() {
			return iconUrl;
		}

		public void setIconUrl(String iconUrl) {
			this.iconUrl = iconUrl;
		}

	}
}
