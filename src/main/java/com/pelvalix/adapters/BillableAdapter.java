/*
 * Looks up billable categories for an adapter's items with one database query and stores each
 * result back on its item. Subclasses call setBillableCategories after building or replacing their
 * list, as ClientAdapter does in its constructor and after each filter result.
 */
package com.pelvalix.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Billable;
import com.pelvalix.entities.Validation;
import com.pelvalix.utils.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BillableAdapter<T> extends ArrayAdapter<T> {
	private static final String TAG=BillableAdapter.class.getSimpleName();

	public BillableAdapter(Context context, int layoutResourceId, int textViewResourceId,
			List<T> objects) {
		super(context, layoutResourceId, textViewResourceId, objects);		
	}

	/**
	 * Both passes skip items that are null or have no billable, so the id list and the later
	 * lookups cover the same items. An id missing from the returned map sets a null category. If
	 * the query throws SQLException, the error is logged and no item is changed.
	 */
	protected void setBillableCategories(List<? extends Validation> billableList) {

		List<String> ids = new ArrayList<String>(billableList.size());
		for (Validation billable : billableList) {
			if (billable==null || billable.getBillable()==null){
				continue;
			}
			ids.add(billable.getBillable().getId());
		}

		try {
			Logger.getLogger().debug(TAG+" Database helper:"+DatabaseHelper.getHelper());
			Map<String, Billable.Category> categories = DatabaseHelper.getHelper().getBillableDAO().getCategoriesForIds(ids);
			for (Validation billable : billableList) {
				if (billable==null || billable.getBillable()==null){
					continue;
				}
				Billable.Category cat = categories.get(billable.getBillable().getId());
				billable.setBillableCategory(cat);
			}
		} catch (SQLException e) {
			Logger.getLogger().error(getClass().getSimpleName(), e);
		}
		
	}
}
