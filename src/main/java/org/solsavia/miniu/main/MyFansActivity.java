package org.solsavia.miniu.main;

import org.solsavia.miniu.R;

/**
 * 我的粉丝: the users who follow me (user.fans.list).
 */
public class MyFansActivity extends MyFollowActivity {

	@Override
	protected int getTitleRes() {
		return R.string.my_fans_title_str;
	}

	@Override
	protected String getMethod() {
		return "user.fans.list";
	}
}
