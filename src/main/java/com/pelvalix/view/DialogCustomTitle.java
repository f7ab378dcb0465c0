/*
 * Dialog title view that inflates its layout into itself and writes the given title into the
 * caption once, keeping no reference to the text view.
 */
package com.pelvalix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalix.app.R;

public class DialogCustomTitle extends LinearLayout {
	
	public DialogCustomTitle(Context context, AttributeSet attrs, String title) {
    	super(context, attrs);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_custom_title, this);
		
		TextView tvTitle = (TextView) v.findViewById(R.id.tvCaption);
		tvTitle.setText(title);
	}

}
