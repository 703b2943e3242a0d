/*
 * Sends requests to one REST endpoint and hands the reply text to a listener. HOST is read once at
 * class load from the miniu.server system property, with a built-in fallback, and every URL
 * constant is built from it. getParams fills a fresh RequestParams with fixed client fields, a
 * timestamp-based sign and the session key when a user is logged in; callers add their own fields
 * and pass it to requestResultPost or requestResultGet. Both check the network first and share one
 * AsyncHttpClient; the listener gets the reply JSON as a string, or null when offline or on
 * failure.
 */
package org.solsavia.miniu.util;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.solsavia.miniu.main.MiniuApplication;
import org.solsavia.miniu.main.OnDataLoadedListener;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RequestUtil {

	/**
	 * The index.php paths are relative; getUrl joins one to REQUEST_URL, e.g. getUrl(USER_LOGIN)
	 * gives REQUEST_URL + "/index.php?c=mobile&a=login".
	 */
	public static final String VERTIFY_PHONE = "index.php?c=mobile&a=checkUserName";

	private static final String HOST = System.getProperty("miniu.server", "http://server.example:7070");

	public static final String REQUEST_URL = HOST + "/rest";
	public static final String MINIU_INDEX_URL = HOST + "/label/show.action?appKey=android";
	/**
	 * These end in a parameter name, so callers append the user id directly, e.g. MY_WALLET_URL +
	 * id.
	 */
	public static final String MY_WALLET_URL = HOST + "/finance/mywallet.action?userId=";
	public static final String SHOW_POINT_HISTORY = HOST + "/appuser/detail/markscore.action?userId=";

	public static final String USER_AGREEMENT = HOST + "/protocol.action";
	public static final String SHARE_TO_WEIXIN_URL = HOST + "/share/spread.action?appKey=android&userId=";
	public static final String SHARE_GOOD_TO_WEIXIN_URL = HOST + "/share/goods.action?appKey=android&userId=";
	public final static String DLDQ_URL = HOST;

	private static final boolean DEBUG = true;
	/**
	 * One client shared by every request sent from this class.
	 */
	private static final AsyncHttpClient INSTANCE = new AsyncHttpClient();
	public static final String COUNTRY_AREA = "index.php?c=mobile&a=conarea";
	public static final String GET_VERTIFY_CODE = "index.php?c=mobile&a=sendimcode";
	public static final String RESET_PASSWORD = "index.php?c=mobile&a=resetpassword";
	public static final String UPDATE_USERINFO = "index.php?c=mobile&a=updateuserinfo";
	public static final String USER_REGISTER = "index.php?c=mobile&a=register";
	public static final String USER_LOGIN = "index.php?c=mobile&a=login";
	public static final String PRODUCT_INFO = "index.php?c=mobile&a=getGoodsListByPageNum";
	public static final String LOGIN_OFF = "index.php?c=mobile&a=logout";
	public static final String LOGIN_RESET_PASSWORD = "index.php?c=mobile&a=userOldPwdResetPwd";
	public static final String FORGET_PASSWORD_VERTIFY_CODE = "index.php?c=mobile&a=forgetpassword";

	public static String getUrl(String url) {
		return RequestUtil.REQUEST_URL + "/" + url;
	}

	/**
	 * When offline the listener is called with null at once and no request is sent; otherwise it
	 * is called later from the response handler.
	 */
	public static void requestResultPost(final RequestParams request, final OnDataLoadedListener listener) {
		if (!DldqUtils.isNetworkAvailable(MiniuApplication.applicationContext)) {
			DldqUtils.showNoNetWork(MiniuApplication.applicationContext);
			if (listener != null) {
				listener.onDataLoaded(null);
			}
		} else {
			// requests and replies carry the session key, so they are not logged
			Log.e("devlog", "POST-------request");
			// The reply is read as a JSON object; both failure overloads end in the JSONObject
			// one, so the error notice and the null callback happen once per failure.
			INSTANCE.post(REQUEST_URL, request, new KeptResponseHandler() {
				@Override
				public void onSuccess(JSONObject data) {
					super.onSuccess(data);
					Log.e("devlog", "POST--------response");
					if (listener != null) {
						// The parsed JSONObject is turned back into text, so listeners parse it
						// again.
						listener.onDataLoaded(data.toString());
					}
				}

				@Override
				public void onFailure(Throwable e, JSONObject data) {
					super.onFailure(e, data);
					DldqUtils.showConnectionError(MiniuApplication.applicationContext);
					if (listener != null) {
						listener.onDataLoaded(null);
					}
				}

				@Override
				public void onFailure(Throwable e, String content) {
					// The cast picks the JSONObject overload; a bare null would match more than
					// one onFailure and not compile.
					onFailure(e, (JSONObject) null);
				}
			});
		}
	}

	/**
	 * Mirrors requestResultPost, with AsyncHttpClient sending the params as a query string; here
	 * the String failure overload does the work and the JSONObject one forwards to it.
	 */
	public static void requestResultGet(final RequestParams request, final OnDataLoadedListener listener) {
		if (!DldqUtils.checkNetWork(MiniuApplication.applicationContext)) {
			DldqUtils.showNoNetWork(MiniuApplication.applicationContext);
			if (listener != null) {
				listener.onDataLoaded(null);
			}
		} else {
			// requests and replies carry the session key, so they are not logged
			Log.e("devlog", "GET-------request");
			INSTANCE.get(REQUEST_URL, request, new KeptResponseHandler() {
				@Override
				public void onSuccess(JSONObject data) {
					super.onSuccess(data);
					Log.e("devlog", "GET--------response");
					if (listener != null) {
						listener.onDataLoaded(data.toString());
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					DldqUtils.showConnectionError(MiniuApplication.applicationContext);
					if (listener != null) {
						listener.onDataLoaded(null);
					}
				}

				@Override
				public void onFailure(Throwable error, JSONObject data) {
					// The String cast selects the overload that shows the error and calls the
					// listener.
					onFailure(error, (String) null);
				}
			});
		}
	}

	/**
	 * The client's message handler holds its response handler weakly, so a reply could be dropped
	 * when the handler is collected before the reply is handled: each one is kept until it finishes.
	 */
	private static class KeptResponseHandler extends JsonHttpResponseHandler {
		/**
		 * Synchronized because handlers are added where requests are made and removed in onFinish,
		 * which may run on another thread.
		 */
		private static final Set<KeptResponseHandler> PENDING = Collections
				.synchronizedSet(new HashSet<KeptResponseHandler>());

		KeptResponseHandler() {
			// Registering in the constructor holds a strong reference from the moment the request
			// is sent.
			PENDING.add(this);
		}

		@Override
		public void onFinish() {
			// Once removed, nothing here holds the handler, so it can be collected.
			PENDING.remove(this);
		}
	}

	/**
	 * Returns a new RequestParams each call, so fields a caller adds don't carry over into later
	 * requests.
	 */
	public static RequestParams getParams() {
		RequestParams requestParams = new RequestParams();
		requestParams.put("appKey", "android");
		requestParams.put("v", "1.0");
		requestParams.put("format", "json");
		requestParams.put("locale", "zh_CN");
		// The same string feeds both sign and timeStamp, so the two always match, e.g. a stamp of
		// "1234" sends timeStamp=1234 and sign=DldqUtils.getSignCode("1234").
		String stapmp = System.currentTimeMillis() + "";
		requestParams.put("sign", DldqUtils.getSignCode(stapmp));
		requestParams.put("timeStamp", stapmp);
		// Without a logged-in user no sessionKey is sent at all.
		if (MiniuApplication.getInstance().getLoginUser() != null) {
			requestParams.put("sessionKey", MiniuApplication.getInstance().getLoginUser().getSessionKey());
		}
		return requestParams;
	}
}
