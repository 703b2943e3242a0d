/*
 * Exercises the goods comments screen against StubServer: listing, sending comments and replies,
 * refusals, action buttons, more-menu entries, and paging by pull-to-refresh and scrolling. Tests
 * sign in through ProductDetailActivityTest's helper and open the screen for a goods id and count.
 * They then wait until the goods header is filled or the screen has closed itself. Checks compare
 * list rows, toasts, started activities and the last request the server recorded.
 */
package org.solsavia.miniu.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.solsavia.miniu.main.ProductDetailActivityTest.signIn;
import static org.solsavia.miniu.main.ProductDetailActivityTest.started;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.solsavia.miniu.AppCase;
import org.solsavia.miniu.R;
import org.solsavia.miniu.model.Comments;
import org.solsavia.miniu.view.pullfresh.PullToRefreshListView;

import stubserver.StubServer;

public class CommentsActivityTest extends AppCase {

	private CommentsActivity screen;
	private ListView list;

	private void open(String goodsId, int count) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)
				.putExtra("goodsId", goodsId).putExtra("goodsCount", count);
		screen = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
		// Rows are read from the ListView that sits inside the pull-to-refresh wrapper.
		list = ((PullToRefreshListView) screen.findViewById(R.id.comment_list)).getRefreshableView();
		// Moves the main looper's clock 500 ms forward, so work posted with a delay at start has
		// run before the wait begins.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Either outcome ends the wait: known goods fill the nickname header, and unknown goods
		// close the screen.
		until(() -> screen.isFinishing() || ((TextView) screen.findViewById(R.id.comments_nickname)).length() > 0);
	}

	private Comments row(int position) {
		// In these tests the newest comment sits at position 1, not 0.
		return (Comments) list.getItemAtPosition(position);
	}

	private void send(String text) {
		int before = list.getCount();
		((EditText) screen.findViewById(R.id.comment_input)).setText(text);
		screen.findViewById(R.id.comment_send).performClick();
		// Returns only once the list has gained a row.
		until(() -> list.getCount() > before);
	}

	@Test
	public void aCommentAndAReplyShowAtTheTopAndAfterReopening() {
		signIn("13800000001");
		open("14", 6);
		assertEquals("Carol", ((TextView) screen.findViewById(R.id.comments_nickname)).getText().toString());
		assertEquals(3, list.getCount());
		assertEquals("有的，欢迎私信", row(1).getContent());
		send("有别的颜色吗");
		assertEquals("有别的颜色吗", row(1).getContent());
		// A new comment goes out with status 1 and is addressed to user 3. The pattern accepts the
		// two fields in either order.
		assertTrue(StubServer.lastRequest("goods.comments.add").matches(".*(status=1.*toUserId=3|toUserId=3.*status=1).*"));
		// Tapping another user's comment turns the input into a reply to that commenter.
		list.performItemClick(null, 2, 0);
		EditText input = screen.findViewById(R.id.comment_input);
		assertEquals("回复 Carol", input.getHint().toString());
		send("好的");
		// A reply has status 2 and keeps the replied-to nickname, which the row shows before the
		// content.
		assertEquals(2, row(1).getStatus());
		assertEquals("Carol", row(1).getToUserNickName());
		TextView content = list.getAdapter().getView(1, null, list).findViewById(R.id.comments_item_content);
		assertEquals("回复Carol: 好的", content.getText().toString());

		open("14", 6);
		// Reopening reloads from the server: 3 rows plus the two sent comments gives 5, newest
		// first.
		assertEquals(5, list.getCount());
		assertEquals("好的", row(1).getContent());
		assertEquals("Alice", row(1).getFromUserNickName());
		assertEquals("有别的颜色吗", row(2).getContent());
	}

	@Test
	public void emptyCommentsOwnRepliesAndUnknownGoodsAreRefused() {
		signIn("13800000001");
		open("14", 6);
		screen.findViewById(R.id.comment_send).performClick();
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		// Without a new comment, position 2 holds the signed-in user's own comment, so a reply to
		// it is refused.
		list.performItemClick(null, 2, 0);
		assertEquals("不能回复自己的评论", ShadowToast.getTextOfLatestToast());
		// The looper runs first so that any request the refusals might have posted would already
		// be recorded.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(StubServer.lastRequest("goods.comments.add"));
		open("99", 1);
		// An unknown goods id closes the screen and shows a toast.
		assertTrue(screen.isFinishing());
		assertEquals("该商品不存在或已删除", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theGoodsMenuAndTheCommentersOpenTheirActions() {
		signIn("13800000001");
		open("14", 6);
		TextView praises = screen.findViewById(R.id.comments_like_count);
		// The like count is held in the hint and rises locally before the request reaches the
		// server.
		assertEquals("1", praises.getHint().toString());
		screen.findViewById(R.id.comments_like_view).performClick();
		assertEquals("2", praises.getHint().toString());
		until(() -> StubServer.lastRequest("user.goodspraise.add") != null);
		screen.findViewById(R.id.comments_chat).performClick();
		assertEquals("hx_3", started(ChatActivity.class).getStringExtra("userId"));
		screen.findViewById(R.id.comments_avatar).performClick();
		assertEquals(0, started(ImagePagerActivity.class).getIntExtra("image_index", -1));
		screen.findViewById(R.id.comments_buy).performClick();
		assertTrue(started(ShoppingActivity.class).hasExtra("product"));
		View rowView = list.getAdapter().getView(1, null, list);
		rowView.findViewById(R.id.comments_item_avatar).performClick();
		assertEquals("3", started(PersonInfoDetailActivity.class).getStringExtra("userId"));

		menu(R.id.product_more_weixin_friend);
		// The friends-circle entry shares to the timeline scene.
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXAPIFactory.getLastReq()).scene);
		menu(R.id.popup_text_buy);
		assertEquals("已加入心愿单", ShadowToast.getTextOfLatestToast());
		until(() -> StubServer.lastRequest("user.collect.add") != null);
		menu(R.id.product_more_complaint);
		// The complaint is confirmed through the dialog's negative button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		until(() -> "投诉成功，我们会尽快处理".equals(ShadowToast.getTextOfLatestToast()));

		open("12", 3);
		// Goods 12's menu offers a delete entry, confirmed the same way.
		menu(R.id.product_more_del);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	private void menu(int item) {
		screen.findViewById(R.id.comments_more).performClick();
		// The latest dialog is the menu that was just opened.
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
	}

	@Test
	public void pullDownReloadsPageOneAndScrollingLoadsTheNext() {
		signIn("13800000001");
		open("14", 6);
		for (int i = 0; i < 9; i++) {
			send("评论" + i);
		}
		open("14", 6);
		// There are eleven comments in all, but reopening shows 1 + 10 rows, so a page holds ten
		// comments.
		assertEquals(11, list.getCount());
		send("新评论");
		((PullToRefreshListView) screen.findViewById(R.id.comment_list)).doPullRefreshing(true, 0);
		// After one more comment there are twelve. The pull reloads page one only, back to 1 + 10
		// rows with the newest on top.
		until(() -> list.getCount() == 11);
		assertEquals("新评论", row(1).getContent());
		list.setSelection(10);
		// Selecting the last row moves the first visible item, so scroll loading fetches page two:
		// the remaining two comments, giving 11 + 2 = 13.
		until(() -> list.getCount() == 13);
		assertEquals("请问还有货吗？", row(12).getContent());
	}
}
