/*
 * Shows and edits the time intervals of one Entry, which is read from the fragment's bundle under
 * "entry_data". onCreateView loads the intervals and any manual adjustment from the database,
 * shows them through an EntryIntervalAdapter, and computes a total that is checked against per-day
 * hour limits. Adding or editing an interval goes through an in-place ChooseTimeView dialog on
 * dual panel, or through ChooseTimeFragmentActivity otherwise. Both paths write the operation and
 * the start and end times into getBundle(), and getTimeInterval consumes them: the dialog calls it
 * right away, and onResume calls it on single panel. The total can also be overridden with a
 * numpad, which stores the difference as the manual adjustment interval; saveIntervals writes the
 * list plus that adjustment to the database.
 */
package com.pelvalix.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.adapters.EntryAdapter;
import com.pelvalix.adapters.EntryIntervalAdapter;
import com.pelvalix.analytics.Analytics;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.ChooseTimeFragmentActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryInterval;
import com.pelvalix.timer.EntryDetailUpdatingManager;
import com.pelvalix.timer.TimersController;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.Utils;
import com.pelvalix.view.BaseAlertDialog;
import com.pelvalix.view.ChooseTimeView;
import com.pelvalix.view.DetailHeader;
import com.pelvalix.view.NumpadView;
import com.pelvalix.view.StartNewInterval;
import com.pelvalix.webservice.EntryIntervalParser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.holoeverywhere.widget.TimePicker;
import org.holoeverywhere.widget.Toast;

/**
 * Handles clicks on the total-time label itself and takes the adapter's edit-mode callbacks. Most
 * state is kept in fields and in getBundle(), which carries the operation, times and flags between
 * this fragment, its dialogs and the time-choosing activity.
 */
