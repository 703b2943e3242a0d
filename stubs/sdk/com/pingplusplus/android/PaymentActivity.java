// Stand-in for the Ping++ payment SDK: a billing stand-in with no payment channel, so every payment fails ("pay_result" = "fail").
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("pay_result", "fail");
		setResult(RESULT_OK, data);
		finish();
	}
}
