package org.solsavia.miniu.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.solsavia.miniu.main.PersonalInfoActivityTest.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.solsavia.miniu.AppCase;
import org.solsavia.miniu.R;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.wxapi.WXEntryActivity;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

public class SettingsMainActiviyTest extends AppCase {

	private SettingsMainActiviy settings() {
		signIn();
		return Robolectric.buildActivity(SettingsMainActiviy.class).setup().get();
	}

	private static void toast(String text) {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void okOnLatestDialog() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
	}

	@Test
	public void everyEntryOpensItsScreen() {
		SettingsMainActiviy s = settings();
		int[] rows = { R.id.dldq_settings_one_key, R.id.dldq_settings_reset_passwd_view, R.id.dldq_settings_suggestion_view,
				R.id.dldq_settings_agreement_view, R.id.dldq_settings_about_view };
		Class<?>[] screens = { OneKeyPicturesActivity.class, ResetPasswordActivity.class, EditSignatureActivity.class,
				AgreementActivity.class, SettingsAboutActiviy.class };
		Activity[] opened = new Activity[rows.length];
		for (int i = 0; i < rows.length; i++) {
			s.findViewById(rows[i]).performClick();
			opened[i] = Robolectric.buildActivity((Class<Activity>) screens[i], nextStarted(screens[i])).setup().get();
		}
		assertEquals(1, opened[1].getIntent().getIntExtra("password", 0));
		assertEquals(1, opened[2].getIntent().getIntExtra("type", 0));
		assertEquals("米妞 1.0", text(opened[4], R.id.about_version));
		opened[4].findViewById(R.id.give_suggestion_view).performClick();
		assertEquals(1, nextStarted(EditSignatureActivity.class).getIntExtra("type", 0));
	}

	@Test
	public void oneKeySettingIsSavedForMyGoods() {
		signIn();
		OneKeyPicturesActivity a = Robolectric.buildActivity(OneKeyPicturesActivity.class).setup().get();
		assertTrue(((CheckBox) a.findViewById(R.id.one_key_pictures_check)).isChecked());
		a.findViewById(R.id.one_key_pictures_check).performClick();
		until(() -> MiniuApplication.getInstance().getUser_2().getIsShowImgDLBtn() == 0);
		assertEquals(0, ask("user.baseInfo", null, "").getIsShowImgDLBtn());
	}

	@Test
	public void passwordChangesOnlyWithTheRightOldOne() {
		signIn();
		ResetPasswordActivity r = type(ResetPasswordActivity.class, null, R.id.account_first_field, "wrong");
		((EditText) r.findViewById(R.id.account_password_field)).setText("654321");
		r.findViewById(R.id.dldq_actionbar_right).performClick();
		toast("原密码错误");
		((EditText) r.findViewById(R.id.account_first_field)).setText("123456");
		r.findViewById(R.id.dldq_actionbar_right).performClick();
		until(r::isFinishing);
		assertEquals("1", ask("user.login.phone", "13800000001", "654321").getUserId());
	}

	@Test
	public void forgottenPasswordIsResetWithThePrintedCode() {
		ForgetPasswordActivity f = type(ForgetPasswordActivity.class, null, R.id.dldq_forget_password_phone, "123");
		f.findViewById(R.id.dldq_actionbar_right).performClick();
		toast(f.getString(R.string.register_phone_error_str));
		((EditText) f.findViewById(R.id.dldq_forget_password_phone)).setText("13800000002");
		f.findViewById(R.id.dldq_actionbar_right).performClick();
		Intent in = nextStarted(VertifyCodeActivity.class);
		assertEquals(1, in.getIntExtra("from", 0));
		VertifyCodeActivity v = type(VertifyCodeActivity.class, in, R.id.account_first_field, "000000");
		((EditText) v.findViewById(R.id.account_password_field)).setText("abcdef");
		v.findViewById(R.id.dldq_actionbar_right).performClick();
		toast("验证码错误");
		((EditText) v.findViewById(R.id.account_first_field)).setText(StubServer.lastSmsCode("13800000002"));
		v.findViewById(R.id.dldq_actionbar_right).performClick();
		until(v::isFinishing);
		assertEquals("2", ask("user.login.phone", "13800000002", "abcdef").getUserId());
	}

	@Test
	public void anEmptySuggestionIsRefused() {
		signIn();
		Intent in = new Intent().putExtra("type", 1);
		EditSignatureActivity e = type(EditSignatureActivity.class, in, R.id.dldq_edit_signature, "");
		e.findViewById(R.id.dldq_actionbar_right).performClick();
		assertEquals(e.getString(R.string.suggestion_empty_str), ShadowToast.getTextOfLatestToast());
		((EditText) e.findViewById(R.id.dldq_edit_signature)).setText("好用");
		e.findViewById(R.id.dldq_actionbar_right).performClick();
		until(e::isFinishing);
	}

	@Test
	public void clearMemoryDeletesTheDownloadedPictures() throws Exception {
		File dir = new File(DldqUtils.getPictruePath());
		dir.mkdirs();
		Files.write(new File(dir, "a.jpg").toPath(), new byte[10]);
		Files.write(new File(dir, "b.jpg").toPath(), new byte[10]);
		settings().findViewById(R.id.dldq_settings_clear_view).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("缓存图片共 2 张，占用 20B，确定清除吗？",
				((TextView) d.findViewById(R.id.dldq_clear_memory_content)).getText().toString());
		okOnLatestDialog();
		until(() -> !dir.exists());
	}

	@Test
	public void updateIsOfferedOnlyForANewerVersion() {
		SettingsMainActiviy s = settings();
		s.findViewById(R.id.dldq_settings_update_view).performClick();
		toast("当前版本已是最新...");
		StubServer.setLatestVersion(2, "1.1");
		s.findViewById(R.id.dldq_settings_update_view).performClick();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		okOnLatestDialog();
		until(() -> shadowOf((DownloadManager) s.getSystemService(Activity.DOWNLOAD_SERVICE)).getRequestCount() == 1);
		s.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		until(() -> true);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void logoutLandsOnTheLoginScreen() {
		SettingsMainActiviy s = settings();
		Activity main = Robolectric.buildActivity(MainActivity1.class).setup().get();
		s.findViewById(R.id.dldq_login_off).performClick();
		okOnLatestDialog();
		until(s::isFinishing);
		nextStarted(WXEntryActivity.class);
		assertTrue(main.isFinishing());
		assertNull(MiniuApplication.getInstance().getUser_2());
	}
}
