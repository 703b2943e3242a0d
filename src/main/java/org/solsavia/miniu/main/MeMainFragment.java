/*
 * Shows the logged-in user's profile page and routes each of its tiles to a screen of its own. The
 * page is drawn twice: first from the cached login user when the view is created, then again
 * whenever a network fetch of "user.baseInfo" succeeds on resume. Both paths go through
 * refreshData, which also picks which tiles show from the user's role type. The WeChat API object
 * is created and registered in onViewCreated, and the sharing dialog and sharedToWeixin rely on
 * it. mWeixinDialog is shared between the click handler and the dialog's dismiss listener, so that
 * only one share dialog is open at a time.
 */
package org.solsavia.miniu.main;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.solsavia.miniu.view.DldqAlert;

public class MeMainFragment extends Fragment implements View.OnClickListener {
	
	//顶部title
	private TextView mTitleView;
	private ImageView mSettingsView;
	//头像部分的view
	private View mAvatarView;
	private View mInfoView;
	//头像
	private ImageView mAvatar;
	//身份认证图标
	private ImageView mVTag;
	//地区
	private TextView mArea;
	//个人码
	private TextView mCode;
	//星级图标
	private ImageView mScore;
	//点评数目
	private TextView mScoreCount;
	//关注
	private View mFollowView;
	private TextView mFollow;
	//粉丝
	private View mFansView;
	private TextView mFans;
	//签名
	private TextView mSignature;
	//添加微信好友
	private View mAddWeixinFriends;
	//我的钱包
	private View mMyWallet;
	//我的发布
	private View mMyRelease;
	//我的申请
	private View mMyApply;
	//我的订单
	private View mMyOrdersView;
	private View mMyOrders;
	//我的心愿单
	private View mMyWishes;
	//升级视图
	private View mUpgradeView;
	private ImageView mUpgradeImage;
	private TextView mUpgradeTextView;
	private TextView mUpgradeDesTextView;
	
	
	/**
	 * Set in onViewCreated from getActivity(), so any method that uses it must run after that
	 * callback.
	 */
	private Context mContext;
	
	//微信对话框
	private Dialog mWeixinDialog;
	//微信接口
	private IWXAPI weixinApi;
	/**
	 * Only inflates the layout; views are looked up later, in onViewCreated, once the hierarchy is
	 * attached.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dldq_person_info_layout1, container, false);
		return v;
	}
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The context and the WeChat API must be ready before initViews, because initViews ends in
		// refreshData, which reads resources through mContext.
		mContext = getActivity();
		
		//微信注册下
		weixinApi = WXAPIFactory.createWXAPI(mContext, "YOUR_WEIXIN_APP_ID", true);
		weixinApi.registerApp("YOUR_WEIXIN_APP_ID");
		
		// getView() returns the view inflated in onCreateView, so this is the same view that the
		// parameter holds.
		initViews(getView());
	}
	
	private void initViews(View v){
		// Besides binding views and listeners, this ends by drawing the cached login user, so the
		// page shows data before any network reply arrives.
		mTitleView = (TextView) v.findViewById(R.id.dldq_userinfo_title);
		mSettingsView = (ImageView) v.findViewById(R.id.dldq_userinfo_settings);
		mSettingsView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startSettings();
			}
		});
		
		mAvatarView = v.findViewById(R.id.dldq_userinfo_avatar_view);
		mAvatarView.setOnClickListener(this);
		mInfoView  = v.findViewById(R.id.dldq_userinfo_view);
		mInfoView.setOnClickListener(this);
		mAvatar = (ImageView) v.findViewById(R.id.dldq_userinfo_avatar);
		mVTag = (ImageView) v.findViewById(R.id.dldq_userinfo_authenticate);
		mArea = (TextView) v.findViewById(R.id.dldq_userinfo_area);
		mCode = (TextView) v.findViewById(R.id.dldq_userinfo_code);
		mScore = (ImageView) v.findViewById(R.id.dldq_userinfo_star);
		mScoreCount = (TextView) v.findViewById(R.id.dldq_userinfo_star_count);
		mFollowView = v.findViewById(R.id.dldq_userinfo_like_view);
		mFollowView.setOnClickListener(this);
		mFollow = (TextView) v.findViewById(R.id.dldq_userinfo_like);
		mFansView = v.findViewById(R.id.dldq_userinfo_follow_view);
		mFansView.setOnClickListener(this);
		mFans = (TextView) v.findViewById(R.id.dldq_userinfo_follow);
		mSignature = (TextView) v.findViewById(R.id.dldq_userinfo_signatrue);
		mAddWeixinFriends = v.findViewById(R.id.dldq_userinfo_add_weixin_friends);
		mAddWeixinFriends.setOnClickListener(this);
		mMyWallet = v.findViewById(R.id.dldq_userinfo_my_wallet);
		mMyWallet.setOnClickListener(this);
		mMyRelease = v.findViewById(R.id.dldq_userinfo_my_release);
		mMyRelease.setOnClickListener(this);
		mMyApply = v.findViewById(R.id.dldq_userinfo_my_apply);
		mMyApply.setOnClickListener(this);
		
		mMyOrdersView = v.findViewById(R.id.dldq_userinfo_my_orders_view);
		mMyOrders = v.findViewById(R.id.dldq_userinfo_my_orders);
		mMyOrders.setOnClickListener(this);
		
		mMyWishes = v.findViewById(R.id.dldq_userinfo_my_wishes);
		mMyWishes.setOnClickListener(this);
		
		mUpgradeView = v.findViewById(R.id.dldq_userinfo_upgrade_view);
		mUpgradeView.setOnClickListener(this);
		mUpgradeImage = (ImageView) v.findViewById(R.id.upgrade_left);
		mUpgradeTextView = (TextView) v.findViewById(R.id.dldq_userinfo_upgrade);
		mUpgradeDesTextView = (TextView) v.findViewById(R.id.dldq_userinfo_upgrade_description);
		
		User user = MiniuApplication.getInstance().getLoginUser();
		refreshData(user);
	}
	
	/**
	 * Runs after onViewCreated, so the views already exist when a fresh user arrives from
	 * getCurrentUserInfo and is redrawn.
	 */
	@Override
	public void onResume() {
		super.onResume();
		//百度统计
		StatService.onResume(this);
		
		if(DldqUtils.checkNetWork(mContext)){
			getCurrentUserInfo();
		}
	}
	
