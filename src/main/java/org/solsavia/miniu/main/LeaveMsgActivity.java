/*
 * Pre-fills a single text field from the caller and hands its text back on save. The back button
 * closes without a result, so the caller keeps its earlier text.
 */
package org.solsavia.miniu.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.solsavia.miniu.R;

/**
 * Edits the buyer's message handed in as "leaveMsg"; saving returns it as "lmsg".
 */
public class LeaveMsgActivity extends DldqActivity {
	private EditText mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leave_msg_layout);
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.leave_msg_title_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setText(R.string.save_str);
		mNextView.setOnClickListener(this);
		mContent = (EditText) findViewById(R.id.leave_msg_content);
		// A missing extra gives null, which leaves the field empty.
		mContent.setText(getIntent().getStringExtra("leaveMsg"));
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mNextView) {
			// The text goes back as typed, untrimmed; an empty field returns an empty string
			// rather than cancelling.
			setResult(RESULT_OK, new Intent().putExtra("lmsg", mContent.getText().toString()));
			finish();
		}
	}
}
