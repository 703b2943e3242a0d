// Stand-in for the Crashlytics SDK: no crash report leaves this machine, so starting it installs nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	public static void start(Context context) {
	}
}
