/*
 * Lists the goods the user collected, which the base class pages from "user.collect.list" into
 * mData. The WishesAdapter is given mData when it is created, and a tap opens
 * ProductDetailActivity for the goods in that row.
 */
package org.solsavia.miniu.main;

import android.content.Intent;
import android.os.Bundle;

import org.solsavia.miniu.R;
import org.solsavia.miniu.adapter.WishesAdapter;
import org.solsavia.miniu.model.Wishes;

/**
 * 我的心愿单: the goods I added to my wishes (user.collect.list); a row opens the goods.
 */
public class MyWishesActivity extends PagedListActivity<Wishes> {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initProfileList(R.string.my_wishes_title_str, Wishes.class, new WishesAdapter(mContext, mData));
	}

	@Override
	protected String getMethod() {
		return "user.collect.list";
	}

	@Override
	protected void onRowClick(Wishes item) {
		Intent intent = new Intent(mContext, ProductDetailActivity.class);
		// These are the same extras under the same keys that MyReleaseActivity sends, and the
		// goods id is likewise made a String by appending "".
		intent.putExtra("goodsCount", item.getGoodsImagesCount());
		intent.putExtra("goodsId", item.getGoodsId() + "");
		startActivity(intent);
	}
}
