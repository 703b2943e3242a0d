/*
 * Main screen: it shows IndexFragment in the content area, with a left sliding menu of
 * personal-info entries behind it. onCreate sets up the menu and registers four receivers: new
 * messages, message acks, command messages and the logoff action. onDestroy unregisters all four.
 * New chat messages that the open chat screen is not showing are intercepted and shown as a
 * status-bar notification. A command message with action "updateService" makes the activity fetch
 * the new client from the server, store it in MiniuApplication and broadcast it. Two back presses
 * within 2 seconds save the login user and client to preferences and end the process.
 */
package org.solsavia.miniu.main;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.util.EasyUtils;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Timer;
import java.util.TimerTask;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.util.CommonUtils;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.PreferenceUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.solsavia.miniu.view.CircleImageView;
import org.solsavia.miniu.view.DldqAlert;
import org.solsavia.miniu.wxapi.WXEntryActivity;

/**
 * Sliding-menu host, and the click listener for the menu rows wired in initViews.
 */
public class MainActivity1 extends SlidingFragmentActivity implements
		View.OnClickListener {

	private CircleImageView mAvatar;
	private TextView mNickName;

	private View mHeaderView;
	private View mMyOrdersView;
	private View mMyBoniusView ;
	private View mMyFavoriteView;
	private View mShareWithMMView;
	private View mSettingsView ; 
	private View mSuggestionView;
	
	private User mCurrentUser;
	private Dialog mWeixinDialog;
	/**
	 * Main-thread handler; hideSlideMenu posts the menu-closing runnable through it.
	 */
	private Handler mHideSlideMenuHandler = new Handler();
	
	/**
	 * Runs the task that re-arms the double-back exit on the timer's own thread.
	 */
	Timer timer = new Timer();
	/**
	 * Static, so every instance of this activity shares the same armed state for the double-back
	 * exit.
	 */
	private static boolean isQuit = false;
	
	private IWXAPI weixinApi ;
	private LoginOffReceiver mLoginOffReceiver;
	private NewMessageBroadcastReceiver msgReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// set the Left Slide Menu
		getSlidingMenu().setMode(SlidingMenu.LEFT);
		// Lets the menu be dragged open from anywhere on the content, not only from the screen
		// edge.
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		getSlidingMenu().setShadowWidthRes(R.dimen.shadow_width);
		getSlidingMenu().setShadowDrawable(R.drawable.shadow);
		getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
		getSlidingMenu().setFadeDegree(0.35f);
		setContentView(R.layout.content_frame);
		
		// initViews must run after this line, because the menu views it looks up only exist once
		// this layout is inflated.
		setBehindContentView(R.layout.miniu_person_info_layout);
		//set the FragmentView for content
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new IndexFragment()).commit();
		
		// Set before any receiver is registered, because notifyNewMessage uses it from the
		// new-message receiver.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Creates the WeChat API handle and registers the app id with it; sharedToWeixin and the
		// API-level check both depend on this.
		weixinApi = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", true);
		weixinApi.registerApp("WX_APP_ID_PLACEHOLDER");
		
		msgReceiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager
				.getInstance().getNewMessageBroadcastAction());
		// Priority 3 puts this receiver ahead of lower-priority receivers of the same ordered
		// broadcast, so its abortBroadcast keeps the message from them.
		intentFilter.setPriority(3);
		registerReceiver(msgReceiver, intentFilter);

		// register ack receiver
		IntentFilter ackMessageIntentFilter = new IntentFilter(
				EMChatManager.getInstance()
						.getAckMessageBroadcastAction());
		ackMessageIntentFilter.setPriority(3);
		registerReceiver(ackMessageReceiver, ackMessageIntentFilter);
		
		IntentFilter cmdIntentFilter = new IntentFilter(
				EMChatManager.getInstance()
						.getCmdMessageBroadcastAction());
		// No priority is set here, so this filter keeps the default of 0.
		registerReceiver(cmdMessageReceiver, cmdIntentFilter);
		
		// Signals the chat SDK that app setup is done, after every chat receiver above is
		// registered.
		EMChat.getInstance().setAppInited();
		
		mLoginOffReceiver = new LoginOffReceiver();
		// The action string must match the one LoginOffReceiver checks.
		IntentFilter loginOffFilter = new IntentFilter("org.solsavia.miniu.LoginOff");
		registerReceiver(mLoginOffReceiver, loginOffFilter);
		
		initViews();
		// 刚登录时还没有小U的信息（LoadingActivity只在有缓存用户时取）
		if (MiniuApplication.getInstance().getClient() == null) {
			// Asks the server for the client bound to the login user's service id; parseMiniuInfo
			// handles the reply.
			getMiniuInfo(MiniuApplication.getInstance().getLoginUser().getServiceHxUId());
		}
	}

	private void initViews() {
		mHeaderView = findViewById(R.id.miniu_person_info_header_view);
		mHeaderView.setOnClickListener(this);
		mAvatar = (CircleImageView) findViewById(R.id.miniu_person_info_avatar);
		mNickName = (TextView) findViewById(R.id.miniu_person_info_nickname);
		
		mMyOrdersView = findViewById(R.id.miniu_person_info_my_orders);
		mMyOrdersView.setOnClickListener(this);
		mMyBoniusView = findViewById(R.id.miniu_person_info_my_bonius);
		mMyBoniusView.setOnClickListener(this);
		mMyFavoriteView = findViewById(R.id.miniu_person_info_my_favorite);
		mMyFavoriteView.setOnClickListener(this);
		mShareWithMMView = findViewById(R.id.miniu_person_info_share_mm);
		mShareWithMMView.setOnClickListener(this);
		mSettingsView = findViewById(R.id.miniu_person_info_settings);
		mSettingsView.setOnClickListener(this);
		mSuggestionView = findViewById(R.id.miniu_person_info_suggestion);
		mSuggestionView.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Example: presses at 0 s and 1.5 s exit the app, while presses at 0 s and 2.5 s only show
		// the toast twice, because the timer cleared isQuit at 2 s.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isQuit) {
				isQuit = true;
				Toast.makeText(getBaseContext(), "再按一次退出应用", Toast.LENGTH_SHORT)
						.show();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						isQuit = false;
					}
				};
				timer.schedule(task, 2000);
			} else {
				// The saves must happen before System.exit, which ends the process straight after
				// finish.
				PreferenceUtils.getInstance(this).saveCurrentUserInfo(MiniuApplication.getInstance().getLoginUser());
				PreferenceUtils.getInstance(this).saveCurrentClientInfo(MiniuApplication.getInstance().getClient());

				finish();
				System.exit(0);
			}
			// Returning true consumes the back key, so the first press does not finish the
			// activity.
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);
		return result;

	}
	
	@Override
	protected void onResume() {
		super.onResume();

		StatService.onResume(this);
		
		EMChatManager.getInstance().activityResumed();
		// Re-read on every resume, so the header shows whatever login user the application holds
		// on return from other screens.
		mCurrentUser = MiniuApplication.getInstance().getLoginUser();
		initTopView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters each of the four receivers registered in onCreate; the timer is cancelled so
		// its pending reset task cannot run afterwards.
		unregisterReceiver(msgReceiver);
		unregisterReceiver(ackMessageReceiver);
		unregisterReceiver(cmdMessageReceiver);
		unregisterReceiver(mLoginOffReceiver);
		timer.cancel();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the same two objects as the exit path, so they are also written to preferences
		// when the system saves state.
		PreferenceUtils.getInstance(this).saveCurrentUserInfo(MiniuApplication.getInstance().getLoginUser());
		PreferenceUtils.getInstance(this).saveCurrentClientInfo(MiniuApplication.getInstance().getClient());
	}
	
	private void initTopView(){
		// With no login user the header keeps its layout defaults.
		if(mCurrentUser != null) {
			ImageLoader.getInstance().displayImage(mCurrentUser.getAvatar(), mAvatar);
			mNickName.setText(mCurrentUser.getNickName());
		}
	}
	
	@Override
	  public void onPause() {
		super.onPause();

	    StatService.onPause(this);
	  }
	
	public void showLeftSlideMenu() {
		// toggle opens the menu if it is closed and closes it if it is open.
		toggle();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.miniu_person_info_header_view:
			startPersonInfoDetail();
			break;
		case R.id.miniu_person_info_my_orders:
			startMyOrders();
			break;
		case R.id.miniu_person_info_my_favorite:
			startMyWishes();
			break;
		case R.id.miniu_person_info_share_mm:
			// mWeixinDialog is non-null only while the share dialog is showing (onDismiss resets
			// it), so a second tap cannot open a second dialog.
			if (mWeixinDialog == null) {
				addWeixinFriends();
			}
			break;
		case R.id.miniu_person_info_settings:
			startSettings();
			break;
		case R.id.miniu_person_info_suggestion:
			startSuggestion();
			break;
		default:
			break;
		}
	}

	private Runnable mHideSlideMenuRunnable = new Runnable() {
		
		@Override
		public void run() {
			showContent();
		}
	};
	
	private void hideSlideMenu() {
		// Closes the menu 600 ms later by running showContent on the main thread.
		mHideSlideMenuHandler.postDelayed(mHideSlideMenuRunnable, 600);
	}
	
	private void startPersonInfoDetail() {
		Intent intent = new Intent(this, PersonalInfoActivity.class);
		startActivity(intent);
	}
	
	private void startMyOrders() {
		Intent intent = new Intent(this, MiniuOrderListActivity.class);
		startActivity(intent);
	}
	
	private void startMyWishes() {
		Intent intent = new Intent(this, MyWishesActivity.class);
		startActivity(intent);
	}
	
	private void startSettings() {
		Intent intent = new Intent(this, SettingsMainActiviy.class);
		startActivity(intent);
	}
	
	private void startSuggestion() {
		Intent intent = new Intent(this, EditSignatureActivity.class);
		// The suggestion entry opens EditSignatureActivity, told apart only by the "type" extra
		// set to 1.
		intent.putExtra("type", 1);
		startActivity(intent);
	}
	
	public void addWeixinFriends() {
		if(!DldqUtils.checkMMInstall(this)) {
			Toast toast = DldqUtils.makeToastMsg(this, getString(R.string.user_info_add_friends_error_str));
			toast.show();
		} else {
			// minimum WeChat API level that supports timeline sharing
			boolean isWChatAPISupport = weixinApi.getWXAppSupportAPI() >= 553779201 ;
			// When the installed WeChat is below that level, nothing is shown.
			if(isWChatAPISupport) {
				String[] array = getResources().getStringArray(R.array.share_to_weixin);
				mWeixinDialog = DldqAlert.showAlert(this, null, 
						array, null, new DldqAlert.OnItemClick() {
					@Override
					public void onClick(int which) {
						// Item 0 shares to the timeline (toFriends false) and item 1 to a chat
						// session; any other index does nothing.
						if(which == 0) {
							sharedToWeixin(false);				
						} else if(which == 1) {
							sharedToWeixin(true);		
						}
					}
				});
				mWeixinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						mWeixinDialog = null;
					}
				});
			}
		}
	}
	
	private void sharedToWeixin(boolean toFriends) {
		WXWebpageObject webpage = new WXWebpageObject();
		// The link carries the login user's id, so each shared page is tied to the user who shared
		// it.
		String shareUrl = "http://share.example:7070/share/spread.action?appKey=android&userId=" + MiniuApplication.getInstance().getLoginUser().getUserId();
		webpage.webpageUrl = shareUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		String title = "我在用 '米妞' App玩代购,代购专属的朋友圈,来找我吧!" ;
		String desc = "我在用 '米妞' App玩代购,代购专属的朋友圈,来找我吧!" ;
		msg.title = title;
		msg.description = desc;
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo);
		// The logo is scaled to 80x80 before it is converted to the byte array WeChat uses as the
		// thumbnail.
		msg.thumbData = DldqUtils.bmpToByteArray(Bitmap.createScaledBitmap(thumb, 80, 80, true), true);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds gives each request its own transaction string.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// true selects WXSceneSession (a chat), false selects WXSceneTimeline.
		req.scene = toFriends ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline ;
		weixinApi.sendReq(req);
	}
	private void getQiniuToken() {
		// Requests an upload token with method "qiniu.upload"; a null result is ignored, and a
		// successful Result's data is stored in MiniuApplication.
		RequestParams params = RequestUtil.getParams();
		params.put("method", "qiniu.upload");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			
			@Override
			public void onDataLoaded(String result) {
				if(result != null)
					parseTokenReuslt(result);
			}
		});
	}
	
	private void parseTokenReuslt(String result) {
		Result res = DldqUtils.parseResult(this, result);
		if(res.isSuccess()) {
			MiniuApplication.getInstance().setQiniuToken(res.getData());
		}
	}
	
	protected NotificationManager notificationManager;
	/**
	 * One fixed id, so each new notification replaces the previous one, and the PendingIntent
	 * reuses request code 11; FLAG_UPDATE_CURRENT then puts the latest sender in its extras.
	 */
	private static final int notifiId = 11;
	/**
	 * 当应用在前台时，在状态栏提示新消息
	 * 
	 * @param message
	 */

    protected void notifyNewMessage(EMMessage message) {
        if (!EasyUtils.isAppRunningForeground(this)) {
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this).setSmallIcon(getApplicationInfo().icon)
                .setWhen(System.currentTimeMillis()).setAutoCancel(true);

        String ticker = CommonUtils.getMessageDigest(message, this);
        String st = getResources().getString(R.string.expression);
        if (message.getType() == EMMessage.Type.TXT)
            ticker = ticker.replaceAll("\\[.{2,3}\\]", st);
        // The ticker uses the message's "nickname" attribute, or "米妞" when the attribute is
        // absent.
        builder.setTicker(message.getStringAttribute("nickname", "米妞")
                + ": " + ticker);

        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("userId", message.getFrom());

        // Needed so ChatActivity can start in a task of its own when opened from the status bar.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifiId,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        notificationManager.notify(notifiId, notification);
    }

	
	
	class LoginOffReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The isFinishing check stops the logout and restart from running once finish has
			// already been called.
			if("org.solsavia.miniu.LoginOff".equals(action) && !MainActivity1.this.isFinishing()) {
				MiniuApplication.getInstance().logout();
				// Clears the first-use flag before the login screen (WXEntryActivity) opens.
				PreferenceUtils.getInstance(MainActivity1.this).setFirstUsaging(false);
				startActivity(new Intent(MainActivity1.this, WXEntryActivity.class));
				finish();
			}
		}
		
	}
	
	/**
	 * 消息广播接收者
	 * 
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// 发送者
			String from = intent.getStringExtra("from");

			// 消息id
			String msgId = intent.getStringExtra("msgid");
			// The broadcast carries only the id; the message itself is fetched from the chat SDK's
			// store.
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			// 聊天界面未打开，拦截广播并在状态栏提示
			if (ChatActivity.activityInstance == null) {
				abortBroadcast();

				notifyNewMessage(message);
				
			} else {
				// 聊天界面已打开，只有不属于当前会话的消息才拦截并提示
				if (message.getChatType()
						.equals(EMMessage.ChatType.GroupChat)) {
					// Group messages are matched by the group id in getTo, single chats by the
					// sender, against the conversation the chat screen shows.
					String groupId = message.getTo();
					if (!groupId
							.equals(ChatActivity.activityInstance
									.getToChatUsername())) {
						abortBroadcast();
						notifyNewMessage(message);
					}
				} else {
					if (!from.equals(ChatActivity.activityInstance
							.getToChatUsername())) {
						abortBroadcast();
						notifyNewMessage(message);
					}
				}
			}

		}
	}
	
	/**
	 * 消息回执广播接收者
	 */
	private BroadcastReceiver ackMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Aborted in every case, so no lower-priority receiver ever sees an ack broadcast.
			abortBroadcast();

			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");

			EMConversation conversation = EMChatManager.getInstance()
					.getConversation(from);
			if (conversation != null) {
				// 把message设为已回执
				EMMessage msg = conversation.getMessage(msgid);

				if (msg != null) {
					// The message is marked acked when no chat screen is open, or when it is not a
					// single chat, or when it comes from someone other than the user being chatted
					// with; the open single-chat conversation is left unchanged here.
					if (ChatActivity.activityInstance == null) {
						msg.isAcked = true;
					} else if (msg.getChatType() != EMMessage.ChatType.Chat
							|| !from.equals(ChatActivity.activityInstance.getToChatUsername())) {
						msg.isAcked = true;
					}
				}
			}
		}
	};
	
	/**
	 * BroadcastReceiver to receive the command message
	 */
	private BroadcastReceiver cmdMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msgid = intent.getStringExtra("msgid");
			// Unlike the new-message receiver, this one reads the message object straight from the
			// intent's parcelable extra.
			EMMessage message = intent.getParcelableExtra("message");
			// 获取cmd message对象
			CmdMessageBody cmdMsgBody = (CmdMessageBody) message.getBody();
			
			String action = cmdMsgBody.action;//获取自定义action

			Log.e("cmdmsg", message.getFrom()+",  "+action);
			if(action != null && action.equals("updateService")) {
				// Falls back to "mnhxuser1" when the message has no "toServiceHxUID" attribute.
				String hxUId = message.getStringAttribute("toServiceHxUID",  "mnhxuser1");// 新的客服环信id
				Log.e("cmdmsg", "client uid change to : "+hxUId);
				getMiniuInfo(hxUId);
			}
			
		}
	};
	
	private void getMiniuInfo(String hxUId) {
		RequestParams params = RequestUtil.getParams();
		// Posts the login user id, the service id and method "user.hxUId"; a null response is
		// ignored.
		params.put("userId", MiniuApplication.getInstance().getLoginUser().getUserId());
		params.put("hxUId", hxUId);
		params.put("method", "user.hxUId");
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {
			
			@Override
			public void onDataLoaded(String result) {
				if(result != null)
					parseMiniuInfo(result);
			}
		});
	}
	
	private void parseMiniuInfo(String result) {
		Result res = DldqUtils.parseResult(this, result);
		if(res.isSuccess()) {
			Gson gson = new Gson();
			// The Result's data is JSON for a User; it becomes the new client in MiniuApplication
			// and is sent in the "client_info" extra to receivers of
			// "org.miniu.changeClientAction".
			User client = gson.fromJson(res.getData(), User.class);
			MiniuApplication.getInstance().setClient(client);
			Intent intent = new Intent("org.miniu.changeClientAction");
			intent.putExtra("client_info", client);
			sendBroadcast(intent);
		}
	}
}
