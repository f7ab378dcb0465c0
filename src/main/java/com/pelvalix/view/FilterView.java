/*
 * Builds the filter panel for an entries list. It inflates a layout and fills its captions from
 * TranslationsManager, then restores the checkbox and operator selections from the filter saved in
 * preferences, and picks the period spinner position from the two calendars passed in. The
 * calendars are stored and switched to the server default time zone. Host code wires the clear,
 * set and cancel buttons through the listener setters and reads the user's choices back through
 * the is*, getFilterBy and getOperator getters. A translation change re-runs the caption updates.
 */
package com.pelvalix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvalix.adapters.FilterSpinnerAdapter;
import com.pelvalix.analytics.Analytics;
import com.pelvalix.app.R;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Operator;
import com.pelvalix.utils.Filter;
import com.pelvalix.utils.FilterManager;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Custom view for representation filter on entities view
 */
public class FilterView extends LinearLayout implements TranslationsManager.OnTranslationsChangedListener {
	
	//tag for logger
	private static final String TAG = "FilterView";
	/**
	 * Adapter for the operator spinner, created in initControls; setData fills it with the
	 * operators from the database plus an all-operators entry.
	 */
	private FilterSpinnerAdapter operatorAdapter = null;
	
	/**
	 * Adapter for the period spinner; getFilterBy reads its positions back as indexes into
	 * Filter.FilterBy.values().
	 */
	private FilterSpinnerAdapter filterByAdapter = null; 
	
	/**
	 * Status checkboxes; their checked state is what isUnreleased, isReleased and isConverted
	 * return.
	 */
	private CheckBox chbUnReleased;
	private CheckBox chbReleased;
	private CheckBox chbConverted;

	private Spinner spFilterBy;
	private Spinner spOperator;
	
	/**
	 * Caption views are kept as fields so updateTranslations can set their text again later.
	 */
	private TextView tvFilterByCaption = null;
	private TextView tvFilterStatusCaption = null;
	private TextView tvFilterOperatorCaption = null;
	private TextView tvUnreleasedCaption = null;
	private TextView tvReleasedCaption = null;
	private TextView tvConvertedCaption = null;
	
	/**
	 * btnSet and btnCancel are null when the inflated layout lacks them, and every use of them
	 * checks for that.
	 */
	private Button btnClearFilter;
	private Button btnSet;
	private Button btnCancel;
		
	/**
	 * These are the caller's own Calendar objects, not copies: the time zone change in
	 * initControls alters them for the caller too, and the getters return the same instances.
	 */
	private Calendar calendarFrom;
	private Calendar calendarTo;
	

	/**
	 * constructor class
	 */
	public FilterView(Context context, Calendar _calendarFrom, Calendar _calendarTo) {
		super(context);
		// All setup, including the initial data load, happens in initControls, so the view is
		// fully populated when the constructor returns.
		initControls(context, _calendarFrom, _calendarTo);
	}
	
	/**
	 * Operators in the same order as the operator spinner rows, so getOperator can use a spinner
	 * position directly as an index into this list.
	 */
	private ArrayList<Operator> listOperators;
	
