/*
 * Covers ordering and payment as user "1", with the service account "miniu_service" as the chat
 * client. Buying goods "3" creates the unpaid order MN1002; each pay channel goes through a charge
 * request and a payment screen whose result reports failure. UnionPay first needs its plugin,
 * which is downloaded and offered for install. A paid order MN1001 takes an address from the
 * address book and shows its logistics, and unknown goods or orders are refused. answer forwards a
 * built screen's result to its caller, so the caller reacts as it would after a real return.
 */
package org.solsavia.miniu.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.solsavia.miniu.AppCase;
import org.solsavia.miniu.R;
import org.solsavia.miniu.model.Order;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.util.PreferenceUtils;
import org.solsavia.miniu.view.pullfresh.PullToRefreshListView;

import com.pingplusplus.android.PaymentActivity;

import stubserver.StubServer;

public class MiniuOrderMainActivityTest extends AppCase {

	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	@Before
	public void signIn() {
		// Set before each test, so every screen starts with a signed-in user "1" and a client
		// whose chat id the chat entry passes on.
		User alice = new User();
		alice.setUserId("1");
		MiniuApplication.getInstance().setUser(alice);
		User miniu = new User();
		miniu.setHxUId("miniu_service");
		MiniuApplication.getInstance().setClient(miniu);
	}

	private Intent nextStarted(Class<?> cls) {
		return nextStarted(cls.getName());
	}

	private Intent nextStarted(String cls) {
		until(() -> app.peekNextStartedActivity() != null);
		Intent intent = app.getNextStartedActivity();
		// Compares the class name as a string, so an intent that names a manifest alias, not a
		// Java class, can be checked too.
		assertEquals(cls, intent.getComponent().getClassName());
		return intent;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void shown(Activity a) {
		// The main view turns visible only once the order's data has been drawn, so asserts after
		// this see real content.
		until(() -> a.findViewById(R.id.order_main_view).getVisibility() == View.VISIBLE);
	}

	/** Runs the started screen and hands its result back to the caller. */
	private static void answer(Activity caller, Intent started, Intent run, Class<? extends Activity> cls) {
		Activity callee = Robolectric.buildActivity(cls, run).setup().get();
		// started must be the intent the caller launched, so that the result is matched to that
		// caller's request.
		shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	private void payAndSeeItFail(Activity order, int button, String channel) {
		order.findViewById(button).performClick();
		// the manifest's alias leads to the payment stand-in
		Intent started = nextStarted("org.solsavia.miniu.wxapi.WXPayEntryActivity");
		// Copies every extra, including the charge, and only changes the target, so the payment
		// screen runs on what the order screen sent.
		Intent pay = new Intent(started).setClassName(order, PaymentActivity.class.getName());
		assertTrue(StubServer.lastRequest("pingpp.charge.create").contains("payChannel=" + channel));
		// The charge carries the order number, which shows that the charge belongs to this order.
		assertTrue(pay.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE").contains("MN1002"));
		answer(order, started, pay, PaymentActivity.class);
		assertEquals("支付失败!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void buyAndTryEachPayChannelTheOrderStaysUnpaidWithoutAddress() {
		// Goods "3" produces the unpaid order MN1002, which the later asserts and the order list
		// test depend on.
		Intent buy = new Intent(RuntimeEnvironment.getApplication(), MiniuOrderMainActivity.class).putExtra("goods_id", "3");
		ActivityController<MiniuOrderMainActivity> screen = Robolectric.buildActivity(MiniuOrderMainActivity.class, buy).setup();
		Activity order = screen.get();
		shown(order);
		assertEquals("订单号：MN1002", text(order, R.id.order_no));
		assertEquals("待付款", text(order, R.id.order_detail_status));
		// address and logistics come only once the deposit is paid
		assertEquals(View.GONE, order.findViewById(R.id.order_detail_bottom_view).getVisibility());

		// (the button that reads "WeChat" pays by WeChat while the order is unpaid)
		payAndSeeItFail(order, R.id.order_detail_mm_pay, "wx");
		payAndSeeItFail(order, R.id.order_detail_alipay_pay, "alipay");

		// UnionPay without its plugin offers to download it
		order.findViewById(R.id.order_detail_bank_pay).performClick();
		// The negative button of the missing-plugin dialog starts the download, as the request
		// count below shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DownloadManager downloads = (DownloadManager) order.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		// the plugin is offered for install once its download has succeeded, even after the user left
		screen.pause().stop();
		Cursor download = downloads.query(new DownloadManager.Query());
		download.moveToFirst();
		// The download id is read from DownloadManager's own cursor, so the broadcast names the
		// same download that was enqueued.
		long id = download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID));
		Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
		order.sendBroadcast(done);
		shadowOf(Looper.getMainLooper()).idle();
		// The first completion broadcast comes while the download is not yet successful, so
		// nothing may be started.
		assertNull(app.getNextStartedActivity());
		shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		order.sendBroadcast(done);
		until(() -> app.peekNextStartedActivity() != null);
		// After success the plugin file is offered through a content URI, even though the screen
		// is stopped.
		assertEquals("content", app.getNextStartedActivity().getData().getScheme());
		screen.start().resume();
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "com.unionpay.uppay";
		// A package with this name counts as the installed plugin, so the next bank payment goes
		// straight to a charge with upacp.
		shadowOf(order.getPackageManager()).installPackage(plugin);
		payAndSeeItFail(order, R.id.order_detail_bank_pay, "upacp");

		order.findViewById(R.id.private_chat_view).performClick();
		// The chat opens with the client's chat id that signIn set, not with the user's id.
		assertEquals("miniu_service", nextStarted(ChatActivity.class).getStringExtra("userId"));

		// the detail screen shows the order still unpaid, still without the address block
		Intent detail = new Intent(order, MiniuOrderDetailActivity.class).putExtra("order_num", "MN1002");
		Activity again = Robolectric.buildActivity(MiniuOrderDetailActivity.class, detail).setup().get();
		shown(again);
		assertEquals(View.VISIBLE, again.findViewById(R.id.order_info_not_paied_view).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.order_detail_bottom_view).getVisibility());
		payAndSeeItFail(again, R.id.order_detail_alipay_pay, "alipay");
	}

	@Test
	public void myOrdersNewestFirstPaidOneTakesAnAddressAndShowsLogistics() {
		Intent buy = new Intent(RuntimeEnvironment.getApplication(), MiniuOrderMainActivity.class).putExtra("goods_id", "3");
		// Buying first makes MN1002 exist, so the list then holds it as the newest order, ahead of
		// MN1001.
		shown(Robolectric.buildActivity(MiniuOrderMainActivity.class, buy).setup().get());

		Activity mine = Robolectric.buildActivity(MiniuOrderListActivity.class).setup().get();
		// The 600 ms lets the list's delayed first load run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		ListView list = ((PullToRefreshListView) mine.findViewById(R.id.miniu_order_listview)).getRefreshableView();
		until(() -> list.getAdapter().getCount() >= 2);
		assertEquals("MN1002", ((Order) list.getAdapter().getItem(0)).getOrderNo());
		View paid = list.getAdapter().getView(1, null, list);
		assertEquals("已付款", ((TextView) paid.findViewById(R.id.order_item_status)).getText().toString());

		// Row 1 is the paid MN1001, so the detail below shows the paid block.
		list.performItemClick(paid, 1, 1);
		Activity detail = Robolectric.buildActivity(MiniuOrderDetailActivity.class, nextStarted(MiniuOrderDetailActivity.class)).setup().get();
		shown(detail);
		assertEquals("订单号：MN1001", text(detail, R.id.order_no));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.order_detail_has_paied_view).getVisibility());

