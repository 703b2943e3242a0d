/*
 * Feeds the home list of buyer channels: each row has a channel header and up to three user slots
 * with avatar, nickname and a badge. Rows are recycled through a ViewHolder stored as the view's
 * tag, and every bind resets listeners and visibility so nothing leaks from the item a reused row
 * showed before. Tapping the header opens MoreBuyersActivity with the channel's name and id as
 * extras. Tapping an avatar opens PersonInfoDetailActivity with that user's id, and a role type of
 * 3 shows the badge next to the avatar.
 */
package org.solsavia.miniu.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.solsavia.miniu.R;
import org.solsavia.miniu.main.MoreBuyersActivity;
import org.solsavia.miniu.main.PersonInfoDetailActivity;
import org.solsavia.miniu.model.Buyer;
import org.solsavia.miniu.model.User;

/**
 * 首页买家秀
 */
public class BuyerAdapter extends BaseAdapter
{
	private Context mContext;
	private List<Buyer> mBuyersData;
	private LayoutInflater mInflater;
	private Resources mResources;

	public BuyerAdapter(Context context, List<Buyer> buyersData)
	{
		mContext = context;
		mResources = mContext.getResources();
		mInflater = LayoutInflater.from(context);
		mBuyersData = buyersData;
	}

	@Override
	public int getCount()
	{
		return mBuyersData.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mBuyersData.get(position);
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
			convertView = mInflater.inflate(R.layout.buyer_item, null);
			viewHolder.areaView = convertView.findViewById(R.id.buyer_header);
			viewHolder.area = (TextView) convertView.findViewById(R.id.buyer_area);
			viewHolder.firstAvatar = (ImageView) convertView.findViewById(R.id.buyer_avatar_first);
			viewHolder.firstVTag = (ImageView) convertView.findViewById(R.id.buyer_avatar_first_authenticate);
			viewHolder.firstNickName = (TextView) convertView.findViewById(R.id.buyer_nickname_first);
			viewHolder.secondView = convertView.findViewById(R.id.buyer_second_view);
			viewHolder.secondAvatar = (ImageView) convertView.findViewById(R.id.buyer_avatar_second);
			viewHolder.secondVTag = (ImageView) convertView.findViewById(R.id.buyer_avatar_second_authenticate);
			viewHolder.secondNickName = (TextView) convertView.findViewById(R.id.buyer_nickname_second);
			viewHolder.thirdView = convertView.findViewById(R.id.buyer_third_view);
			viewHolder.thirdAvatar = (ImageView) convertView.findViewById(R.id.buyer_avatar_third);
			viewHolder.thirdVTag = (ImageView) convertView.findViewById(R.id.buyer_avatar_third_authenticate);
			viewHolder.thirdNickName = (TextView) convertView.findViewById(R.id.buyer_nickname_third);
			
			convertView.setTag(viewHolder);
		} else 
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		final Buyer buyer = mBuyersData.get(position);
		// The listener is replaced on every bind because it captures this position's buyer; a
		// recycled row that kept an old listener would open the wrong channel.
		viewHolder.areaView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(mContext, MoreBuyersActivity.class);
				i.putExtra("areaTag", buyer.getChannelName());
				// The channel id is concatenated with an empty string so it is put as a String
				// extra.
				i.putExtra("channel_id", buyer.getChannelId() + "");
				mContext.startActivity(i);
			}
		});
		// The channel name is set as the header's hint, not its text.
		viewHolder.area.setHint(buyer.getChannelName());
		
		final List<User> userList = buyer.getUserList();
		// At most three users are shown, and any after the third are ignored. Slots two and three
		// are hidden when there are fewer users; with no users the first slot is emptied too.
		int buyerSize = userList.size();
		
		if (buyerSize != 0)
		{
			
			fillData(userList.get(0), viewHolder.firstAvatar, viewHolder.firstNickName);
			// Role type 3 shows the badge; every other value hides it with GONE.
			viewHolder.firstVTag.setVisibility(userList.get(0).getRoleType() == 3 ? View.VISIBLE : View.GONE);
			// Every branch sets the visibility of both later slots explicitly, because a reused
			// row may still show slots from an earlier buyer; for example, two users show slot two
			// and hide slot three.
			if (buyerSize == 1)
			{
				viewHolder.secondView.setVisibility(View.GONE);
				viewHolder.thirdView.setVisibility(View.GONE);
			} else if (buyerSize == 2)
			{
				viewHolder.secondView.setVisibility(View.VISIBLE);
				
				User user = userList.get(1);
				fillData(user, viewHolder.secondAvatar, viewHolder.secondNickName);
				viewHolder.secondVTag.setVisibility(user.getRoleType() == 3 ? View.VISIBLE : View.GONE);
				
				viewHolder.thirdView.setVisibility(View.GONE);
			} else 
			{
				User user1 = userList.get(1);
				User user2 = userList.get(2);
				
				viewHolder.secondView.setVisibility(View.VISIBLE);
				fillData(user1, viewHolder.secondAvatar, viewHolder.secondNickName);
				viewHolder.secondVTag.setVisibility(user1.getRoleType() == 3 ? View.VISIBLE : View.GONE);
				
				viewHolder.thirdView.setVisibility(View.VISIBLE);
				fillData(user2, viewHolder.thirdAvatar, viewHolder.thirdNickName);
				viewHolder.thirdVTag.setVisibility(user2.getRoleType() == 3 ? View.VISIBLE : View.GONE);
			}
		} else
		{
			// With no users the first slot is reset by hand, clearing its avatar load, click
			// listener, nickname and badge that a reused row could still hold.
			ImageLoader.getInstance().displayImage(null, viewHolder.firstAvatar);
			viewHolder.firstAvatar.setOnClickListener(null);
			viewHolder.firstNickName.setHint(null);
			viewHolder.firstVTag.setVisibility(View.GONE);
			viewHolder.secondView.setVisibility(View.GONE);
			viewHolder.thirdView.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/**
	 * Loads the avatar with "!75" appended to its URL, rebinds the avatar click to open this
	 * user's profile by user id, and sets the nickname as a hint. The listener captures the given
	 * user, so it must be set on each bind.
	 */
	private void fillData(final User user, ImageView avatar, TextView nickName)
	{
		ImageLoader.getInstance().displayImage(user.getAvatar() + "!75", avatar);
		avatar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(mContext, PersonInfoDetailActivity.class);
				i.putExtra("userId", user.getUserId());
				mContext.startActivity(i);
			}
		});
		nickName.setHint(user.getNickName());
	}

	/**
	 * Holds the header, three avatar slots, their badges and nicknames, and the containers for
	 * slots two and three.
	 */
	class ViewHolder
	{
		View areaView;
		TextView area;
		ImageView firstAvatar;
		ImageView firstVTag;
		TextView firstNickName;
		View secondView;
		ImageView secondAvatar;
		ImageView secondVTag;
		TextView secondNickName;
		View thirdView;
		ImageView thirdAvatar;
		ImageView thirdVTag;
		TextView thirdNickName;
	}
}
