/*
 * Keeps the tab labels and their underline bars in step with a two-page ViewPager. initPages gives
 * the pager an adapter over the given fragments and a listener that records each selected page in
 * mCurrentPage, then repaints the tabs through updateSelectedItem. The view fields must be
 * assigned before either method runs, and the list's order decides which fragment is page 0 and
 * which is page 1.
 */
package org.solsavia.miniu.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.solsavia.miniu.R;

/**
 * Two pages in a ViewPager, each with a tab label and a bar under it that mark the selected one.
 * Subclasses look up the views and hand their two fragments to initPages.
 */
public class TwoPageFragment extends Fragment {

	protected TextView mFirstPage;
	protected TextView mSecondPage;
	protected View mLeftView;
	protected View mRightView;
	protected ViewPager mViewPager;
	protected int mCurrentPage = 0;

	private ChildAdapter mChildAdapter;

	/**
	 * mViewPager must already be set. The list is held rather than copied, so its size is the page
	 * count the pager sees.
	 */
	protected void initPages(List<Fragment> fragments) {
		mChildAdapter = new ChildAdapter(getChildFragmentManager(), fragments);
		mViewPager.setAdapter(mChildAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int page) {
				// The page is stored before the repaint because updateSelectedItem reads
				// mCurrentPage, not the argument.
				mCurrentPage = page;
				updateSelectedItem();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	private class ChildAdapter extends FragmentPagerAdapter {

		private List<Fragment> fragments;

		public ChildAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(getChildFragmentManager());
			this.fragments = fragments;
		}

		public ChildAdapter(FragmentManager fm) {
			super(getChildFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			return this.fragments.get(position);
		}

		@Override
		public int getCount() {
			return this.fragments.size();
		}

	}

	/**
	 * Page 0 paints the first label black and the second gray, and shows only the left bar; page 1
	 * does the reverse. Any other page changes nothing.
	 */
	protected void updateSelectedItem() {
		switch (mCurrentPage) {
		case 0:
			mFirstPage.setTextColor(getResources().getColor(R.color.black));
			mSecondPage.setTextColor(getResources().getColor(
					R.color.btn_gray_pressed));
			mLeftView.setVisibility(View.VISIBLE);
			mRightView.setVisibility(View.INVISIBLE);
			break;
		case 1:
			mFirstPage.setTextColor(getResources().getColor(
					R.color.btn_gray_pressed));
			mSecondPage.setTextColor(getResources().getColor(R.color.black));
			mLeftView.setVisibility(View.INVISIBLE);
			mRightView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
}
