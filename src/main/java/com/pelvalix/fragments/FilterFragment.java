/*
 * Edits the filter held by FilterManager through a FilterView built in onCreate. The view starts
 * from the filter's stored start and end dates. When either date is missing, it uses the month
 * saved under MonthFragment.P_SAVE_CALENDAR_MONTH, passed through the first-day or last-day
 * helper. The set button copies the view's choices into the filter, saves them through
 * PreferenceMapper and pushes them to FilterManager.fpwCallback before telling
 * FilterFragmentActivity. Clear sets the filter to null, and Cancel only reports false.
 */
package com.pelvalix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvalix.app.R;
import com.pelvalix.app.phone.activity.FilterFragmentActivity;
import com.pelvalix.utils.FilterManager;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.Utils;
import com.pelvalix.view.FilterView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FilterFragment extends BaseFragment {

    private FilterView filterView;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnClearFilter: {
                    // The activity is told false after a clear, just as after a cancel.
                    FilterManager.getFilterManager().setFilter(null);
                    ((FilterFragmentActivity)getActivity()).onClick(false);
                    break;
                }
                case R.id.btnSetFilter: {
                    // The activity is notified only after sentData, so it sees the saved filter.
                    sentData();
                    ((FilterFragmentActivity)getActivity()).onClick(true);
                    break;
                }
                case R.id.btnCancelFilter:
                    ((FilterFragmentActivity)getActivity()).onClick(false);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is built here with the hosting activity as its context, so the instance is not
        // retained across configuration changes.
        setRetainInstance(false);

        // Bundle.getLong returns 0 when the key is missing, so without a saved month the fallback
        // dates are built from time 0.
        long month = getBundle().getLong(MonthFragment.P_SAVE_CALENDAR_MONTH);
        Date start = FilterManager.getFilterManager().getFilter().getStartDate();
        Date end = FilterManager.getFilterManager().getFilter().getEndDate();

        Calendar from = Calendar.getInstance(Locale.US);
        Calendar to = Calendar.getInstance(Locale.US);

        // without a stored period the filter covers the chosen month
        if (start == null) {
            from.setTimeInMillis(month);
            from = Utils.getCalendarWithFirstDayOfMonth(from);
        } else {
            from.setTime(start);
        }

        if (end == null) {
            to.setTimeInMillis(month);
            to = Utils.getCalendarWithLastDayOfMonth(to);
        } else {
            to.setTime(end);
        }

        // The view is built once per fragment instance and kept in a field, so onCreateView
        // returns the same view each time.
        this.filterView = new FilterView(this.getActivity(), from, to);
        filterView.setOnClickListenerButton(clickListener);
        filterView.setOnClickClearListener(clickListener);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // The view itself listens for translation changes, and is removed again in onDestroyView.
        TranslationsManager.getInstance().addOnTranslationsChangedListener(this.filterView);
        return this.filterView;
    }

    @Override
    public void onDestroyView() {
        TranslationsManager.getInstance().removeOnTranslationsChangedListener(this.filterView);
        super.onDestroyView();
    }
    /**
     * The filter is updated first and saved only while an activity is attached. The callback then
     * always receives the same values, with the dates as Calendar objects rather than the Date
     * values stored in the filter.
     */
    private void sentData() {
        FilterManager.getFilterManager().getFilter().setConverted(filterView.isConverted());
        FilterManager.getFilterManager().getFilter().setReleased(filterView.isReleased());
        FilterManager.getFilterManager().getFilter().setUnReleased(filterView.isUnreleased());
        FilterManager.getFilterManager().getFilter().setOperator(filterView.getOperator());
        FilterManager.getFilterManager().getFilter().setFilterBy(filterView.getFilterBy());
        FilterManager.getFilterManager().getFilter().setStartDate(filterView.getCalendarFrom().getTime());
        FilterManager.getFilterManager().getFilter().setEndDate(filterView.getCalendarTo().getTime());
        Context context = getActivity();
        if (context != null) {
            PreferenceMapper.putFilter(context, FilterManager.getFilterManager().getFilter());
        }
        FilterManager.fpwCallback.refreshFilter(filterView.isUnreleased(),
                filterView.isReleased(),
                filterView.isConverted(),
                filterView.getFilterBy(),
                filterView.getOperator(),
                filterView.getCalendarFrom(),
                filterView.getCalendarTo());
    }
}
