/*
 * Shows an EntryIntervalsFragment full screen in portrait and gives it the launching intent's
 * extras as its arguments, with a single save action. On a fresh start the fragment is added under
 * a fixed tag; after recreation the same tag finds the fragment the system restored, so a second
 * copy is never added. Save tells the fragment to store its intervals, sets P_WAS_SAVE_CLICKED in
 * the activity bundle and finishes. Up finishes without saving.
 */
package com.pelvalix.app.phone.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.fragments.EntryIntervalsFragment;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.Utils;

public class EntryIntervalsFragmentActivity extends BaseActivity {
    /**
     * Bundle key set to true only on the save path, just before finish, so code reading the bundle
     * can tell a save from a plain exit.
     */
    public static final String P_WAS_SAVE_CLICKED = "p_was_save_clicked";

    /**
     * Set in onCreate on both paths; the save handler calls into it, so the tag lookup must match
     * the tag used when adding.
     */
    private EntryIntervalsFragment fIntervals;
    private Menu activityMenu = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A null state means a first launch; after recreation the fragment manager has already
        // restored the fragment, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            fIntervals = new EntryIntervalsFragment();
            fIntervals.setArguments(this.getIntent().getExtras());

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            ft.add(android.R.id.content, fIntervals, "EntryIntervalsFragment");
            ft.attach(fIntervals);
            ft.commit();
        } else {
            fIntervals = (EntryIntervalsFragment) getSupportFragmentManager().findFragmentByTag("EntryIntervalsFragment");
        }

        getBaseActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getBaseActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so updateTranslations can retitle the save item later, after the menu already
        // exists.
        activityMenu = menu;
        getSupportMenuInflater().inflate(R.menu.narrative_menu_save, menu);
        updateMenuTranslation(menu);
        return Utils.createMenu(this, menu, UIUtils.isHoneycombTablet(getBaseContext()), BaseActivity.OptionMenu.NONE);
    }

    private void updateMenuTranslation(Menu menu) {
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.ab_item_save);
            item.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.MENU_SAVE));
        }
    }

    @Override
    public void updateTranslations() {
        if (activityMenu != null) {
            updateMenuTranslation(activityMenu);
        }
        super.updateTranslations();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.ab_item_save:
                fIntervals.saveIntervals();
                getBundle().putBoolean(P_WAS_SAVE_CLICKED, true);
                finish();
                break;
        }

        // Returns true for every item id, including ones not listed above, so the event is always
        // treated as handled here.
        return true;
    }
}
