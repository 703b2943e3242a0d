/*
 * Checks the push receiver: the broadcasts it sends for received pushes by type, the messages it
 * stores, and the screen an opened push starts, both while the app runs and from a cold start. It
 * also checks the stored comments-and-likes list. Each push is a broadcast intent whose JSON
 * extras embed the type in every field, so a value shows which push it came from. signIn and
 * nextStarted are also used by other tests.
 */
package org.solsavia.miniu.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

	/** Signs Alice in through the login screen; returns the main screen's intent. */
	static Intent signIn() {
		// Logs in through the real login screen. The next started activity is the main screen.
		LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
		((EditText) login.findViewById(R.id.dldq_login_phone)).setText("13800000001");
		((EditText) login.findViewById(R.id.dldq_login_passwd)).setText("123456");
		login.findViewById(R.id.dldq_login_confirm).performClick();
		return nextStarted();
	}

	static Intent nextStarted() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Peeks first so the wait does not consume the intent, which getNextStartedActivity then
		// removes.
		until(() -> app.peekNextStartedActivity() != null);
		return app.getNextStartedActivity();
	}

	private void appRunning() {
		// A task whose top and base are the main screen makes the app look like it is running.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(context, MainActivity1.class);
		task.baseActivity = task.topActivity;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	/** Sends a push of the type as the push SDK would; a null type sends it without extras. */
	private void push(String action, String type) {
		Intent intent = new Intent(action).putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7);
		if (type != null) {
			// Each field embeds the type, such as content c102 and orderNo N102. timeStamp is the
			// bare type, so it parses as a number.
			intent.putExtra(JPushInterface.EXTRA_EXTRA, "{'type':'" + type + "','nickName':'Bob','fromUserId':'2','goodsId':'3',"
					+ "'goodsImgNum':'2','content':'c" + type + "','orderNo':'N" + type + "','timeStamp':" + type + "}");
		}
		context.sendBroadcast(intent);
		// Runs the main looper once, so the receiver's posted work is done.
		until(() -> true);
	}

	private void received(String type) {
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, type);
	}

	private void opened(String type) {
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, type);
	}

	private static String screen(Intent intent) {
		// A short class name such as .main.OrdersMainActivity1 becomes OrdersMainActivity1.
		return intent.getComponent().getShortClassName().replace(".main.", "");
	}

	private List<String> broadcasts() {
		List<String> actions = app.getBroadcastIntents().stream().map(i -> i.getAction())
				.filter(a -> a.startsWith("org.")).map(a -> a.substring(19)).collect(Collectors.toList());
		app.clearBroadcastIntents();
		return actions;
	}

	@Test
	public void receivedPushesAreStoredAndAnnounced() {
		// with nobody signed in a push is announced all the same
		received("301");
		assertEquals(Arrays.asList("NEW_MSG_ACTION"), broadcasts());
		signIn();
		app.clearBroadcastIntents();
		received("102");
		assertEquals(Arrays.asList("NEW_MSG_ACTION"), broadcasts());
		// The stored message is read back for user id 1.
		assertEquals("c102", new JPushModelDao(context).getJPushMessages("1").get(0).getContent());

		received("301");
		assertEquals(Arrays.asList("NEW_MSG_ACTION"), broadcasts());
		received("305");
		// A 305 push sends two broadcasts. The second is the order-status update, which carries
		// the order number.
		Intent status = app.getBroadcastIntents().get(1);
		assertEquals("org.solsavia.miniu.UPDATE_ORDER_STATUS", status.getAction());
		assertEquals("N305", status.getStringExtra("order_number"));
		app.clearBroadcastIntents();
		received("409");
		received("901");
		// Types 409 and 901 both ask for the user info to be updated.
		assertEquals(Arrays.asList("UPDATE_USERINFO_ACTION", "UPDATE_USERINFO_ACTION"), broadcasts());
		// types outside the ranges and a push without extras do nothing
		received("500");
		received(null);
		opened(null);
		assertEquals(Arrays.asList(), broadcasts());
		assertNull(app.getNextStartedActivity());
		// Only the 102 push was stored. Order, status and user-info pushes, and the rejected ones,
		// add nothing.
		assertEquals(1, new JPushModelDao(context).getJPushMessages("1").size());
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
			opened(c[0]);
			Intent in = app.getNextStartedActivity();
			// The type is the failure message, so a mismatch names the push.
			assertEquals(c[0], c[1], screen(in));
			assertTrue((in.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
			// Only type 301 marks the started screen with isOrder.
			assertEquals(in.getBooleanExtra("isOrder", false), c[0].equals("301"));
			// Order detail screens get orderNo as order_num, for example N302.
			assertEquals(c[1].startsWith("OrderD") ? "N" + c[0] : null, in.getStringExtra("order_num"));
			// Only type 105 passes a goodsCount, which is 2 here.
			assertEquals(c[0].equals("105") ? 2 : 0, in.getIntExtra("goodsCount", 0));
			// Only type 313 passes user_id, and it is 1, not the push's fromUserId of 2.
			assertEquals(c[0].equals("313") ? "1" : null, in.getStringExtra("user_id"));
		}
		// The opened 301 push is also broadcast, with its type in msg_type.
		assertEquals(301, app.getBroadcastIntents().stream().filter(i -> i.hasExtra("msg_type")).findFirst().get().getIntExtra("msg_type", 0));
	}

	@Test
	public void fromColdAnOpenedPushLandsOnItsScreenAfterTheMainScreen() {
		// The main screen is built and its state saved. Then newProcess empties the app's memory
		// while the stored login stays.
		Robolectric.buildActivity(MainActivity1.class, signIn()).setup().saveInstanceState(new Bundle());
		newProcess();
		// With no running task, the opened push starts the loading screen, which leads to the
		// entry screen.
		opened("307");
		Intent loading = nextStarted();
		assertEquals("LoadingActivity", screen(loading));
		Robolectric.buildActivity(LoadingActivity.class, loading).setup();
		Intent entry = nextStarted();
		assertEquals(WXEntryActivity.class.getName(), entry.getComponent().getClassName());
		Robolectric.buildActivity(WXEntryActivity.class, entry).setup();
		// the latest started comes first: the order's detail, over the main screen
		Intent detail = nextStarted();
		assertEquals("OrderDetailActivity1", screen(detail));
		assertEquals("N307", detail.getStringExtra("order_num"));
		assertEquals("MainActivity1", screen(nextStarted()));
	}

	@Test
	public void theCommentsAndLikesListShowsStoredMessagesNewestFirst() {
		signIn();
		received("101");
		received("103");
		appRunning();
		opened("103");
		ListView listView = Robolectric.buildActivity(PushCommentLikActivity.class, app.getNextStartedActivity()).setup()
				.get().findViewById(R.id.push_comment_like_list);
		assertEquals(2, listView.getAdapter().getCount());
		// Newest first: 103 comes before 101.
		assertEquals("103", ((JPushModel) listView.getAdapter().getItem(0)).getType());

		// a message that arrives while shown goes on top; an order push (301) does not
		received("102");
		received("301");
		assertEquals(3, listView.getAdapter().getCount());
		assertEquals("102", ((JPushModel) listView.getAdapter().getItem(0)).getType());

		// A manual measure and layout create the row views, so a child can be clicked.
		listView.measure(0, 0);
		listView.layout(0, 0, 480, 2000);
		// Row 0 is the 102 push, from user 2 about goods 3, so its avatar and image open those.
		listView.getChildAt(0).findViewById(R.id.comment_like_avatar).performClick();
		Intent profile = app.getNextStartedActivity();
		assertEquals("PersonInfoDetailActivity", screen(profile));
		assertEquals("2", profile.getStringExtra("userId"));
		listView.getChildAt(0).findViewById(R.id.comment_like_goodsimg).performClick();
		Intent comments = app.getNextStartedActivity();
		assertEquals("CommentsActivity", screen(comments));
		assertEquals("3", comments.getStringExtra("goodsId"));
	}
}
