/*
 * Checks a plain launch: the Application has created the logger, database helper, account manager
 * and timers controller, and the launcher shows two tabs, its menu and the demo offer.
 */
package com.pelvalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.actionbarsherlock.app.ActionBar;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.timer.TimersController;
import com.pelvalix.utils.AccountManager;
import com.pelvalix.utils.Logger;

/**
 * This class uses the stock RobolectricTestRunner and no StandIn rule, so no server is started.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensWithTabsMenuAndDemoOffer() {
        // These singletons must exist as soon as the application object is created, before any
        // activity runs.
        assertTrue(RuntimeEnvironment.getApplication() instanceof PelvalixApplication);
        assertNotNull(Logger.getLogger());
        assertNotNull(DatabaseHelper.getHelper());
        assertNotNull(AccountManager.getManager());
        assertNotNull(TimersController.getInstance());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ActionBar bar = home.getSupportActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("Month", bar.getTabAt(0).getText());
        assertEquals("Entries", bar.getTabAt(1).getText());
        // size counts every menu item, hidden ones included, so this is the full menu and not what
        // is on screen.
        assertEquals(17, home.getMenu().size());
        assertTrue(home.getMenu().findItem(R.id.ab_item_current_day).isVisible());
        // With no account yet, the app offers demo mode.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
