/*
 * Robolectric tests of the stroll feed on the main screen: paging, row layouts, praise, wishes,
 * the more menu, sharing, one-key download, and the links out of a row. openFeed signs in as Alice
 * and stores the main screen, its pull-to-refresh view, the inner list and the feed adapter in
 * fields that all other helpers share. Touch events drive pull-to-refresh and list scrolling
 * drives page loads, while plain HTTP calls to the app's request URL change the stub data outside
 * the app. Checks read adapter items and freshly made row views.
 */
package org.solsavia.miniu.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.solsavia.miniu.AppCase;
import org.solsavia.miniu.R;
import org.solsavia.miniu.adapter.StrollAdapter;
import org.solsavia.miniu.model.Product;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.PreferenceUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.solsavia.miniu.view.pullfresh.PullToRefreshListView;

import stubserver.StubServer;

public class StrollFragmentTest extends AppCase {

	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	/**
	 * Set by openFeed and read by every helper below, so openFeed or feed must run first in each
	 * test.
	 */
	private MainActivity1 main;
	private PullToRefreshListView pull;
	private ListView list;
	private StrollAdapter adapter;

	/** Signs in as Alice and opens the main screen, whose feed starts loading page 1 itself. */
	private void openFeed() {
		LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
		((EditText) login.findViewById(R.id.dldq_login_phone)).setText("13800000001");
		((EditText) login.findViewById(R.id.dldq_login_passwd)).setText("123456");
		login.findViewById(R.id.dldq_login_confirm).performClick();
		main = Robolectric.buildActivity(MainActivity1.class, nextStarted()).setup().get();
		pull = (PullToRefreshListView) main.findViewById(R.id.stroll_listview);
		list = pull.getRefreshableView();
		adapter = (StrollAdapter) list.getAdapter();
		// Advancing the main looper by one second lets timed posts from setup run, so the first
		// load can go out before callers wait on the adapter.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * A count of 10 marks the first page as loaded.
	 */
	private void feed() {
		openFeed();
		until(() -> adapter.getCount() == 10);
	}

	private Intent nextStarted() {
		until(() -> app.peekNextStartedActivity() != null);
		return app.getNextStartedActivity();
	}

	private Product item(int position) {
		return (Product) adapter.getItem(position);
	}

	/**
	 * Builds a new row with no recycled view each time, so it reflects the item's current state.
	 */
	private View row(int position) {
		return adapter.getView(position, null, list);
	}

	/** A finger pulls the list down; waits for the reload. */
	private void pullDown() {
		// Keeps the current first item so the wait can detect the reload: the reload must put a
		// different object at position 0, even when it holds the same goods.
		Product first = adapter.getCount() > 0 ? item(0) : null;
		long t = SystemClock.uptimeMillis();
		// Down at y 10, a move to y 150 and up, all with one timestamp, make a 140-pixel pull on
		// the list.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 150, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 150, 0));
		until(() -> adapter.getCount() > 0 && item(0) != first);
	}

	private void scrollToEnd() {
		// The first 5 steps scroll by -300 and the other 45 by 150, idling 20 ms after each so
		// scroll callbacks can run. The later steps reach the end of the list, where the next page
		// is requested.
		for (int i = 0; i < 50; i++) {
			list.scrollListBy(i < 5 ? -300 : 150);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private Dialog more(int position) {
		// The menu opened by a row's more button is a dialog; the newest dialog is returned so its
		// entries can be clicked.
		row(position).findViewById(R.id.dldq_product_item_more).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private void confirm() {
		// As in the other tests, the negative button is the one that confirms the action.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	/**
	 * Compares only the newest toast's text, so this passes as soon as that text is showing.
	 */
	private void toast(String text) {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Opens and closes a GET on the app's request URL with the given query, changing stub data
	 * without going through the app.
	 */
	private static void serverCall(String query) throws Exception {
		new URL(RequestUtil.REQUEST_URL + "?" + query).openStream().close();
	}

	@Test
	public void feedLoadsPageOneAppendsPageTwoAndKeepsTheListOnEmptyOrFailedLoads() throws Exception {
		// owners.charAt(id - 1) gives the owner of each of the 14 goods, for example goods 1 →
		// user 2, goods 3 → user 1 and goods 14 → user 3, so every delete names its owner and the
		// feed opens empty.
		String owners = "23123213232123";
		for (int id = 1; id <= 14; id++) {
			serverCall("method=goods.del&goodsId=" + id + "&userId=" + owners.charAt(id - 1));
		}
		openFeed();
		toast("暂无发布信息");
		assertEquals(0, adapter.getCount());
		// After the stub reset, the pull-down brings back page 1 with 10 rows, newest goods 14
		// first. The header must show the stored last-refresh time in the app's format.
		StubServer.reset();
		pullDown();
		assertEquals(10, adapter.getCount());
		assertEquals(14, item(0).getGoodsId());
		String label = DldqUtils.getTimeFormat(main, PreferenceUtils.getInstance(main).getFoundStrollLastRefreshTime());
		assertEquals(label, ((TextView) pull.getChildAt(0)).getText().toString());
		// The next page appends the remaining 4 goods, ending with goods 1 at index 13.
		scrollToEnd();
		until(() -> adapter.getCount() == 14);
		assertEquals(1, item(13).getGoodsId());
		// with no network the load fails and the list stays as it is
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the next page load fails with the no-network toast and the 14
		// rows stay.
		shadowOf(cm).setActiveNetworkInfo(null);
		scrollToEnd();
		toast(main.getString(R.string.network_isnot_available));
		assertEquals(14, adapter.getCount());
		// a praise sent with no network has no listener to tell: the app goes on
		row(0).findViewById(R.id.dldq_product_item_like_view).performClick();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// an empty third page leaves the list, and the same page is asked for again
		scrollToEnd();
		// The request must ask for page 3. Half a second later, the empty reply must not have
		// changed the list.
		until(() -> StubServer.lastRequest("goods.list").contains("currentPage=3"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(14, adapter.getCount());
	}

	private String hint(View row, int id) {
		return ((TextView) row.findViewById(id)).getHint().toString();
	}

	@Test
	public void rowsShowTheirImagesInTheMatchingLayoutWithPriceTimePlaceAndPraise() {
		feed();
		// goods 14..5 have 6, 4, 3, 2, 1, 9, 8, ... images
		int V = View.VISIBLE, I = View.INVISIBLE;
		// Per the image counts above: six images show the six-grid, three the three-grid and nine
		// the nine-grid, while other counts leave that layout invisible. Row 4, with one image,
		// has the single image view and no second one.
		assertEquals(V, row(0).findViewById(R.id.product_oneline_six).getVisibility());
		assertEquals(I, row(1).findViewById(R.id.product_oneline_six).getVisibility());
		assertEquals(I, row(1).findViewById(R.id.product_oneline_three).getVisibility());
		assertEquals(V, row(2).findViewById(R.id.product_oneline_three).getVisibility());
		assertEquals(I, row(3).findViewById(R.id.product_oneline_three).getVisibility());
		assertEquals(V, row(5).findViewById(R.id.product_oneline_nine).getVisibility());
		assertEquals(I, row(6).findViewById(R.id.product_oneline_nine).getVisibility());
		View single = row(4);
		assertTrue(single.findViewById(R.id.product_oneline_one) != null && single.findViewById(R.id.product_oneline_two) == null);
		// goods 5 without images takes that row: its own price and share, no picture
		item(9).setGoodsImages("");
		item(9).setGoodsImagesCount(0);
		// Passing row 4's view as the convert view makes the adapter rebind that same view for
		// item 9, so the checks below read the reused view.
		adapter.getView(9, single, list).findViewById(R.id.dldq_product_item_more).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.product_more_weixin).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The shared link must end with goods 5's id, which shows that the reused row's more
		// button acts on the newly bound item.
		assertTrue(((WXWebpageObject) ((SendMessageToWX.Req) WXAPIFactory.getLastReq()).message.mediaObject).webpageUrl.endsWith("goodsId=5"));
		assertEquals("98", hint(single, R.id.dldq_product_item_price));
		assertEquals(View.GONE, single.findViewById(R.id.dldq_product_item_gridview).getVisibility());
		View row = row(0);
		// Row values are shown as hints, not text: price 350, the area, one praise and the
		// formatted create time.
		assertEquals("350", hint(row, R.id.dldq_product_item_price));
		assertEquals("东京", hint(row, R.id.dldq_product_item_area));
		assertEquals("1", hint(row, R.id.dldq_product_item_like_count));
		assertEquals(DldqUtils.getTimeFormat(main, item(0).getCreateTime()), hint(row, R.id.dldq_product_item_time));
		// Row 6 shows a fixed label in the price slot instead of a number.
		assertEquals("询价请私信", hint(row(6), R.id.dldq_product_item_price));
	}

	@Test
	public void praiseAndUnpraiseChangeTheRowAtOnceAndStayOnTheServer() {
		feed();
		// A praise updates the row at once, before the server request has been seen: the count
		// goes from 1 to 2 and takes the label colour. After the reload, the server's count and
		// my-praise flag must agree.
		assertEquals(1, item(0).getPraiseCount());
		row(0).findViewById(R.id.dldq_product_item_like_view).performClick();
		TextView count = (TextView) row(0).findViewById(R.id.dldq_product_item_like_count);
		assertEquals("2", count.getHint().toString());
		assertEquals(main.getResources().getColor(R.color.label_text_color), count.getCurrentHintTextColor());
		until(() -> StubServer.lastRequest("user.goodspraise.add") != null);
		pullDown();
		assertEquals(2, item(0).getPraiseCount());
		assertEquals(1, item(0).getIsMyPraise());
		// Unpraise reverses both changes: the count goes back to 1 with the other colour, and
		// after the reload the server's flag is 0.
		row(0).findViewById(R.id.dldq_product_item_like_view).performClick();
		count = (TextView) row(0).findViewById(R.id.dldq_product_item_like_count);
		assertEquals("1", count.getHint().toString());
		assertEquals(main.getResources().getColor(R.color.order_no_color), count.getCurrentHintTextColor());
		until(() -> StubServer.lastRequest("user.goodspraise.cancel") != null);
		pullDown();
		assertEquals(1, item(0).getPraiseCount());
		assertEquals(0, item(0).getIsMyPraise());
	}

	@Test
	public void addToWishesShowsTheGoodsAsLikedInLaterLoads() {
		feed();
		assertEquals(0, item(0).getIsMyLike());
		// The menu's buy entry adds the goods to wishes with an immediate toast. The liked flag
		// appears only after a reload, once the server has received the collect request.
		more(0).findViewById(R.id.popup_text_buy).performClick();
		assertEquals(main.getString(R.string.add_to_wishes_str), ShadowToast.getTextOfLatestToast());
		until(() -> StubServer.lastRequest("user.collect.add") != null);
		pullDown();
		assertEquals(1, item(0).getIsMyLike());
	}

	@Test
	public void moreMenuDeletesMyGoodsAndComplainsAboutAnothersWithTheServersMessage() throws Exception {
		feed();
		// Goods 12 are Alice's own, so the delete succeeds and the row is dropped at once, 10 → 9.
		// The reload then confirms that the server no longer lists them.
		assertEquals(12, item(2).getGoodsId());
		more(2).findViewById(R.id.product_more_del).performClick();
		confirm();
		toast(main.getString(R.string.delete_product_success_str));
		assertEquals(9, adapter.getCount());
		pullDown();
		for (int i = 0; i < adapter.getCount(); i++) {
			assertFalse(item(i).getGoodsId() == 12);
		}
		// a delete the server refuses leaves the row
		assertEquals(7, item(6).getGoodsId());
		// Goods 7 are removed on the server outside the app first, so the app's own delete fails
		// and all 10 rows stay.
		serverCall("method=goods.del&goodsId=7&userId=1");
		more(6).findViewById(R.id.product_more_del).performClick();
		confirm();
		toast(main.getString(R.string.delete_product_failed_str));
		assertEquals(10, adapter.getCount());
		// A complaint about goods 14 succeeds. Goods 13 are deleted first, so their complaint
		// shows the server's not-found message in the toast.
		more(0).findViewById(R.id.product_more_complaint).performClick();
		confirm();
		toast("投诉成功，我们会尽快处理");
		serverCall("method=goods.del&goodsId=13&userId=2");
		more(1).findViewById(R.id.product_more_complaint).performClick();
		confirm();
		toast("该商品不存在或已删除");
	}

	@Test
	public void shareSendsTheGoodsPageToWeChatFriendsOrTimeline() {
		feed();
		more(0).findViewById(R.id.product_more_weixin_friend).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
		// The friend entry posts to the timeline scene and the plain WeChat entry to a chat
		// session. The title is the goods description, and the link ends with the user and goods
		// ids.
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals(item(0).getDepictRemark(), req.message.title);
		assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.endsWith("userId=1&goodsId=14"));
		more(0).findViewById(R.id.product_more_weixin).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SendMessageToWX.Req.WXSceneSession, ((SendMessageToWX.Req) WXAPIFactory.getLastReq()).scene);
	}

	@Test
	public void oneKeyDownloadSavesTheImagesUnlessTheOwnerForbidsIt() {
		feed();
		// The start toast shows at once and the finish toast afterwards, by which time goods 14's
		// 6 images are saved in dldq_download on external storage.
		more(0).findViewById(R.id.product_more_one_key).performClick();
		assertEquals("开始下载...", ShadowToast.getTextOfLatestToast());
		toast("下载完成...");
		File dir = new File(Environment.getExternalStorageDirectory(), "dldq_download");
		assertEquals(6, dir.listFiles().length);
		assertEquals(5, item(9).getGoodsId());
		// For goods 5 the owner has not allowed one-key download, so the request is refused with a
		// toast.
		more(9).findViewById(R.id.product_more_one_key).performClick();
		assertEquals("该用户未授权你使用此功能", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingAnImageOpensThePagerAtThatImage() {
		feed();
		// Tapping the second of six images starts the pager with all 6 URLs, open at index 1 and
		// titled 2/6.
		row(0).findViewById(R.id.product_oneline_two).performClick();
		Intent intent = nextStarted();
		assertEquals(6, intent.getStringArrayExtra("image_urls").length);
		ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
		assertEquals(1, ((ViewPager) pager.findViewById(R.id.image_pager)).getCurrentItem());
		assertEquals("2/6", ((TextView) pager.findViewById(R.id.dldq_actionbar_title)).getText().toString());
	}

	@Test
	public void avatarOpensTheOwnersProfileFromTheServer() {
		feed();
		// The avatar opens the profile of the owner, user 3, which fills from the server with the
		// name Carol and the same area as the row.
		row(0).findViewById(R.id.dldq_product_item_img).performClick();
		Intent intent = nextStarted();
		assertEquals("3", intent.getStringExtra("userId"));
		PersonInfoDetailActivity person = Robolectric.buildActivity(PersonInfoDetailActivity.class, intent).setup().get();
		TextView name = (TextView) person.findViewById(R.id.person_detail_nickname);
		until(() -> "Carol".equals(name.getText().toString()));
		assertEquals("东京", ((TextView) person.findViewById(R.id.person_detail_area)).getText().toString());
	}

	@Test
	public void buyTextAndChatOpenTheirScreensAndPersonCentreOpensTheMenu() {
		feed();
		// Buy passes the whole Product as a serializable extra. The button is hidden on Alice's
		// own goods in row 2.
		row(0).findViewById(R.id.dldq_product_item_buy).performClick();
		Intent intent = nextStarted();
		assertEquals(ShoppingActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(14, ((Product) intent.getSerializableExtra("product")).getGoodsId());
		assertEquals(View.GONE, row(2).findViewById(R.id.dldq_product_item_buy).getVisibility());
		// The description opens the comments screen with the goods id as a string and a goodsCount
		// of 6.
		row(0).findViewById(R.id.dldq_product_item_description).performClick();
		intent = nextStarted();
		assertEquals(CommentsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("14", intent.getStringExtra("goodsId"));
		assertEquals(6, intent.getIntExtra("goodsCount", 0));
		// Chat targets the owner's chat id hx_3 and the goods id. Chatting about one's own goods
		// is refused with a toast.
		row(0).findViewById(R.id.dldq_product_item_chat).performClick();
		intent = nextStarted();
		assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("hx_3", intent.getStringExtra("userId"));
		assertEquals("14", intent.getStringExtra("goodsId"));
		row(2).findViewById(R.id.dldq_product_item_chat).performClick();
		assertEquals("不能和自己聊天", ShadowToast.getTextOfLatestToast());
		// The private chat entry on the main screen also opens a chat with hx_3.
		main.findViewById(R.id.private_chat_view).performClick();
		assertEquals("hx_3", nextStarted().getStringExtra("userId"));
		// The sliding menu is closed until the action bar back button, found through the list's
		// parent, is clicked.
		assertFalse(main.getSlidingMenu().isMenuShowing());
		((View) pull.getParent()).findViewById(R.id.dldq_actionbar_back).performClick();
		assertTrue(main.getSlidingMenu().isMenuShowing());
	}
}
