/*
 * Checks the found page of the main screen, its channel rows and MoreBuyersActivity, where a buyer
 * can be followed and unfollowed. Follow changes show up at once in the row and in the signed-in
 * user's follow count, and they also persist when a channel is opened again. The list helper first
 * idles the main looper for 600 ms, so that delayed loads have run before the adapter is read. The
 * second test checks that the user's own row has no follow button, that paging past the end adds
 * nothing, and that an unknown channel is refused.
 */
package org.solsavia.miniu.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.solsavia.miniu.AppCase;
import org.solsavia.miniu.R;
import org.solsavia.miniu.model.Buyer;
import org.solsavia.miniu.view.pullfresh.PullToRefreshListView;

import stubserver.StubServer;

public class MoreBuyersActivityTest extends AppCase {

	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	private Intent nextStarted() {
		until(() -> app.peekNextStartedActivity() != null);
		return app.getNextStartedActivity();
	}

	private Activity signInToMain(String phone) {
		LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
		((EditText) login.findViewById(R.id.dldq_login_phone)).setText(phone);
		((EditText) login.findViewById(R.id.dldq_login_passwd)).setText("123456");
		login.findViewById(R.id.dldq_login_confirm).performClick();
		Intent main = nextStarted();
		// visible() attaches the window as well, which the found page's views need before they are
		// clicked and read.
		return Robolectric.buildActivity(MainActivity1.class, main).setup().visible().get();
	}

	private static ListView list(View root) {
		// Both screens use the same list id, so the caller passes the root whose list it wants.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return ((PullToRefreshListView) root.findViewById(R.id.buyer_listview)).getRefreshableView();
	}

	private static View row(ListView lv, int i) {
		// A new row view on each call, so it reflects the adapter's current data.
		return lv.getAdapter().getView(i, null, lv);
	}

	private MoreBuyersActivity openChannel(Intent intent) {
		MoreBuyersActivity buyers = Robolectric.buildActivity(MoreBuyersActivity.class, intent).setup().get();
		ListView lv = list(buyers.getWindow().getDecorView());
		// Waiting for a toast as well lets an unknown channel return instead of waiting forever
		// for rows.
		until(() -> lv.getAdapter().getCount() > 0 || ShadowToast.getLatestToast() != null);
		return buyers;
	}

	private static Button followButton(MoreBuyersActivity buyers, int i) {
		ListView lv = list(buyers.getWindow().getDecorView());
		// The list is fetched again each time, so the button read after a click shows the updated
		// state.
		return row(lv, i).findViewById(R.id.search_item_follow);
	}

