/*
 * Robolectric tests of app start and login: the splash screen, the entry activity it opens, the
 * login form, and keeping a signed-in user across a new process. start() follows the launch chain
 * from the splash through WXEntryActivity and returns the intent of whatever that entry starts, so
 * tests can assert where a cold start lands. Sign-in drives the real login form, and tests wait
 * with the inherited until helper for replies from the stub server.
 */
package org.solsavia.miniu.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.solsavia.miniu.AppCase;
import org.solsavia.miniu.R;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.PreferenceUtils;
import org.solsavia.miniu.wxapi.WXEntryActivity;

public class StartTest extends AppCase {

	/**
	 * Shadow of the application, whose queue of started-activity intents the helpers read.
	 */
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	/**
	 * Waits for the next started activity and consumes its intent without checking its target;
	 * callers check the target themselves.
	 */
	private Intent nextStarted() {
		until(() -> app.peekNextStartedActivity() != null);
		return app.getNextStartedActivity();
	}

	/**
	 * Fills in and submits the login form, then returns at once without waiting, so callers can
	 * read toasts or wait for the next start themselves.
	 */
	private LoginMainActivity signIn(String phone, String password) {
		LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
		((EditText) login.findViewById(R.id.dldq_login_phone)).setText(phone);
		((EditText) login.findViewById(R.id.dldq_login_passwd)).setText(password);
		login.findViewById(R.id.dldq_login_confirm).performClick();
		return login;
	}

	@Test
	public void withoutCachedUserTheSplashRestsOnTheLoginScreen() {
		// With no cached user, the start chain must end on the login screen.
		assertEquals(LoginMainActivity.class.getName(), start().getComponent().getClassName());
	}

	@Test
	public void theSplashRefreshesTheCachedUserFromTheServer() {
		// A cached user with a stale nickname: the splash must replace the login user with the
		// server's copy, named Alice, before it moves on.
		User cached = new User();
		cached.setUserId("1");
		cached.setNickName("stale");
		PreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).saveCurrentUserInfo(cached);
		Robolectric.buildActivity(LoadingActivity.class).setup();
		until(() -> "Alice".equals(MiniuApplication.getInstance().getLoginUser().getNickName()));
		nextStarted();
	}

	/** From the splash to the screen that the entry opens. */
	private Intent start() {
		// The splash must first start WXEntryActivity. That activity is built from the same
		// intent, and its own next start is returned.
		Robolectric.buildActivity(LoadingActivity.class).setup();
		Intent entry = nextStarted();
		assertEquals(WXEntryActivity.class.getName(), entry.getComponent().getClassName());
		Robolectric.buildActivity(WXEntryActivity.class, entry).setup();
		return nextStarted();
	}

	@Test
	public void aSignedInUserStaysSignedInInANewProcessUntilLogout() {
		signIn("13800000001", "123456");
		// left in the background, where the process ends
		ActivityController<MainActivity1> left = Robolectric.buildActivity(MainActivity1.class, nextStarted()).setup();
		// Waits for the chat client to be set before the screen goes to the background through
		// pause, save state and stop.
		until(() -> MiniuApplication.getInstance().getClient() != null);
		left.pause().saveInstanceState(new Bundle()).stop();
		newProcess();
		// In the new process the start chain must go straight to the main screen, with Alice
		// restored as the login user.
		Intent main = start();
		assertEquals(MainActivity1.class.getName(), main.getComponent().getClassName());
		assertEquals("Alice", MiniuApplication.getInstance().getLoginUser().getNickName());
		// the service chat, with a message each way
		DldqUtils.startChatWithMiniu(Robolectric.buildActivity(MainActivity1.class, main).setup().get());
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, nextStarted()).setup().get();
		((EditText) chat.findViewById(R.id.chat_input)).setText("hello");
		chat.findViewById(R.id.chat_send).performClick();
		// The newest message in the service conversation must come from hx_1, the sender id set
		// for the signed-in user when it sends.
		List<EMMessage> messages = EMChatManager.getInstance().getConversation("miniu_service").getAllMessages();
		assertEquals("hx_1", messages.get(messages.size() - 1).getFrom());
		// A text reply from miniu_service is fed in as a received message. The chat list must then
		// show as many rows as the conversation holds messages.
		EMMessage reply = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		reply.setFrom("miniu_service");
		reply.addBody(new TextMessageBody("hi"));
		EMChatManager.getInstance().receiveMessage(reply);
		ListView rows = chat.findViewById(R.id.chat_list);
		until(() -> rows.getAdapter().getCount() == messages.size());

		// After logout, another new process must land on the login screen again.
		MiniuApplication.getInstance().logout();
		newProcess();
		assertEquals(LoginMainActivity.class.getName(), start().getComponent().getClassName());
	}

	@Test
	public void loginReachesTheMainScreenWithTheMenuFilled() {
		LoginMainActivity login = signIn("13800000001", "123456");
		Intent main = nextStarted();
		assertEquals(MainActivity1.class.getName(), main.getComponent().getClassName());
		assertEquals("Alice", MiniuApplication.getInstance().getLoginUser().getNickName());
		Activity menu = Robolectric.buildActivity(MainActivity1.class, main).setup().get();
		assertEquals("Alice", ((TextView) menu.findViewById(R.id.miniu_person_info_nickname)).getText().toString());
		until(() -> MiniuApplication.getInstance().getClient() != null);
		// Once the client is loaded, its service chat id must be miniu_service.
		assertEquals("miniu_service", MiniuApplication.getInstance().getClient().getHxUId());
		assert login.isFinishing();
	}

	@Test
	public void emptyFieldsAndAWrongPasswordStayOnTheLoginScreen() {
		// An empty phone and an empty password are each rejected with their own toast. A wrong
		// password produces a third toast that the test waits for, and afterwards the screen must
		// stay open with no user set and no activity started.
		LoginMainActivity login = signIn("", "123456");
		assertEquals(login.getString(R.string.login_phone_empty_error_str), ShadowToast.getTextOfLatestToast());
		signIn("13800000001", "");
		assertEquals(login.getString(R.string.login_passwd_empty_error_str), ShadowToast.getTextOfLatestToast());
		login = signIn("13800000001", "wrong");
		until(() -> ShadowToast.shownToastCount() == 3);
		assertFalse(login.isFinishing());
		assertNull(MiniuApplication.getInstance().getLoginUser());
		assertNull(app.peekNextStartedActivity());
	}
}
