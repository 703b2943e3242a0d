/*
 * Static helpers shared by the screens. They turn server replies into Result, build toasts and
 * progress dialogs, make relative-time and order-status text, take MD5 digests, check the network
 * and installed apps, and handle the picture download folder. No state is kept beyond constants.
 * The two error toasts are posted to the main looper, so callbacks on other threads can call them.
 */
package org.solsavia.miniu.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.solsavia.miniu.R;
import org.solsavia.miniu.main.ChatActivity;
import org.solsavia.miniu.main.MiniuApplication;
import org.solsavia.miniu.model.Result;
import org.solsavia.miniu.model.User;
import org.solsavia.miniu.view.DldqProgressDialog;

public class DldqUtils {

	// 银联支付插件的包名
	private static final String UPPAY_PLUGIN_PACKAGE = "com.unionpay.uppay";

	private static final long MINUTE = 1000 * 60;
	private static final long HOUR = MINUTE * 60;
	/**
	 * DAY = 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private static final long DAY = HOUR * 24;

	/**
	 * 解析服务器返回的数据。data 以 JSON 文本给出，字符串原样给出。
	 */
	public static Result parseResult(Context context, String json) {
		Result result = new Result();
		// A null reply becomes a failed Result with the generic error text instead of throwing, so
		// getMessage is always filled.
		if (json == null) {
			result.setSuccess(false);
			result.setMessage(context.getString(R.string.result_error_str));
			return result;
		}
		try {
			JSONObject object = new JSONObject(json);
			// optBoolean gives false when the key is missing, so a reply without "isSuccess"
			// counts as a failure.
			result.setSuccess(object.optBoolean("isSuccess"));
			result.setMessage(object.optString("message"));
			if (!object.isNull("data")) {
				// toString turns an object or array back into JSON text and leaves a string as it
				// is; a missing or null "data" leaves getData null.
				result.setData(object.get("data").toString());
			}
		} catch (JSONException e) {
			result.setSuccess(false);
			result.setMessage(context.getString(R.string.result_error_str));
		}
		return result;
	}

	public static Toast makeToastMsg(Context context, String msg) {
		return Toast.makeText(context, msg, Toast.LENGTH_SHORT);
	}

	public static DldqProgressDialog getDialog(Context context, String msg) {
		return new DldqProgressDialog(context, msg);
	}

	/**
	 * 显示距现在的时间：刚刚、几分钟前、几小时前，更早的显示日期。-1 表示从未。
	 */
	public static String getTimeFormat(Context context, long time) {
		if (time < 0) {
			return context.getString(R.string.time_never_str);
		}
		// Example: a time 90 minutes ago gives a diff of 5,400,000, which is past HOUR, so the
		// hours text gets 5,400,000 / 3,600,000 = 1. A future time gives a negative diff and shows
		// the just-now text.
		long diff = System.currentTimeMillis() - time;
		if (diff < MINUTE) {
			return context.getString(R.string.time_just_now_str);
		} else if (diff < HOUR) {
			return context.getString(R.string.time_minutes_ago_str, diff / MINUTE);
		} else if (diff < DAY) {
			return context.getString(R.string.time_hours_ago_str, diff / HOUR);
		}
		// At one day or more, the date is shown in the device's default time zone.
		return timeStampToString(time, "yyyy-MM-dd");
	}

	public static String timeStampToString(long time, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		return format.format(new Date(time));
	}

	public static String getOrderStatus(Resources res, int status) {
		// Values outside 0 to 5 return null, which callers must handle.
		String text = null;
		switch (status) {
		case 0:
			text = res.getString(R.string.order_status_0);
			break;
		case 1:
			text = res.getString(R.string.order_status_1);
			break;
		case 2:
			text = res.getString(R.string.order_status_2);
			break;
		case 3:
			text = res.getString(R.string.order_status_3);
			break;
		case 4:
			text = res.getString(R.string.order_status_4);
			break;
		case 5:
			text = res.getString(R.string.order_status_5);
			break;
		default:
			break;
		}
		return text;
	}

	public static void getMiniuOrderStatus(TextView textView, Resources res,
			int status) {
		String text = null;
		switch (status) {
		case 0:
			text = res.getString(R.string.miniu_order_status_0);
			break;
		case 1:
			text = res.getString(R.string.miniu_order_status_1);
			break;
		case 2:
			text = res.getString(R.string.miniu_order_status_2);
			break;
		default:
			break;
		}
		// For statuses other than 0 to 2 the text is null, which TextView shows as empty.
		textView.setText(text);
	}

