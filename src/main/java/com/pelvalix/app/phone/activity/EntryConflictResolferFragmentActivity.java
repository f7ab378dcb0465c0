package com.pelvalix.app.phone.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.fragments.ConflictEntryResolveFragment;

/**
 * Hosts ConflictEntryResolveFragment full-screen on phones. The entry to resolve is read by the
 * fragment from the shared bundle, and the fragment finishes this activity when it is done.
 */
public class EntryConflictResolferFragmentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on a fresh start. After recreation the fragment manager restores the fragment under
        // its tag.
        if (savedInstanceState == null) {
            ConflictEntryResolveFragment fResolve = new ConflictEntryResolveFragment();
            fResolve.setArguments(getIntent().getExtras());

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, fResolve, "ConflictEntryResolveFragment");
            ft.attach(fResolve);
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
