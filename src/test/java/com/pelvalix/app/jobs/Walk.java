package com.pelvalix.app.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.pelvalix.Fixtures;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.webservice.ParserManager;

/** Steps a user takes, for the job tests. */
final class Walk {

    /** Validation data most jobs need: a timekeeper, an operator, two clients with a matter each. */
    static final String DATA = "{\"validation\":["
            + "{\"t\":\"tk\",\"id\":\"TK1\",\"name\":\"Tess Keeper\"},"
            + "{\"t\":\"op\",\"id\":\"OP1\",\"name\":\"Otto Operator\"},"
            + "{\"t\":\"cl\",\"id\":\"C1\",\"name\":\"Acme\"},"
            + "{\"t\":\"cl\",\"id\":\"C2\",\"name\":\"Zeta\"},"
            + "{\"t\":\"ma\",\"id\":\"M1\",\"list\":\"C1\",\"name\":\"Acme v. Zeta\"},"
            + "{\"t\":\"ma\",\"id\":\"M2\",\"list\":\"C2\",\"name\":\"Zeta merger\"}";

    /** An entry as the server sends it: id, client, matter and narrative, worked today. */
    static String entry(String id, String client, String matter, String narrative, String more) {
        return "{\"id\":\"" + id + "\",\"client\":\"" + client + "\",\"matter\":\"" + matter
                + "\",\"timekeeper\":\"TK1\",\"operator\":\"OP1\",\"narrative\":\"" + narrative
                + "\",\"workdate\":\"" + day(0) + "\"" + more + "}";
    }

    /** A work date as the server writes it, days from today. */
    static String day(int offset) {
        return new SimpleDateFormat("yyyy-MM-dd'T'00:00:00").format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    /** Stores entries as a sync's download does, through the app's entries parser. */
    static void entries(String... entries) throws Exception {
        String json = "{\"entryref\":7,\"entries\":[" + String.join(",", entries) + "],\"templates\":[]}";
        new ParserManager().parseEntriesData(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), null);
    }

    private Walk() {
    }

    /** Signs in, stores DATA plus the given elements, and opens the launcher as a fresh process would. */
    static ActivityController<HomeActivity> home(String... elements) throws Exception {
        Fixtures.freshProcess();
        Fixtures.signIn(RuntimeEnvironment.getApplication());
        StringBuilder json = new StringBuilder(DATA);
        for (String element : elements)
            json.append(',').append(element);
        Fixtures.validation(json.append("]}").toString());
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        return home;
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** A finger tap on a list row (for lists that watch touches, not item clicks). */
    static void tapRow(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position, row);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** An item click on a list row, as a tap on it gives. */
    static void clickRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        idle();
    }

    /** The position of the row whose item reads as the given name. */
    static int position(ListView list, String name) {
        return position(list, "getName", name);
    }

    /** The position of the row whose item's getter gives the value. */
    static int position(ListView list, String getter, String value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null && value.equals(ReflectionHelpers.callInstanceMethod(item, getter)))
                return i;
        }
        fail("no row " + value);
        return -1;
    }
}
