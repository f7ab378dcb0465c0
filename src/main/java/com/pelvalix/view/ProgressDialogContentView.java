/*
 * Inflates the dialog layout, sets its progress bar to indeterminate, and shows the message from
 * the constructor. setMessage replaces that text later, for example to report a new step while the
 * bar keeps spinning.
 */
package com.pelvalix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvalix.app.R;

/**
 * Content view for a progress dialog: an indeterminate progress bar and a message
 */
public class ProgressDialogContentView extends LinearLayout {

	private TextView tvMsg = null;
	
	public ProgressDialogContentView(Context context, AttributeSet attrs, String msg) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.progress_dialog_content_view, this);
		ProgressBar pb = (ProgressBar) v.findViewById(R.id.pb);
		pb.setIndeterminate(true);
		tvMsg = (TextView) v.findViewById(R.id.tvMsg);
		tvMsg.setText(msg);
	}
	
	public void setMessage(String msg) {
		if (tvMsg != null) {
			tvMsg.setText(msg);
		}
	}
}
