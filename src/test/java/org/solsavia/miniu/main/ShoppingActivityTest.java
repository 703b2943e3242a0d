/*
 * Robolectric tests for asking a buyer to purchase goods. They cover the shopping form and its
 * message and address pickers, the order detail screen with complaint and rating, the two order
 * lists, and refused orders. Helpers sign in through the real login screen, fetch goods from the
 * stub server through the app's RequestUtil, and build each activity from the intent the previous
 * screen started. Picker results are handed back to the shopping screen with receiveResult. The
 * stub server's record of the last request for each method shows what the app sent.
 */
package org.solsavia.miniu.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.solsavia.miniu.AppCase;
import org.solsavia.miniu.R;
import org.solsavia.miniu.model.PostAddress;
import org.solsavia.miniu.model.Product;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.PreferenceUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.solsavia.miniu.view.pullfresh.PullToRefreshListView;

import java.time.Duration;

import stubserver.StubServer;

public class ShoppingActivityTest extends AppCase {

	/**
	 * Shadow of the application, used to read and consume the intents of activities the app
	 * starts.
	 */
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	/**
	 * Waits until an activity start is queued, then consumes it and fails unless it targets cls.
	 * getNextStartedActivity removes the intent, so each start can be checked only once and starts
	 * must be read in the order they happened.
	 */
	private Intent nextStarted(Class<?> cls) {
		until(() -> app.peekNextStartedActivity() != null);
		Intent intent = app.getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Logs out first so the login screen starts with no user. Every account is signed in with
	 * password 123456, and the method returns only after the main screen has been started.
	 */
	private void signIn(String phone) {
		MiniuApplication.getInstance().logout();
		LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
		((EditText) login.findViewById(R.id.dldq_login_phone)).setText(phone);
		((EditText) login.findViewById(R.id.dldq_login_passwd)).setText("123456");
		login.findViewById(R.id.dldq_login_confirm).performClick();
		nextStarted(MainActivity1.class);
	}

	/** A server request sent through the app's RequestUtil; returns the reply's data. */
	private String request(String... pairs) {
		// pairs must alternate key and value and have an even count; they are added on top of the
		// app's default params. The reply is stored in a one-element array because the lambda
		// cannot assign a local variable. The method waits until it is set, then returns only the
		// data part of the parsed result.
		RequestParams params = RequestUtil.getParams();
		for (int i = 0; i < pairs.length; i += 2) {
			params.put(pairs[i], pairs[i + 1]);
		}
		String[] reply = new String[1];
		RequestUtil.requestResultPost(params, data -> reply[0] = data);
		until(() -> reply[0] != null);
		return DldqUtils.parseResult(RuntimeEnvironment.getApplication(), reply[0]).getData();
	}

	/**
	 * Loads the goods as the current user sees them and opens the shopping screen with that
	 * Product in the product extra.
	 */
	private ShoppingActivity shopping(int goodsId) {
		Product product = new Gson().fromJson(request("method", "goods.detail", "goodsId", goodsId + "",
				"userId", MiniuApplication.getInstance().getLoginUser().getUserId()), Product.class);
		return Robolectric.buildActivity(ShoppingActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShoppingActivity.class).putExtra("product", product))
				.setup().get();
	}