public class EntryIntervalsFragment extends BaseFragment implements
        View.OnClickListener, EntryAdapter.IEditMode {
    /**
     * The working list the adapter shows, since setAdapter hands this same list to the adapter.
     * Add, edit and delete change it in place, so each change must be followed by
     * notifyDataSetChanged and calculateTotalTime.
     */
    private List<EntryInterval> listIntervals;
    /**
     * Holds the adjustment amount in milliseconds as its start stamp, and its sign in the
     * isIncrement flag. It comes from the bundle, the database or a zero interval (see
     * getManualAdjustment), and is passed to every total calculation.
     */
    private EntryInterval mManualAdjustment;

    /**
     * Bundle key holding an IntervalOperation name; getTimeInterval removes it once a positive
     * result has been applied.
     */
    public static final String F_OPERATION = "operation";
    /**
     * Bundle key for the dialog result: true after the positive button, false after cancel or a
     * NONE operation. getTimeInterval removes it first, so one result is applied only once.
     */
    public static final String F_HAS_RESULT = "has_result";
    /**
     * Bundle keys for the chosen start and end timestamps in milliseconds; EDIT prefills them from
     * the tapped interval.
     */
    public static final String F_START_TIME = "start_time";
    public static final String F_END_TIME = "end_time";
    /**
     * Set to true on phones after a work-past-midnight case has been resolved, just before the
     * hosting activity is finished.
     */
    public static final String HAS_RESOLVED_ENTRY = "resolved_entry";

    /**
     * Bundle key for an adjustment not yet saved. getManualAdjustment prefers it over the database
     * copy, and saveIntervals removes it after writing.
     */
    public static final String F_ADJUSTMENT = "Adjustment";

    public static final String TAG = "EntryIntervalsFragment";

    /**
     * Last entry amount in milliseconds from calculateTotalTime; changeTotalTime adds it to the
     * day total, and it seeds the numpad.
     */
    private long totalTime;

    private ListView lvIntervals;

    private DetailHeader header;
    private EntryDetailUpdatingManager timerUpdatingManager = null;
    private StartNewInterval startStopControl = null;

    /**
     * Position of the interval being edited, set just before an EDIT is opened and read by the
     * dialog and by getTimeInterval. -1 means none has been chosen. Being static, it is shared by
     * every instance of this fragment.
     */
    public static int sIntervalPos = -1;
    private EntryIntervalAdapter adapter;

    /**
     * The time-range dialog currently shown, or null. It is cleared on cancel, dismissed in
     * onPause and relabelled by updateTranslation.
     */
    private BaseDialogFragment intervalAddOrCreateOrEditDialog = null;
    private ChooseTimeView chooseTime = null;

    /**
     * True while a selection action mode is running; set by onCheckedChangedListener and cleared
     * by cancelEditMode.
     */
    private boolean isEditMode = false;
    private TextView tvTotalHoursCaption = null;
    /**
     * The running action mode and its callback are kept together; both are nulled in
     * cancelEditMode and in onDestroyActionMode.
     */
    private ActionMode mMode;
    private EditActionMode editActionMode = null;
    private BaseDialogFragment warningMoreThanMaxPerDayDialog = null;
    private BaseDialogFragment changeTotalTimeDialog = null;
    private BaseDialogFragment changeTotalTimeFromTimePickerDialog = null;
    private FragmentManager.OnBackStackChangedListener backStackListener = null;

    /**
     * ADD and CREATE both build a new interval from the stored times, and EDIT changes the item at
     * sIntervalPos. NONE stands for "no operation stored", and the dialog refuses to open on it.
     */
    public enum IntervalOperation {
        NONE, ADD, CREATE, EDIT
    }

    private Button btnInterval = null;
    private TextView tvTotalTime;

    /**
     * Passed to the timer updating manager in initTimerControl; the one-argument callback forwards
     * to the no-argument one, whose body is empty.
     */
    private EntryDetailUpdatingManager.OnDetailUpdateManagerUpdate updateListener = new EntryDetailUpdatingManager.OnDetailUpdateManagerUpdate() {
        @Override
        public void onUpdate() {
        }

        @Override
        public void onUpdate(boolean isStarted) {
            onUpdate();
        }
    };

    /**
     * Click handler for btnInterval. It first leaves selection mode so the selection does not
     * linger under the dialog. On dual panel it stores ADD and opens the dialog unlocked, so it
     * can be cancelled; otherwise openIntervalAddOrCreateActivity stores ADD itself and starts the
     * activity.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isEditMode) {
                cancelEditMode();
            }
            if (isDualPanel()) {
                boolean isAdd = true;
                if (isAdd) {
                    getBundle().putString(F_OPERATION,
                            IntervalOperation.ADD.name());
                } else {
                    getBundle().putString(F_OPERATION,
                            IntervalOperation.CREATE.name());
                }
                openIntervalAddOrCreateOrEditDialog(false);

            } else {
                openIntervalAddOrCreateActivity(true);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout is inflated before the container check. Returning null means none of the
        // setup below runs for this instance.
        View view = inflater.inflate(R.layout.entry_interval_fragment,
                container, false);
        if (container == null) {
            // currently in a layout without a container, so no
            // reason to create our view.
            return null;
        }
        // Order matters here: initControls calls calculateTotalTime, which reads listIntervals and
        // mManualAdjustment, so both are loaded first. setAdapter needs lvIntervals from
        // initControls. initTimerControl needs both the adapter and startStopControl.
        this.listIntervals = getListIntervals();
        this.mManualAdjustment = getManualAdjustment();
        backStackListener = getListener();
        // Registered here and removed in onDestroyView, so each created view adds exactly one
        // listener.
        this.getFragmentManager().addOnBackStackChangedListener(backStackListener);
        initControls(view);
        setAdapter();
        initTimerControl();
        Utils.enableActionBarAddIcon(this.getActivity(), true);
        // Registers this fragment for updateTranslation callbacks; onDestroyView unregisters it.
        TranslationsManager.getInstance().addOnTranslationsChangedListener(this);

        Analytics.trackEntry("Access Intervals Screen", null);
        return view;
    }

    /**
     * Gets the entry amount from the shown entry values, the current intervals and the adjustment,
     * then shows it and makes the label clickable. It warns when the day's whole-hour total
     * reaches dayMaxWarn, and writes the amount back into the entry, which is then put into the
     * bundle again. Nothing happens when the bundle holds no entry.
     */
    private void calculateTotalTime() {
        Entry entry = getBundle().getParcelable("entry_data");
        if (entry != null) {
            totalTime = entry.calculateAmount(
                    DetailEntryFragment.listEntryValuesShow, listIntervals,
                    mManualAdjustment);
            tvTotalTime.setText(DateUtil.longToTimeString(totalTime));
            tvTotalTime.setOnClickListener(this);

            // The day total from Utils is added to totalTime as milliseconds, and integer division
            // drops the fraction. Example: 18,000,000 + 12,600,000 = 30,600,000, and 30,600,000 /
            // 3,600,000 = 8, so 8.5 hours counts as 8. The warning here uses >= against
            // dayMaxWarn, while changeTotalTime and allowedTotalTime compare with
            // getMaxHourPerDay.
            int total = Utils.getTotalTimeEntriesForDay(entry);
            int totalHours = (int) (total + totalTime);
            totalHours = totalHours / 3600000;
            if (totalHours >= ServerSettingsManager.dayMaxWarn()) {
                showWarningMoreThanMaxPerDay();
            }

            entry.setAmount(totalTime);
            getBundle().putParcelable("entry_data", entry);
        }
    }

    /**
     * Builds a one-button dialog with a plain TextView body. The field keeps it so
     * updateTranslation can relabel the text and title while it is shown; OK and cancel both clear
     * the field. Each call builds a new dialog and replaces the field.
     */
    private void showWarningMoreThanMaxPerDay() {
        TextView tvText = new TextView(getActivity(), null);
        tvText.setText(TranslationsManager.getInstance().getTString(
                TranslationCaptions.TOTAL_HOUR_LIMIT_WARNING_MESSAGE));
        warningMoreThanMaxPerDayDialog = new BaseDialogFragment(
                BaseAlertDialog.DialogType.BUTTON_ONE, tvText, TranslationsManager
                        .getInstance()
                        .getTString(
                                TranslationCaptions.SELECT_TIME_PERIOD_DIALOG_MESSAGE), getActivity());
        warningMoreThanMaxPerDayDialog.getBaseDialog().setButton(
                DialogInterface.BUTTON_POSITIVE,
                TranslationsManager.getInstance().getTString(
                        TranslationCaptions.BTN_OK_CAPTION),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        warningMoreThanMaxPerDayDialog = null;
                    }
                });
        warningMoreThanMaxPerDayDialog.getBaseDialog().setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        warningMoreThanMaxPerDayDialog = null;
                    }
                });
        warningMoreThanMaxPerDayDialog.show(getFragmentManager(),
                EntryIntervalsFragment.TAG);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeOrientationDesign(newConfig.orientation);
    }

    private void changeOrientationDesign(int orientation) {
        // -1 stands for "use the current configuration"; onResume passes it, while
        // onConfigurationChanged passes the new orientation.
        if (orientation == -1) {
            orientation = getResources().getConfiguration().orientation;
        }

        if (header != null) {
            // Both header captions get the same size, in sp, from the
            // entrylist_header_period_textsize dimension.
            float textSize = 0;
            textSize = Utils.getDimen(getResources(),
                    R.dimen.entrylist_header_period_textsize);

            header.getTvCaption().setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    textSize);
            header.getTvCaptionConst().setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    textSize);
        }

    }

    /**
     * Registers the timer manager again, since onPause cleared it. On single panel it applies any
     * result left in the bundle by ChooseTimeFragmentActivity; on dual panel the dialog calls
     * getTimeInterval itself. It then refreshes the enabled state of the total label.
     */
    @Override
    public void onResume() {
        super.onResume();
        TimersController.getInstance().setEntryUpdatingManager(
                timerUpdatingManager);
        changeOrientationDesign(-1);
        if (!isDualPanel()) {
            getTimeInterval();
        }
        updateTotalTimeControl();

        // When the work-past-midnight flag is in the bundle, the first interval whose stop stamp
        // is zero or below, meaning it is still open, is opened locked for editing. The lock
        // removes the cancel path, so the user has to set an end. Only that first open interval is
        // used, because of the break.
        if (getBundle().containsKey(
                "old_entry_work_pastmidnight_param")) {
            Log.v(TAG, "Work past midnight was selected. Opening edit interval screen...");
            for (int i = 0; i < listIntervals.size(); i++) {
                if (listIntervals.get(i).getStopStamp() <= 0) {
                    if (UIUtils.isTablet(getActivity())) {
                        openIntervalAddDialog(i, true);
                    }
                    else {
                        openIntervalEditActivity(i, true);
                    }
                    break;
                }
            }

        }
    }

    /**
     * Unregisters the timer manager so timer ticks stop reaching this paused fragment's views, and
     * dismisses any open time dialog.
     */
    @Override
    public void onPause() {
        TimersController.getInstance().setEntryUpdatingManager(null);
        if (intervalAddOrCreateOrEditDialog != null) {
            intervalAddOrCreateOrEditDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Wires a new updating manager to the start/stop view, the entry, this fragment, the update
     * listener and the adapter, then registers it with the TimersController singleton. It must run
     * after initControls and setAdapter, or the manager receives null views.
     */
    private void initTimerControl() {
        Entry entry = (Entry) getBundle().getParcelable("entry_data");
        timerUpdatingManager = new EntryDetailUpdatingManager(this.getActivity());

        timerUpdatingManager.setStartNewEntryView(startStopControl);
        timerUpdatingManager.setEntry(entry);
        timerUpdatingManager.setParent(this);
        timerUpdatingManager.setUpdateListener(updateListener);
        timerUpdatingManager.setIntervalsAdapter(adapter);
        TimersController.getInstance().setEntryUpdatingManager(
                timerUpdatingManager);
    }

    /**
     * Acts only while resumed; otherwise it only logs an error. The label's enabled state is
     * updated before the total is recalculated.
     */
    @Override
    public void refresh(boolean refreshUIOnly) {
        if (isResumed()) {
            super.refresh(refreshUIOnly);
            updateTotalTimeControl();
            calculateTotalTime();
        } else {
            Logger.getLogger().error("EntryIntervalsFragment is not resumed");
        }
    }

    private void updateTotalTimeControl() {
        Logger.getLogger().debug(
                "TvTotalTime is null: "
                        + String.valueOf(tvTotalTime == null));
        Logger.getLogger().debug(
                "StartStopControl is null: "
                        + String.valueOf(startStopControl == null));
        // The total label is disabled while the timer runs. A disabled view gets no clicks, so the
        // numpad cannot be opened then.
        tvTotalTime.setEnabled(!startStopControl.isRunning());
    }

    /**
     * Builds a new adapter on a fresh empty list only when no adapter exists; when an adapter is
     * present this call changes nothing.
     */
    public void updateIntervalsListView() {
        if (adapter == null) {
            this.listIntervals = new ArrayList<EntryInterval>();
            setAdapter();
        }
    }

    /**
     * Applies a stored dialog or activity result. It needs both F_OPERATION and F_HAS_RESULT.
     * F_HAS_RESULT is removed before anything else, so the same result is never applied twice. On
     * a false result, F_OPERATION is left in the bundle.
     */
    private void getTimeInterval() {
        if (getBundle().containsKey(F_OPERATION)
                && getBundle().containsKey(F_HAS_RESULT)) {
            boolean hasResult = getBundle().getBoolean(F_HAS_RESULT);
            // clear the result so it is handled only once
            getBundle().remove(F_HAS_RESULT);
            if (hasResult) {
                IntervalOperation operation = IntervalOperation
                        .valueOf(getBundle().getString(F_OPERATION));
                getBundle().remove(F_OPERATION);
                Entry entry = (Entry) getBundle().getParcelable(
                        "entry_data");
                EntryInterval interval;
                switch (operation) {
                    case ADD:
                    case CREATE:
                        long start = getBundle().getLong(F_START_TIME);
                        long end = getBundle().getLong(F_END_TIME);
                        // Zero for either time is read as "no time chosen", and the interval is
                        // skipped; getLong also returns 0 for a missing key.
                        if (start != 0 && end != 0) {
                            interval = new EntryInterval(start, end, true,
                                    entry);
                            // The check runs on a copy with the new interval added, so a rejected
                            // interval never reaches listIntervals. Example: the day already holds
                            // 11 hours and a 2-hour interval is added with a 12-hour maximum; 13 >
                            // 12, so the warning is shown and the list stays as it was.
                            List<EntryInterval> testList = getIntervalsListClone();
                            testList.add(interval);
                            if (allowedTotalTime(testList)) {
                                listIntervals.add(interval);
                                calculateTotalTime();
                                adapter.notifyDataSetChanged();
                            } else {
                                showWarningMoreThanMaxPerDay();
                            }
                        }
                        break;
                    case EDIT:
                        // sIntervalPos must be a valid index here; a value of -1 makes get throw
                        // IndexOutOfBoundsException. The new times are tested on a copy first, and
                        // only if they pass is the adapter item at that position changed in place.
                        List<EntryInterval> testList = getIntervalsListClone();
                        EntryInterval testInterval = testList.get(sIntervalPos);
                        testInterval.setStartStamp(getBundle().getLong(
                                F_START_TIME));
                        testInterval.setStopStamp(getBundle()
                                .getLong(F_END_TIME));
                        if (allowedTotalTime(testList)) {
                            interval = adapter.getItem(sIntervalPos);
                            interval.setStartStamp(getBundle().getLong(
                                    F_START_TIME));
                            interval.setStopStamp(getBundle().getLong(
                                    F_END_TIME));
                        } else {
                            showWarningMoreThanMaxPerDay();
                        }

                        // Work-past-midnight edit. When the flag is true, an interval running from
                        // 0 to the chosen end time, with no entry, is passed to
                        // Entry.workPastMidnight along with the id of the previously opened entry.
                        // When the flag is false, changeEntrySyncronized is called with false for
                        // this entry's id and the total is recalculated. Either way the data is
                        // saved right away: through the host HomeActivity on tablets (the cast
                        // assumes that host), or through saveIntervals on phones.
                        if (getBundle().containsKey("old_entry_work_pastmidnight_param")){
                            boolean workPastMidnight = getBundle().getBoolean("old_entry_work_pastmidnight_param");
                            if (workPastMidnight) {
                                long time = getBundle().getLong(F_END_TIME);
                                String oldId = getBundle().getString("old_opened_entry_id_param");
                                EntryInterval interval1 = new EntryInterval(0L, time, true, null);
                                Entry.workPastMidnight(interval1, oldId);
                            } else {
                                try {
                                    DatabaseHelper.getHelper().getEntryDAO().changeEntrySyncronized(entry.getId(), false);
                                } catch (SQLException e) {
                                    Logger.getLogger().error(TAG, e);
                                }
                                calculateTotalTime();
                            }
                            if (UIUtils.isTablet(getActivity())) {
                                ((HomeActivity) getActivity()).saveData();
                            } else {
                                // saveIntervals runs while the flag is still in the bundle, so it
                                // skips the database write when the flag is true. Both are removed
                                // only further below.
                                saveIntervals();
                            }

                        } else {
                            // An ordinary edit only refreshes the list and the total; nothing is
                            // saved here.
                            adapter.notifyDataSetChanged();
                            calculateTotalTime();
                        }
                        break;
                    default:
                        break;
                }

                // The work-past-midnight keys are removed after the switch. On a phone, when the
                // flag was present, the resolved marker is set and the hosting activity is
                // finished.
                boolean resolved = false;
                if (getBundle().containsKey("old_entry_work_pastmidnight_param")) {
                    resolved = true;
                    getBundle().remove("old_entry_work_pastmidnight_param");
                }
                if (getBundle().containsKey("old_opened_entry_id_param")) {
                    getBundle().remove("old_opened_entry_id_param");
                }
                if (resolved && !UIUtils.isTablet(getActivity())) {
                    getBundle().putBoolean(HAS_RESOLVED_ENTRY, true);
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Copies start, stop, isInterval, the entry reference and isIncrement into new objects. Ids
     * are not copied, since the copies are only used for total checks and changing them leaves the
     * shown intervals alone.
     */
    private List<EntryInterval> getIntervalsListClone() {
        List<EntryInterval> result = new ArrayList<EntryInterval>(listIntervals.size());
        for (EntryInterval interval : listIntervals) {
            EntryInterval clone = new EntryInterval(interval.getStartStamp(), interval.getStopStamp(), interval.isInterval(), interval.getEntry());
            clone.setIsIncrement(interval.isIsIncrement());
            result.add(clone);
        }
        return result;
    }

    /**
     * On SQLException the error is logged and an empty list is returned, so the screen opens with
     * no intervals. The DAO is called with true here, while getEntryCurrentIntervals passes false.
     */
    private List<EntryInterval> getListIntervals() {
        Entry entry = (Entry) getBundle().getParcelable("entry_data");
        List<EntryInterval> listEntryIntervals = new ArrayList<EntryInterval>();
        try {
            listEntryIntervals.addAll(DatabaseHelper.getHelper()
                    .getIntervalsDAO().getIntervals(entry, true));
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }
        return listEntryIntervals;
    }

    /**
     * Lookup order: an adjustment kept in the bundle, then the database, then a new interval (0,
     * 0, not an interval) bound to the entry. A numpad change that has not been saved therefore
     * survives rebuilding the view.
     */
    private EntryInterval getManualAdjustment() {
        Entry entry = (Entry) getBundle().getParcelable("entry_data");
        EntryInterval result = null;
        if (getBundle().containsKey(F_ADJUSTMENT)) {
            result = getBundle().getParcelable(F_ADJUSTMENT);
        } else {
            try {
                result = DatabaseHelper.getHelper().getIntervalsDAO()
                        .getManualAdjustment(entry);
            } catch (SQLException e) {
                Logger.getLogger().error(TAG, e);
            }
            if (result == null) {
                result = new EntryInterval(0L, 0L, false, entry);
            }
        }
        return result;
    }

    /**
     * Relabels the fixed controls, and any dialog or action-mode menu that is open, from
     * TranslationsManager. It reads btnInterval, header, tvTotalHoursCaption and startStopControl
     * without null checks, so it relies on initControls having found them; initControls calls it
     * last.
     */
    @Override
    public void updateTranslation() {
        btnInterval.setText(TranslationsManager.getInstance().getTString(
                TranslationCaptions.BTN_SET_INTERVALS_CAPTION));

        header.getTvCaptionConst().setText(
                TranslationsManager.getInstance().getTString(
                        TranslationCaptions.INTERVALS_CAPTION));

        header.getTvCaption().setText(
                TranslationsManager.getInstance().getTString(
                        TranslationCaptions.INTERVALS_CAPTION));

        tvTotalHoursCaption.setText(TranslationsManager
                .getInstance()
                .getTString(TranslationCaptions.INTERVALSE_TOTAL_HOURS_CAPTION)
                + ":");

        startStopControl.updateTranslations();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (editActionMode != null) {
            editActionMode.updateTranslation();
        }

        if (warningMoreThanMaxPerDayDialog != null) {
            TextView view = (TextView) warningMoreThanMaxPerDayDialog
                    .getContentView();
            view.setText(TranslationsManager
                    .getInstance()
                    .getTString(
                            TranslationCaptions.TOTAL_HOUR_LIMIT_WARNING_MESSAGE));
            warningMoreThanMaxPerDayDialog.getBaseDialog().setTitle(
                    TranslationsManager
                            .getInstance()
                            .getTString(
                                    TranslationCaptions.SELECT_TIME_PERIOD_DIALOG_MESSAGE));

        }
        // The open time dialog gets its chooser, title and both button captions translated again.
        if (intervalAddOrCreateOrEditDialog != null) {

            if (chooseTime != null) {
                chooseTime.updateTranslations();
            }
            intervalAddOrCreateOrEditDialog.getBaseDialog().setTitle(
                    TranslationsManager
                            .getInstance()
                            .getTString(
                                    TranslationCaptions.SELECT_TIME_PERIOD_DIALOG_MESSAGE));
            Button button = intervalAddOrCreateOrEditDialog.getBaseDialog()
                    .getButton(DialogInterface.BUTTON_NEGATIVE);
            button.setText(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.BTN_CANCEL_CAPTION));

            button = intervalAddOrCreateOrEditDialog.getBaseDialog().getButton(
                    DialogInterface.BUTTON_POSITIVE);
            button.setText(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.BTN_SET_CAPTION));
        }

        if (changeTotalTimeDialog != null) {
            changeTotalTimeDialog.getBaseDialog().setTitle(
                    TranslationsManager
                            .getInstance()
                            .getTString(
                                    TranslationCaptions.SELECT_TIME_PERIOD_DIALOG_MESSAGE));
            Button button = changeTotalTimeDialog.getBaseDialog().getButton(
                    DialogInterface.BUTTON_NEGATIVE);
            button.setText(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.BTN_CANCEL_CAPTION));

            button = changeTotalTimeDialog.getBaseDialog().getButton(
                    DialogInterface.BUTTON_POSITIVE);
            button.setText(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.BTN_SET_CAPTION));
        }
        if (changeTotalTimeFromTimePickerDialog != null) {
            changeTotalTimeFromTimePickerDialog.getBaseDialog().setTitle(
                    TranslationsManager
                            .getInstance()
                            .getTString(
                                    TranslationCaptions.SELECT_TIME_PERIOD_DIALOG_MESSAGE));
            Button button = changeTotalTimeFromTimePickerDialog.getBaseDialog()
                    .getButton(DialogInterface.BUTTON_NEGATIVE);
            button.setText(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.BTN_CANCEL_CAPTION));

            button = changeTotalTimeFromTimePickerDialog.getBaseDialog()
                    .getButton(DialogInterface.BUTTON_POSITIVE);
            button.setText(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.BTN_SET_CAPTION));
        }
        super.updateTranslation();
    }

    /**
     * Builds a ChooseTimeView filled for the stored operation: default time for ADD, the stamps of
     * the item at sIntervalPos for EDIT, and the view as constructed for CREATE. NONE logs an
     * error and shows nothing. With lock true there is no cancel button and the dialog cannot be
     * cancelled, so only a valid Set closes it.
     */
    private void openIntervalAddOrCreateOrEditDialog(final boolean lock) {
        chooseTime = new ChooseTimeView(getActivity(), null);
        IntervalOperation operation = IntervalOperation.NONE;
        if (getBundle().containsKey(F_OPERATION)) {
            operation = IntervalOperation.valueOf(getBundle()
                    .getString(F_OPERATION));
        }
        switch (operation) {
            case ADD:
                chooseTime.setDefaultTime();
                break;
            case EDIT:
                EntryInterval interval = adapter.getItem(sIntervalPos);
                chooseTime.setTime(interval.getStartStamp(),
                        interval.getStopStamp());
                break;
            case NONE:
                Logger.getLogger().error(TAG, "Dialog Operation is undefined");
                return;
            default:
                break;
        }
        intervalAddOrCreateOrEditDialog = new BaseDialogFragment(
                BaseAlertDialog.DialogType.BUTTON_TWO, chooseTime, TranslationsManager
                        .getInstance()
                        .getTString(
                                TranslationCaptions.SELECT_TIME_PERIOD_DIALOG_MESSAGE), getActivity());

        if (!lock) {
            intervalAddOrCreateOrEditDialog.getBaseDialog().setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    TranslationsManager.getInstance().getTString(
                            TranslationCaptions.BTN_CANCEL_CAPTION),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A cancel stores a false result, so a later getTimeInterval drops
                            // F_HAS_RESULT without changing the list.
                            getBundle().putBoolean(F_HAS_RESULT, false);
                            dialog.dismiss();
                            intervalAddOrCreateOrEditDialog = null;
                        }
                    });
        } else {
            intervalAddOrCreateOrEditDialog.setCancelable(false);
        }
        intervalAddOrCreateOrEditDialog.getBaseDialog().setButton(
                DialogInterface.BUTTON_POSITIVE,
                TranslationsManager.getInstance().getTString(
                        TranslationCaptions.BTN_SET_CAPTION),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        long start = chooseTime.getStartTime();
                        long end = chooseTime.getEndTime();

                        boolean oldEntryWorkPastMidnight = false;
                        if (getBundle().containsKey("old_entry_work_pastmidnight_param")) {
                            oldEntryWorkPastMidnight = getBundle().getBoolean("old_entry_work_pastmidnight_param");
                        }

                        // A start after the end is refused unless the edit belongs to a
                        // work-past-midnight case, where the end can be earlier on the clock.
                        // Example: start 09:00 and end 08:00 gives start > end, so a toast is
                        // shown and a new dialog opens with the same lock value.
                        if (!oldEntryWorkPastMidnight && start > end) {
                            Toast.makeText(
                                    getActivity(),
                                    TranslationsManager
                                            .getInstance()
                                            .getTString(
                                                    TranslationCaptions.START_TIME_BIGGEST_END_TIME_ERROR_MESSAGE),
                                    Toast.LENGTH_SHORT).show();
                            openIntervalAddOrCreateOrEditDialog(lock);
                        } else {
                            IntervalOperation operation = IntervalOperation.NONE;
                            if (getBundle().containsKey(F_OPERATION)) {
                                operation = IntervalOperation.valueOf(getBundle()
                                        .getString(F_OPERATION));
                            }
                            // Only ADD is tracked in analytics. NONE stores a false result and
                            // closes the dialog.
                            switch (operation) {
                                case ADD:
                                    Analytics.trackEntry("Add New interval", null);
                                    break;
                                case CREATE:
                                case EDIT:
                                    break;
                                case NONE:
                                    getBundle().putBoolean(F_HAS_RESULT, false);
                                    dialog.dismiss();
                                    intervalAddOrCreateOrEditDialog = null;
                                    return;
                                default:
                                    return;
                            }
                            // The result and times go into the bundle, and getTimeInterval is
                            // called at once, which applies them and removes F_HAS_RESULT and
                            // F_OPERATION.
                            getBundle().putBoolean(F_HAS_RESULT, true);
                            getBundle().putLong(F_START_TIME, start);
                            getBundle().putLong(F_END_TIME, end);
                            getTimeInterval();
                        }
                    }
                });

        intervalAddOrCreateOrEditDialog.show(getFragmentManager(), "dialog");

    }

    /**
     * The intent carries no extras; the operation is left in getBundle(), where getTimeInterval
     * reads it on the next onResume.
     */
    private void openIntervalAddOrCreateActivity(boolean isAdd) {
        Intent intent = new Intent();
        intent.setClass(this.getActivity(), ChooseTimeFragmentActivity.class);
        if (isAdd) {
            getBundle().putString(F_OPERATION, IntervalOperation.ADD.name());
        } else {
            getBundle().putString(F_OPERATION, IntervalOperation.CREATE.name());
        }
        startActivity(intent);
    }

    /**
     * The adapter reports whether any row is selected. The first selection starts the action mode,
     * and emptying the selection stops it. isEditMode keeps the mode from being started or stopped
     * twice.
     */
    private EntryIntervalAdapter.OnCheckedChangeListener onCheckedChangedListener = new EntryIntervalAdapter.OnCheckedChangeListener() {
        @Override
        public void OnChange(boolean has) {
            if (has) {
                if (!isEditMode) {
                    startEditMode(false);
                    isEditMode = true;
                }
            } else {
                if (isEditMode) {
                    stopEditMode();
                    isEditMode = false;
                }
            }
        }
    };

    /**
     * Does nothing until both the list and the list view exist. The adapter wraps listIntervals
     * itself, so changes made in place show up after notifyDataSetChanged.
     */
    private void setAdapter() {
        if (listIntervals != null && lvIntervals != null) {
            adapter = new EntryIntervalAdapter(getSherlockActivity(),
                    listIntervals);
            adapter.setOnCheckedChangeListener(this.onCheckedChangedListener);
            lvIntervals.setAdapter(adapter);
        }
    }

    private void initControls(View view) {
        Entry entry = (Entry) getBundle().getParcelable("entry_data");

        // Every view lookup and listener happens only when the bundle holds an entry.
        if (entry != null) {
            btnInterval = (Button) view.findViewById(R.id.btnInterval);
            btnInterval.setOnClickListener(listener);

            tvTotalHoursCaption = (TextView) view
                    .findViewById(R.id.tvTotalHoursCaption);

            header = (DetailHeader) view.findViewById(R.id.detalHeader);

            lvIntervals = (ListView) view.findViewById(R.id.lvIntervals);
            startStopControl = (StartNewInterval) view
                    .findViewById(R.id.startNewInterval);
            // The entry's work date is compared with today, set to the local time zone, through
            // Utils.compareCalendarWithOutTimeZone. When they do not match, the start/stop control
            // is hidden, so a timer can only be started on today's entry.
            Calendar entryCalendar = Calendar.getInstance();
            entryCalendar
                    .setTimeInMillis(entry.getWorkdate().getTime());
            Calendar today = Calendar.getInstance();
            today.setTimeZone(DateUtil.getLocalTimeZone());
            if (!Utils.compareCalendarWithOutTimeZone(entryCalendar, today)) {
                startStopControl.setVisibility(View.GONE);
            }

            tvTotalTime = (TextView) view.findViewById(R.id.tvTotalTime);
            tvTotalTime.setOnClickListener(this);
            // Needs listIntervals and mManualAdjustment, which onCreateView loads before calling
            // initControls.
            calculateTotalTime();
            lvIntervals
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            // Tapping a row leaves selection mode first, then opens the unlocked
                            // EDIT path: the dialog on dual panel, the activity otherwise.
                            if (isEditMode) {
                                cancelEditMode();
                            }
                            if (isDualPanel()) {
                                openIntervalAddDialog(position, false);
                            } else {
                                openIntervalEditActivity(position, false);
                            }
                        }
                    });
            updateTranslation();
        }
    }

    /**
     * Despite its name, this method opens an EDIT. Unless lock is set, an interval whose stop
     * stamp is not above 0, such as one still running, is ignored. The interval must also have an
     * id above 0; if not, only an error is logged. The times and position are stored before the
     * dialog reads them.
     */
    private void openIntervalAddDialog(int position, boolean lock) {
        EntryInterval interval = adapter.getItem(position);
        if (lock || interval.getStopStamp() > 0) {
            if (interval.getId() > 0) {
                getBundle().putString(F_OPERATION,
                        IntervalOperation.EDIT.name());
                getBundle().putLong(F_START_TIME, interval.getStartStamp());
                getBundle().putLong(F_END_TIME, interval.getStopStamp());
                sIntervalPos = position;
                openIntervalAddOrCreateOrEditDialog(lock);
            } else {
                Logger.getLogger().error(TAG, "Invalid Interval ID");
            }
        }
    }

    /**
     * Returns a back-stack listener with an empty body; onCreateView registers it and
     * onDestroyView removes it.
     */
    private FragmentManager.OnBackStackChangedListener getListener() {
        FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
            }
        };
        return result;
    }

    /**
     * Single-panel counterpart of openIntervalAddDialog, with the same stop-stamp and id checks.
     * It starts ChooseTimeFragmentActivity, whose result onResume picks up through
     * getTimeInterval.
     */
    private void openIntervalEditActivity(int position, boolean lock) {
        EntryInterval interval = adapter.getItem(position);
        if (lock || interval.getStopStamp() > 0) {
            if (interval.getId() > 0) {
                getBundle().putString(F_OPERATION,
                        IntervalOperation.EDIT.name());
                getBundle().putLong(F_START_TIME, interval.getStartStamp());
                getBundle().putLong(F_END_TIME, interval.getStopStamp());
                sIntervalPos = position;
                Intent i = new Intent(EntryIntervalsFragment.this.getActivity(),
                        ChooseTimeFragmentActivity.class);
                startActivity(i);
            } else {
                Logger.getLogger().error(TAG, "Invalid Interval ID");
            }
        }
    }

    /**
     * Refuses to open the numpad when the day's whole-hour total has already exceeded
     * getMaxHourPerDay; the warning is shown instead.
     */
    private void changeTotalTime() {
        Entry entry = getBundle().getParcelable("entry_data");

        // Whole hours are truncated and compared with a strict >. Example: 36,000,000 ms from
        // other entries plus a totalTime of 10,440,000 gives 46,440,000, and dividing by 3,600,000
        // gives 12 (really 12.9). With a maximum of 12, 12 is not > 12, so the numpad still opens.
        int total = Utils.getTotalTimeEntriesForDay(entry);
        int totalHours = (int) (total + totalTime);
        totalHours = totalHours / 3600000;
        if (totalHours > ServerSettingsManager.getMaxHourPerDay()) {
            showWarningMoreThanMaxPerDay();
        } else {
            changeTotalTimeFromEditText();
        }
    }

    /**
     * Only the total-time label is handled; it is registered in initControls and again in
     * calculateTotalTime, with the same listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvTotalTime:
                changeTotalTime();
                break;
            default:
                // Do nothing by default
                break;
        }
    }

    /**
     * The adjustment is the wanted total minus the sum of the intervals without any adjustment.
     * Example: intervals add up to 25,200,000 ms (7 h) and 28,800,000 is entered; the difference
     * is 3,600,000, so the start stamp becomes 3,600,000 and isIncrement becomes true. Entering 6
     * h gives -3,600,000, stored as 3,600,000 with isIncrement false, and equal totals give 0 with
     * isIncrement false. The adjustment is kept in the bundle until saveIntervals.
     */
    private void updateManualAdjustment(long totalTimeMillis) {
        long intervalsTotalTime = EntryIntervalParser
                .getTotalIntervalsTimeWithoutAdjustment(listIntervals);
        long timeStamp = totalTimeMillis - intervalsTotalTime;
        mManualAdjustment.setStartStamp(Math.abs(timeStamp));
        mManualAdjustment.setIsIncrement(timeStamp > 0);
        getBundle().putParcelable(F_ADJUSTMENT, mManualAdjustment);
        calculateTotalTime();
    }

    private void changeTotalTimeFromEditText() {
        int mode;
        // The numpad mode follows the server HH:MM display setting, and the current totalTime is
        // the starting value.
        if (ServerSettingsManager.displayHHMM()) {
            mode = NumpadView.MODE_DF;
        } else {
            mode = NumpadView.MODE_NUM_TWO;
        }
        final NumpadView calculatorView = new NumpadView(getActivity(), null,
                totalTime, mode);

        final BaseDialogFragment dialog = new BaseDialogFragment(
                BaseAlertDialog.DialogType.BUTTON_TWO, calculatorView, TranslationsManager
                        .getInstance()
                        .getTString(
                                TranslationCaptions.SELECT_TIME_PERIOD_DIALOG_MESSAGE), getActivity());
        // On dual panel the numpad dialog is 60% as wide as the smaller screen side. Example: 1280
        // x 800 in landscape gives 800 * 0.6 = 480 pixels.
        if (isDualPanel()) {
            dialog.getBaseDialog().setDialogSize(BaseAlertDialog.DialogSize.NUMPAD);
            if (UIUtils.SCREEN_WIDTH > UIUtils.SCREEN_HEIGHT) {
                dialog.getBaseDialog().setWidth(
                        (int) (UIUtils.SCREEN_HEIGHT * 0.6));
            } else {
                dialog.getBaseDialog().setWidth(
                        (int) (UIUtils.SCREEN_WIDTH * 0.6));
            }
        }
        dialog.getBaseDialog().setButton(
                DialogInterface.BUTTON_POSITIVE,
                TranslationsManager.getInstance().getTString(
                        TranslationCaptions.BTN_SET_CAPTION),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entered total is checked first; when it passes it becomes the new
                        // adjustment, and otherwise the warning is shown. The numpad closes in
                        // both cases.
                        long time = calculatorView.getTime();
                        if (allowedTotalTime(time)) {
                            updateManualAdjustment(time);
                        } else {
                            showWarningMoreThanMaxPerDay();
                        }
                        dialog.dismiss();

                    }
                });
        dialog.getBaseDialog().setButton(
                DialogInterface.BUTTON_NEGATIVE,
                TranslationsManager.getInstance().getTString(
                        TranslationCaptions.BTN_CANCEL_CAPTION),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        dialog.getBaseDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        dialog.show(getFragmentManager(), "NumpadDlg");
    }

    /**
     * Checks a candidate total before it is applied. It builds a temporary adjustment the way
     * updateManualAdjustment does (absolute difference, sign in isIncrement, stop stamp -1), gets
     * the entry amount with it, adds the day total and compares hours as a double with <=.
     * Example: 10 h from other entries plus an entry total of 2.5 h gives 12.5, which fails
     * against a maximum of 12. There is no truncation, unlike calculateTotalTime.
     */
    private boolean allowedTotalTime(long time) {
        long intervalsTotalTime = EntryIntervalParser
                .getTotalIntervalsTimeWithoutAdjustment(listIntervals);
        long adjustAmount = time - intervalsTotalTime;
        Entry entry = (Entry) getBundle().getParcelable("entry_data");
        EntryInterval manualAdjustment = new EntryInterval(Math.abs(adjustAmount), -1L, false, entry);
        manualAdjustment.setIsIncrement(adjustAmount > 0);

        long entryTotalTime = entry.calculateAmount(DetailEntryFragment.listEntryValuesShow, listIntervals, manualAdjustment);
        double dayTotalTime = Utils.getTotalTimeEntriesForDay(entry);
        double totalHours = dayTotalTime + entryTotalTime;
        totalHours = totalHours / 3600000;
        if (totalHours <= ServerSettingsManager.getMaxHourPerDay()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same limit check for a candidate interval list, using the current adjustment;
     * getTimeInterval passes it a modified copy.
     */
    private boolean allowedTotalTime(List<EntryInterval> intervals) {
        Entry entry = (Entry) getBundle().getParcelable("entry_data");
        long entryTotalTime = entry.calculateAmount(DetailEntryFragment.listEntryValuesShow, intervals, mManualAdjustment);
        double dayTotalTime = Utils.getTotalTimeEntriesForDay(entry);
        double totalHours = (dayTotalTime + entryTotalTime);
        totalHours = totalHours / 3600000;
        if (totalHours <= ServerSettingsManager.getMaxHourPerDay()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the picker from the hour and minute a millisecond timestamp has in the server default
     * time zone. Example: a timestamp that falls at 14:35 in that zone sets 14 and 35.
     */
    public static void setTimeForTimePicker(TimePicker picker, long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(ServerSettingsManager.getDefaultTimeZone());
        cal.setTimeInMillis(time);
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int m = cal.get(Calendar.MINUTE);
        picker.setCurrentHour(h);
        picker.setCurrentMinute(m);
    }

    /**
     * Finishing the mode can report back through onDestroyActionMode, which sets mMode to null
     * before calling this method again, so the mode is not finished twice. The selection is then
     * cleared and isEditMode reset, whether or not a mode was running.
     */
    public void cancelEditMode() {
        if (mMode != null) {
            mMode.finish();
            mMode = null;
            editActionMode = null;
        }
        if (adapter != null && adapter.hasSelections()) {
            adapter.unselectAll();
            updateIntervalsListView();
        }
        isEditMode = false;
    }

    private void deleteSelectedIntervals() {
        if (adapter != null) {
            // The selected values are used as row indexes. Unboxing to int makes remove choose
            // List.remove(int index) and not remove(Object). Example: positions [1, 3] sorted to
            // [3, 1]; removing 1 first would move the old row 3 to position 2. The deletion stays
            // in memory until saveIntervals writes the list.
            ArrayList<Integer> selectedList = adapter.getSelectedItemsId();
            if (selectedList != null) {
                // remove from the end so the remaining indexes stay valid
                Collections.sort(selectedList, Collections.reverseOrder());
                for (int i : selectedList) {
                    listIntervals.remove(i);
                }
                adapter.notifyDataSetChanged();
                cancelEditMode();
                calculateTotalTime();
            }

        }

    }

    /**
     * Class represents edit mode of Adapter.
     */
    private final class EditActionMode implements
            ActionMode.Callback {
        /**
         * Menu id used both to handle the delete click and to find the item when the title is
         * translated again.
         */
        private static final int DELETE_ITEM = 201;
        private int GROUP = 0;
        private Menu menu = null;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The menu is kept so updateTranslation can rename the delete item while the mode is
            // open.
            this.menu = menu;
            // Menu item for deleting selected items
            menu.add(
                    GROUP,
                    DELETE_ITEM,
                    0,
                    TranslationsManager.getInstance().getTString(
                            TranslationCaptions.MENU_DELETE))
                    .setIcon(R.drawable.edit_delete)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            return true;
        }

        /**
         * Walks the menu and retitles every item whose id is DELETE_ITEM.
         */
        public void updateTranslation() {
            if (this.menu != null) {
                for (int i = 0; i < this.menu.size(); i++) {
                    MenuItem item = this.menu.getItem(i);
                    if (item.getItemId() == DELETE_ITEM) {
                        this.menu.getItem(i).setTitle(
                                TranslationsManager
                                        .getInstance()
                                        .getTString(
                                                TranslationCaptions.MENU_DELETE));
                    }
                }
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        /**
         * Returns true for every item, so each click counts as handled, including ids it ignores.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Handle deleting menu item
                case DELETE_ITEM:
                    deleteSelectedIntervals();
                    break;
                // Other items are ignored
                default:
                    break;
            }
            return true;
        }

        /**
         * Runs when the mode is closed, either from outside or by mMode.finish(). The fields are
         * cleared first, then cancelEditMode clears the selection and the edit flag.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mMode = null;
            editActionMode = null;
            cancelEditMode();
        }
    }

    /**
     * The contextual flag is not used; each call starts a new Sherlock action mode with a new
     * callback.
     */
    @Override
    public void startEditMode(boolean contextual) {
        editActionMode = new EditActionMode();
        mMode = getSherlockActivity().startActionMode(editActionMode);
    }

    @Override
    public void stopEditMode() {
        cancelEditMode();
    }

    /**
     * Loads the entry's intervals with the DAO flag false and encodes them through
     * EntryIntervalParser. Returns null when the query throws SQLException.
     */
    public static String getEntryCurrentIntervals(Entry entry) {
        String result = null;
        try {
            List<EntryInterval> intervals = DatabaseHelper.getHelper().getIntervalsDAO().getIntervals(entry, false);
            result = EntryIntervalParser.intervalsToEncodedString(intervals);
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }
        return result;
    }

    /**
     * Undoes the registrations made in onCreateView and leaves selection mode before the view goes
     * away.
     */
    @Override
    public void onDestroyView() {
        // Unregisters the listeners added in onCreateView.
        TranslationsManager.getInstance().removeOnTranslationsChangedListener(
                this);
        if (backStackListener != null) {
            getFragmentManager().removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;
        }
        if (isEditMode) {
            cancelEditMode();
        }
        super.onDestroyView();
    }

    /**
     * Pops the back stack, then removes this fragment in a second transaction.
     */
    public void removeIntervalFragment() {
        getFragmentManager().popBackStack();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.remove(this);
        ft.commit();
    }

    /**
     * Does nothing but notify the TimersController when the work-past-midnight flag is true;
     * getBoolean gives false for a missing key, so saving is the default. Otherwise it writes the
     * intervals plus the adjustment, stores their encoded form on the entry, records whether the
     * timer runs, recalculates the amount and saves the entry.
     */
    public void saveIntervals() {
        boolean oldEntryWorkPastMidnight = getBundle().getBoolean("old_entry_work_pastmidnight_param");
        if (!oldEntryWorkPastMidnight) {
            Entry entry = (Entry) getBundle().getParcelable("entry_data");
            if (entry != null) {
                EntryIntervalParser intervalParser = new EntryIntervalParser(
                        entry);
                // A separate list is built so adding the adjustment does not put it into
                // listIntervals or the adapter; the adjustment is appended last.
                List<EntryInterval> allIntervals = new ArrayList<EntryInterval>(
                        listIntervals);
                allIntervals.add(mManualAdjustment);
                intervalParser.saveIntervalsToDB(allIntervals);
                entry.setIntervals(EntryIntervalParser
                        .intervalsToEncodedString(allIntervals));
                entry.setTimerRun(startStopControl.isRunning());
                entry.setAmount(entry.calculateAmount(DetailEntryFragment.listEntryValuesShow));
                try {
                    DatabaseHelper.getHelper().getEntryDAO()
                            .createOrUpdate(entry);
                } catch (SQLException e) {
                    Logger.getLogger().error(TAG, e);
                }
            }
            // Once saved, the adjustment no longer needs the bundle copy, so the next
            // getManualAdjustment reads it from the database.
            if (getBundle().containsKey(F_ADJUSTMENT)) {
                getBundle().remove(F_ADJUSTMENT);
            }
        }
        // Called in every case, including the skipped work-past-midnight save, so timers always
        // learn that the intervals may have changed.
        TimersController.getInstance().onIntervalsInvalidated();
    }
}
