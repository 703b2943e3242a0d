/*
 * Feeds a list of notifications built from JPushModel entries: each row shows the sender's avatar
 * and nickname, a marker for the event type, optional content, a goods image and a formatted time.
 * The numeric type chooses which marker, content and goods image are visible. Tapping the avatar
 * opens the sender's PersonInfoDetailActivity. Tapping the goods image opens CommentsActivity for
 * that goods item. Rows are recycled through a ViewHolder kept as the view's tag.
 */
package org.solsavia.miniu.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.solsavia.miniu.R;
import org.solsavia.miniu.main.CommentsActivity;
import org.solsavia.miniu.main.PersonInfoDetailActivity;
import org.solsavia.miniu.model.JPushModel;
import org.solsavia.miniu.util.DldqUtils;

/**
 * 评论、喜欢   adapter
 */
public class CommentsLikeAdapter extends BaseAdapter
{
	private List<JPushModel> modelDatas;
	private Context mContext;
	private LayoutInflater mInflater;

	public CommentsLikeAdapter(Context context, List<JPushModel> modelDatas)
	{
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.modelDatas = modelDatas;
	}
	@Override
	public int getCount()
	{
		return modelDatas.size();
	}

	@Override
	public Object getItem(int position)
	{
		return modelDatas.get(position);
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
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.comment_like_item, null);
			
			viewHolder.avatar = (ImageView) convertView.findViewById(R.id.comment_like_avatar);
			viewHolder.nickname = (TextView) convertView.findViewById(R.id.comment_like_nickname);
			viewHolder.follow = (TextView) convertView.findViewById(R.id.comment_like_follow);
			viewHolder.like = (TextView) convertView.findViewById(R.id.comment_like_like);
			viewHolder.comment = (TextView) convertView.findViewById(R.id.comment_like_comment);
			viewHolder.time = (TextView) convertView.findViewById(R.id.comment_like_time);
			viewHolder.content = (TextView) convertView.findViewById(R.id.comment_like_content);
			viewHolder.goodImage = (ImageView) convertView.findViewById(R.id.comment_like_goodsimg);
			
			convertView.setTag(viewHolder);
		} else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		final JPushModel model = modelDatas.get(position);
		setAvatarClick(viewHolder.avatar, model);
		viewHolder.nickname.setText(model.getNickName());
		
		// 101: follow, 102: comment, 103/104: like
		switch (Integer.valueOf(model.getType()))
		{
			case 101:
				viewHolder.follow.setVisibility(View.VISIBLE);
				viewHolder.like.setVisibility(View.GONE);
				viewHolder.comment.setVisibility(View.GONE);
				// INVISIBLE, unlike GONE, still reserves the content view's space in the layout.
				viewHolder.content.setVisibility(View.INVISIBLE);
				viewHolder.goodImage.setVisibility(View.GONE);
			break;
			
			case 102:
				viewHolder.follow.setVisibility(View.GONE);
				viewHolder.like.setVisibility(View.GONE);
				viewHolder.comment.setVisibility(View.VISIBLE);
				viewHolder.content.setVisibility(View.VISIBLE);
				// The comment text is shown as the content view's hint.
				viewHolder.content.setHint(model.getContent());
				viewHolder.goodImage.setVisibility(View.VISIBLE);
				setGoodsImageClick(viewHolder.goodImage, model);
			break;
			
			case 103:
			// Types 103 and 104 share one layout: the like marker and the goods image, with the
			// content space kept blank.
			case 104:
				viewHolder.follow.setVisibility(View.GONE);
				viewHolder.like.setVisibility(View.VISIBLE);
				viewHolder.comment.setVisibility(View.GONE);
				viewHolder.content.setVisibility(View.INVISIBLE);
				viewHolder.goodImage.setVisibility(View.VISIBLE);
				setGoodsImageClick(viewHolder.goodImage, model);
			break;
		}
		// The timestamp is turned into display text by DldqUtils.getTimeFormat, which needs the
		// context.
		viewHolder.time.setHint(DldqUtils.getTimeFormat(mContext, model.getTimeStamp()));
		return convertView;
	}
	
	/**
	 * Loads the sender's avatar with "!75" appended to its URL and rebinds its click to open the
	 * sender's profile by user id. Rebinding on each bind keeps a reused row from opening the
	 * previous sender.
	 */
	private void setAvatarClick(ImageView avatar, final JPushModel model)
	{
		ImageLoader.getInstance().displayImage(model.getAvatar() + "!75", avatar);
		avatar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent i = new Intent(mContext, PersonInfoDetailActivity.class);
				i.putExtra("userId", model.getFromUserId());
				mContext.startActivity(i);
			}
		});
	}
	
	/**
	 * Loads the goods image with "!75" appended and rebinds its click to open CommentsActivity
	 * with the goods id and image count. The count string is parsed only when the image is tapped,
	 * so a non-numeric value fails at that moment rather than during binding.
	 */
	private void setGoodsImageClick(ImageView goodsImage, final JPushModel model)
	{
		ImageLoader.getInstance().displayImage(model.getGoodsImg() + "!75", goodsImage);
		goodsImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent i = new Intent(mContext, CommentsActivity.class);
				i.putExtra("goodsId", model.getGoodsId());
				i.putExtra("goodsCount", Integer.valueOf(model.getGoodsImgNum()));
				mContext.startActivity(i);
			}
		});
	}

	/**
	 * Caches one inflated row's avatar, nickname, type markers, goods image, content and time
	 * views.
	 */
	class ViewHolder {
		ImageView avatar;
		TextView nickname;
		TextView follow;
		TextView like;
		TextView comment;
		ImageView goodImage; 
		TextView content;
		TextView time;
	}
}
