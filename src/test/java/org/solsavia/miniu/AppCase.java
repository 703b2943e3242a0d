package org.solsavia.miniu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.solsavia.miniu.main.MiniuApplication;
import org.solsavia.miniu.util.PreferenceUtils;
import org.solsavia.miniu.util.RequestUtil;

import com.loopj.android.http.AsyncHttpClient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The tests' one helper: starts the stand-in server (and points the app at it) and runs the
 * main looper, where the async client posts its replies, until a reply has been handled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void resetServer() {
		StubServer.reset();
		// The preferences singleton outlives each test's application: start from empty ones.
		PreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).clearPreferences();
	}

	/** Replies still on their way are handled by this test's app, not by the next test's. */
	@After
	public void drainReplies() throws Exception {
		Field client = RequestUtil.class.getDeclaredField("INSTANCE");
		client.setAccessible(true);
		Field pool = AsyncHttpClient.class.getDeclaredField("threadPool");
		pool.setAccessible(true);
		ThreadPoolExecutor requests = (ThreadPoolExecutor) pool.get(client.get(null));
		until(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
		// a JSON reply is parsed on a thread of its own before it is posted
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new start of the app after its process ended: its memory is empty, the preferences stay. */
	protected static void newProcess() {
		MiniuApplication app = MiniuApplication.getInstance();
		try {
			for (Field field : MiniuApplication.class.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					field.set(app, null);
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		app.onCreate();
	}

	protected static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for the app");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
