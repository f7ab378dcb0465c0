package com.pelvalix.app.phone.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.fragments.ConflictEntriesFragmentList;
import com.pelvalix.utils.UIUtils;

/**
 * Hosts the list of entries in conflict. On tablets the list goes into R.id.masterFragment and the
 * list puts the resolver into R.id.detailFragment; on phones the list fills the content view.
 */
public class EntryConflictListFragmentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tablet layout is set on every onCreate, so restored fragments find their containers.
        boolean isTablet = UIUtils.isTablet(getApplicationContext());
        if (isTablet) {
            setContentView(R.layout.entry_conflict_fragmentactivity);
        }
        if (savedInstanceState == null) {
            ConflictEntriesFragmentList fConflictList = new ConflictEntriesFragmentList();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (isTablet) {
                ft.replace(R.id.masterFragment, fConflictList, "ConflictEntriesFragmentList");
            } else {
                fConflictList.setArguments(getIntent().getExtras());
                ft.add(android.R.id.content, fConflictList, "ConflictEntriesFragmentList");
            }
            ft.attach(fConflictList);
            ft.commit();
        }
        getBaseActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getBaseActionBar().setDisplayHomeAsUpEnabled(true);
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

}
