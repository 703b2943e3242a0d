package org.solsavia.miniu.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An action sheet: a list of items at the bottom of the screen, under an optional title, and a
 * cancel row.
 */
public class DldqAlert
{
	public interface OnItemClick
	{
		void onClick(int which);
	}

	/**
	 * Shows the sheet. A tap on item i dismisses it and calls l.onClick(i); the cancel row only
	 * dismisses it. A null cancel shows the system's cancel text.
	 */
	public static Dialog showAlert(Context context, String title, String[] items, String cancel,
			final OnItemClick l)
	{
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		int padding = (int) (14 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		if (title != null)
		{
			TextView titleView = new TextView(context);
			titleView.setGravity(Gravity.CENTER);
			titleView.setPadding(padding, padding, padding, padding);
			titleView.setText(title);
			layout.addView(titleView);
		}
		for (int i = 0; i < items.length; i++)
		{
			final int which = i;
			TextView itemView = new TextView(context);
			itemView.setGravity(Gravity.CENTER);
			itemView.setPadding(padding, padding, padding, padding);
			itemView.setText(items[i]);
			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					l.onClick(which);
				}
			});
			layout.addView(itemView);
		}
		TextView cancelView = new TextView(context);
		cancelView.setGravity(Gravity.CENTER);
		cancelView.setPadding(padding, padding, padding, padding);
		cancelView.setText(cancel != null ? cancel : context.getString(android.R.string.cancel));
		cancelView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		layout.addView(cancelView);
		dialog.setContentView(layout);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		return dialog;
	}
}
