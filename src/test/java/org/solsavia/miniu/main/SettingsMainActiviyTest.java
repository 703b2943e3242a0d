/*
 * Robolectric tests for the settings screen and the screens it opens: one-key picture downloads,
 * password change and reset, suggestions, clearing cached pictures, update checks and logout. Most
 * tests sign in through the inherited helper and build the settings activity with settings().
 * Steps that wait on server replies go through until, and confirmation dialogs are accepted with
 * ok(). The stub server is both the backend the app talks to and a source of checks, such as the
 * last SMS code sent or a fresh login after a password change.
 */
package org.solsavia.miniu.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.solsavia.miniu.main.PersonalInfoActivityTest.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.solsavia.miniu.AppCase;
import org.solsavia.miniu.R;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.wxapi.WXEntryActivity;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

public class SettingsMainActiviyTest extends AppCase {

	/**
	 * Signs in before building, so the activity starts with a logged-in user; setup() takes it
	 * through create, start and resume so its views can be clicked.
	 */
	private SettingsMainActiviy settings() {
		signIn();
		return Robolectric.buildActivity(SettingsMainActiviy.class).setup().get();
	}

	/**
	 * Clicks the negative button of the newest alert dialog. In these screens that is the
	 * confirming button: every test that calls this goes on to expect the confirmed action, such
	 * as deletion, download or logout.
	 */
	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
	}

	@Test
	public void everyEntryOpensItsScreen() {
		SettingsMainActiviy s = settings();
		// Each row pairs a settings entry's view id with the activity its click must start. The
		// order matters, because the asserts below read opened[1], opened[2] and opened[4] by
		// position.
		Object[][] rows = { { R.id.dldq_settings_one_key, OneKeyPicturesActivity.class },
				{ R.id.dldq_settings_reset_passwd_view, ResetPasswordActivity.class },
				{ R.id.dldq_settings_suggestion_view, EditSignatureActivity.class },
				{ R.id.dldq_settings_agreement_view, AgreementActivity.class }, { R.id.dldq_settings_about_view, SettingsAboutActiviy.class } };
		Activity[] opened = new Activity[5];
		for (int i = 0; i < 5; i++) {
			// nextStarted checks that the click started the expected activity and returns its
			// intent; building the activity from that intent lets the asserts read the extras it
			// was really started with.
			s.findViewById((Integer) rows[i][0]).performClick();
			opened[i] = Robolectric.buildActivity((Class<Activity>) rows[i][1], nextStarted((Class<?>) rows[i][1])).setup().get();
		}
		// A missing extra reads as the default 0, so these asserts fail unless the app set
		// password=1 for reset and type=1 for the suggestion editor.
		assertEquals(1, opened[1].getIntent().getIntExtra("password", 0));
		assertEquals(1, opened[2].getIntent().getIntExtra("type", 0));
		assertEquals("米妞 1.0", text(opened[4], R.id.about_version));
		// The about screen has its own suggestion link, which must open the same editor in the
		// same mode.
		opened[4].findViewById(R.id.give_suggestion_view).performClick();
		assertEquals(1, nextStarted(EditSignatureActivity.class).getIntExtra("type", 0));
	}

	@Test
	public void oneKeySettingIsSavedForMyGoods() {
		signIn();
		// The checkbox is asserted checked at first, and one click turns it off. The test waits
		// for the cached login user to show 0 before asking the server, so both the local copy and
		// the server must change.
		OneKeyPicturesActivity a = Robolectric.buildActivity(OneKeyPicturesActivity.class).setup().get();
		assertTrue(((CheckBox) a.findViewById(R.id.one_key_pictures_check)).isChecked());
		click(a, R.id.one_key_pictures_check);
		until(() -> MiniuApplication.getInstance().getLoginUser().getIsShowImgDLBtn() == 0);
		assertEquals(0, ask("user.baseInfo", null, "").getIsShowImgDLBtn());
	}

	@Test
	public void passwordChangesOnlyWithTheRightOldOne() {
		signIn();
		// The first field holds the old password and the second the new one. A wrong old password
		// must produce the error toast and leave the password unchanged, so the second try with
		// 123456 can succeed.
		ResetPasswordActivity r = type(ResetPasswordActivity.class, null, R.id.account_first_field, "wrong");
		set(r, R.id.account_password_field, "654321");
		click(r, R.id.dldq_actionbar_right);
		toast("原密码错误");
		set(r, R.id.account_first_field, "123456");
		click(r, R.id.dldq_actionbar_right);
		// The screen finishing marks success. Logging in with phone 13800000001 and the new
		// password must then return user 1, which proves the server stored it.
		until(r::isFinishing);
		assertEquals("1", ask("user.login.phone", "13800000001", "654321").getUserId());
	}

	@Test
	public void forgottenPasswordIsResetWithThePrintedCode() {
		// A three-digit phone fails the local check. The full number then opens the code screen
		// with from=1.
		ForgetPasswordActivity f = type(ForgetPasswordActivity.class, null, R.id.dldq_forget_password_phone, "123");
		click(f, R.id.dldq_actionbar_right);
		toast(f.getString(R.string.register_phone_error_str));
		set(f, R.id.dldq_forget_password_phone, "13800000002");
		click(f, R.id.dldq_actionbar_right);
		Intent in = nextStarted(VertifyCodeActivity.class);
		assertEquals(1, in.getIntExtra("from", 0));
		// A code of zeros is refused first. The real code is read from the stub's record of the
		// last SMS for that phone, so the test does not depend on how codes are made.
		VertifyCodeActivity v = type(VertifyCodeActivity.class, in, R.id.account_first_field, "000000");
		set(v, R.id.account_password_field, "abcdef");
		click(v, R.id.dldq_actionbar_right);
		toast("验证码错误");
		set(v, R.id.account_first_field, StubServer.lastSmsCode("13800000002"));
		click(v, R.id.dldq_actionbar_right);
		until(v::isFinishing);
		assertEquals("2", ask("user.login.phone", "13800000002", "abcdef").getUserId());
	}

	@Test
	public void anEmptySuggestionIsRefused() {
		signIn();
		// With type=1 the editor acts as the suggestion form. Empty text must raise the
		// empty-suggestion toast, while non-empty text is accepted and closes the screen.
		EditSignatureActivity e = type(EditSignatureActivity.class, new Intent().putExtra("type", 1), R.id.dldq_edit_signature, "");
		click(e, R.id.dldq_actionbar_right);
		toast(e.getString(R.string.suggestion_empty_str));
		set(e, R.id.dldq_edit_signature, "好用");
		click(e, R.id.dldq_actionbar_right);
		until(e::isFinishing);
	}

	@Test
	public void clearMemoryDeletesTheDownloadedPictures() throws Exception {
		// Two 10-byte files in the picture folder give the expected dialog text: 2 pictures and 2
		// × 10 = 20 bytes, shown as 20B.
		File dir = new File(DldqUtils.getPictruePath());
		dir.mkdirs();
		Files.write(new File(dir, "a.jpg").toPath(), new byte[10]);
		Files.write(new File(dir, "b.jpg").toPath(), new byte[10]);
		click(settings(), R.id.dldq_settings_clear_view);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("缓存图片共 2 张，占用 20B，确定清除吗？",
				((TextView) d.findViewById(R.id.dldq_clear_memory_content)).getText().toString());
		ok();
		// The test waits until the folder itself is gone, not just the two files.
		until(() -> !dir.exists());
	}

	@Test
	public void updateIsOfferedOnlyForANewerVersion() {
		SettingsMainActiviy s = settings();
		click(s, R.id.dldq_settings_update_view);
		// With the stub's default version the app reports it is up to date. Raising the stub's
		// latest version to code 2, name 1.1, makes the next check offer an update dialog.
		toast("当前版本已是最新...");
		StubServer.setLatestVersion(2, "1.1");
		click(s, R.id.dldq_settings_update_view);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ok();
		// Confirming must enqueue exactly one request with the system download manager.
		until(() -> shadowOf((DownloadManager) s.getSystemService(Activity.DOWNLOAD_SERVICE)).getRequestCount() == 1);
		// After the completion broadcast is delivered by hand, no activity may have been started
		// in response.
		s.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		until(() -> true);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void logoutLandsOnTheLoginScreen() throws Exception {
		SettingsMainActiviy s = settings();
		Activity main = Robolectric.buildActivity(MainActivity1.class).setup().get();
		// the main screen has loaded before the user opens the settings and logs out
		drainReplies();
		// Logout must close the settings screen, start WXEntryActivity, finish the main screen
		// built earlier and clear the login user.
		click(s, R.id.dldq_login_off);
		ok();
		until(s::isFinishing);
		nextStarted(WXEntryActivity.class);
		assertTrue(main.isFinishing());
		assertNull(MiniuApplication.getInstance().getLoginUser());
	}
}
