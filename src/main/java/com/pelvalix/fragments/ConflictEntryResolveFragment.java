/*
 * Shows a locally edited time entry beside the server copy it conflicts with, and lets the user
 * keep one of them. setAdapter loads both entries from the database, using the id stored under
 * F_SELECT_ENTRY_ITEM. It then fills the list through EntryConflictAdapter and sets which buttons
 * are enabled. Tapping a row opens a ConflictDetailDialog with the local and server values of that
 * field. The two buttons write the chosen version back through the DAOs, refresh or close the
 * screen, and finish the activity once no conflicted entries remain. The entries and the open
 * detail dialog are kept in fields, so that later translation changes can retitle that dialog.
 */
package com.pelvalix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalix.adapters.EntryConflictAdapter;
import com.pelvalix.analytics.Analytics;
import com.pelvalix.app.R;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.Matter;
import com.pelvalix.entities.UserFieldValue;
import com.pelvalix.entities.UserFieldValueCollection;
import com.pelvalix.utils.AccountManager;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.UserFieldValuesProcessor;
import com.pelvalix.view.ConflictDetailDialog;
import com.pelvalix.webservice.EntryIntervalParser;
import com.pelvalix.webservice.ServiceException;
import com.pelvalix.webservice.ServiceManager;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.Toast;

