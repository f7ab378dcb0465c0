/*
 * Hosts one NarrativeFragment over the whole content area, passing the intent extras in as its
 * arguments. Back and save both ask the fragment to save its narrative, and save then closes the
 * screen. The add item opens NarrativeListFragmentActivity, and every resume refreshes the
 * fragment.
 */
package com.pelvalix.app.phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.fragments.NarrativeFragment;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.Utils;

public class NarrativeFragmentActivity extends BaseActivity{
	
	private NarrativeFragment narrativeFragment;
	
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		String tag = NarrativeFragment.class.getSimpleName();
		// The fragment is added only on first creation. After recreation the FragmentManager
		// restores it, so adding it again would create a duplicate; instead it is looked up by the
		// class-name tag.
		if (savedState == null)
		{
			narrativeFragment = new NarrativeFragment();
			narrativeFragment.setArguments(getIntent().getExtras());
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(android.R.id.content, narrativeFragment, tag);
			ft.attach(narrativeFragment);
			ft.commit();
		}
		else
				narrativeFragment = (NarrativeFragment) getSupportFragmentManager().findFragmentByTag(tag);
		getBaseActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getBaseActionBar().setDisplayHomeAsUpEnabled(true);
		
	}
	
	
	@Override
	public void onBackPressed() {
		// Leaving with the back key saves first.
		if (narrativeFragment != null)
    		narrativeFragment.saveNarrative();
		super.onBackPressed();
	}

	private Menu menuActivity;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getSupportMenuInflater().inflate(R.menu.narrative_code_menu, menu);
		menuActivity = menu;
		updateMenuTranslation(menu);
		return Utils.createMenu(this, menu, UIUtils.isHoneycombTablet(getBaseContext()), OptionMenu.NONE);
	}

	private void updateMenuTranslation(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.ab_item_add);
		item.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.MENU_ADD_NARRATIVE)); 
		item = menu.findItem(R.id.ab_item_save);
		item.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.MENU_SAVE)); 
	}
	
	@Override
	public void updateTranslations() {
		if (menuActivity != null)
    		updateMenuTranslation(menuActivity);
		super.updateTranslations();
	}
	
	@Override
	protected void onResume() {
		// Relies on onCreate having set narrativeFragment, either by creating it or by finding it
		// by tag.
		narrativeFragment.refresh(false);
		super.onResume();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId())
			{
				case android.R.id.home:
					finish();
					break;
				case R.id.ab_item_add:
					// Puts "from_menu" = false into the shared bundle before opening the list
					// screen.
					getBundle().putBoolean("from_menu", false);
					Intent intent = new Intent();
					intent.setClass(this, NarrativeListFragmentActivity.class);
					startActivity(intent);
					break;
				
				case R.id.ab_item_save:
					narrativeFragment.saveNarrative();
					finish();
					break;
			}
		
		return true;
	}
	
}
