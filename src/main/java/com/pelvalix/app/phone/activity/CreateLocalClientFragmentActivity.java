/*
 * Shows a CreateLocalMatterOrClient form and, on the save action, stores a local client built from
 * the form's id and name fields. Save goes through DatabaseHelper's client DAO, then records an
 * analytics event and finishes. Up hides the keyboard and finishes without saving.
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
import com.pelvalix.entities.Client;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.Utils;
import com.pelvalix.view.CreateLocalMatterOrClient;

import java.sql.SQLException;
import java.util.Date;

public class CreateLocalClientFragmentActivity extends BaseActivity {

    /**
     * Created in onCreate and read only when save is chosen.
     */
    private CreateLocalMatterOrClient viewData = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewData = new CreateLocalMatterOrClient(this, null); 
        setContentView(viewData);
        
        // Action bar init
        getBaseActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getBaseActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_create, menu);
        return Utils.createMenu(this, menu, UIUtils.isHoneycombTablet(getBaseContext()),
                BaseActivity.OptionMenu.NONE);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
        case android.R.id.home:
            Utils.hidekeyboard(this);
            finish();
            break;
        case R.id.ab_item_save:
            // The id and name are taken as typed; no checks are made here before building the
            // client.
            String id = viewData.getTvIdValue().getText().toString();
            // The client is flagged local and stamped with the current time as its creation date.
            Client client = new Client(id);
            client.setLocal(true);
            client.setCreateDate(new Date());
            client.setName(viewData.getEdNameValue().getText().toString());
                try {
                    DatabaseHelper.getHelper().getClientDAO().createOrUpdate(client);
                } catch (SQLException e) {
                    // A database failure is logged; analytics are skipped and the screen stays
                    // open.
                    Logger.getLogger().error("Create local client", e);
                    return true;
                }
            
                Analytics.trackEntry("Create Temp Client", null);
            // Reached only when the save succeeded, because the failure path returns early.
            finish();
            break;
        default:
            break;
        }
        return true;
    }

}
