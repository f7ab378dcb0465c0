/*
 * Shows entry templates under sorted group keys in an expandable list, each child row giving a
 * template's caption, client, matter and a chronometer for its current entry. Group order is fixed
 * by copying the map's keys once at construction, and group and child positions index that key
 * list and each group's template list. The constructor builds a TimeSaverUpdatingManager, points
 * it back at this adapter, registers it with TimersController and takes the child timer click
 * listener from it; while rows are drawn, the one whose entry is running is handed to the manager.
 * refreshTemplates reloads every template from the database, drops its current entry and redraws.
 */
package com.pelvalix.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.Color;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryTemplate;
import com.pelvalix.entities.Matter;
import com.pelvalix.timer.EntryTimer;
import com.pelvalix.timer.TimeSaverUpdatingManager;
import com.pelvalix.timer.TimersController;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ThemesManager;
import com.pelvalix.view.TimeSaverChildCell;
import com.pelvalix.view.TimeSaverGroupCell;
import com.pelvalix.view.TimeSaverView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

/**
 * Adapter to set based on TimeSaver templates.
 */
public class TimeSaverAdapter extends BaseExpandableListAdapter {

    private static final String TAG = "TimeSaverAdapter";
    private Activity context = null;
    /**
     * Shown as the group title for templates stored under an empty key.
     */
    private static String UNGROUPED_TEMPLATES_CAPTION = "Ungrouped";
    /**
     * Keys are copied once, so keys added to or removed from this map later do not line up with
     * group positions.
     */
    private SortedMap<String, List<EntryTemplate>> data = null;
    private List<String> keys = null;
    private boolean isChildSelectable = false;
    private TimeSaverView.OnChildTimerClickListener onChildTimerClickListener = null;
    private TimeSaverView.OnChildCaptionClickListener onChildCaptionClickListener = null;
    private TimeSaverUpdatingManager updatingManager = null;
    /**
     * Stays null when ThemesManager.getInstance throws SQLException; only the error is logged
     * then.
     */
    private ThemesManager mThemesManager;

    public TimeSaverAdapter(BaseActivity context, SortedMap<String, List<EntryTemplate>> data, boolean isChildSelectable) {
        try {
            mThemesManager = ThemesManager.getInstance();
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }
        this.context = context;
        this.data = data;
        this.isChildSelectable = isChildSelectable;
        this.keys = new ArrayList<>(data.keySet());
        // The manager gets this adapter before it is registered with TimersController, so it can
        // already reach the adapter once registered.
        updatingManager = new TimeSaverUpdatingManager(context);
        updatingManager.setAdapter(this);
        TimersController.getInstance().setTimesaverUpdatingManager(updatingManager);
        // Read once here; every child row reuses this listener.
        onChildTimerClickListener = updatingManager.getTimerClickListener();
    }

    @Override
    public Object getGroup(int groupPosition) {
        String key = keys.get(groupPosition);
        return data.get(key);
    }

