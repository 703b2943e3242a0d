package org.solsavia.miniu.util;

import com.loopj.android.http.RequestParams;

import org.junit.Test;
import org.solsavia.miniu.AppCase;
import org.solsavia.miniu.main.OnDataLoadedListener;

public class RequestUtilTest extends AppCase {

	@Test
	public void aReplyWaitingForTheMainThreadOutlivesAGarbageCollection() throws Exception {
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
		System.gc();
		System.gc();
		until(() -> reply[0] != null);
	}
}
