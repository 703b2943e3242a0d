/*
 * Drives the profile lists end to end against the stub server. Each test signs in through the
 * login form, builds a list screen with Robolectric and idles the main looper. It then polls until
 * the adapter has filled, taps rows and checks the Intent each tap started. The follow test writes
 * with one account and reads with another, so only server state links the two halves. aliceSends
 * reaches the server through the app's request utility, and page fetches the URL a WebView was
 * given. Assertions built on these two helpers therefore compare against what the server holds.
 */
package org.solsavia.miniu.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.webkit.WebView;

import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.solsavia.miniu.AppCase;
import org.solsavia.miniu.R;
import org.solsavia.miniu.model.ProductItem;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.model.Wishes;
import org.solsavia.miniu.util.RequestUtil;
import org.solsavia.miniu.view.pullfresh.PullToRefreshListView;

import stubserver.StubServer;

/** The lists the profile page opens (follows, fans, wishes, releases) and the server's web pages. */
public class MyFollowActivityTest extends AppCase {

	/**
	 * Logs out first so the login form starts with no user held; both test accounts share the
	 * password typed below.
	 */
	private static void signIn(String phone) {
		MiniuApplication.getInstance().logout();
		LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
		((EditText) login.findViewById(R.id.dldq_login_phone)).setText(phone);
		((EditText) login.findViewById(R.id.dldq_login_passwd)).setText("123456");
		login.findViewById(R.id.dldq_login_confirm).performClick();
		// Takes the screen the login starts off the queue, so a later clickRow gets the row's own
		// start and not the login's.
		MeMainFragmentTest.nextStarted();
	}

