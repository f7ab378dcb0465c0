package com.pelvalix.timesheet;

import static org.robolectric.Shadows.shadowOf;

import java.util.Date;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelvalix.Fixtures;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.Matter;
import com.pelvalix.entities.Operator;
import com.pelvalix.entities.Timekeeper;
import com.pelvalix.utils.FilterManager;

/** Start of the time-sheet walks: a signed-in app with validation data, and a few user moves. */
final class Sheet {

    static final String VALIDATION = "{\"valref\":1,\"validation\":["
            + "{\"t\":\"tk\",\"id\":\"TK1\",\"name\":\"Tim Keeper\"},"
            + "{\"t\":\"op\",\"id\":\"OP1\",\"name\":\"Op One\"},"
            + "{\"t\":\"op\",\"id\":\"OP2\",\"name\":\"Op Two\"},"
            + "{\"t\":\"cl\",\"id\":\"C1\",\"name\":\"Acme\"},"
            + "{\"t\":\"cl\",\"id\":\"C2\",\"name\":\"Beta\"},"
            + "{\"t\":\"ma\",\"id\":\"M1\",\"list\":\"C1\",\"name\":\"Acme v. Zeta\"},"
            + "{\"t\":\"ma\",\"id\":\"M2\",\"list\":\"C2\",\"name\":\"Beta merger\"}]}";

    private Sheet() {
    }

    /** Signs in and stores validation data. */
    static void signIn() throws Exception {
        signIn("");
    }

    /** The same with extra validation elements (settings) after the usual ones. */
    static void signIn(String moreValidation) throws Exception {
        BaseActivity.getBundle().clear();
        FilterManager.getFilterManager().setFilter(null);
        Fixtures.signIn(RuntimeEnvironment.getApplication());
        Fixtures.validation(VALIDATION.replace("]}", moreValidation + "]}"), true);
    }

    private static ActivityController<HomeActivity> launcher;

    /** Opens the launcher. */
    static HomeActivity home() {
        launcher = Robolectric.buildActivity(HomeActivity.class).setup();
        settle();
        return launcher.get();
    }

    /** Back on the launcher after another screen closed. */
    static void back() {
        launcher.pause().stop().restart().start().resume();
        settle();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    static java.util.function.Supplier<Object> what;

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time" + (what == null ? "" : ": " + what.get()));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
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

    /** Opens the activity the given one started last, with the intent the app built. */
    static <A extends Activity> A follow(Activity from, Class<A> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + intent);
        A next = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return next;
    }

    /** A stored entry of TK1/OP1 for client C1 and matter M1. */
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
        return entry;
    }

    /** A horizontal swipe across the view at height y, as a finger makes it. */
    static void swipe(View view, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 4; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** A tap at a point of the view. */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }
}