public class ConflictEntryResolveFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Tag used for every log line written by this fragment.
     */
    public static final String TAG = "ConflictEntryResolveFragment";
    /**
     * Bundle flag read by refreshEntryList; when it is set, resolving a conflict finishes the
     * activity instead of refreshing the master list.
     */
    public static final String F_CLOSE_CONFLICT_RESOLVER = "finish_resolver";
    /**
     * Bundle key for the id of the local entry to resolve; newInstance writes it and setAdapter
     * reads it.
     */
    public static final String F_SELECT_ENTRY_ITEM = "select_conflict_item";

    /**
     * List of compared entry fields; its rows are routed to the show methods by the item click
     * listener.
     */
    private ListView lvEntriesList = null;
    private EntryConflictAdapter adapter = null;
    /**
     * Most recent detail dialog built by one of the show methods; updateTranslation retitles it
     * when the language changes.
     */
    private ConflictDetailDialog conflictDetaleDialog = null;
    private TextView tvConflictCaption;
    private TextView tvConflictCaptionConst;

    /**
     * Local entry loaded by setAdapter; it stays null until a load succeeds, which is why both
     * save methods check it first.
     */
    private Entry localEntry;
    /**
     * Conflicting server copy, found through the local entry's id; it is null when no conflicted
     * partner exists.
     */
    private Entry serverEntry;
    private Button btnLocalData;
    private Button btnServerData;

    /**
     * Records which entry field the current detail dialog shows, so updateTranslation can choose
     * the matching caption.
     */
    private ConflictDialogType conflictDialogType = ConflictDialogType.NONE;

    /**
     * Tags the entry field shown in the detail dialog; NONE means no field dialog has been opened
     * yet.
     */
    private enum ConflictDialogType {
        NONE,
        MATTER,
        CLIENT,
        WORK_DATE,
        INTERVALS,
        TIMEKEEPER,
        OPERATOR,
        HOURS,
        NARRATIVE,
        STATUS
    }

    /**
     * Maps list rows to field dialogs: rows below 16 are fixed entry fields, and rows from 16
     * onward are user fields followed by the narrative as the last row.
     */
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
            // Below 16 only rows 1, 2, 4, 5 and 7 open a dialog; any other fixed row is ignored.
            if (position < 16) {
                switch (position) {
                case 1:
                    showClient();
                    break;
                case 2:
                    showMatter();
                    break;
                case 4:
                    showInterval();
                    break;
                case 5:
                    showTeemekeper();
                    break;
                case 7:
                    showStatus();
                    break;
                }
            } else {
                // Example: with 20 rows, rows 16 to 18 open user-field dialogs and row 19 opens
                // the narrative. The adapter here is the clicked AdapterView, so getCount is the
                // row count of the list.
                if (position == adapter.getCount() - 1) {
                    showNarrative();
                } else {
                    showUserFiels(position);
                }
            }
        }
    };

    /**
     * Inflates the layout and binds its controls. With no container it returns null, and it then
     * skips loading data and registering for translation changes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.entry_conflict_detail, container, false);
        initControls(view);

        if (container == null) {
            view = null;
        } else {
            setAdapter();

            // Registration is undone in onDestroyView, so the manager holds no listener after the
            // view is gone.
            TranslationsManager.getInstance().addOnTranslationsChangedListener(this);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        TranslationsManager.getInstance().removeOnTranslationsChangedListener(this);

        super.onDestroyView();
    }

    /**
     * Reapplies every caption set in initControls, then refreshes the list rows and the open
     * detail dialog in the new language.
     */
    @Override
    public void updateTranslation() {
        super.updateTranslation();

        btnLocalData.setText(TranslationsManager.getInstance().getTString(
                TranslationCaptions.BTN_USE_CONFLICT_LOCAL_ENTRY_CAPTION));
        btnServerData.setText(TranslationsManager.getInstance().getTString(
                TranslationCaptions.BTN_USE_CONFLICT_SERVER_ENTRY_CAPTION));

        // Tablets label two columns, server and local; phones show one header and blank out the
        // second caption.
        if (UIUtils.isTablet(getActivity())) {
            tvConflictCaptionConst.setText(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.CONFLICT_SERVER_CAPTION));
            tvConflictCaption.setText(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.CONFLICT_LOCAL_CAPTION));
        } else {
            tvConflictCaptionConst.setText(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.CONFLICT_DETAIL_HEADER_CAPTION));
            tvConflictCaption.setText("");
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Only the dialog from the last show method is retitled; showUserFiels does not store its
        // dialog or set the type, so a user-field dialog keeps its title.
        if (conflictDetaleDialog != null) {
            conflictDetaleDialog.updateTranslation();

            String conflictDetaleDialogTitle = null;

            switch (conflictDialogType) {
            case CLIENT:
                conflictDetaleDialogTitle = TranslationsManager.getInstance().getTString(
                        TranslationCaptions.ENTRY_CLIENT_CAPTION);
                break;
            case HOURS:
                conflictDetaleDialogTitle = TranslationsManager.getInstance().getTString(
                        TranslationCaptions.CONFLICT_ENTRY_HOURS_CAPTION);
                break;
            case INTERVALS:
                conflictDetaleDialogTitle = TranslationsManager.getInstance().getTString(
                        TranslationCaptions.CONFLICT_ENTRY_INTERVALS_CAPTION);
                break;
            case MATTER:
                conflictDetaleDialogTitle = TranslationsManager.getInstance().getTString(
                        TranslationCaptions.ENTRY_MATTER_CAPTION);
                break;
            case NARRATIVE:
                conflictDetaleDialogTitle = TranslationsManager.getInstance().getTString(
                        TranslationCaptions.ENTRY_NARATIVE_CAPTION);
                break;
            case TIMEKEEPER:
                conflictDetaleDialogTitle = TranslationsManager.getInstance().getTString(
                        TranslationCaptions.CONFLICT_ENTRY_TIMEKEEPER_CAPTION);
                break;
            case WORK_DATE:
                conflictDetaleDialogTitle = TranslationsManager.getInstance().getTString(
                        TranslationCaptions.CONFLICT_ENTRY_WORK_DATE_CAPTION);
                break;
            case STATUS:
                conflictDetaleDialogTitle = TranslationsManager.getInstance().getTString(
                        TranslationCaptions.CONFLICT_ENTRY_STATUS_CAPTION);
                break;
            case NONE:
            default:
                break;
            }

            // A NONE type leaves the title null, so the dialog's current title is kept.
            if (conflictDetaleDialogTitle != null) {
                conflictDetaleDialog.setTitle(conflictDetaleDialogTitle);
            }
        }
    }

    /**
     * Reloads both entries and rebuilds the adapter before the base refresh runs.
     */
    @Override
    public void refresh(boolean refreshUIOnly) {
        setAdapter();
        super.refresh(refreshUIOnly);
    }

    /**
     * Finds the views, sets their first captions and attaches the listeners; it runs before
     * setAdapter, which needs lvEntriesList.
     */
    private void initControls(View view) {
        tvConflictCaptionConst = (TextView) view.findViewById(R.id.tvConflictCaptionConst);
        tvConflictCaption = (TextView) view.findViewById(R.id.tvConflictCaption);

        if (UIUtils.isTablet(getActivity())) {
            tvConflictCaptionConst.setText(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.CONFLICT_SERVER_CAPTION));
            tvConflictCaption.setText(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.CONFLICT_LOCAL_CAPTION));
        } else {
            tvConflictCaptionConst.setText(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.CONFLICT_DETAIL_HEADER_CAPTION));
            tvConflictCaption.setText("");
        }

        lvEntriesList = (ListView) view.findViewById(R.id.lvEntryConflictResolver);
        lvEntriesList.setOnItemClickListener(listener);

        btnLocalData = (Button) view.findViewById(R.id.btnUseLocal);
        btnLocalData.setText(TranslationsManager.getInstance().getTString(
                TranslationCaptions.BTN_USE_CONFLICT_LOCAL_ENTRY_CAPTION));
        btnLocalData.setOnClickListener(this);

        btnServerData = (Button) view.findViewById(R.id.btnUseServer);
        btnServerData.setText(TranslationsManager.getInstance().getTString(
                TranslationCaptions.BTN_USE_CONFLICT_SERVER_ENTRY_CAPTION));
        btnServerData.setOnClickListener(this);
    }

    /**
     * Creates the fragment with the given index stored in its arguments under F_SELECT_ENTRY_ITEM.
     */
    public static ConflictEntryResolveFragment newInstance(int index) {
        ConflictEntryResolveFragment f = new ConflictEntryResolveFragment();
        Bundle args = new Bundle();
        args.putInt(ConflictEntryResolveFragment.F_SELECT_ENTRY_ITEM, index);
        f.setArguments(args);
        return f;
    }

    /**
     * Collects the user-field values of an entry through UserFieldValuesProcessor, passing null as
     * the second argument; used for both entries in setAdapter.
     */
    private List<UserFieldValue> getEntryUFValues(Entry entry) {
        List<UserFieldValue> listEntryValues = new UserFieldValuesProcessor().getEntryListsWithCodes(entry, null);

        return listEntryValues;
    }

    /**
     * Builds the matter dialog. When both entries have a matter, the ids are compared ignoring
     * case: if they differ, both names are shown and flagged; if they match, only the local name
     * is shown, unflagged.
     */
    private void showMatter() {
        conflictDialogType = ConflictDialogType.MATTER;
        conflictDetaleDialog = null;

        Matter localMatter = localEntry.getMatter();
        Matter serverMatter = serverEntry.getMatter();

        if (localMatter != null && serverMatter != null) {
            if (!localMatter.getId().equalsIgnoreCase(serverMatter.getId())) {
                conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                        .getTString(TranslationCaptions.ENTRY_MATTER_CAPTION), localMatter.getName(),
                        serverMatter.getName(), true);
            } else {
                conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                        .getTString(TranslationCaptions.ENTRY_MATTER_CAPTION), localMatter.getName(), null, false);
            }
        } else {
            // Only one of the two matters can be non-null here, so at most one of these branches
            // runs. If both are null, no dialog is shown.
            if (localMatter != null) {
                conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                        .getTString(TranslationCaptions.ENTRY_MATTER_CAPTION), localMatter.getName(), null, false);
            }

            if (serverMatter != null) {
                conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                        .getTString(TranslationCaptions.ENTRY_MATTER_CAPTION), null, serverMatter.getName(), false);
            }
        }

        if (conflictDetaleDialog != null) {
            BaseDialogFragment bdf = new BaseDialogFragment(conflictDetaleDialog);
            bdf.show(getFragmentManager(), null);
        }
    }

    /**
     * Same comparison as showMatter, applied to the client references. Here, when only one side
     * has a client, that name is passed with the last argument true.
     */
    private void showClient() {
        conflictDialogType = ConflictDialogType.CLIENT;
        conflictDetaleDialog = null;

        Client localClient = localEntry.getClientRef();
        Client serverClient = serverEntry.getClientRef();

        if (localClient != null && serverClient != null) {
            if (!localClient.getId().equalsIgnoreCase(serverClient.getId())) {
                conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                        .getTString(TranslationCaptions.ENTRY_CLIENT_CAPTION), localClient.getName(),
                        serverClient.getName(), true);
            } else {
                conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                        .getTString(TranslationCaptions.ENTRY_CLIENT_CAPTION), localClient.getName(), null, false);
            }
        } else {
            if (localClient != null) {
                conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                        .getTString(TranslationCaptions.ENTRY_CLIENT_CAPTION), localClient.getName(), null, true);
            }

            if (serverClient != null) {
                conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                        .getTString(TranslationCaptions.ENTRY_CLIENT_CAPTION), null, serverClient.getName(), true);
            }
        }

        if (conflictDetaleDialog != null) {
            BaseDialogFragment bdf = new BaseDialogFragment(conflictDetaleDialog);
            bdf.show(getFragmentManager(), null);
        }
    }

    /**
     * Formats both work dates as year, month and day in the server's default time zone, so the
     * shown day matches the server's calendar.
     */
    private void showWorkDate() {
        conflictDialogType = ConflictDialogType.WORK_DATE;
        conflictDetaleDialog = null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd");
        sdf.setTimeZone(ServerSettingsManager.getDefaultTimeZone());

        if (localEntry.getWorkdate() != null && serverEntry.getWorkdate() != null) {
            // Compares the full Date values; two dates that differ only by time of day still count
            // as different, even though they format to the same text.
            if (localEntry.getWorkdate().compareTo(serverEntry.getWorkdate()) != 0) {

                conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                        .getTString(TranslationCaptions.CONFLICT_ENTRY_WORK_DATE_CAPTION), sdf.format(localEntry
                        .getWorkdate()), sdf.format(serverEntry.getWorkdate()), true);
            } else {
                conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                        .getTString(TranslationCaptions.CONFLICT_ENTRY_WORK_DATE_CAPTION), sdf.format(localEntry
                        .getWorkdate()), null, false);
            }
        } else {
            // At most one work date is non-null in this branch. If neither has one, no dialog
            // opens.
            if (localEntry.getWorkdate() != null) {
                conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                        .getTString(TranslationCaptions.CONFLICT_ENTRY_WORK_DATE_CAPTION), sdf.format(localEntry
                        .getWorkdate()), null, true);
            }

            if (serverEntry.getWorkdate() != null) {
                conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                        .getTString(TranslationCaptions.CONFLICT_ENTRY_WORK_DATE_CAPTION), null, sdf.format(serverEntry
                        .getWorkdate()), true);
            }
        }

        if (conflictDetaleDialog != null) {
            BaseDialogFragment bdf = new BaseDialogFragment(conflictDetaleDialog);
            bdf.show(getFragmentManager(), null);
        }
    }

    /**
     * Compares the intervals of both entries as the readable text from EntryIntervalParser, so two
     * interval sets that render to the same text count as equal.
     */
    private void showInterval() {
        conflictDialogType = ConflictDialogType.INTERVALS;
        conflictDetaleDialog = null;

        EntryIntervalParser localparser = new EntryIntervalParser(localEntry);
        EntryIntervalParser serverparser = new EntryIntervalParser(serverEntry);

        String localInterval = localparser.intervalsToHumanString();
        String serverInterval = serverparser.intervalsToHumanString();

        // Interning makes the identity test against the literal act as an emptiness check; an
        // empty text counts as having no intervals.
        if (localInterval.intern() != "" && serverInterval.intern() != "") {
            // Equal texts, ignoring case, show only the local value without the conflict flag.
            if (!localInterval.equalsIgnoreCase(serverInterval)) {
                conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                        .getTString(TranslationCaptions.CONFLICT_ENTRY_INTERVALS_CAPTION), localInterval,
                        serverInterval, true);
            } else {
                conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                        .getTString(TranslationCaptions.CONFLICT_ENTRY_INTERVALS_CAPTION), localInterval, null, false);
            }
        } else {
            // At most one side has text here; when both are empty, no dialog is created.
            if (localInterval.intern() != "") {
                conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                        .getTString(TranslationCaptions.CONFLICT_ENTRY_INTERVALS_CAPTION), localInterval, null, true);
            }
            if (serverInterval.intern() != "") {
                conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                        .getTString(TranslationCaptions.CONFLICT_ENTRY_INTERVALS_CAPTION), null, serverInterval, true);
            }
        }

        if (conflictDetaleDialog != null) {
            BaseDialogFragment bdf = new BaseDialogFragment(conflictDetaleDialog);
            bdf.show(getFragmentManager(), null);
        }
    }

    /**
     * Compares timekeepers by id, ignoring case, and shows their names. A missing timekeeper on
     * one side shows the other side's name, flagged.
     */
    private void showTeemekeper() {
        conflictDialogType = ConflictDialogType.TIMEKEEPER;
        conflictDetaleDialog = null;

        if (localEntry.getTimekeeper() != null && serverEntry.getTimekeeper() != null) {
            if (!localEntry.getTimekeeper().getId().equalsIgnoreCase(serverEntry.getTimekeeper().getId())) {
                conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                        .getTString(TranslationCaptions.CONFLICT_ENTRY_TIMEKEEPER_CAPTION),
                        localEntry.getTimekeeper().getName(), serverEntry.getTimekeeper().getName(), true);
            } else {
                conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                        .getTString(TranslationCaptions.CONFLICT_ENTRY_TIMEKEEPER_CAPTION),
                        localEntry.getTimekeeper().getName(), null, false);
            }
        } else {
            if (localEntry.getTimekeeper() != null) {
                conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                        .getTString(TranslationCaptions.CONFLICT_ENTRY_TIMEKEEPER_CAPTION),
                        localEntry.getTimekeeper().getName(), null, true);
            }

            if (serverEntry.getTimekeeper() != null) {
                conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                        .getTString(TranslationCaptions.CONFLICT_ENTRY_TIMEKEEPER_CAPTION), null, serverEntry
                        .getTimekeeper().getName(), true);
            }
        }

        if (conflictDetaleDialog != null) {
            BaseDialogFragment bdf = new BaseDialogFragment(conflictDetaleDialog);
            bdf.show(getFragmentManager(), null);
        }
    }

    /**
     * Shows the entry amounts as plain numbers from Long.toString. Equal amounts show only the
     * local value; otherwise both values are shown and flagged.
     */
    private void showHours() {
        conflictDialogType = ConflictDialogType.HOURS;

        if (localEntry.getAmount() == serverEntry.getAmount()) {
            conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance().getTString(
                    TranslationCaptions.CONFLICT_ENTRY_HOURS_CAPTION), Long.toString(localEntry.getAmount()), null,
                    false);
        } else {
            conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance().getTString(
                    TranslationCaptions.CONFLICT_ENTRY_HOURS_CAPTION), Long.toString(localEntry.getAmount()), Long
                    .toString(serverEntry.getAmount()), true);
        }

        if (conflictDetaleDialog != null) {
            BaseDialogFragment bdf = new BaseDialogFragment(conflictDetaleDialog);
            bdf.show(getFragmentManager(), null);
        }
    }

    /**
     * Treats a null narrative as empty. Case-insensitive text differences show both texts,
     * flagged; equal non-empty texts show the local text alone; two empty narratives open no
     * dialog.
     */
    private void showNarrative() {
        conflictDialogType = ConflictDialogType.NARRATIVE;
        conflictDetaleDialog = null;

        String localNarrative = localEntry.getNarrative();
        String serverNarrative = serverEntry.getNarrative();

        if (localNarrative == null) {
            localNarrative = "";
        }

        if (serverNarrative == null) {
            serverNarrative = "";
        }

        if (!serverNarrative.equalsIgnoreCase(localNarrative)) {
            conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                    .getTString(TranslationCaptions.ENTRY_NARATIVE_CAPTION), localNarrative, serverNarrative, true);
        } else if (localNarrative.intern() != "") {
            conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                    .getTString(TranslationCaptions.ENTRY_NARATIVE_CAPTION), localNarrative, null, false);
        }

        if (conflictDetaleDialog != null) {
            BaseDialogFragment bdf = new BaseDialogFragment(conflictDetaleDialog);
            bdf.show(getFragmentManager(), null);
        }
    }

    /**
     * Always opens a dialog, even when both statuses are empty; a null status is shown as an empty
     * string.
     */
    private void showStatus() {
        conflictDialogType = ConflictDialogType.STATUS;

        String localStatus = localEntry.getStatus();
        if (localStatus == null) {
            localStatus = "";
        }

        String serverStatus = serverEntry.getStatus();
        if (serverStatus == null) {
            serverStatus = "";
        }

        // Differences in letter case alone do not count as a conflict.
        if (!serverStatus.equalsIgnoreCase(localStatus)) {
            conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                    .getTString(TranslationCaptions.CONFLICT_ENTRY_STATUS_CAPTION), localStatus, serverStatus, true);
        } else {
            conflictDetaleDialog = new ConflictDetailDialog(getActivity(), TranslationsManager.getInstance()
                    .getTString(TranslationCaptions.CONFLICT_ENTRY_STATUS_CAPTION), localStatus, null, false);
        }

        BaseDialogFragment bdf = new BaseDialogFragment(conflictDetaleDialog);
        bdf.show(getFragmentManager(), null);
    }

    /**
     * Takes the caption, both values and the conflict flag for a user-field row from the adapter.
     * The dialog is local to this method, so conflictDetaleDialog and conflictDialogType stay as
     * they were.
     */
    private void showUserFiels(int position) {
        EntryConflictAdapter.ConflictUserFieldValue data = adapter.getUserField(position);

        ConflictDetailDialog dialog = new ConflictDetailDialog(getActivity(), data.getCaption(), data.getLocalValue(),
                data.getServerValue(), data.isConflict());
        BaseDialogFragment bdf = new BaseDialogFragment(dialog);
        bdf.show(getFragmentManager(), null);

    }

    /**
     * Decides whether the local version may be kept. Both buttons are re-enabled first, so an
     * earlier call leaves no button disabled. Keeping the server version is always allowed.
     */
    private void checkNoReleased() {
        btnServerData.setEnabled(true);
        btnLocalData.setEnabled(true);
        // When any of the three server restrictions is active, a released or converted server
        // entry blocks the local choice. Example: with isNoUnrelease true and a released server
        // entry, btnLocalData is disabled.
        if (ServerSettingsManager.isNoDeleteReleased() || ServerSettingsManager.isNoDeleteConverted()
                || ServerSettingsManager.isNoUnrelease()) {
            if (serverEntry.isReleased() || serverEntry.isConverted()) {
                btnLocalData.setEnabled(false);
            }
        } else {
            // With no restriction active, only a converted server entry blocks the local choice.
            if (serverEntry.isConverted()) {
                btnLocalData.setEnabled(false);
            }
        }
    }

    /**
     * Keeps the local version: the entry is re-read from the database, the conflict marks are
     * cleared, the server copy is removed, and a sync is started to upload the result.
     */
    private void saveLocalEntry() {
        if (serverEntry == null) {
            Logger.getLogger().error(TAG, "Server entry is Null");
            return;
        }
        if (localEntry == null) {
            Logger.getLogger().error(TAG, "Local entry is Null");
            return;
        }

        try {
            // Reloads the stored row into the object, so the version saved is the one in the
            // database; if this fails, the in-memory object is used as it stands.
            DatabaseHelper.getHelper().getEntryDAO().refresh(localEntry);
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }

        // The saved entry takes the larger of the two autoRef values. Example: local 5 and server
        // 8 gives 8; local 9 and server 8 keeps 9.
        if (localEntry.getAutoRef() < serverEntry.getAutoRef()) {
            localEntry.setAutoRef(serverEntry.getAutoRef());
        }

        localEntry.setConflicted(false);
        // Marks the entry as unsynchronized, so the synchronization below treats it as a change to
        // send.
        localEntry.setSynchronized(false);
        localEntry.setConflictedId(null);
        List<Entry> list = new ArrayList<Entry>();
        list.add(localEntry);

        try {
            // The update and the two deletes share one try block; if the update throws, the server
            // copy and its user-field collection stay in the database.
            DatabaseHelper.getHelper().getEntryDAO().update(localEntry);
            DatabaseHelper.getHelper().getEntryDAO().delete(serverEntry);
            DatabaseHelper.getHelper().getUserFieldValueCollectionDAO()
                    .delete(serverEntry.getUserFieldValuesCollection());
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }

        // Server errors raised during synchronization are passed to AccountManager to handle.
        ServiceManager.synchronizeEntriesAndTemplates(getActivity(), null, new ServiceException.OnServiceException() {
            @Override
            public void onException(ServiceException ex) {
                AccountManager.getManager().processServerEvent(ex);
            }
        }, true);

        Analytics.trackSettingsMore("Conflicts Resolved", null);

        // The list is refreshed first, then the activity is finished if no conflicts remain.
        refreshEntryList();
        closeActivityIfEmptyList();
    }

    /**
     * Keeps the server version: the server entry replaces the local row under the local id and
     * takes over the server's intervals and user-field collections.
     */
    private void saveServerEntry() {
        if (serverEntry == null) {
            Logger.getLogger().error(TAG, "Server entry is Null");
            return;
        }
        if (localEntry == null) {
            Logger.getLogger().error(TAG, "Local entry is Null");
            return;
        }

        // The kept entry takes the larger autoRef, as in saveLocalEntry.
        if (localEntry.getAutoRef() > serverEntry.getAutoRef()) {
            serverEntry.setAutoRef(localEntry.getAutoRef());
        }

        serverEntry.setConflicted(false);
        try {
            // Order matters. Local intervals are dropped first, then the server copy's intervals
            // are moved to the local id, and its own row is removed, before the server entry takes
            // that id. The local row is deleted before the server entry is created under the same
            // id. If any step throws, the remaining steps are skipped and the error is only logged.
            DatabaseHelper.getHelper().getIntervalsDAO().deleteIntervals(localEntry);
            DatabaseHelper.getHelper().getIntervalsDAO().updateEntryId(serverEntry.getId(), localEntry.getId());
            DatabaseHelper.getHelper().getEntryDAO().delete(serverEntry);
            serverEntry.setId(localEntry.getId());
            serverEntry.setConflictedId(null);
            DatabaseHelper.getHelper().getUserFieldValueCollectionDAO().deleteUserFiledValueCollection(localEntry);
            DatabaseHelper.getHelper().getEntryDAO().delete(localEntry);

            DatabaseHelper.getHelper().getEntryDAO().create(serverEntry);
            // Each collection is re-pointed at the entry, which now carries the local id, and
            // saved, so the collections stay attached to the recreated row.
            for (UserFieldValueCollection ufc : serverEntry.getUserFieldValuesCollection()) {
                ufc.setEntry(serverEntry);
                DatabaseHelper.getHelper().getUserFieldValueCollectionDAO().update(ufc);
            }
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }

        Analytics.trackSettingsMore("Conflicts Resolved", null);

        refreshEntryList();
        closeActivityIfEmptyList();
    }

    /**
     * Reloads from the database each user field that has a pid, in place. A failed refresh is
     * logged and the loop continues; the same list is returned.
     */
    public List<UserFieldValue> refreshListUF(List<UserFieldValue> list) {
        for (UserFieldValue ufVal : list) {
            if (ufVal != null && ufVal.getUserField() != null && ufVal.getUserField().getPid() != null) {
                try {
                    DatabaseHelper.getHelper().getUserFieldDAO().refresh(ufVal.getUserField());
                } catch (SQLException e) {
                    Logger.getLogger().error(TAG, e);
                }
            }
        }
        return list;
    }

    /**
     * Runs only while attached to an activity. It loads the local entry by the id in the bundle,
     * then finds its conflicted server entry; if either is missing, the list is cleared and an
     * error toast is shown.
     */
    private void setAdapter() {
        try {
            if (getActivity() != null) {
                localEntry = DatabaseHelper.getHelper().getEntryDAO()
                        .getDataById(getBundle().getString(F_SELECT_ENTRY_ITEM));
                if (localEntry != null) {
                    serverEntry = DatabaseHelper.getHelper().getEntryDAO().getConflictedEntry(localEntry.getId());
                }

                if (localEntry != null && serverEntry != null) {
                    List<UserFieldValue> localUFValues = getEntryUFValues(localEntry);
                    List<UserFieldValue> serverUFValues = getEntryUFValues(serverEntry);

                    adapter = new EntryConflictAdapter(getActivity(), localEntry, localUFValues, serverEntry,
                            serverUFValues);

                    lvEntriesList.setAdapter(adapter);
                    // Runs after serverEntry is set, because the button rules read its released
                    // and converted state.
                    checkNoReleased();
                } else {
                    lvEntriesList.setAdapter(null);
                    Toast.makeText(getActivity(), R.string.conflict_dialog_error_message, Toast.LENGTH_LONG).show();
                }
            }
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }
    }

    /**
     * Sets the conflict_show flag in the shared bundle to false as the fragment goes away;
     * refreshEntryList sets it to true after each resolution.
     */
    @Override
    public void onDestroy() {
        getBundle().putBoolean("conflict_show", false);

        super.onDestroy();
    }

    /**
     * After a resolution, either finishes the activity when F_CLOSE_CONFLICT_RESOLVER is set,
     * removing the flag as it does, or refreshes the fragment in the master pane if one is
     * present.
     */
    private void refreshEntryList() {
        getBundle().putBoolean("conflict_show", true);
        if (getBundle().getBoolean(F_CLOSE_CONFLICT_RESOLVER)) {
            getActivity().finish();
            getBundle().remove(F_CLOSE_CONFLICT_RESOLVER);
        } else {
            // On single-pane layouts there is no master fragment, and findFragmentById returns
            // null, which is handled below.
            BaseFragment fragment = (BaseFragment) getFragmentManager().findFragmentById(R.id.masterFragment);
            if (fragment != null) {
                fragment.refresh(false);
            }
        }
    }

    /**
     * Finishes the activity when the DAO reports no conflicted entries, whether as null or as an
     * empty list; a database error is logged and leaves the screen open.
     */
    private void closeActivityIfEmptyList() {
        try {
            List<Entry> listEntries = DatabaseHelper.getHelper().getEntryDAO().getConflictEntries();
            if (getActivity() != null) {
                if (listEntries == null) {
                    getActivity().finish();
                } else if (listEntries.size() == 0) {
                    getActivity().finish();
                }
            }
        } catch (SQLException e) {
            Logger.getLogger().error(TAG, e);
        }
    }

    /**
     * Routes the two buttons to the save method for the chosen version; any other view id is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnUseLocal:
            saveLocalEntry();
            break;
        case R.id.btnUseServer:
            saveServerEntry();
            break;
        }
    }
}
