/*
 * Drives the chat screen through the chat SDK's message manager and StubServer. It covers opening
 * a chat about goods, sending and receiving text, notifications for other or closed conversations,
 * and a service chat that switches account on a command message. Each test signs in through the
 * login flow shared with DldqJPushReceiverTest and builds the main screen, which listens for
 * incoming messages. It then checks conversation contents, list rows, titles and posted
 * notifications.
 */
package org.solsavia.miniu.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;
import org.solsavia.miniu.AppCase;
import org.solsavia.miniu.R;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.util.DldqUtils;

import stubserver.StubServer;

public class ChatActivityTest extends AppCase {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	private final ShadowNotificationManager notifications = shadowOf(
			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

	/** Signs Alice in and shows the main screen, which listens to the chat. */
	private MainActivity1 signIn() {
		// setup takes the main screen through create, start and resume, so it is live before any
		// message arrives.
		return Robolectric.buildActivity(MainActivity1.class, DldqJPushReceiverTest.signIn()).setup().get();
	}

	private static User user(String hxUId, String nickName) {
		User u = new User();
		u.setHxUId(hxUId);
		u.setNickName(nickName);
		return u;
	}

	/** A message that the account from sends to the signed-in one. */
	private static void receive(EMMessage.Type type, String from, MessageBody body, String... attribute) {
		EMMessage message = EMMessage.createReceiveMessage(type);
		message.setFrom(from);
		message.addBody(body);
		// Only the first key/value pair is read, so callers pass either no attribute strings or
		// exactly two.
		if (attribute.length > 0) {
			message.setAttribute(attribute[0], attribute[1]);
		}
		// Hands the message to the chat manager as an incoming one, so the app's listeners see it.
		EMChatManager.getInstance().receiveMessage(message);
	}

	private static void text(String from, String text) {
		// Every text carries a nickname attribute, which the ticker text checked later begins
		// with.
		receive(EMMessage.Type.TXT, from, new TextMessageBody(text), "nickname", "Bob");
	}

	private static void say(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.chat_input)).setText(text);
		chat.findViewById(R.id.chat_send).performClick();
	}

	private Intent bobChat() {
		// userId selects the conversation, and userInfo supplies the nickname that the title
		// shows.
		return new Intent(context, ChatActivity.class).putExtra("userId", "hx_2").putExtra("userInfo", user("hx_2", "Bob"));
	}

	private static String title(ChatActivity chat) {
		return ((TextView) chat.findViewById(R.id.dldq_actionbar_title)).getText().toString();
	}

	private static int rows(ChatActivity chat) {
		// Counts adapter rows rather than child views, so no layout pass is needed.
		return ((ListView) chat.findViewById(R.id.chat_list)).getAdapter().getCount();
	}

	@Test
	public void chatWithAGoodsOwnerSendsTheLinkFirstAndShowsTheReply() {
		signIn();
		Intent intent = bobChat().putExtra("withLinkType", "extMessageType_Goods")
				.putExtra("goodsId", "5").putExtra("goodsDescription", "Bag").putExtra("goodsPrice", "99")
				.putExtra("firstImageUrl", "http://img/5").putExtra("goodsImageCount", 3);
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
		ChatActivity chat = controller.get();
		assertSame(chat, ChatActivity.activityInstance);
		List<EMMessage> sent = EMChatManager.getInstance().getConversation("hx_2").getAllMessages();
		// before counts the messages already in the conversation. Every later index and count is
		// relative to it.
		int before = sent.size();
		assertEquals(before, rows(chat));
		assertEquals("Bob", title(chat));
		say(chat, "");
		say(chat, "hello");
		say(chat, "still there?");
		// Three says add three messages: the goods link first, then the two texts. The last check
		// below shows the link is not sent again.
		assertEquals(before + 3, sent.size());
		assertEquals("5", sent.get(before).getStringAttribute("goodsId", null));
		// The image count went in as an int extra but is read back as a string attribute.
		assertEquals("3", sent.get(before).getStringAttribute("goodsImageCount", null));
		assertEquals("hello", ((TextMessageBody) sent.get(before + 1).getBody()).getMessage());
		assertEquals("hx_2", sent.get(before + 1).getTo());
		assertNull(sent.get(before + 2).getStringAttribute("goodsId", null));
		// Bob's ack is marked by the main screen only while his chat is not shown
		EMChatManager.getInstance().ackMessage(sent.get(before + 1));
		// until with an always-true check just runs the main looper once, so posted work is
		// handled before the assertion.
		until(() -> true);
		assertFalse(sent.get(before + 1).isAcked);

		text("hx_2", "yes");
		// The reply in the shown conversation becomes a new row and raises no notification.
		until(() -> rows(chat) == before + 4);
		assertTrue(notifications.getAllNotifications().isEmpty());

		// a message of another conversation is notified and not shown here
		text("hx_3", "hi from Carol");
		until(() -> notifications.getAllNotifications().size() == 1);
		assertEquals(before + 4, rows(chat));

		// chat closed: Bob's next message is notified, and the notification opens his chat
		controller.pause().stop().destroy();
		assertNull(ChatActivity.activityInstance);
		EMChatManager.getInstance().ackMessage(sent.get(before + 1));
		// With no chat shown, the same ack now gets marked.
		until(() -> sent.get(before + 1).isAcked);
		text("hx_2", "bye");
		// Waits until the ticker shows the sender's nickname followed by the text.
		until(() -> "Bob: bye".equals(String.valueOf(notifications.getAllNotifications().get(0).tickerText)));
		// The notification's pending intent is unwrapped to its saved Intent, which then starts
		// the chat the way a tap would.
		Intent open = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals("hx_2", open.getStringExtra("userId"));
		ChatActivity reopened = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		assertEquals("hx_2", title(reopened));
		// The reopened chat lists the whole conversation, now one message longer.
		assertEquals(before + 5, rows(reopened));
	}

	@Test
	public void theServiceChatFollowsANewServiceAccount() {
		MainActivity1 main = signIn();
		// Sets the service account that startChatWithMiniu opens a chat with.
		MiniuApplication.getInstance().setClient(user("miniu_service", "Miniu"));
		DldqUtils.startChatWithMiniu(main);
		Intent intent = app.getNextStartedActivity();
		assertEquals("miniu_service", intent.getStringExtra("userId"));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		assertEquals("Miniu", title(chat));

		// A command message named updateService names the new account in toServiceHxUID. The open
		// service chat switches to that account, and the title takes the nickname of its profile.
		receive(EMMessage.Type.CMD, "miniu_service", new CmdMessageBody("updateService"), "toServiceHxUID", "hx_3");
		until(() -> "hx_3".equals(chat.getToChatUsername()));
		assertEquals("Carol", title(chat));
		// The profile lookup sent the new account id to the server.
		assertTrue(StubServer.lastRequest("user.hxUId").contains("hx_3"));

		// another cmd action changes nothing; a chat with someone else does not follow
		ChatActivity other = Robolectric.buildActivity(ChatActivity.class, bobChat()).setup().get();
		receive(EMMessage.Type.CMD, "miniu_service", new CmdMessageBody("other"));
		until(() -> true);
		// without a new account named, the server answers with the first one
		receive(EMMessage.Type.CMD, "miniu_service", new CmdMessageBody("updateService"));
		until(() -> "miniu_service".equals(chat.getToChatUsername()));
		// The chat with hx_2 stayed on its partner through both commands.
		assertEquals("hx_2", other.getToChatUsername());
	}
}
