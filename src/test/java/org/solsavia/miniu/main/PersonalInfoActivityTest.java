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
		until(() -> app.peekNextStartedActivity() != null);
		Intent intent = app.getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Signs in through a login request and returns what the server then says of me. */
	static User ask(String method, String phone, String password) {
		User[] got = new User[1];
		RequestParams params = RequestUtil.getParams();
		params.put("method", method);
		params.put("phone", phone);
		params.put("password", DldqUtils.signature(password));
		params.put("userId", "1");
		RequestUtil.requestResultPost(params, data -> got[0] = new Gson().fromJson(
				DldqUtils.parseResult(RuntimeEnvironment.getApplication(), data).getData(), User.class));
		until(() -> got[0] != null);
		return got[0];
	}

	static void signIn() {
		MiniuApplication.getInstance().setUser(ask("user.login.phone", "13800000001", "123456"));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static <T extends Activity> T type(Class<T> cls, Intent in, int field, String value) {
		T a = Robolectric.buildActivity(cls, in).setup().get();
		((EditText) a.findViewById(field)).setText(value);
		return a;
	}

	@Test
	public void eachEditorSavesAndShowsOnReturn() {
		signIn();
		ActivityController<PersonalInfoActivity> info = Robolectric.buildActivity(PersonalInfoActivity.class).setup();
		Object[][] jobs = {
				{ R.id.personal_info_nickname, EditNicknameActivity.class, R.id.dldq_edit_nickname, R.id.dldq_edit_nickname_confirm },
				{ R.id.personal_info_realname, EditNicknameActivity.class, R.id.dldq_edit_nickname, R.id.dldq_edit_nickname_confirm },
				{ R.id.personal_info_email, EditNicknameActivity.class, R.id.dldq_edit_nickname, R.id.dldq_edit_nickname_confirm },
				{ R.id.personal_info_code, EditCodeActivity.class, R.id.dldq_edit_code, R.id.dldq_actionbar_right },
				{ R.id.personal_info_signature, EditSignatureActivity.class, R.id.dldq_edit_signature, R.id.dldq_actionbar_right },
				{ R.id.personal_info_weixin, FixMoreInfoActivity.class, R.id.fix_more_edit_text, R.id.fix_more_info_confirm },
				{ R.id.personal_info_weibo, FixMoreInfoActivity.class, R.id.fix_more_edit_text, R.id.fix_more_info_confirm },
				{ R.id.personal_info_taobao, FixMoreInfoActivity.class, R.id.fix_more_edit_text, R.id.fix_more_info_confirm } };
		for (Object[] job : jobs) {
			int row = (Integer) job[0];
			info.get().findViewById(row).performClick();
			Activity editor = type((Class<Activity>) job[1], nextStarted((Class<?>) job[1]), (Integer) job[2], "v" + row);
			editor.findViewById((Integer) job[3]).performClick();
			until(editor::isFinishing);
			info.pause().resume();
			assertTrue(text(info.get(), row).endsWith("：v" + row));
		}
		User seen = ask("user.baseInfo", null, "");
		assertEquals("v" + R.id.personal_info_nickname, seen.getNickName());
		assertEquals("v" + R.id.personal_info_taobao, seen.getTaobao());
		info.get().findViewById(R.id.personal_info_weibo).performClick();
		assertEquals("v" + R.id.personal_info_weibo, nextStarted(FixMoreInfoActivity.class).getStringExtra("content"));
		info.get().findViewById(R.id.personal_info_address).performClick();
		nextStarted(MiniuAddressActivity.class);
	}

	@Test
	public void anEmptyFieldIsNotSent() {
		signIn();
		EditNicknameActivity nick = type(EditNicknameActivity.class, new Intent().putExtra("editType", 0), R.id.dldq_edit_nickname, " ");
		nick.findViewById(R.id.dldq_edit_nickname_confirm).performClick();
		assertEquals(nick.getString(R.string.user_info_edit_nickname_error_str), ShadowToast.getTextOfLatestToast());
		EditCodeActivity code = type(EditCodeActivity.class, null, R.id.dldq_edit_code, "");
		code.findViewById(R.id.dldq_actionbar_right).performClick();
		assertEquals(code.getString(R.string.edit_code_error_str), ShadowToast.getTextOfLatestToast());
		assertEquals(null, StubServer.lastRequest("user.update"));
	}

	@Test
	public void bindsAPhoneWithThePrintedCode() {
		signIn();
		ActivityController<PersonalInfoActivity> info = Robolectric.buildActivity(PersonalInfoActivity.class).setup();
		info.get().findViewById(R.id.personal_info_phone).performClick();
		BindMobileActivity bind = type(BindMobileActivity.class, nextStarted(BindMobileActivity.class), R.id.bind_mobile_mobile, "");
		bind.findViewById(R.id.bind_mobile_confirm).performClick();
		assertEquals(bind.getString(R.string.register_phone_empty_error_str), ShadowToast.getTextOfLatestToast());
		((EditText) bind.findViewById(R.id.bind_mobile_mobile)).setText("1390000");
		bind.findViewById(R.id.bind_mobile_confirm).performClick();
		assertEquals(bind.getString(R.string.register_phone_error_str), ShadowToast.getTextOfLatestToast());

		bind.findViewById(R.id.bind_mobile_area_view).performClick();
		pickCountry(bind, 1);
		assertEquals("香港 +852", text(bind, R.id.bind_mobile_code));
		((EditText) bind.findViewById(R.id.bind_mobile_mobile)).setText("13900000009");
		bind.findViewById(R.id.bind_mobile_confirm).performClick();
		Intent next = nextStarted(MobileVertifyCodeActivity.class);
		assertEquals("852", next.getStringExtra("countryCode"));
		MobileVertifyCodeActivity check = type(MobileVertifyCodeActivity.class, next, R.id.miniu_vertify_code, "000000");
		check.findViewById(R.id.check_code_confirm).performClick();
		assertEquals(check.getString(R.string.vertify_code_not_right_str), ShadowToast.getTextOfLatestToast());

		String code = StubServer.lastSmsCode("13900000009");
		check.findViewById(R.id.miniu_no_vertify_code).performClick();
		ViewGroup sheet = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		((ViewGroup) sheet.getChildAt(0)).getChildAt(0).performClick();
		until(() -> ShadowToast.getTextOfLatestToast().equals(check.getString(R.string.register_vertify_code_ok_str)));
		check.findViewById(R.id.miniu_no_vertify_code).performClick();
		assertEquals("请在一分钟之后再次重发！", ShadowToast.getTextOfLatestToast());
		until(() -> StubServer.lastRequest("phone.bind.stepone") != null);
		assertEquals(code, StubServer.lastSmsCode("13900000009"));

		((EditText) check.findViewById(R.id.miniu_vertify_code)).setText(code);
		check.findViewById(R.id.check_code_confirm).performClick();
		until(check::isFinishing);
		info.pause().resume();
		assertTrue(text(info.get(), R.id.personal_info_phone).endsWith("13900000009"));
		assertEquals("13900000009", ask("user.baseInfo", null, "").getPhone());
	}

	/** Opens the picker that from started, taps row position and hands its result back. */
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
		login.findViewById(R.id.dldq_login_area_view).performClick();
		pickCountry(login, 4);
		assertEquals("日本 +81", text(login, R.id.dldq_login_choose_area));
	}
}
