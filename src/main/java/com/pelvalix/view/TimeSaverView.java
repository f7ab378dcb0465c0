/*
 * Shows stored entry templates grouped under string keys in an ExpandableListView, with every
 * group expanded once built. Construction inflates the layout, loads the grouped data from the
 * database, creates the adapter, expands all groups and then attaches analytics listeners for
 * expand and collapse. A caption tap on a child row is forwarded as that row's uid to the
 * OnGotoEntryListener. Detaching clears the timesaver updating manager on TimersController.
 */
package com.pelvalix.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.pelvalix.adapters.TimeSaverAdapter;
import com.pelvalix.analytics.Analytics;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.EntryTemplate;
import com.pelvalix.timer.TimersController;
import com.pelvalix.utils.Logger;

import java.sql.SQLException;
import java.util.List;
import java.util.SortedMap;

public class TimeSaverView extends LinearLayout {

    private static final String TAG = "TimeSaverView";

    /**
     * Implemented by receivers of child-row taps; each call receives the tapped row's ViewHolder.
     */
    public interface OnChildCaptionClickListener
    {
        void onCaptionClick(TimeSaverChildCell.ViewHolder holder);
    }

    public interface OnChildTimerClickListener{
        void onTimerClick(TimeSaverChildCell.ViewHolder holder);
    }

    public interface OnGotoEntryListener{
        void onGoto(String entryUid);
    }

    private ExpandableListView  lvExList        = null;
    private BaseActivity        context         = null;
    private TimeSaverAdapter    adapter         = null;
    private OnGotoEntryListener onGotoListener  = null;

    public TimeSaverView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The context must be an Activity, or IllegalArgumentException is thrown; the cast below
        // further requires a BaseActivity.
        if (!Activity.class.isAssignableFrom(context.getClass()))
            throw new IllegalArgumentException("TimeSaverView's constructor must be passed an instance of 'Activity' class");

        this.context = (BaseActivity)context;

        initControls();
    }

    public TimeSaverView(final BaseActivity context){
        super(context);

        this.context = context;

        initControls();
    }
    public void setOnGotoEntryListener(OnGotoEntryListener l){
        onGotoListener = l;
    }

    private void initControls(){

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layoutView = inflater.inflate(R.layout.time_saver_view_layout, this);

        lvExList = (ExpandableListView)layoutView.findViewById(R.id.lvExList);

        // initData must run before expandAll, which does nothing while adapter is null.
        initData();
        expandAll();

        // These listeners are attached after expandAll, so the initial expansion is not reported.
        // Only later expands and collapses are tracked: expand as "Ungroup" and collapse as
        // "Group".
        lvExList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int i) {
				Analytics.trackTimers("Timer Group", "Ungroup");
            }
        });

        lvExList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int i) {
				Analytics.trackTimers("Timer Group", "Group");
            }
        });

    }

    private void expandAll(){
        if (adapter == null)
            return;
        int count = adapter.getGroupCount();
        for (int i = 0; i < count; i++)
            lvExList.expandGroup(i);
    }

    private void initData(){
        // On SQLException the error is logged and data stays null, which the branch below treats
        // like a null result: no adapter is set and the list shows nothing.
        SortedMap< String, List<EntryTemplate> > data  = null;
        try {
            data = DatabaseHelper.getHelper().getEntryTemplateDAO().getAllGroupedAndSortedEntryTemplates();
        } catch (SQLException ex) {
            Logger.getLogger().error(TAG, ex);
        }

        if (data == null){
            Logger.getLogger().error(TAG, "Data collection is null");
        }
        else{
            adapter = new TimeSaverAdapter(context, data, true);
            // Tapping a row's caption goes to the entry its timer runs on.
            adapter.setOnChildCaptionClickListener(new OnChildCaptionClickListener() {
                @Override
                public void onCaptionClick(TimeSaverChildCell.ViewHolder holder) {
                    // A null goto listener drops the tap.
                    if (onGotoListener != null)
                        onGotoListener.onGoto(holder.uid);
                }
            });
            lvExList.setAdapter(adapter);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Passes null to the controller singleton each time this view leaves the window.
        TimersController.getInstance().setTimesaverUpdatingManager(null);
        super.onDetachedFromWindow();
    }
}
