/*
 * Checks the profile page and the sliding menu of the main screen, each reached by signing in
 * through the real login screen. signIn records the user the login set and the main screen's
 * controller in static fields; profile then waits until the page's own refresh has replaced that
 * user and its title has text. click and nextStarted share the application's queue of started
 * intents, so that queue must be cleared before a click, or an older intent would be taken as the
 * click's result. The WeChat install flag is reset after every test.
 */
package org.solsavia.miniu.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.solsavia.miniu.AppCase;
import org.solsavia.miniu.R;
import org.solsavia.miniu.model.User;

import stubserver.StubServer;

/** The profile page and the sliding menu of MainActivity1. */
public class MeMainFragmentTest extends AppCase {

	/**
	 * Static so the static helpers can reach it; peekNextStartedActivity only looks at the queue,
	 * while getNextStartedActivity also removes the intent it returns.
	 */
	static final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	@After
	public void noWeChat() {
		// addWeChatFriendsNeedsWeChat sets this flag to true, and without the reset that would
		// carry over into whatever test runs next.
		WXAPIFactory.setInstalled(false);
	}

	/**
	 * Compared by identity (!=), not by equals, so the waits end exactly when the refresh has
	 * stored a new User object.
	 */
	private static User fromLogin;

	static Intent nextStarted() {
		// Peeking first means the wait itself consumes nothing, and the intent is taken only once
		// one exists.
		until(() -> app.peekNextStartedActivity() != null);
		return app.getNextStartedActivity();
	}

	/** Signs in through the login screen and opens the main screen with its menu. */
	static Activity signIn(String phone) {
		// a signed-in user would make the login screen forward to the main screen at once
		MiniuApplication.getInstance().logout();
		// setup() takes the login screen through create, start and resume, so its click handlers
		// are in place before the fields are filled.
		LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
		((EditText) login.findViewById(R.id.dldq_login_phone)).setText(phone);
		((EditText) login.findViewById(R.id.dldq_login_passwd)).setText("123456");
		login.findViewById(R.id.dldq_login_confirm).performClick();
		// The intent the login screen starts for the main screen; it is then used to build
		// MainActivity1 with the same extras.
		Intent main = nextStarted();
		// Read right after login, before the main screen exists, so it is the login's user and not
		// the refreshed one.
		fromLogin = MiniuApplication.getInstance().getLoginUser();
		mainScreen = Robolectric.buildActivity(MainActivity1.class, main).setup();
		return mainScreen.get();
	}

	/**
	 * Written only by signIn; it holds the controller of the most recent main screen so a test can
	 * take it through its lifecycle.
	 */
	private static ActivityController<MainActivity1> mainScreen;

