/*
 * Receives JPush SDK broadcasts and branches on the intent action. When a notification arrives, it
 * parses the JSON extras into a JPushModel, stamps the current user id on it, and rebroadcasts an
 * app action chosen by the numeric type. When a notification is opened, it parses the extras the
 * same way and starts a screen. That screen is the type-specific one from getPushScreenIntent if
 * this package already has a running task, otherwise LoadingActivity carrying the model.
 * Registration, custom-message, rich-push and connection actions are only logged.
 */
package org.solsavia.miniu.main;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;

import java.util.List;

import org.solsavia.miniu.db.JPushModelDao;
import org.solsavia.miniu.model.JPushModel;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.util.PreferenceUtils;

public class DldqJPushReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.e(TAG, "[MyReceiver] onReceive - " + intent.getAction());

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
			// processCustomMessage returns null when the notification carries no EXTRA_EXTRA
			// payload, and sendBroadCastForUpdateCount then returns without broadcasting.
			JPushModel model = processCustomMessage(bundle, context);
			sendBroadCastForUpdateCount(context, model);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
			JPushModel model = processCustomMessage(bundle, context);
			if (model != null) {
				Intent in = null;
				// The type string must parse as an integer; it is also sent as the msg_type extra
				// of the count-update broadcast below.
				int type = Integer.valueOf(model.getType());
				// If the app already has a task, the specific screen opens directly; otherwise
				// LoadingActivity gets the model under "push_model" so the startup path can route
				// to it.
				if (checkAppRunning(context)) {
					in = getPushScreenIntent(context, model);
				} else {
					in = new Intent(context, LoadingActivity.class);
					in.putExtra("push_model", model);
				}
				context.sendBroadcast(new Intent("org.solsavia.miniu.UPDATE_MSG_COUNT_ACTION").putExtra("msg_type", type));
				// The raw push extras are copied onto whichever intent was chosen, alongside that
				// intent's own extras.
				in.putExtras(bundle);
				// NEW_TASK is required because the activity is started from a receiver's context,
				// which has no activity task of its own.
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				context.startActivity(in);
			}
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.e(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	/**
	 * The screen that an opened notification leads to; WXEntryActivity opens the same one after a
	 * cold start.
	 */
	public static Intent getPushScreenIntent(Context context, JPushModel model) {
		Intent in;
		int type = Integer.valueOf(model.getType());
		// Ranges are tested in order, so 301 goes to the order list and 302 to 312 go to the order
		// detail. 101 to 104 open the comment/like screen, 105 opens a goods' comments, 313 opens
		// the current user's star history, and anything else opens the main screen. Example: type
		// 305 yields OrderDetailActivity1 with "order_num" set.
		if (type == 301) {
			in = new Intent(context, OrdersMainActivity1.class);
			in.putExtra("isOrder", true);
		} else if (type > 300 && type <= 312) {
			in = new Intent(context, OrderDetailActivity1.class);
			in.putExtra("order_num", model.getOrderNo());
		} else if (type <= 104 && type > 100) {
			in = new Intent(context, PushCommentLikActivity.class);
		} else if (type == 105) {
			in = new Intent(context, CommentsActivity.class);
			in.putExtra("goodsId", model.getGoodsId());
			// The goods image count is carried as a string in the model and must parse as an
			// integer here.
			in.putExtra("goodsCount", Integer.valueOf(model.getGoodsImgNum()));
		} else if (type == 313) {
			in = new Intent(context, StarHistoryActivity.class);
			in.putExtra("user_id", model.getCurrentUserId());
		} else {
			in = new Intent(context, MainActivity1.class);
		}
		return in;
	}

	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			// The notification id is read as an int and the connection flag as a boolean; every
			// other key is read with getString, which yields null for non-string values.
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	// parses the notification extras into a JPushModel
	private JPushModel processCustomMessage(Bundle bundle, Context context) {
		JPushModel model = null;
		String msg = bundle.getString(JPushInterface.EXTRA_EXTRA);
		if (msg != null) {
			Gson gson = new Gson();
			model = gson.fromJson(msg, JPushModel.class);
			// Set after parsing, so it overwrites any value the JSON gave this field.
			model.setCurrentUserId(getCurrentUserId(context));
		}
		return model;
	}

	private String getCurrentUserId(Context context) {
		// The in-memory user wins when present. The stored profile is only consulted when the
		// application or its user is missing; with neither there is no user id.
		if (MiniuApplication.getInstance() == null || MiniuApplication.getInstance().getLoginUser() == null) {
			User user = PreferenceUtils.getInstance(context).getCurrentUserInfo();
			if (user != null) {
				return user.getUserId();
			}
			return null;
		}
		return MiniuApplication.getInstance().getLoginUser().getUserId();
	}

	private void sendBroadCastForUpdateCount(Context context, JPushModel model) {
		if (model == null) {
			return;
		}
		int type = Integer.valueOf(model.getType());
		// Types 101 to 104 are stored through JPushModelDao and then announced as new messages.
		// Type 301 is announced without being stored. Types 302 to 312 ask order screens to
		// refresh that order number. Types 401 to 409 and 901 to 909 request a user-info refresh.
		// Other types send nothing. Example: type 903 sends only UPDATE_USERINFO_ACTION.
		if (type <= 104 && type > 100) {
			JPushModelDao jPushDao = new JPushModelDao(context);
			jPushDao.saveJPushMessage(model);
			Intent intent = new Intent("org.solsavia.miniu.NEW_MSG_ACTION");
			intent.putExtra("push_content", model);
			context.sendBroadcast(intent);
		} else if (type == 301) {
			Intent intent = new Intent("org.solsavia.miniu.NEW_MSG_ACTION");
			intent.putExtra("push_content", model);
			context.sendBroadcast(intent);
		} else if (type <= 312 && type > 301) {
			context.sendBroadcast(new Intent("org.solsavia.miniu.UPDATE_ORDER_STATUS").putExtra("order_number",
					model.getOrderNo()));
		} else if ((type < 410 && type > 400) || (type < 910 && type > 900)) {
			context.sendBroadcast(new Intent("org.solsavia.miniu.UPDATE_USERINFO_ACTION"));
		}
	}

	private boolean checkAppRunning(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Checks up to 100 running tasks; a task counts only when both its top and base activities
		// belong to this package.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
		boolean isAppRunning = false;
		for (ActivityManager.RunningTaskInfo info : list) {
			if (info.topActivity.getPackageName().equals("org.solsavia.miniu")
					&& info.baseActivity.getPackageName().equals("org.solsavia.miniu")) {
				isAppRunning = true;
				break;
			}
		}
		return isAppRunning;
	}
}
