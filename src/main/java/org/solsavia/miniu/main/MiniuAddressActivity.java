/*
 * Lists the logged-in user's postal addresses and refetches them from the server on every resume.
 * The screen runs in one of two modes, chosen by the "is_choose_mode" extra. In normal mode a tap
 * opens the address editor and a long press offers a delete context menu. In choose mode a tap
 * stores the chosen address as the default in preferences and returns it to the caller as the
 * result. A list footer opens the editor to add a new address.
 */
package org.solsavia.miniu.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.PostAddress;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.PreferenceUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.json.JSONArray;
import org.json.JSONException;

public class MiniuAddressActivity extends DldqActivity {

	// -------数据项-------
	private List<PostAddress> mAddresses = new ArrayList<PostAddress>();
	/**
	 * Set by a long press, read by deleteAddress and cleared after a successful delete.
	 */
	private PostAddress mDeleteAddress;// 要删除的地址

	// -------view项-------
	private LayoutInflater mInflater;
	private ListView mListView;
	private View mFooterView;
	private AddressAdapter mAdapter;

	/**
	 * The only request code onActivityResult accepts.
	 */
	private static final int REQUEST_CODE = 600;

	private Mode mode = Mode.NORMAL;

	/**
	 * NORMAL edits and deletes addresses; CHOOSE returns the tapped address to the caller.
	 */
	enum Mode {
		NORMAL, CHOOSE
	}

	private final static int MENU_DELETE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_addresses_layout);
		mContext = this;
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.user_info_detail_newsletter_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);

		Intent intent = getIntent();
		boolean isChooseMode = intent.getBooleanExtra(
				"is_choose_mode", false);
		mode = isChooseMode ? Mode.CHOOSE : Mode.NORMAL;

		mListView = (ListView) findViewById(R.id.postaladdresses_list);

		// Inflated without a parent because the ListView takes it as a footer.
		mFooterView = mInflater.inflate(R.layout.add_address_footer, null);
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 启动到添加地址
				startAddNewAddress();
			}
		});
		mListView.addFooterView(mFooterView);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer sits just after the last address, so with 3 addresses a tap at
				// position 3 is the footer and is ignored.
				if (position == mAdapter.getCount()) {
					return;
				}
				if (mode == Mode.NORMAL) {
					Intent intent = new Intent(mContext,
							AddNewAddressActivity.class);
					intent.putExtra("address",
							(PostAddress) mAdapter.getItem(position));
					startActivity(intent);
				} else {
					// The launching intent is reused as the result, so the caller gets its own
					// extras back with "address" added.
					Intent intent = getIntent();
					PostAddress chosen = (PostAddress) mAdapter.getItem(position);
					// The default is stored as one comma-joined string, for example name, phone
					// and address as "A,123,B".
					PreferenceUtils.getInstance(mContext).setDefaultAddress(chosen.getRealName()
							+ "," + chosen.getPhone() + "," + chosen.getAddress());
					intent.putExtra("address", chosen);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				// 长按添加地址的footer时不处理
				if (position >= mAddresses.size()) {
					return false;
				}
				mDeleteAddress = mAddresses.get(position);
				mListView.showContextMenu();
				return true;
			}
		});

		// Only normal mode registers the context menu listener, so delete is offered only when not
		// choosing.
		if (mode == Mode.NORMAL)
			mListView.setOnCreateContextMenuListener(this);

		mAdapter = new AddressAdapter();
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, MENU_DELETE, 0, R.string.delete_str);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case MENU_DELETE:
			deleteAddress();
			break;

		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refetching on every resume picks up addresses added or edited in AddNewAddressActivity
		// once the user comes back.
		mUser = getLoginUser();

		mProgressDialog = DldqUtils.getDialog(mContext,
				getString(R.string.footer_loading));
		mProgressDialog.show();
		requestAddresses();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;

		}
	}

	private void startAddNewAddress() {
		Intent intent = new Intent(mContext, AddNewAddressActivity.class);
		startActivity(intent);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			PostAddress address = (PostAddress) bundle.get("addAddress");
			// Appends the returned address to the list without going back to the server.
			mAddresses.add(address);
			mAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// -------获取地址-------
	private void requestAddresses() {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", mUser.getUserId());
		params.put("method", "user.address.list");

		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				if (data != null)
					parseAddressResult(data);
			}
		});

	}

	private void parseAddressResult(String data) {
		Result result = DldqUtils.parseResult(mContext, data);
		if (result.isSuccess()) {
			try {
				// The list is cleared before parsing, so each reply replaces the previous contents
				// rather than adding to them.
				mAddresses.clear();
				JSONArray array = new JSONArray(result.getData());
				Gson gson = new Gson();
				int size = array.length();
				for (int i = 0; i < size; i++) {
					PostAddress address = gson.fromJson(array.get(i).toString(),
							PostAddress.class);
					mAddresses.add(address);
				}
				mAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			DldqUtils.makeToastMsg(this, result.getMessage()).show();
		}
	}

	// -------删除地址-------
	private void deleteAddress() {
		// Uses the address held since the long press; the request goes out for that id alone.
		long delId = mDeleteAddress.getId();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", mUser.getUserId());
		params.put("method", "user.address.del");
		params.put("addressId", delId + "");

		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {

			@Override
			public void onDataLoaded(String data) {
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				if (data != null)
					parseDeleteResult(data);
			}
		});

	}

	private void parseDeleteResult(String data) {
		Result result = DldqUtils.parseResult(mContext, data);
		if (result.isSuccess()) {
			// On success the held object is removed locally, which avoids another full fetch.
			mAddresses.remove(mDeleteAddress);
			mDeleteAddress = null;
			mAdapter.notifyDataSetChanged();
		}
		// The server message is shown whether or not the delete succeeded.
		DldqUtils.makeToastMsg(this, result.getMessage()).show();
	}

	// -------内部类-------

	class AddressAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mAddresses.size();
		}

		@Override
		public Object getItem(int position) {
			return mAddresses.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position, as the data has no stable id wired in.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row is inflated only when none is given, and its holder is
			// kept in the view's tag so the text views are not looked up again.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.miniu_address_item_layout, null);
				viewHolder.nameMobile = (TextView) convertView
						.findViewById(R.id.address_item_name_mobile);
				viewHolder.address = (TextView) convertView
						.findViewById(R.id.address_item_address);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			PostAddress address = mAddresses.get(position);
			viewHolder.nameMobile.setText(address.getRealName() + "    "
					+ address.getPhone());
			viewHolder.address.setText(address.getAddress());
			return convertView;
		}

	}

	class ViewHolder {
		TextView nameMobile;
		TextView address;
	}
}