	@Test
	public void aClosedMainScreenNeitherFailsOnALateReplyNorSignsOut() {
		signIn("13800000001");
		// closed before the profile page's refresh has come back
		mainScreen.pause().stop().destroy();
		// The reply still arrives after destroy and still replaces the stored user, which is why
		// the user must stay "1" below.
		until(() -> MiniuApplication.getInstance().getLoginUser() != fromLogin);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("org.solsavia.miniu.LoginOff"));
		// Runs the broadcast's delivery on the main looper, so the closed screen has had its
		// chance to react before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", MiniuApplication.getInstance().getLoginUser().getUserId());
		assertNull(app.getNextStartedActivity());
	}

	/** The main screen once the profile page has drawn the reply of user.baseInfo. */
	static Activity profile(String phone) {
		Activity main = signIn(phone);
		// the page's refresh replaces the user that the login set
		until(() -> MiniuApplication.getInstance().getLoginUser() != fromLogin
				&& ((TextView) main.findViewById(R.id.dldq_userinfo_title)).getText().length() > 0);
		// The extra 100 ms lets UI work that was posted after the title was drawn also run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Drops intents started during sign-in and the refresh, so each later click() sees only
		// the intent its own click started.
		app.clearNextStartedActivities();
		return main;
	}

	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		return nextStarted();
	}

	static void assertOpens(Class<?> cls, Intent intent) {
		// Compares class names, because the intents name their target through a component and not
		// through a Class object.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void plainUserSeesTheProfileAndOpensEachEntry() {
		Activity main = profile("13800000001");
		assertEquals("Alice", ((TextView) main.findViewById(R.id.dldq_userinfo_title)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.dldq_userinfo_my_orders_view).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.dldq_userinfo_authenticate).getVisibility());
		assertEquals(main.getString(R.string.user_info_upgrade_buyer_str),
				((TextView) main.findViewById(R.id.dldq_userinfo_upgrade)).getText().toString());

		assertOpens(SettingsMainActiviy.class, click(main, R.id.dldq_userinfo_settings));
		Intent avatar = click(main, R.id.dldq_userinfo_avatar_view);
		assertOpens(ImagePagerActivity.class, avatar);
		assertTrue(avatar.getStringArrayExtra("image_urls")[0].endsWith("!500"));
		assertOpens(PersonalInfoActivity.class, click(main, R.id.dldq_userinfo_view));
		Intent star = click(main, R.id.dldq_userinfo_star);
		assertOpens(StarHistoryActivity.class, star);
		assertEquals("1", star.getStringExtra("user_id"));
		assertOpens(MyWalletActivity.class, click(main, R.id.dldq_userinfo_my_wallet));
		assertOpens(MyReleaseActivity.class, click(main, R.id.dldq_userinfo_my_release));
		assertOpens(MyWishesActivity.class, click(main, R.id.dldq_userinfo_my_wishes));
		assertOpens(MyFollowActivity.class, click(main, R.id.dldq_userinfo_like_view));
		assertOpens(MyFansActivity.class, click(main, R.id.dldq_userinfo_follow_view));
		Intent applies = click(main, R.id.dldq_userinfo_my_apply);
		assertOpens(OrdersMainActivity1.class, applies);
		// The default passed here is true, so the assert also fails when the extra is missing
		// entirely.
		assertEquals(false, applies.getBooleanExtra("isOrder", true));
		assertOpens(UpgradeToBuyerActivity.class, click(main, R.id.dldq_userinfo_upgrade_view));
	}

	@Test
	public void buyersSeeTheirOrdersAndTheirOwnUpgrade() {
		// Account "…0002" gets the authenticate mark and no upgrade entry; account "…0003" below
		// gets the orders row and the certification label instead.
		Activity v = profile("13800000002");
		assertEquals(View.VISIBLE, v.findViewById(R.id.dldq_userinfo_authenticate).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.dldq_userinfo_upgrade_view).getVisibility());
		Intent orders = click(v, R.id.dldq_userinfo_my_orders);
		assertOpens(OrdersMainActivity1.class, orders);
		// The default here is false, so only an extra that is really set to true passes.
		assertEquals(true, orders.getBooleanExtra("isOrder", false));

		Activity buyer = profile("13800000003");
		assertEquals(View.VISIBLE, buyer.findViewById(R.id.dldq_userinfo_my_orders_view).getVisibility());
		assertEquals(buyer.getString(R.string.user_info_certification_buyer_str),
				((TextView) buyer.findViewById(R.id.dldq_userinfo_upgrade)).getText().toString());
		assertOpens(UpgradeToVBuyeMainActivity.class, click(buyer, R.id.dldq_userinfo_upgrade_view));
	}

	@Test
	public void upgradeApplicationIsThenUnderReview() {
		Activity main = profile("13800000001");
		UpgradeToBuyerActivity form = Robolectric.buildActivity(UpgradeToBuyerActivity.class,
				click(main, R.id.dldq_userinfo_upgrade_view)).setup().get();
		form.findViewById(R.id.upgrade_submit).performClick();
		// An empty real name is refused locally: the toast is shown and no upgrade request is
		// sent.
		assertEquals(form.getString(R.string.user_info_edit_realname_error_str), ShadowToast.getTextOfLatestToast());
		assertNull(StubServer.lastRequest("user.upgrade.apply"));
		((EditText) form.findViewById(R.id.upgrade_realname)).setText("Alice Li");
		form.findViewById(R.id.upgrade_submit).performClick();
		// The form closes only after its request has gone out, so lastRequest below is certain to
		// see it.
		until(form::isFinishing);
		assertTrue(StubServer.lastRequest("user.upgrade.apply").contains("roleType=2"));

		// Signing in again reloads the profile, which now reports the application as under review,
		// so the entry shows a toast and starts nothing.
		Activity again = profile("13800000001");
		again.findViewById(R.id.dldq_userinfo_upgrade_view).performClick();
		assertEquals("您的资料正在审核中...", ShadowToast.getTextOfLatestToast());
		assertNull(app.peekNextStartedActivity());
	}

	static void shareTo(Activity a, int entry, int item, int scene) {
		a.findViewById(entry).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The share dialog's first content child holds the choices; the calls below use index 0
		// for the timeline and index 1 for a chat session.
		ViewGroup items = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		items.getChildAt(item).performClick();
		assertEquals(scene, ((SendMessageToWX.Req) WXAPIFactory.getLastReq()).scene);
	}

	@Test
	public void addWeChatFriendsNeedsWeChat() {
		Activity main = profile("13800000001");
		String error = main.getString(R.string.user_info_add_friends_error_str);
		// Kept so that assertSame can prove that no WeChat request was made while WeChat was not
		// installed.
		Object before = WXAPIFactory.getLastReq();
		main.findViewById(R.id.dldq_userinfo_add_weixin_friends).performClick();
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		// Without this reset, the second assert could pass on the toast from the first click.
		ShadowToast.reset();
		main.findViewById(R.id.miniu_person_info_share_mm).performClick();
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		assertSame(before, WXAPIFactory.getLastReq());

		WXAPIFactory.setInstalled(true);
		shareTo(main, R.id.dldq_userinfo_add_weixin_friends, 0, SendMessageToWX.Req.WXSceneTimeline);
		shareTo(main, R.id.dldq_userinfo_add_weixin_friends, 1, SendMessageToWX.Req.WXSceneSession);
		shareTo(main, R.id.miniu_person_info_share_mm, 1, SendMessageToWX.Req.WXSceneSession);
	}

	@Test
	public void menuOpensItsEntries() {
		Activity main = signIn("13800000001");
		// The menu does not wait for the profile refresh, so only the intents started during
		// sign-in are dropped here.
		app.clearNextStartedActivities();
		assertEquals("Alice", ((TextView) main.findViewById(R.id.miniu_person_info_nickname)).getText().toString());
		assertOpens(PersonalInfoActivity.class, click(main, R.id.miniu_person_info_header_view));
		assertOpens(MiniuOrderListActivity.class, click(main, R.id.miniu_person_info_my_orders));
		assertOpens(MyWishesActivity.class, click(main, R.id.miniu_person_info_my_favorite));
		assertOpens(SettingsMainActiviy.class, click(main, R.id.miniu_person_info_settings));
		Intent suggestion = click(main, R.id.miniu_person_info_suggestion);
		assertOpens(EditSignatureActivity.class, suggestion);
		// The default is 0, so this only passes when the suggestion entry really sets type to 1.
		assertEquals(1, suggestion.getIntExtra("type", 0));
	}
}
