/*
 * Backs a searchable list of matters whose last row is an extra button for searching online.
 * listMatters keeps the full list and listSearch holds the current filtered rows; getCount and
 * getView work on listSearch plus that one button row. MatterFilter matches typed text against
 * matter names and ids and swaps in a new listSearch, and setBillableCategories is called with
 * each new listSearch. Matter names are colored with the theme's billable category color.
 */
package com.pelvalix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;

import com.pelvalix.app.R;
import com.pelvalix.entities.Matter;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ThemesManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.view.EntryDetailCell;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MatterAdapter extends BillableAdapter<Matter> {

	private static final String TAG = MatterAdapter.class.getSimpleName();
	
	private List<Matter> listMatters;
	private List<Matter> listSearch;

	private MatterFilter filter;

	/**
	 * Number of extra rows after the matters; 1 adds the online-search button.
	 */
	private int searchOnline = 1;
	private ThemesManager mThemesManager;
	private View.OnClickListener listener;
	
	public MatterAdapter(Context context, List<Matter> objects, View.OnClickListener listener) {
        super(context, 0, 0, objects);

		listMatters = objects;
		listSearch = new ArrayList<Matter>(objects);
		this.listener = listener;
		
		try {
			mThemesManager = ThemesManager.getInstance();
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
		setBillableCategories(listSearch);
    }

    @Override
    public Matter getItem(int position) {
        return listSearch.get(position);
    }

    @Override
    public int getCount() {
		// For example, 3 matching matters give a count of 4, and position 3 is the button.
		return listSearch.size() + searchOnline;
    }
    
    @Override
	public Filter getFilter() {
		// Created once and reused for all later filtering.
		if(filter == null)
			filter = new MatterFilter();
		return filter;
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		int count = getCount();
		View view = null;		
		// The last position always gets a newly built button, wired to the listener passed to the
		// constructor.
		if (position == count - 1) {
			view = new Button(getContext());
			((Button)view).setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_ONLINE_CAPTION));
			((Button)view).setOnClickListener(listener);
			((Button)view).setBackgroundResource(R.drawable.selector_button);
			
		} else {
			EntryDetailCell entryDetailCell;
			
			// A recycled button cannot show matter text, so a fresh cell is built instead.
			if (convertView == null || convertView instanceof Button) {
				entryDetailCell = new EntryDetailCell(getContext(), null);
			}	else{
				entryDetailCell = (EntryDetailCell) convertView;
			}
		
			EntryDetailCell.ViewHolder viewHolder = (EntryDetailCell.ViewHolder) entryDetailCell.getTag();
			
			Matter matter = listSearch.get(position);
			
			viewHolder.tvCaption.setText(matter.getId());
			viewHolder.tvDetail.setText(matter.getName());
			viewHolder.tvDetail.setTextColor(mThemesManager.getBillableCategoryColorFromTheme(matter));
			view = entryDetailCell;
		}
		
		return view;
	}
	
	private class MatterFilter extends Filter {

		@Override
		protected Filter.FilterResults performFiltering(CharSequence constraint) {
			String textInput = constraint.toString().toLowerCase(Locale.US);
			
			FilterResults filterResults = new FilterResults();
			
			
			// Works on a copy of the full list, so each query starts from all matters, not from
			// the previous result.
			List<Matter> list = new ArrayList<Matter>(listMatters);
			List<Matter> bufList = new ArrayList<Matter>();
			
			// If user not input any char then not will be filtering
			if (textInput == null || textInput.length() == 0) {
				filterResults.count = list.size();
				filterResults.values = list;
				
			} else {
				// Matching ignores case, using Locale.US: typing "ab" matches a matter named
				// "Abbot" or an id containing "AB".
				for(final Matter mat: list){
					if(mat.getName().toLowerCase(Locale.US).contains(textInput) || 
							mat.getId().toLowerCase(Locale.US).contains(textInput)) {
						bufList.add(mat);
					}
				}
				filterResults.count = bufList.size();
				filterResults.values = bufList;
			}

			return filterResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// listSearch is replaced by the results list and passed to setBillableCategories
			// before the rows redraw.
			listSearch.clear();
			listSearch = (List<Matter>) results.values;	
			setBillableCategories(listSearch);
			notifyDataSetChanged();		
		}
	}	
}
