/*
 * Drives the app under Robolectric against StubServer, following each started activity from its
 * intent until none starts within six seconds of idling the main looper; the first
 * LoginMainActivity gets the phone and password properties and a confirm click.
 */
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.solsavia.miniu.R;
import org.solsavia.miniu.main.LoadingActivity;
import org.solsavia.miniu.main.LoginMainActivity;

/**
 * The start command (see README): Robolectric stands in for the device. It starts the stand-in
 * server, launches LoadingActivity, follows each screen that the app opens and prints it, until
 * the app rests. With -Dphone and -Dpassword it signs in on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		System.out.println("stand-in server at " + StubServer.start());
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Activity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		show(activity);
		boolean signedIn = false;
		while (true) {
			long end = System.currentTimeMillis() + 6000;
			while (app.peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			Intent next = app.getNextStartedActivity();
			if (next == null) {
				System.out.println("the app rests on " + activity.getClass().getSimpleName()
						+ (ShadowToast.getTextOfLatestToast() != null ? ", last message: " + ShadowToast.getTextOfLatestToast() : ""));
				return;
			}
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			show(activity);
			if (activity instanceof LoginMainActivity && System.getProperty("phone") != null && !signedIn) {
				signedIn = true;
				((EditText) activity.findViewById(R.id.dldq_login_phone)).setText(System.getProperty("phone"));
				((EditText) activity.findViewById(R.id.dldq_login_passwd)).setText(System.getProperty("password", ""));
				System.out.println("  signing in as " + System.getProperty("phone"));
				activity.findViewById(R.id.dldq_login_confirm).performClick();
			}
		}
	}

	private static void show(Activity activity) {
		TextView title = (TextView) activity.findViewById(R.id.dldq_actionbar_title);
		System.out.println("screen: " + activity.getClass().getSimpleName()
				+ (title != null ? " \"" + title.getText() + "\"" : ""));
	}
}