	/** The lists start their first load half a second after they show. */
	private ListView list(Activity a) {
		// Advancing the main looper by one second gets past that delay, so callers can then wait
		// on the adapter's count.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return ((PullToRefreshListView) a.findViewById(R.id.orders_main_listview)).getRefreshableView();
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Alice asks Bob to buy goods 1 with the address that the address screens saved as default. */
	private String placeOrder() {
		// The default address is stored as name, phone and street separated by commas. It is set
		// before the shopping screen is built.
		PreferenceUtils.getInstance(RuntimeEnvironment.getApplication())
				.setDefaultAddress("Alice Wang,13800000001,上海市浦东新区世纪大道100号");
		shopping(1).findViewById(R.id.shopping_confirm).performClick();
		return nextStarted(OrderDetailActivity1.class).getStringExtra("order_num");
	}

	@Test
	public void askingABuyerSendsQuantityMessageAndChosenAddressAndOpensTheOrder() {
		signIn("13800000001");
		ShoppingActivity shopping = shopping(1);
		// Goods 1 belong to Bob, whose nickname is shown as the buyer.
		assertEquals("Bob", text(shopping, R.id.shopping_nickname));
		// The count starts at 1: two adds and one removal leave 2, which later appears as
		// orderNum=2 in the sent request.
		shopping.findViewById(R.id.shopping_add).performClick();
		shopping.findViewById(R.id.shopping_add).performClick();
		shopping.findViewById(R.id.shopping_del).performClick();
		assertEquals("2", text(shopping, R.id.shopping_number));

		shopping.findViewById(R.id.shopping_content_view).performClick();
		Intent msgIntent = nextStarted(LeaveMsgActivity.class);
		// The message picker receives the current message, empty so far, and returns the typed
		// text as its result.
		assertEquals("", msgIntent.getStringExtra("leaveMsg"));
		LeaveMsgActivity msg = Robolectric.buildActivity(LeaveMsgActivity.class, msgIntent).setup().get();
		((EditText) msg.findViewById(R.id.leave_msg_content)).setText("要黑色");
		msg.findViewById(R.id.dldq_actionbar_right).performClick();
		assertTrue(msg.isFinishing());
		// The picker's result code and intent are passed back to the shopping screen through
		// receiveResult.
		shadowOf(shopping).receiveResult(msgIntent, shadowOf(msg).getResultCode(), shadowOf(msg).getResultIntent());

		shopping.findViewById(R.id.shopping_area_view).performClick();
		Intent areaIntent = nextStarted(MiniuAddressActivity.class);
		assertTrue(areaIntent.getBooleanExtra("is_choose_mode", false));
		MiniuAddressActivity area = Robolectric.buildActivity(MiniuAddressActivity.class, areaIntent).setup().get();
		ListView list = area.findViewById(R.id.postaladdresses_list);
		// The test waits until the list has loaded more than one address; clicking row 0 returns
		// that address as the picker's result.
		until(() -> list.getAdapter().getCount() > 1);
		list.performItemClick(null, 0, 0);
		shadowOf(shopping).receiveResult(areaIntent, shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());

		shopping.findViewById(R.id.shopping_confirm).performClick();
		String orderNo = nextStarted(OrderDetailActivity1.class).getStringExtra("order_num");
		assertTrue(shopping.isFinishing());
		// Each expected key=value pair must appear in the raw text of the last order.save request.
		// The whole request is used as the failure message, so a miss shows what was actually
		// sent. Order numbers begin with AP.
		assertEquals("申请已提交，请等待买手确认", ShadowToast.getTextOfLatestToast());
		String sent = StubServer.lastRequest("order.save");
		for (String part : new String[] {"goodsId=1", "orderNum=2", "leaveMessage=要黑色", "consignee=Alice Wang",
				"phone=13800000001", "address=上海市浦东新区世纪大道100号"}) {
			assertTrue(sent, sent.contains(part));
		}
		assertTrue(orderNo.startsWith("AP"));
	}

	@Test
	public void orderDetailShowsTheOrderComplainsRatesAndReloadsOnItsBroadcast() {
		signIn("13800000001");
		String orderNo = placeOrder();
		// The detail screen loads by order number, so its status stays empty until the reply
		// arrives; non-empty status text is the sign that loading has finished.
		OrderDetailActivity1 detail = Robolectric.buildActivity(OrderDetailActivity1.class,
				new Intent().putExtra("order_num", orderNo)).setup().get();
		until(() -> text(detail, R.id.order1_status).length() > 0);
		assertEquals("Bob", text(detail, R.id.order1_nickname));
		assertEquals("待确认", text(detail, R.id.order1_status));
		assertEquals("数量：1", text(detail, R.id.order1_count));
		assertEquals("Alice Wang 13800000001", text(detail, R.id.order1_name_phone));
		assertEquals("上海市浦东新区世纪大道100号", text(detail, R.id.order1_address));

		detail.findViewById(R.id.order1_complain).performClick();
		Intent complainIntent = nextStarted(ComplaineActivity.class);
		assertEquals(orderNo, complainIntent.getStringExtra("order_no"));
		ComplaineActivity complain = Robolectric.buildActivity(ComplaineActivity.class, complainIntent).setup().get();
		((EditText) complain.findViewById(R.id.dldq_complaine_content)).setText("买手不回复");
		complain.findViewById(R.id.dldq_actionbar_right).performClick();
		until(complain::isFinishing);
		assertTrue(StubServer.lastRequest("order.complaint").contains("orderNo=" + orderNo));

		detail.findViewById(R.id.order1_rate).performClick();
		// The rating goes to the other party, Bob (user id 2), together with the order number.
		Intent rateIntent = nextStarted(DldqPointActivity.class);
		assertEquals("2", rateIntent.getStringExtra("star_user_id"));
		assertEquals(orderNo, rateIntent.getStringExtra("order_number"));
		DldqPointActivity rate = Robolectric.buildActivity(DldqPointActivity.class, rateIntent).setup().get();
		until(() -> "Bob".equals(text(rate, R.id.star_point_nickname)));
		((RatingBar) rate.findViewById(R.id.star_point_ratingbar)).setProgress(4);
		// After progress 4 is submitted, Bob's profile must show one mark and a star point of 4.
		rate.findViewById(R.id.star_point_btn).performClick();
		until(rate::isFinishing);
		User bob = new Gson().fromJson(request("method", "user.baseInfo", "userId", "2"), User.class);
		assertEquals("1", bob.getMarkCount() + "");
		assertEquals("4", bob.getStarPoint() + "");

		((TextView) detail.findViewById(R.id.order1_status)).setText("");
		// The status is blanked so that a reload can be seen. A broadcast naming another order,
		// AP1, must leave it blank after the looper idles, while one naming this order must fill
		// it again.
		detail.sendBroadcast(new Intent("org.solsavia.miniu.UPDATE_ORDER_STATUS").putExtra("order_number", "AP1"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", text(detail, R.id.order1_status));
		detail.sendBroadcast(new Intent("org.solsavia.miniu.UPDATE_ORDER_STATUS").putExtra("order_number", orderNo));
		until(() -> text(detail, R.id.order1_status).length() > 0);
	}

	@Test
	public void myApplicationsAndTheBuyersOrdersListTheOrder() {
		signIn("13800000001");
		String orderNo = placeOrder();
		// With isOrder=false the screen lists the signed-in user's applications. After signing in
		// as Bob, isOrder=true lists the order Alice asked of him, with Alice's name and the apply
		// label.
		OrdersMainActivity1 applies = Robolectric.buildActivity(OrdersMainActivity1.class,
				new Intent().putExtra("isOrder", false)).setup().get();
		ListView list = list(applies);
		until(() -> list.getAdapter().getCount() > 0);
		assertEquals("我的申请", text(applies, R.id.dldq_actionbar_title));
		assertEquals("Bob", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.applies_item_nickname)).getText().toString());
		list.performItemClick(null, 0, 0);
		assertEquals(orderNo, nextStarted(OrderDetailActivity1.class).getStringExtra("order_num"));

		signIn("13800000002");
		OrdersMainActivity1 orders = Robolectric.buildActivity(OrdersMainActivity1.class,
				new Intent().putExtra("isOrder", true)).setup().get();
		ListView orderList = list(orders);
		until(() -> orderList.getAdapter().getCount() > 0);
		View row = orderList.getAdapter().getView(0, null, orderList);
		assertEquals("Alice", ((TextView) row.findViewById(R.id.orders_item_nickname)).getText().toString());
		assertEquals("申请代购", ((TextView) row.findViewById(R.id.orders_item_apply)).getText().toString());
	}

	@Test
	public void noAddressAFailedReplyAndAnUnknownOrderAreRefused() {
		signIn("13800000001");
		// With no default address and none chosen, confirm must show the order error and send
		// nothing. Removing at a count of 1 leaves it at 1, so the count never drops below 1.
		PreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).setDefaultAddress(null);
		ShoppingActivity shopping = shopping(1);
		shopping.findViewById(R.id.shopping_del).performClick();
		assertEquals("1", text(shopping, R.id.shopping_number));
		shopping.findViewById(R.id.shopping_confirm).performClick();
		assertEquals(shopping.getString(R.string.order_error_str), ShadowToast.getTextOfLatestToast());
		assertNull(StubServer.lastRequest("order.save"));

		PreferenceUtils.getInstance(shopping).setDefaultAddress("Alice Wang,13800000001,上海");
		// The goods are deleted on the server after this screen has loaded them, so the order
		// request is sent and fails. The screen must show the sending error, stay open and start
		// nothing. Waiting for the second toast ties the check to this reply and not to the
		// earlier error.
		ShoppingActivity gone = shopping(1);
		request("method", "goods.del", "userId", "2", "goodsId", "1");
		gone.findViewById(R.id.shopping_confirm).performClick();
		until(() -> StubServer.lastRequest("order.save") != null && ShadowToast.shownToastCount() == 2);
		assertEquals(shopping.getString(R.string.order_sending_error_str), ShadowToast.getTextOfLatestToast());
		assertFalse(gone.isFinishing());
		assertNull(app.peekNextStartedActivity());

		// An unknown order number must yield the not-found toast, the third toast in this test.
		Robolectric.buildActivity(OrderDetailActivity1.class, new Intent().putExtra("order_num", "AP0")).setup();
		until(() -> ShadowToast.shownToastCount() == 3);
		assertEquals("该订单不存在", ShadowToast.getTextOfLatestToast());

		// opened without a product extra, an address chosen: confirm is refused, nothing is sent
		ShoppingActivity bare = Robolectric.buildActivity(ShoppingActivity.class).setup().get();
		bare.findViewById(R.id.shopping_area_view).performClick();
		// An address arrives as the picker's result, but no product extra was given, so confirm
		// must still end in the sending error toast.
		PostAddress chosen = new Gson().fromJson("{\"realName\":\"Alice Wang\",\"phone\":\"13800000001\",\"address\":\"上海\"}", PostAddress.class);
		shadowOf(bare).receiveResult(nextStarted(MiniuAddressActivity.class), Activity.RESULT_OK, new Intent().putExtra("address", chosen));
		bare.findViewById(R.id.shopping_confirm).performClick();
		assertEquals(bare.getString(R.string.order_sending_error_str), ShadowToast.getTextOfLatestToast());
	}
}
