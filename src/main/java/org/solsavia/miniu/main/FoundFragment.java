/*
 * Two-tab page built on TwoPageFragment: BuyerFragment is the first page and StrollFragment the
 * second in a ViewPager, plus a search entry that opens MiniuSearchActivity. Views are looked up
 * in onActivityCreated, after onCreateView has returned the root, so getView() is available. A tab
 * click moves the pager only when the other tab is current, then calls updateSelectedItem.
 * StatService is told of each pause and resume of this fragment.
 */
package org.solsavia.miniu.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.List;

import org.solsavia.miniu.R;

public class FoundFragment extends TwoPageFragment implements View.OnClickListener {

	private Context mContext;
	private BuyerFragment mBuyerFragment;
	private StrollFragment mStrollFragment;

	private View mSearchView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dldq_found_main_layout,
				container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Kept for starting the search activity from onClick.
		mContext = getActivity();
		initViews(getView());
	}

	private void initViews(View view) {
		mSearchView = view.findViewById(R.id.search_edit);
		mSearchView.setOnClickListener(this);
		mFirstPage = (TextView) view.findViewById(R.id.found_first_page);
		mFirstPage.setOnClickListener(this);
		mSecondPage = (TextView) view.findViewById(R.id.found_second_page);
		mSecondPage.setOnClickListener(this);
		mLeftView = view.findViewById(R.id.found_first_page_bar);
		mRightView = view.findViewById(R.id.found_second_page_bar);
		mViewPager = (ViewPager) view.findViewById(R.id.found_view_pager);

		// List order sets page indices: BuyerFragment is 0 and StrollFragment is 1, matching the
		// setCurrentItem calls in onClick.
		List<Fragment> fragments = new ArrayList<Fragment>();
		mBuyerFragment = new BuyerFragment();
		mStrollFragment = new StrollFragment();
		fragments.add(mBuyerFragment);
		fragments.add(mStrollFragment);
		initPages(fragments);
	}

	@Override
	public void onClick(View v) {
		if (mFirstPage == v) {
			// Clicking the tab that is already selected does nothing.
			if (mCurrentPage == 1) {
				mViewPager.setCurrentItem(0);
				updateSelectedItem();
			}
		} else if (mSecondPage == v) {
			if (mCurrentPage == 0) {
				mViewPager.setCurrentItem(1);
				updateSelectedItem();
			}
		} else if (mSearchView == v) {
			mContext.startActivity(new Intent(mContext, MiniuSearchActivity.class));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
