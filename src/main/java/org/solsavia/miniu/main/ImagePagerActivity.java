/*
 * Shows the given image URLs in a ViewPager, one ImageView per page filled by ImageLoader, and
 * keeps the title at the current page and the count as pages change.
 */
package org.solsavia.miniu.main;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.solsavia.miniu.R;

/**
 * Pages through the "image_urls" extra, starting at "image_index"; the title shows the page.
 */
public class ImagePagerActivity extends DldqActivity {

	private String[] mUrls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_pager_layout);
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mUrls = getIntent().getStringArrayExtra("image_urls");
		ViewPager pager = (ViewPager) findViewById(R.id.image_pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mUrls.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the ImageView itself as the page key, so an identity
				// check is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(mContext);
				ImageLoader.getInstance().displayImage(mUrls[position], image);
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Pages are removed when the pager drops them and rebuilt, with a fresh image
				// load, when they come back.
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
		// Clamps the start index into 0 to length-1: with 3 URLs, 5 becomes 2 and -1 becomes 0.
		int index = Math.max(0, Math.min(getIntent().getIntExtra("image_index", 0), mUrls.length - 1));
		pager.setCurrentItem(index);
		// setCurrentItem(0) on a fresh pager does not change the page, so no onPageSelected
		// arrives; this call sets the title in that case.
		showPage(index);
	}

	private void showPage(int position) {
		// Positions are 0-based, so the first page shows as 1 of the count.
		mTitle.setText(getString(R.string.image_pager_title_str, position + 1, mUrls.length));
	}
}
