/*
 * Shows one product's detail screen. The goods id and an expected image count arrive as intent
 * extras; the count picks a one-, four- or nine-slot image grid, and a goods.detail request fills
 * the views once its JSON result is parsed into mProduct. Click listeners that read mProduct are
 * attached only after it loads, so their handlers can assume it is set. From there the screen
 * toggles the wishlist state locally while sending the add or delete request, opens the image
 * pager, chat and ordering screens, and shares a web page card to WeChat using the first grid
 * image as its thumbnail.
 */
package org.solsavia.miniu.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.Product;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.solsavia.miniu.view.DldqProgressDialog;

public class ProductDetailActivity extends DldqActivity implements IWXAPIEventHandler {

	private TextView nickName, time, area, description;
	/**
	 * Grid slots image0 to image8 are bound by getChildView; slots the chosen layout does not
	 * contain stay null.
	 */
	private ImageView header,image0, image1, image2, image3,image4,image5, image6, image7, image8,favorite,vTag,areaImg;
	private FrameLayout layout;
	
	private TextView price, likeCount;
	
	private View mShareMMFriend, mSharedMM, mPrivateChat, mBuyView;

	private LayoutInflater mInflater;
	/**
	 * Null until parseDetailData succeeds; everything that reads it runs only after initViewsValue
	 * has attached the listeners.
	 */
	private Product mProduct;
	/**
	 * Comes from the goodsCount extra and defaults to 1; it picks the grid layout before the
	 * product data arrives.
	 */
	private int mImageCount = 1;
	private String mGoodsId;
	
