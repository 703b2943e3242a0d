/*
 * Tests that RequestUtil's get and post calls pass their reply to an OnDataLoadedListener: a
 * pending reply survives garbage collections and logs nothing containing "isSuccess", and failed
 * requests give the listener null.
 */
package org.solsavia.miniu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.loopj.android.http.RequestParams;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.solsavia.miniu.AppCase;
import org.solsavia.miniu.main.OnDataLoadedListener;

public class RequestUtilTest extends AppCase {

	@Test
	public void aReplyWaitingForTheMainThreadOutlivesAGarbageCollectionAndIsNotLogged() throws Exception {
		// A one-element array lets the anonymous listener store the reply where the test can read
		// it.
		final String[] reply = new String[1];
		RequestParams params = RequestUtil.getParams();
		params.put("method", "search.brand.list");
		RequestUtil.requestResultGet(params, new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String data) {
				reply[0] = data;
			}
		});
		// the reply is queued for the main thread by now
		Thread.sleep(500);
		// Two collections run while the reply is queued; if nothing kept the listener reachable,
		// its reply would be lost and reply[0] would stay null.
		System.gc();
		System.gc();
		until(() -> reply[0] != null);
		assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("isSuccess")));
	}

	/** A text error reply to a post and a JSON error reply to a get both reach the listener. */
	@Test
	public void aFailedRequestAnswersItsListenerWithNull() {
		final int[] answered = new int[1];
		OnDataLoadedListener listener = new OnDataLoadedListener() {
			@Override
			public void onDataLoaded(String data) {
				assertEquals(null, data);
				answered[0]++;
			}
		};
		RequestUtil.requestResultPost(RequestUtil.getParams(), listener);
		RequestParams params = RequestUtil.getParams();
		params.put("method", "goods.detail");
		RequestUtil.requestResultGet(params, listener);
		until(() -> answered[0] == 2);
	}
}
