/*
 * Lists the push messages that JPushModelDao has stored for the logged-in user. While the screen
 * exists, each newly broadcast message with a type from 101 to 104 is added at the top. The
 * receiver is registered at the end of onCreate, after the list and adapter it uses exist, and it
 * is unregistered in onDestroy.
 */
package org.solsavia.miniu.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.solsavia.miniu.R;
import org.solsavia.miniu.adapter.CommentsLikeAdapter;
import org.solsavia.miniu.db.JPushModelDao;
import org.solsavia.miniu.model.JPushModel;

/**
 * The follow, comment and like messages stored for the current user, newest first; a message
 * pushed while the screen is shown goes on top.
 */
public class PushCommentLikActivity extends DldqActivity {

	private List<JPushModel> mModels;
	private CommentsLikeAdapter mAdapter;

	private BroadcastReceiver mNewMsgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JPushModel model = (JPushModel) intent.getSerializableExtra("push_content");
			// The type arrives as a string and is parsed to an int for the range test.
			int type = Integer.valueOf(model.getType());
			// 301 is announced the same way, but only 101–104 are listed here.
			if (type <= 104 && type > 100) {
				// Index 0 puts the new message above the stored ones, and the notify call redraws
				// the list without reading the database again.
				mModels.add(0, model);
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_comment_like_layout);
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.push_comment_like_title_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);

		// The stored messages are read only once, here, and later messages arrive only through the
		// receiver.
		mModels = new JPushModelDao(this).getJPushMessages(getLoginUser().getUserId());
		mAdapter = new CommentsLikeAdapter(this, mModels);
		((ListView) findViewById(R.id.push_comment_like_list)).setAdapter(mAdapter);
		registerReceiver(mNewMsgReceiver, new IntentFilter("org.solsavia.miniu.NEW_MSG_ACTION"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mNewMsgReceiver);
		super.onDestroy();
	}
}
