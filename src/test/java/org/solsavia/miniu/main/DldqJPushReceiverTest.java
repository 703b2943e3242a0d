package org.solsavia.miniu.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.solsavia.miniu.AppCase;
import org.solsavia.miniu.R;
import org.solsavia.miniu.db.JPushModelDao;
import org.solsavia.miniu.model.JPushModel;
import org.solsavia.miniu.wxapi.WXEntryActivity;

public class DldqJPushReceiverTest extends AppCase {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	private void signIn() {
		LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
		((EditText) login.findViewById(R.id.dldq_login_phone)).setText("13800000001");
		((EditText) login.findViewById(R.id.dldq_login_passwd)).setText("123456");
		login.findViewById(R.id.dldq_login_confirm).performClick();
		nextStarted();
	}

	private Intent nextStarted() {
		until(() -> app.peekNextStartedActivity() != null);
		return app.getNextStartedActivity();
	}

	private void appRunning() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(context, MainActivity1.class);
		task.baseActivity = task.topActivity;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	/** Sends the push as the push SDK would; json is the EXTRA_EXTRA, null for none. */
	private void push(String action, String json) {
		Intent intent = new Intent(action).putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7);
		if (json != null) {
			intent.putExtra(JPushInterface.EXTRA_EXTRA, json);
		}
		context.sendBroadcast(intent);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static String model(String type) {
		return "{\"type\":\"" + type + "\",\"nickName\":\"Bob\",\"fromUserId\":\"2\",\"goodsId\":\"3\",\"goodsImgNum\":\"2\","
				+ "\"content\":\"c" + type + "\",\"orderNo\":\"N" + type + "\",\"timeStamp\":" + type + "}";
	}

	private List<String> broadcasts() {
		List<String> actions = app.getBroadcastIntents().stream().map(Intent::getAction)
				.filter(a -> a.startsWith("org.solsavia")).collect(Collectors.toList());
		app.clearBroadcastIntents();
		return actions;
	}

	@Test
	public void receivedPushesAreStoredAndAnnounced() {
		signIn();
		app.clearBroadcastIntents();
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, model("102"));
		assertEquals(Arrays.asList("org.solsavia.miniu.NEW_MSG_ACTION"), broadcasts());
		List<JPushModel> stored = new JPushModelDao(context).getJPushMessages("1");
		assertEquals(1, stored.size());
		assertEquals("c102", stored.get(0).getContent());

		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, model("301"));
		assertEquals(Arrays.asList("org.solsavia.miniu.NEW_MSG_ACTION"), broadcasts());
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, model("305"));
		Intent status = app.getBroadcastIntents().get(1);
		assertEquals("org.solsavia.miniu.UPDATE_ORDER_STATUS", status.getAction());
		assertEquals("N305", status.getStringExtra("order_number"));
		app.clearBroadcastIntents();
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, model("409"));
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, model("901"));
		assertEquals(Arrays.asList("org.solsavia.miniu.UPDATE_USERINFO_ACTION", "org.solsavia.miniu.UPDATE_USERINFO_ACTION"),
				broadcasts());
		// types outside the ranges and a push without extras do nothing
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, model("500"));
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, null);
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, null);
		assertEquals(Arrays.asList(), broadcasts());
		assertNull(app.getNextStartedActivity());
		assertEquals(1, new JPushModelDao(context).getJPushMessages("1").size());
		assertEquals(0, new JPushModelDao(context).getJPushMessages("2").size());
	}

	@Test
	public void anOpenedPushLandsOnItsScreenWhileTheAppRuns() {
		signIn();
		appRunning();
		String[][] cases = { { "301", "OrdersMainActivity1" }, { "302", "OrderDetailActivity1" },
				{ "312", "OrderDetailActivity1" }, { "101", "PushCommentLikActivity" }, { "104", "PushCommentLikActivity" },
				{ "105", "CommentsActivity" }, { "313", "StarHistoryActivity" }, { "100", "MainActivity1" },
				{ "401", "MainActivity1" } };
		for (String[] c : cases) {
			push(JPushInterface.ACTION_NOTIFICATION_OPENED, model(c[0]));
			Intent in = app.getNextStartedActivity();
			assertEquals(c[0], "org.solsavia.miniu.main." + c[1], in.getComponent().getClassName());
			assertTrue((in.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
			if (c[1].equals("OrderDetailActivity1")) {
				assertEquals("N" + c[0], in.getStringExtra("order_num"));
			} else if (c[1].equals("CommentsActivity")) {
				assertEquals("3", in.getStringExtra("goodsId"));
				assertEquals(2, in.getIntExtra("goodsCount", 0));
			} else if (c[1].equals("OrdersMainActivity1")) {
				assertTrue(in.getBooleanExtra("isOrder", false));
			} else if (c[1].equals("StarHistoryActivity")) {
				assertEquals("1", in.getStringExtra("user_id"));
			}
		}
		Intent count = app.getBroadcastIntents().stream()
				.filter(i -> i.getAction().equals("org.solsavia.miniu.UPDATE_MSG_COUNT_ACTION")).findFirst().get();
		assertEquals(301, count.getIntExtra("msg_type", 0));
	}

	@Test
	public void fromColdAnOpenedPushLandsOnItsScreenAfterTheMainScreen() {
		signIn();
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, model("303"));
		Intent loading = nextStarted();
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		Robolectric.buildActivity(LoadingActivity.class, loading).setup();
		Intent entry = nextStarted();
		assertEquals(WXEntryActivity.class.getName(), entry.getComponent().getClassName());
		Robolectric.buildActivity(WXEntryActivity.class, entry).setup();
		// the latest started comes first: the order's detail, over the main screen
		Intent detail = nextStarted();
		assertEquals(OrderDetailActivity1.class.getName(), detail.getComponent().getClassName());
		assertEquals("N303", detail.getStringExtra("order_num"));
		assertEquals(MainActivity1.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void theCommentsAndLikesListShowsStoredMessagesNewestFirst() {
		signIn();
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, model("101"));
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, model("103"));
		appRunning();
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, model("103"));
		Intent opened = app.getNextStartedActivity();
		PushCommentLikActivity list = Robolectric.buildActivity(PushCommentLikActivity.class, opened).setup().get();
		ListView listView = list.findViewById(R.id.push_comment_like_list);
		assertEquals(2, listView.getAdapter().getCount());
		assertEquals("103", ((JPushModel) listView.getAdapter().getItem(0)).getType());

		// a message that arrives while shown goes on top; an order push (301) does not
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, model("102"));
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, model("301"));
		assertEquals(3, listView.getAdapter().getCount());
		assertEquals("102", ((JPushModel) listView.getAdapter().getItem(0)).getType());

		listView.measure(0, 0);
		listView.layout(0, 0, 480, 2000);
		listView.getChildAt(0).findViewById(R.id.comment_like_avatar).performClick();
		Intent profile = app.getNextStartedActivity();
		assertEquals(PersonInfoDetailActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("2", profile.getStringExtra("userId"));
		listView.getChildAt(0).findViewById(R.id.comment_like_goodsimg).performClick();
		Intent comments = app.getNextStartedActivity();
		assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("3", comments.getStringExtra("goodsId"));
	}
}
