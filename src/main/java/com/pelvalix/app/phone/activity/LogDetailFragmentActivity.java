/*
 * On a fresh start onCreate builds the fragment and, after recreation, finds it again by tag. The
 * options menu is inflated and kept so that updateTranslations can retitle the share item after a
 * language change. Choosing share asks the fragment for its EventLog and hands it to
 * LogsFragmentActivity.shareLog.
 */
package com.pelvalix.app.phone.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.entities.EventLog;
import com.pelvalix.fragments.LogDetailFragment;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.Utils;

/**
 * Hosts LogDetailFragment full-screen on phones, with the share item. The log id travels in the
 * shared bundle under LogDetailFragment.F_LOG_ID.
 */
public class LogDetailFragmentActivity extends BaseActivity {

    /**
     * Either the fragment created in onCreate or the one restored under the "LogDetailFragment"
     * tag; the share item reads the log through it.
     */
    private LogDetailFragment details;

    /**
     * Null until onCreateOptionsMenu has run, and updateTranslations skips the menu while it is
     * null.
     */
    private Menu menuActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores it under the tag the else branch searches for.
        if (savedInstanceState == null) {
            details = new LogDetailFragment();
            details.setArguments(getIntent().getExtras());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, details, "LogDetailFragment");
            ft.attach(details);
            ft.commit();
        } else {
            // details is null if no fragment with this tag was restored.
            details = (LogDetailFragment) getSupportFragmentManager().findFragmentByTag("LogDetailFragment");
        }
        getBaseActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getBaseActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.log_detail_menu, menu);
        // Kept so that a later language change can retitle the share item without rebuilding the
        // menu.
        menuActivity = menu;
        updateMenuTranslation(menu);
        return Utils.createMenu(this, menu, UIUtils.isHoneycombTablet(getBaseContext()),
                BaseActivity.OptionMenu.NONE);
    }

    private void updateMenuTranslation(Menu menu) {
        // The share item comes from log_detail_menu, so this must run only after that menu has
        // been inflated.
        MenuItem item = menu.findItem(R.id.item_share);
        item.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.MENU_SHARE));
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
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.item_share:
                // shareLog needs a log, so nothing is shared when the fragment or its log is
                // missing.
                EventLog log = (details != null) ? details.getEventLog() : null;
                if (log != null) {
                    LogsFragmentActivity.shareLog(this, log);
                }
                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

}
