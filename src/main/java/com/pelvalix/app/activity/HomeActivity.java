/*
 * Decides at start-up whether a registration link, a stored account or demo mode applies, then
 * drives initialization and data synchronization before showing a month calendar and an entry list
 * as two action-bar tabs. Phone layouts page between the two tabs with a view pager and open entry
 * details in separate activities. Tablet layouts swap the selected tab's fragment into a master
 * pane beside a detail pane. Navigation state travels through the shared bundle from BaseActivity
 * under string keys such as "tab_select", "select item", "entry_data" and "is_new", so a caller
 * has to write those keys before the method that reads them runs. Menu actions, retranslation of
 * open dialogs and a broadcast about negative timers are also routed through this activity.
 */
package com.pelvalix.app.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.adapters.TabsFragmentAdapter;
import com.pelvalix.analytics.Analytics;
import com.pelvalix.app.R;
import com.pelvalix.app.phone.activity.DetailEntryFragmentActivity;
import com.pelvalix.app.phone.activity.EntryConflictListFragmentActivity;
import com.pelvalix.app.phone.activity.LogsFragmentActivity;
import com.pelvalix.app.phone.activity.NarrativeEditListFragmentActivty;
import com.pelvalix.app.phone.activity.TimeSaverActivity;
import com.pelvalix.app.phone.activity.TransferFragmentActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.Matter;
import com.pelvalix.fragments.BaseDialogFragment;
import com.pelvalix.fragments.BaseFragment;
import com.pelvalix.fragments.ClientFragment;
import com.pelvalix.fragments.DetailEntryFragment;
import com.pelvalix.fragments.EntryFragmentList;
import com.pelvalix.fragments.EntryIntervalsFragment;
import com.pelvalix.fragments.MatterFragment;
import com.pelvalix.fragments.MonthFragment;
import com.pelvalix.fragments.NarrativeFragment;
import com.pelvalix.fragments.NarrativeListFragment;
import com.pelvalix.utils.AccountManager;
import com.pelvalix.utils.DataClearingManager;
import com.pelvalix.utils.FilterManager;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.StateViewPagerListener;
import com.pelvalix.utils.SyncCallBackManager;
import com.pelvalix.utils.TimerSynchronization;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.UpdateData;
import com.pelvalix.utils.Utils;
import com.pelvalix.view.BaseAlertDialog;
import com.pelvalix.view.CreateLocalMatterOrClient;
import com.pelvalix.view.CustomViewPager;
import com.pelvalix.view.ProgressDialogContentView;
import com.pelvalix.view.TimeSaverView;
import com.pelvalix.webservice.ServiceException;
import com.pelvalix.webservice.ServiceManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.holoeverywhere.widget.Toast;

/**
 * Home activity
 * 
 */
public class HomeActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        ActionBar.TabListener, StateViewPagerListener, View.OnClickListener {

    public static final String F_VIEW_DETAIL = "view_detail";
    /**
     * Holds the same text as the literal "tab_select" key that the methods below read and write in
     * the shared bundle to remember the current tab, 0 for the calendar and 1 for the entry list.
     */
    public static final String F_SELECT_TAB = "tab_select";
    public static final String F_IS_UPDATE = "is_update";
    /**
     * Action of the broadcast handled by negativeTimerReceiver; the receiver is registered for it
     * in onCreate and unregistered in onDestroy, so it only fires while this activity exists.
     */
    public static final String INTENT_NEGATIVE_TIMER = "com.pelvalix.app.activity.homeactivity/kill_type";
    static final String TAG = "HomeActivity";
    /**
     * Built only by initControlsTablet and indexed by tab position in onTabSelected, so entry 0
     * must be the month fragment and entry 1 the entry list. It stays null in the phone layout,
     * which the current-day menu action uses to tell the layouts apart.
     */
    private ArrayList<TabsFragmentAdapter.TabInfo> fragmentMasterList;
    /**
     * Each dialog field is non-null only while its dialog is live; the click and cancel listeners
     * set it back to null, and updateTranslations retranslates exactly those dialogs whose field
     * is still set.
     */
    private BaseAlertDialog initializeProgressDialog = null;
    private BaseAlertDialog timeSaverDialog = null;
    private BaseAlertDialog createTempClientDialog = null;
    private BaseAlertDialog createTempMatterDialog = null;
    private BaseAlertDialog demoDialog = null;
    private BaseAlertDialog clearAllDataDialog = null;
    private BaseAlertDialog clearEventLogsDialog = null;
    private BaseAlertDialog aboutDialog = null;
    /**
     * Assigned in onCreateOptionsMenu, so it is null until the menu has been created;
     * setRefreshActionButtonState and updateMenuTranslations check for null, and recreateMenu
     * hands it to Utils.createMenu.
     */
    private Menu menuActivity;
    /**
     * Created lazily by getTabsFragmentAdapter in the phone layout only; on a tablet it stays
     * null, which makes refreshCalendarFromEntryFragment return early and routes the current-day
     * action to the master pane.
     */
    private TabsFragmentAdapter tabsAdapter;
    /**
     * Non-null only when the inflated layout contains R.id.pager; throughout this class viewPager
     * != null is the test for the phone layout and null means the tablet master/detail layout.
     */
    private CustomViewPager viewPager;
    /**
     * True between onSaveInstanceState and the next onCreate or onResume; exposed through
     * isInstanceStateSaved so that callers can skip fragment transactions that would fail after
     * state has been saved.
     */
    private boolean isInstanceStateSaved;
    /**
     * Entry id of the last negative-timer warning shown; a broadcast carrying the same id again is
     * ignored so that one entry produces a single warning until a different id arrives.
     */
    private String negativeTimerEntryId;

    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState
     *            If the activity is being re-initialized after previously being
     *            shut down then this Bundle contains the data it most recently
     *            supplied in onSaveInstanceState(Bundle). Note: Otherwise it is
     *            null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view has to be set before initControls, because initControls looks up
        // R.id.pager in the inflated layout to choose between phone and tablet setup.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_layout);
        UIUtils.enableDisableActivities(getApplicationContext());
        UIUtils.calculateScreenSize(this);
        // Tabs and the pager are set up before any registration work, so the dialogs and callbacks
        // started by doRegistration can already rely on the action bar tabs and the adapter
        // existing.
        initControls();

        // A data URI on the launch intent is treated as a registration link. An invalid link only
        // shows a warning and doRegistration is not called at all, so no account data is parsed
        // and no update starts. A valid link, or no link, goes through doRegistration with a null
        // manual URI.
        Uri data = getIntent().getData();
        if (data != null && !AccountManager.validateRegistrationUri(data)) {
            BaseDialogFragment dialogFragment = new BaseDialogFragment(Utils.getDialogWarning(
                    TranslationsManager.getInstance().getTString(
                            TranslationCaptions.MANUALLY_REGISTRATION_INVALID_URL_CAPTION),
                    TranslationsManager.getInstance().getTString(
                            TranslationCaptions.MANUALLY_REGISTRATION_INVALID_URL_MESSAGE), this));
            // The fragment is shown without a tag, so repeated launches with bad links each add
            // their own warning dialog.
            dialogFragment.show(getSupportFragmentManager(), null);
        } else {
            doRegistration(getIntent(), null);
        }

