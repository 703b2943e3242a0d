/*
 * Covers the personal info screen's editors, the empty-input guards and phone binding against the
 * stub server. Its helpers are package-visible statics. nextStarted waits for, pops and checks one
 * queued activity start. ask posts a request as the app does and blocks until the reply is parsed
 * into a User. type builds a screen and fills one field. An editor round trip clicks an info row,
 * fills the started editor and confirms. It then waits for the editor to finish and pauses and
 * resumes the info screen before reading the row.
 */
package org.solsavia.miniu.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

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
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;

import stubserver.StubServer;

public class PersonalInfoActivityTest extends AppCase {

	static Intent nextStarted(Class<?> cls) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// peek leaves the start queued while polling; getNextStartedActivity then removes it, so
		// each start is returned once.
		until(() -> app.peekNextStartedActivity() != null);
		Intent intent = app.getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Asks the server as the app does, for a login or for what it says of user 1. */
	static User ask(String method, String phone, String password) {
		// A one-slot array lets the callback lambda hand back the parsed user; the wait below
		// polls that slot.
		User[] got = new User[1];
		RequestParams params = RequestUtil.getParams();
		params.put("method", method);
		params.put("phone", phone);
		// The password goes through DldqUtils.signature rather than being sent as typed.
		params.put("password", DldqUtils.signature(password));
		// userId is always 1, so a user.baseInfo ask reports user 1 whoever is signed in.
		params.put("userId", "1");
		// Only a reply whose data parses to a non-null User ends the wait.
		RequestUtil.requestResultPost(params, data -> got[0] = new Gson().fromJson(
				DldqUtils.parseResult(RuntimeEnvironment.getApplication(), data).getData(), User.class));
		until(() -> got[0] != null);
		return got[0];
	}

	static void signIn() {
		// Skips the login form: the parsed login reply is set as the app's user directly.
		MiniuApplication.getInstance().setUser(ask("user.login.phone", "13800000001", "123456"));
	}

