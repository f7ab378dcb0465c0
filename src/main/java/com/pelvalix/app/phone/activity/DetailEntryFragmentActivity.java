/*
 * Shows a DetailEntryFragment full-screen under the tag "DetailEntryFragment" and drives saving
 * from the action bar. On first creation with "is_new" set, the fragment is cleared, given a new
 * entry and marked new before it is added. After recreation the fragment is found again by tag.
 * Save and save-as-default call the fragment and then finish. A "p_was_save_clicked" key in the
 * bundle makes onResume save and finish.
 */
package com.pelvalix.app.phone.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.fragments.DetailEntryFragment;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.Utils;

public class DetailEntryFragmentActivity extends BaseActivity {

    /**
     * Set in onCreate, either new or found by tag after recreation. The save-as-default branch
     * checks it for null; saveEntryAndFinish does not.
     */
    public DetailEntryFragment details;
    
    /**
     * Stored so that translations and the save-icon state can be updated after the menu exists.
     */
    public Menu menuActivity;
    
    @Override
    protected void onCreate(Bundle savedState) {

        super.onCreate(savedState);

        if (savedState == null) {
            boolean isNew = getBundle().getBoolean("is_new");
            // Create fragment
            details = new DetailEntryFragment();
            // These three calls run before setArguments and before the fragment is added to the
            // activity.
            if (isNew) {
                details.clearData();
                details.createEntry(this);
                details.setNewEntry(true);
            }
            details.setArguments(getIntent().getExtras());
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The tag must match the findFragmentByTag lookup used after recreation.
            ft.add(android.R.id.content, details, "DetailEntryFragment");
            ft.attach(details);
            ft.commit();
        }  else {
            details = (DetailEntryFragment) getSupportFragmentManager().findFragmentByTag("DetailEntryFragment");
        }
        // Action bar init
        getBaseActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getBaseActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_detail, menu);
        menuActivity = menu;
        updateMenuTranslation(menu);
        return Utils.createMenu(this, menu, UIUtils.isHoneycombTablet(getBaseContext()),
                BaseActivity.OptionMenu.NONE);
    }

    private void updateMenuTranslation(Menu menu) {
        
        MenuItem item = menu.findItem(R.id.ab_item_save);
        item.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.MENU_SAVE));
        item = menu.findItem(R.id.ab_item_save_as_default);
        item.setTitle(TranslationsManager.getInstance()
                .getTString(TranslationCaptions.MENU_SAVE_AS_DEFAULT));
    }

    @Override
    public void updateTranslations() {
        if (menuActivity != null) {
            updateMenuTranslation(menuActivity);
        }
        super.updateTranslations();
    }

    /**
     * Acts on the menu stored by onCreateOptionsMenu through Utils.setEnabledMenuItem.
     */
    public void setEnabledSaveEntryIcon(boolean isEnabled) {
        Utils.setEnabledMenuItem(menuActivity, R.id.ab_item_save, isEnabled);
    }

    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("LOGG", "Save Instance state");
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
        case android.R.id.home:
            finish();
            break;
        case R.id.ab_item_save:
            saveEntryAndFinish();
            break;
        case R.id.ab_item_save_as_default:
            
            // Finishes only when a fragment is present to save the entry as default.
            if (details != null) {
                details.saveEntryAsDefault();
                finish();
            }
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        
        if (getBundle().containsKey("p_was_save_clicked")) {
            
            // The key is removed before saving, so this branch runs at most once per flag.
            getBundle().remove("p_was_save_clicked");
            saveEntryAndFinish();
        }
        super.onResume();        
    }
    
    /**
     * finish() follows saveEntry(false) unconditionally.
     */
    private void saveEntryAndFinish() {
        details.saveEntry(false);
        finish();
    }
}
