/*
 * Shows a list of narratives as either code-list rows with checkboxes or detail rows, and in
 * detail or mobile mode adds one final Button row wired to the click listener passed in. The full
 * list stays in listNarrative, while listSearch holds the rows actually shown: getCount, getItem
 * and both cell builders read listSearch, and NarraFilter replaces it. Checkbox changes arrive
 * through onCheckedChanged and are kept as row positions in selectedItems, and the registered
 * OnCheckedChangeListener is told whether any row is still selected.
 */
package com.pelvalix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;

import com.pelvalix.app.R;
import com.pelvalix.entities.Narrative;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.view.NarrativeCell;
import com.pelvalix.view.NarrativeCodeListCell;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NarrativeAdapter extends ArrayAdapter<Narrative> implements NarrativeCodeListCell.OnCheckedChangeListener {

    private View.OnClickListener listener;
    /**
     * Same list reference handed to ArrayAdapter; getPositionByPid and NarraFilter always search
     * this full list, never the filtered one.
     */
    private List<Narrative> listNarrative;
    /**
     * Rows currently displayed; starts as a copy of every narrative so filtering never alters
     * listNarrative.
     */
    private List<Narrative> listSearch;
    private List<String> listCheckPosition;

    /**
     * Positions within listSearch of checked rows; stays null until the first checkbox change.
     */
    private ArrayList<Integer> selectedItems = null;

    private OnCheckedChangeListener checkedListener = null;
    private NarrativeCellType narrativeCellType;

    private NarraFilter filter;

    /**
     * When true, the extra button row is added even in code-list mode.
     */
    private boolean isMobile = false;

    public NarrativeAdapter(Context context, List<Narrative> narratives, NarrativeCellType narrativeCellType, View.OnClickListener listener, boolean isMobile) {
        super(context, 0, narratives);
        this.listNarrative = narratives;
        this.listSearch = new ArrayList<>(listNarrative);
        this.narrativeCellType = narrativeCellType;
        this.listener = listener;
        this.isMobile = isMobile;
    }

    /**
     * Interned strings compare by content here, so a pid equal in text matches; the index is into
     * listNarrative, so after filtering it can differ from the displayed row, and -1 means no
     * match.
     */
    public int getPositionByPid(String pid) {
        int i = 0;
        for (Narrative narra : listNarrative) {
            if (narra.getPrimaryId().intern() == pid.intern()) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public boolean hasSelections() {
        return !(selectedItems == null || selectedItems.size() == 0);

    }

    @Override
    public int getCount() {
        // In detail or mobile mode one row is added for the button: 5 filtered narratives give 6
        // rows, the last being the button; otherwise 5, and a null listSearch gives 1 or 0.
        return narrativeCellType == NarrativeCellType.NARRATIVE_DETAIL || isMobile ? listSearch != null ? listSearch.size() + 1 : 1 : listSearch != null ? listSearch.size() : 0;
    }

    @Override
    public Narrative getItem(int position) {
        // Position must be below listSearch.size(); the extra button row has no Narrative behind
        // it.
        return listSearch.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View narrativeCell;
        // In detail or mobile mode the last row is the "online" button
        if ((narrativeCellType != NarrativeCellType.NARRATIVE_DETAIL && !isMobile) || position != getCount() - 1) {
            // A recycled view from the button row cannot be reused as a cell, so it is dropped and
            // a fresh cell is built.
            if (convertView instanceof Button) {
                convertView = null;
            }
            switch (narrativeCellType) {
                case NARRATIVE_CODE_LIST:
                    narrativeCell = getNarrativeCodeListCell(convertView, position);
                    break;
                case NARRATIVE_DETAIL:
                    narrativeCell = getNarrativeCell(convertView, position);
                    break;
                default:
                    narrativeCell = convertView;
                    break;
            }
        } else {
            // The button is created anew for every call, with its caption looked up through
            // TranslationsManager.
            Button newBtn = new Button(getContext());
            newBtn.setText(TranslationsManager.getInstance().getTString(TranslationCaptions.BTN_ONLINE_CAPTION));
            newBtn.setOnClickListener(listener);
            newBtn.setBackgroundResource(R.drawable.selector_button);
            narrativeCell = newBtn;
        }

        return narrativeCell;
    }

    private boolean isEnabledEdit(Narrative narrative) {
        // The checkbox is editable only when the narrative's list name equals, ignoring case, the
        // timekeeper (if the server setting isTkNarrCodes) or else the operator; a null list name
        // gives false.
        return ServerSettingsManager.isTkNarrCodes() ? PreferenceMapper.getTimekeeper(getContext()).equalsIgnoreCase(narrative.getList()) && narrative.getList() != null : PreferenceMapper.getOperator(getContext()).equalsIgnoreCase(narrative.getList()) && narrative.getList() != null;
    }

    private NarrativeCodeListCell getNarrativeCodeListCell(View convertView, int position) {
        NarrativeCodeListCell narrativeCodeListCell = null;
        NarrativeCodeListCell.ViewHolder viewHolder = null;
        if (convertView == null) {
            // A non-null recycled view is cast directly, since only code-list cells or Buttons
            // (nulled in getView) reach this path.
            narrativeCodeListCell = new NarrativeCodeListCell(getContext(), null);
        } else
            narrativeCodeListCell = (NarrativeCodeListCell) convertView;


        // The listener is detached while the row is filled and reattached at the end, so check
        // states set here do not reach onCheckedChanged and alter selectedItems.
        narrativeCodeListCell.setOnCheckedChangeListener(null);
        viewHolder = (NarrativeCodeListCell.ViewHolder) narrativeCodeListCell.getTag();

        Narrative narrative = listSearch.get(position);
        viewHolder.cbSelect.setEnabled(isEnabledEdit(narrative));
        viewHolder.position = position;

        if (narrative.getId() != null) {
            // With a null id the caption keeps whatever a recycled cell last showed.
            viewHolder.tvCaption.setText(narrative.getId());
        }

        if (narrative.getNote() != null) {
            // Break tags in any case become newlines, so "a<BR>b" shows on two lines.
            viewHolder.tvDetail.setText(narrative.getNote().replaceAll("(?i)<br>", "\n"));
        } else {
            viewHolder.tvDetail.setText("");
        }
        viewHolder.narrativeId = narrative.getId();
        // Checked state comes from selectedItems, not from the recycled view.
        if (selectedItems != null && selectedItems.contains(position))
            viewHolder.cbSelect.setChecked(true);
        else
            viewHolder.cbSelect.setChecked(false);
        narrativeCodeListCell.setOnCheckedChangeListener(NarrativeAdapter.this);
        return narrativeCodeListCell;
    }

    private NarrativeCell getNarrativeCell(View convertView, int position) {
        NarrativeCell narrativeCell = null;
        NarrativeCell.ViewHolder viewHolder = null;
        if (convertView == null) {
            narrativeCell = new NarrativeCell(getContext(), null);
        } else if (convertView instanceof NarrativeCell)
            narrativeCell = (NarrativeCell) convertView;
        else
            narrativeCell = new NarrativeCell(getContext(), null);


        viewHolder = (NarrativeCell.ViewHolder) narrativeCell.getTag();

        Narrative narrative = listSearch.get(position);

        if (narrative.getId() != null) {
            viewHolder.tvCaption.setText(narrative.getId());
        }

        if (narrative.getNote() != null) {
            viewHolder.tvDetail.setText(narrative.getNote().replaceAll("(?i)<br>", "\n"));
        } else {
            viewHolder.tvDetail.setText("");
        }
        viewHolder.narrativeId = narrative.getId();
        return narrativeCell;
    }


    public List<String> getListNarrative() {
        return listCheckPosition;
    }


    /**
     * A single NarraFilter is created on first request and reused.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) filter = new NarraFilter();
        return filter;
    }

    public void setEditMode(boolean isAdding) {
        this.listCheckPosition = null;
    }


    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedListener = listener;
    }

    @Override
    public void onCheckedChanged(int numberPosition, boolean isOk) {
        addSelected(numberPosition, isOk);
    }

    /**
     * Returns the positions list itself, not a copy, or null before any checkbox change.
     */
    public ArrayList<Integer> getSelectedItemsId() {
        return selectedItems;
    }

    /**
     * Clears positions without notifying checkedListener or refreshing rows.
     */
    public void unselectAll() {
        if (selectedItems != null)
            selectedItems.clear();
    }

    /**
     * Because the argument is an Integer, remove(Object) deletes by value: removing 3 from [5, 3]
     * leaves [5]. Duplicates are never added, and the listener gets true while at least one
     * position remains.
     */
    private void addSelected(Integer positionElement, boolean isAdd) {
        if (selectedItems == null)
            selectedItems = new ArrayList<>();
        if (isAdd) {
            if (!selectedItems.contains(positionElement)) selectedItems.add(positionElement);
        } else if (selectedItems.contains(positionElement)) selectedItems.remove(positionElement);
        if (checkedListener != null) {
            if (selectedItems.size() > 0)
                checkedListener.OnChange(true);
            else
                checkedListener.OnChange(false);
        }
    }

    public interface OnCheckedChangeListener {
        void OnChange(boolean isItemSelected);
    }

    public enum NarrativeCellType {
        NARRATIVE_DETAIL, NARRATIVE_CODE_LIST
    }

    private class NarraFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence s) {
            FilterResults results = new FilterResults();
            List<Narrative> allList = new ArrayList<>(listNarrative);

            if (s != null) {
                String str = s.toString().toLowerCase(Locale.US);
                List<Narrative> listBuf = new ArrayList<>();
                if (str != null && str.length() != 0) {
                    for (Narrative narra : allList) {
                        if (narra.getId().toLowerCase(Locale.US).contains(str)
                                || (narra.getNote() != null && narra.getNote().toLowerCase(Locale.US).contains(str)))
                            listBuf.add(narra);
                    }
                    results.count = listBuf.size();
                    results.values = listBuf;
                } else {
                    results.count = allList.size();
                    results.values = allList;
                }

            } else {
                results.count = allList.size();
                results.values = allList;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence s, FilterResults filterResults) {
            listSearch = (List<Narrative>) filterResults.values;
            // Selections are stored by row position, which no longer matches after the list changes.
            if (selectedItems != null && !selectedItems.isEmpty()) {
                selectedItems.clear();
                // The listener learns that nothing is selected any longer.
                if (checkedListener != null) checkedListener.OnChange(false);
            }
            notifyDataSetChanged();
        }
    }
}