	public static String signature(String s) {
		// Lowercase 32-character hex MD5 of the string's UTF-8 bytes.
		return DigestUtils.md5Hex(s);
	}

	public static String getSignCode(String timeStamp) {
		// Example: timeStamp "123" is signed as the MD5 of "android123".
		return signature("android" + timeStamp);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null info and reports false; so does a network that is still
		// connecting.
		return info != null && info.isConnected();
	}

	public static boolean checkNetWork(Context context) {
		return isNetworkAvailable(context);
	}

	// 可能在非主线程调用，所以提示放到主线程
	public static void showNoNetWork(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, R.string.network_isnot_available,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showConnectionError(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, R.string.connection_error_str,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static boolean isMobile(String mobile) {
		// matches needs the whole string to fit, so only 11 digits starting with 1 pass, e.g.
		// "13912345678"; a "+86" prefix or spaces fail.
		return mobile.matches("1\\d{10}");
	}

	// 是否安装了微信
	public static boolean checkMMInstall(Context context) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, "WX_APP_ID_PLACEHOLDER", true);
		return api.isWXAppInstalled();
	}

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Recycling happens only after compress, so the bitmap stays valid while it is written.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 is 4.5, which becomes
		// 5 rather than 4.
		return (int) (dpValue * scale + 0.5f);
	}

	// 是否安装了银联支付插件
	public static boolean checkUpPluginInstall(Context context) {
		try {
			context.getPackageManager().getPackageInfo(UPPAY_PLUGIN_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 和小U客服聊天
	public static void startChatWithMiniu(Context context) {
		User client = MiniuApplication.getInstance().getClient();
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("userId", client.getHxUId());
		intent.putExtra("userInfo", client);
		context.startActivity(intent);
	}

	// 下载图片保存的目录，与 DownloadPicturesTask 相同
	public static String getPictruePath() {
		return Environment.getExternalStorageDirectory() + "/dldq_download/";
	}

	public static String getFileSize(File file) {
		long size = getSize(file);
		DecimalFormat format = new DecimalFormat("0.00");
		// Units step by 1024: 1,536 bytes gives "1.50KB", while below 1024 the raw count is shown,
		// e.g. "512B".
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return format.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return format.format(size / (1024.0 * 1024)) + "MB";
		}
		return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	private static long getSize(File file) {
		// Recurses into subfolders and sums file lengths; a missing path is not a directory and
		// adds length 0.
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		for (File child : file.listFiles()) {
			size += getSize(child);
		}
		return size;
	}

	// 图片目录中的文件数
	public static int getFileCount() {
		File[] files = new File(getPictruePath()).listFiles();
		// listFiles gives null when the folder is missing, which counts as 0; subfolders are not
		// counted.
		if (files == null) {
			return 0;
		}
		int count = 0;
		for (File file : files) {
			if (file.isFile()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 删除目录下的文件，deleteThisPath 为 true 时目录本身也删除
	 */
	public static void deleteFolderFile(String filePath, boolean deleteThisPath)
			throws IOException {
		File file = new File(filePath);
		// Children go first, depth-first, because a directory can only be deleted once it is
		// empty.
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				deleteFolderFile(child.getAbsolutePath(), true);
			}
		}
		// With deleteThisPath false only the contents are removed. The first failed delete throws
		// and stops the rest.
		if (deleteThisPath && file.exists() && !file.delete()) {
			throw new IOException("cannot delete " + filePath);
		}
	}

	// 星级图片
	public static int getPointPicture(int starPoint) {
		switch (starPoint) {
		case 1:
			return R.drawable.star_1;
		case 2:
			return R.drawable.star_2;
		case 3:
			return R.drawable.star_3;
		case 4:
			return R.drawable.star_4;
		case 5:
			return R.drawable.star_5;
		default:
			// Any value outside 1 to 5, including 0 and negatives, falls back to star_0.
			return R.drawable.star_0;
		}
	}

	// 通知媒体库扫描新保存的图片
	public static void scanFileAsync(Context context, String filePath) {
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanIntent.setData(Uri.fromFile(new File(filePath)));
		context.sendBroadcast(scanIntent);
	}
}
