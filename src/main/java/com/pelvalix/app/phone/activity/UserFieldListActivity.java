/*
 * Shows a UserFieldListFragment filling the window, with an up button and an options menu whose
 * synchronize item is titled from the translation manager. The inflated menu is kept so that
 * updateTranslations can retitle that item later, skipping the retitle while no menu exists yet.
 * Up closes the activity; every menu selection is reported as handled here.
 */
package com.pelvalix.app.phone.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.fragments.UserFieldListFragment;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.Utils;

public class UserFieldListActivity extends BaseActivity {
	/**
	 * Null until onCreateOptionsMenu has run, which updateTranslations relies on.
	 */
	public Menu menuActivity;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// Only on first creation. A recreated activity gets the fragment back from the fragment
    	// manager; the action bar set-up below runs every time.
    	if(savedInstanceState==null){
            UserFieldListFragment fUserFiled = new UserFieldListFragment();
            fUserFiled.setArguments(getIntent().getExtras());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Added without a tag, so the activity keeps no way to look the fragment up again.
            ft.add(android.R.id.content,fUserFiled);
            ft.attach(fUserFiled);
            ft.commit();
        }
        getBaseActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getBaseActionBar().setDisplayHomeAsUpEnabled(true);
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();       
        inflater.inflate(R.menu.userfield_menu,menu);
        menuActivity = menu;
        // Retitling right after inflation replaces the title from the menu resource with the
        // translated one.
        updateMenuTranslation(menu);
        // The shared helper's result becomes this callback's result and so decides whether the
        // menu is shown.
        return Utils.createMenu(this, menu,UIUtils.isHoneycombTablet(getBaseContext()), OptionMenu.NONE);
    } 
    
    private void updateMenuTranslation(Menu menu){
    	MenuItem item = menu.findItem(R.id.ab_item_synchronize);
        item.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.MENU_SYNCHRONIZE));
    }
    @Override
    public void updateTranslations() {
    	// Translations can change before the menu is first created; then only the base class is
    	// updated.
    	if (menuActivity!=null){
    		updateMenuTranslation(menuActivity);
    	}
        super.updateTranslations();
    };
   
   @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {       
        switch (item.getItemId()) {
            case android.R.id.home:
            	finish(); 
            	break;
        }        
        // True for every item, so the base class never receives menu selections.
        return true;        
    }
   
   
}
