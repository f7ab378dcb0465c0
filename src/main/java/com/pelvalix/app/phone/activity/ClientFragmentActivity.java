/*
 * Shows a ClientFragment full-screen with the intent extras as its arguments, under an action bar
 * that has synchronize and add items. The add item opens CreateLocalClientFragmentActivity and is
 * hidden when ServerSettingsManager.noTemps() is true. When the bundle's "transfer" flag is set,
 * no options menu is created. Each resume refreshes the fragment.
 */
package com.pelvalix.app.phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.fragments.ClientFragment;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.Utils;

public class ClientFragmentActivity extends BaseActivity {
    private ClientFragment clientFragment;

    /**
     * Kept so that updateTranslations can retitle the items later. It is null until
     * onCreateOptionsMenu runs, and stays null in transfer mode.
     */
    public Menu menuActivity;

    @Override
    protected void onCreate(Bundle savedState) {

        Logger.getLogger().debug(">> ClientFragmentActivity, onCreate()");
        super.onCreate(savedState);

        // A fragment is added only on first creation. After recreation the framework restores it,
        // so it is looked up by its container id instead of being added a second time.
        if (savedState == null) {

            // Create fragment
            clientFragment = new ClientFragment();
            clientFragment.setArguments(getIntent().getExtras());
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, clientFragment);
            ft.attach(clientFragment);
            ft.commit();
        } else {
            // Fragment restored by the framework after recreation
            clientFragment = (ClientFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
        // Action bar init
        getBaseActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getBaseActionBar().setDisplayHomeAsUpEnabled(true);
        Logger.getLogger().debug("<< ClientFragmentActivity, onCreate()");
    }
    
    @Override
    protected void onResume() {

        // Guards the case where the container lookup after recreation returned nothing.
        if (clientFragment != null) {
            clientFragment.refresh(false);
        }
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false here means no options menu is shown.
        if (getBundle().getBoolean("transfer")) {
            return false;
        }
        menuActivity = menu;
        getSupportMenuInflater().inflate(R.menu.menu_dictionary, menu);
        updateMenuTranslation(menu);
        return Utils.createMenu(this, menu, UIUtils.isHoneycombTablet(getBaseContext()),
                BaseActivity.OptionMenu.NONE);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.ab_item_add).setVisible(!ServerSettingsManager.noTemps());
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expects both items to exist in menu_dictionary, because findItem results are used without a
     * null check.
     */
    private void updateMenuTranslation(Menu menu) {
        
        MenuItem item = menu.findItem(R.id.ab_item_synchronize);
        item.setTitle(TranslationsManager.getInstance().getTString(
                TranslationCaptions.MENU_SYNCHRONIZE));
        item = menu.findItem(R.id.ab_item_add);
        item.setTitle(TranslationsManager.getInstance().getTString(
                TranslationCaptions.MENU_ADD));
    }

    @Override
    public void updateTranslations() {
        if (menuActivity != null) {
            updateMenuTranslation(menuActivity);
        }
        super.updateTranslations();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
        case android.R.id.home:
            finish();
            break;
        // Started without waiting for a result; on return, onResume refreshes the fragment.
        case R.id.ab_item_add:
            Intent intent = new Intent();
            intent.setClass(this, CreateLocalClientFragmentActivity.class);
            startActivity(intent);
            break;
        default:
            break;
        }
        return true;
    }
}
