/*
 * Shows one product's detail page with its paged comment list, and lets the user comment, reply,
 * like, share, download, delete or complain about the product. On creation the image grid layout
 * is chosen from the "goodsCount" extra, and a pull refresh is started; each "goods.detail"
 * response goes through parseCommentsData, which stores mProduct, fills the header once through
 * initInfoViews, and appends that page's comments to mComments, the list the adapter shows. Most
 * actions read mProduct, so they only work after the first successful load. Sending a comment,
 * liking or collecting posts through RequestUtil and updates the screen locally rather than
 * reloading.
 */
package org.solsavia.miniu.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.solsavia.miniu.R;
import org.solsavia.miniu.adapter.CommentsAdapter;
import org.solsavia.miniu.model.Comments;
import org.solsavia.miniu.model.Product;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.task.DownloadPicturesTask;
import org.solsavia.miniu.util.DldqUtils;
import org.solsavia.miniu.util.RequestUtil;
import org.solsavia.miniu.view.DldqProgressDialog;
import org.solsavia.miniu.view.pullfresh.PullToRefreshBase;
import org.solsavia.miniu.view.pullfresh.PullToRefreshListView;

/**
 * 评论界面
 */
public class CommentsActivity extends DldqActivity {

	private ImageView header, vTag;
	private TextView nickName, master, description;
	private ImageView chat;//聊天

	private FrameLayout layout;
	/**
	 * Grid slots are assigned by getChildView from whichever grid layout was inflated; slots that
	 * layout does not contain stay null.
	 */
	private ImageView image0, image1, image2, image3, image4, image5; // 九宫格
	private ImageView image6, image7, image8; // 九宫格

	private TextView price, area, time;
	private View mBuyView;

	private View mLikeView;
	private ImageView like;
	private TextView likeCount;

	private ImageView comment; // 评论按钮
	private ImageView more;

	private LayoutInflater mInflater;
	private Drawable mPriceLeft;

	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private CommentsAdapter mCommentsAdapter;
	/**
	 * Shared with mCommentsAdapter, so every change here must be followed by notifyDataSetChanged;
	 * list position 0 is the header, so comment i sits at list position i+1.
	 */
	private List<Comments> mComments = new ArrayList<Comments>();

	private EditText mCommentEditView;
	private Button mSendBtn;

	private Product mProduct;
	/**
	 * Null means the next send is a plain comment on the product; non-null makes it a reply to
	 * this comment's author.
	 */
	private Comments mReplyTarget;
	private String mGoodsId;

	private IWXAPI weixinApi;

	/**
	 * Set to 1 on pull-down and advanced only when a page comes back non-empty, so it always names
	 * the next page to fetch.
	 */
	private int currentPage;
	