	/** Opens the screen and waits until its list holds at least the given number of rows. */
	private static ListView list(Class<? extends Activity> cls, int rows) {
		Activity a = Robolectric.buildActivity(cls).setup().get();
		// Advances the main looper by 600 ms so work the screen posts during setup has run before
		// the row count is polled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// The pull-to-refresh widget wraps the real ListView; adapter reads and item clicks go
		// through getRefreshableView.
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.profile_listview)).getRefreshableView();
		// At least, not exactly: callers that care about the exact count assert it themselves, as
		// myReleasesListMyGoodsNewestFirst does with six.
		until(() -> list.getAdapter().getCount() >= rows);
		return list;
	}

	private static Intent clickRow(ListView list, int position) {
		// The position doubles as the row id, and the view is null, so this only works for item
		// listeners that read the position or id.
		list.performItemClick(null, position, position);
		return MeMainFragmentTest.nextStarted();
	}

	@Test
	public void followABuyerThenFindThemInMyFollowsAndMeInTheirFans() {
		// 13800000001 is the account the wallet page later names Alice, user id 1.
		signIn("13800000001");
		MoreBuyersActivity buyers = Robolectric.buildActivity(MoreBuyersActivity.class,
				new Intent().putExtra("channel_id", "2")).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		ListView buyerList = ((PullToRefreshListView) buyers.findViewById(R.id.buyer_listview)).getRefreshableView();
		// With channel_id "2" the stub serves two buyers, and Carol is row 0.
		until(() -> buyerList.getAdapter().getCount() == 2);
		User carol = (User) buyerList.getAdapter().getItem(0);
		assertEquals("Carol", carol.getNickName());
		// getView builds a detached row for position 0; clicking its follow control still sends
		// the request.
		buyerList.getAdapter().getView(0, null, buyerList).findViewById(R.id.search_item_follow).performClick();
		// The click returns before the request is logged, so the follows list is only opened once
		// the stub has seen user.follow.add.
		until(() -> StubServer.lastRequest("user.follow.add") != null);

		ListView follows = list(MyFollowActivity.class, 2);
		assertEquals("Carol", ((User) follows.getAdapter().getItem(0)).getNickName());
		Intent detail = clickRow(follows, 0);
		assertEquals(PersonInfoDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Carol's user id 3 travels as a string extra, not an int.
		assertEquals("3", detail.getStringExtra("userId"));
		// unfollowing from the list reaches the server
		follows.getAdapter().getView(0, null, follows).findViewById(R.id.search_item_follow).performClick();
		until(() -> StubServer.lastRequest("user.follow.cancel") != null);
		// followUserId=3 in the logged query ties the cancel to Carol's row.
		assertTrue(StubServer.lastRequest("user.follow.cancel").contains("followUserId=3"));

		// signIn logs the first account out, so the fans list below is fetched for the second
		// account.
		signIn("13800000002");
		ListView fans = list(MyFansActivity.class, 2);
		ListAdapter adapter = fans.getAdapter();
		assertEquals("Carol", ((User) adapter.getItem(0)).getNickName());
		assertEquals("Alice", ((User) adapter.getItem(1)).getNickName());
	}

	/** A goods request of Alice's, as the feed's screens send it. */
	private static void aliceSends(String method, String goodsId) {
		// Starts from the params RequestUtil hands out and sets userId 1 explicitly, so the
		// request acts as user 1 whatever user the app holds.
		RequestParams params = RequestUtil.getParams();
		params.put("userId", "1");
		params.put("goodsId", goodsId);
		params.put("method", method);
		// The callback is null, so the reply is never read; completion is judged only by the stub
		// having logged the method.
		RequestUtil.requestResultGet(params, null);
		until(() -> StubServer.lastRequest(method) != null);
	}

	@Test
	public void goodsAddedToWishesShowInMyWishes() {
		signIn("13800000001");
		// the collect request as the feed sends it
		aliceSends("user.collect.add", "9");

		ListView wishes = list(MyWishesActivity.class, 2);
		// Goods 9, the wish just added, sits in row 0, ahead of goods 13.
		assertEquals(9, ((Wishes) wishes.getAdapter().getItem(0)).getGoodsId());
		assertEquals(13, ((Wishes) wishes.getAdapter().getItem(1)).getGoodsId());
		Intent goods = clickRow(wishes, 0);
		assertEquals(ProductDetailActivity.class.getName(), goods.getComponent().getClassName());
		assertEquals("9", goods.getStringExtra("goodsId"));
		// the goods' nine images fill the detail's grid
		Activity detail = Robolectric.buildActivity(ProductDetailActivity.class, goods).setup().get();
		// The like count is empty until the detail load returns, so a non-empty count marks the
		// grid as filled too.
		until(() -> ((TextView) detail.findViewById(R.id.product_detail_like_count)).length() > 0);
		// Nine images fill the grid through its ninth cell, so the pager should open at index 8 of
		// 9 URLs.
		assertImages(detail, R.id.product_oneline_nine, 9);
	}

	/** The grid's last shown image opens the pager on the goods' images, at the last one. */
	private static void assertImages(Activity screen, int lastImage, int count) {
		// Worked example: assertImages(screen, R.id.product_oneline_five, 4) expects four URLs and
		// index 3.
		screen.findViewById(lastImage).performClick();
		Intent pager = MeMainFragmentTest.nextStarted();
		assertEquals(count, pager.getStringArrayExtra("image_urls").length);
		// The default -1 makes a missing extra fail instead of passing as 0.
		assertEquals(count - 1, pager.getIntExtra("image_index", -1));
	}

	@Test
	public void myReleasesListMyGoodsNewestFirst() {
		signIn("13800000002");
		ListView releases = list(MyReleaseActivity.class, 6);
		ListAdapter adapter = releases.getAdapter();
		assertEquals(6, adapter.getCount());
		// Goods 13 heads the list and goods 1 ends it, so for this account the ids run from
		// highest to lowest.
		assertEquals(13, ((ProductItem) adapter.getItem(0)).getGoodsId());
		assertEquals(1, ((ProductItem) adapter.getItem(5)).getGoodsId());
		// A release row opens the comments screen, not the goods detail, and passes the goods id
		// as a string.
		Intent comments = clickRow(releases, 0);
		assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("13", comments.getStringExtra("goodsId"));
		Activity screen = Robolectric.buildActivity(CommentsActivity.class, comments).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// The nickname fills when the comments load returns; the grid is only clicked after that.
		until(() -> ((TextView) screen.findViewById(R.id.comments_nickname)).length() > 0);
		assertImages(screen, R.id.product_oneline_five, 4);
	}

	/** The page at the URL that the screen's WebView loaded, as the server serves it. */
	private static String page(Activity screen, String url) {
		// First checks the WebView was given exactly this URL. Robolectric's WebView does not load
		// pages, so the page is then read straight from the server.
		assertEquals(url, shadowOf((WebView) screen.findViewById(R.id.star_history_webview)).getLastLoadedUrl());
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Wrapping the checked exception lets page be called inside assertion expressions.
			throw new UncheckedIOException(e);
		}
	}

	@Test
	public void theServerPagesShowWhatTheUserDid() {
		// This sign-in returns the main screen, whose tab bar is clicked further down.
		Activity main = MeMainFragmentTest.signIn("13800000001");
		assertTrue(page(Robolectric.buildActivity(AgreementActivity.class).setup().get(), RequestUtil.USER_AGREEMENT).contains("用户协议"));
		// The wallet URL ends with the user id, here 1 for the signed-in account.
		String wallet = page(Robolectric.buildActivity(MyWalletActivity.class).setup().get(), RequestUtil.MY_WALLET_URL + "1");
		// The page is the assertion message, so a failure prints what the server sent.
		assertTrue(wallet, wallet.contains("Alice的钱包") && wallet.contains("MN1001: ￥2800.00"));
		// a 4-star rating of Bob shows in his rating history
		DldqPointActivity rate = Robolectric.buildActivity(DldqPointActivity.class,
				new Intent().putExtra("star_user_id", "2").putExtra("order_number", "MN1001")).setup().get();
		until(() -> ((TextView) rate.findViewById(R.id.star_point_nickname)).length() > 0);
		((RatingBar) rate.findViewById(R.id.star_point_ratingbar)).setProgress(4);
		rate.findViewById(R.id.star_point_btn).performClick();
		// The rating screen finishing marks the submit as handled, so the history is fetched only
		// after it.
		until(rate::isFinishing);
		String history = page(Robolectric.buildActivity(StarHistoryActivity.class, new Intent().putExtra("user_id", "2")).setup().get(),
				RequestUtil.SHOW_POINT_HISTORY + "2");
		assertTrue(history, history.contains("评分次数: 1") && history.contains("平均分: 4.0"));

		// the tab bar's third label opens the index page; a tag whose only goods is deleted leaves it
		main.findViewById(R.id.index_third_page).performClick();
		HDPageActivity index = Robolectric.buildActivity(HDPageActivity.class, MeMainFragmentTest.nextStarted()).setup().get();
		// The served page HTML-escapes the quotes around the tag, hence &quot; in the match.
		assertTrue(page(index, RequestUtil.MINIU_INDEX_URL).contains("openTagPage(&quot;鞋子&quot;)"));
		// Goods 3 is the only goods under that tag, so after the delete the same URL no longer
		// lists it.
		aliceSends("goods.del", "3");
		String text = page(index, RequestUtil.MINIU_INDEX_URL);
		assertTrue(text.contains("openTagPage(&quot;包包&quot;)") && !text.contains("鞋子"));
		((HDPageActivity) shadowOf((WebView) index.findViewById(R.id.star_history_webview)).getJavascriptInterface("android"))
				.openTagPage("包包");
		// openTagPage, called on the object registered as the "android" JavaScript interface,
		// starts FriendActivity as a page script would.
		Activity tag = Robolectric.buildActivity(FriendActivity.class, MeMainFragmentTest.nextStarted()).setup().get();
		ListView goods = tag.findViewById(R.id.friend_listview);
		until(() -> goods.getAdapter().getCount() == 3);
	}
}
