package com.pelvalix.timesheet;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import org.holoeverywhere.app.AlertDialog;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.pelvalix.Fixtures;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryInterval;
import com.pelvalix.entities.Matter;
import com.pelvalix.utils.AccountManager;
import com.pelvalix.utils.PreferenceMapper;

import server.WebServiceStandIn;

/** Start of the time-sheet walks: a signed-in app with validation data, and a few user moves. */
abstract class Sheet {

    /** The registration id of the fixture's link, TK1/OP1 in database DB1. */
    static final String REGISTRATION = "5d1f4c2a-7b3e-4a91-9c6d-0a1b2c3d4e01";

    static final String VALIDATION = "{\"valref\":1,\"validation\":["
            + "{\"t\":\"l1\",\"id\":\"ACT\",\"name\":\"Activity\"},"
            + "{\"t\":\"u1\",\"id\":\"DRF\",\"list\":\"ACT\",\"name\":\"Drafting\"},"
            + "{\"t\":\"u1\",\"id\":\"RES\",\"list\":\"ACT\",\"name\":\"Research\"},"
            + "{\"t\":\"tk\",\"id\":\"TK1\",\"name\":\"Tim Keeper\",\"links\":\"u1t=ACT\"},"
            + "{\"t\":\"op\",\"id\":\"OP1\",\"name\":\"Op One\"},"
            + "{\"t\":\"op\",\"id\":\"OP2\",\"name\":\"Op Two\"},"
            + "{\"t\":\"cl\",\"id\":\"C1\",\"name\":\"Acme\"},"
            + "{\"t\":\"cl\",\"id\":\"C2\",\"name\":\"Beta\"},"
            + "{\"t\":\"ma\",\"id\":\"M1\",\"list\":\"C1\",\"name\":\"Acme v. Zeta\"},"
            + "{\"t\":\"ma\",\"id\":\"M2\",\"list\":\"C2\",\"name\":\"Beta merger\"}]}";

    private static WebServiceStandIn server;

    /** Closes the screens a test opened: they stay registered with the app's static managers. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens.values())
            screen.pause().stop().destroy();
        screens.clear();
        if (server != null)
            server.stop();
        server = null;
    }

    /** Puts the firm's web service (the stand-in) online, with this device registered to it. */
    static WebServiceStandIn online() throws Exception {
        server = WebServiceStandIn.start(0, -1);
        Context app = RuntimeEnvironment.getApplication();
        AccountManager.parseAndSaveAccountData(app, Uri.parse(server.registrationLink(REGISTRATION)));
        JsonObject device = new JsonObject();
        device.addProperty("registrationid", REGISTRATION);
        device.addProperty("deviceid", PreferenceMapper.getDeviceId(app));
        server.getStore().handle("RegisterDevice", "DB1", PreferenceMapper.getDeviceId(app), REGISTRATION, device);
        return server;
    }

    /** Signs in and stores validation data. */
    static void signIn() throws Exception {
        signIn("");
    }

    /** The same with extra validation elements (settings) after the usual ones. */
    static void signIn(String moreValidation) throws Exception {
        Fixtures.freshProcess();
        Fixtures.signIn(RuntimeEnvironment.getApplication());
        Fixtures.validation(VALIDATION.replace("]}", moreValidation + "]}"), true);
    }

    private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    /** Opens the launcher. */
    static HomeActivity home() {
        ActivityController<HomeActivity> launcher = Robolectric.buildActivity(HomeActivity.class).setup();
        screens.put(launcher.get(), launcher);
        settle();
        return launcher.get();
    }

    /** The Entries tab, once its list shows the given number of rows. */
    static ListView entries(HomeActivity home, int rows) {
        home.getSupportActionBar().getTabAt(1).select();
        settle();
        ListView list = (ListView) home.findViewById(R.id.lvEntryList);
        Fixtures.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    /** Back on a screen after the one it opened closed. */
    static void back(Activity screen) {
        screens.get(screen).pause().stop().restart().start().resume();
        settle();
    }

    /** Lets pending loads finish. */
    static void settle() {
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The screen rebuilt, as after a configuration change. */
    @SuppressWarnings("unchecked")
    static <A extends Activity> A recreate(A screen) {
        ActivityController<A> controller = (ActivityController<A>) screens.remove(screen);
        controller.recreate();
        screens.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** Opens the activity the given one started last, with the intent the app built. */
    static <A extends Activity> A follow(Activity from, Class<A> type) {
        ActivityController<A> next = Fixtures.next(from, type);
        screens.put(next.get(), next);
        settle();
        return next.get();
    }

    /** A stored entry of TK1/OP1 for client C1 and matter M1; its time is a typed total. */
    static Entry entry(Date workdate, long amount, boolean released) throws Exception {
        DatabaseHelper db = DatabaseHelper.getHelper();
        Entry entry = new Entry();
        entry.setWorkdate(workdate);
        entry.setAmount(amount);
        entry.setReleased(released);
        entry.setReleasable(true);
        entry.setSynchronized(true);
        entry.setTimekeeper(db.getTimekeeperDAO().getDataById("TK1"));
        entry.setOperator(db.getOperatorDAO().getDataById("OP1"));
        Client client = db.getClientDAO().getDataById("C1");
        entry.setClient(client);
        Matter matter = db.getMatterDAO().getDataById("M1/C1");
        entry.setMatter(matter);
        db.getEntryDAO().createOrUpdate(entry);
        EntryInterval typed = new EntryInterval(amount, 0L, false, entry);
        typed.setIsIncrement(true);
        db.getIntervalsDAO().saveManualAdjustment(typed);
        return entry;
    }

    /** The entry as stored now. */
    static Entry stored(Entry entry) {
        try {
            return DatabaseHelper.getHelper().getEntryDAO().getDataById(entry.getId());
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses a button of the dialog shown last. */
    static void press(int which) {
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    /** A finger's swipe through the window, from the view's centre by (dx, dy). */
    static void swipe(View from, float dx, float dy) {
        int[] at = new int[2];
        from.getLocationInWindow(at);
        float x = at[0] + from.getWidth() / 2f, y = at[1] + from.getHeight() / 2f;
        View window = from.getRootView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++)
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i,
                    i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x + dx * i / 5, y + dy * i / 5, 0));
        settle();
    }

    /** A finger's tap on the view. */
    static void tap(View view) {
        swipe(view, 0, 0);
    }

    /** The shown row of a list. */
    static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
