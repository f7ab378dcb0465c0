/*
 * Supplies the text rows of a spinner in one of two modes, fixed at construction. In FILTER_BY
 * mode the rows are three translated captions for day, week and month; in OPERATOR mode they are
 * the names of the Operator objects given through setOperators. getCount and getItem switch on the
 * mode, getView inflates one text row per item, and updateTranslations reads the captions again
 * and redraws.
 */
package com.pelvalix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.entities.Operator;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;

import java.util.ArrayList;

public class FilterSpinnerAdapter extends BaseAdapter {
	
	/**
	 * Used only in FILTER_BY mode; listOperators is used only in OPERATOR mode.
	 */
	private String[] data;
	private ArrayList<Operator> listOperators;
	
	public static enum SpinnerType {
		FILTER_BY, OPERATOR;
	};
	
	private LayoutInflater inflater;
	private SpinnerType spinnerType;
			
	
	public FilterSpinnerAdapter(Context context, SpinnerType spinnerType) {
		
		this.spinnerType  = spinnerType;
		
		switch (spinnerType) {
		case FILTER_BY:
			data = getFilterByData();
			break;
		case OPERATOR:
			// Starts empty, so getCount returns 0 until setOperators supplies a list.
			listOperators = new ArrayList<Operator>();
			break;
		}	
		// inflater View
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		inflater = layoutInflater;
	}
	
	private String[] getFilterByData(){
		TranslationsManager tm = TranslationsManager.getInstance();
		String[] data = new String[] {
			tm.getTString((TranslationCaptions.FILTER_BY_DAY_CAPTION)), 
			tm.getTString((TranslationCaptions.FILTER_BY_WEEK_CAPTION)),
			tm.getTString((TranslationCaptions.FILTER_BY_MONTH_CAPTION)) };
		
		return data;
	}
	
	public void updateTranslations() {
		switch (spinnerType) {
		case FILTER_BY:
			data = getFilterByData();
			break;
		case OPERATOR:
			// Only the first operator is renamed, to the translated all-operators caption, so
			// callers must put that entry at index 0.
			if (listOperators != null && listOperators.size() > 0) {
				Operator allOperators = listOperators.get(0);
				TranslationsManager tm = TranslationsManager.getInstance();
				String allOperatorsName = tm.getTString((TranslationCaptions.FILTER_ALL_OPERATORS_CAPTION));
				allOperators.setName(allOperatorsName);
			}
			break;
		}
		
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// View receive
		View view = convertView;

		// Change View
		if (view == null) {
			// Inflated only when there is no view to reuse.
			view = inflater.inflate(R.layout.filter_spinner_layout, null);
		}

		// findiviews and create UI
		TextView tv = (TextView) view
				.findViewById(R.id.tvFilterSpinnerChoose);
		String ch = getItem(position);
		tv.setText(ch);

		return view;
	}
	

	/**
	 * The list is kept by reference, so the renaming in updateTranslations acts on the caller's
	 * Operator objects.
	 */
	public void setOperators(ArrayList<Operator> operators) {
		this.listOperators = operators;
	}

	@Override
	public String getItem(int position) {
		String item = "";

		switch (spinnerType) {
		case FILTER_BY:
			item = data[position];
			break;
		case OPERATOR:
			if(listOperators != null)
				item = listOperators.get(position).getName();
			break;
		}

		return item;
	}

	@Override
	public long getItemId(int position) {	
		// Every row has id 0; rows are told apart by position only.
		return 0;
	}

	@Override
	public int getCount() {
		int count = 0;
		
		switch (spinnerType) {
		case FILTER_BY:
			count = data.length;
			break;
		case OPERATOR:
			if(listOperators != null)
				count = listOperators.size();
			break;
		}

		return count;
	}
}