		// the paid order has no address yet: pick one, it is bound to the order and kept as default
		detail.findViewById(R.id.order_detail_add_address).performClick();
		Intent choose = nextStarted(MiniuAddressActivity.class);
		assertTrue(choose.getBooleanExtra("is_choose_mode", false));
		Activity addresses = Robolectric.buildActivity(MiniuAddressActivity.class, choose).setup().get();
		ListView book = addresses.findViewById(R.id.postaladdresses_list);
		until(() -> book.getCount() == 2);
		// In choose mode, tapping a row sets that address as the screen's result and does not open
		// an edit form.
		book.performItemClick(null, 0, 0);
		shadowOf(detail).receiveResult(choose, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
		// The name and the mobile number are shown joined by three spaces.
		assertEquals("Alice Wang   13800000001", text(detail, R.id.order_detail_address_name_mobile));
		// String.valueOf turns a missing request into "null", so the wait keeps going instead of
		// throwing.
		until(() -> String.valueOf(StubServer.lastRequest("user.order.address")).contains("orderNo=MN1001"));
		assertEquals("Alice Wang,13800000001,上海市浦东新区世纪大道100号", PreferenceUtils.getInstance(detail).getDefaultAddress());

		detail.findViewById(R.id.order_detail_check_wl).performClick();
		Activity wl = Robolectric.buildActivity(MiniuOrderWlActivity.class, nextStarted(MiniuOrderWlActivity.class)).setup().get();
		shown(wl);
		ListView events = ((PullToRefreshListView) wl.findViewById(R.id.wl_listview)).getRefreshableView();
		assertEquals(3, events.getAdapter().getCount());
		TextView newest = events.getAdapter().getView(0, null, events).findViewById(R.id.wl_item_step);
		TextView older = events.getAdapter().getView(1, null, events).findViewById(R.id.wl_item_step);
		assertTrue(newest.getText().toString().startsWith("快件派送中"));
		// The newest event at row 0 uses the current color, and older events use the normal color.
		assertEquals(wl.getResources().getColor(R.color.order_wl_current_color), newest.getCurrentTextColor());
		assertEquals(wl.getResources().getColor(R.color.order_wl_normal_color), older.getCurrentTextColor());
	}

	@Test
	public void unknownGoodsAndOrdersAreRefused() {
		Intent buy = new Intent(RuntimeEnvironment.getApplication(), MiniuOrderMainActivity.class).putExtra("goods_id", "999");
		Robolectric.buildActivity(MiniuOrderMainActivity.class, buy).setup();
		// Goods "999" are unknown, and only the toast shows that the order screen refused them.
		until(() -> "该商品不存在或已删除".equals(ShadowToast.getTextOfLatestToast()));

		Intent detail = new Intent(RuntimeEnvironment.getApplication(), MiniuOrderDetailActivity.class).putExtra("order_num", "MN9");
		Activity none = Robolectric.buildActivity(MiniuOrderDetailActivity.class, detail).setup().get();
		until(() -> "该订单不存在".equals(ShadowToast.getTextOfLatestToast()));
		// An unknown order number leaves the main view hidden and starts no other screen.
		assertEquals(View.GONE, none.findViewById(R.id.order_main_view).getVisibility());
		assertNull(app.peekNextStartedActivity());
	}
}
