/*
 * Builds a title-less dialog whose content is one padded horizontal row: a spinner followed by the
 * given message text.
 */
package org.solsavia.miniu.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A progress dialog: a spinner with a message.
 */
public class DldqProgressDialog extends Dialog
{
	public DldqProgressDialog(Context context, String message)
	{
		super(context);
		// This has to come before setContentView below, because the platform rejects window
		// features requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// This is 16 density-independent pixels converted to pixels and truncated. At density 1.5
		// it gives 24.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(context));
		TextView messageView = new TextView(context);
		messageView.setPadding(padding, 0, 0, 0);
		messageView.setText(message);
		layout.addView(messageView);
		setContentView(layout);
	}
}
