/*
 * Lists clients as id and name cells coloured by billable category, followed by one extra button
 * row whose clicks go to the listener given to the constructor. listClient keeps the full list,
 * while listSearch holds the rows currently shown. ClientFilter builds a new listSearch from
 * listClient on each query. The constructor and publishResults both reload categories through
 * setBillableCategories before rows are drawn.
 */
package com.pelvalix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;

import com.pelvalix.app.R;
import com.pelvalix.entities.Client;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ThemesManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.view.EntryDetailCell;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ClientAdapter extends BillableAdapter<Client> {
	private static final String TAG = ClientAdapter.class.getSimpleName();

	/**
	 * Same list object that is passed to ArrayAdapter; the filter only reads it.
	 */
	private List<Client> listClient;
	/**
	 * A copy read by getView; each filter result replaces it.
	 */
	private List<Client> listSearch;
	private View.OnClickListener listener;
	/**
	 * Extra rows after the clients; getView treats the last position as the button row.
	 */
	private int searchOnline = 1;
	private ClientFilter filter;
	private ThemesManager mThemesManager;
	

	public ClientAdapter(Context context, List<Client> objects, View.OnClickListener listener) {
		// getView builds its own views and never uses these zero ids.
		super(context, 0, 0, objects);
		this.listClient = objects;
		this.listSearch = new ArrayList<Client>(objects);
		this.listener = listener;
		
		try {
			mThemesManager = ThemesManager.getInstance();
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
		
		setBillableCategories(listSearch);
	}

	@Override
	public int getCount() {
		return listSearch.size() + searchOnline;
	}

	@Override
	public Client getItem(int position) {
		return listSearch.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;
		// The button row is created anew on each call rather than recycled.
		if (position == this.getCount() - 1) {
			Button button = new Button(getContext());
			button.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_ONLINE_CAPTION));
			button.setOnClickListener(listener);
			button.setBackgroundResource(R.drawable.selector_button);
			view = button;
		} else {
			EntryDetailCell cell;
			// A recycled Button can't serve as a cell, so a new EntryDetailCell is made. The
			// cell's tag is expected to hold the ViewHolder read below.
			if (convertView == null || convertView instanceof Button) {
				cell = new EntryDetailCell(getContext(), null);
			} else {
				cell = (EntryDetailCell) convertView;

			}
			EntryDetailCell.ViewHolder holder = (EntryDetailCell.ViewHolder) cell.getTag();
			Client item = listSearch.get(position);
			if (item.getId() != null) {
				holder.tvCaption.setText(item.getId());
			}
			if (item.getName() != null) {
				holder.tvDetail.setText(item.getName());
			}
			
			// The colour comes from the category that setBillableCategories stored on the client.
			int color = mThemesManager.getBillableCategoryColorFromTheme(item);
			holder.tvDetail.setTextColor(color);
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
			String prefix = constraint == null ? null : constraint.toString().toLowerCase(Locale.US);
			FilterResults results = new FilterResults();
			// Works on a copy, so listClient itself is never changed here.
			List<Client> list = new ArrayList<Client>(listClient);
			List<Client> listBuf = new ArrayList<Client>();
			if (prefix == null || prefix.length() == 0) {
				results.count = list.size();
				results.values = list;
			} else {
				for (Client client : list) {
					if (client.getId().toLowerCase(Locale.US).contains(prefix)
							|| client.getName().toLowerCase(Locale.US).contains(prefix)) {
						listBuf.add(client);
					}

				}
				results.count = listBuf.size();
				results.values = listBuf;
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			Logger.getLogger().debug(TAG + " publishResults():  constraint=" + constraint);
			Logger.getLogger().debug(TAG + " publishResults():  result=" + results);
			
			// Runs on the UI thread. Clearing empties only the previous result list: every
			// listSearch is a separate copy, so listClient is unaffected.
			ClientAdapter.this.listSearch.clear();
			ClientAdapter.this.listSearch = (List<Client>) results.values;
			setBillableCategories(listSearch);
			ClientAdapter.this.notifyDataSetChanged();
		}

	}

}