	/**
	 * initControls
	 */
	@SuppressLint("NewApi")
	private void initControls(Context context, Calendar _calendarFrom, Calendar _calendarTo) {
		this.calendarFrom = _calendarFrom;
		// The zone is set before setData runs, so the calendars reach the period calculation
		// already in the server default zone.
		calendarFrom.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		this.calendarTo = _calendarTo;
		calendarTo.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as parent attaches the layout's children to this LinearLayout,
        // which is why findViewById on the result finds them.
        View view = inflater.inflate(R.layout.entries_filter_layout, this);
        
        tvFilterByCaption = (TextView) view.findViewById(R.id.tvFilterByCaption);
        // Only this caption gets a trailing colon; updateTranslations adds it the same way.
        tvFilterByCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.FILTER_BY_CAPTION) + ":");
        
        tvFilterStatusCaption = (TextView) view.findViewById(R.id.tvFilterStatusCaption);
        tvFilterStatusCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.FILTER_STATUS_CAPTION));
        
        tvFilterOperatorCaption = (TextView) view.findViewById(R.id.tvFilterOperatorCaption);
        tvFilterOperatorCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.FILTER_OPERATOR_CAPTION));
        
        tvUnreleasedCaption = (TextView) view.findViewById(R.id.tvUnreleasedCaption);
        tvUnreleasedCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.FILTER_UNRELEASED_CAPTION));
        
        tvReleasedCaption = (TextView) view.findViewById(R.id.tvReleasedCaption);
        tvReleasedCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.FILTER_RELEASED_CAPTION));
        
        tvConvertedCaption = (TextView) view.findViewById(R.id.tvConvertedCaption);
        tvConvertedCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.FILTER_CONVERTED_CAPTION));
        
        btnClearFilter = (Button) view.findViewById(R.id.btnClearFilter);
        btnClearFilter.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_FILTER_CLEAR_CAPTION));
		
		chbUnReleased = (CheckBox) view.findViewById(R.id.chbFilterUnreleased);
		chbReleased = (CheckBox) view.findViewById(R.id.chbFilterReleased);
		chbConverted = (CheckBox) view.findViewById(R.id.chbFilterConverted);
		
		spFilterBy = (Spinner) view.findViewById(R.id.spFilter);
		filterByAdapter = new FilterSpinnerAdapter(context, FilterSpinnerAdapter.SpinnerType.FILTER_BY);
		spFilterBy.setAdapter(filterByAdapter);
		
		spOperator = (Spinner) view.findViewById(R.id.spOpertor);
		operatorAdapter = new FilterSpinnerAdapter(context, FilterSpinnerAdapter.SpinnerType.OPERATOR);
		spOperator.setAdapter(operatorAdapter);
		
		// These two buttons may be missing from the layout, hence the null checks here and
		// wherever they are used.
		btnSet = (Button) view.findViewById(R.id.btnSetFilter);
		if(btnSet != null) btnSet.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_SET_CAPTION));
		btnCancel = (Button) view.findViewById(R.id.btnCancelFilter);
		if(btnCancel != null) btnCancel.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_CANCEL_CAPTION));
		
		// setData must run last because it needs the checkboxes, the spinners and operatorAdapter
		// assigned above.
		setData();
	}
	
	/**
	 * Re-reads every caption from TranslationsManager in the same form as initControls, including
	 * the colon on the filter-by caption, and then asks both spinner adapters to redraw their
	 * rows.
	 */
	private void updateTranslations() {
		tvFilterByCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.FILTER_BY_CAPTION) + ":");
		tvFilterStatusCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.FILTER_STATUS_CAPTION));
		tvFilterOperatorCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.FILTER_OPERATOR_CAPTION));
		btnClearFilter.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_FILTER_CLEAR_CAPTION));
		
		tvUnreleasedCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.FILTER_UNRELEASED_CAPTION));
		tvReleasedCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.FILTER_RELEASED_CAPTION));
		tvConvertedCaption.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.FILTER_CONVERTED_CAPTION));
		
		if(btnSet != null) btnSet.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_SET_CAPTION));
		if(btnCancel != null) btnCancel.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_CANCEL_CAPTION));
		if(operatorAdapter != null) operatorAdapter.notifyDataSetChanged();
		if(filterByAdapter != null) filterByAdapter.notifyDataSetChanged();
	}
	
	/**
	 * setData
	 */
	private void setData() {
		// The saved filter is loaded into the shared FilterManager first, because every read below
		// takes its values from there.
		FilterManager.getFilterManager().setFilter(PreferenceMapper.getFilter(getContext()));
		// Each checkbox gets its saved state before its listener is attached, so restoring it
		// sends no analytics event; the listeners only report changes and keep no state.
		chbUnReleased.setChecked(FilterManager.getFilterManager().getFilter().isUnReleased());
		chbUnReleased.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				Analytics.trackTimesheetList("Change Filter", "Unreleased");
			}
		});
		chbReleased.setChecked(FilterManager.getFilterManager().getFilter().isReleased());
		chbReleased.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Analytics.trackTimesheetList("Change Filter", "Released");
				
			}
		});
		chbConverted.setChecked(FilterManager.getFilterManager().getFilter().isConverted());
		chbConverted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Analytics.trackTimesheetList("Change Filter", "Converted");
			}
		});
		// The period comes from the two calendars, not from the saved filter, and the code of the
		// resulting FilterBy value is used directly as the spinner position.
		spFilterBy.setSelection(Utils.getFilterByForTwoDate(calendarFrom, calendarTo).getCode());
		spFilterBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The position is mapped back to a FilterBy by ordinal. Only DAY, MONTH and WEEK
				// are tracked; any other value sends nothing.
				Filter.FilterBy periodValue = Filter.FilterBy.values()[position];
				String value = null;
				switch (periodValue) {
				case DAY: value = "Day"; break;
				case MONTH: value = "Month"; break;
				case WEEK: value = "Week"; break;
				default: break;
				}
				if(value != null) 
					Analytics.trackTimesheetList("Change Filter", value);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {	}
		});
		
		try {
			// The list is read from the database, and an extra entry with id -1 and the translated
			// all-operators name is appended at the end.
			listOperators = (ArrayList<Operator>) DatabaseHelper.getHelper().getOperatorDAO().getListOperators();
			Operator op = new Operator();
			op.setName(TranslationsManager.getInstance().getTString(TranslationCaptions.FILTER_ALL_OPERATORS_CAPTION));
			op.setId("-1");
			listOperators.add(op);
			operatorAdapter.setOperators(listOperators);
			operatorAdapter.notifyDataSetChanged();
			// The loop keeps the last operator whose id matches the saved operator, ignoring case,
			// and stays at 0 when nothing matches. For rows A, B and the -1 entry, a saved -1
			// selects position 2, while an unknown saved id selects A.
			int position = 0;
			for (int i = 0; i < listOperators.size(); i++) {
				if(listOperators.get(i).getId().equalsIgnoreCase(FilterManager.getFilterManager().getFilter().getOperator())) {
					position = i;
				}
			}
			spOperator.setSelection(position);
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
	}
	
	
	/**
	 * getCalendarFrom
	 * @return Calendar
	 */
	public Calendar getCalendarFrom() {
		return calendarFrom;
	}
	
	/**
	 * getCalendarTo
	 * @return Calendar
	 */
	public Calendar getCalendarTo() {
		return calendarTo;
	}
	
	/**
	 * setOnClickClearListener
	 * @param onClickListener
	 */
	public void setOnClickClearListener(OnClickListener onClickListener) {	
		// A null listener is ignored, which leaves any listener set earlier in place.
		if(onClickListener != null) btnClearFilter.setOnClickListener(onClickListener);
	}
	
	public void setOnClickListenerButton(OnClickListener onClickListener) {
		// Set and cancel get the same listener, so it has to tell them apart by the clicked view;
		// nothing is attached unless both buttons exist.
		if(isPhone() && onClickListener != null) {
			btnSet.setOnClickListener(onClickListener);
			btnCancel.setOnClickListener(onClickListener);
		}
	}
	
	/**
	 * True only when the inflated layout contains both the set and the cancel button.
	 */
	private boolean isPhone() {
		return this.btnSet != null && this.btnCancel != null;	
	}
	/**
	 * isUnreleased
	 * @return boolean
	 */
	public boolean isUnreleased() {
		return chbUnReleased.isChecked();
	}
	
	/**
	 * isReleased
	 * @return boolean
	 */
	public boolean isReleased() {
		return chbReleased.isChecked();
	}
	
	/**
	 * isConverted
	 * @return boolean
	 */
	public boolean isConverted() {
		return chbConverted.isChecked();
	}
	
	/**
	 * getFilterBy
	 * @return Filter.FilterBy
	 */
	public Filter.FilterBy getFilterBy() {
		// This relies on the period spinner rows following the order of Filter.FilterBy.values().
		Filter.FilterBy filterBy = Filter.FilterBy.values()[spFilterBy.getSelectedItemPosition()];
	 	return filterBy;
	}
	
	/**
	 * Only the spinner's adapter changes; the operatorAdapter field and listOperators stay as they
	 * were, so getOperator still indexes listOperators.
	 */
	public void setOperatorsAdapter(FilterSpinnerAdapter operatorAdapter) {
		spOperator.setAdapter(operatorAdapter);
		
	}
	
	/**
	 * Replaces the list that getOperator indexes into; the spinner's adapter is not updated.
	 */
	public void setListOperators(ArrayList<Operator> _listOperators) {
		this.listOperators = _listOperators;
	}
	
	public String getOperator() {
		// Returns the id of the operator at the selected position, which is -1 for the
		// all-operators entry, or an empty string when there is no list or no selection.
		return (listOperators != null && spOperator.getSelectedItemPosition() != -1) ? listOperators.get(spOperator.getSelectedItemPosition()).getId() : "";
	}

	@Override
	public void onTranslationsChanged() {
		// Only captions and adapter rows are refreshed; checkbox and spinner selections stay as
		// they are.
		updateTranslations();	
	}
}
