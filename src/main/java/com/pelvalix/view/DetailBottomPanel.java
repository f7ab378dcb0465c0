/*
 * Bottom bar of a detail screen holding a released checkbox, date, time, status text and a
 * converted label. init inflates the layout, routes taps on the status text to this class's
 * onClick and fills the translated captions. Callers attach their own listeners to the date and
 * time areas and set the status text. changeOrientation reapplies text sizes from dimension
 * resources, and updateTranslations refreshes the checkbox and converted captions.
 */
package com.pelvalix.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.Utils;

import org.holoeverywhere.widget.Toast;

public class DetailBottomPanel extends LinearLayout implements View.OnClickListener {

	public DetailBottomPanel(Context context) {
		super(context);
		
		init(context);
	}
	
	public DetailBottomPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.detail_bottom_panel_layout, this);

		cbDetailPanelReleased = (CheckBox) v.findViewById(R.id.cbDetailPanelReleased);
		cbDetailPanelReleased.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.DETAIL_BOTTOM_PANEL_CHECKBOX_CAPTION));
		setTvDetailPanelDate((TextView) v.findViewById(R.id.tvDetailPanelDate));
		setTvDetailPanelTime((TextView) v.findViewById(R.id.tvDetailPanelTime));
		
		tvDetailPanelStatus = (TextView) v.findViewById(R.id.tvDetailPanelStatus);
		tvDetailPanelStatus.setOnClickListener(this);

		// This view must be found before updateTranslations runs on the next line, because that
		// method writes into it.
		tvDetailBottomPanelConverted = (TextView) v.findViewById(R.id.tvDetailBottomPanelConverted);
		updateTranslations();		
		
		// The containers are looked up after the captions are filled; the listener setters check
		// them for null.
		llDetailPanelTime = (LinearLayout) v.findViewById(R.id.llDetailPanelTime);
		llDetailPanelDate = (LinearLayout) v.findViewById(R.id.llDetailPanelDate);

	}

	/**
	 * Sizes are read from resources on every call, so resources that differ by orientation give a
	 * new size after rotation.
	 */
	public void changeOrientation(int orientation) {
		changeTextSize();
	    
	    switch (orientation) {
		    case Configuration.ORIENTATION_PORTRAIT:
		    	portraitOrientation();
		       break;
		    case Configuration.ORIENTATION_LANDSCAPE: 
		    	landscapeOrientation();
		        break;
	    }
	    
	}
	
	/**
	 * The same listener is set on the time text and on its container, so a tap on either one
	 * reaches it.
	 */
	public void setOnClickDetailPanelTime(OnClickListener cl) {
		if (tvDetailPanelTime != null)
			tvDetailPanelTime.setOnClickListener(cl);
		if (llDetailPanelTime != null)
			llDetailPanelTime.setOnClickListener(cl);
	}
	
	public void setOnClickDetailPanelDate(OnClickListener cl) {
		if (tvDetailPanelDate != null)
			tvDetailPanelDate.setOnClickListener(cl);
		
		if (llDetailPanelDate != null)
			llDetailPanelDate.setOnClickListener(cl);
		
	}
	
	public void setStatus(String status) {
		if (tvDetailPanelStatus != null) 
			tvDetailPanelStatus.setText(status);
	}
	
	private void portraitOrientation() {
		if (UIUtils.hasHoneycomb()){
		}
		else {
		}
	}
	
	private void landscapeOrientation() {
		if (UIUtils.hasHoneycomb()){
		}
		else {
		}
	}


	private void changeTextSize() {
		// Date, status, checkbox and converted text share one text-size dimension, while the time
		// uses its own. Each value is applied in sp units.
		float detailbottompanelTextsize = Utils.getDimen(getResources(), R.dimen.detailbottompanel_text_size);
		tvDetailPanelDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, detailbottompanelTextsize);
		tvDetailPanelStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, detailbottompanelTextsize);
		cbDetailPanelReleased.setTextSize(TypedValue.COMPLEX_UNIT_SP, detailbottompanelTextsize);
		detailbottompanelTextsize = Utils.getDimen(getResources(), R.dimen.detailbottompanel_time_size);
		tvDetailPanelTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, detailbottompanelTextsize);
		TextView tvDetailBottomPanelConverted = (TextView) findViewById(R.id.tvDetailBottomPanelConverted);
		detailbottompanelTextsize = Utils.getDimen(getResources(), R.dimen.detailbottompanel_text_size);
		tvDetailBottomPanelConverted.setTextSize(TypedValue.COMPLEX_UNIT_SP, detailbottompanelTextsize);
	}

	public CheckBox getCbDetailPanelReleased() {
		return cbDetailPanelReleased;
	}

	public void setCbDetailPanelReleased(CheckBox cbDetailPanelReleased) {
		this.cbDetailPanelReleased = cbDetailPanelReleased;
	}

	public TextView getTvDetailPanelStatus() {
		return tvDetailPanelStatus;
	}

	public void setTvDetailPanelStatus(TextView tvDetailPanelStatus) {
		this.tvDetailPanelStatus = tvDetailPanelStatus;
	}

	public TextView getTvDetailPanelDate() {
		return tvDetailPanelDate;
	}

	public void setTvDetailPanelDate(TextView tvDetailPanelDate) {
		this.tvDetailPanelDate = tvDetailPanelDate;
	}

	public TextView getTvDetailPanelTime() {
		return tvDetailPanelTime;
	}

	public void setTvDetailPanelTime(TextView tvDetailPanelTime) {
		this.tvDetailPanelTime = tvDetailPanelTime;
	}
	
	/**
	 * The converted caption prefers a translation. Only when none exists is the server setting
	 * used, and if that is null as well, the translation lookup result is shown anyway.
	 */
	public void updateTranslations() {
		cbDetailPanelReleased.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.DETAIL_BOTTOM_PANEL_CHECKBOX_CAPTION));
		
		if (!TranslationsManager.getInstance().existsTranslation(TranslationCaptions.CONVERTED_CAPTION)) {
			String slConverted = ServerSettingsManager.getConverted();
			if ( slConverted != null) {
				tvDetailBottomPanelConverted.setText(slConverted);
				// Returning here keeps the text from the server setting from being replaced below.
				return ;
			}
		}
		
		tvDetailBottomPanelConverted.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.CONVERTED_CAPTION));
	}
	
	private LinearLayout llDetailPanelTime;
	private LinearLayout llDetailPanelDate;
	private TextView tvDetailBottomPanelConverted;
	private CheckBox cbDetailPanelReleased;
	private TextView tvDetailPanelStatus;
	private TextView tvDetailPanelDate;
	private TextView tvDetailPanelTime;
	
	@Override
	public void onClick(View v) {
		// A status of one character or less shows no toast; a status such as "Released" (eight
		// characters) appears in full in a long toast.
		switch (v.getId()) {
			case R.id.tvDetailPanelStatus : {
				if (tvDetailPanelStatus != null && tvDetailPanelStatus.getText().length() > 1)
					Toast.makeText(getContext(), tvDetailPanelStatus.getText(), Toast.LENGTH_LONG).show();
				break;
			}
		}
	}


}
