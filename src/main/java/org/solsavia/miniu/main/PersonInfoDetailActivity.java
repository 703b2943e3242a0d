/*
 * Shows another user's profile. onCreate takes the "userId" extra, and loadUser asks
 * "user.baseInfo" for it by GET. On success showUser fills the avatar, nickname, area, signature
 * and follow and fan counts from the parsed User; otherwise the server's message is shown as a
 * toast.
 */
package org.solsavia.miniu.main;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;

/**
 * Another user's profile, loaded with user.baseInfo for the "userId" extra.
 */
public class PersonInfoDetailActivity extends DldqActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_info_detail_layout);
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.person_detail_title_str);
		// The id comes from the intent rather than the logged-in user, so any user's profile can
		// be shown here.
		loadUser(getIntent().getStringExtra("userId"));
	}

	private void loadUser(String userId) {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", userId);
		params.put("method", "user.baseInfo");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String data) {
				Result result = DldqUtils.parseResult(mContext, data);
				if (result.isSuccess()) {
					// Result.getData is a JSON string that Gson maps onto User.
					showUser(new Gson().fromJson(result.getData(), User.class));
				} else {
					DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
				}
			}
		});
	}

	private void showUser(User user) {
		// The avatar URL gets "!75" appended, as on the order detail screen, whereas
		// PersonalInfoActivity loads its avatar URL unchanged.
		ImageLoader.getInstance().displayImage(user.getAvatar() + "!75",
				(ImageView) findViewById(R.id.person_detail_avatar));
		((TextView) findViewById(R.id.person_detail_nickname)).setText(user.getNickName());
		((TextView) findViewById(R.id.person_detail_area)).setText(user.getArea());
		((TextView) findViewById(R.id.person_detail_signature)).setText(user.getSignature());
		((TextView) findViewById(R.id.person_detail_counts)).setText(
				getString(R.string.person_detail_counts_str, user.getFollowCount(), user.getFansCount()));
	}
}