	/**
	 * Read from the "goodsCount" extra (default 1) and used only to pick the grid layout before
	 * any data has arrived.
	 */
	private int mImageCount = 1;
	/**
	 * Makes initInfoViews fill the header and attach the action listeners only once, even though
	 * every loaded page passes the product in again.
	 */
	private boolean mHasInit = false;
	/**
	 * Stays true until the first successful parse; startChat, preAvatar, startLike and
	 * showMoreDialog do nothing while it is true.
	 */
	private boolean mIsLoading = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dldq_comments_layout);
		Bundle bun = this.getIntent().getExtras();
		if (bun != null) {
			mGoodsId = bun.getString("goodsId", null);
			mImageCount = bun.getInt("goodsCount", 1);
		}

		weixinApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID",
				true);
		weixinApi.registerApp("YOUR_WEIXIN_APP_ID");
		
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// setCompoundDrawables draws a drawable at its bounds, so the price icon needs explicit
		// bounds here or it would not appear in formarPrice.
		mPriceLeft = getResources().getDrawable(R.drawable.price_china);
		mPriceLeft.setBounds(0, 0, mPriceLeft.getMinimumWidth(),
				mPriceLeft.getMinimumHeight());
		initViews();
	}

	private void initViews() {
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.comment_title_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.comment_list);
		// Pull-up gestures are off; more pages are fetched by scrolling to the end, which still
		// arrives through onPullUpToRefresh.
		mPullToRefreshListView.setPullLoadEnabled(false);
		mPullToRefreshListView.setScrollLoadEnabled(true);
		mListView = mPullToRefreshListView.getRefreshableView();
		View headerView = mInflater.inflate(R.layout.comments_header, null);
		// Adding the inflated header to the list puts it at position 0, which is why the item
		// click handler ignores position 0 and subtracts one.
		mListView.addHeaderView(headerView);

		header = (ImageView) findViewById(R.id.comments_avatar);
		header.setOnClickListener(this);
		vTag = (ImageView) findViewById(R.id.comments_authenticate);
		nickName = (TextView) findViewById(R.id.comments_nickname);
		master = (TextView) findViewById(R.id.comments_master);
		description = (TextView) findViewById(R.id.comments_description);
		
		chat = (ImageView) findViewById(R.id.comments_chat);
		chat.setOnClickListener(this);

		layout = (FrameLayout) findViewById(R.id.comments_gridview);
		// The layout depends only on mImageCount; initImagesView later fills these slots using the
		// count in the loaded product.
		View child = getChildView(mImageCount);
		layout.addView(child);

		price = (TextView) findViewById(R.id.comments_price);
		time = (TextView) findViewById(R.id.comments_time);
		area = (TextView) findViewById(R.id.comments_area);

		mBuyView = findViewById(R.id.comments_buy);
		mLikeView = findViewById(R.id.comments_like_view);
		like = (ImageView) findViewById(R.id.comments_like);
		likeCount = (TextView) findViewById(R.id.comments_like_count);
		comment = (ImageView) findViewById(R.id.comments_comment);
		comment.setVisibility(View.INVISIBLE);
		more = (ImageView) findViewById(R.id.comments_more);
		
		mContext = this;
		mCommentEditView = (EditText) findViewById(R.id.comment_input);
		mSendBtn = (Button) findViewById(R.id.comment_send);

		mCommentsAdapter = new CommentsAdapter(mContext, mComments);
		mListView.setDivider(null);
		mListView.setAdapter(mCommentsAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the header view, so only real comments can be picked as a reply
				// target.
				if (position != 0) {
					Comments comment = mComments.get(position - 1);
					// Choosing one's own comment only shows a toast; any other comment becomes
					// mReplyTarget and the input hint shows the author's nickname until the next
					// send or refresh.
					if (comment.getFromUserId() == Integer.valueOf(getLoginUser().getUserId()) ) {
						DldqUtils.makeToastMsg(mContext,
								getString(R.string.comment_reply_self_str))
								.show();
					} else {
						mReplyTarget = comment;
						mCommentEditView.setHint(getString(R.string.comment_reply_hint_str)
								+ comment.getFromUserNickName());
					}
					
				}
			}
		});
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A pull-down restarts paging at page 1 and drops any pending reply, so
						// the list and the input start fresh.
						currentPage = 1;
						mReplyTarget = null;
						mCommentEditView.setHint(getString(R.string.comment_hint_str));
						mIsLoading=true;
						requestComments();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						mIsLoading=true;
						// Loading more also drops the reply target and restores the plain comment
						// hint, so a reply has to be chosen again after paging.
						mReplyTarget=null;
						mCommentEditView.setHint(getString(R.string.comment_hint_str));
						requestComments();
					}
				});

		setLastUpdateTime();
		// Starts a refresh with a 500 ms delay instead of calling requestComments directly, so the
		// list shows its loading state.
		mPullToRefreshListView.doPullRefreshing(true, 500L);
	}

	private void initInfoViews(Product product) {
		/**
		 * information
		 */
		if (!mHasInit && product != null) {
			// Set before filling the views, so later pages leave the header alone; header values
			// such as the like count are then kept up to date only by clickLike.
			mHasInit = true;
			User user = product.getUserInfo();
			// The avatar URL gets the same "!75" suffix that the grid uses for its small images.
			ImageLoader.getInstance().displayImage(
					user.getAvatar() + "!75", header);
			// Only role type 3 shows the vTag badge; master uses INVISIBLE rather than GONE so the
			// header keeps its spacing.
			vTag.setVisibility(user.getRoleType() == 3 ? View.VISIBLE : View.GONE);
			nickName.setText(user.getNickName());
			master.setVisibility(product.getIsSysRecommend() == 1 ? View.VISIBLE
					: View.INVISIBLE);
			description.setText(product.getDepictRemark());
			description.setMovementMethod(ScrollingMovementMethod.getInstance());
			
			initImagesView(product);

			formarPrice(price, product);
			time.setHint(DldqUtils.getTimeFormat(mContext,
					product.getCreateTime()));
			setPosition(area, product.getPosition());

			like.setImageResource(product.getIsMyPraise() == 0 ? R.drawable.product_like_normal
					: R.drawable.product_like_pressed);
			likeCount.setHint(product.getPraiseCount() + "");
			likeCount.setHintTextColor(getResources().getColor(
					product.getIsMyPraise() == 1 ? R.color.label_text_color
							: R.color.order_no_color));
			
			// The buy button is hidden on the user's own product, so ImmiShopping can only be
			// reached for someone else's.
			if(product.getUserInfo().getUserId().equals(MiniuApplication.getInstance().getLoginUser().getUserId())){
				mBuyView.setVisibility(View.GONE);
			}else {
				mBuyView.setVisibility(View.VISIBLE);
				mBuyView.setOnClickListener(this);
			}

			// These listeners are attached only here, so taps on like, more and send do nothing
			// until a page has loaded, which keeps mProduct non-null when they run.
			mLikeView.setOnClickListener(this);
			more.setOnClickListener(this);

			mSendBtn.setOnClickListener(this);
		}
	}

	/**
	 * A null or empty position hides the area label entirely; any other value is shown as its
	 * hint.
	 */
	private void setPosition(TextView area, String pos) {
		if (pos == null || pos.equals("")) {
			area.setVisibility(View.GONE);
		} else {
			area.setVisibility(View.VISIBLE);
			area.setHint(pos);
		}
	}

	private void initImagesView(Product product) {
		// Fills the grid from the comma-separated image list; for 4 images the slots follow a 2x2
		// pattern, so images[2] and images[3] go to image3 and image4 while image2 and image5 stay
		// hidden. For other counts images fill the slots in order and the trailing slots of the
		// last row are hidden. Nothing is shown when the image string is null or empty.
		int count = product.getGoodsImagesCount();
		final String[] images = formatArr(product.getGoodsImages());
		if (images != null) {
			switch (count) {
			case 1:
				displayImage(images[0], image0,images,0);
				break;
			case 2:
				displayImage(images[0], image0,images,0);
				displayImage(images[1], image1,images,1);
				image2.setVisibility(View.INVISIBLE);
				break;
			case 3:
				displayImage(images[0], image0,images,0);
				displayImage(images[1], image1,images,1);
				displayImage(images[2], image2,images,2);
				break;
			case 4:
				displayImage(images[0], image0,images,0);
				displayImage(images[1], image1,images,1);
				displayImage(images[2], image3,images,2);
				displayImage(images[3], image4,images,3);
				image2.setVisibility(View.INVISIBLE);
				image5.setVisibility(View.INVISIBLE);
				break;
			case 5:
				displayImage(images[0], image0,images,0);
				displayImage(images[1], image1,images,1);
				displayImage(images[2], image2,images,2);
				displayImage(images[3], image3,images,3);
				displayImage(images[4], image4,images,4);
				image5.setVisibility(View.INVISIBLE);
				break;
			case 6:
				displayImage(images[0], image0,images,0);
				displayImage(images[1], image1,images,1);
				displayImage(images[2], image2,images,2);
				displayImage(images[3], image3,images,3);
				displayImage(images[4], image4,images,4);
				displayImage(images[5], image5,images,5);
				break;
			case 7:
				displayImage(images[0], image0,images,0);
				displayImage(images[1], image1,images,1);
				displayImage(images[2], image2,images,2);
				displayImage(images[3], image3,images,3);
				displayImage(images[4], image4,images,4);
				displayImage(images[5], image5,images,5);
				displayImage(images[6], image6,images,6);
				image7.setVisibility(View.INVISIBLE);
				image8.setVisibility(View.INVISIBLE);
				break;
			case 8:
				displayImage(images[0], image0,images,0);
				displayImage(images[1], image1,images,1);
				displayImage(images[2], image2,images,2);
				displayImage(images[3], image3,images,3);
				displayImage(images[4], image4,images,4);
				displayImage(images[5], image5,images,5);
				displayImage(images[6], image6,images,6);
				displayImage(images[7], image7,images,7);
				image8.setVisibility(View.INVISIBLE);
				break;
			case 9:
				displayImage(images[0], image0,images,0);
				displayImage(images[1], image1,images,1);
				displayImage(images[2], image2,images,2);
				displayImage(images[3], image3,images,3);
				displayImage(images[4], image4,images,4);
				displayImage(images[5], image5,images,5);
				displayImage(images[6], image6,images,6);
				displayImage(images[7], image7,images,7);
				displayImage(images[8], image8,images,8);
				break;
			}
		}
	}
	
	/**
	 * Returns null for null or empty input, otherwise the pieces split on commas, e.g.
	 * "a.jpg,b.jpg" gives {"a.jpg", "b.jpg"}.
	 */
	private String[] formatArr(String images) {
		String[] array = null;
		if(images != null && !images.equals("")) {
			array = images.split(",");
		}
		return array;
	}
	
	/**
	 * Each slot opens ImagePagerActivity with the whole URL array and its own index, so paging
	 * starts at the tapped picture. A lone image loads with the "!500" suffix; in a grid of
	 * several images each slot uses "!75".
	 */
	private void displayImage(final String url, ImageView image,final String[] urls,final int position){
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ImagePagerActivity.class);
				intent.putExtra("image_urls", urls);
				intent.putExtra("image_index", position);
				mContext.startActivity(intent);
			}
		});
		if(urls.length == 1){
			ImageLoader.getInstance().displayImage(
					url + "!500", image);
		}else{
			displayImage(url,image);
		}
	}
	
	private void displayImage(final String url, ImageView image){
		ImageLoader.getInstance().displayImage(
				url + "!75", image);
	}

	@Override
	public void onClick(View v) {
		// The parent handles the click first; the switch then sends each view id of this screen to
		// its action.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.dldq_actionbar_back:
			finish();
			break;
		case R.id.comments_avatar:
			preAvatar();
			break;
		case R.id.comments_chat:
			startChat();
			break;
		case R.id.comments_buy:
			ImmiShopping();
			break;
		case R.id.comments_like_view:
			clickLike();
			break;
		case R.id.comments_more:
			showMoreDialog();
			break;
		case R.id.comment_send:
			sendComments();
			break;
		default:
			break;
		}
	}

	/**
	 * Two users count as the same person here when their HxUId values match; otherwise
	 * ChatActivity is opened with the seller's HxUId and the seller object.
	 */
	private void startChat(){
		if (!mIsLoading && mProduct != null) {
			User currUser = MiniuApplication.getInstance().getLoginUser();
			User seller = mProduct.getUserInfo();
			if (currUser.getHxUId().equals(seller.getHxUId())) {
				DldqUtils.makeToastMsg(mContext, "不能和自己聊天").show();
			} else {
				Intent intent = new Intent(mContext, ChatActivity.class);
				intent.putExtra("userId", seller.getHxUId());
				intent.putExtra("userInfo", seller);
				mContext.startActivity(intent);
			}
		}
	}
	
	private void preAvatar(){
		if (!mIsLoading && mProduct != null) {
			Intent intent = new Intent(mContext, ImagePagerActivity.class);
			intent.putExtra("image_urls", new String[] { mProduct.getUserInfo()
					.getAvatar() });
			intent.putExtra("image_index", 0);
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * Adds the product to the user's collection via "user.collect.add", but only when
	 * getIsMyLike() is 0. The request has no listener, so its result is never read, and the
	 * success toast appears whether or not a request was sent.
	 */
	private void startLike() {
		if (!mIsLoading && mProduct != null) {
			String userId = getLoginUser().getUserId();
			if (userId.equals(mProduct.getUserInfo().getUserId())) {
				Toast.makeText(mContext, "这是你自己发布的哦，不要太自恋！", Toast.LENGTH_SHORT)
						.show();
			} else {
				// collect.
				String goodsId = mProduct.getGoodsId() + "";
				if (mProduct.getIsMyLike() == 0) {
					RequestParams params = RequestUtil.getParams();
					params.put("userId", userId);
					params.put("goodsId", goodsId);
					params.put("v", "2.0");
					params.put("method", "user.collect.add");
					RequestUtil.requestResultGet(params, null);
				}
				DldqUtils.makeToastMsg(mContext,
						mContext.getResources().getString(R.string.add_to_wishes_str)).show();
			}
		}
	}

	private void showMoreDialog() {
		// The dialog opens at the bottom and uses the delete layout for the user's own product and
		// the complaint layout otherwise; setMoreListener must be given the same choice because
		// each layout has different views.
		if (!mIsLoading && mProduct != null) {
			String pUserId = mProduct.getUserInfo().getUserId();
			String userId = getLoginUser().getUserId();

			final boolean isMySelf = pUserId.equals(userId);

			final Dialog dlg = new Dialog(mContext, R.style.DldqTheme_DataSheet);
			dlg.getWindow().setGravity(Gravity.BOTTOM);
			dlg.setCanceledOnTouchOutside(true);
			dlg.setContentView(isMySelf ? R.layout.alert_dialog_more_del_layout
					: R.layout.alert_dialog_more_layout);
			setMoreListener(dlg, isMySelf);

			dlg.show();
		}
	}

	/**
	 * Both layouts have the two share views and a cancel view; only the non-owner layout has the
	 * download and collect views, so those are looked up only in that branch. The shared "last"
	 * view is delete for the owner and complaint for others.
	 */
	private void setMoreListener(final Dialog dialog, final boolean isMyself) {
		// 微信朋友圈
		View weixinFriend = dialog.findViewById(R.id.product_more_weixin_friend);
		weixinFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// true shares to the timeline scene and false to a single chat, as mapped in
				// sharedToFriends.
				sharedToFriends(true);
			}
		});
		// 微信好友
		View weixin = dialog.findViewById(R.id.product_more_weixin);
		weixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				sharedToFriends(false);
			}
		});

		View last;
		if (isMyself) {
			last = dialog.findViewById(R.id.product_more_del);
		} else {
			// 一键下载
			View oneKeyDownload = dialog.findViewById(R.id.product_more_one_key);
			oneKeyDownload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Downloading is allowed only when the product's getIsShowImgDLBtn() is not 0;
					// the task gets the same comma-split URL list that the grid uses.
					if (mProduct.getIsShowImgDLBtn() == 0) {
						DldqUtils.makeToastMsg(mContext, "该用户未授权你使用此功能")
								.show();
					} else {
						DldqUtils.makeToastMsg(mContext, "开始下载...").show();
						DownloadPicturesTask downloadTask = new DownloadPicturesTask(mContext, formatArr(mProduct.getGoodsImages()));
						downloadTask.execute();
					}
				}
			});
			// 投诉
			last = dialog.findViewById(R.id.product_more_complaint);

			// 加入心愿
			View buy = dialog.findViewById(R.id.popup_text_buy);
			buy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					startLike();
				}
			});
		}

		last.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (isMyself) {
					showDeleteDialog();
				} else {
					showComplaintDialog();
				}

			}
		});
		// 取消
		View cancel = dialog.findViewById(R.id.popup_text_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * The positive button carries the cancel label and does nothing; the negative button carries
	 * the ok label and is the one that runs deleteProduct.
	 */
	private void showDeleteDialog() {
		new AlertDialog.Builder(mContext)
				.setMessage(R.string.delete_product_msg_str)
				.setPositiveButton(R.string.cancel, null)
				.setNegativeButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteProduct();
							}
						}).create().show();
	}

	/**
	 * The progress dialog is dismissed on every callback, but a null response shows no message.
	 * After a successful delete only a toast appears and the activity stays open.
	 */
	private void deleteProduct() {
		final DldqProgressDialog pDialog = DldqUtils.getDialog(mContext,
				getString(R.string.delete_product_deling_str));
		pDialog.show();
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("goodsId", mProduct.getGoodsId() + "");
		params.put("method", "goods.del");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String data) {
				if (pDialog != null) {
					pDialog.dismiss();
				}
				if (data != null) {
					Result result = DldqUtils.parseResult(mContext, data);
					if (result.isSuccess()) {
						DldqUtils.makeToastMsg(
								mContext,
								getString(R.string.delete_product_success_str))
								.show();
					} else {
						DldqUtils.makeToastMsg(mContext,
								getString(R.string.delete_product_failed_str))
								.show();
					}
				}
			}
		});
	}

	private void showComplaintDialog() {
		new AlertDialog.Builder(mContext)
				.setMessage(R.string.complaint_product_str)
				.setPositiveButton(R.string.cancel, null)
				.setNegativeButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								complaintProduct();
							}
						}).create().show();
	}

	/**
	 * Sends "goods.complaint" with no progress dialog and shows whatever message the server
	 * returns; a null response shows nothing.
	 */
	private void complaintProduct() {
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("goodsId", mProduct.getGoodsId() + "");
		params.put("method", "goods.complaint");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String data) {
				if (data != null) {
					Result result = DldqUtils.parseResult(mContext, data);
					DldqUtils.makeToastMsg(mContext, result.getMessage())
							.show();
				}
			}
		});
	}

	// 根据不同的数量，展示九宫格
	private View getChildView(int imageCount) {
		// Picks the grid layout from the image count: 1 uses a single image, 2–3 one row of three,
		// 4–6 two rows, 7–9 three rows. Unused trailing slots are made INVISIBLE so the rows keep
		// their width; for example, 5 hides image5. Any other count returns null.
		View child = null;
		switch (imageCount) {
		case 1:
			child = mInflater.inflate(R.layout.dldq_line_imagelines_one, null);
			image0 = (ImageView) child.findViewById(R.id.product_oneline_one);
			break;
		case 2:
		case 3:
			child = mInflater.inflate(R.layout.dldq_line_imagelines_1, null);
			image0 = (ImageView) child.findViewById(R.id.product_oneline_one);
			image1 = (ImageView) child.findViewById(R.id.product_oneline_two);
			image2 = (ImageView) child
					.findViewById(R.id.product_oneline_three);
			if (imageCount == 2) {
				image2.setVisibility(View.INVISIBLE);
			}
			break;
		case 4:
		case 5:
		case 6:
			child = mInflater.inflate(R.layout.dldq_line_imagelines_2, null);
			image0 = (ImageView) child.findViewById(R.id.product_oneline_one);
			image1 = (ImageView) child.findViewById(R.id.product_oneline_two);
			image2 = (ImageView) child
					.findViewById(R.id.product_oneline_three);

			image3 = (ImageView) child.findViewById(R.id.product_oneline_four);
			image4 = (ImageView) child.findViewById(R.id.product_oneline_five);
			image5 = (ImageView) child.findViewById(R.id.product_oneline_six);
			if (imageCount == 4) {
				image2.setVisibility(View.INVISIBLE);
				image5.setVisibility(View.INVISIBLE);
			} else if (imageCount == 5) {
				image5.setVisibility(View.INVISIBLE);
			}
			break;
		case 7:
		case 8:
		case 9:
			child = mInflater.inflate(R.layout.dldq_line_imagelines_3, null);
			image0 = (ImageView) child.findViewById(R.id.product_oneline_one);
			image1 = (ImageView) child.findViewById(R.id.product_oneline_two);
			image2 = (ImageView) child
					.findViewById(R.id.product_oneline_three);
			image3 = (ImageView) child.findViewById(R.id.product_oneline_four);
			image4 = (ImageView) child.findViewById(R.id.product_oneline_five);
			image5 = (ImageView) child.findViewById(R.id.product_oneline_six);
			image6 = (ImageView) child
					.findViewById(R.id.product_oneline_seven);
			image7 = (ImageView) child.findViewById(R.id.product_oneline_eight);
			image8 = (ImageView) child.findViewById(R.id.product_oneline_nine);
			if (imageCount == 7) {
				image7.setVisibility(View.INVISIBLE);
				image8.setVisibility(View.INVISIBLE);
			} else if (imageCount == 8) {
				image8.setVisibility(View.INVISIBLE);
			}
			break;
		}
		return child;
	}

	/**
	 * A getIsShowPrice() of 0 removes the price icon and shows a fixed hint in place of the price;
	 * any other value shows the icon with 5 px padding before getPrice().
	 */
	private void formarPrice(TextView tv, Product product) {
		int isShow = product.getIsShowPrice();
		if (isShow == 0) {
			tv.setCompoundDrawables(null, null, null, null);
			tv.setHint("询价请私信");
		} else {
			tv.setCompoundDrawables(mPriceLeft, null, null, null);
			tv.setCompoundDrawablePadding(5);
			tv.setHint(product.getPrice());
		}
	}

	/**
	 * Hides the view for a null or empty label; otherwise commas become spaces and the result is
	 * put into the label string resource.
	 */
	private void showLable(TextView tv, String label) {
		if (label == null || label.equals("")) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(getString(R.string.product_item_label_str, label.replace(",", " ")));
		}
	}

	/**
	 * 加载数据
	 */
	private void requestComments() {
		// Does nothing without a goods id. A null response only ends the refresh animation, so the
		// list keeps its current content.
		if (mGoodsId != null) {
			RequestParams params = RequestUtil.getParams();
			params.put("userId", getLoginUser().getUserId());
			params.put("goodsId", mGoodsId);
			params.put("currentPage", currentPage + "");
			params.put("method", "goods.detail");
			RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
				@Override
				public void onDataLoaded(String data) {
					if (data != null) {
						parseCommentsData(data);
					} else {
						resetPullView();
					}
				}
			});
		}
	}

	private void parseCommentsData(String data) {
		// On success the product is parsed again from every page and the header is filled only on
		// the first. Page 1 replaces the list, while later pages append to it. currentPage
		// advances only when the page had comments: if page 1 returns 10 it becomes 2, and an
		// empty page leaves it as it is, so the next scroll asks for the same page again. A failed
		// result shows the server message and closes the screen.
		Result result = DldqUtils.parseResult(mContext, data);
		// 返回成功
		if (result.isSuccess()) {
			mIsLoading =  false;
			Gson gson = new Gson();
			mProduct = gson.fromJson(result.getData(), Product.class);

			if (currentPage == 1) {
				mComments.clear();
			}
			List<Comments> pageComments =  mProduct.getCommentsList();
			if (pageComments.size() > 0) {
				currentPage++;
			}
			initInfoViews(mProduct);
			mComments.addAll(pageComments);
			mCommentsAdapter.notifyDataSetChanged();

			resetPullView();
		} else {
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
			this.finish();
		}
	}

	/**
	 * Both refresh states are ended whatever the gesture was, and more data is always reported, so
	 * scroll loading stays enabled even after an empty page.
	 */
	private void resetPullView() {
		mPullToRefreshListView.onPullDownRefreshComplete();
		mPullToRefreshListView.onPullUpRefreshComplete();
		mPullToRefreshListView.setHasMoreData(true);
	}

	private void sendComments() {
		String content = mCommentEditView.getText().toString();
		// getText() on an EditText gives an Editable, so content is non-null and only the empty
		// check matters.
		if (content == null || content.equals("")) {
			DldqUtils.makeToastMsg(this, getString(R.string.comment_empty_error_str)).show();
		} else {
			// A single progress dialog is created once and reused for every send.
			if (mProgressDialog == null) {
				mProgressDialog = DldqUtils.getDialog(mContext,
						getString(R.string.sending_comment_str));
			}
			mProgressDialog.show();
			// Without a reply target the comment goes to the product owner with status "1"; a
			// reply goes to the target comment's author with status "2". mProduct is set here
			// because the send button is only wired up after a successful load.
			boolean comment = mReplyTarget == null ? true : false;
			RequestParams params = RequestUtil.getParams();
			params.put("fromUserId", getLoginUser().getUserId());
			params.put("toUserId",
					comment ? mProduct.getUserInfo().getUserId() : mReplyTarget.getFromUserId()
							+ "");
			params.put("goodsId", mGoodsId);
			params.put("status", comment ? "1" : "2");
			params.put("content", content);
			params.put("method", "goods.comments.add");
			RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
				@Override
				public void onDataLoaded(String data) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					if (data != null) {
						parseCommentsResult(data);
					}
				}
			});

		}
	}

	private void parseCommentsResult(String data) {
		Result result = DldqUtils.parseResult(mContext, data);
		// On success the reply state and input are cleared, and the returned comment is put at
		// index 0 of mComments, so it shows at the top below the header without reloading the
		// page.
		if (result.isSuccess()) {
			DldqUtils.makeToastMsg(this,
					getString(R.string.sending_comment_success_str)).show();
			// 1.置空
			mReplyTarget = null;
			mCommentEditView.setText(null);
			mCommentEditView.setHint(R.string.comment_hint_str);
			// 2.更新
			Gson gson = new Gson();
			Comments comment = gson.fromJson(result.getData(), Comments.class);
			mComments.add(0, comment);
			mCommentsAdapter.notifyDataSetChanged();
		} else {
			DldqUtils.makeToastMsg(mContext, result.getMessage()).show();
		}
	}

	@Override
	protected void onDestroy() {
		// Clearing the shared list and the flags releases the comments and resets the one-time
		// header setup.
		super.onDestroy();
		mComments.clear();
		mReplyTarget = null;
		mHasInit = false;
	}

	private void setLastUpdateTime() {
		String text = DldqUtils.getTimeFormat(mContext,
				System.currentTimeMillis());
		mPullToRefreshListView.setLastUpdatedLabel(text);
	}

	private void sharedToFriends(boolean friend) {
		// The shared webpage link carries the current user id and the goods id. The title falls
		// back to a fixed sentence when the description is null or empty, and it is also used as
		// the description.
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://server.example:7070/share/goods.action?appKey=android"
				+"&userId="+MiniuApplication.getInstance().getLoginUser().getUserId()
				+"&goodsId="+mProduct.getGoodsId();
		
		WXMediaMessage msg = new WXMediaMessage(webpage);
		String title ;
		if(mProduct.getDepictRemark() ==null || mProduct.getDepictRemark().equals("")){
			title = "我在「代来代去」上的新发现，快来看看吧！";
		}else{
			title = mProduct.getDepictRemark();
		}
		msg.title = title;
		msg.description = title;
		// The thumbnail is image0's current picture scaled to 80x80, so this relies on the first
		// grid slot having been drawn.
		Bitmap bmp = getFirstPicture();
		Bitmap thumb = Bitmap.createScaledBitmap(bmp, 80, 80, true);
		msg.thumbData = DldqUtils.bmpToByteArray(thumb, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the transaction id; friend selects the
		// timeline scene, otherwise a single chat.
		req.transaction = System.currentTimeMillis() + "";
		req.message = msg;
		req.scene = friend ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		weixinApi.sendReq(req);
	}

	/**
	 * The drawing cache bitmap is copied before caching is turned off, because disabling the cache
	 * releases that bitmap.
	 */
	private Bitmap getFirstPicture() {
		image0.setDrawingCacheEnabled(true);
		Bitmap copy = Bitmap.createBitmap(image0.getDrawingCache());
		image0.setDrawingCacheEnabled(false);
		return copy;
	}

	/**
	 * 申请代购
	 */
	private void ImmiShopping() {
		//如果商品是买家的，不能申请代购
		if(mProduct.getUserInfo().getRoleType()== 1){
			DldqUtils.makeToastMsg(mContext, "TA不是买手，不能申请代购!").show();
		}else{
			Intent intent = new Intent(mContext,ShoppingActivity.class);
			intent.putExtra("product", mProduct);
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * 点赞操作
	 */
	private void clickLike(){
		// isMyPraise==0,未赞.
		boolean isLike = mProduct.getIsMyPraise() == 1;
		RequestParams params = RequestUtil.getParams();
		params.put("userId", getLoginUser().getUserId());
		params.put("goodsId", mProduct.getGoodsId()+"");
		params.put("method",isLike?"user.goodspraise.cancel":"user.goodspraise.add");
		
		mProduct.setIsMyPraise(isLike?0:1);
		mProduct.setPraiseCount(isLike?mProduct.getPraiseCount()-1:mProduct.getPraiseCount()+1);
		
		likeCount.setHint(""+mProduct.getPraiseCount());
		likeCount.setHintTextColor(getResources().getColor(!isLike?R.color.label_text_color:R.color.order_no_color));
		like.setImageResource(isLike ? R.drawable.product_like_normal
				: R.drawable.product_like_pressed);
		
		RequestUtil.requestResultGet(params, null);
	}
}
