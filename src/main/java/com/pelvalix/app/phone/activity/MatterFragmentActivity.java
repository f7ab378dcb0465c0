/*
 * Shows a MatterFragment full screen and gives it the launching intent's extras as its arguments.
 * An add action is shown only in some cases. The fragment is tagged with its class's simple name,
 * so after recreation the restored instance is found again instead of being added twice. Each
 * onResume asks the fragment to refresh before the base resume runs. The add item opens
 * CreateLocalMatterFragmentActivity for the client passed in the "clienttoid" extra.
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
import com.pelvalix.fragments.MatterFragment;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;

public class MatterFragmentActivity extends BaseActivity {

    /**
     * Intent extra read once in onCreate; when true, the add item is hidden no matter what else is
     * set.
     */
    public static final String LAUNCHED_FROM_TRANSFER = "LAUNCHED_FROM_TRANSFER";
    private MatterFragment matterFragment;
    /**
     * Public and kept after inflation so updateTranslations can retitle both items when the
     * language changes.
     */
    public Menu menuActivity;
    private boolean launchedFromTransfer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String tag = MatterFragment.class.getSimpleName();
        if (savedInstanceState == null) {
            matterFragment = new MatterFragment();
            matterFragment.setArguments(this.getIntent().getExtras());

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, matterFragment, tag);
            ft.attach(matterFragment);
            ft.commit();

        } else {
            matterFragment = (MatterFragment) getSupportFragmentManager().findFragmentByTag(tag);
        }

        getBaseActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getBaseActionBar().setDisplayHomeAsUpEnabled(true);

        launchedFromTransfer = getIntent().getBooleanExtra(LAUNCHED_FROM_TRANSFER, false);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the first after onCreate, so matterFragment must already
        // be set by then on both the fresh and the restored path.
        matterFragment.refresh(false);
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getSupportMenuInflater().inflate(R.menu.menu_dictionary, menu);
        menuActivity = menu;
        updateMenuTranslation(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem itemAdd = menu.findItem(R.id.ab_item_add);
        itemAdd.setVisible(isVisibleMenuAddItem());
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isVisibleMenuAddItem() {
        boolean isClientExist = (getIntent().getStringExtra("clienttoid") != null) ? true : false;
        // The item is visible only when noTemps is false, a client id extra is present and the
        // screen was not launched from a transfer; for example noTemps false, "clienttoid" = "C1",
        // no transfer flag gives true.
        return (ServerSettingsManager.noTemps() || !isClientExist || launchedFromTransfer) ? false : true;
    }

    private void updateMenuTranslation(Menu menu) {

        MenuItem item = menu.findItem(R.id.ab_item_synchronize);
        item.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.MENU_SYNCHRONIZE));

        item = menu.findItem(R.id.ab_item_add);
        item.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.MENU_ADD));
    }

    @Override
    public void updateTranslations() {
        if (menuActivity != null) {
            updateMenuTranslation(menuActivity);
        }
        super.updateTranslations();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.ab_item_add:
                Intent intent = new Intent();
                // The client id is forwarded under a different key, "client_id", which is the key
                // the create screen gets.
                intent.putExtra("client_id",
                        getIntent().getStringExtra("clienttoid"));

                intent.setClass(this, CreateLocalMatterFragmentActivity.class);
                startActivity(intent);

                break;
        }

        // Every item id is reported as handled, including the synchronize item.
        return true;
    }

}
