/*
 * Holds one app-wide filter and a date-filtering flag, and opens the filter screen: on tablets a
 * dialog built around a FilterView, otherwise a separate FilterFragmentActivity. The dialog's Set
 * and Clear actions both go through fpwCallback.refreshFilter. It writes the chosen status flags,
 * grouping, operator and a date range aligned to that grouping into the shared Filter, then
 * notifies every registered FilterManagerCallback. Opening the dialog switches date filtering off,
 * and only Set switches it back on and persists the filter through PreferenceMapper. Because the
 * callback list is static, a registered callback outlives the screen that added it until it is
 * removed.
 */
package com.pelvalix.utils;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.app.phone.activity.FilterFragmentActivity;
import com.pelvalix.fragments.BaseDialogFragment;
import com.pelvalix.fragments.MonthFragment;
import com.pelvalix.view.BaseAlertDialog;
import com.pelvalix.view.FilterView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class FilterManager
{
    /**
     * Created lazily by getFilterManager and then shared by every caller, including the static
     * fpwCallback.
     */
    private static FilterManager filterManager;
    /**
     * Stays null until the first getFilter call; setFilter(null) puts it back to null so that the
     * next getFilter builds a fresh default Filter.
     */
    private Filter filter;
    /**
     * Set to false each time the tablet dialog opens, and to true only by its Set button.
     */
    private boolean isFilterByDate;
    /**
     * Static, so a callback stays registered until it is removed. Each callback is added at most
     * once.
     */
    private static ArrayList<FilterManagerCallback> listCallback = new ArrayList<FilterManagerCallback>();

    FilterManager()
    {
        isFilterByDate = false;
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static FilterManager getFilterManager()
    {
        if (filterManager == null)
        {
            filterManager = new FilterManager();
        }
        return filterManager;
    }

    /**
     * Never returns null: if no filter is held, for example after setFilter(null), it creates and
     * keeps a new default Filter.
     */
    public Filter getFilter()
    {
        if(filter == null)
        {
            filter = new Filter();
        }
        return filter;
    }

    /**
     * Passing null discards the current filter; the Clear action relies on this to get defaults
     * from the next getFilter call.
     */
    public void setFilter(Filter _filter)
    {
        filter = _filter;
    }

    /**
     * contains compares with equals, so registering an equal callback a second time changes
     * nothing.
     */
    public static void addFilterManagerCallback(FilterManagerCallback callback)
    {
        if (!listCallback.contains(callback))
        {
            listCallback.add(callback);
        }
    }

    public static void removeFilterManagerCallback(FilterManagerCallback callback)
    {
        listCallback.remove(callback);
    }

    /**
     * On a phone it only starts FilterFragmentActivity with no extras. The bundle is read only on
     * a tablet, and only when the filter has no start or end date.
     */
    public static void showFilterWindow(final FragmentManager fm, final BaseActivity activity, boolean isTablet,
                                        final Bundle bundle)
    {
        if (isTablet)
        {
            Calendar calendarFrom = Calendar.getInstance(Locale.US);
            Calendar calendarTo = Calendar.getInstance(Locale.US);
            // With no saved dates, the range defaults to the whole month read from the bundle key
            // MonthFragment.P_SAVE_CALENDAR_MONTH, first day to last day.
            if(getFilterManager().getFilter().getStartDate() == null)
            {
                calendarFrom = Utils.getCalendarWithFirstDayOfMonth(Utils.getCalendarFromBundle(MonthFragment.P_SAVE_CALENDAR_MONTH, bundle));
            }
            else
            {
                calendarFrom.setTime(getFilterManager().getFilter().getStartDate());
            }
            if(getFilterManager().getFilter().getEndDate() == null)
            {
                calendarTo = Utils.getCalendarWithLastDayOfMonth(Utils.getCalendarFromBundle(MonthFragment.P_SAVE_CALENDAR_MONTH, bundle));
            }
            else
            {
                calendarTo.setTime(getFilterManager().getFilter().getEndDate());
            }
            // Cleared before the dialog is shown, so cancelling or clearing leaves date filtering
            // off; only Set turns it on again.
            getFilterManager().setFilterByDate(false);
            final FilterView filterView = new FilterView(activity, calendarFrom, calendarTo);
            final BaseAlertDialog alertDialog = new BaseAlertDialog(activity, TranslationsManager.getInstance().
                    getTString(TranslationCaptions.FILTER_TITLE_DIALOG_CAPTION), BaseAlertDialog.DialogType.BUTTON_TWO,
                    filterView);
            // The view follows translation changes only while shown. Set, cancel, clear and any
            // other dismissal remove it again.
            TranslationsManager.getInstance().addOnTranslationsChangedListener(filterView);
            // The button handlers below do not run when the dialog is closed some other way, such
            // as by the back key. Removing the listener on detach covers those cases.
            filterView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
            {
                @Override
                public void onViewAttachedToWindow(View v)
                {
                }

                @Override
                public void onViewDetachedFromWindow(View v)
                {
                    TranslationsManager.getInstance().removeOnTranslationsChangedListener(filterView);
                }
            });
            // The order of steps matters. The flag is set first, then refreshFilter updates the
            // shared filter and notifies listeners, and only then is the filter saved, so the
            // stored copy holds the new values.
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, TranslationsManager.getInstance().
                        getTString(TranslationCaptions.BTN_FILTER_SET), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        FilterManager.getFilterManager().setFilterByDate(true);
                        fpwCallback.refreshFilter(filterView.isUnreleased(), filterView.isReleased(),
                                filterView.isConverted(), filterView.getFilterBy(), filterView.getOperator(),
                                filterView.getCalendarFrom(), filterView.getCalendarTo());
                        PreferenceMapper.putFilter(activity, FilterManager.getFilterManager().getFilter());
                        dialog.dismiss();
                        TranslationsManager.getInstance().removeOnTranslationsChangedListener(filterView);
                    }
                });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, TranslationsManager.getInstance()
                            .getTString(TranslationCaptions.BTN_FILTER_CANCEL),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            TranslationsManager.getInstance().removeOnTranslationsChangedListener(filterView);
                        }
                    });
            // Clear replaces the filter with a default one and sends its values through the same
            // refresh path, so listeners redraw. It does not persist anything and does not change
            // the date flag.
            filterView.setOnClickClearListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    getFilterManager().setFilter(null);
                    Filter filter = getFilterManager().getFilter();
                    fpwCallback.refreshFilter(
                            filter.isUnReleased(),
                            filter.isReleased(),
                            filter.isConverted(),
                            filter.getFilterBy(),
                            filter.getOperator(),
                            filter.getCalendarFrom(),
                            filter.getCalendarTo()
                    );
                    alertDialog.dismiss();
                    TranslationsManager.getInstance().removeOnTranslationsChangedListener(filterView);
                }
            });
            // The alert dialog is wrapped in a BaseDialogFragment and shown with the activity's
            // own support fragment manager.
            BaseDialogFragment dialogFragment = new BaseDialogFragment(alertDialog);
            dialogFragment.show(activity.getSupportFragmentManager(), null);
        }
        else
        {
            Intent intent = new Intent();
            intent.setClass(activity.getApplicationContext(), FilterFragmentActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * The single handler used by both dialog actions. It changes the shared Filter in place rather
     * than building a new one, so anyone already holding getFilter() sees the change.
     */
    public static FilterPopupWindowCallback fpwCallback = new FilterPopupWindowCallback()
    {

        @Override
        public void refreshFilter(boolean unReleased, boolean released, boolean converted, Filter.FilterBy filterBy, String operator,
                                  Calendar calendarFrom, Calendar calendarTo)
        {
            Filter filter = getFilterManager().getFilter();
            filter.setReleased(released);
            filter.setConverted(converted);
            filter.setUnReleased(unReleased);
            filter.setFilterBy(filterBy);
            // Utils works out the grouping that the incoming range already has. The switch below
            // realigns the range only when the newly chosen grouping differs; for the same
            // grouping, or a pair not listed, the dates pass through unchanged.
            Filter.FilterBy oldFilterBy = Utils.getFilterByForTwoDate(calendarFrom, calendarTo);
            // Switching on an enum throws NullPointerException if filterBy is null, and the inner
            // switches do the same if oldFilterBy is null.
            switch (filterBy)
            {
                case DAY:
                    switch (oldFilterBy)
                    {
                        case WEEK:
                            calendarFrom = Utils.getCalendarWithFirstDayOfWeek(calendarFrom);
                            // This is computed from the already reassigned calendarFrom, so both
                            // ends fall on the same day; for example, a week range collapses to
                            // the one day that getCalendarWithFirstDayOfWeek returns.
                            calendarTo = Utils.getCalendarWithFirstDayOfWeek(calendarFrom);
                            break;
                        case MONTH:
                            calendarFrom = Utils.getCalendarWithLastDayOfMonth(calendarFrom);
                            // Both ends become the day that getCalendarWithLastDayOfMonth returns
                            // for the start, giving a single-day range.
                            calendarTo = Utils.getCalendarWithLastDayOfMonth(calendarFrom);
                            break;
                    }
                    break;
                case WEEK:
                    switch (oldFilterBy)
                    {
                        case DAY:
                            calendarFrom = Utils.getCalendarWithFirstDayOfWeek(calendarFrom);
                            calendarTo = Utils.getCalendarWithLastDayOfWeek(calendarFrom);
                            break;
                        case MONTH:
                            // A month range becomes the week that Utils derives from the last day
                            // of the start's month.
                            calendarFrom = Utils.getCalendarWithFirstDayOfWeek(Utils.getCalendarWithLastDayOfMonth(calendarFrom));
                            calendarTo = Utils.getCalendarWithLastDayOfWeek(Utils.getCalendarWithLastDayOfMonth(calendarFrom));
                            break;
                    }
                    break;
                case MONTH:
                    switch (oldFilterBy)
                    {
                        case DAY:
                            calendarFrom = Utils.getCalendarWithFirstDayOfMonth(calendarFrom);
                            calendarTo = Utils.getCalendarWithLastDayOfMonth(calendarFrom);
                            break;
                        case WEEK:
                            // Both ends are taken from the original calendarTo, which is not
                            // reassigned until the next line. A week that spans two months
                            // therefore resolves to the later month.
                            calendarFrom = Utils.getCalendarWithFirstDayOfMonth(calendarTo);
                            calendarTo = Utils.getCalendarWithLastDayOfMonth(calendarTo);
                            break;
                    }
                    break;
            }
            // The bounds are stored as Dates, cut to the start and end of their days by DateUtil.
            filter.setStartDate(DateUtil.getDateStart(calendarFrom.getTime()));
            filter.setEndDate(DateUtil.getDateEnd(calendarTo.getTime()));
            filter.setOperator(operator);
            // Runs last, so every listener reads a filter that is already fully updated.
            refreshAllFilter();
        }
    };

    /**
     * Notifies callbacks in the order they were registered. A callback that adds or removes
     * callbacks during this loop makes ArrayList's iterator throw ConcurrentModificationException.
     */
    private static void refreshAllFilter()
    {
        for(FilterManagerCallback call : listCallback)
        {
            if(call != null)
            {
                call.refreshFilter();
            }
            else
            {
                // Needs Logger.setLogger to have run first, because getLogger returns null until
                // then.
                Logger.getLogger().error("Filter", "refreshAllFilter Callback is null");
            }
        }
    }

    public boolean isFilterByDate()
    {
        return isFilterByDate;
    }

    public void setFilterByDate(boolean _isFilterByDate)
    {
        isFilterByDate = _isFilterByDate;
    }
}
