/*
 * Small chat helpers: a one-line digest of a chat message, and a network check that delegates to
 * DldqUtils.
 */
package org.solsavia.miniu.util;

import android.content.Context;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import org.solsavia.miniu.R;

public class CommonUtils {

	/**
	 * 消息的文字摘要：文本消息给出内容，其它消息给出类型
	 */
	public static String getMessageDigest(EMMessage message, Context context) {
		// Starts empty, so a message type not listed below yields "" rather than null.
		String digest = "";
		switch (message.getType()) {
		case TXT:
			digest = ((TextMessageBody) message.getBody()).getMessage();
			break;
		case IMAGE:
			digest = context.getString(R.string.chat_digest_picture_str);
			break;
		case VOICE:
			digest = context.getString(R.string.chat_digest_voice_str);
			break;
		case VIDEO:
			digest = context.getString(R.string.chat_digest_video_str);
			break;
		case LOCATION:
			digest = context.getString(R.string.chat_digest_location_str);
			break;
		case FILE:
			digest = context.getString(R.string.chat_digest_file_str);
			break;
		default:
			break;
		}
		return digest;
	}

	// 与 DldqUtils 的网络检查一致
	public static boolean isNetWorkConnected(Context context) {
		// Gives the same result as DldqUtils.checkNetWork, since both call isNetworkAvailable.
		return DldqUtils.isNetworkAvailable(context);
	}
}