        // Paired with unregisterReceiver in onDestroy; the receiver therefore lives exactly as
        // long as this activity instance.
        registerReceiver(negativeTimerReceiver, new IntentFilter(INTENT_NEGATIVE_TIMER));
        // Cleared here as well as in onResume, because a recreated activity starts without
        // saved-state restrictions until its next onSaveInstanceState.
        isInstanceStateSaved = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Other components check this flag through isInstanceStateSaved() to avoid fragment
        // transactions after the state is saved. It is reset in onCreate and onResume.
        isInstanceStateSaved = true;
    }

    public boolean isInstanceStateSaved() {
        return isInstanceStateSaved;
    }

    /**
     * Perform the registration of the device.
     * 
     */
    @SuppressLint("NewApi")
    private void doRegistration(Intent i, Uri u) {
        // Does nothing if the device is locked.
        if (AccountManager.getManager().isLock(this)) {
            return;
        }

        // The source of the account URI is chosen from the two arguments. Launch-intent data with
        // no manual URI means a registration link; a manual URI with an intent that has no data
        // means manual registration, as doManualRegistration passes a fresh empty Intent. If both
        // are set, or both are null, data stays null and the existing-account path below runs.
        boolean registeredByURL = false;

        Uri data = null;
        if (u == null && i.getData() != null) {
            data = i.getData();
            registeredByURL = true;
        } else if (u != null && i.getData() == null) {
            data = u;
            // by manual registration
            registeredByURL = false;
        }

        // With account data present a new registration always starts; the password requirement
        // string returned by parseAndSaveAccountData decides which registration operation is used.
        if (data != null) {
            // Save account data in app prefs.
            final String passwordReqired = AccountManager.parseAndSaveAccountData(
                    getApplicationContext(), data);
            if (registeredByURL) {
                // Removes the URL from the intent
                i.setData(null);
            }
            // Any new registration leaves demo mode before the registration itself runs, so later
            // calls to isDemo report false even if registration fails.
            PreferenceMapper.putIsDemo(this, false);
            // If the app was already initialized against an earlier account, local data is wiped
            // first by an asynchronous task; registration is then started from the completion
            // callback, after first-run has been set and initialized cleared, so update(true)
            // after a successful registration shows the initialize dialog again.
            if (PreferenceMapper.isInitialized(getApplicationContext())) {
                DataClearingManager.ClearingAllDataTask clearingTask = new DataClearingManager.ClearingAllDataTask(this,
                        new DataClearingManager.OnClearingCompleateListener() {

                            public void onCleared(boolean clearedAll) {
                                PreferenceMapper.putIsFirsRun(HomeActivity.this, true);
                                PreferenceMapper.putIsInitialized(HomeActivity.this, false);

                                // The parsed requirement maps to an operation: "RequiredNew" (any
                                // case) asks for a new password, "Required" asks for the existing
                                // one, and null registers without a password. Any other non-null
                                // value starts no registration at all.
                                if (passwordReqired != null) {
                                    if (passwordReqired.equalsIgnoreCase("RequiredNew")) {
                                        registerDevice(AccountManager.AccountOperation.REGISTRATION_NEW_PASSWORD);
                                    } else if (passwordReqired.equalsIgnoreCase("Required")) {
                                        registerDevice(AccountManager.AccountOperation.REGISTRATION_ENTER_PASSWORD);
                                    }
                                } else {
                                    registerDevice(AccountManager.AccountOperation.REGISTRATION_WITHOUT_PASSWORD);
                                }
                                // Sync listeners are notified only after the local data is gone
                                // and the registration request has been started, so they see the
                                // cleared state.
                                SyncCallBackManager.getSyncManager().updateListeners();
                            }
                        });
                // The task runs asynchronously, so doRegistration returns before the registration
                // is started.
                clearingTask.execute();
            } else {
                // Not yet initialized, so there is no local data to clear and registration starts
                // immediately with the same mapping as in the clearing callback.
                if (passwordReqired != null) {
                    if (passwordReqired.equalsIgnoreCase("RequiredNew")) {
                        registerDevice(AccountManager.AccountOperation.REGISTRATION_NEW_PASSWORD);
                    } else if (passwordReqired.equalsIgnoreCase("Required")) {
                        registerDevice(AccountManager.AccountOperation.REGISTRATION_ENTER_PASSWORD);
                    }
                } else {
                    registerDevice(AccountManager.AccountOperation.REGISTRATION_WITHOUT_PASSWORD);
                }
            }
        } else {
            // If it is a repeat visit to the activity and there are account
            // data, then update the data.
            if (AccountManager.hasAccount(getApplicationContext())) {
                // A demo account skips the password prompt: the user is told about demo mode and
                // the normal update path runs with isFirstRun false.
                if (PreferenceMapper.isDemo(getApplicationContext())) {
                    Toast.makeText(
                            getApplicationContext(),
                            TranslationsManager.getInstance().getTString(
                                    TranslationCaptions.DEMO_MODE_MESSAGE), Toast.LENGTH_LONG)
                            .show();

                    update(false);
                } else {
                    // For a real account that requires a password, update runs only after the
                    // password check returns RESULT_OK. A PASSWORD_ERROR result does nothing here
                    // and any other result is ignored, so no synchronization starts until a
                    // correct password has been entered.
                    if (ServerSettingsManager.isPasswordRequired()) {
                        AccountManager.getManager().entrePassword(new AccountManager.OnOperationFinished() {

                            @Override
                            public void onFinished(AccountManager.AccountOperationResult result, Object argument) {
                                if (result == AccountManager.AccountOperationResult.RESULT_OK) {
                                    AccountManager.getManager().closeDialog(
                                            AccountManager.AccountOperation.NONE);
                                    update(false);
                                } else if (result == AccountManager.AccountOperationResult.PASSWORD_ERROR) {
                                }
                            }
                        });
                    } else {
                        // No password is required, so the data update starts straight away.
                        update(false);
                    }
                }
            } else {
                // If there is no data about the account, It
                // switches to demo mode.
                if (!AccountManager.hasDemoAccount(this)) {
                    // Without any account data a demo account is created once; the demo dialog is
                    // shown either way, and no data is loaded until the user accepts it.
                    AccountManager.initDemoMode(getApplicationContext());
                }
                showDemoDialog();
            }

        }

    }

    /**
     * Navigates to the intervals of the previously opened entry.
     */
    @Override
    protected void gotoEntryIntervals() {
        // The id of the previously opened entry is copied to "select item" so that the entry list
        // selects that row when it is refreshed below.
        String p_goto_entry = getBundle().getString("old_opened_entry_id_param");
        getBundle().putString("select item", p_goto_entry);

        // A missing key gives -1; only when the calendar tab (0) is current does the action bar
        // switch to the entry list tab (1), which in turn runs onTabSelected.
        int tabSelected = getBundle().getInt("tab_select", -1);
        if (tabSelected == 0) {
            getBaseActionBar().setSelectedNavigationItem(1);
        }

        // The list is refreshed before any navigation so that it already shows and selects the
        // target entry.
        refreshEntryFragment();

        // On a phone the entry is loaded from the database and passed to
        // DetailEntryFragmentActivity through the "entry_data" key; an SQLException is logged and
        // leaves entry null, so no activity is started. On a tablet the detail pane handles the
        // navigation only when it holds a resumed DetailEntryFragment.
        if (!UIUtils.isTablet(this)) {
            if (p_goto_entry != null) {
                // now goto to the entry details page.
                Entry entry = null;
                try {
                    entry = DatabaseHelper.getHelper().getEntryDAO().getDataById(p_goto_entry);
                } catch (SQLException e) {
                    Logger.getLogger().error(TAG, e);
                }
                if (entry != null) {
                    getBundle().putParcelable("entry_data", entry);
                    Intent intent = new Intent();
                    intent.setClass(this, DetailEntryFragmentActivity.class);
                    startActivity(intent);
                }
            }
        } else {
            Fragment fragmentDetail = getSupportFragmentManager().findFragmentById(
                    R.id.detailFragment);
            if (fragmentDetail != null && fragmentDetail instanceof DetailEntryFragment
                    && ((DetailEntryFragment) fragmentDetail).resumed) {
                ((DetailEntryFragment) fragmentDetail).gotoInterval();
            }
        }

    }

    /**
     * Display the dialog in demo mode
     */
    private void showDemoDialog() {
        // BaseAlertDialog here receives both buttons explicitly; a new instance is created on each
        // call and replaces the field, which the button and cancel listeners clear again.
        demoDialog = new BaseAlertDialog(this, TranslationsManager.getInstance().getTString(
                TranslationCaptions.DEMO_DIALOG_CAPTION), BaseAlertDialog.DialogType.BUTTON_NONE);
        // The dialog cannot be dismissed by touching outside or pressing back, so the user has to
        // choose between accepting demo mode and cancelling.
        demoDialog.setCancelable(false);
        demoDialog.setMessage(TranslationsManager.getInstance().getTString(
                TranslationCaptions.DEMO_DIALOG_MESSAGE));
        demoDialog.setButton(Dialog.BUTTON_POSITIVE, TranslationsManager.getInstance().getTString(
                TranslationCaptions.BTN_OK_CAPTION), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Accepting starts loadDemoParams; if loading fails, its callback calls
                // showDemoDialog again, so the dialog returns until demo loading succeeds or the
                // user cancels.
                loadDemoParams();
                demoDialog = null;
            }
        });

        // Cancelling and the negative button both just dismiss and clear the field; no account is
        // created and no data is loaded.
        demoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                demoDialog = null;
            }
        });
        demoDialog.setButton(Dialog.BUTTON_NEGATIVE, TranslationsManager.getInstance().getTString(
                TranslationCaptions.BTN_CANCEL_CAPTION), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                demoDialog = null;
            }
        });

        // Nothing is shown while the activity is finishing. showAllowingStateLoss is used because
        // this method is also reached from asynchronous callbacks that can arrive after
        // onSaveInstanceState, when a plain commit would be rejected.
        if (!isFinishing()) {
            BaseDialogFragment dialogFragment = new BaseDialogFragment(demoDialog);
            dialogFragment.setCancelable(false);
            dialogFragment.showAllowingStateLoss(getSupportFragmentManager(), "DEMO_DIALOG");
        }
    }

    /**
     * Load parameters for demo mode.
     */
    private void loadDemoParams() {
        // A fresh random UUID is generated and stored as the registration id before the request,
        // so every demo load uses a new id.
        String demoRegistrationId = UUID.randomUUID().toString();
        PreferenceMapper.putRegistrationId(getApplicationContext(), demoRegistrationId);

        // The device id comes from preferences and is sent alongside the new registration id.
        String deviceId = PreferenceMapper.getDeviceId(getApplicationContext());
        AccountManager.getManager().loadDemoParams(demoRegistrationId, deviceId,
                new AccountManager.OnOperationFinished() {

                    @Override
                    public void onFinished(AccountManager.AccountOperationResult result, Object argument) {
                        // On success demo mode is recorded and update(true) runs, which shows the
                        // first-run initialize dialog when the app is not yet initialized. Any
                        // other result shows the demo dialog again.
                        if (result == AccountManager.AccountOperationResult.RESULT_OK) {
                            PreferenceMapper.putIsDemo(getApplicationContext(), true);
                            update(true);

                        } else {
                            showDemoDialog();
                        }
                    }
                });
    }

    /**
     * The next step is chosen from the account state: no account leads back to the demo dialog, an
     * initialized app synchronizes at once, and otherwise the initialize dialog is shown first.
     * The isFirstRun flag is only passed on to that dialog.
     */
    private void update(final boolean isFirstRun) {
        if (!AccountManager.hasAccount(getApplicationContext())) {
            showDemoDialog();
        } else {
            if (PreferenceMapper.isInitialized(this)) {
                updateData();
            } else {
                AccountManager.getManager().showInitializeDialog(isFirstRun,
                        new AccountManager.OnOperationFinished() {

                            @Override
                            public void onFinished(AccountManager.AccountOperationResult result, Object argument) {
                                // updateData runs whatever result the initialize dialog reports,
                                // not only on success.
                                updateData();
                            }
                        });
            }
        }
    }

    /**
     * Synchronizes the data unless an old entry has to be handled first.
     */
    public void updateData() {
        // When checkForOldEntry returns true, none of the steps below run: no synchronization, no
        // filter restore and no timer start.
        if (!checkForOldEntry()) {
            // Update data
            doUpdate();
            // The saved filter is restored from preferences and the list selection reset to "0" so
            // that the refreshed list does not point at a stale entry.
            FilterManager.getFilterManager().setFilter(
                    PreferenceMapper.getFilter(getBaseContext()));
            getBundle().putString("select item", "0");
            // Timer synchronization starts only after a sync has been scheduled, so it follows the
            // data update rather than preceding it.
            TimerSynchronization.getInctanceAndStart(getBaseContext());
        }
    }

    private void doUpdate() {
        Logger.getLogger().debug("Manual synchronization.");
        // The update is an asynchronous task; onPreExecute and onPostExecute below run on the UI
        // thread around the background synchronization.
        UpdateData updateDataAsync = new UpdateData(getBaseContext(), false) {

            @Override
            protected void onPreExecute() {
                // A first synchronization of an uninitialized app blocks the UI with a
                // non-cancelable progress dialog; later synchronizations only swap the action-bar
                // sync item for a spinner.
                if (!PreferenceMapper.isInitialized(getApplication())) {
                    ProgressDialogContentView pgBar = new ProgressDialogContentView(
                            HomeActivity.this, null, TranslationsManager.getInstance()
                                    .getTString(TranslationCaptions.UPDATE_DIALOG_CAPTION));
                    // The dialog type is chosen by platform level through UIUtils.hasHoneycomb, so
                    // the same progress content is shown with the button style that platform
                    // expects.
                    initializeProgressDialog = new BaseAlertDialog(HomeActivity.this,
                            TranslationsManager.getInstance().getTString(
                                    TranslationCaptions.INITIALIZE_PROGRESS_DIALOG_MESSAGE),
                            UIUtils.hasHoneycomb() ? BaseAlertDialog.DialogType.BUTTON_NONE
                                    : BaseAlertDialog.DialogType.BUTTON_NONE_HONEYCOMB, pgBar);
                    initializeProgressDialog.setCancelable(false);
                    initializeProgressDialog.show();
                    BaseDialogFragment dialogFragment = new BaseDialogFragment(
                            initializeProgressDialog);
                    dialogFragment.setCancelable(false);
                    dialogFragment.show(getSupportFragmentManager(), null);
                } else {
                    // On the phone this also disables the sync item and changes its title, which
                    // keeps a second manual sync from starting while this one runs.
                    HomeActivity.this.setRefreshActionButtonState(true);
                }
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(ServiceException ex) {
                // The progress dialog is dismissed only if it is still showing, and the field is
                // cleared either way so that updateTranslations stops touching it.
                if (initializeProgressDialog != null && initializeProgressDialog.isShowing()) {
                    initializeProgressDialog.dismiss();
                    initializeProgressDialog = null;
                }
                // The spinner is reset after every run, including runs that showed the modal
                // dialog instead, so the sync item always ends up enabled with its normal title.
                HomeActivity.this.setRefreshActionButtonState(false);
                super.onPostExecute(ex);
            }
        };
        updateDataAsync.execute();
    }

    /**
     * Refreshes the entries and handles pending navigation requests stored in the bundle.
     */
    @Override
    protected void onResume() {
        // Fragment transactions are allowed again from here on, so the flag is cleared before any
        // of the navigation below.
        isInstanceStateSaved = false;
        // hide keyboard
        Utils.hidekeyboard(this);
        // The entry list is refreshed on every resume so that changes made in other activities
        // appear immediately.
        refreshEntryFragment();
        // "p_goto_entry_list" is a one-shot request: the entries tab is selected, the key is
        // removed, and if "select item" holds an id the matching entry opens in
        // DetailEntryFragmentActivity. A failed lookup is logged and no activity starts.
        if (getBundle().containsKey("p_goto_entry_list")) {
            getSupportActionBar().setSelectedNavigationItem(1);
            getBundle().remove("p_goto_entry_list");
            String p_goto_entry = getBundle().getString("select item");
            if (p_goto_entry != null) {
                Entry entry = null;
                try {
                    entry = DatabaseHelper.getHelper().getEntryDAO().getDataById(p_goto_entry);
                } catch (SQLException e) {
                    Logger.getLogger().error(TAG, e);
                }
                if (entry != null) {
                    getBundle().putParcelable("entry_data", entry);
                    Intent intent = new Intent();
                    intent.setClass(this, DetailEntryFragmentActivity.class);
                    startActivity(intent);
                }
            }
        }

        // The stored tab index is mapped to FragmentType through its ordinal; a missing key reads
        // as 0 and gives CALENDAR, for example a stored 1 gives ENTRIES. A value outside 0 to 4
        // throws ArrayIndexOutOfBoundsException.
        FragmentType ft = FragmentType.values()[getBundle().getInt("tab_select")];

        // On the list tabs the narrative menu is restored only when the detail pane currently
        // shows a narrative list or a narrative; otherwise the menu is left as it is.
        if (ft == FragmentType.ENTRIES || ft == FragmentType.NARRATIVE) {

            Fragment fr = getSupportFragmentManager().findFragmentById(R.id.detailFragment);
            if (fr instanceof NarrativeListFragment || fr instanceof NarrativeFragment) {
                recreateMenu(FragmentType.NARRATIVE);
            }
        } else if (ft == FragmentType.CALENDAR) {
            recreateMenu(FragmentType.CALENDAR);
        }
        // "sync_transfer" is another one-shot flag; it triggers a synchronization of entries and
        // templates whose server exceptions go to AccountManager.processServerEvent.
        if (getBundle().containsKey("sync_transfer")) {
            getBundle().remove("sync_transfer");
            ServiceManager.synchronizeEntriesAndTemplates(this, null,
                    new ServiceException.OnServiceException() {

                        public void onException(ServiceException ex) {
                            AccountManager.getManager().processServerEvent(ex);
                        }
                    }, true);
        }
        // On a phone, the mere presence of "old_entry_work_pastmidnight_param" triggers navigation
        // to the entry intervals; its value is not read here.
        if (!UIUtils.isTablet(this)) {
            if (getBundle().containsKey("old_entry_work_pastmidnight_param")) {
                gotoEntryIntervals();
            }
        }

        // The base class resumes after all the bundle-driven navigation above has been handled.
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // save narrative
        Fragment fr = getSupportFragmentManager().findFragmentById(R.id.detailFragment);
        // The narrative is saved before the base class handles back, because the back press can
        // pop the narrative fragment and its unsaved text with it.
        if (fr != null && fr instanceof NarrativeFragment) {
            ((NarrativeFragment) fr).saveNarrative();
        }

        super.onBackPressed();
        // After the pop, an entry detail that becomes visible again is force-refreshed so that it
        // shows the narrative just saved.
        Fragment detailAfterPop = getSupportFragmentManager().findFragmentById(R.id.detailFragment);
        if (detailAfterPop != null && detailAfterPop instanceof DetailEntryFragment) {
            ((DetailEntryFragment) detailAfterPop).refresh(true);
        }

    }

    public Fragment getFragment(FragmentType frType) {

        // Looks the fragment up in the phone tabs adapter by its code. Only codes 0 and 1 are
        // adapter positions, and on a tablet tabsAdapter is null.
        return tabsAdapter.getItem(frType.getCode());
    }

    public void refreshEntryFragment() {
        try {
            // The pager decides the layout. On a phone the list is adapter position 1 and always
            // gets a detail refresh; on a tablet it is found by the "EntryFragmentList" tag.
            if (viewPager != null) {
                TabsFragmentAdapter adapter = (TabsFragmentAdapter) viewPager.getAdapter();
                if (adapter != null) {

                    // Position 1 is always the EntryFragmentList because getTabsFragmentAdapter
                    // adds the month fragment first and the list second.
                    EntryFragmentList fr = (EntryFragmentList) adapter.getItem(1);
                    fr.needDetailRefresh = true;
                    fr.refresh(false);
                }
            } else {
                EntryFragmentList fr = (EntryFragmentList) getSupportFragmentManager()
                        .findFragmentByTag("EntryFragmentList");

                if (fr != null) {
                    // On a tablet, returning from a narrative skips the detail refresh. The flag
                    // is consumed by resetting it to false, so only the next refresh after a
                    // narrative is affected.
                    if (getBundle().getBoolean("is_narrative_back", false)) {
                        fr.needDetailRefresh = false;
                    } else {
                        fr.needDetailRefresh = true;
                    }
                    getBundle().putBoolean("is_narrative_back", false);
                    fr.refresh(false);// refresh anytime
                }
            }
        } catch (ClassCastException e) {
            // Cast and null-pointer failures are logged and swallowed, so callers such as onResume
            // continue even when the list fragment is missing or of another type.
            Logger.getLogger().error(TAG, e);
        } catch (NullPointerException e) {
            Logger.getLogger().error(TAG, e);
        }

    }

    public void refreshCalendarFromEntryFragment() {
        try {
            // In the tablet layout there is no adapter holding a month fragment, so the calendar
            // is not refreshed from here.
            if (viewPager == null || tabsAdapter == null) {
                // no calendar refresh in the tablet layout.
                return;
            }

            // Failures are logged the same way as in refreshEntryFragment, and the refresh is not
            // forced.
            MonthFragment fr = (MonthFragment) tabsAdapter.getItem(FragmentType.CALENDAR.getCode());
            fr.refresh(false);
        } catch (ClassCastException e) {
            Logger.getLogger().error(TAG, e);
        } catch (NullPointerException e) {
            Logger.getLogger().error(TAG, e);
        }
    }

    public void setRefreshActionButtonState(boolean refreshing) {
        // Nothing happens until onCreateOptionsMenu has stored the menu, or when the menu has no
        // sync item.
        if (menuActivity != null) {
            MenuItem refreshItem = menuActivity.findItem(R.id.ab_item_synchronize);
            if (refreshItem != null) {
                // While refreshing, a progress view replaces the item icon; only the phone layout
                // also disables the item and shows the in-progress title. On a tablet the item
                // stays enabled during a sync.
                if (refreshing) {
                    LayoutInflater inflater = (LayoutInflater) this
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated without a parent because the menu item owns the view once it is set
                    // as the action view.
                    View pb = inflater.inflate(R.layout.actionbar_indeterminate_progress, null);
                    refreshItem.setActionView(pb);
                    if (viewPager != null) {
                        refreshItem.setTitle(TranslationsManager.getInstance().getTString(
                                TranslationCaptions.MENU_DOING_SYNCHRONIZATION));
                        refreshItem.setEnabled(false);
                    }

                } else {
                    // Clearing the action view restores the normal icon; title and enabled state
                    // are restored in both layouts.
                    refreshItem.setActionView(null);
                    refreshItem.setTitle(TranslationsManager.getInstance().getTString(
                            TranslationCaptions.MENU_SYNCHRONIZE));
                    refreshItem.setEnabled(true);
                }
            }
        }

    }

    private void initControls() {
        // The presence of R.id.pager in the inflated layout is the only test that separates phone
        // setup from tablet setup.
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        if (viewPager != null) {
            initControlsPhone();
        } else {
            initControlsTablet();
        }
    }

    /**
     * Returns this activity so that fragments can switch pager swiping on and off through
     * setStateViewPager.
     */
    public StateViewPagerListener getStateViewPagerListener() {
        return this;
    }

    private void registerDevice(final AccountManager.AccountOperation operation) {
        // The callback handles the registration result. RESULT_OK saves the password hash, closes
        // the dialog and runs update(true); PASSWORD_ERROR only shows a toast and leaves the
        // dialog open; CONNECTION_ERROR is handled per operation; any other result is ignored.
        AccountManager.getManager().registerDevice(operation, new AccountManager.OnOperationFinished() {
            public void onFinished(AccountManager.AccountOperationResult result, Object argument) {
                if (result == AccountManager.AccountOperationResult.RESULT_OK) {
                    Toast.makeText(getApplicationContext(), "Password was Entered",
                            Toast.LENGTH_SHORT).show();
                    // The hash of the typed password is kept: a new password was typed in the
                    // new-password field, an existing one in the password field.
                    AccountManager.getManager().savePasswordHash(
                            operation == AccountManager.AccountOperation.REGISTRATION_NEW_PASSWORD);
                    AccountManager.getManager().closeDialog(
                            AccountManager.AccountOperation.NONE);
                    // update(true) then shows the first-run initialize dialog when the app is not
                    // yet initialized, or synchronizes straight away when it is.
                    update(true);
                } else if (result == AccountManager.AccountOperationResult.PASSWORD_ERROR) {
                    // The password dialog stays open after a mismatch so that the user can enter
                    // it again.
                    Toast.makeText(
                            HomeActivity.this,
                            TranslationsManager.getInstance().getTString(
                                    TranslationCaptions.REGISTRATION_NOT_EQUAL_PASSWORD_ERROR_MESSAGE),
                            Toast.LENGTH_SHORT).show();
                } else if (result == AccountManager.AccountOperationResult.CONNECTION_ERROR) {
                    // Without a password, a connection error opens an offline dialog whose OK and
                    // CANCEL results both retry the same registration, so the retries continue
                    // until a result other than a connection error arrives.
                    if (operation == AccountManager.AccountOperation.REGISTRATION_WITHOUT_PASSWORD) {
                        AccountManager.getManager().showRegistrationWithoutPassOfflineDialog(
                                new AccountManager.OnOperationFinished() {

                                    @Override
                                    public void onFinished(AccountManager.AccountOperationResult result,
                                            Object data) {
                                        if (result == AccountManager.AccountOperationResult.RESULT_OK) {
                                            registerDevice(AccountManager.AccountOperation.REGISTRATION_WITHOUT_PASSWORD);
                                        } else if (result == AccountManager.AccountOperationResult.CANCEL) {
                                            registerDevice(AccountManager.AccountOperation.REGISTRATION_WITHOUT_PASSWORD);
                                        }
                                    }
                                });

                    } else if (operation == AccountManager.AccountOperation.REGISTRATION_ENTER_PASSWORD
                            || operation == AccountManager.AccountOperation.REGISTRATION_NEW_PASSWORD) {
                        // With a password operation the connection error is only reported; the
                        // user has to trigger registration again.
                        Toast.makeText(
                                HomeActivity.this,
                                TranslationsManager.getInstance().getTString(
                                        TranslationCaptions.INTERNET_CONNECTION_ERROR_MESSAGE),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * If the user makes a registration manually.
     * 
     */
    private void doManualRegistration() {
        // Manual registration yields the account URI through the callback argument; only RESULT_OK
        // leads anywhere, and other results are ignored.
        AccountManager.getManager().manuallyRegister(new AccountManager.OnOperationFinished() {
            public void onFinished(AccountManager.AccountOperationResult result, Object argument) {
                if (result == AccountManager.AccountOperationResult.RESULT_OK) {
                    AccountManager.getManager().closeDialog(
                            AccountManager.AccountOperation.NONE);
                    // The URI is passed with a new empty Intent, so doRegistration takes its
                    // manual branch: registeredByURL stays false and the launch intent is not
                    // changed.
                    Uri u = (Uri) argument;
                    doRegistration(new Intent(), u);
                    // Analytics
                    Analytics.trackSettingsMore("Manual registration", null);
                }

            }
        });
    }

    /**
     * Change password from the main menu
     */
    private void changePassword() {
        // The callback covers four results: success, wrong old password, cancellation and
        // connection error; the wrong-password branch can end in locking the device.
        AccountManager.getManager().changePassword(new AccountManager.OnOperationFinished() {
            public void onFinished(AccountManager.AccountOperationResult result, Object argument) {
                if (result == AccountManager.AccountOperationResult.RESULT_OK) {
                    Toast.makeText(
                            HomeActivity.this,
                            TranslationsManager.getInstance().getTString(
                                    TranslationCaptions.PASSWORD_WAS_CHANGED_MESSAGE),
                            Toast.LENGTH_SHORT).show();
                    // update count of invalid input.
                    PreferenceMapper.putInvalidOldPasswordInputCount(HomeActivity.this, 0);

                    // The new password was typed in the new-password field, so that hash is the
                    // one stored.
                    AccountManager.getManager().savePasswordHash(true);
                    AccountManager.getManager().closeDialog(
                            AccountManager.AccountOperation.NONE);
                    // After a password change the data update path runs again without first-run
                    // behaviour.
                    update(false);
                } else if (result == AccountManager.AccountOperationResult.PASSWORD_ERROR) {
                    // update count of invalid input.
                    int i = PreferenceMapper.getInvalidOldPasswordInputCount(HomeActivity.this);
                    // The persisted failure count is incremented and written back, so it survives
                    // across dialogs and restarts until a successful change resets it to 0.
                    i++;
                    String message = TranslationsManager.getInstance().getTString(
                            TranslationCaptions.ENTERING_OLD_PASSWORD_COUNT_ERROR);
                    // The translated caption is used as a format string and receives the new
                    // count, so the message reports how many wrong attempts have been made.
                    message = String.format(message, i);
                    Toast.makeText(HomeActivity.this, message, Toast.LENGTH_SHORT).show();
                    // save count of invalid input in prefs.
                    PreferenceMapper.putInvalidOldPasswordInputCount(HomeActivity.this, i);
                    // lock the device once the invalid inputs reach the max.
                    final int count = ServerSettingsManager.maxChangePasswordTrials();
                    // The device is locked once the count reaches the server limit; for example
                    // with a limit of 3, the third consecutive wrong old password closes the
                    // dialog and locks the device.
                    if (i >= count) {
                        AccountManager.getManager().closeDialog(
                                AccountManager.AccountOperation.NONE);
                        //lock device
                        AccountManager.getManager().lockDevice(HomeActivity.this,true,
                                new AccountManager.OnOperationFinished() {
                                    
                                    @Override
                                    public void onFinished(AccountManager.AccountOperationResult result, Object data) {
                                        //change device locked state
                                        if (result == AccountManager.AccountOperationResult.RESULT_OK) {
                                            // The locked-and-sent state is recorded only when the
                                            // lock request reports success; otherwise the stored
                                            // lock state is left unchanged.
                                            PreferenceMapper.putLockState(HomeActivity.this, AccountManager.LOCKED_AND_SENT_STATE);
                                        }
                                    }
                                });
                    }
                }

                else if (result == AccountManager.AccountOperationResult.CANCEL) {
                    // Cancellation only shows a toast; the failure count is not changed.
                    Toast.makeText(getApplicationContext(), "Canceled", Toast.LENGTH_SHORT).show();
                } else if (result == AccountManager.AccountOperationResult.CONNECTION_ERROR) {
                    Toast.makeText(
                            HomeActivity.this,
                            TranslationsManager.getInstance().getTString(
                                    TranslationCaptions.INTERNET_CONNECTION_ERROR_MESSAGE),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Clear all data and initialize again
     */
    @SuppressLint("NewApi")
    private void clearAllData() {
        // A yes/no confirmation precedes clearing; the dialog is kept in a field so that
        // updateTranslations can retranslate it while it is open.
        clearAllDataDialog = new BaseAlertDialog(this, getApplicationContext().getString(
                R.string.app_name), BaseAlertDialog.DialogType.BUTTON_TWO);
        clearAllDataDialog
                .setMessage(TranslationsManager.getInstance().getTString(
                        TranslationCaptions.CLEAR_ALL_DATA_DIALOG_MESSAGE));

        clearAllDataDialog.setButton(Dialog.BUTTON_NEGATIVE, TranslationsManager.getInstance()
                .getTString(TranslationCaptions.BTN_NO_CAPTION),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        clearAllDataDialog = null;
                    }
                });
        clearAllDataDialog.setButton(Dialog.BUTTON_POSITIVE, TranslationsManager.getInstance()
                .getTString(TranslationCaptions.BTN_YES_CAPTION),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Every back-stack entry is popped before clearing starts, so no stacked
                        // detail fragment keeps showing data that is about to be deleted. The
                        // count is read once, so each loop pass requests exactly one pop.
                        int count = getSupportFragmentManager().getBackStackEntryCount();
                        for (int i = 0; count > i; i++) {
                            getSupportFragmentManager().popBackStack();
                        }

                        // The clearing runs asynchronously; everything else follows in its
                        // completion callback.
                        DataClearingManager.ClearingAllDataTask clearingTask = new DataClearingManager.ClearingAllDataTask(HomeActivity.this,
                                new DataClearingManager.OnClearingCompleateListener() {

                                    public void onCleared(boolean clearedAll) {

                                        // Unlike the clearing done during registration, first-run
                                        // is set to false here, while initialized is cleared so
                                        // that update(false) below shows the initialize dialog
                                        // again.
                                        PreferenceMapper.putIsFirsRun(HomeActivity.this, false);
                                        PreferenceMapper
                                                .putIsInitialized(HomeActivity.this, false);
                                        BaseActivity.getBundle().remove("is_new");
                                        // "is_new" is removed and the tablet list reset before
                                        // update, so no new-entry state survives the wipe.
                                        resetDetailsForClearing();
                                        update(false);
                                        // Listeners are notified after the update has been
                                        // started, as in the registration path.
                                        SyncCallBackManager.getSyncManager().updateListeners();
                                    }
                                });

                        clearingTask.execute();
                        Analytics.trackSettingsMore("Recreate data storage", null);
                        // The field is cleared as soon as the task starts, because the dialog has
                        // already been dismissed.
                        clearAllDataDialog = null;
                    }

                });
        clearAllDataDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                clearAllDataDialog = null;
            }
        });

        // The fragment is cancelable, so back dismisses it; the cancel listener then clears the
        // field.
        BaseDialogFragment bd = new BaseDialogFragment(clearAllDataDialog);
        bd.setCancelable(true);
        bd.show(getSupportFragmentManager(), "Clear_All_Data_Dialog");
    }

    private void resetDetailsForClearing() {
        // Only the tablet master pane is handled here; the list is force-refreshed with a detail
        // refresh so the detail pane reflects the cleared data.
        if (viewPager == null) {
            Fragment fr = getSupportFragmentManager().findFragmentById(R.id.masterFragment);
            if (fr instanceof EntryFragmentList) {
                EntryFragmentList entryList = (EntryFragmentList) fr;
                entryList.needDetailRefresh = true;
                entryList.refresh(true);
            }
        }
    }

    /**
     * Clear event logs
     */
    private void clearEventLogs() {
        // Same confirmation pattern as clearAllData, but only event logs are removed and no update
        // follows.
        clearEventLogsDialog = new BaseAlertDialog(this, getApplicationContext().getString(
                R.string.app_name), BaseAlertDialog.DialogType.BUTTON_TWO);
        clearEventLogsDialog.setMessage(TranslationsManager.getInstance().getTString(
                TranslationCaptions.CLEAR_EVENT_LOGS_DIALOG_MESSAGE));
        clearEventLogsDialog.setButton(Dialog.BUTTON_NEGATIVE, TranslationsManager.getInstance()
                .getTString(TranslationCaptions.BTN_NO_CAPTION),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        clearEventLogsDialog.setButton(Dialog.BUTTON_POSITIVE, TranslationsManager.getInstance()
                .getTString(TranslationCaptions.BTN_YES_CAPTION),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed and its field cleared before the asynchronous
                        // clearing task starts.
                        dialog.dismiss();
                        clearEventLogsDialog = null;
                        DataClearingManager.ClearingEventLogsTask clearingEventLogsTask = new DataClearingManager.ClearingEventLogsTask(
                                HomeActivity.this, new DataClearingManager.OnClearingCompleateListener() {
                                    public void onCleared(boolean clearedAll) {
                                        // The completion toast is shown whatever clearedAll
                                        // reports.
                                        Toast.makeText(
                                                HomeActivity.this,
                                                TranslationsManager
                                                        .getInstance()
                                                        .getTString(
                                                                TranslationCaptions.CLEARING_EVENT_LOGS_COMPLETE_MESSAGE),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                        clearingEventLogsTask.execute();
                    }
                });
        clearEventLogsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                clearEventLogsDialog = null;
            }
        });
        BaseDialogFragment bd = new BaseDialogFragment(clearEventLogsDialog);
        bd.setCancelable(true);
        bd.show(getSupportFragmentManager(), "Clear_Event_Logs_Dialog");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Captions come from TranslationsManager rather than the menu resource, so they are
        // applied right after inflating.
        getSupportMenuInflater().inflate(R.menu.activity_main, menu);
        updateMenuTranslations(menu);
        // The menu has to be stored before recreateMenu runs, because recreateMenu passes this
        // field to Utils.createMenu.
        menuActivity = menu;
        int selectedTab = getBundle().getInt("tab_select");
        Logger.getLogger().debug("onCreateOptionsMenu, selected tab = [" + selectedTab + "]");
        // The same ordinal mapping as in onResume: a missing "tab_select" reads as 0 and gives
        // CALENDAR.
        FragmentType fragmentType = FragmentType.values()[selectedTab];
        Logger.getLogger().debug("fragmentType = [" + fragmentType + "]");
        recreateMenu(fragmentType);
        return true;
    }

    private void updateMenuTranslations(Menu menu) {
        // Every looked-up item is used without a null check, so each id here has to exist in
        // R.menu.activity_main.
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.ab_item_synchronize);
            item.setTitle(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.MENU_SYNCHRONIZE));
            item = menu.findItem(R.id.ab_item_time_saver);
            item.setTitle(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.MENU_TIME_SAVER));
            item = menu.findItem(R.id.ab_item_add);
            item.setTitle(TranslationsManager.getInstance()
                    .getTString(TranslationCaptions.MENU_ADD));
            item = menu.findItem(R.id.ab_item_save);
            item.setTitle(TranslationsManager.getInstance()
                    .getTString(TranslationCaptions.MENU_SAVE));
            item = menu.findItem(R.id.ab_item_save_as_default);
            item.setTitle(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.MENU_SAVE_AS_DEFAULT));
            item = menu.findItem(R.id.ab_item_current_day);
            item.setTitle(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.MENU_CURRENT_DAY));
            item = menu.findItem(R.id.ab_item_filter);
            item.setTitle(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.MENU_FILTER));
            item = menu.findItem(R.id.menu_manual_registration);
            item.setTitle(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.MENU_MANUAL_REGISTRATION));
            item = menu.findItem(R.id.menu_status);
            item.setTitle(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.MENU_STATUS));
            item = menu.findItem(R.id.menu_transfer);
            item.setTitle(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.MENU_TRANSFER));
            item = menu.findItem(R.id.menu_conflicts);            
            item.setTitle(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.MENU_CONFLICTS));
            item = menu.findItem(R.id.menu_clear_all_data);
            item.setTitle(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.MENU_CLEAR_DATA));
            item = menu.findItem(R.id.menu_event_log);
            item.setTitle(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.MENU_EVENT_LOG));
            item = menu.findItem(R.id.menu_clear_event_log);
            item.setTitle(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.MENU_CLEAR_EVENT));
            item = menu.findItem(R.id.menu_change_password);
            item.setTitle(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.MENU_CHANGE_PASS));
            item = menu.findItem(R.id.menu_settings);
            item.setTitle(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.MENU_SETTINGS));
            item = menu.findItem(R.id.menu_about);
            item.setTitle(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.MENU_ABOUT));
        }
    }

    @Override
    public void updateTranslations() {
        // Refreshes the captions of whichever dialogs are currently held, then the AccountManager
        // dialogs, then the tab captions for the current layout.
        super.updateTranslations();
        // Any exception, for example a dialog whose button is not available, is logged at debug
        // level and skips every remaining step of this method.
        try {

            // The stored menu may still be null; updateMenuTranslations then does nothing.
            updateMenuTranslations(menuActivity);

            if (demoDialog != null) {
                demoDialog.setTitle(TranslationsManager.getInstance().getTString(
                        TranslationCaptions.DEMO_DIALOG_CAPTION));
                Button button = demoDialog.getButton(Dialog.BUTTON_POSITIVE);
                button.setText(TranslationsManager.getInstance().getTString(
                        TranslationCaptions.BTN_OK_CAPTION));
                button = demoDialog.getButton(Dialog.BUTTON_NEGATIVE);
                button.setText(TranslationsManager.getInstance().getTString(
                        TranslationCaptions.BTN_CANCEL_CAPTION));
            }
            if (initializeProgressDialog != null) {
                initializeProgressDialog.setTitle(TranslationsManager.getInstance().getTString(
                        TranslationCaptions.INITIALIZE_PROGRESS_DIALOG_MESSAGE));
                ProgressDialogContentView cv = (ProgressDialogContentView) initializeProgressDialog
                        .getContentView();
                cv.setMessage(TranslationsManager.getInstance().getTString(
                        TranslationCaptions.INITIALIZE_PROGRESS_DIALOG_MESSAGE));
            }
            if (clearAllDataDialog != null) {
                clearAllDataDialog.setTitle(getApplicationContext().getString(R.string.app_name));
                clearAllDataDialog.setMessage(TranslationsManager.getInstance().getTString(
                        TranslationCaptions.CLEAR_ALL_DATA_DIALOG_MESSAGE));
                Button button = clearAllDataDialog.getButton(Dialog.BUTTON_NEGATIVE);
                button.setText(TranslationsManager.getInstance().getTString(
                        TranslationCaptions.BTN_NO_CAPTION));
                button = clearAllDataDialog.getButton(Dialog.BUTTON_POSITIVE);
                button.setText(TranslationsManager.getInstance().getTString(
                        TranslationCaptions.BTN_YES_CAPTION));

            }
            if (clearEventLogsDialog != null) {
                clearEventLogsDialog.setMessage(TranslationsManager.getInstance().getTString(
                        TranslationCaptions.CLEAR_EVENT_LOGS_DIALOG_MESSAGE));
                Button button = clearEventLogsDialog.getButton(Dialog.BUTTON_NEGATIVE);
                button.setText(TranslationsManager.getInstance().getTString(
                        TranslationCaptions.BTN_NO_CAPTION));
                button = clearEventLogsDialog.getButton(Dialog.BUTTON_POSITIVE);
                button.setText(TranslationsManager.getInstance().getTString(
                        TranslationCaptions.BTN_YES_CAPTION));

            }
            if (timeSaverDialog != null) {
                timeSaverDialog.setTitle(TranslationsManager.getInstance().getTString(
                        TranslationCaptions.TIME_SAVER_DIALOG_TITLE_CAPTION));
                Button button = timeSaverDialog.getButton(Dialog.BUTTON_NEGATIVE);
                button.setText(TranslationsManager.getInstance().getTString(
                        TranslationCaptions.BTN_TIME_SAVER_DIALOG_CAPTION));
            }
            if (aboutDialog != null) {
                aboutDialog.setTitle(TranslationsManager.getInstance().getTString(
                        TranslationCaptions.MENU_ABOUT));
                Button button = aboutDialog.getButton(Dialog.BUTTON_POSITIVE);
                button.setText(TranslationsManager.getInstance().getTString(
                        TranslationCaptions.BTN_OK_CAPTION));
                TextView tv = (TextView) aboutDialog.getContentView().findViewById(R.id.tvAbout);
                tv.setText(getAboutText());
            }
            AccountManager.getManager().updateTranslations();
            // The layout is chosen here with UIUtils.isTablet rather than by testing viewPager as
            // the other methods do.
            if (UIUtils.isTablet(this)) {
                updateTableControlsTranslations();
            } else {
                updatePhoneControlsTranslations();
            }
        } catch (Exception e) {
            Logger.getLogger().debug(e.getMessage());
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While UpdateData.isClearingData is set, the password item keeps whatever visibility it
        // had before.
        if (!UpdateData.isClearingData) {
            menu.findItem(R.id.menu_change_password).setVisible(ServerSettingsManager.isPasswordRequired());
        }
        // The transfer item is shown unless the server settings ask to hide it; a menu without the
        // item is tolerated.
        MenuItem menuTemp =menu.findItem(R.id.menu_transfer);
        if(menuTemp != null){
            menuTemp.setVisible(!ServerSettingsManager.hideTransfer());
        }
        //manual registration
        if(AccountManager.hasAccount(this) && !PreferenceMapper.isDemo(this) && PreferenceMapper.isAppAutorized(this)){
            // Manual registration is hidden only for a real, authorized, non-demo account; it
            // stays visible in demo mode and whenever no account exists.
            menu.findItem(R.id.menu_manual_registration).setVisible(false);     
        }else{
            menu.findItem(R.id.menu_manual_registration).setVisible(true);    
        }
        return true;
    }

    public Menu getMenu() {
        return menuActivity;
    }

    /**
     * Update text in phone controls
     * 
     */
    private void updatePhoneControlsTranslations() {
        // The tab indices come from FragmentType codes 0 and 1, which match the order in which the
        // tabs are added.
        getBaseActionBar().getTabAt(FragmentType.CALENDAR.getCode()).setText(
                TranslationsManager.getInstance().getTString(
                        TranslationCaptions.MONTH_TITLE_CAPTION));
        getBaseActionBar().getTabAt(FragmentType.ENTRIES.getCode()).setText(
                TranslationsManager.getInstance().getTString(
                        TranslationCaptions.ENTRIES_TITLE_CAPTION));

    }

    /**
     * Initializatio controls phone version
     * 
     */
    private void initControlsPhone() {
        // The page listener is set before the adapter so that page selections keep the action-bar
        // tab and "tab_select" in step from the start.
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(getTabsFragmentAdapter());

        // Tabs are added calendar first and entries second so that tab positions match adapter
        // positions and FragmentType codes.
        getBaseActionBar().addTab(
                getBaseActionBar().newTab()
                        .setText(TranslationsManager.getInstance().getTString(
                                TranslationCaptions.MONTH_TITLE_CAPTION)).setTabListener(this));
        getBaseActionBar().addTab(
                getBaseActionBar().newTab()
                        .setText(TranslationsManager.getInstance().getTString(
                                TranslationCaptions.ENTRIES_TITLE_CAPTION)).setTabListener(this));

    }

    /**
     * Initializatio controls tablet version
     * 
     */
    private void initControlsTablet() {
        // The saved tab is read before the tabs are added, because adding tabs can change the
        // selection and with it "tab_select".
        int selecNavitem = getBundle().getInt("tab_select");
        // The master list has to exist before any tab is added, because selecting a tab runs
        // onTabSelected, which indexes this list by tab position.
        fragmentMasterList = new ArrayList<TabsFragmentAdapter.TabInfo>();
        addFragmentToList(MonthFragment.class, null, null);
        addFragmentToList(EntryFragmentList.class, null, null);
        getBaseActionBar().addTab(
                getBaseActionBar().newTab()
                        .setText(TranslationsManager.getInstance().getTString(
                                TranslationCaptions.MONTH_TITLE_CAPTION)).setTabListener(this));

        getBaseActionBar().addTab(
                getBaseActionBar().newTab()
                        .setText(TranslationsManager.getInstance().getTString(
                                TranslationCaptions.ENTRIES_TITLE_CAPTION)).setTabListener(this));
        // Reselecting the saved tab restores the master pane that was showing before the activity
        // was recreated.
        getBaseActionBar().setSelectedNavigationItem(selecNavitem);

    }

    /**
     * Add information about the fragment in list.
     * 
     * @param clss
     *            Class fragment.
     * @param args
     *            Bundle data.
     * @param _fragment
     *            Fragment.
     */
    private void addFragmentToList(Class<?> clss, Bundle args, Fragment _fragment) {
        // Only class and arguments are used later; onTabSelected instantiates a fresh fragment
        // from them each time the tab is selected.
        TabsFragmentAdapter.TabInfo info = new TabsFragmentAdapter.TabInfo(clss, args, _fragment);
        fragmentMasterList.add(info);
    }

    /**
     * Returns the tabs adapter, creating it on first use.
     * 
     * @return TabsFragmentAdapter - adapter fragment.
     */
    private TabsFragmentAdapter getTabsFragmentAdapter() {
        // The adapter is built only once; the month fragment becomes position 0 and the entry list
        // position 1, which other methods depend on when they cast adapter items by position.
        if (tabsAdapter == null) {
            MonthFragment monthFragment = new MonthFragment();
            tabsAdapter = new TabsFragmentAdapter(getSupportFragmentManager());
            tabsAdapter.addTab(MonthFragment.class, null, monthFragment);
            tabsAdapter.addTab(EntryFragmentList.class, null, new EntryFragmentList());
        }

        return tabsAdapter;
    }

    /**
     * Called when the scroll state changes.
     * 
     * @param state
     *            The new scroll state.
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * This method will be invoked when the current page is scrolled, either as part of a
     * programmatically initiated smooth scroll or a user initiated touch scroll.
     * 
     * @param position
     *            position Position index of the first page currently being displayed. Page position
     *            + 1 will be visible if positionOffset is nonzero.
     * @param positionOffset
     *            Value from [0, 1) indicating the offset from the page at position.
     * @param positionOffsetPixels
     *            Value in pixels indicating the offset from position.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * This method will be invoked when a new page becomes selected. Animation is not necessarily
     * complete.
     * 
     * @param position
     *            Position index of the new selected page.
     */
    @Override
    public void onPageSelected(int position) {

        // Keeps the action-bar tab in step with a swiped page and records the index; the resulting
        // onTabSelected then asks the pager for the page it is already on.
        getBaseActionBar().setSelectedNavigationItem(position);
        getBundle().putInt("tab_select", position);
    }

    /**
     * Show selected tab.
     * 
     * @param tab
     *            ActionBar.TAB.
     * 
     * @param ft
     *            FragmentTransactionv
     */
    @Override
    public void onTabSelected(com.actionbarsherlock.app.ActionBar.Tab tab, FragmentTransaction ft) {
        // When the given tab is selected, populates content view with it.

        int tabPosition = tab.getPosition();
        // The index is stored first so that recreateMenu and later reads of "tab_select" see the
        // new tab.
        getBundle().putInt("tab_select", tabPosition);

        Logger.getLogger().debug("onTabSelected, selected tab = [" + tabPosition + "]");
        // Only positions 0 and 1 occur here, giving CALENDAR or ENTRIES.
        FragmentType fragmentType = FragmentType.values()[tabPosition];
        Logger.getLogger().debug("fragmentType = [" + fragmentType + "]");
        recreateMenu(fragmentType);
        // Every tab switch turns date filtering off.
        FilterManager.getFilterManager().setFilterByDate(false);

        UIUtils.hideSoftKeyboard(this);
        // Phone path: the list's edit mode is closed on any switch. Switching to entries saves the
        // calendar state to the bundle and force-refreshes the list; switching to the calendar
        // refreshes the month without forcing. Finally the pager shows the tab's page.
        if (viewPager != null) {
            TabsFragmentAdapter adapter = (TabsFragmentAdapter) viewPager.getAdapter();
            EntryFragmentList entryListFragment = ((EntryFragmentList) adapter
                    .getItem(1));
            entryListFragment.closeEditMode();
            Fragment fragment = adapter.getItem(tabPosition);
            if (fragmentType == FragmentType.ENTRIES) {
            	((MonthFragment) adapter.getItem(FragmentType.CALENDAR.getCode())).saveCalendarToBundle();
                ((EntryFragmentList) fragment).refresh(true);
                Analytics.trackTimesheetList("Launch List", null);
            } else {
                ((MonthFragment) fragment).refresh(false);
                Analytics.trackTimesheetMonth("Launch Month", null);
            }
            viewPager.setCurrentItem(tabPosition);
        } else {
            // Tablet path: the current master is hidden inside the supplied transaction, and a new
            // master fragment is instantiated from the class recorded in fragmentMasterList for
            // this tab.
            View detailFargmentView = findViewById(R.id.detailFragment);

            BaseFragment fr = (BaseFragment) getSupportFragmentManager().findFragmentById(
                    R.id.detailFragment);
            Fragment master = getSupportFragmentManager().findFragmentById(
                    R.id.masterFragment);

            TabsFragmentAdapter.TabInfo info = fragmentMasterList.get(tabPosition);

            if (master != null) {
                ft.hide(master);
            }
            switch (fragmentType) {
                case CALENDAR: {
                    // The calendar takes the master pane alone: the detail fragment is hidden and
                    // its container set to GONE.
                    ft.replace(R.id.masterFragment,
                            Fragment.instantiate(getApplicationContext(), info.clss.getName(),
                                    info.args));

                    if (fr != null) {
                        ft.hide(fr);
                    }
                    if (detailFargmentView != null) {
                        detailFargmentView.setVisibility(View.GONE);
                    }
                    Analytics.trackTimesheetMonth("Launch Month", null);
                    break;
                }
                case ENTRIES: {
                    // Any pending new-entry state is dropped when the list is reselected.
                    if (getBundle().getBoolean("is_new")) {
                        getBundle().putBoolean("is_new", false);
                    }
                    findViewById(R.id.masterFragment).setVisibility(View.INVISIBLE);

                    if (fr != null) {
                        ft.show(fr);
                    }

                    // A fresh list is created with a detail refresh requested and tagged
                    // "EntryFragmentList", the tag that refreshEntryFragment, saveData and the
                    // sync action look up.
                    final EntryFragmentList entryListfragment = (EntryFragmentList) Fragment
                            .instantiate(getApplicationContext(), info.clss.getName(), info.args);
                    entryListfragment.needDetailRefresh = true;
                    ft.replace(R.id.masterFragment, entryListfragment, "EntryFragmentList");

                    detailFargmentView.setVisibility(View.VISIBLE);
                    if (master != null) {
                        ft.show(master);
                    }
                    Analytics.trackTimesheetList("Launch List", null);
                    break;
                }

            }
        }
    }

    public void recreateMenu(FragmentType ft) {
        // The three list-related types rebuild the whole menu through Utils.createMenu; MATTER and
        // CLIENT only change the add item's visibility on the menu already present.
        switch (ft) {
            case CALENDAR: {
                Utils.createMenu(this, menuActivity, UIUtils.isHoneycombTablet(getBaseContext()),
                        OptionMenu.CALENDAR);
                break;
            }
            case ENTRIES: {
                Utils.createMenu(this, menuActivity, UIUtils.isHoneycombTablet(getBaseContext()),
                        OptionMenu.ENTRIES);
                break;
            }
            case NARRATIVE: {
                Utils.createMenu(this, menuActivity, UIUtils.isHoneycombTablet(getBaseContext()),
                        OptionMenu.NARRATIVE_CODE);
                break;
            }
            // Adding a temporary matter needs a client, so the add item is shown only when
            // temporaries are allowed and the entry in "entry_data" has a client. When temporaries
            // are not allowed, the entry is not read at all.
            case MATTER: {
                getMenu().findItem(R.id.ab_item_add).setVisible(
                        !ServerSettingsManager.noTemps()
                                &&((Entry) getBundle().getParcelable("entry_data"))
                                        .getClientRef() != null);
                break;
            }
            // Temporary clients need nothing but the server allowing temporaries.
            case CLIENT: {
                getMenu().findItem(R.id.ab_item_add)
                        .setVisible(!ServerSettingsManager.noTemps());
                break;
            }
        }
    }

    /**
     * Enables or disables the add menu item.
     * 
     * @param isEnabled
     *            true to enable, false to disable.
     */
    public void setEnabledAddEntryIcon(boolean isEnabled) {
        // The shared helper receives the stored menu, which is null until onCreateOptionsMenu has
        // run.
        Utils.setEnabledMenuItem(menuActivity, R.id.ab_item_add, isEnabled);
    }

    /**
     * Enables or disables the save menu item.
     * 
     * @param isEnabled
     *            true to enable, false to disable.
     */
    public void setEnabledSaveEntryIcon(boolean isEnabled) {
        Utils.setEnabledMenuItem(menuActivity, R.id.ab_item_save, isEnabled);
    }

    @Override
    public void onTabUnselected(com.actionbarsherlock.app.ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(com.actionbarsherlock.app.ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /**
     * Turn or turn off feature change pages.
     * 
     * @param isEnabled
     *            boolean
     */
    @Override
    public void setStateViewPager(boolean isEnabled) {
        // In the tablet layout there is no pager, so the call has no effect.
        if (viewPager != null) {
            viewPager.setPagingEnabled(isEnabled);
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Add new entry
     * 
     */
    private void addEntry() {

        // Reached only in the tablet layout from the add action. The new detail fragment replaces
        // the detail pane under the tag "DetailEntryFragment", which saveEntry and saveAsDefault
        // use to find it.
        DetailEntryFragment detailEntry = new DetailEntryFragment();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        detailEntry.setNewEntry(true);
        ft.replace(R.id.detailFragment, detailEntry, "DetailEntryFragment");
        ft.attach(detailEntry);
        ft.show(detailEntry);
        ft.commit();
        // commit only schedules the transaction, so clearData and createEntry run on the instance
        // before the fragment manager has attached it.
        detailEntry.clearData();
        detailEntry.createEntry(this);
        // On a tablet the list's row selection is removed so that no existing entry appears
        // selected next to the new one.
        if (viewPager == null) {
            EntryFragmentList flist = (EntryFragmentList) getSupportFragmentManager()
                    .findFragmentById(R.id.masterFragment);

            if (flist != null) {
                flist.unSelectListItem();
            }
        }
        // "select item" set to "0" means no list row is chosen while the new entry is being
        // edited.
        getBundle().putBoolean("is_new", true);
        getBundle().putString("select item", "0");
    }

    private void openTimeSaver() {
        // A tablet opens the time saver as a dialog, and only when none is showing; a phone starts
        // TimeSaverActivity. Analytics are tracked in both cases.
        if (UIUtils.isTablet(this)) {
            if (timeSaverDialog == null || !timeSaverDialog.isShowing()) {
                TimeSaverView timeSaverView = new TimeSaverView(this);
                timeSaverDialog = new BaseAlertDialog(
                        this,
                        TranslationsManager.getInstance().getTString(
                                TranslationCaptions.TIME_SAVER_DIALOG_TITLE_CAPTION),
                        BaseAlertDialog.DialogType.BUTTON_ONE, timeSaverView);

                timeSaverDialog.setButton(Dialog.BUTTON_NEGATIVE, TranslationsManager
                        .getInstance().getTString(
                                TranslationCaptions.BTN_TIME_SAVER_DIALOG_CAPTION),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (timeSaverDialog != null) {
                                    timeSaverDialog.dismiss();
                                    timeSaverDialog = null;
                                }
                            }
                        });

                // Choosing an entry in the time saver closes the dialog, stores the entry id as
                // "select item", moves to the entries tab if the calendar is current, and
                // refreshes the list so that the row is selected.
                timeSaverView.setOnGotoEntryListener(new TimeSaverView.OnGotoEntryListener() {

                    @Override
                    public void onGoto(String entryId) {
                        timeSaverDialog.dismiss();
                        timeSaverDialog = null;
                        BaseActivity.getBundle().putString("select item", entryId);
                        int tabSelected = BaseActivity.getBundle().getInt(
                                "tab_select", -1);
                        if (tabSelected == 0) {
                            getBaseActionBar().setSelectedNavigationItem(1);
                        }
                        refreshEntryFragment();
                    }
                });
                // Cancelling only clears the field; the dialog is already going away.
                timeSaverDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        timeSaverDialog = null;
                    }
                });

                BaseDialogFragment dialogFragment = new BaseDialogFragment(timeSaverDialog);
                dialogFragment.show(getSupportFragmentManager(), "");
            }
        } else {
            Intent timesaverIntent = new Intent(this, TimeSaverActivity.class);
            startActivity(timesaverIntent);
        }
        // Analytics
        Analytics.trackTimers("Launch Timers", null);

    }

    /**
     * Open the status screen
     * 
     */
    private void openStatus() {
        Intent statusIntent = new Intent(this, StatusActivity.class);
        startActivity(statusIntent);
    }

    /**
     * Save Entry as default
     * 
     */
    private void saveAsDefault() {
        // Nothing is saved as default unless an entry detail fragment is present. A narrative
        // shown in the detail pane is removed first, and intervals are saved and removed, so that
        // the entry detail is back in place before saveEntryAsDefault.
        DetailEntryFragment detailFragment = (DetailEntryFragment) getSupportFragmentManager()
                .findFragmentByTag("DetailEntryFragment");
        if (detailFragment != null) {
            BaseFragment detail = (BaseFragment) getSupportFragmentManager().findFragmentById(
                    R.id.detailFragment);
            if (detail instanceof NarrativeFragment) {
                NarrativeFragment narrativeFragment = (NarrativeFragment) detail;
                narrativeFragment.removeNarrativeFragment();
            } else if (detail instanceof EntryIntervalsFragment) {
                EntryIntervalsFragment intervalFragment = (EntryIntervalsFragment) detail;
                intervalFragment.saveIntervals();
                intervalFragment.removeIntervalFragment();
            }
            detailFragment.saveEntryAsDefault();
        }
        // The list is refreshed with a detail refresh even when no detail fragment was found.
        EntryFragmentList listFragment = (EntryFragmentList) getSupportFragmentManager()
                .findFragmentByTag("EntryFragmentList");
        if (listFragment != null) {
            listFragment.needDetailRefresh = true;
            listFragment.refresh(false);
        }
    }

    /**
     * Remove current entry from bundle
     */

    public void removeCurrentEntry() {
        // Later readers of "entry_data", such as recreateMenu for MATTER and createLocalMatter,
        // then find no entry.
        getBundle().remove("entry_data");
    }

    /**
     * Display the dialog about
     * 
     */
    private void openAboutDialog() {
        // The about view is built directly; updateTranslations later finds R.id.tvAbout in the
        // dialog's content view and regenerates the text.
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.about_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.tvAbout);
        tv.setText(getAboutText());

        aboutDialog = new BaseAlertDialog(this, TranslationsManager.getInstance().getTString(
                TranslationCaptions.MENU_ABOUT), BaseAlertDialog.DialogType.BUTTON_NONE, view);
        // Back or an outside touch cancels the dialog, and the cancel listener clears the field
        // just as the OK button does.
        aboutDialog.setCancelable(true);
        aboutDialog.setButton(Dialog.BUTTON_POSITIVE, TranslationsManager.getInstance().getTString(
                TranslationCaptions.BTN_OK_CAPTION), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                aboutDialog = null;
            }
        });

        aboutDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                aboutDialog = null;
            }
        });
        BaseDialogFragment dialogFragment = new BaseDialogFragment(aboutDialog);
        dialogFragment.show(getSupportFragmentManager(), null);
        // Analytics
        Analytics.trackSettingsMore("Access About", null);

    }

    /**
     * Read about text
     * 
     * @return String
     */
    private String getAboutText() {
        // "1.0" is used when the package cannot be looked up; the failure is logged.
        String version = "1.0";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.getLogger().error(TAG, e);
        }
        // The translated version caption is used as a format string for the installed version
        // name.
        String versionStr = String.format(
                TranslationsManager.getInstance().getTString(
                        TranslationCaptions.VERSION_CAPTION), version);
        String copyrightStr = TranslationsManager.getInstance().getTString(
                TranslationCaptions.ABOUT_COPYRIGHT_CAPTION);
        String copyrightSymbolStr = getString(R.string.about_copyright_symbol);
        String copyrightYearStr = getString(R.string.about_year_caption);
        String copyrightCompanyStr = TranslationsManager.getInstance().getTString(
                TranslationCaptions.ABOUT_COMPANY_CAPTION);

        String sAbout = String.format("%s.\n%s %s %s %s", versionStr, copyrightStr,
                copyrightSymbolStr, copyrightYearStr, copyrightCompanyStr);

        return sAbout;
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * 
     * @param item
     *            The menu item that was selected.
     * 
     * @return boolean Return false to allow normal menu processing to proceed, true to consume it
     *         here.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        // Items that need account data follow one pattern: without an account the demo dialog
        // appears; without initialization the initialize dialog appears and updateData follows;
        // otherwise the action runs. Items that return true are consumed here, and those that
        // break fall through to return false.
        UIUtils.hideSoftKeyboard(this);
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.ab_item_synchronize: {
                if (!AccountManager.hasAccount(getApplicationContext())) {
                    showDemoDialog();
                    return true;
                }
                // A manual sync registers the list fragment as a listener for server updates and
                // asks it for a detail refresh before the update task starts.
                if (PreferenceMapper.isInitialized(this)) {
                    EntryFragmentList fDetail = (EntryFragmentList) getSupportFragmentManager()
                            .findFragmentByTag("EntryFragmentList");
                    if (fDetail != null) {
                        fDetail.needDetailRefresh = true;
                        SyncCallBackManager.getSyncManager().addOnUpdateFromServiceListener(
                                fDetail);
                    }

                    // Analytics attribute the sync to the month or list screen according to the
                    // stored tab.
                    FragmentType fragmentType = FragmentType.values()[getBundle().getInt(
                            "tab_select")];
                    if (fragmentType == FragmentType.CALENDAR) {
                        Analytics.trackTimesheetMonth("Click on Sync button", null);
                    } else {
                        Analytics.trackTimesheetList("Click on Sync button", null);
                    }
                    // Unlike updateData, a manual sync neither consults checkForOldEntry nor
                    // resets the filter or the list selection.
                    doUpdate();
                } else {
                    AccountManager.getManager().showInitializeDialog(false,
                            new AccountManager.OnOperationFinished() {

                                @Override
                                public void onFinished(AccountManager.AccountOperationResult result, Object argument) {
                                    updateData();

                                }
                            });
                }

                return true;
            }
            case R.id.ab_item_time_saver: {
                if (!AccountManager.hasAccount(getApplicationContext())) {
                    showDemoDialog();
                    return true;
                }

                if (PreferenceMapper.isInitialized(this)) {
                    openTimeSaver();

                } else {
                    AccountManager.getManager().showInitializeDialog(false,
                            new AccountManager.OnOperationFinished() {

                                @Override
                                public void onFinished(AccountManager.AccountOperationResult result, Object argument) {
                                    updateData();
                                }
                            });
                }
                return true;

            }
            case R.id.ab_item_add: {
                if (!AccountManager.hasAccount(getApplicationContext())) {
                    showDemoDialog();
                    return true;
                }

                if (PreferenceMapper.isInitialized(this)) {
                    // When Utils.isAddEntryAllowed() returns false, a date-range warning is shown and
                    // no entry is created.
                    if (Utils.isAddEntryAllowed() == false) {
                        BaseDialogFragment dialogFragment = new BaseDialogFragment(
                                Utils.getDialogWarning(
                                        TranslationsManager.getInstance().getTString(
                                                TranslationCaptions.INCORRECT_DATE_DIALOG_MESSAGE),
                                        TranslationsManager
                                                .getInstance()
                                                .getTString(
                                                        TranslationCaptions.ENTRY_DATE_NOT_IN_RANGE_ERROR_MESSAGE),
                                        this));
                        dialogFragment.show(getSupportFragmentManager(), null);
                        return true;
                    }
                    // On a phone a new entry opens in DetailEntryFragmentActivity with "is_new"
                    // set.
                    if (viewPager != null) {
                        getBundle().putBoolean("is_new", true);
                        Intent intent = new Intent();
                        intent.setClass(this, DetailEntryFragmentActivity.class);
                        startActivity(intent);
                    } else {

                        // On a tablet the add action depends on what the detail pane shows: an
                        // entry detail or nothing creates a new entry, a matter list creates a
                        // temporary matter, a client list a temporary client, a narrative list
                        // opens the narrative editor, and a narrative opens the narrative list.
                        // Any other fragment does nothing.
                        Fragment detailFr = getSupportFragmentManager().findFragmentById(
                                R.id.detailFragment);
                        if (detailFr instanceof DetailEntryFragment || detailFr == null) {
                            getBundle().putBoolean("is_new", true);
                            getBundle().putString("select item", "0");
                            addEntry();
                        } else if (detailFr instanceof MatterFragment) {
                            createLocalMatter();
                        } else if (detailFr instanceof NarrativeListFragment) {
                            Intent intent = new Intent();
                            intent.setClass(this, NarrativeEditListFragmentActivty.class);
                            startActivity(intent);
                        } else if (detailFr instanceof ClientFragment) {
                            createLocalClient();

                        } else if (detailFr instanceof NarrativeFragment) {
                            gotoListNarrative();
                        }
                    }
                } else {
                    AccountManager.getManager().showInitializeDialog(false,
                            new AccountManager.OnOperationFinished() {

                                @Override
                                public void onFinished(AccountManager.AccountOperationResult result, Object argument) {
                                    updateData();
                                }
                            });
                }
                return true;
            }
            case R.id.ab_item_save: {
                saveData();
                return true;
            }
            case R.id.ab_item_save_as_default: {
                saveAsDefault();

                break;
            }
            case R.id.ab_item_current_day: {
                // go to current day.
                try {
                    // The phone path finds the month fragment through the adapter; the tablet path
                    // casts the master pane, and a ClassCastException from another master fragment
                    // is logged.
                    if (tabsAdapter != null) {

                        ((MonthFragment) getFragment(FragmentType.CALENDAR)).setCurrentDay();

                    } else if (fragmentMasterList != null) {
                        MonthFragment fragment = (MonthFragment) getSupportFragmentManager()
                                .findFragmentById((R.id.masterFragment));
                        fragment.setCurrentDay();
                    }
                    Analytics.trackTimesheetMonth("Select Today", null);
                } catch (ClassCastException e) {
                    Logger.getLogger().error(TAG, e);
                }
                return true;
            }
            case R.id.ab_item_filter: {
                if (!AccountManager.hasAccount(getApplicationContext())) {
                    showDemoDialog();
                    return true;
                }

                if (PreferenceMapper.isInitialized(this)) {
                    // The last flag is true in the tablet layout, where viewPager is null.
                    FilterManager.showFilterWindow(getSupportFragmentManager(), this,
                            (viewPager == null) ? true : false, getBundle());
                } else {
                    AccountManager.getManager().showInitializeDialog(false,
                            new AccountManager.OnOperationFinished() {

                                @Override
                                public void onFinished(AccountManager.AccountOperationResult result, Object argument) {
                                    updateData();
                                }
                            });
                }
                return true;
            }
            case R.id.menu_manual_registration: {
                doManualRegistration();
                break;
            }
            case R.id.menu_status: {
                openStatus();

                break;
            }
            case R.id.menu_transfer: {
                openTransferActivity();
                break;
            }
            case R.id.menu_conflicts: {
                if (viewPager != null) {
                    Intent intent = new Intent();
                    // The phone path also resets the static
                    // DetailEntryFragment.listEntryValuesShow before opening the conflict list;
                    // the tablet path opens it directly.
                    DetailEntryFragment.listEntryValuesShow=null;
                    intent.setClass(this, EntryConflictListFragmentActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(this, EntryConflictListFragmentActivity.class);
                    startActivity(intent);
                }

                break;
            }
            case R.id.menu_clear_all_data: {
                if (!AccountManager.hasAccount(getApplicationContext())) {
                    showDemoDialog();
                    return true;
                }

                if (PreferenceMapper.isInitialized(this)) {
                    clearAllData();
                } else {
                    AccountManager.getManager().showInitializeDialog(false,
                            new AccountManager.OnOperationFinished() {

                                @Override
                                public void onFinished(AccountManager.AccountOperationResult result, Object argument) {
                                    updateData();
                                }
                            });
                }
                break;
            }
            case R.id.menu_event_log: {
                Intent logsIntent = new Intent(this, LogsFragmentActivity.class);
                startActivity(logsIntent);
                return true;
            }
            case R.id.menu_clear_event_log: {
                clearEventLogs();
                break;
            }
            case R.id.menu_change_password: {
                changePassword();
                break;
            }
            case R.id.menu_settings: {
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            }
            case R.id.menu_about: {
                openAboutDialog();
                break;
            }

        }
        // Items that break out of the switch, and unknown items, return false so that normal menu
        // processing continues.
        return false;
    }

    /**
     * Launches TransferActivity
     */
    private void openTransferActivity() {
        Intent intent = new Intent();
        intent.setClass(this, TransferFragmentActivity.class);
        startActivity(intent);

    }

       
    /**
     * Save entry
     * 
     */
    public void saveData() {
        BaseFragment detail = (BaseFragment) getSupportFragmentManager().findFragmentById(
                R.id.detailFragment);
        // What gets saved depends on the detail pane: an entry detail saves the entry; a narrative
        // saves the entry and then removes the narrative; intervals are saved and removed before
        // the entry is saved. Other fragments save nothing.
        if (detail instanceof DetailEntryFragment) {
            saveEntry();
        } else if (detail instanceof NarrativeFragment) {
            saveEntry();
            NarrativeFragment narrativeFragment = (NarrativeFragment) detail;
            narrativeFragment.removeNarrativeFragment();
        } else if (detail instanceof EntryIntervalsFragment) {
            EntryIntervalsFragment intervalFragment = (EntryIntervalsFragment) detail;
            intervalFragment.saveIntervals();
            intervalFragment.removeIntervalFragment();
            saveEntry();
        }
        // The list is refreshed with a detail refresh in every case, even when nothing was saved.
        EntryFragmentList listFragment = (EntryFragmentList) getSupportFragmentManager()
                .findFragmentByTag("EntryFragmentList");
        if (listFragment != null) {
            listFragment.needDetailRefresh = true;
            listFragment.refresh(false);
        }
    }

    private void saveEntry() {
        DetailEntryFragment fragment = (DetailEntryFragment) getSupportFragmentManager()
                .findFragmentByTag("DetailEntryFragment");
        if (fragment != null) {
            // The false argument is passed through to DetailEntryFragment.saveEntry unchanged.
            fragment.saveEntry(false);
        }
        // The list selection is reset even when no detail fragment was found.
        getBundle().putString("select item", "0");

    }

    /**
     * Opens the narrative list in the detail pane.
     * 
     */
    private void gotoListNarrative() {
        // The narrative list is added on top of the detail pane and put on the back stack, so back
        // returns to the previous detail, and onBackPressed then refreshes it.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        NarrativeListFragment fNarrativeList = new NarrativeListFragment();
        ft.add(R.id.detailFragment, fNarrativeList);

        ft.addToBackStack(null);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.attach(fNarrativeList);
        ft.commit();

    }

    /**
     * Update text in tablet controls
     * 
     */
    private void updateTableControlsTranslations() {
        // Same tab captions as the phone version, plus the two temporary matter and client
        // dialogs, which exist only in the tablet layout.
        getBaseActionBar().getTabAt(FragmentType.CALENDAR.getCode()).setText(
                TranslationsManager.getInstance().getTString(
                        TranslationCaptions.MONTH_TITLE_CAPTION));
        getBaseActionBar().getTabAt(FragmentType.ENTRIES.getCode()).setText(
                TranslationsManager.getInstance().getTString(
                        TranslationCaptions.ENTRIES_TITLE_CAPTION));

        if (createTempClientDialog != null) {
            createTempClientDialog.setTitle(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.CREATE_CLIENT_DIALOG_TITLE_CAPTION));
            CreateLocalMatterOrClient view = (CreateLocalMatterOrClient) createTempClientDialog
                    .getContentView();
            if (view != null) {
                view.updateTranslation();
            }

            Button button = createTempClientDialog.getButton(Dialog.BUTTON_NEGATIVE);
            button.setText(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.BTN_CANCEL_CAPTION));
            button = createTempClientDialog.getButton(Dialog.BUTTON_POSITIVE);
            button.setText(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.BTN_SET_CAPTION));

        }

        if (createTempMatterDialog != null) {
            createTempMatterDialog.setTitle(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.CREATE_MATTER_DIALOG_TITLE_CAPTION));
            CreateLocalMatterOrClient view = (CreateLocalMatterOrClient) createTempMatterDialog
                    .getContentView();
            if (view != null) {
                view.updateTranslation();
            }
            Button button = createTempMatterDialog.getButton(Dialog.BUTTON_NEGATIVE);
            button.setText(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.BTN_CANCEL_CAPTION));
            button = createTempMatterDialog.getButton(Dialog.BUTTON_POSITIVE);
            button.setText(TranslationsManager.getInstance().getTString(
                    TranslationCaptions.BTN_SET_CAPTION));

        }

    }

    private void createLocalMatter() {
        // Requires "entry_data" to hold an entry with a client, since the client id is read
        // immediately; recreateMenu for MATTER shows the add item only in that case.
        final Entry entry = getBundle().getParcelable("entry_data");

        final CreateLocalMatterOrClient view = new CreateLocalMatterOrClient(this, null, entry
                .getClientRef().getId());

        createTempMatterDialog = new BaseAlertDialog(
                this,
                TranslationsManager.getInstance().getTString(
                        TranslationCaptions.CREATE_MATTER_DIALOG_TITLE_CAPTION),
                BaseAlertDialog.DialogType.BUTTON_TWO, view);
        // The dialog cannot be cancelled, so it closes only through its buttons.
        createTempMatterDialog.setCancelable(false);

        createTempMatterDialog.setButton(Dialog.BUTTON_NEGATIVE, TranslationsManager.getInstance()
                .getTString(TranslationCaptions.BTN_CANCEL_CAPTION),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // reject button
                        Utils.hideKeyboard(view.getEdNameValue().getWindowToken(),
                                HomeActivity.this);
                        dialog.dismiss();
                        createTempMatterDialog = null;
                    }
                });

        createTempMatterDialog.setButton(Dialog.BUTTON_POSITIVE, TranslationsManager.getInstance()
                .getTString(TranslationCaptions.BTN_SET_CAPTION),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // The id shown in the dialog's view becomes the matter id.
                        String id = view.getTvIdValue().getText().toString();

                        Matter matter = new Matter();
                        matter.setId(id);
                        matter.setIslocal(true);

                        Client client = entry.getClientRef();
                        matter.setClient(client);
                        if (client != null) {
                            // The pid is built from the matter id and the client id.
                            matter.setPid(Matter.createPid(matter.getId(), client.getId()));
                        } else {
                            matter.setPid(Matter.createPid(matter.getId(), null));
                        }

                        matter.setCreateDate(new Date());
                        matter.setName(view.getEdNameValue().getText().toString());
                        String matterName = view.getEdNameValue().getText().toString();
                        // An empty name stores nothing and leaves the dialog open for correction;
                        // analytics are still tracked and the keyboard hidden.
                        if (matterName != null && !matterName.isEmpty()) {
                            try {
                                // An SQLException is logged and the dialog still closes and
                                // refreshes the matter list.
                                DatabaseHelper.getHelper().getMatterDAO().createOrUpdate(matter);
                            } catch (SQLException e) {
                                Logger.getLogger().error("Create local matter", e);
                            }
                            // The list tagged "MatterFragment" is refreshed without forcing.
                            refreshBaseFragment("MatterFragment");
                            dialog.dismiss();
                            createTempMatterDialog = null;
                        }
                        Analytics.trackEntry("Create Temp Matter", null);
                        Utils.hideKeyboard(view.getEdNameValue().getWindowToken(),
                                HomeActivity.this);
                    }

                });
        BaseDialogFragment bd = new BaseDialogFragment(createTempMatterDialog);
        bd.setCancelable(false);
        bd.show(getSupportFragmentManager(), null);
    }

    private void createLocalClient() {
        // Same flow as createLocalMatter but without an entry: the client is built from the id
        // shown in the view and stored only when a name was entered.
        final CreateLocalMatterOrClient view = new CreateLocalMatterOrClient(this, null);

        createTempClientDialog = new BaseAlertDialog(
                this,
                TranslationsManager.getInstance().getTString(
                        TranslationCaptions.CREATE_CLIENT_DIALOG_TITLE_CAPTION),
                BaseAlertDialog.DialogType.BUTTON_TWO, view);
        createTempClientDialog.setCancelable(false);

        createTempClientDialog.setButton(Dialog.BUTTON_NEGATIVE, TranslationsManager.getInstance()
                .getTString(TranslationCaptions.BTN_CANCEL_CAPTION),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Utils.hideKeyboard(view.getEdNameValue().getWindowToken(),
                                HomeActivity.this);
                        dialog.dismiss();
                        createTempClientDialog = null;
                    }
                });

        createTempClientDialog.setButton(Dialog.BUTTON_POSITIVE, TranslationsManager.getInstance()
                .getTString(TranslationCaptions.BTN_SET_CAPTION),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        String id = view.getTvIdValue().getText().toString();

                        // The client is marked local and not deleted, with the current time as its
                        // creation date.
                        Client client = new Client(id);
                        client.setLocal(true);
                        client.setDelete(false);
                        client.setCreateDate(new Date());
                        String clientName = view.getEdNameValue().getText().toString();
                        client.setName(clientName);
                        // An empty name keeps the dialog open and nothing is saved; an
                        // SQLException is logged and the dialog still closes.
                        if (clientName != null && !clientName.isEmpty()) {
                            try {
                                DatabaseHelper.getHelper().getClientDAO().createOrUpdate(client);
                            } catch (SQLException e) {
                                Logger.getLogger().error("Create local client", e);
                            }
                            // The list tagged "ClientFragment" is refreshed without forcing.
                            refreshBaseFragment("ClientFragment");
                            dialog.dismiss();
                            createTempClientDialog = null;
                        }
                        Utils.hideKeyboard(view.getEdNameValue().getWindowToken(),
                                HomeActivity.this);
                        Analytics.trackEntry("Create Temp Client", null);
                    }

                });
        BaseDialogFragment bd = new BaseDialogFragment(createTempClientDialog);
        bd.setCancelable(false);
        bd.show(getSupportFragmentManager(), null);
    }

    /**
     * The cast assumes that any fragment under the given tag is a BaseFragment; when the tag is
     * not found, nothing happens.
     */
    private void refreshBaseFragment(String fragmentTag) {
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment != null) {
            fragment.refresh(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate before the base class tears the activity down.
        unregisterReceiver(negativeTimerReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver negativeTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's extras have to be present; the entry id is read from the "entryId"
            // extra.
            Bundle bundle = intent.getExtras();
            String entryId = bundle.getString("entryId");
            // Only a change of id shows a warning. For example, ids A, A, B, A give warnings for
            // the first A, for B and for the last A, because just the last shown id is remembered.
            if (negativeTimerEntryId == null || !negativeTimerEntryId.equals(entryId)) {
                negativeTimerEntryId = entryId;
                // No warning while finishing. showAllowingStateLoss is used because a broadcast
                // can arrive after onSaveInstanceState, when a plain commit would be rejected.
                if (!isFinishing()) {
                    TranslationsManager tm = TranslationsManager.getInstance();
                    String msg = tm.getTString(TranslationCaptions.CLOCKS_NOT_IN_SYNC_MESSAGE) + " "
                            + tm.getTString(TranslationCaptions.CONTACT_ADMIN_MESSAGE);
                    BaseDialogFragment dialogFragment = new BaseDialogFragment(Utils.getDialogWarning(
                            tm.getTString(TranslationCaptions.NEGATIVE_TIMER_TITLE),
                            msg, HomeActivity.this));
                    dialogFragment.showAllowingStateLoss(getSupportFragmentManager(), null);
                }
            }
        }
    };

    /**
     * Enums for fragment selection
     * 
     */
    public enum FragmentType {
        /**
         * Each code equals the constant's ordinal, so values()[code] and getCode() map to each
         * other; only CALENDAR and ENTRIES are tab and adapter positions, while the others only
         * select menu variants in recreateMenu.
         */
        CALENDAR(0), ENTRIES(1), NARRATIVE(2), MATTER(3), CLIENT(4);
        /**
         * The -1 start value is always replaced by the constructor argument.
         */
        private int code = -1;

        private FragmentType(int _code) {
            code = _code;
        }

        /**
         * Used as both the action-bar tab index and the adapter position for the two tab types.
         */
        public int getCode() {
            return code;
        }
    }

    /**
     * Interface update data fragments
     * 
     */
    public interface RefreshData {
        /**
         * The flag tells a refresh whether it is forced; callers in this class pass true after a
         * tab switch or a back press and false for routine reloads.
         */
        public void refresh(boolean isForceRefresh);

    }

}
