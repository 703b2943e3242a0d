package org.solsavia.miniu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.solsavia.miniu.util.PreferenceUtils;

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
