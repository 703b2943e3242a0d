/*
 * Builds the main two-tab pager once the Activity exists: FoundFragment and MeMainFragment are
 * handed to initPages in that order. A third label launches HDPageActivity with the index URL
 * instead of switching pages. While the fragment lives, it listens for the update-user-info
 * broadcast and forwards it to the second page.
 */
package org.solsavia.miniu.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.solsavia.miniu.R;
import org.solsavia.miniu.util.RequestUtil;

/**
 * The main screen's content: FoundFragment at position 0 and MeMainFragment at position 1,
 * switched by tapping the tab labels or swiping; the third label opens the index page.
 */
public class IndexFragment extends TwoPageFragment implements View.OnClickListener {

	private FoundFragment mFoundFragment;
	private MeMainFragment mMeMainFragment;

	private TextView mThirdPage;

	private UpdateUserInfoReceiver mUpdateUserInfoReceiver;

	public IndexFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.index_fragment_layout,
				container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews(getView());
		// Registered on the Activity here and removed in onDestroy, so the receiver lives as long
		// as this fragment.
		mUpdateUserInfoReceiver = new UpdateUserInfoReceiver();
		getActivity().registerReceiver(mUpdateUserInfoReceiver,
				new IntentFilter("org.solsavia.miniu.UPDATE_USERINFO_ACTION"));
	}

	private void initViews(View view) {
		mFirstPage = (TextView) view.findViewById(R.id.index_first_page);
		mFirstPage.setOnClickListener(this);
		mSecondPage = (TextView) view.findViewById(R.id.index_second_page);
		mSecondPage.setOnClickListener(this);
		mThirdPage = (TextView) view.findViewById(R.id.index_third_page);
		mThirdPage.setOnClickListener(this);
		mLeftView = view.findViewById(R.id.index_first_page_bar);
		mRightView = view.findViewById(R.id.index_second_page_bar);
		mViewPager = (ViewPager) view.findViewById(R.id.index_view_pager);

		// The list order sets the pager positions that onClick relies on: 0 for FoundFragment, 1
		// for MeMainFragment.
		List<Fragment> fragments = new ArrayList<Fragment>();
		mFoundFragment = new FoundFragment();
		mMeMainFragment = new MeMainFragment();
		fragments.add(mFoundFragment);
		fragments.add(mMeMainFragment);

		initPages(fragments);
		updateSelectedItem();
	}

	@Override
	public void onClick(View v) {
		if (mFirstPage == v) {
			// Tapping the label of the page already shown does nothing; setCurrentItem is called
			// only for the other page.
			if (mCurrentPage == 1) {
				mViewPager.setCurrentItem(0);
			}
		} else if (mSecondPage == v) {
			if (mCurrentPage == 0) {
				mViewPager.setCurrentItem(1);
			}
		} else if (mThirdPage == v) {
			// Opens a separate Activity, leaving the pager and its current tab as they were.
			startActivity(new Intent(getActivity(), HDPageActivity.class).putExtra("url", RequestUtil.MINIU_INDEX_URL));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The fragment is still attached to its Activity during onDestroy, so the receiver
		// registered there can be removed here.
		getActivity().unregisterReceiver(mUpdateUserInfoReceiver);
	}

	/**
	 * 推送要求刷新用户信息时，刷新“我”的页面
	 */
	class UpdateUserInfoReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Before its view exists the page has nothing to refresh, and its own onResume
			// loads the user anyway.
			if (mMeMainFragment.isResumed()) {
				mMeMainFragment.updateUserInfo();
			}
		}
	}
}
