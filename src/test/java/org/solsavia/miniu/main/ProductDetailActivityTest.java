/*
 * Exercises the goods detail screen against the stub server. It covers liking and unliking, the
 * screens its image, avatar, chat and buy controls start, WeChat sharing and an unknown goods id.
 * Sign-in goes through the login form and then clears queued starts, so started sees only what
 * later clicks cause. Reopening the same goods with open is a fresh fetch, which is how the tests
 * tell that a like was kept by the server.
 */
package org.solsavia.miniu.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.solsavia.miniu.AppCase;
import org.solsavia.miniu.R;
import org.solsavia.miniu.model.User;

import stubserver.StubServer;

public class ProductDetailActivityTest extends AppCase {

	/**
	 * One shadow of the application serves every helper and test in the class.
	 */
	static final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	static void signIn(String phone) {
		LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
		((EditText) login.findViewById(R.id.dldq_login_phone)).setText(phone);
		((EditText) login.findViewById(R.id.dldq_login_passwd)).setText("123456");
		login.findViewById(R.id.dldq_login_confirm).performClick();
		until(() -> MiniuApplication.getInstance().getLoginUser() != null);
		// Drops the starts the login queued, so started() sees only later ones.
		app.clearNextStartedActivities();
	}

	static Intent started(Class<?> cls) {
		// No wait here: each call follows a click that starts its screen at once, and an empty
		// queue gives null and fails.
		Intent intent = app.getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private ProductDetailActivity open(String goodsId, int count) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class)
				.putExtra("goodsId", goodsId).putExtra("goodsCount", count);
		return Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
	}

	private TextView loaded(ProductDetailActivity detail) {
		TextView likes = detail.findViewById(R.id.product_detail_like_count);
		// The like count stays empty until the load reply fills it, so a non-empty count marks the
		// load as done.
		until(() -> likes.getText().length() > 0);
		return likes;
	}

	@Test
	public void likeAndUnlikeToggleTheWishAndTheCount() {
		signIn("13800000001");
		ProductDetailActivity detail = open("14", 6);
		TextView likes = loaded(detail);
		assertEquals("Carol", ((TextView) detail.findViewById(R.id.product_detail_nickname)).getText().toString());
		assertEquals("￥350", ((TextView) detail.findViewById(R.id.product_detail_price)).getText().toString());
		assertEquals("0人喜欢", likes.getText().toString());
		detail.findViewById(R.id.product_detail_favorite).performClick();
		// The count and toast change at once, before the request is logged.
		assertEquals("1人喜欢", likes.getText().toString());
		assertEquals("已加入心愿单", ShadowToast.getTextOfLatestToast());
		until(() -> StubServer.lastRequest("user.collect.add") != null);
		// A freshly opened detail of goods 14 reads one like back from the server.
		assertEquals("1人喜欢", loaded(open("14", 6)).getText().toString());
		detail.findViewById(R.id.product_detail_favorite).performClick();
		assertEquals("0人喜欢", likes.getText().toString());
		until(() -> StubServer.lastRequest("user.collect.del") != null);
		assertEquals("0人喜欢", loaded(open("14", 6)).getText().toString());
	}

	@Test
	public void imagesChatBuyAndShareOpenTheirScreens() {
		signIn("13800000001");
		ProductDetailActivity detail = open("14", 6);
		loaded(detail);
		detail.findViewById(R.id.product_oneline_three).performClick();
		Intent pager = started(ImagePagerActivity.class);
		assertEquals(6, pager.getStringArrayExtra("image_urls").length);
		// product_oneline_three is the third cell, so the pager opens at index 2 of the six
		// images.
		assertEquals(2, pager.getIntExtra("image_index", -1));
		detail.findViewById(R.id.product_detail_avatar).performClick();
		pager = started(ImagePagerActivity.class);
		// The avatar opens the pager on a single image at index 0.
		assertEquals(1, pager.getStringArrayExtra("image_urls").length);
		assertEquals(0, pager.getIntExtra("image_index", -1));
		detail.findViewById(R.id.private_chat_view).performClick();
		Intent chat = started(ChatActivity.class);
		// Chat is keyed by the owner's chat id, hx_3 for Carol, not by the goods id.
		assertEquals("hx_3", chat.getStringExtra("userId"));
		assertEquals("Carol", ((User) chat.getSerializableExtra("userInfo")).getNickName());
		detail.findViewById(R.id.buy_buy_view).performClick();
		assertEquals("14", started(MiniuOrderMainActivity.class).getStringExtra("goods_id"));

		// getLastReq and setInstalled are test hooks on WXAPIFactory. With WeChat reported absent,
		// the share only toasts and the last request stays the same object.
		Object before = WXAPIFactory.getLastReq();
		detail.findViewById(R.id.product_share_mm).performClick();
		assertEquals("未安装微信，无法分享", ShadowToast.getTextOfLatestToast());
		assertSame(before, WXAPIFactory.getLastReq());
		WXAPIFactory.setInstalled(true);
		try {
			detail.findViewById(R.id.product_share_mm).performClick();
			SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
			assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
			assertEquals("Hermes 花园系列香水 100ml", req.message.title);
			detail.findViewById(R.id.product_share_mm_friend).performClick();
			assertEquals(SendMessageToWX.Req.WXSceneSession, ((SendMessageToWX.Req) WXAPIFactory.getLastReq()).scene);
		} finally {
			// Resetting in finally keeps later tests seeing WeChat as absent even if an assertion
			// fails.
			WXAPIFactory.setInstalled(false);
		}
	}

	@Test
	public void anUnknownGoodsShowsTheServerMessageAndCloses() {
		signIn("13800000001");
		// Goods 99 is unknown to the stub, so the screen shows the server's message and finishes.
		ProductDetailActivity detail = open("99", 1);
		detail.findViewById(R.id.product_detail_avatar).performClick();
		until(detail::isFinishing);
		// After the failed load, an avatar click opens no pager, and the latest toast is still the
		// server's message.
		detail.findViewById(R.id.product_detail_avatar).performClick();
		assertEquals("该商品不存在或已删除", ShadowToast.getTextOfLatestToast());
		assertEquals(null, app.getNextStartedActivity());
	}
}
