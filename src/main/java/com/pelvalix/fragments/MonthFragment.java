/*
 * A retained fragment that shows a month calendar and keeps the displayed month as epoch
 * milliseconds under one key in its bundle from getBundle(), restoring it on create and on every
 * refresh. Month changes come from the calendar view's callbacks, from a month-picker dialog on
 * Honeycomb tablets, or from a picker activity's result elsewhere, and all of them end in
 * setDataToCalendar, which updates the adapter and view and then writes the bundle. Tapping a day
 * or week rewrites the shared filter's mode and dates, persists it with PreferenceMapper, and
 * moves a hosting HomeActivity to navigation item 1. Theme and translation listeners are
 * registered per view (onCreateView/onDestroyView), while the service-update listener lives for
 * the whole fragment (onCreate/onDestroy).
 */
package com.pelvalix.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvalix.analytics.Analytics;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.ChooseMonthFragmentActivity;
import com.pelvalix.utils.ChooseDateDialogListener;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.Filter;
import com.pelvalix.utils.FilterManager;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.OnItemClickCalendarListener;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.SyncCallBackManager;
import com.pelvalix.utils.ThemesManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.Utils;
import com.pelvalix.view.BaseAlertDialog;
import com.pelvalix.view.CalendarView;
import com.pelvalix.view.ChooseMonthView;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Locale;

import org.holoeverywhere.widget.Button;

public class MonthFragment extends BaseFragment implements SyncCallBackManager.OnDataUpdateFromServiceListener
{
    /**
     * Request code passed to startActivityForResult for the picker activity; onActivityResult
     * ignores results for any other request code.
     */
    public static final int REQUEST_CODE_OK = 1;
    /**
     * Result codes from the picker activity: SET carries a month in the extras, CANCEL changes
     * nothing.
     */
    public static final int RESULT_CODE_SET = 100;
    public static final int RESULT_CODE_CANCEL = 200;
    /**
     * Bundle key for the displayed month in milliseconds; the picker activity's result extras use
     * the same key.
     */
    public static final String P_SAVE_CALENDAR_MONTH = "current_choose_month";
    private static final String TAG = "MonthFragment";
    private CalendarView calendarView;
    /**
     * Non-null only while the tablet dialog is open; its buttons and cancel listener reset it, so
     * updateTranslation relabels only a live dialog.
     */
    private BaseAlertDialog chooseMonthDialog = null;
    private ThemesManager mThemesManager;

