/*
 * Creates or edits a narrative code stored in the local database, then starts a background upload
 * of unsynced narratives. The id of the code being edited comes from the activity bundle on a
 * fresh start, which is then cleared, and from saved state after recreation; a null id means
 * create mode. fillData fills the NarrativeCode view. It locks editing when the code's list owner
 * is not the current timekeeper, or not the current operator, depending on server settings. save
 * writes the record as unsynchronized only when the view validates and the record is not locked.
 * It then runs the upload on a new thread and finishes without waiting for it.
 */
package com.pelvalix.app.phone.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.analytics.Analytics;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Narrative;
import com.pelvalix.entities.Operator;
import com.pelvalix.entities.Timekeeper;
import com.pelvalix.utils.AccountManager;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.Utils;
import com.pelvalix.view.NarrativeCode;
import com.pelvalix.webservice.ServiceException;
import com.pelvalix.webservice.ServiceManager;

import java.sql.SQLException;
import java.util.List;

public class NarrativeCodeAddOrEdit extends BaseActivity {

    private static final String TAG = "NarrativeCodeAddOrEdit";
    public static final String F_NARRATIVE_CODE_ID = "narrative_code_id";
    private NarrativeCode narrativeCode = null;
    /**
     * Set only by fillData in edit mode; save refuses to write while it is true, so a locked code
     * can be viewed but not changed.
     */
    private boolean isLock = false;
    /**
     * Null throughout create mode; save uses it to choose between stamping the current owner and
     * keeping the displayed owner.
     */
    private String narrativeId = null;
    private Menu menuActivity;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            narrativeId = getBundle().getString(F_NARRATIVE_CODE_ID);
            // Removed after reading so a later start that reuses the same bundle does not reopen
            // the old code; onSaveInstanceState carries it across recreation instead.
            getBundle().remove(F_NARRATIVE_CODE_ID);
        } else {
            narrativeId = savedInstanceState.getString(F_NARRATIVE_CODE_ID);
        }

        if (narrativeId != null) {
            // The third argument picks the view's edit mode, which depends only on whether an id
            // was supplied.
            narrativeCode = new NarrativeCode(this, null, true);
        } else {
            narrativeCode = new NarrativeCode(this, null, false);
        }

        getBaseActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getBaseActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(narrativeCode);

        // fillData runs on a fresh start and after recreation.
        fillData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(F_NARRATIVE_CODE_ID, narrativeId);
    }

    private void fillData() {
        if (narrativeId != null) {
            try {

                Narrative narrative = DatabaseHelper.getHelper().getNarrativeDAO().getDataById(narrativeId);

                narrativeCode.setCode(narrative.getId());
                narrativeCode.getEdText().setSingleLine(!ServerSettingsManager.allowReturns());
                // Stored notes may hold <br> in any letter case; each becomes a newline for
                // editing. A null note shows as empty. save does not turn newlines back into <br>.
                String note = narrative.getNote() != null ? narrative.getNote().replaceAll("(?i)<br>", "\n") : "";
                narrativeCode.getEdText().setText(note);
                narrativeCode.setPublic(!narrative.isPrivate());
                narrativeCode.getTvOperator().setText(narrative.getList());

                if (ServerSettingsManager.isTkNarrCodes()) {
                    // A null list owner leaves the code unlocked: equalsIgnoreCase(null) is false,
                    // but the second test then fails. Example: owner "TK2" while the current
                    // timekeeper is "TK1" gives a lock; owner "tk1" gives no lock.
                    if (!PreferenceMapper.getTimekeeper(this).equalsIgnoreCase(narrative.getList()) && narrative.getList() != null) {
                        isLock = true;
                        narrativeCode.lockEdit(isLock);
                    } else {
                        isLock = false;
                        narrativeCode.lockEdit(isLock);
                    }
                } else {

                    if (!PreferenceMapper.getOperator(this).equalsIgnoreCase(narrative.getList()) && narrative.getList() != null) {
                        isLock = true;
                        narrativeCode.lockEdit(isLock);
                    } else {
                        isLock = false;
                        narrativeCode.lockEdit(isLock);
                    }
                }

            } catch (SQLException e) {
                Logger.getLogger().error(TAG, e);
            }
        } else {
            try {
                // For a new code the view shows the current timekeeper's or operator's id, as save
                // stamps it, but only if that record exists locally.
                if (ServerSettingsManager.isTkNarrCodes()) {
                    Timekeeper timekeeper = DatabaseHelper.getHelper().getTimekeeperDAO().getDataById(PreferenceMapper.getTimekeeper(this));
                    if (timekeeper != null) {
                        narrativeCode.getTvOperator().setText(timekeeper.getId());
                    }
                } else {
                    Operator operator = DatabaseHelper.getHelper().getOperatorDAO().getDataById(PreferenceMapper.getOperator(this));
                    if (operator != null) {
                        narrativeCode.getTvOperator().setText(operator.getId());
                    }
                }
            } catch (SQLException e) {
                Logger.getLogger().error(TAG, e);
            }
        }

        if (isLock) {
            Utils.hidekeyboard(this);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.ab_item_save:
                save();
                break;
        }

        return true;
    }

    private void save() {

        boolean isValid =  narrativeCode.validate();
        // Invalid input or a locked code does nothing: no write, no sync and the screen stays
        // open.
        if (isValid && !isLock) {

            Narrative narrative = new Narrative();
            narrative.setId(narrativeCode.getCode());
            narrative.setNote(narrativeCode.getEdText().getText().toString());
            narrative.setIsprivate(!narrativeCode.isPublic());
            // Marked unsynchronized so getNoSyncNarrative includes it in the upload started below.
            narrative.setSynchronized(false);

            if (narrativeId == null) {

                // The owner is stamped only if the current timekeeper or operator exists locally;
                // otherwise the list stays unset and the code is saved with no owner.
                if (ServerSettingsManager.isTkNarrCodes()) {
                    try {
                        Timekeeper timekeeper = DatabaseHelper.getHelper().getTimekeeperDAO().getDataById(PreferenceMapper.getTimekeeper(this));
                        if (timekeeper != null) {
                            narrative.setList(timekeeper.getId());
                        }
                    } catch (SQLException e) {
                        Logger.getLogger().error(TAG, e);
                    }

                } else {
                    try {
                        Operator operator = DatabaseHelper.getHelper().getOperatorDAO().getDataById(PreferenceMapper.getOperator(this));
                        if (operator != null) {
                            narrative.setList(operator.getId());
                        }
                    } catch (SQLException e) {
                        Logger.getLogger().error(TAG, e);
                    }
                }

                Analytics.trackEntry("Narrative Codes", "Create");
            } else {
                // In edit mode the owner shown in the view, filled from the stored record, is
                // written back unchanged.
                narrative.setList(narrativeCode.getTvOperator().getText().toString());
                Analytics.trackEntry("Narrative Codes", "Update");
            }

            try {
                // A database failure is only logged; sync still starts and the screen still
                // closes.
                DatabaseHelper.getHelper().getNarrativeDAO().createOrUpdate(narrative);
            } catch (SQLException e) {
                Logger.getLogger().error(TAG, e);
            }

            doSyncNarrative(new ServiceException.OnServiceException() {
                @Override
                public void onException(ServiceException ex) {
                    AccountManager.getManager().processServerEvent(ex);
                }
            });
            // Runs right after the thread starts, so the upload outlives this screen and its
            // result never comes back here.
            finish();
        }
    }

    /**
     * Uploads every unsynchronized narrative, not only the one just saved. If reading them fails,
     * the list stays null and is still passed to the service. Service errors go to the callback
     * when one is given.
     */
    private void doSyncNarrative(final ServiceException.OnServiceException exeptionCallback) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                List<Narrative> lisNarratives = null;
                try {
                    lisNarratives = DatabaseHelper.getHelper().getNarrativeDAO().getNoSyncNarrative();
                } catch (SQLException e) {
                    Logger.getLogger().error(TAG, e);
                }

                try {
                    ServiceManager.getValidation(NarrativeCodeAddOrEdit.this, lisNarratives);
                } catch (ServiceException e) {
                    if (exeptionCallback != null) {
                        exeptionCallback.onException(e);
                    }
                }
            }
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.narrative_menu_save, menu);
        menuActivity = menu;
        updateMenuTranslation(menu);
        // Menu holds only the save item; the shared helper adds the rest with the NONE option.
        return Utils.createMenu(this, menu, UIUtils.isHoneycombTablet(getBaseContext()), BaseActivity.OptionMenu.NONE);
    }

    private void updateMenuTranslation(Menu menu) {
        MenuItem item = menu.findItem(R.id.ab_item_save);
        item.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.MENU_SAVE));
    }

    @Override
    public void updateTranslations() {
        if (menuActivity != null) {
            updateMenuTranslation(menuActivity);
        }
        super.updateTranslations();
    }
}
