/*
 * Shows a CreateLocalMatterOrClient form configured with the client id from the CLIENT_ID_PARAM
 * extra. On save it builds a local matter from the form's id and name and links it to the client
 * of the Entry held in the bundle under "entry_data". Its pid comes from Matter.createPid of the
 * matter id and client id. The matter is stored through the matter DAO, an analytics event is
 * recorded and the screen finishes.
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
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.Matter;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.Utils;
import com.pelvalix.view.CreateLocalMatterOrClient;

import java.sql.SQLException;
import java.util.Date;

public class CreateLocalMatterFragmentActivity extends BaseActivity {

    /**
     * Intent extra key by which callers pass a client id to the form view.
     */
    public static final String CLIENT_ID_PARAM = "client_id";
    
    private CreateLocalMatterOrClient viewData = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        viewData = new CreateLocalMatterOrClient(this, null, getIntent().getStringExtra(CLIENT_ID_PARAM)); 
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
    
    private Entry getEntry() {
        // Save requires an Entry under "entry_data", because the result is dereferenced there
        // without a null check.
        return (Entry) getBundle().getParcelable("entry_data");
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
        case android.R.id.home:
            finish();
            break;
        case R.id.ab_item_save:
            String id = viewData.getTvIdValue().getText().toString();
            Matter matter = new Matter();
            matter.setId(id);
            matter.setName(viewData.getEdNameValue().getText().toString());
            // The matter's client comes from the entry in the bundle, not from the CLIENT_ID_PARAM
            // extra, which only the form view receives.
            Client client = getEntry().getClientRef();
            
            matter.setClient(client);
            matter.setIslocal(true);
            matter.setCreateDate(new Date());
            // Without a client, the pid is built with a null client id.
            if (client != null) {
                matter.setPid(Matter.createPid(matter.getId(), client.getId()));
            } else {
                matter.setPid(Matter.createPid(matter.getId(), null));
            }
            
                try {
                    // A database failure is logged and the form stays open, without analytics.
                    DatabaseHelper.getHelper().getMatterDAO().createOrUpdate(matter);
                } catch (SQLException e) {
                    Logger.getLogger().error("Create local matter", e);
                    return true;
                }
            
                // Tracked only after a successful save, because the failure path returns early.
                Analytics.trackEntry("Create Temp Matter", null);
            finish();
            break;
        default:
            break;
        }
        return true;
    }
}
