/*
 * Lists the logged-in user's own goods, which the paging base class fetches with "user.goods.list"
 * into mData. The ReleaseAdapter is given that same mData, and tapping a row opens
 * CommentsActivity for the goods in that row.
 */
package org.solsavia.miniu.main;

import android.content.Intent;
import android.os.Bundle;

import org.solsavia.miniu.R;
import org.solsavia.miniu.adapter.ReleaseAdapter;
import org.solsavia.miniu.model.ProductItem;

/**
 * 我的发布: my goods (user.goods.list), newest first, grouped by day; a row opens its comments.
 */
public class MyReleaseActivity extends PagedListActivity<ProductItem> {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ReleaseAdapter adapter = new ReleaseAdapter(mContext);
		adapter.setProducts(mData);
		// This call sets the layout and starts the first refresh, so the adapter must be built and
		// given mData before it runs.
		initProfileList(R.string.my_release_title_str, ProductItem.class, adapter);
	}

	@Override
	protected String getMethod() {
		return "user.goods.list";
	}

	@Override
	protected void onRowClick(ProductItem item) {
		Intent intent = new Intent(mContext, CommentsActivity.class);
		intent.putExtra("goodsCount", item.getGoodsImagesCount());
		// The goods id is turned into a String by appending "" to it, while the image count keeps
		// whatever type getGoodsImagesCount returns.
		intent.putExtra("goodsId", item.getGoodsId() + "");
		startActivity(intent);
	}
}
