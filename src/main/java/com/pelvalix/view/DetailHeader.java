/*
 * Header bar for a detail screen that inflates its layout and exposes two caption text views for
 * callers to fill. All three constructors run the same initControls.
 */
package com.pelvalix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalix.app.R;

/**
 * Suppresses lint's new-API warning for this class, which declares a three-argument LinearLayout
 * constructor.
 */
@SuppressLint("NewApi")
public class DetailHeader extends LinearLayout{

    public DetailHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControls(context);
	}

    public DetailHeader(Context context) {
		super(context);
		initControls(context);
	}
    
    public DetailHeader(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	
		initControls(context);
	}
    
    private void initControls(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.detail_header_layout, this);
    
    	tvCaption = (TextView) v.findViewById(R.id.tvCaption);
    	tvCaptionConst = (TextView) v.findViewById(R.id.tvCaptionConst);
	}
    
	public TextView getTvCaption() {
		return tvCaption;
	}

	/**
	 * The setters replace only the stored reference; the view inflated into the layout is not
	 * changed.
	 */
	public void setTvCaption(TextView tvCaption) {
		this.tvCaption = tvCaption;
	}
    
	public TextView getTvCaptionConst() {
		return tvCaptionConst;
	}

	public void setTvCaptionConst(TextView tvCaptionConst) {
		this.tvCaptionConst = tvCaptionConst;
	}

	private TextView tvCaption;
	private TextView tvCaptionConst;
}
