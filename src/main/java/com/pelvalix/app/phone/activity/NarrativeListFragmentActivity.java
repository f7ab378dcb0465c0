/*
 * Shows a NarrativeListFragment filling the whole window, with an action bar whose up button and
 * save item close the screen and whose add item opens the add-or-edit screen. The fragment is
 * created and handed the launch intent's extras only on first creation; after recreation it is
 * found again by its tag, and every resume asks it to refresh. The inflated options menu is kept
 * in a field so that a later translation change can retitle the add item.
 */
package com.pelvalix.app.phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.fragments.NarrativeListFragment;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.Utils;

public class NarrativeListFragmentActivity extends BaseActivity {
    private static final String TAG = "NarrativeListFragmentActivity";
    public static final String F_FROM_MENU = "from_menu";
     /**
      * Either the newly added fragment or the one found by tag after recreation; onResume
      * dereferences it.
      */
     private NarrativeListFragment fNarrative = null;
     /**
      * Null until onCreateOptionsMenu runs; updateTranslations checks for that.
      */
     public Menu menuActivity;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        Logger.getLogger().debug("savedState:" + savedInstanceState);
        if(savedInstanceState==null){
            fNarrative = new NarrativeListFragment();
            // The launch intent's extras become the fragment's arguments.
            fNarrative.setArguments(getIntent().getExtras());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // tagged so the restored fragment can be found again after recreation
            ft.add(android.R.id.content,fNarrative, "NarrativeListFragment");
            ft.attach(fNarrative);
            ft.commit();
        
        }else{
        	// This lookup only succeeds because the tag matches the one used in the first-creation
        	// add.
        	fNarrative = (NarrativeListFragment) getSupportFragmentManager().findFragmentByTag("NarrativeListFragment");
        }
	    getBaseActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getBaseActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    protected void onResume() {
        Logger.getLogger().debug("NarrativeListFragmentActivity fNarrative=" + fNarrative);
        // Refresh runs on every resume, before the base class's own onResume.
        fNarrative.refresh(false);
        super.onResume();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();       
        inflater.inflate(R.menu.narrative_code_list,menu);
        menuActivity = menu;
        // The add item is titled from the translation manager right after inflation rather than
        // keeping the title from the menu resource.
        updateMenuTranslation(menu);
        // The shared helper's result is returned as this callback's result, which decides whether
        // the menu is shown.
        return Utils.createMenu(this, menu, UIUtils.isHoneycombTablet(getBaseContext()), OptionMenu.NONE);
    } 
    private void updateMenuTranslation(Menu menu){
    	MenuItem item = menu.findItem(R.id.ab_item_add);
        item.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.MENU_ADD));
    }
    @Override
    public void updateTranslations() {
    	if (menuActivity!=null){
    		updateMenuTranslation(menuActivity);
    	}
        super.updateTranslations();
    };
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            // Opens the add-or-edit screen with an empty intent, so it starts without extras.
            case R.id.ab_item_add:
            	intent = new Intent();
                intent.setClass(this, NarrativeCodeAddOrEdit.class);
                startActivity(intent);
                break;
            case R.id.ab_item_save:
               finish();
               break;
            case android.R.id.home:
                finish();
                break;
        }
        // True is returned for every item, handled or not, so the base class never sees menu
        // selections here.
        return true;
    }
}
