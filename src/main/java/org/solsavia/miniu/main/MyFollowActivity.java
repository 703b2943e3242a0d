package org.solsavia.miniu.main;

import android.content.Intent;
import android.os.Bundle;

import org.solsavia.miniu.R;
import org.solsavia.miniu.adapter.SearchUserAdapter;
import org.solsavia.miniu.model.User;

/**
 * 我的关注: the users I follow (user.follow.list), with follow and unfollow buttons; MyFansActivity
 * lists who follows me the same way.
 */
public class MyFollowActivity extends PagedListActivity<User> {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initProfileList(getTitleRes(), User.class, new SearchUserAdapter(mContext, mData));
	}

	protected int getTitleRes() {
		return R.string.my_follow_title_str;
	}

	@Override
	protected String getMethod() {
		return "user.follow.list";
	}

	@Override
	protected void onRowClick(User user) {
		Intent intent = new Intent(mContext, PersonInfoDetailActivity.class);
		intent.putExtra("userId", user.getUserId());
		startActivity(intent);
	}
}