	@Test
	public void newUserOpensAChannelFollowsABuyerAndUnfollows() {
		Activity main = signInToMain("13800000001");
		TextView buyersTab = main.findViewById(R.id.found_first_page);
		TextView feedTab = main.findViewById(R.id.found_second_page);
		feedTab.performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.found_second_page_bar).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.found_first_page_bar).getVisibility());
		// The selected tab shows its bar and turns its text black; the other tab's bar becomes
		// invisible.
		assertEquals(main.getResources().getColor(R.color.black), feedTab.getCurrentTextColor());
		buyersTab.performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.found_first_page_bar).getVisibility());
		assertEquals(main.getResources().getColor(R.color.black), buyersTab.getCurrentTextColor());
		main.findViewById(R.id.search_edit).performClick();
		assertEquals(MiniuSearchActivity.class.getName(), nextStarted().getComponent().getClassName());

		ListView channels = list(main.findViewById(R.id.found_view_pager));
		until(() -> channels.getAdapter().getCount() == 2);
		View channel = row(channels, 0);
		// The row puts its text in hints, which is why the asserts read getHint().
		assertEquals("香港", ((TextView) channel.findViewById(R.id.buyer_area)).getHint().toString());
		assertEquals("Bob", ((TextView) channel.findViewById(R.id.buyer_nickname_first)).getHint().toString());
		assertEquals(View.VISIBLE, channel.findViewById(R.id.buyer_avatar_first_authenticate).getVisibility());
		assertEquals(View.GONE, channel.findViewById(R.id.buyer_avatar_second_authenticate).getVisibility());
		// Only two buyers are in this channel, so the third slot is hidden and only the first is
		// authenticated.
		assertEquals(View.GONE, channel.findViewById(R.id.buyer_third_view).getVisibility());
		channel.findViewById(R.id.buyer_avatar_second).performClick();
		Intent person = nextStarted();
		assertEquals(PersonInfoDetailActivity.class.getName(), person.getComponent().getClassName());
		// The second avatar opens that buyer's detail page, with the buyer's id passed as userId.
		assertEquals("3", person.getStringExtra("userId"));
		channel.findViewById(R.id.buyer_header).performClick();
		Intent more = nextStarted();
		assertEquals(MoreBuyersActivity.class.getName(), more.getComponent().getClassName());
		assertEquals("1", more.getStringExtra("channel_id"));
		// a channel with no users, bound into that row, shows and opens none of the last one's
		((Buyer) channels.getAdapter().getItem(1)).getUserList().clear();
		// Passing row 0's view as the view to reuse checks that binding the empty channel clears
		// the old buyer's name and click target.
		channels.getAdapter().getView(1, channel, channels).findViewById(R.id.buyer_avatar_first).performClick();
		assertEquals(null, ((TextView) channel.findViewById(R.id.buyer_nickname_first)).getHint());
		assertEquals(null, app.peekNextStartedActivity());

		MoreBuyersActivity buyers = openChannel(more);
		assertEquals("香港", ((TextView) buyers.findViewById(R.id.dldq_actionbar_title)).getText().toString());
		assertEquals(buyers.getString(R.string.has_followed_str), followButton(buyers, 0).getText().toString());
		Button carol = followButton(buyers, 1);
		assertEquals(buyers.getString(R.string.follow_str), carol.getText().toString());
		carol.performClick();
		// The count changes at once, before the follow request is sent, which is why the wait for
		// the request comes after the asserts.
		assertEquals("2", MiniuApplication.getInstance().getLoginUser().getFollowCount());
		assertEquals(buyers.getString(R.string.has_followed_str), followButton(buyers, 1).getText().toString());
		until(() -> StubServer.lastRequest("user.follow.add") != null);
		buyers.findViewById(R.id.dldq_actionbar_back).performClick();
		assertTrue(buyers.isFinishing());

		// Opening the channel again shows Carol as followed, so the follow was kept on the server
		// and not only in the row.
		buyers = openChannel(more);
		carol = followButton(buyers, 1);
		assertEquals(buyers.getString(R.string.has_followed_str), carol.getText().toString());
		carol.performClick();
		assertEquals("1", MiniuApplication.getInstance().getLoginUser().getFollowCount());
		assertEquals(buyers.getString(R.string.follow_str), followButton(buyers, 1).getText().toString());
		until(() -> StubServer.lastRequest("user.follow.cancel") != null);
		MoreBuyersActivity again = openChannel(more);
		assertEquals(again.getString(R.string.follow_str), followButton(again, 1).getText().toString());
	}

	@Test
	public void ownRowHasNoButtonAndFailedRepliesAreShown() {
		Activity main = signInToMain("13800000003");
		ListView channels = list(main.findViewById(R.id.found_view_pager));
		until(() -> channels.getAdapter().getCount() == 2);
		((PullToRefreshListView) main.findViewById(R.id.buyer_listview)).onScrollStateChanged(channels, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		until(() -> StubServer.lastRequest("buyer.classify.list").contains("currentPage=2"));
		// Page 2 adds no channels, so the count stays at 2.
		assertEquals(2, channels.getAdapter().getCount());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreBuyersActivity.class);
		intent.putExtra("areaTag", "日本").putExtra("channel_id", "2");
		MoreBuyersActivity buyers = openChannel(intent);
		// Account "…0003" is the buyer in row 0 of this channel, so its own row has no follow
		// button while the others keep theirs.
		assertEquals(View.GONE, followButton(buyers, 0).getVisibility());
		assertEquals(View.VISIBLE, followButton(buyers, 1).getVisibility());

		intent.putExtra("channel_id", "99");
		// Cleared so that the wait below can only match a toast from this opening.
		ShadowToast.reset();
		openChannel(intent);
		until(() -> "该频道不存在".equals(ShadowToast.getTextOfLatestToast()));
	}
}
