/*
 * Follows a search from the main screen's search button, through brand and keyword search, to the
 * result list. It then acts on result rows: owner avatar, the favourite popup, a broadcast share,
 * like, chat and buy. The same row helpers run on the tag list reached through the event page's
 * JavaScript bridge. Both lists are held to one rule: another user's goods can be liked, chatted
 * about and bought, and the signed-in user's own goods cannot. nextStarted waits for, pops and
 * checks one start, so each check consumes only the start its click caused.
 */
package org.solsavia.miniu.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.solsavia.miniu.AppCase;
import org.solsavia.miniu.R;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.solsavia.miniu.view.TitlePopup;
import stubserver.StubServer;
import org.solsavia.miniu.model.Product;
import org.solsavia.miniu.model.User;

public class SearchResultActivityTest extends AppCase {

	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	private Intent nextStarted(Class<?> expected) {
		until(() -> app.peekNextStartedActivity() != null);
		Intent intent = app.getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private Intent signIn() {
		LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
		((EditText) login.findViewById(R.id.dldq_login_phone)).setText("13800000001");
		((EditText) login.findViewById(R.id.dldq_login_passwd)).setText("123456");
		login.findViewById(R.id.dldq_login_confirm).performClick();
		// Returns the main screen's intent, so the test can build the screen the login started.
		return nextStarted(MainActivity1.class);
	}

	/** Opens the "more" sheet of a row and picks the timeline share. */
	private static void shareRowToTimeline(ListView lv, int i) {
		// The sheet's product_more_weixin_friend button must send a timeline request titled with
		// the goods' depict remark. Idling the looper lets that request go out before it is read.
		lv.getAdapter().getView(i, null, lv).findViewById(R.id.dldq_product_item_more).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.product_more_weixin_friend).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals(((Product) lv.getAdapter().getItem(i)).getDepictRemark(), req.message.title);
	}

	/** On another user's goods: the like is sent and counted at once, chat and buy open. */
	private void likeChatAndBuy(ListView lv, int i) {
		Product p = (Product) lv.getAdapter().getItem(i);
		long likes = p.getPraiseCount();
		View row = lv.getAdapter().getView(i, null, lv);
		// The like raises the item's praise count at once; the request is only confirmed
		// afterwards through the stub's log.
		row.findViewById(R.id.dldq_product_item_like_view).performClick();
		assertEquals(likes + 1, p.getPraiseCount());
		// String.valueOf turns a not-yet-logged null into "null", so contains can be polled
		// without a null check.
		until(() -> String.valueOf(StubServer.lastRequest("user.goodspraise.add")).contains("goodsId=" + p.getGoodsId()));
		row.findViewById(R.id.dldq_product_item_chat).performClick();
		assertEquals(p.getUserInfo().getHxUId(), nextStarted(ChatActivity.class).getStringExtra("userId"));
		row.findViewById(R.id.dldq_product_item_buy).performClick();
		// Buy passes the whole Product as a serializable extra, checked here by goods id.
		Product bought = (Product) nextStarted(ShoppingActivity.class).getSerializableExtra("product");
		assertEquals(p.getGoodsId(), bought.getGoodsId());
	}

	/** On my own goods: no buy, and no chat with myself. */
	private void refusesOwn(ListView lv, int i) {
		View row = lv.getAdapter().getView(i, null, lv);
		// The buy control is hidden on the signed-in user's own goods.
		assertEquals(View.GONE, row.findViewById(R.id.dldq_product_item_buy).getVisibility());
		row.findViewById(R.id.dldq_product_item_chat).performClick();
		assertEquals("不能和自己聊天", ShadowToast.getTextOfLatestToast());
		// peek, not get: nothing may have been queued by the refused chat.
		assertEquals(null, app.peekNextStartedActivity());
	}

	/** Chanel's goods 9 loses its images and takes the row of goods 1: its own time, no picture. */
	private static void imagelessGoodsInARecycledRow(ListView lv) {
		until(() -> lv.getAdapter().getCount() == 2);
		View row = lv.getAdapter().getView(1, null, lv);
		Product bare = (Product) lv.getAdapter().getItem(0);
		// Emptying item 0's images and binding it into row 1's view checks that a recycled row is
		// reset. The time hint must be item 0's own, and the grid must be hidden.
		bare.setGoodsImages("");
		bare.setGoodsImagesCount(0);
		lv.getAdapter().getView(0, row, lv);
		assertEquals(DldqUtils.getTimeFormat(lv.getContext(), bare.getCreateTime()),
				((TextView) row.findViewById(R.id.dldq_product_item_time)).getHint().toString());
		assertEquals(View.GONE, row.findViewById(R.id.dldq_product_item_gridview).getVisibility());
	}