	private IWXAPI weixinApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_detail_layout);
		// The extras and the inflater must be ready before initViews, because getChildView
		// inflates the grid from mImageCount.
		mImageCount = getIntent().getIntExtra("goodsCount", 1);
		mGoodsId = getIntent().getStringExtra("goodsId");
		weixinApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		weixinApi.registerApp("YOUR_WECHAT_APP_ID");
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.miniu_actionbar_back);
		mBackBtn.setOnClickListener(this);
		
		header = (ImageView) findViewById(R.id.product_detail_avatar);
		vTag = (ImageView) findViewById(R.id.product_detail_authenticate);
		nickName = (TextView) findViewById(R.id.product_detail_nickname);
		time = (TextView) findViewById(R.id.product_detail_time);
		areaImg = (ImageView) findViewById(R.id.product_detail_area_img);
		area = (TextView) findViewById(R.id.product_detail_area);
		
		description = (TextView) findViewById(R.id.product_detail_description);
		
		layout = (FrameLayout) findViewById(R.id.product_detail_gridview);
		// The grid is built from the extra count rather than from the product, so it is in place
		// before the request returns.
		View child = getChildView(mImageCount);
		layout.addView(child);
		
		price = (TextView) findViewById(R.id.product_detail_price);
		
		likeCount = (TextView) findViewById(R.id.product_detail_like_count);
		favorite = (ImageView) findViewById(R.id.product_detail_favorite);
		
		mShareMMFriend=findViewById(R.id.product_share_mm_friend);
		mSharedMM=findViewById(R.id.product_share_mm);
		
		mPrivateChat=findViewById(R.id.private_chat_view);
		mBuyView=findViewById(R.id.buy_buy_view);
		
		// mContext has to be set before requestProductDetail, since the progress dialog, the
		// toasts and the intents all use it.
		mContext = this;
		requestProductDetail();
	}

	private void requestProductDetail() {
		// Without a goodsId no request is made and the views keep their layout defaults.
		if(mGoodsId!=null) {
			// The dialog is created once and reused if the request runs again.
			if(mProgressDialog == null)
				mProgressDialog = new DldqProgressDialog(mContext, getString(R.string.loading_product_str));
			mProgressDialog.show();
			
			RequestParams params= RequestUtil.getParams();
			params.put("userId",getLoginUser().getUserId());
			params.put("goodsId",mGoodsId);
			params.put("method", "goods.detail");
			RequestUtil.requestResultGet(params,new OnDataLoadedListener() {

				@Override
				public void onDataLoaded(String resultStr) {
					if(mProgressDialog != null)
						mProgressDialog.dismiss();
					// A null response only dismisses the dialog and leaves the screen unfilled.
					if(resultStr != null)
						parseDetailData(resultStr);
				}
			});
		}
		
	}
	
	private void parseDetailData(String resultStr) {
		Result result = DldqUtils.parseResult(mContext, resultStr);
		// On failure the server's message is toasted and the activity closes instead of showing an
		// empty product.
		if (result.isSuccess()) {
			Gson gson=new Gson();
			mProduct=gson.fromJson(result.getData(),Product.class);
			initViewsValue();
		}else {
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
			finish();
		}
	}

	private void initViewsValue() {
		if(mProduct != null) {
			ImageLoader.getInstance().displayImage(mProduct.getUserInfo().getAvatar(), header);
			nickName.setText(mProduct.getUserInfo().getNickName());
			// Time and position are shown through the hint text rather than the text itself.
			time.setHint(DldqUtils.getTimeFormat(this,mProduct.getCreateTime()));
			
			// A null or empty position hides both the area icon and its label.
			if(mProduct.getPosition() != null && !mProduct.getPosition().equals("")) {
				areaImg.setVisibility(View.VISIBLE);
				area.setVisibility(View.VISIBLE);
				area.setHint(mProduct.getPosition());
				
			}else {
				areaImg.setVisibility(View.GONE);
				area.setVisibility(View.GONE);
			}
			
			setDescription();
		
			initImagesView();
			
			formatPrice();
			likeCount.setText(getString(R.string.like_count_str, mProduct.getLikesCount() + ""));
			// A value of 1 means the user already likes the product; any other value shows the
			// normal icon.
			if(mProduct.getIsMyLike() == 1) {
				favorite.setImageResource(R.drawable.miniu_product_detail_pressed);
			}else {
				favorite.setImageResource(R.drawable.miniu_product_detail_normal);
			}
			
			// These listeners are attached only here, after mProduct is set, which is what lets
			// onClick and its helpers read mProduct without a check.
			header.setOnClickListener(this);
			favorite.setOnClickListener(this);
			mShareMMFriend.setOnClickListener(this);
			mSharedMM.setOnClickListener(this);
			mPrivateChat.setOnClickListener(this);
			mBuyView.setOnClickListener(this);
		}
	}

	/*
	 *描述部分，没有描述尚不显示此部分 
	 */
	private void setDescription() {
		String des = mProduct.getDepictRemark();
		if(des != null && !des.equals("")) {
			description.setVisibility(View.VISIBLE);
			description.setText(des);
		} else {
			description.setVisibility(View.GONE);
		}
	}

	/*
	 * 商品图片布局
	 */
	private void initImagesView() {
		// Fills exactly count slots from the split URL list, in order. A null list, from an empty
		// or missing image string, skips everything, and counts outside 1 to 9 fall into the
		// default case and display nothing.
		int count= mProduct.getGoodsImagesCount();
		String[] images = formatArr(mProduct.getGoodsImages());
		if(images != null) {
			switch (count) {
			case 1:
				displayImage(images[0], image0, images, 0);
				break;
			case 2:
				displayImage(images[0], image0, images, 0);
				displayImage(images[1], image1, images, 1);
				
				break;
			case 3:
				displayImage(images[0], image0, images, 0);
				displayImage(images[1], image1, images, 1);
				displayImage(images[2], image2, images, 2);
				
				break;
			case 4:
				displayImage(images[0], image0, images, 0);
				displayImage(images[1], image1, images, 1);
				displayImage(images[2], image2, images, 2);
				displayImage(images[3], image3, images, 3);
				break;
			case 5:
				displayImage(images[0], image0, images, 0);
				displayImage(images[1], image1, images, 1);
				displayImage(images[2], image2, images, 2);
				displayImage(images[3], image3, images, 3);
				displayImage(images[4], image4, images, 4);
				break;
			case 6:
				displayImage(images[0], image0, images, 0);
				displayImage(images[1], image1, images, 1);
				displayImage(images[2], image2, images, 2);
				displayImage(images[3], image3, images, 3);
				displayImage(images[4], image4, images, 4);
				displayImage(images[5], image5, images, 5);
				break;
			case 7:
				displayImage(images[0], image0, images, 0);
				displayImage(images[1], image1, images, 1);
				displayImage(images[2], image2, images, 2);
				displayImage(images[3], image3, images, 3);
				displayImage(images[4], image4, images, 4);
				displayImage(images[5], image5, images, 5);
				displayImage(images[6], image6, images, 6);
				
				break;
			case 8:
				displayImage(images[0], image0, images, 0);
				displayImage(images[1], image1, images, 1);
				displayImage(images[2], image2, images, 2);
				displayImage(images[3], image3, images, 3);
				displayImage(images[4], image4, images, 4);
				displayImage(images[5], image5, images, 5);
				displayImage(images[6], image6, images, 6);
				displayImage(images[7], image7, images, 7);
				break;
			case 9:
				displayImage(images[0], image0, images, 0);
				displayImage(images[1], image1, images, 1);
				displayImage(images[2], image2, images, 2);
				displayImage(images[3], image3, images, 3);
				displayImage(images[4], image4, images, 4);
				displayImage(images[5], image5, images, 5);
				displayImage(images[6], image6, images, 6);
				displayImage(images[7], image7, images, 7);
				displayImage(images[8], image8, images, 8);
				break;
			default:
				break;
			}
		}
	}
	
	private String[] formatArr(String images) {
		String[] array = null;
		// For example "a.jpg,b.jpg,c.jpg" gives three entries; a null or empty string returns null
		// instead of an array.
		if(images != null && !images.equals("")) {
			array = images.split(",");
		}
		return array;
	}

	/**
	 * Every slot receives the full URL list and its own index, so tapping the third image opens
	 * the pager at index 2 with all the images.
	 */
	private void displayImage(String url, ImageView image, final String[] urls, final int position) {
		image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ImagePagerActivity.class);
				intent.putExtra("image_urls", urls);
				intent.putExtra("image_index", position);
				mContext.startActivity(intent);
			}
		});
		// A lone image has "!500" appended to its URL; with several images each one goes through
		// the two-argument overload, which appends "!200".
		if(urls.length == 1) {
			ImageLoader.getInstance().displayImage(url + "!500", image);
		}else {
			displayImage(url, image);
		}
	}

	private void displayImage(String url, ImageView image) {
		ImageLoader.getInstance().displayImage(url + "!200", image);
	}
	
	@Override
	public void onClick(View v) {
		// The base class handler runs first, then the view id selects the action.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.miniu_actionbar_back:
			finish();
			break;
		case R.id.product_detail_avatar:
			preAvatar();
			break;
		case R.id.product_detail_favorite:
			startLike();
			break;
		case R.id.product_share_mm_friend:
			sharedToFriends(false);
			break;

		case R.id.product_share_mm:
			sharedToFriends(true);
			break;
			
		case R.id.private_chat_view:
			startChat();
			break;
			
		case R.id.buy_buy_view:
			Intent intent=new Intent(mContext,MiniuOrderMainActivity.class);
			// The numeric goods id is passed as a string extra.
			intent.putExtra("goods_id", mProduct.getGoodsId()+"");
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	private void startChat() {
		User seller = mProduct.getUserInfo();
		Intent intentChat = new Intent(mContext, ChatActivity.class);
		// The chat screen receives the seller's HxUId as its userId, plus the whole User object.
		intentChat.putExtra("userId", seller.getHxUId());
		intentChat.putExtra("userInfo", seller);
		mContext.startActivity(intentChat);
	}
	
	private void preAvatar() {
		// An empty avatar URL opens nothing; otherwise the pager shows that single image at index
		// 0.
		if(!mProduct.getUserInfo().getAvatar().equals("")) {
			Intent intent = new Intent(mContext, ImagePagerActivity.class);
			String[] urls = {mProduct.getUserInfo().getAvatar()};
			intent.putExtra("image_urls", urls);
			intent.putExtra("image_index", 0);
			mContext.startActivity(intent);
		}
	}
	
	/*
	 * 加入或移出心愿单
	 */
	private void startLike() {
		// The toggle is applied locally at once. Example: not liked with 5 likes sends
		// user.collect.add, shows the toast, and leaves the state as liked with 6; a second tap
		// sends user.collect.del and returns it to 5.
		boolean isMyLike=mProduct.getIsMyLike()==1?true:false;
		if(isMyLike) {
			favorite.setImageResource(R.drawable.miniu_product_detail_normal);
		}else {
			favorite.setImageResource(R.drawable.miniu_product_detail_pressed);
		}
		RequestParams goodParams= RequestUtil.getParams();
		goodParams.put("userId",MiniuApplication.getInstance().getLoginUser().getUserId());
		goodParams.put("goodsId",mProduct.getGoodsId()+"");
		goodParams.put("method", isMyLike?"user.collect.del":"user.collect.add");
		// No listener is passed, so the response is not examined and the local state below flips
		// whatever the server answers.
		RequestUtil.requestResultGet(goodParams, null);
		if(!isMyLike) 
			DldqUtils.makeToastMsg(mContext, getString(R.string.add_to_wishes_str)).show();
		mProduct.setIsMyLike(isMyLike?0:1);
		mProduct.setLikesCount(isMyLike?mProduct.getLikesCount()-1:mProduct.getLikesCount()+1);
		likeCount.setText(getString(R.string.like_count_str, mProduct.getLikesCount() + ""));
	}

	/**
	 * Inflates the grid for count images and binds only the slots that layout holds; counts
	 * outside 1 to 9 return null.
	 */
	private View getChildView(int count) {
		View view = null;
		switch (count) {
		case 1:
			view = mInflater.inflate(R.layout.dldq_line_imagelines_one,null);
			image0 = (ImageView)view.findViewById(R.id.product_oneline_one);
			break;
		case 2:
		case 3:
		case 4:
			view = mInflater.inflate(R.layout.dldq_line_imagelines_1,null);
			image0 = (ImageView)view.findViewById(R.id.product_oneline_one);
			image1 = (ImageView)view.findViewById(R.id.product_oneline_two);
			image2 = (ImageView)view.findViewById(R.id.product_oneline_three);
			image3 = (ImageView)view.findViewById(R.id.product_oneline_four);
			
			// The four-slot layout serves 2 to 4 images by hiding trailing slots; for 3, slot
			// three is visible and slot four is gone.
			if(count == 2) {
				image2.setVisibility(View.GONE);
				image3.setVisibility(View.GONE);
			}else if(count == 3) {
				image2.setVisibility(View.VISIBLE);
				image3.setVisibility(View.GONE);
			}else {
				image2.setVisibility(View.VISIBLE);
				image3.setVisibility(View.VISIBLE);
			}
			
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			view = mInflater.inflate(R.layout.dldq_line_imagelines_2,null);
			image0 = (ImageView)view.findViewById(R.id.product_oneline_one);
			image1 = (ImageView)view.findViewById(R.id.product_oneline_two);
			image2 = (ImageView)view.findViewById(R.id.product_oneline_three);
			image3 = (ImageView)view.findViewById(R.id.product_oneline_four);
			image4 = (ImageView)view.findViewById(R.id.product_oneline_five);
			image5 = (ImageView)view.findViewById(R.id.product_oneline_six);
			image6 = (ImageView)view.findViewById(R.id.product_oneline_seven);
			image7 = (ImageView)view.findViewById(R.id.product_oneline_eight);
			image8 = (ImageView)view.findViewById(R.id.product_oneline_nine);
			
			// The nine-slot layout serves 5 to 9 images the same way; for 7, slots six and seven
			// show while eight and nine are hidden.
			if(count == 5) {
				image5.setVisibility(View.GONE);
				image6.setVisibility(View.GONE);
				image7.setVisibility(View.GONE);
				image8.setVisibility(View.GONE);
			}else if(count == 6) {
				image5.setVisibility(View.VISIBLE);
				image6.setVisibility(View.GONE);
				image7.setVisibility(View.GONE);
				image8.setVisibility(View.GONE);
			}else if(count == 7) {
				image5.setVisibility(View.VISIBLE);
				image6.setVisibility(View.VISIBLE);
				image7.setVisibility(View.GONE);
				image8.setVisibility(View.GONE);
			}else if(count == 8) {
				image5.setVisibility(View.VISIBLE);
				image6.setVisibility(View.VISIBLE);
				image7.setVisibility(View.VISIBLE);
				image8.setVisibility(View.GONE);
			}else {
				image5.setVisibility(View.VISIBLE);
				image6.setVisibility(View.VISIBLE);
				image7.setVisibility(View.VISIBLE);
				image8.setVisibility(View.VISIBLE);
			}
			

			break;
		default:
			break;
		}
		return view;
	}
	
	private void formatPrice() {
		int isShow=mProduct.getIsShowPrice();
		// A value of 0 replaces the price with a fixed prompt to ask the seller by private
		// message; any other value shows the price after a yuan sign.
		if(isShow == 0) {
			price.setText("询价请私信");
		}else {
			price.setText("￥" + mProduct.getPrice());
		}
	}
	
	/**
	 * 分享到微信平台
	 * @param toTimeline true 分享到朋友圈，false 分享给好友
	 */
	private void sharedToFriends(boolean toTimeline) {
		// When the client is not installed, only a toast is shown.
		if(!DldqUtils.checkMMInstall(this)) {
            DldqUtils.makeToastMsg(this,getString(R.string.user_info_add_friends_error_str)).show();
        }else {
            // Sharing proceeds only when the installed client reports a supported API level at or
            // above this constant; below it the tap has no effect.
            if(weixinApi.getWXAppSupportAPI()>= 0x21020001) {
                WXWebpageObject webpage = new WXWebpageObject();
                // The shared page carries the sharing user's id and the goods id as query
                // parameters.
                webpage.webpageUrl = "http://share.example:7070/share/goods.action?appKey=android&userId="+MiniuApplication.getInstance().getLoginUser().getUserId()+"&goodsId="+mProduct.getGoodsId();
                WXMediaMessage msg = new WXMediaMessage(webpage);
                // The same trimmed text serves as both the title and the description of the card.
                String description=getSharedContent(mProduct.getDepictRemark());
                msg.title = description;
                msg.description = description;
                // The thumbnail is taken from whatever the first grid slot currently shows, scaled
                // to 80 by 80 pixels.
                Bitmap thumb = Bitmap.createScaledBitmap(getFirstPicture(), 80, 80, true);
                msg.thumbData = DldqUtils.bmpToByteArray(thumb, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The current time in milliseconds serves as the transaction id for this request.
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                // true shares to the timeline and false to a single chat session.
                req.scene = toTimeline?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
                weixinApi.sendReq(req);
            }
        }
	}
	
	private String getSharedContent(String depictRemark) {
		String str="";
		// Without a description a fixed invitation text is used. Otherwise a text of 40 or more
		// characters is cut to its first 39, so a 50-character remark becomes 39 characters.
		if(depictRemark==null ||depictRemark.equals("")){
			str="我在「米妞」上的新发现，快来看看吧！";
		}else {
			str=depictRemark;
			if(str.length()>=40){
				str=str.substring(0, 39);
			}
		}
		return str;
	}
	
	private Bitmap getFirstPicture() {
		// The drawing cache is copied into a new bitmap before the cache is disabled, so the
		// returned copy stays usable after the cache is released.
		image0.setDrawingCacheEnabled(true);
		Bitmap copy = Bitmap.createBitmap(image0.getDrawingCache());
		image0.setDrawingCacheEnabled(false);
		return copy;
	}

	@Override
	public void onPause(){
		super.onPause();
		Log.e("pdlog1", "------onPause()------");
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("pdlog1", "------onDestroy()------");
		
	}

    /**
     * Both WeChat callbacks only log what they receive; nothing on screen changes.
     */
    @Override
    public void onReq(BaseReq baseReq) {
        Log.e("pdlog","============="+baseReq.toString());
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.e("pdlog","-----------------"+baseResp.toString());
    }
}
