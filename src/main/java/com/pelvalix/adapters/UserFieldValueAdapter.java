/*
 * Lists user field values for picking, with a trailing button that starts an online search through
 * the supplied click listener. The full list (listUF) is kept as given, while the displayed list
 * (listSearch) starts as a copy and is replaced by each filter result; getItem, getCount and
 * getView all read the displayed list. Filtering matches the typed text case-insensitively as a
 * substring of a value's name or id.
 */
package com.pelvalix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;

import com.pelvalix.app.R;
import com.pelvalix.entities.UserFieldValue;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ThemesManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.view.EntryDetailCell;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserFieldValueAdapter extends BillableAdapter<UserFieldValue> {

	private List<UserFieldValue> listSearch;
	private List<UserFieldValue> listUF;
	private ClientFilter filter;
	private static final String TAG = UserFieldValueAdapter.class.getSimpleName();

	private View.OnClickListener listener; 
	
	private ThemesManager mThemesManager;
	
	public UserFieldValueAdapter(Context context,
			List<UserFieldValue> objects, View.OnClickListener listener) {
		super(context, 0, 0, objects);
		
		this.listUF = objects;
		// A separate copy, so clearing the displayed list in publishResults never empties the full
		// list that the filter searches.
		this.listSearch = new ArrayList<UserFieldValue>(objects);
		this.listener = listener;
		
		try {
		     mThemesManager = ThemesManager.getInstance();
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
		
		setBillableCategories(this.listSearch);
	}
	
	@Override
	public UserFieldValue getItem(int position) {
		return listSearch.get(position);
	}

	@Override
	public int getCount() {
		// One extra row for the online search button, e.g. five values give six rows.
		return (listSearch != null ? listSearch.size() : 0) + 1;  //for online search
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		View view;
		
		if (position == getCount() - 1) {  //for online search
			Button button = new Button(getContext());
			view = button;
			button.setText(TranslationsManager.getInstance().getTString(
					TranslationCaptions.BTN_ONLINE_CAPTION));
			button.setOnClickListener(listener);
			
			button.setBackgroundResource(R.drawable.selector_button);
		}
		else {
			EntryDetailCell cell;
			// Any view other than a button is reused as an entry cell. The button row is created
			// anew on each call instead.
			if(convertView != null && !(convertView instanceof Button)) {
				cell = (EntryDetailCell) convertView;
			}
			else {
				cell = new EntryDetailCell(getContext(), null);
			}
			
			EntryDetailCell.ViewHolder holder = (EntryDetailCell.ViewHolder) cell.getTag();
			
			UserFieldValue ufv = listSearch.get(position);
			if (ufv.getId() != null) {
				holder.tvCaption.setText(ufv.getId());
			}
			else {
				holder.tvCaption.setText("");
			}
				 
			if (ufv.getName() != null) {
				holder.tvDetail.setText(ufv.getName());
                holder.tvDetail.setTextColor(mThemesManager.getBillableCategoryColorFromTheme(ufv));
			}
			else {
				holder.tvDetail.setText("");
			}
			view = cell;
		}
		
		return view;
	}
		
	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new ClientFilter();
		}
		
		return filter;
	}
	
	private class ClientFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Null or empty text returns every value.
			String prefix = constraint != null ? constraint.toString().toLowerCase(Locale.US) : null;

			FilterResults results = new FilterResults();
			
			// Matches against a snapshot of the full list, not the current results, so widening a
			// query brings back values that an earlier query hid.
			List<UserFieldValue> list = new ArrayList<UserFieldValue>(listUF);
			List<UserFieldValue> listBuf = new ArrayList<UserFieldValue>();
			
			if (prefix == null || prefix.length() == 0) {
				results.count = list.size();
				results.values = list;
			}
			else {
				for (UserFieldValue uf : list) {
					if ((uf.getName() != null && uf.getName().toLowerCase(Locale.US).contains(prefix)) ||
						(uf.getId() != null && uf.getId().toLowerCase(Locale.US).contains(prefix))) {
						listBuf.add(uf);
					}
				}
				
				results.count = listBuf.size();
				results.values = listBuf;
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			// The old displayed list is the copy or an earlier result, never listUF, so clearing
			// it leaves the full list intact. If there are no results the display stays empty;
			// otherwise billable categories are recomputed for the new list.
			listSearch.clear();
			if (results != null && results.values != null) {
				listSearch = (List<UserFieldValue>) results.values;
				setBillableCategories(listSearch);
			}
			notifyDataSetChanged();
		}
		
	}
	
}