	static void toast(String text) {
		// Polls, because a toast raised after a request returns comes later than the click.
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void set(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static <T extends Activity> T type(Class<T> cls, Intent in, int field, String value) {
		T a = Robolectric.buildActivity(cls, in).setup().get();
		set(a, field, value);
		return a;
	}

	@Test
	public void eachEditorSavesAndShowsOnReturn() {
		signIn();
		ActivityController<PersonalInfoActivity> info = Robolectric.buildActivity(PersonalInfoActivity.class).setup();
		int nick = R.id.dldq_edit_nickname, nickOk = R.id.dldq_edit_nickname_confirm, right = R.id.dldq_actionbar_right;
		int fix = R.id.fix_more_edit_text, fixOk = R.id.fix_more_info_confirm;
		Class<?> n = EditNicknameActivity.class, f = FixMoreInfoActivity.class;
		// Each job lists the info row to click, the editor class it must start, the editor's input
		// field and its confirm control. Nickname, real name and e-mail share
		// EditNicknameActivity, and code and signature confirm with the action bar's right button.
		Object[][] jobs = { { R.id.personal_info_nickname, n, nick, nickOk }, { R.id.personal_info_realname, n, nick, nickOk },
				{ R.id.personal_info_email, n, nick, nickOk }, { R.id.personal_info_code, EditCodeActivity.class, R.id.dldq_edit_code, right },
				{ R.id.personal_info_signature, EditSignatureActivity.class, R.id.dldq_edit_signature, right },
				{ R.id.personal_info_weixin, f, fix, fixOk }, { R.id.personal_info_weibo, f, fix, fixOk }, { R.id.personal_info_taobao, f, fix, fixOk } };
		for (Object[] job : jobs) {
			int row = (Integer) job[0];
			click(info.get(), row);
			// The typed value is "v" plus the row's resource id, so each row gets a distinct value
			// traceable to it.
			Activity editor = type((Class<Activity>) job[1], nextStarted((Class<?>) job[1]), (Integer) job[2], "v" + row);
			editor.findViewById((Integer) job[3]).performClick();
			until(editor::isFinishing);
			// pause then resume runs the info screen's resume path, which must show the value just
			// saved.
			info.pause().resume();
			// Rows show a label, a full-width colon, then the value, so endsWith checks just the
			// value.
			assertTrue(text(info.get(), row).endsWith("：v" + row));
		}
		// The nickname was also kept by the server, read back with user.baseInfo.
		assertEquals("v" + R.id.personal_info_nickname, ask("user.baseInfo", null, "").getNickName());
		click(info.get(), R.id.personal_info_weibo);
		// Reopening the weibo editor passes the saved value in as its content extra.
		assertEquals("v" + R.id.personal_info_weibo, nextStarted(FixMoreInfoActivity.class).getStringExtra("content"));
		click(info.get(), R.id.personal_info_address);
		nextStarted(MiniuAddressActivity.class);
	}

	@Test
	public void anEmptyFieldIsNotSent() {
		signIn();
		// A single space is refused like an empty nickname: the error toast shows and nothing is
		// sent.
		EditNicknameActivity nick = type(EditNicknameActivity.class, new Intent().putExtra("editType", 0), R.id.dldq_edit_nickname, " ");
		click(nick, R.id.dldq_edit_nickname_confirm);
		toast(nick.getString(R.string.user_info_edit_nickname_error_str));
		EditCodeActivity code = type(EditCodeActivity.class, null, R.id.dldq_edit_code, "");
		click(code, R.id.dldq_actionbar_right);
		toast(code.getString(R.string.edit_code_error_str));
		// Neither refused edit reached the server, since no user.update was logged.
		assertEquals(null, StubServer.lastRequest("user.update"));
	}

	@Test
	public void bindsAPhoneWithThePrintedCode() throws Exception {
		signIn();
		ActivityController<PersonalInfoActivity> info = Robolectric.buildActivity(PersonalInfoActivity.class).setup();
		click(info.get(), R.id.personal_info_phone);
		// An empty number, then a seven-digit one, each raise their own toast before any code is
		// sent.
		BindMobileActivity bind = type(BindMobileActivity.class, nextStarted(BindMobileActivity.class), R.id.bind_mobile_mobile, "");
		click(bind, R.id.bind_mobile_confirm);
		toast(bind.getString(R.string.register_phone_empty_error_str));
		set(bind, R.id.bind_mobile_mobile, "1390000");
		click(bind, R.id.bind_mobile_confirm);
		toast(bind.getString(R.string.register_phone_error_str));

		click(bind, R.id.bind_mobile_area_view);
		// Row 1 of the country list sets the area label asserted next, and its code 852 travels as
		// the countryCode extra.
		pickCountry(bind, 1);
		assertEquals("香港 +852", text(bind, R.id.bind_mobile_code));
		set(bind, R.id.bind_mobile_mobile, "13900000009");
		click(bind, R.id.bind_mobile_confirm);
		Intent next = nextStarted(MobileVertifyCodeActivity.class);
		assertEquals("852", next.getStringExtra("countryCode"));
		MobileVertifyCodeActivity check = type(MobileVertifyCodeActivity.class, next, R.id.miniu_vertify_code, "000000");
		click(check, R.id.check_code_confirm);
		// An invented code is refused.
		toast(check.getString(R.string.vertify_code_not_right_str));

		// The stub records the code it sends for each number; the first one is kept to show it
		// stops counting after a resend.
		String first = StubServer.lastSmsCode("13900000009");
		click(check, R.id.miniu_no_vertify_code);
		// The resend choice sits in a dialog, reached as the first child of the content view's
		// first child.
		ViewGroup sheet = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		((ViewGroup) sheet.getChildAt(0)).getChildAt(0).performClick();
		toast(check.getString(R.string.register_vertify_code_ok_str));
		// A second resend inside the minute is refused with its own toast.
		click(check, R.id.miniu_no_vertify_code);
		toast("请在一分钟之后再次重发！");
		drainReplies();

		// the resent code is the one that counts, checked by the server
		set(check, R.id.miniu_vertify_code, first);
		click(check, R.id.check_code_confirm);
		toast(check.getString(R.string.vertify_code_not_right_str));
		set(check, R.id.miniu_vertify_code, StubServer.lastSmsCode("13900000009"));
		click(check, R.id.check_code_confirm);
		// A correct code finishes the check screen; the info row and the server's record then both
		// show the new number.
		until(check::isFinishing);
		info.pause().resume();
		assertTrue(text(info.get(), R.id.personal_info_phone).endsWith("13900000009"));
		assertEquals("13900000009", ask("user.baseInfo", null, "").getPhone());
	}

	/**
	 * Delivers the chooser's result code and intent to the asking screen by hand, since separately
	 * built Robolectric activities do not pass results to each other.
	 */
	static void pickCountry(Activity from, int position) {
		Intent pick = nextStarted(ChooseCountryActivity.class);
		ChooseCountryActivity choose = Robolectric.buildActivity(ChooseCountryActivity.class, pick).setup().get();
		ListView list = (ListView) choose.findViewById(R.id.choose_country_list);
		list.performItemClick(null, position, position);
		assertTrue(choose.isFinishing());
		shadowOf(from).receiveResult(pick, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
	}

	@Test
	public void theLoginScreenPicksItsAreaFromTheSameList() {
		LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
		click(login, R.id.dldq_login_area_view);
		// Row 4 of the same chooser gives the +81 label on the login screen.
		pickCountry(login, 4);
		assertEquals("日本 +81", text(login, R.id.dldq_login_choose_area));
	}
}