    @Override
    public int getGroupCount() {
        return keys.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group and child ids are simply their positions.
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return isChildSelectable;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String key = keys.get(groupPosition);
        List<EntryTemplate> children = data.get(key);
        return children.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        TimeSaverGroupCell timeSaverGroupCell = null;

        if (convertView != null && convertView instanceof TimeSaverGroupCell) {
            timeSaverGroupCell = (TimeSaverGroupCell) convertView;
        } else {
            timeSaverGroupCell = new TimeSaverGroupCell(context, null);
        }
        TimeSaverGroupCell.ViewHolder viewHolder = (TimeSaverGroupCell.ViewHolder) timeSaverGroupCell.getTag();


        String groupName = keys.get(groupPosition);
        // An empty key is shown as "Ungrouped" rather than a blank title.
        if ("".equals(groupName))
            groupName = UNGROUPED_TEMPLATES_CAPTION;
        viewHolder.tvGroupName.setText(groupName);


        if (isExpanded) {
            viewHolder.imgState.setImageResource(R.drawable.group_arrow_up);
        } else {
            viewHolder.imgState.setImageResource(R.drawable.group_arrow_down);
        }

        return timeSaverGroupCell;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        TimeSaverChildCell timeSaverChildCell = null;

        if (convertView != null && convertView instanceof TimeSaverChildCell) {
            timeSaverChildCell = (TimeSaverChildCell) convertView;
        } else {
            timeSaverChildCell = new TimeSaverChildCell(context, null);
        }

        TimeSaverChildCell.ViewHolder viewHolder = (TimeSaverChildCell.ViewHolder) timeSaverChildCell.getTag();
        viewHolder.groupPosition = groupPosition;
        viewHolder.childPosition = childPosition;

        EntryTemplate template = (EntryTemplate) getChild(groupPosition, childPosition);

        Entry correspondingEntry = template.getCurrentEntry();

        // If the template's entry has the same id (ignoring case) as the controller's current
        // entry, the controller's instance replaces it so the row reflects the live timer.
        if (correspondingEntry != null) {
            Entry currentTimerEntry = TimersController.getInstance().getCurrentEntry();
            if (currentTimerEntry != null) {
                if (correspondingEntry.getId().equalsIgnoreCase(currentTimerEntry.getId())) {
                    template.setCurrentEntry(currentTimerEntry);
                    correspondingEntry = currentTimerEntry;
                }
            }

            EntryTimer timer = correspondingEntry.getTimer();
            viewHolder.uid = timer.getUid();

            // When the controller's current entry id equals this timer's uid, the time shown comes
            // from that entry's timer.
            if (TimersController.getInstance().getCurrentEntry() != null && TimersController.getInstance().getCurrentEntry().getId().equalsIgnoreCase(viewHolder.uid)) {
                viewHolder.chTime.setTime(TimersController.getInstance().getCurrentEntry().getTimer().getTime());
            } else {
                viewHolder.chTime.setTime(timer.getTime());
            }

            if (correspondingEntry.isTimerRun()) {
                // The running row is recorded with the manager by uid and holder, its time is
                // colored from the current theme and its chronometer started.
                updatingManager.setTimedHolderUid(timer.getUid());
                viewHolder.imgState.setImageResource(R.drawable.stop_button_timer);
                viewHolder.chTime.setTextColor(mThemesManager.getCurrentTheme().get(Color.Target.RUNNINGTIMER).intValue());
                viewHolder.chTime.start();
                updatingManager.setHolder(viewHolder);
            } else {
                // Stopped timers show in gray with the start arrow.
                viewHolder.chTime.setTextColor(android.graphics.Color.GRAY);
                viewHolder.chTime.stop();
                viewHolder.imgState.setImageResource(R.drawable.start_button_arrow);
            }

        } else {
            // No entry: time resets to 0 and uid to empty, so a recycled cell keeps nothing from
            // its former row.
            viewHolder.chTime.setTextColor(android.graphics.Color.GRAY);
            viewHolder.imgState.setImageResource(R.drawable.start_button_arrow);
            viewHolder.chTime.stop();
            viewHolder.chTime.setTime(0L);
            viewHolder.uid = "";
        }

        String caption = template.getCaption();
        // Caption, client and matter rows are each hidden when their text is null or empty.
        if (!TextUtils.isEmpty(caption)) {
            viewHolder.tvCaption.setText(caption);
            viewHolder.tvCaption.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tvCaption.setVisibility(View.GONE);
        }

        Client client = template.getClientRef();

        if (client != null && !TextUtils.isEmpty(client.getName())) {
            viewHolder.tvClient.setText(client.getName());
            viewHolder.tvClient.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tvClient.setVisibility(View.GONE);
        }

        Matter matter = template.getMatter();
        if (matter != null && !TextUtils.isEmpty(matter.getName())) {
            viewHolder.tvMatter.setText(matter.getName());
            viewHolder.tvMatter.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tvMatter.setVisibility(View.GONE);
        }

        timeSaverChildCell.setOnTimerClickListener(onChildTimerClickListener);
        // Listeners are set on every bind; the caption listener is null until
        // setOnChildCaptionClickListener is called.
        timeSaverChildCell.setOnCaptionClickListener(onChildCaptionClickListener);

        return timeSaverChildCell;
    }

    /**
     * Applies only to child rows drawn after this call.
     */
    public void setOnChildCaptionClickListener(TimeSaverView.OnChildCaptionClickListener l) {
        onChildCaptionClickListener = l;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String key = keys.get(groupPosition);
        List<EntryTemplate> children = data.get(key);
        return children.size();
    }

    /**
     * A SQLException on one template is logged and the loop continues, leaving that template's
     * current entry unchanged; the list then redraws with every reloaded template.
     */
    public void refreshTemplates() {
        for (List<EntryTemplate> group : data.values()) {
            for (EntryTemplate template : group) {
                try {
                    DatabaseHelper.getHelper().getEntryTemplateDAO().refresh(template);
                    template.setCurrentEntry(null);
                } catch (SQLException e) {
                    Logger.getLogger().error(TAG, e);
                }
            }
        }

        notifyDataSetChanged();
    }
}
