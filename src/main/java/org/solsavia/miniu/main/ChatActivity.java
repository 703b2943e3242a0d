/*
 * Shows one chat conversation as a plain list of message texts and sends new texts through the
 * chat SDK. The partner id comes from the "userId" extra. It can be swapped at runtime when the
 * partner is the application's service client and a change-client broadcast arrives. Each
 * new-message broadcast, each send and each partner change reloads the whole conversation into the
 * list. A static field exposes the instance to other classes while the screen is in the
 * foreground.
 */
package org.solsavia.miniu.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.util.ArrayList;
import java.util.List;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.User;

/**
 * The conversation with one chat account ("userId", the partner "userInfo"); a goods link handed
 * in ("withLinkType" and the goods extras) is sent before the first text.
 */
public class ChatActivity extends DldqActivity {

	/**
	 * Non-null only between onResume and onPause, so it points at the chat currently on screen.
	 */
	public static ChatActivity activityInstance;

	private String toChatUsername;
	/**
	 * True when the partner is the application's service client; only then does
	 * mChangeClientReceiver switch partners.
	 */
	private boolean isServiceChat;
	private EditText mInput;
	private List<String> mTexts = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;

	// MainActivity1 (higher priority) takes the messages of other conversations first.
	private BroadcastReceiver mNewMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	private BroadcastReceiver mChangeClientReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isServiceChat) {
				setPartner((User) intent.getSerializableExtra("client_info"));
			}
		}
	};

	public String getToChatUsername() {
		return toChatUsername;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_layout);
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		mInput = (EditText) findViewById(R.id.chat_input);
		findViewById(R.id.chat_send).setOnClickListener(this);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mTexts);
		((ListView) findViewById(R.id.chat_list)).setAdapter(mAdapter);

		toChatUsername = getIntent().getStringExtra("userId");
		User client = MiniuApplication.getInstance().getClient();
		// client is null until a service account is set, which makes this false instead of
		// throwing.
		isServiceChat = client != null && client.getHxUId().equals(toChatUsername);
		User partner = (User) getIntent().getSerializableExtra("userInfo");
		// A chat opened from a message notification knows only the sender's chat id.
		mTitle.setText(partner != null ? partner.getNickName() : toChatUsername);
		refresh();

		IntentFilter filter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		filter.setPriority(2);
		registerReceiver(mNewMessageReceiver, filter);
		registerReceiver(mChangeClientReceiver, new IntentFilter("org.miniu.changeClientAction"));
	}

	private void setPartner(User partner) {
		// Changing the id first makes refresh() load the new partner's conversation, and later
		// sends go to the new partner.
		toChatUsername = partner.getHxUId();
		mTitle.setText(partner.getNickName());
		refresh();
	}

	private void refresh() {
		// The list is rebuilt from the full conversation each time, so repeated refreshes never
		// duplicate texts.
		mTexts.clear();
		for (EMMessage message : EMChatManager.getInstance().getConversation(toChatUsername).getAllMessages()) {
			mTexts.add(((TextMessageBody) message.getBody()).getMessage());
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.chat_send) {
			String text = mInput.getText().toString();
			if (TextUtils.isEmpty(text)) {
				return;
			}
			Intent intent = getIntent();
			// The goods link goes out once, just before the first text; removing the extra
			// afterwards makes later sends skip this block while the screen lives.
			if (intent.getStringExtra("withLinkType") != null) {
				// The link's text is the description and price, for example "Red bag ¥99"; the raw
				// extras ride along as message attributes.
				EMMessage link = newMessage(intent.getStringExtra("goodsDescription") + " ¥"
						+ intent.getStringExtra("goodsPrice"));
				link.setAttribute("withLinkType", intent.getStringExtra("withLinkType"));
				link.setAttribute("goodsId", intent.getStringExtra("goodsId"));
				link.setAttribute("goodsDescription", intent.getStringExtra("goodsDescription"));
				link.setAttribute("goodsPrice", intent.getStringExtra("goodsPrice"));
				link.setAttribute("firstImageUrl", intent.getStringExtra("firstImageUrl"));
				// The image count travels as a string, and a missing extra becomes "0".
				link.setAttribute("goodsImageCount", String.valueOf(intent.getIntExtra("goodsImageCount", 0)));
				send(link);
				intent.removeExtra("withLinkType");
			}
			send(newMessage(text));
			// The input is cleared right after sending, without waiting for the send callback.
			mInput.setText("");
			refresh();
		}
	}

	private EMMessage newMessage(String text) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(text));
		// Every message, link or text, goes to toChatUsername as it stands at send time.
		message.setReceipt(toChatUsername);
		// the receiver's notification shows the sender's name
		message.setAttribute("nickname", getLoginUser().getNickName());
		return message;
	}

	private void send(EMMessage message) {
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onError(int code, String message) {
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityInstance = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityInstance = null;
	}

	@Override
	protected void onDestroy() {
		// These match the two registrations in onCreate; both are removed before the Activity is
		// destroyed.
		unregisterReceiver(mNewMessageReceiver);
		unregisterReceiver(mChangeClientReceiver);
		super.onDestroy();
	}
}
