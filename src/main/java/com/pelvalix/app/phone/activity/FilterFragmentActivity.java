package com.pelvalix.app.phone.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.fragments.FilterFragment;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.Utils;

/**
 * Hosts FilterFragment on phones. The fragment applies or clears the filter itself and then calls
 * onClick, which closes the screen.
 */
public class FilterFragmentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getBaseActionBar().setDisplayShowTitleEnabled(true);
        updateTitle();

        // A recreated activity gets the fragment back from the fragment manager, so it is added
        // only once, under its tag.
        if (savedInstanceState == null) {
            FilterFragment fFilter = new FilterFragment();
            fFilter.setArguments(getIntent().getExtras());

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, fFilter, "FilterFragment");
            ft.attach(fFilter);
            ft.commit();
        }
        getBaseActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getBaseActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void updateTitle() {
        getBaseActionBar().setTitle(TranslationsManager.getInstance()
                .getTString(TranslationCaptions.FILTER_TITLE_DIALOG_CAPTION));
    }

    @Override
    public void updateTranslations() {
        updateTitle();
        super.updateTranslations();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return Utils.createMenu(this, menu, UIUtils.isHoneycombTablet(getBaseContext()), OptionMenu.NONE);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Called by FilterFragment: true after Set (the filter is already applied and saved), false
     * after Clear or Cancel.
     */
    public void onClick(boolean applied) {
        finish();
    }

}