	/**
	 * Lets callers outside the fragment trigger the same network refresh that onResume does; with
	 * no network it does nothing.
	 */
	public void updateUserInfo(){
		if(DldqUtils.checkNetWork(mContext)){
			getCurrentUserInfo();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	/**
	 * Redraws every profile field from the given user; it is called both with the cached user and
	 * with the freshly fetched one.
	 */
	private void refreshData(User user){
		mTitleView.setText(user.getNickName());
		
		ImageLoader.getInstance().displayImage(user.getAvatar(), mAvatar);
		mArea.setHint(user.getArea());
		mCode.setText(user.getUserCode());
		//加关注数
		mFollow.setText(user.getFollowCount());
		//加粉丝数
		mFans.setText(user.getFansCount());
		//显示小星星
		mScore.setVisibility(View.VISIBLE);
		// getPointPicture maps the star point to a drawable resource id, which is then loaded
		// through the context's resources.
		mScore.setImageDrawable(mContext.getResources().getDrawable(DldqUtils.getPointPicture(user.getStarPoint())));
		mScore.setOnClickListener(this);
		mSignature.setHint(user.getSignature());
		
		// Role 1 shows the upgrade-to-buyer tile and hides orders. Role 2 shows orders plus the
		// tile for the next upgrade step. Any other value is treated as the top role: the badge is
		// shown and the upgrade tile is hidden.
		int type = user.getRoleType();
		if(type == 1){//普通用户,不显示我的订单；显示普通用户升级为买手的view
			//隐藏身份标签
			mVTag.setVisibility(View.GONE);
			//隐藏我的订单
			mMyOrdersView.setVisibility(View.GONE);
			mUpgradeView.setVisibility(View.VISIBLE);
			mUpgradeTextView.setText(R.string.user_info_upgrade_buyer_str);
			mUpgradeDesTextView.setVisibility(View.VISIBLE);
		}else if(type == 2){//普通买手,显示我的订单；显示升级为vip买手的view
			//隐藏身份标签
			mVTag.setVisibility(View.GONE);
			//显示我的订单
			mMyOrdersView.setVisibility(View.VISIBLE);
			mUpgradeView.setVisibility(View.VISIBLE);
			mUpgradeImage.setImageResource(R.drawable.upgrade_to_vbuyer);
			mUpgradeTextView.setText(R.string.user_info_certification_buyer_str);
			mUpgradeDesTextView.setVisibility(View.GONE);
			
		}else {//VIP买手,显示我的订单；不显示升级vip买手的view
			//显示身份标签
			mVTag.setVisibility(View.VISIBLE);
			//显示我的订单
			mMyOrdersView.setVisibility(View.VISIBLE);
			mUpgradeView.setVisibility(View.GONE);
		}
		// The mark count is wrapped in brackets, so a count of 12 shows as "(12)".
		mScoreCount.setHint("("+user.getMarkCount()+")");
		
	}

	@Override
	public void onClick(View v) {
		// One handler serves every tile that registered "this" in initViews and the star icon
		// registered in refreshData; the settings icon has its own listener.
		switch (v.getId()) {
		case R.id.dldq_userinfo_avatar_view:
			//启动查看大图
			startPrewAvatar();
			break;
		case R.id.dldq_userinfo_view:
			//启动编辑个人信息
			startEditInfo();
			break;
		case R.id.dldq_userinfo_star:
			//启动我的点评
			startStarHistory();
			break;
		case R.id.dldq_userinfo_my_wallet:
			//我的钱包
			startActivity(new Intent(mContext, MyWalletActivity.class));
			break;
		case R.id.dldq_userinfo_my_apply:
			//我的申请
			startMyApplies();
			break;
		case R.id.dldq_userinfo_my_orders:
			//我的订单
			startMyOrders();
			break;
		
		case R.id.dldq_userinfo_my_release:
			//我的发布
			startMyRelease();
			break;
		
		case R.id.dldq_userinfo_my_wishes:
			//我的心愿单
			startMyWishes();
			break;
		case R.id.dldq_userinfo_add_weixin_friends:
			//添加微信好友
			if(mWeixinDialog == null){
				addWeixinFriends();
			}
			break;
		
		case R.id.dldq_userinfo_upgrade_view:
			//启动升级
			startUpgrade();
			break;
		
		case R.id.dldq_userinfo_like_view:
			//我的关注
			startMyFollow();
			break;
			
		case R.id.dldq_userinfo_follow_view:
			//我的粉丝
			startMyFans();
			break;
		}
	}
	
	/**
	 * 启动我的点评
	 */
	private void startStarHistory(){
		Intent intent = new Intent(mContext, StarHistoryActivity.class);
		intent.putExtra("user_id", MiniuApplication.getInstance().getLoginUser().getUserId());
		startActivity(intent);
	}
	
	/**
	 * 启动预览头像
	 */
	private void startPrewAvatar(){
		Intent intent = new Intent(mContext, ImagePagerActivity.class);
		// The suffix "!500" is appended to the avatar URL before it is handed to the image pager
		// as a one-element list opened at index 0.
		String[] urls = new String[]{MiniuApplication.getInstance().getLoginUser().getAvatar()+"!500"};
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", 0);
		mContext.startActivity(intent);
	}
	
	/**
	 * 获取当前用户的数据
	 */
	private void getCurrentUserInfo(){
		// The fetch is posted with the cached user's id. A null reply or a failed result leaves
		// the page as it is, with no message to the user.
		RequestParams params = RequestUtil.getParams();
		params.put("userId", MiniuApplication.getInstance().getLoginUser().getUserId());
		params.put("method", "user.baseInfo");
		RequestUtil.requestResultPost(params,new OnDataLoadedListener() {
			
			@Override
			public void onDataLoaded(String data) {
				if(data != null){
					Result result = DldqUtils.parseResult(mContext, data);
					if(result.isSuccess()){
						Gson gson = new Gson();
						User user = gson.fromJson(result.getData(), User.class);
						// The fresh user replaces the cached one before redrawing, so later
						// getLoginUser calls see the same values as the screen.
						MiniuApplication.getInstance().setUser(user);
						refreshData(user);
					}
				}
				
			}
		});
	}
	
	/**
	 * 启动设置
	 */
	private void startSettings(){
		Intent intent = new Intent(mContext, SettingsMainActiviy.class);
		startActivity(intent);
	}
	
	/**
	 * 启动编辑个人信息
	 */
	private void startEditInfo(){
		Intent intent = new Intent(mContext, PersonalInfoActivity.class);
		mContext.startActivity(intent);
	}
	
	/**
	 * 启动我的关注
	 */
	private void startMyFollow(){
		Intent intent = new Intent(mContext, MyFollowActivity.class);
		mContext.startActivity(intent);
	}
	
	/**
	 * 启动我的粉丝
	 */
	private void startMyFans(){
		Intent intent = new Intent(mContext, MyFansActivity.class);
		mContext.startActivity(intent);
	}
	
	/**
	 * 添加微信好友
	 */
	public void addWeixinFriends(){
		// Two gates apply: without WeChat installed only a toast appears, and if the installed
		// client reports an API level below the threshold nothing happens at all.
		if(!DldqUtils.checkMMInstall(mContext)){
			DldqUtils.makeToastMsg(mContext, getString(R.string.user_info_add_friends_error_str)).show();;
		}else{
			int wxSdkVersion = weixinApi.getWXAppSupportAPI();
			//微信客户端支持的最低接口版本
			if (wxSdkVersion >= 553779201) {
				String [] array = getResources().getStringArray(R.array.share_to_weixin);
				// Item 0 of the share_to_weixin array shares with sharedToFriends false and item 1
				// with true; any other index does nothing.
				mWeixinDialog = DldqAlert.showAlert(mContext, null, array, null, new DldqAlert.OnItemClick() {
					
					@Override
					public void onClick(int which) {
						if(which == 0){
							sharedToWeixin(false);
						}else if(which == 1){
							sharedToWeixin(true);
						}
					}
				});
				
				mWeixinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface arg0) {
						mWeixinDialog = null;
					}
				});
			} 
		}
	}
	
	/**
	 * 分享到微信
	 * @param sharedToFriends 为 true 时 scene 为 0，否则为 1
	 */
	private void sharedToWeixin(boolean sharedToFriends){
		// Builds a web-page message that carries a link with the user id, the same title and
		// description text, and the app logo as the thumbnail.
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl= "http://share.example:7070/share/spread.action?appKey=android&userId="+MiniuApplication.getInstance().getLoginUser().getUserId();
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "我在用 '代来代去' App玩代购,代购专属的朋友圈,来找我吧!";
		msg.description = "我在用 '代来代去' App玩代购,代购专属的朋友圈,来找我吧!";
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo);
		// The logo is scaled to 80x80 before being encoded to bytes for thumbData.
		Bitmap bitmap = Bitmap.createScaledBitmap(thumb, 80, 80, true);
		msg.thumbData = DldqUtils.bmpToByteArray(bitmap, true);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the transaction id of this request.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// true sends to a single chat session and false posts to the timeline.
		req.scene = sharedToFriends ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		weixinApi.sendReq(req);
	}
	
	/**
	 * 启动我的发布
	 */
	private void startMyRelease(){
		Intent intent = new Intent(mContext, MyReleaseActivity.class);
		mContext.startActivity(intent);
	}
	
	/**
	 * 启动我的申请
	 */
	private void startMyApplies(){
		// My applies and my orders open the same activity and differ only in the "isOrder" extra:
		// false here, true in startMyOrders.
		Intent intent = new Intent(mContext,OrdersMainActivity1.class);
		intent.putExtra("isOrder", false);
		mContext.startActivity(intent);
	}
	
	/**
	 * 启动我的订单
	 */
	private void startMyOrders(){
		Intent intent = new Intent(mContext,OrdersMainActivity1.class);
		intent.putExtra("isOrder", true);
		mContext.startActivity(intent);
	}
	
	/**
	 * 启动我的心愿单
	 */
	private void startMyWishes(){
		Intent intent = new Intent(mContext,MyWishesActivity.class);
		mContext.startActivity(intent);
	}
	
	/**
	 * 启动升级
	 */
	private void startUpgrade(){
		// Confirm status 0 only shows an "under review" toast. Status 2 shows a "rejected" toast
		// and still opens the upgrade page, as does any other status. Role 2 opens the upgrade to
		// the top role, and any other role opens the upgrade to buyer; for example, role 1 with
		// status 2 gets the toast and then the buyer upgrade screen.
		User user = MiniuApplication.getInstance().getLoginUser();
		if(user != null){
			int status = user.getConfirmStatus();
			if(status == 0){
				//审核中
				DldqUtils.makeToastMsg(mContext, "您的资料正在审核中...").show();
			}else {
				if(status == 2){
					//审核未通过
					DldqUtils.makeToastMsg(mContext, "您的资料审核未通过，您可以重新上传").show();
				}
				//其它情况，进入升级页面
				int type = user.getRoleType();
				Intent intent = new Intent(mContext, type == 2 ? UpgradeToVBuyeMainActivity.class:UpgradeToBuyerActivity.class);
				startActivity(intent);
			} 
		}
	}

}
