/*
 * Lets the logged-in user score another user for one order. The rated user's id and the order
 * number come from the "star_user_id" and "order_number" extras. On start, the rated user's basic
 * profile is fetched with a "user.baseInfo" POST and shown. Confirm sends an "order.markscore"
 * POST with the rating and comment. Confirm gets its click listener only after the profile has
 * loaded successfully, while cancel closes the screen at any time.
 */
package org.solsavia.miniu.main;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;

public class DldqPointActivity extends DldqActivity {
	private ImageView mAvatar;
	private View mVUserTag;
	private TextView mNickName;
	private RatingBar mRatingBar;
	private EditText mPointContent;
	private View mConfirmBtn;
	private View mCancelBtn;
	private String mUserId;
	private String mOrderNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.star_point_layout);
		initViews();
	}

	private void initViews() {
		mContext = this;
		mUserId = getIntent().getStringExtra("star_user_id");
		mOrderNo = getIntent().getStringExtra("order_number");
		mAvatar = (ImageView) findViewById(R.id.star_point_avatar);
		mVUserTag = findViewById(R.id.star_point_authenticate);
		mNickName = (TextView) findViewById(R.id.star_point_nickname);
		mRatingBar = (RatingBar) findViewById(R.id.star_point_ratingbar);
		mPointContent = (EditText) findViewById(R.id.star_point_content);
		mConfirmBtn = findViewById(R.id.star_point_btn);
		mCancelBtn = findViewById(R.id.star_cancel_btn);
		// Only cancel is wired here; confirm is wired in initUserInfo, so a failed profile load
		// leaves the screen with no way to submit.
		mCancelBtn.setOnClickListener(this);
		getRatedUserInfo();
	}

	private void getRatedUserInfo() {
		// A new dialog is created on each call and replaces the field, and the callback dismisses
		// whatever dialog the field holds when the response arrives.
		mProgressDialog = DldqUtils.getDialog(this, getString(R.string.gain_userinfo_str));
		mProgressDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", mUserId);
		params.put("method", "user.baseInfo");
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (data != null) {
					Result result = DldqUtils.parseResult(mContext, data);
					if (result.isSuccess()) {
						Gson gson = new Gson();
						// The result's data is read as User JSON; initUserInfo does nothing when
						// the user is null.
						User user = gson.fromJson(result.getData(), User.class);
						initUserInfo(user);
					} else {
						DldqUtils.makeToastMsg(DldqPointActivity.this, result.getMessage()).show();
					}
				}
			}
		});
	}

	private void initUserInfo(User user) {
		if (user != null) {
			ImageLoader.getInstance().displayImage(user.getAvatar() + "!75", mAvatar);
			// Only role type 3 makes the tag visible; for other roles the tag keeps the visibility
			// set by the layout.
			if (user.getRoleType() == 3) {
				mVUserTag.setVisibility(View.VISIBLE);
			}
			mNickName.setText(user.getNickName());
			// Wiring confirm here ties submission to having shown the rated user's profile.
			mConfirmBtn.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mCancelBtn) {
			finish();
		} else if (v == mConfirmBtn) {
			sendPoint();
		}
	}

	private void sendPoint() {
		mProgressDialog = DldqUtils.getDialog(this, getString(R.string.suggestion_sending_str));
		mProgressDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("fromUserId", getLoginUser().getUserId());
		params.put("toUserId", mUserId);
		// Sends the bar's integer progress from getProgress, not its float rating.
		params.put("score", String.valueOf(mRatingBar.getProgress()));
		params.put("content", mPointContent.getText().toString());
		params.put("orderNo", mOrderNo);
		params.put("method", "order.markscore");
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (data != null) {
					Result result = DldqUtils.parseResult(mContext, data);
					// The server message is toasted on both success and failure; only success
					// closes the screen.
					DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
					if (result.isSuccess()) {
						finish();
					}
				}
			}
		});
	}
}
