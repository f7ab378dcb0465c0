/*
 * Hosts a TransferFragment, placed into a layout container on tablets and into the window's
 * content area otherwise. Only on phones are the launch intent's extras handed to the fragment as
 * arguments. The fragment is added only on first creation, and each resume asks the instance held
 * in the field to refresh.
 */
package com.pelvalix.app.phone.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.fragments.TransferFragment;
import com.pelvalix.utils.UIUtils;

public class TransferFragmentActivity extends  BaseActivity {  
    
	private TransferFragment fTransfer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A new instance is made on every onCreate, including after recreation, but it is only
        // added to the fragment manager on first creation.
        fTransfer = new TransferFragment();
        // The tablet layout supplies the masterFragment container used by the replace below.
        if (UIUtils.isTablet(getApplicationContext())) {
            setContentView(R.layout.transfer_fragmentactivity);
        }
        if (savedInstanceState == null) {
            if (UIUtils.isTablet(getApplicationContext())) {
		        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		        // On tablets the fragment gets no arguments; whatever is already in the container
		        // is replaced.
		        ft.replace(R.id.masterFragment, fTransfer, "TransferFragment");
		        ft.attach(fTransfer);		      
		        ft.commit();
            } else {
                // On phones the extras become the fragment's arguments and it fills the content
                // root.
                fTransfer.setArguments(getIntent().getExtras());
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	            ft.add(android.R.id.content,fTransfer, "TransferFragment");
	            ft.attach(fTransfer);
	            ft.commit();
            }
        }
        getBaseActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getBaseActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    protected void onResume() {
        // Refreshes the instance created in onCreate, before the base class's onResume.
        fTransfer.refresh(false);
        super.onResume();
    }
    
    
    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // True is returned for every item, so the base class never sees menu selections.
        return true;
    }
    
}
