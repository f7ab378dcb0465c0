/*
 * Lets the user pick a start and a stop time of day on two tabbed time pickers, and passes the
 * choice back through the bundle returned by getBundle(). onCreate builds the tabs and buttons
 * first. It then either restores the pickers, current tab and operation from saved state, or reads
 * "operation" from the bundle and, for EDIT, preloads both pickers from "start_time" and
 * "end_time". Set checks that the end is not before the start, unless the bundle flags an old
 * past-midnight entry. It then writes "has_result" and both times, in milliseconds since 00:00,
 * and finishes. Cancel and Back remove "operation" and set "has_result" to false.
 */
package com.pelvalix.app.phone.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.analytics.Analytics;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.fragments.EntryIntervalsFragment;
import com.pelvalix.fragments.EntryIntervalsFragment.IntervalOperation;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;

import org.holoeverywhere.widget.TimePicker;
import org.holoeverywhere.widget.Toast;

public class ChooseTimeFragmentActivity extends BaseActivity implements
        OnClickListener {

    private static final String TAG = "ChooseTimeFragmentActivity";
    /**
     * Stays NONE when neither saved state nor the bundle supplies an operation, and in that case
     * Set only logs an error before finishing.
     */
    private EntryIntervalsFragment.IntervalOperation operation = IntervalOperation.NONE;
    private TabHost tabHost;
    /**
     * Tab indexes follow the order in which initControls adds the tabs, so start is 0 and stop is
     * 1. The same values, turned into strings, serve as the tab tags, and the listener compares
     * them with getCurrentTab().
     */
    private static final int TAB_START = 0;
    private static final int TAB_STOP = 1;
    private TimePicker tpStart;
    private TimePicker tpStop;
    private TextView headerTabSpecStart;
    private TextView headerTabSpecStop;
    private Button btnCancel;
    private Button btnSet;

    /**
     * Keys in the saved-instance Bundle only: onSaveInstanceState writes them and
     * onCreate/setDataFromBundle read them back.
     */
    private static final String P_CURRENT_TAB = "current_tab";
    private static final String P_START_HOUR = "start_hour";
    private static final String P_START_MINUTE = "start_minute";
    private static final String P_STOP_HOUR = "stop_hour";
    private static final String P_STOP_MINUTE = "stop_minute";
    private static final String P_OPERATION = "operation";

    @Override
    protected void onCreate(Bundle savedState) {
        
        super.onCreate(savedState);
        
        setContentView(R.layout.choose_time);
        // Must run before setDataFromBundle or prepareOperation, because both use tabHost and the
        // pickers that it looks up.
        initControls();
        if (savedState != null) {
            setDataFromBundle(savedState);
            // Safe to parse because onSaveInstanceState always stores operation.name(), so a
            // restored state holds a valid constant name.
            operation = IntervalOperation.valueOf(savedState.getString(P_OPERATION));
        } else {
            // Runs only on first creation, so a recreated screen keeps the user's restored picker
            // values instead of reloading the EDIT times.
            if (getBundle().containsKey("operation")) {
                operation = EntryIntervalsFragment.IntervalOperation.valueOf(getBundle().getString(
                        "operation"));
                prepareOperation(operation);
            }
        }
    }

    @Override
    public void updateTranslations() {
        super.updateTranslations();
        headerTabSpecStop.setText(TranslationsManager.getInstance()
                .getTString(TranslationCaptions.INTERVAL_STOP_CAPTION));
        headerTabSpecStart.setText(TranslationsManager.getInstance()
                .getTString(TranslationCaptions.INTERVAL_START_CAPTION));
        btnCancel.setText(TranslationsManager.getInstance().getTString(
                TranslationCaptions.BTN_INTERVAL_CANCEL_CAPTION));
        btnSet.setText(TranslationsManager.getInstance().getTString(
                TranslationCaptions.BTN_INTERVAL_SET_CAPTION));

    }

    /**
     * Only EDIT preloads the pickers; ADD and CREATE leave them at their initial values. A missing
     * "start_time" or "end_time" key reads as 0L from the Bundle.
     */
    private void prepareOperation(IntervalOperation op) {
        if (op == IntervalOperation.EDIT) {
            EntryIntervalsFragment.setTimeForTimePicker(tpStart, getBundle().getLong(
                    "start_time"));
            EntryIntervalsFragment.setTimeForTimePicker(tpStop, getBundle().getLong(
                    "end_time"));
        }
    }

    private void initControls() {

        tabHost = (TabHost) findViewById(R.id.tabHost);
        // A TabHost found by id needs setup() before any tab is added.
        tabHost.setup();

        headerTabSpecStart = (TextView) getLayoutInflater().inflate(
                R.layout.interval_tabspec, null);
        TabSpec specStart = tabHost.newTabSpec(String.valueOf(TAB_START));
        headerTabSpecStart.setText(TranslationsManager.getInstance().getTString(
                TranslationCaptions.INTERVAL_START_CAPTION));
        specStart.setIndicator(headerTabSpecStart);
        specStart.setContent(R.id.tpStart);
        tabHost.addTab(specStart);

        headerTabSpecStop = (TextView) getLayoutInflater().inflate(
                R.layout.interval_tabspec, null);
        headerTabSpecStop.setText(TranslationsManager.getInstance().getTString(
                TranslationCaptions.INTERVAL_STOP_CAPTION));
        TabSpec specStop = tabHost.newTabSpec(String.valueOf(TAB_STOP));
        specStop.setIndicator(headerTabSpecStop);
        specStop.setContent(R.id.tpStop);
        tabHost.addTab(specStop);

        tabHost.setOnTabChangedListener(listener);
        // The stop header is dimmed directly here rather than relying on the listener to set the
        // initial colors.
        tabHost.setCurrentTab(TAB_START);
        headerTabSpecStop.setTextColor(getApplicationContext().getResources().getColor(
                R.color.Interval_tabspec_unselected_text));

        // The pickers are the content views of the two tabs, looked up after the tabs exist.
        tpStart = (TimePicker) findViewById(R.id.tpStart);
        tpStop = (TimePicker) findViewById(R.id.tpStop);

        // Action bar init
        getBaseActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getBaseActionBar().setDisplayHomeAsUpEnabled(true);

        // Init buttons
        btnCancel = (Button) findViewById(R.id.btnIntervalCancel);
        btnCancel.setText(TranslationsManager.getInstance().getTString(
                TranslationCaptions.BTN_INTERVAL_CANCEL_CAPTION));
        btnCancel.setOnClickListener(this);

        // In the past-midnight flow Cancel is hidden, so the screen can be left only by Set or
        // Back.
        if (getBundle().containsKey("old_entry_work_pastmidnight_param")) {
            btnCancel.setVisibility(View.GONE);
        }

        btnSet = (Button) findViewById(R.id.btnIntervalSet);
        btnSet.setText(TranslationsManager.getInstance().getTString(
                TranslationCaptions.BTN_INTERVAL_SET_CAPTION));
        btnSet.setOnClickListener(this);
    }

    private void setDataFromBundle(Bundle bundle) {
        if (bundle != null) {

            tpStart = (TimePicker) findViewById(R.id.tpStart);
            tpStop = (TimePicker) findViewById(R.id.tpStop);
            tpStart.setCurrentHour(bundle.getInt((P_START_HOUR)));
            tpStart.setCurrentMinute(bundle.getInt((P_START_MINUTE)));
            tpStop.setCurrentHour(bundle.getInt((P_STOP_HOUR)));
            tpStop.setCurrentMinute(bundle.getInt((P_STOP_MINUTE)));
            // Restoring the stop tab fires the tab listener, which swaps the header colors to
            // match.
            tabHost.setCurrentTab(bundle.getInt(P_CURRENT_TAB));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Hours and minutes are stored separately so that each picker can be restored exactly.
        outState.putInt(P_START_HOUR, tpStart.getCurrentHour());
        outState.putInt(P_START_MINUTE, tpStart.getCurrentMinute());
        outState.putInt(P_STOP_HOUR, tpStop.getCurrentHour());
        outState.putInt(P_STOP_MINUTE, tpStop.getCurrentMinute());
        outState.putInt(P_CURRENT_TAB, tabHost.getCurrentTab());
        // The operation is saved so that recreation does not need to read the bundle again.
        outState.putString(P_OPERATION, operation.name());
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
        case android.R.id.home:
            finish();
            break;
        default:
            break;
        }
        // Returns true for every item, so each selection counts as handled here.
        return true;
    }

    /**
     * Gives the selected tab's header the selected color and the other header the unselected
     * color. It decides by tabHost.getCurrentTab() rather than by the tabId argument.
     */
    private OnTabChangeListener listener = new OnTabChangeListener() {

        @Override
        public void onTabChanged(String tabId) {

            switch (tabHost.getCurrentTab()) {
            case TAB_START:
                headerTabSpecStop.setTextColor(getApplicationContext().getResources().getColor(
                        R.color.Interval_tabspec_unselected_text));
                headerTabSpecStart.setTextColor(getApplicationContext().getResources().getColor(
                        R.color.Interval_tabspec_selected_text));
                break;
            case TAB_STOP:
                headerTabSpecStart.setTextColor(getApplicationContext().getResources().getColor(
                        R.color.Interval_tabspec_unselected_text));
                headerTabSpecStop.setTextColor(getApplicationContext().getResources().getColor(
                        R.color.Interval_tabspec_selected_text));
                break;
            }
        }
    };

    /**
     * 
     * 
     * @return time in ms from 00:00
     */
    public long getStartTime() {
        // Example: 09:30 gives (9*3600 + 30*60) * 1000 = 34,200,000 ms. The largest value, 23:59,
        // is 86,340,000, which fits in int before widening to long.
        long res = (tpStart.getCurrentHour() * 3600 + tpStart.getCurrentMinute() * 60) * 1000;
        return res;
    }

    /**
     * 
     * 
     * @return time in ms from 00:00
     */
    public long getEndTime() {
        // Example: 17:45 gives (61200 + 2700) * 1000 = 63,900,000 ms.
        long res = (tpStop.getCurrentHour() * 3600 + tpStop.getCurrentMinute() * 60) * 1000;
        return res;
    }

    private boolean validate() {
        boolean res = true;
        // Equal times pass. Start 22:00 with end 01:00 fails, because 3,600,000 < 79,200,000, and
        // a toast is shown.
        if (this.getEndTime() < this.getStartTime()) {
            res = false;
            showValidatorMessage();
        }
        return res;
    }

    private void showValidatorMessage() {
        Toast toast = Toast.makeText(
                this,
                TranslationsManager.getInstance().getTString(
                        TranslationCaptions.START_TIME_BIGGEST_END_TIME_ERROR_MESSAGE),
                Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btnIntervalCancel:
            // Clears the operation and marks that no result was chosen before closing.
            getBundle().remove("operation");
            getBundle().putBoolean("has_result", false);
            finish();
            break;
        case R.id.btnIntervalSet:

            // A past-midnight flag that is present and true skips validation, so the end may lie
            // before the start.
            boolean containOldEntryWorkPastMidnight = getBundle().containsKey(
                    "old_entry_work_pastmidnight_param");
            boolean oldEntryWorkPastMidnight = false;
            if (containOldEntryWorkPastMidnight) {
                oldEntryWorkPastMidnight = getBundle().getBoolean(
                        "old_entry_work_pastmidnight_param");
            }
            if (!oldEntryWorkPastMidnight) {
                if (!this.validate()) {
                    // This break leaves the outer switch and skips finish(), so the screen stays
                    // open for correction.
                    break;
                }
            }

            // The cases fall through on purpose: EDIT runs into ADD and both run into CREATE. So
            // EDIT and ADD both record the analytics event, and all three set "has_result" and
            // write both times.
            switch (operation) {

            case EDIT:
                if (oldEntryWorkPastMidnight) {
                    getBundle().putLong("end_time", this.getEndTime());
                }
            case ADD:
                Analytics.trackEntry("Add New interval",
                        null);
            case CREATE:
                getBundle().putBoolean("has_result", true);
                getBundle().putLong("start_time", getStartTime());
                getBundle().putLong("end_time", getEndTime());
                break;
            // NONE logs, removes "operation", falls into default and then still finishes, without
            // writing "has_result".
            case NONE:
                Logger.getLogger().error(TAG, "Interval operation is udefined.");
                getBundle().remove("operation");
            default:
                break;
            }
            // Reached for every operation once validation has passed or been skipped.
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back updates the bundle the same way as Cancel before the default key handling closes
        // the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            getBundle().remove("operation");
            getBundle().putBoolean("has_result", false);
        }
        return super.onKeyDown(keyCode, event);
    }

}
