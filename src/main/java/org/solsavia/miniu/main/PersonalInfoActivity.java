/*
 * Lists the logged-in user's profile fields as tappable label-and-value rows, and opens the
 * matching editor for each row. onResume re-reads getLoginUser and rebuilds every row, so changes
 * the editors make to that user show on return without an activity result. Some editors serve
 * several fields, told apart by an int extra; for bound accounts the current value is also sent as
 * "content".
 */
package org.solsavia.miniu.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.solsavia.miniu.R;

/**
 * My profile: the avatar and each field an editor changes, re-read from the app's user on every
 * resume, since the editors change that user and finish without a result.
 */
public class PersonalInfoActivity extends DldqActivity {

	private ImageView mAvatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_personal_info_layout);
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.personal_info_title_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);
		mAvatar = (ImageView) findViewById(R.id.personal_info_avatar);
	}

	@Override
	public void onResume() {
		super.onResume();
		// mUser is kept so that onClick can pass the current account values to
		// FixMoreInfoActivity.
		mUser = getLoginUser();
		ImageLoader.getInstance().displayImage(mUser.getAvatar(), mAvatar);
		show(R.id.personal_info_nickname, R.string.nickname_str, mUser.getNickName());
		show(R.id.personal_info_realname, R.string.user_info_edit_realname_title_str, mUser.getRealName());
		show(R.id.personal_info_email, R.string.mail_title_str, mUser.getEmail());
		show(R.id.personal_info_code, R.string.edit_code_str, mUser.getUserCode());
		show(R.id.personal_info_signature, R.string.user_info_detail_signature_str, mUser.getSignature());
		show(R.id.personal_info_weixin, R.string.user_detail_bind_weixin_str, mUser.getWeixinAccount());
		show(R.id.personal_info_weibo, R.string.user_detail_bind_weibo_str, mUser.getWeiboXL());
		show(R.id.personal_info_taobao, R.string.user_detail_bind_taobao_str, mUser.getTaobao());
		show(R.id.personal_info_phone, R.string.phone_str, mUser.getPhone());
		// The address row has no user value, so it always shows an empty value and only serves as
		// the way into MiniuAddressActivity.
		show(R.id.personal_info_address, R.string.user_info_detail_newsletter_str, "");
	}

	private void show(int id, int label, String value) {
		TextView view = (TextView) findViewById(id);
		// A null field becomes "", so the row shows its label with an empty value instead of the
		// text "null".
		view.setText(getString(R.string.label_value_str, getString(label), value == null ? "" : value));
		view.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Every row set up in show has this activity as its listener, so the view id picks the
		// editor; ids not listed here reach default and do nothing more here.
		switch (v.getId()) {
		case R.id.personal_info_nickname:
			// EditNicknameActivity serves three fields chosen by "editType": 0 is the nickname, 1
			// the real name and 2 the email.
			open(EditNicknameActivity.class, "editType", 0, null);
			break;
		case R.id.personal_info_realname:
			open(EditNicknameActivity.class, "editType", 1, null);
			break;
		case R.id.personal_info_email:
			open(EditNicknameActivity.class, "editType", 2, null);
			break;
		case R.id.personal_info_code:
			startActivity(new Intent(this, EditCodeActivity.class));
			break;
		case R.id.personal_info_signature:
			open(EditSignatureActivity.class, "type", 0, null);
			break;
		case R.id.personal_info_weixin:
			// The bound accounts share FixMoreInfoActivity, with "type" 0 for weixin, 1 for weibo
			// and 2 for taobao. When the current value is null, open leaves "content" out.
			open(FixMoreInfoActivity.class, "type", 0, mUser.getWeixinAccount());
			break;
		case R.id.personal_info_weibo:
			open(FixMoreInfoActivity.class, "type", 1, mUser.getWeiboXL());
			break;
		case R.id.personal_info_taobao:
			open(FixMoreInfoActivity.class, "type", 2, mUser.getTaobao());
			break;
		case R.id.personal_info_phone:
			startActivity(new Intent(this, BindMobileActivity.class));
			break;
		case R.id.personal_info_address:
			startActivity(new Intent(this, MiniuAddressActivity.class));
			break;
		default:
			break;
		}
	}

	private void open(Class<?> cls, String key, int value, String content) {
		Intent intent = new Intent(this, cls).putExtra(key, value);
		if (content != null) {
			intent.putExtra("content", content);
		}
		startActivity(intent);
	}
}