	@Test
	public void searchABrandAndAKeywordAndActOnAResult() {
		Activity main = Robolectric.buildActivity(MainActivity1.class, signIn()).setup().get();
		((View) main.findViewById(R.id.stroll_listview).getParent()).findViewById(R.id.dldq_actionbar_right).performClick();
		MiniuSearchActivity search = Robolectric.buildActivity(MiniuSearchActivity.class, nextStarted(MiniuSearchActivity.class)).setup().get();
		GridView brands = search.findViewById(R.id.hot_brand_gridView);
		// The stub serves four hot brands, and position 1 is Gucci.
		until(() -> brands.getAdapter().getCount() == 4);
		brands.performItemClick(null, 1, 1);
		assertEquals("Gucci", nextStarted(SearchResultActivity.class).getStringExtra("searchKey"));

		search.findViewById(R.id.search_view).performClick();
		// An empty search only toasts; the next start checked is the keyword search.
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		((EditText) search.findViewById(R.id.miniu_search_content)).setText("Gucci");
		search.findViewById(R.id.search_view).performClick();
		Intent found = nextStarted(SearchResultActivity.class);
		assertEquals("Gucci", found.getStringExtra("searchKey"));

		SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, found).setup().get();
		ListView lv = result.findViewById(R.id.search_result_listview);
		// Gucci gives two results: row 0 belongs to another user, row 1 to the signed-in account.
		until(() -> lv.getAdapter().getCount() == 2);
		assertEquals("Gucci", ((TextView) result.findViewById(R.id.dldq_actionbar_title)).getText().toString());
		User owner = ((Product) lv.getAdapter().getItem(0)).getUserInfo();
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.dldq_product_item_img).performClick();
		// The row image opens the owner's profile with the owner's user id.
		assertEquals(owner.getUserId(), nextStarted(PersonInfoDetailActivity.class).getStringExtra("userId"));
		Product first = (Product) lv.getAdapter().getItem(0);
		// the favourite popup: add to wishes (the server keeps it), then buy
		lv.getChildAt(0).findViewById(R.id.dldq_product_item_more_view).performClick();
		((TitlePopup) app.getLatestPopupWindow()).getChildFavoriteView().performClick();
		// The regex needs & or the end after the id. If the goods id were 1, a log holding
		// goodsId=13 would not match.
		until(() -> String.valueOf(StubServer.lastRequest("user.collect.add")).matches(".*goodsId=" + first.getGoodsId() + "(&.*)?"));
		// Adding to wishes also marks the item as liked locally.
		assertEquals(1, first.getIsMyLike());
		lv.getChildAt(0).findViewById(R.id.dldq_product_item_more_view).performClick();
		((TitlePopup) app.getLatestPopupWindow()).getChildBuyView().performClick();
		assertEquals(first.getGoodsId() + "", nextStarted(MiniuOrderMainActivity.class).getStringExtra("goods_id"));
		// ProductAdapter's "more" sheet hands a share to its host as this broadcast.
		result.sendBroadcast(new Intent("org.solsavia.miniu.SHARE_TO_WEIXIN_ACTION").putExtra("product_info", first));
		// Idling lets the screen's receiver handle the broadcast before the request is read.
		shadowOf(Looper.getMainLooper()).idle();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		// The shared page URL ends with the goods id.
		assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.endsWith("goodsId=" + first.getGoodsId()));
		result.findViewById(R.id.private_chat_view).performClick();
		assertEquals(owner.getHxUId(), nextStarted(ChatActivity.class).getStringExtra("userId"));
		likeChatAndBuy(lv, 0);
		refusesOwn(lv, 1);
		// a later search shows the like kept by the server; a second tap takes it back
		SearchResultActivity again = Robolectric.buildActivity(SearchResultActivity.class, found).setup().get();
		ListView lv2 = again.findViewById(R.id.search_result_listview);
		until(() -> lv2.getAdapter().getCount() == 2);
		Product liked = (Product) lv2.getAdapter().getItem(0);
		// The second search's first item comes back praised with count 1, so the server kept the
		// like from likeChatAndBuy.
		assertEquals(1, liked.getIsMyPraise());
		assertEquals(1, liked.getPraiseCount());
		lv2.getAdapter().getView(0, null, lv2).findViewById(R.id.dldq_product_item_like_view).performClick();
		// A second tap on a praised item lowers its count at once and sends a cancel.
		assertEquals(0, liked.getPraiseCount());
		until(() -> String.valueOf(StubServer.lastRequest("user.goodspraise.cancel")).contains("goodsId=" + liked.getGoodsId()));

		// Reusing the intent with Chanel gives two results, and the first has its images stripped
		// by the helper.
		found.putExtra("searchKey", "Chanel");
		imagelessGoodsInARecycledRow(Robolectric.buildActivity(SearchResultActivity.class, found).setup().get()
				.findViewById(R.id.search_result_listview));

		found.putExtra("searchKey", "no-such-goods");
		SearchResultActivity none = Robolectric.buildActivity(SearchResultActivity.class, found).setup().get();
		// With no results the count cannot mark the load's end, so the progress dialog closing is
		// polled instead.
		until(() -> !none.mProgressDialog.isShowing());
		ListView empty = none.findViewById(R.id.search_result_listview);
		assertEquals(0, empty.getAdapter().getCount());
		// With an empty list, the screen's chat button starts nothing.
		none.findViewById(R.id.private_chat_view).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, app.peekNextStartedActivity());
	}

	@Test
	public void theEventPageCallsTheBridgeAndOpensATagPage() {
		signIn();
		User miniu = new User();
		// The app's client user carries the chat id that sendMessage opens a chat with.
		miniu.setHxUId("miniu_service");
		MiniuApplication.getInstance().setClient(miniu);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HDPageActivity.class).putExtra("url", RequestUtil.MINIU_INDEX_URL);
		HDPageActivity page = Robolectric.buildActivity(HDPageActivity.class, intent).setup().get();
		WebView web = page.findViewById(R.id.star_history_webview);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(RequestUtil.MINIU_INDEX_URL, shadow.getLastLoadedUrl());
		// JavaScript must be on for the page to call the bridge.
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// Feeding a title through the chrome client must set the action bar title.
		shadow.getWebChromeClient().onReceivedTitle(web, "Sale");
		assertEquals("Sale", ((TextView) page.findViewById(R.id.dldq_actionbar_title)).getText().toString());

		// The object registered as "android" is the activity itself.
		HDPageActivity bridge = (HDPageActivity) shadow.getJavascriptInterface("android");
		bridge.openGoodsDetail("3", "2");
		Intent detail = nextStarted(ProductDetailActivity.class);
		assertEquals("3", detail.getStringExtra("goodsId"));
		// The bridge takes the count as the string "2" and passes it on as int 2.
		assertEquals(2, detail.getIntExtra("goodsCount", 0));
		bridge.applyOrder("4");
		assertEquals("4", nextStarted(MiniuOrderMainActivity.class).getStringExtra("goods_id"));
		bridge.sendMessage("x");
		assertEquals("miniu_service", nextStarted(ChatActivity.class).getStringExtra("userId"));
		bridge.openTagPage("Gucci");
		Intent tag = nextStarted(FriendActivity.class);
		assertEquals("Gucci", tag.getStringExtra("product_tag"));

		FriendActivity friend = Robolectric.buildActivity(FriendActivity.class, tag).setup().get();
		ListView lv = friend.findViewById(R.id.friend_listview);
		until(() -> lv.getAdapter().getCount() == 2);
		assertEquals("Gucci", ((TextView) friend.findViewById(R.id.dldq_actionbar_title)).getText().toString());
		shareRowToTimeline(lv, 0);
		likeChatAndBuy(lv, 0);
		refusesOwn(lv, 1);
		// Changing the tag to Chanel reuses the intent for the recycled-row check on
		// FriendActivity.
		tag.putExtra("product_tag", "Chanel");
		imagelessGoodsInARecycledRow(Robolectric.buildActivity(FriendActivity.class, tag).setup().get()
				.findViewById(R.id.friend_listview));
	}
}
