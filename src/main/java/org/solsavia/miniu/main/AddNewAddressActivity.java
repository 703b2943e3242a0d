/*
 * Posts a name, phone and address to user.address.save. On success it stores them as the default
 * address and closes. The "address" extra alone decides between adding and editing: it sets the
 * title, fills the fields and decides whether an addressId is sent.
 */
package org.solsavia.miniu.main;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.PostAddress;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.PreferenceUtils;
import org.solsavia.miniu.util.RequestUtil;

/**
 * Adds a postal address, or edits the one passed as "address", through user.address.save, then
 * closes; MiniuAddressActivity reloads its list on return.
 */
public class AddNewAddressActivity extends DldqActivity {

	/**
	 * Null when adding a new address, set when editing one.
	 */
	private PostAddress mAddress;
	private EditText mRealName;
	private EditText mPhone;
	private EditText mAddressText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_new_address_layout);
		mAddress = (PostAddress) getIntent().getSerializableExtra("address");

		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(mAddress == null ? R.string.add_address_title_str
				: R.string.edit_address_title_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(R.string.save_str);
		mNextView.setOnClickListener(this);

		mRealName = (EditText) findViewById(R.id.add_address_realname);
		mPhone = (EditText) findViewById(R.id.add_address_phone);
		mAddressText = (EditText) findViewById(R.id.add_address_address);
		if (mAddress != null) {
			mRealName.setText(mAddress.getRealName());
			mPhone.setText(mAddress.getPhone());
			mAddressText.setText(mAddress.getAddress());
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mNextView) {
			saveAddress();
		}
	}

	private void saveAddress() {
		final String realName = mRealName.getText().toString().trim();
		final String phone = mPhone.getText().toString().trim();
		final String address = mAddressText.getText().toString().trim();
		// The fields are trimmed first, so input of only spaces counts as empty and no request is
		// sent.
		if (realName.equals("") || phone.equals("") || address.equals("")) {
			DldqUtils.makeToastMsg(this, getString(R.string.address_empty_error_str)).show();
			return;
		}
		// The callback dismisses this dialog whatever the reply, even a null one, before doing
		// anything else.
		mProgressDialog = DldqUtils.getDialog(mContext, getString(R.string.footer_loading));
		mProgressDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		if (mAddress != null) {
			// Added only when editing, as the id of the address being saved; a new address is
			// posted without it.
			params.put("addressId", mAddress.getId() + "");
		}
		params.put("realName", realName);
		params.put("phone", phone);
		params.put("address", address);
		params.put("method", "user.address.save");
		RequestUtil.requestResultPost(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// A null reply ends here without a message, leaving the screen open with the input
				// kept.
				if (data == null) {
					return;
				}
				Result result = DldqUtils.parseResult(mContext, data);
				DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
				if (result.isSuccess()) {
					// Stored as one comma-joined string, for example name A, phone 123 and address
					// B give "A,123,B".
					PreferenceUtils.getInstance(mContext).setDefaultAddress(
							realName + "," + phone + "," + address);
					// Finishing only on success keeps the typed values for another try after the
					// server reports a failure.
					finish();
				}
			}
		});
	}
}