    /**
     * Called by the calendar view when its month or range changes; only the month is kept, because
     * saveCalendarToBundle ignores from and to.
     */
    private CalendarView.OnChangeCalendarBundle onChangeCalendarBundle = new CalendarView.OnChangeCalendarBundle()
    {

        @Override
        public void onChange(Calendar calendarMonth, Calendar calendarFrom, Calendar calendarTo)
        {
            saveCalendarToBundle(calendarMonth, calendarFrom, calendarTo);
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause()
    {
        saveCalendarToBundle();
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        // Pairs with the registrations in onCreateView, since a retained fragment gets a new view,
        // and so new listeners, each time the view is recreated.
        ThemesManager.removeOnThemeChangedListener(calendarView.getStatisticView());
        ThemesManager.removeOnThemeChangedListener(calendarView.getAdapter());
        TranslationsManager.getInstance().removeOnTranslationsChangedListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        ThemesManager.removeOnThemeChangedListener(calendarView.getStatisticView());
        ThemesManager.removeOnThemeChangedListener(calendarView.getAdapter());
        TranslationsManager.getInstance().removeOnTranslationsChangedListener(this);

        // The service listener is tied to the fragment rather than its view, so it is removed only
        // here.
        SyncCallBackManager.getSyncManager().removeOnUpdateFromServiceListener(this);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With the instance retained, onCreate and onDestroy run once across configuration changes
        // while onCreateView runs again, so fields and bundle contents survive rotation.
        setRetainInstance(true);
        init();
        // No view exists yet, so setDataToCalendar only writes the bundle at this point.
        setCalendarFromBundle();
        try
        {
            mThemesManager = ThemesManager.getInstance();
        }
        catch (SQLException e)
        {
            Logger.getLogger().error(TAG, e);
        }

        mThemesManager.setContext(getActivity());
        SyncCallBackManager.getSyncManager().addOnUpdateFromServiceListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.month_fragment_layout, null);
        calendarView = (CalendarView) view.findViewById(R.id.clndrView);
        // The view starts at the current time; the stored month is applied later when refresh
        // calls setCalendarFromBundle.
        calendarView.initData(Calendar.getInstance(Locale.US));
        calendarView.setOnClickChooseDatePeriod(chooseDatePeriodClick);
        if (onItemClickCalendarListener != null)
        {
            calendarView.setOnItemClickCalendar(onItemClickCalendarListener);
        }
        calendarView.setOnChangeCalendarBundle(onChangeCalendarBundle);
        calendarView.setOnRefreshActionButtonState(onRefreshActionButtonState);
        ThemesManager.addOnThemeChangedListener(calendarView.getStatisticView());
        ThemesManager.addOnThemeChangedListener(calendarView.getAdapter());
        TranslationsManager.getInstance().addOnTranslationsChangedListener(this);
        return view;
    }

    /**
     * Acts only while resumed: jumps the adapter and view to today, clears the selected range, and
     * stores today's millis so a later refresh keeps today's month.
     */
    public void setCurrentDay()
    {
        if (isResumed() == true)
        {
            Calendar currentDay = Calendar.getInstance(Locale.US);
            if (calendarView == null)
            {
                Logger.getLogger().debug("MonthFragment setCurrentDay():calendarView == null");
            }
            else if (calendarView.getAdapter() == null)
            {
                Logger.getLogger().debug("MonthFragment setCurrentDay():calendarView adapter == null");
            }
            calendarView.getAdapter().setDate(currentDay);
            calendarView.updateCalendar();
            calendarView.setCalendarPeriod(currentDay, null, null);
            getBundle().putLong(P_SAVE_CALENDAR_MONTH, currentDay.getTimeInMillis());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Forwards the new orientation so the calendar view can lay itself out again on the same
        // retained fragment.
        calendarView.changeOrientation(newConfig.orientation);
    }

    private void init()
    {
    }

    /**
     * Rebuilds the month from the bundle; all three calendars use the server's default time zone,
     * so their fields are computed in that zone for the same instant.
     */
    private void setCalendarFromBundle()
    {
        // getLong returns 0 for a missing key, so 0 means nothing stored; for example a fresh
        // bundle gives 0 and the month stays at the current time.
        long dateMillis = getBundle().getLong(P_SAVE_CALENDAR_MONTH);
        Calendar setMonth = Calendar.getInstance(Locale.US);
        setMonth.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
        Calendar calendarFrom = Calendar.getInstance(Locale.US);
        calendarFrom.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
        Calendar calendarTo = Calendar.getInstance(Locale.US);
        calendarTo.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
        if (dateMillis != 0)
        {
            setMonth.setTimeInMillis(dateMillis);
        }
        // from and to are both the current time here, and setDataToCalendar does not use them
        // beyond passing them on.
        setDataToCalendar(setMonth, calendarFrom, calendarTo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_OK)
        {
            switch (resultCode)
            {
                case RESULT_CODE_SET:
                    // The picker activity returns the chosen month under the same key used for the
                    // bundle.
                    Calendar calendar = Utils.getCalendarFromBundle(P_SAVE_CALENDAR_MONTH, data.getExtras());
                    saveCalendarToBundle(calendar, null, null);
                    setDataToCalendar(calendar, null, null);
                    break;
                case RESULT_CODE_CANCEL:
                    // Any other result code, including Activity.RESULT_CANCELED (0) from a back
                    // press, also leaves the month unchanged.
                    break;
            }
        }
    }

    @Override
    public void updateTranslation()
    {
        super.updateTranslation();

        if (calendarView != null)
        {
            calendarView.updateTranslations();
        }

        // Relabels the open tablet dialog's title and both buttons in the new language.
        if (chooseMonthDialog != null)
        {
            chooseMonthDialog.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.CHOOSE_MONTH_DIALOG_CAPTION));

            Button button = chooseMonthDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_OK_CAPTION));
            button = chooseMonthDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            button.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_CANCEL_CAPTION));
        }
    }

    private View.OnClickListener chooseDatePeriodClick = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            openChooseMonthDialog();
        }
    };

    /**
     * A null toCalendar means a single day was tapped (DAY filter ending on that day); otherwise
     * the range from..to becomes a WEEK filter.
     */
    private OnItemClickCalendarListener onItemClickCalendarListener = new OnItemClickCalendarListener()
    {

        @Override
        public void onItemClickCalendar(Calendar fromCalendar, Calendar toCalendar)
        {
            try
            {
                int difference = 0;

                // Only the first argument is stored, so the bundle now holds the tapped day's
                // millis, and its month is what refresh shows.
                saveCalendarToBundle(fromCalendar, fromCalendar, fromCalendar);
                getBundle().putString("select item", "-1");

                if (toCalendar == null)
                {
                    FilterManager.getFilterManager().getFilter().setFilterBy(Filter.FilterBy.DAY);
                    FilterManager.getFilterManager().getFilter().setEndDate(fromCalendar.getTime());
                    // Only day taps compute this; week taps report 0 to analytics.
                    difference = DateUtil.getDifferenceDaysFromToday(fromCalendar);
                }
                else
                {
                    FilterManager.getFilterManager().getFilter().setFilterBy(Filter.FilterBy.WEEK);
                    FilterManager.getFilterManager().getFilter().setEndDate(toCalendar.getTime());
                }

                // Set after the branch so both modes share the same start date.
                FilterManager.getFilterManager().getFilter().setStartDate(fromCalendar.getTime());
                PreferenceMapper.putFilter(getActivity(), FilterManager.getFilterManager().getFilter());

                // refresh reloads the month from the bundle just written, moving the view to the
                // tapped day's month.
                MonthFragment.this.refresh(false);

                if (getActivity() != null && getActivity() instanceof HomeActivity)
                {
                    ((HomeActivity) getActivity()).getBaseActionBar().setSelectedNavigationItem(1);
                    // On Honeycomb tablets the entry refresh is deferred by a bundle flag instead
                    // of calling refreshEntryFragment at once.
                    if (UIUtils.isHoneycombTablet(getActivity()) && getBundle() != null)
                    {
                        getBundle().putBoolean("needDetailRefresh", true);
                    }
                    else
                    {
                        ((HomeActivity) getActivity()).refreshEntryFragment();
                    }
                }

                Analytics.trackTimesheetMonth("Click on a day in calendar", Long.toString(difference));
            }
            catch (ClassCastException e)
            {
                // A cast or null failure is logged and swallowed; steps that already ran, such as
                // the filter update, are not undone.
                Logger.getLogger().error(TAG, e);
            }
            catch (NullPointerException e)
            {
                Logger.getLogger().error(TAG, e);
            }
        }
    };

    /**
     * Tablets get an in-place dialog whose choice is applied directly; other devices start
     * ChooseMonthFragmentActivity and receive the month in onActivityResult.
     */
    private void openChooseMonthDialog()
    {

        if (UIUtils.isHoneycombTablet(getSherlockActivity()))
        {
            final ChooseMonthView chooseMonthView = new ChooseMonthView(getActivity());
            // The picker opens at the month the adapter currently shows.
            chooseMonthView.setCalendar(calendarView.getAdapter().getDate().getTimeInMillis());

            chooseMonthDialog = new BaseAlertDialog(getActivity(), TranslationsManager.getInstance().getTString(TranslationCaptions.CHOOSE_MONTH_DIALOG_CAPTION),
                    BaseAlertDialog.DialogType.BUTTON_TWO, chooseMonthView);
            chooseMonthDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_CANCEL_CAPTION), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            // Cleared so updateTranslation stops touching a dismissed dialog.
                            chooseMonthDialog = null;
                        }
                    });
            chooseMonthDialog.setButton(DialogInterface.BUTTON_POSITIVE, TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_SET_CAPTION),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Calendar date = chooseMonthView.getCalendar();
                            // Routes the choice through the same listener other dialogs use,
                            // ending in setDataToCalendar; the -1 is ignored by that listener.
                            chooseDateDialogListener.setCalendarDataFromDialogListener(date, null, null, -1);
                            dialog.dismiss();
                            chooseMonthDialog = null;

                            // Logs how many months the chosen month lies from the current one.
                            Analytics.trackTimesheetMonth("Month Change", Integer.toString(DateUtil.getDifferentMonthsFromToday(date)));
                        }
                    });
            chooseMonthDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling by back press or outside tap skips the buttons, so the field is
                    // cleared here as well.
                    chooseMonthDialog = null;
                }
            });
            // Showing through a dialog fragment lets the fragment manager own the dialog's
            // display.
            BaseDialogFragment dialogFragment = new BaseDialogFragment(chooseMonthDialog);
            dialogFragment.show(getSherlockActivity().getSupportFragmentManager(), null);
        }
        else
        {
            Intent intetChooseMonth = new Intent();
            intetChooseMonth.setClass(getActivity(), ChooseMonthFragmentActivity.class);
            // The current month goes out as "extras_date"; the chosen one comes back under
            // P_SAVE_CALENDAR_MONTH with REQUEST_CODE_OK.
            intetChooseMonth.putExtra("extras_date", calendarView.getAdapter().getDate().getTimeInMillis());
            startActivityForResult(intetChooseMonth, REQUEST_CODE_OK);
        }
    }

    /**
     * Public entry point for pushing a month into this fragment; the from/to calendars and review
     * value pass through without effect on the view.
     */
    public ChooseDateDialogListener chooseDateDialogListener = new ChooseDateDialogListener()
    {
        @Override
        public void setCalendarDataFromDialogListener(Calendar calendar, Calendar fromCalendar, Calendar toCalendar, int review)
        {
            setDataToCalendar(calendar, fromCalendar, toCalendar);
        }
    };

    /**
     * Updates the adapter and redraws only when a view exists, but always saves the month, so a
     * call before onCreateView still takes effect once refresh reloads the bundle.
     */
    public void setDataToCalendar(Calendar calendarMonth, Calendar fromCalendar, Calendar toCalendar)
    {
        if (calendarView != null)
        {
            calendarView.getAdapter().setDate(calendarMonth);
            calendarView.updateCalendar(calendarMonth);
        }
        saveCalendarToBundle(calendarMonth, fromCalendar, toCalendar);
    }

    /**
     * With no view, this and getCalendarToInMillis both return the first day of the current month.
     */
    public long getCalendarFromInMillis()
    {
        return calendarView != null ? calendarView.getAdapter().getCalendarFrom().getTimeInMillis() : Utils
                .getCalendarWithFirstDayOfMonth(Calendar.getInstance(Locale.US)).getTimeInMillis();
    }

    public long getCalendarToInMillis()
    {
        return calendarView != null ? calendarView.getAdapter().getCalendarTo().getTimeInMillis() : Utils
                .getCalendarWithFirstDayOfMonth(Calendar.getInstance(Locale.US)).getTimeInMillis();
    }

    @Override
    public void refresh(boolean refreshUIOnly)
    {
        super.refresh(refreshUIOnly);
        // Runs after the base refresh so the stored month is re-applied to the view.
        setCalendarFromBundle();
    }

    public void saveCalendarToBundle()
    {
    }

    /**
     * from and to are not stored; a null month leaves the previously stored value in place.
     */
    private void saveCalendarToBundle(Calendar calendarMonth, Calendar from, Calendar to)
    {
        if (calendarMonth != null)
        {
            getBundle().putLong(P_SAVE_CALENDAR_MONTH, calendarMonth.getTimeInMillis());
        }
    }

    @Override
    public void upadteDataFromService()
    {
        // The update is posted to the UI thread because the view must be touched there; it is
        // skipped when no activity is attached.
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (calendarView != null && calendarView.getAdapter() != null)
                    {
                        calendarView.updateCalendar(calendarView.getAdapter().getDate());
                    }
                }
            });
        }
    }

    /**
     * Mirrors the calendar's refresh state onto the action bar button; the cast assumes the host
     * is a HomeActivity.
     */
    private CalendarView.OnRefreshActionButtonState onRefreshActionButtonState = new CalendarView.OnRefreshActionButtonState()
    {
        @Override
        public void onRefresh(boolean isChange)
        {
            if (getActivity() == null)
                return;
            
            ((HomeActivity) getActivity()).setRefreshActionButtonState(isChange);
        }
    };
}
