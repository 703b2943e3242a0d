// Stand-in for the WeChat SDK: makes the app's link to WeChat. No WeChat is here, so it answers as not installed unless a test says otherwise.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

	/**
	 * The API level an installed WeChat reports: the lowest one that shares to the timeline.
	 */
	private static final int SUPPORT_API = 0x21020001;

	private static boolean sInstalled = false;
	private static BaseReq sLastReq;

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApi(appId);
	}

	/**
	 * For tests only: whether WeChat counts as installed.
	 */
	public static void setInstalled(boolean installed) {
		sInstalled = installed;
	}

	/**
	 * The last request any api was asked to send, or null.
	 */
	public static BaseReq getLastReq() {
		return sLastReq;
	}

	private static class WXApi implements IWXAPI {

		private String mAppId;

		WXApi(String appId) {
			mAppId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			mAppId = appId;
			return sInstalled;
		}

		@Override
		public boolean isWXAppInstalled() {
			return sInstalled;
		}

		@Override
		public int getWXAppSupportAPI() {
			return sInstalled ? SUPPORT_API : 0;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			sLastReq = req;
			return sInstalled;
		}

		/**
		 * Nothing here ever answers a request, so no intent carries a request or an answer from
		 * WeChat: the handler is never called.
		 */
		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			return false;
		}
	}
}
