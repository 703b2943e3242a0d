/*
 * Shows user search results. Each row has an avatar, a badge for role type 3, a nickname, an area,
 * a signature and a follow button. Rows are recycled through a ViewHolder, so setAvatarClick and
 * setFollowClick attach fresh listeners on every bind that capture that bind's User and position.
 * Tapping the avatar opens PersonInfoDetailActivity with the user id. Tapping follow calls
 * startFollow, which sends a follow or unfollow request, flips the row's status, adjusts the
 * logged-in user's follow count and refreshes the list.
 */
package org.solsavia.miniu.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.solsavia.miniu.R;
import org.solsavia.miniu.main.MiniuApplication;
import org.solsavia.miniu.main.PersonInfoDetailActivity;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.util.RequestUtil;

public class SearchUserAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	private List<User> mUsersData;
	private Context mContext;
	private Drawable mFollowDrawable;
	private Drawable mFollowedDrawable;
	private String mCurrentUserId;

	public SearchUserAdapter(Context context, List<User> users) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mUsersData = users;
		
		mFollowDrawable = context.getResources().getDrawable(
				R.drawable.bt_add_label);
		mFollowedDrawable = context.getResources().getDrawable(
				R.drawable.btn_followed_bg);
		// Captured once at construction, so a logged-in user must exist then. Each row is compared
		// against it to hide the button on the user's own row.
		mCurrentUserId = MiniuApplication.getInstance().getLoginUser().getUserId();
	}

	@Override
	public int getCount() {
		return mUsersData.size();
	}

	@Override
	public Object getItem(int position) {

		return mUsersData.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.search_user_item,
					null);

			viewHolder.avatar = (ImageView) convertView
					.findViewById(R.id.search_item_avatar);
			viewHolder.vUser = (ImageView) convertView
					.findViewById(R.id.search_item_authenticate);
			viewHolder.nickName = (TextView) convertView
					.findViewById(R.id.search_item_nickName);
			viewHolder.area = (TextView) convertView
					.findViewById(R.id.search_item_area);
			viewHolder.description = (TextView) convertView
					.findViewById(R.id.search_item_description);
			viewHolder.follow = (Button) convertView
					.findViewById(R.id.search_item_follow);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final User user = mUsersData.get(position);
		// Role type 3 shows the vUser image; every other value hides it with GONE. The hide must
		// be explicit because the row may be recycled from one that showed it.
		if (user.getRoleType() == 3) {
			viewHolder.vUser.setVisibility(View.VISIBLE);
		} else {
			viewHolder.vUser.setVisibility(View.GONE);
		}
		setAvatarClick(viewHolder.avatar, user);
		viewHolder.nickName.setText(user.getNickName());
		// Area and signature go into the hint, so they appear only while the view has no text, in
		// the hint color.
		viewHolder.area.setHint(user.getArea());
		viewHolder.description.setHint(user.getSignature());
		setFollowClick(viewHolder.follow, user, position);
		return convertView;
	}

	static class ViewHolder {
		ImageView avatar;
		ImageView vUser;
		TextView nickName;
		TextView area;
		TextView description;
		Button follow;
	}

	/**
	 * 点击头像进入个人详情页面
	 * 
	 * @param avatar
	 */
	private void setAvatarClick(ImageView avatar, final User user) {
		ImageLoader.getInstance().displayImage(
				user.getAvatar() + "!75", avatar);
		// Replaces the listener from the row's previous use, so the tap opens the final user
		// captured in this bind.
		avatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						PersonInfoDetailActivity.class);
				intent.putExtra("userId", user.getUserId());
				mContext.startActivity(intent);
			}
		});
	}

	/**
	 * 设置关注按钮
	 * 
	 * @param follow
	 * @param user
	 */
	private void setFollowClick(Button follow, final User user,
			final int position) {
		String followUserId = user.getUserId();
		// Throws if followUserId is null. On the user's own row the button is hidden and no
		// listener is set. Otherwise follow status 0 shows the follow label and background, and
		// any other value shows the followed ones.
		if (followUserId.equals(mCurrentUserId)) {
			follow.setVisibility(View.GONE);
		} else {
			follow.setVisibility(View.VISIBLE);
			int state = user.getFollowStatus();
			if (state == 0) {
				follow.setText(R.string.follow_str);
				follow.setBackground(mFollowDrawable);
			} else {
				follow.setText(R.string.has_followed_str);
				follow.setBackground(mFollowedDrawable);
			}
			follow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startFollow(user, position);
				}
			});
		}
	}

	/**
	 * 对用户发布关注或取消关注
	 * 
	 * @param user
	 * @param position
	 */
	private void startFollow(User user, int position) {
		// Only status 1 counts as followed and leads to user.follow.cancel; any other status, for
		// example 0 or 2, sends user.follow.add.
		boolean hasFollowed = false;
		if (user.getFollowStatus() == 1) { // 已关注，这时应该取消关注
			hasFollowed = true;
		}

		RequestParams params = RequestUtil.getParams();
		params.put("userId", MiniuApplication.getInstance().getLoginUser()
				.getUserId());
		params.put("followUserId", user.getUserId());
		params.put("method",
				hasFollowed ? "user.follow.cancel" : "user.follow.add");

		// The row's status and the user's count below change right away, without waiting for a
		// reply to this request.
		RequestUtil.requestResultGet(params, null);
		// Writes 0 after a cancel and 1 after an add, so a second tap reverses the first.
		// notifyDataSetChanged then re-binds the rows so the button shows its new label.
		mUsersData.get(position).setFollowStatus(hasFollowed ? 0 : 1);
		updateCurrentUserInfo(hasFollowed);
		notifyDataSetChanged();
	}

	/**
	 * 更新当前用户信息
	 * 
	 * @param hasFollowed
	 */
	private void updateCurrentUserInfo(boolean hasFollowed) {
		// Integer.valueOf throws NumberFormatException if the stored count is null or not numeric.
		// The count is kept as a string: "5" becomes "4" after a cancel and "6" after a follow.
		int followCount = Integer.valueOf(MiniuApplication.getInstance()
				.getLoginUser().getFollowCount());
		if (hasFollowed) {// 已关注，取消关注
			MiniuApplication.getInstance().getLoginUser()
					.setFollowCount(String.valueOf(--followCount));
		} else {
			MiniuApplication.getInstance().getLoginUser()
					.setFollowCount(String.valueOf(++followCount));
		}
	}
}
