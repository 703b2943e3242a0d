/*
 * Feeds a list of comments and replies: each row shows the author's avatar, a badge for role type
 * 3, nickname, creation time and content. Tapping the avatar opens the author's
 * PersonInfoDetailActivity. A comment whose status is 1 shows its content as plain text. Any other
 * status is shown as a reply line made of a prefix from resources, the target's nickname and the
 * content, where the nickname part is a clickable span that opens the target's profile. Rows are
 * recycled through a ViewHolder kept as the view's tag.
 */
package org.solsavia.miniu.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.solsavia.miniu.R;
import org.solsavia.miniu.main.PersonInfoDetailActivity;
import org.solsavia.miniu.model.Comments;
import org.solsavia.miniu.util.DldqUtils;

/**
 * 评论、回复adapter
 */
public class CommentsAdapter extends BaseAdapter
{
	private Context mContext;
	private List<Comments> mCommentsData;
	private LayoutInflater mInflater;
	/**
	 * Reply prefix loaded once from resources; getReplyString exposes the same string to callers.
	 */
	private String mReplyString;

	public CommentsAdapter(Context context, List<Comments> commentsData)
	{
		mContext = context;
		mReplyString = context.getResources().getString(R.string.comment_reply_str);
		mInflater = LayoutInflater.from(context);
		mCommentsData = commentsData;
	}
	
	public String getReplyString()
	{
		return mReplyString;
	}

	@Override
	public int getCount()
	{
		return mCommentsData.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mCommentsData.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;
		
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.comments_item, null);
			
			viewHolder = new ViewHolder();
			viewHolder.avatar = (ImageView) convertView.findViewById(R.id.comments_item_avatar);
			viewHolder.authenticate = (ImageView) convertView.findViewById(R.id.comments_item_authenticate);
			viewHolder.nickName = (TextView) convertView.findViewById(R.id.comments_item_nickname);
			viewHolder.time = (TextView) convertView.findViewById(R.id.comments_item_time);
			viewHolder.conetent = (TextView) convertView.findViewById(R.id.comments_item_content);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Comments comments = mCommentsData.get(position);
		setClickAvatar(viewHolder.avatar, comments);
		// Role type 3 shows the badge; any other value hides it with GONE.
		viewHolder.authenticate.setVisibility(comments.getFromUserRoleType() == 3 ? View.VISIBLE : View.GONE);
		viewHolder.nickName.setText(comments.getFromUserNickName());
		// The creation time is formatted with a month-day and hour-minute pattern and set as a
		// hint.
		viewHolder.time.setHint(DldqUtils.timeStampToString(comments.getCreateTime(), "MM月dd日  HH:mm"));
		displayContent(viewHolder.conetent, comments);
		return convertView;
	}
	
	private void setClickAvatar(ImageView avatar, final Comments comment)
	{
		ImageLoader.getInstance().displayImage(comment.getFromUserAvatar(), avatar);
		avatar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent i = new Intent(mContext, PersonInfoDetailActivity.class);
				// The author id is concatenated with an empty string so the extra is a String.
				i.putExtra("userId", comment.getFromUserId() + "");
				mContext.startActivity(i);
			}
		});
	}
	
	private void displayContent(TextView tv, final Comments comment)
	{
		if (comment.getStatus() == 1)
		{
			tv.setText(comment.getContent());
		} else {
			// Text is cleared first because the span is added with append, which would otherwise
			// add to the text a reused row already holds.
			tv.setText(null);
			String toNickName = comment.getToUserNickName();
			
			int nickNameLength = toNickName.length();
			int replyLength = mReplyString.length();
			String text = mReplyString + toNickName + ": " + comment.getContent();
			
			// The clickable span ends right after the target nickname, so the ": " and the content
			// that follow are not clickable; for example, a prefix of length 2 and a nickname of
			// length 3 give an end index of 5, where the ':' starts.
			SpannableString ss = new SpannableString(text);
			ss.setSpan(new ClickableSpan()
			{
				@Override
				public void updateDrawState(TextPaint ds)
				{
					super.updateDrawState(ds);
					// The span is drawn in the reply color and without the underline a clickable
					// span normally has.
					ds.setColor(mContext.getResources().getColor(R.color.reply_text_color));
					ds.setUnderlineText(false);
				}
				
				@Override
				public void onClick(View widget)
				{
					Intent i = new Intent(mContext, PersonInfoDetailActivity.class);
					i.putExtra("userId", comment.getToUserId() + "");
					mContext.startActivity(i);
				}

			}, replyLength - 1, replyLength + nickNameLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Tapping the span shows no highlight.
			tv.setHighlightColor(Color.TRANSPARENT);
			tv.append(ss);
			// A ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Caches the avatar, badge, nickname, time and content views of one inflated row.
	 */
	class ViewHolder
	{
		ImageView avatar;
		ImageView authenticate;
		TextView nickName;
		TextView time;
		TextView conetent;
	}
}
