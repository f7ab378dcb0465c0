/*
 * Header for the entry list that shows the current date period between decrement and increment
 * buttons. setChoosePeriod stores the filter and dates and writes the formatted text.
 * updateTranslations reformats the text from the stored values, and changeOrientation reapplies
 * the text size.
 */
package com.pelvalix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.utils.Filter;
import com.pelvalix.utils.Utils;

import java.util.Calendar;

public class EntryListHeader extends LinearLayout {

	public EntryListHeader(Context context) {
		super(context);
		
		init(context);
	}
	
	public EntryListHeader(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.entrylist_fragment_header_layout, this);

		tvEntryListDateperiod = (TextView) v.findViewById(R.id.tvEntryListDateperiod);
		
		btnDecrement = (ImageButton) v.findViewById(R.id.btnDecrementPeriod);
		btnIncrement = (ImageButton) v.findViewById(R.id.btnIncrementPeriod);

	}

	public void changeOrientation(int orientation) {
		changeTextSize();
	}

	private void changeTextSize() {
		float entrylistHeaderPeriodTextsize = Utils.getDimen(getResources(), R.dimen.entrylist_header_period_textsize);
		tvEntryListDateperiod.setTextSize(TypedValue.COMPLEX_UNIT_SP, entrylistHeaderPeriodTextsize);
	}

	/**
	 * The values are stored before formatting so that updateTranslations can later redraw the same
	 * period.
	 */
	public void setChoosePeriod(Filter.FilterBy period, Calendar from, Calendar to) {
		this.period = period;
		dateFrom = from;
		dateTo = to;
		
		setPeriod();
	}
	
	private void setPeriod() {
		// While no period is set, the text stays as it was.
		if (period != null) {
			String str = null;
			// DAY and MONTH format only dateFrom, and WEEK formats both dates. Any value not
			// handled here leaves str null, which the TextView shows as empty text.
			switch (period) {
				case DAY : 
					str = Utils.getFormattedCalendar(dateFrom);
					break;
				case WEEK : {
					str = Utils.getFormattedCalendarPeriod(dateFrom, dateTo);
					break;
				}
				case MONTH : {
					str = Utils.getFormattedCalendarMonth(dateFrom);
					break;
				}
			}
			tvEntryListDateperiod.setText(str);
		}
	}
	
	/**
	 * Returns the displayed text, not the stored filter or dates.
	 */
	public String getChoosePeriod() {
		return tvEntryListDateperiod.getText().toString();
	}
	
	private ImageButton btnDecrement;
	private ImageButton btnIncrement;
	private TextView tvEntryListDateperiod;

	private Filter.FilterBy period = null;
	private Calendar dateFrom = null;
	private Calendar dateTo = null;

	/**
	 * Both buttons share one listener, which has to tell them apart by the clicked view.
	 */
	public void setButtonClickListener(OnClickListener cl) {
	    btnDecrement.setOnClickListener(cl);
	    btnIncrement.setOnClickListener(cl);
	}

	public void updateTranslations() {
		setPeriod();
	}

}
