/*
 * Tests the timer of an entry through the phone screens. pressTimer walks from the home list into
 * an entry's detail and intervals screens, presses the timer button and saves. notified checks the
 * notification manager for a single ongoing notification. The test sets the home field before the
 * first pressTimer call, and after each press it checks the stored timer flags, the intervals and
 * the notification.
 */
package com.pelvalix.timesheet;

import static com.pelvalix.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.phone.activity.DetailEntryFragmentActivity;
import com.pelvalix.app.phone.activity.EntryIntervalsFragmentActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryInterval;
import com.pelvalix.webservice.ServiceManager;

/** The timer of one entry, from its intervals screen. */
@RunWith(RobolectricTestRunner.class)
public class EntryTimerTest extends Sheet {

    private HomeActivity home;

    /** Opens the entry's intervals, presses the timer button and saves. */
    private void pressTimer(Entry entry) {
        // Both entries are listed. The row whose entry id matches is the one clicked, so the order
        // the list gives them does not matter.
        ListView list = Sheet.entries(home, 2);
        int row = ((Entry) list.getAdapter().getItem(0)).getId().equals(entry.getId()) ? 0 : 1;
        list.performItemClick(list.getChildAt(row), row, row);
        DetailEntryFragmentActivity detail = Sheet.follow(home, DetailEntryFragmentActivity.class);
        detail.findViewById(R.id.llDetailPanelTime).performClick();
        EntryIntervalsFragmentActivity intervals = Sheet.follow(detail, EntryIntervalsFragmentActivity.class);
        intervals.findViewById(R.id.btnStartNewInterval).performClick();
        // A user saves a moment later, when the stopped timer's interval is written and sent.
        Sheet.settle();
        // The save waits until getSyncThread returns null.
        waitFor(() -> ServiceManager.getSyncThread() == null);
        shadowOf(intervals).clickMenuItem(R.id.ab_item_save);
        Sheet.back(detail);
        Sheet.back(home);
    }


    /**
     * True only with exactly one notification, and only if its flags include FLAG_ONGOING_EVENT.
     */
    private static boolean notified() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        return shown.size() == 1 && (shown.get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0;
    }

    @Test
    public void startingOneTimerStopsTheOtherAndStoppingEndsTheNotification() throws Exception {
        Sheet.signIn();
        Entry first = Sheet.entry(new Date(), 0, false);
        Entry second = Sheet.entry(new Date(), 0, false);
        home = Sheet.home();

        pressTimer(first);
        waitFor(() -> notified());
        assertTrue(stored(first).isTimerRun());

        // Starting the second timer has to stop the first, leaving the first entry one closed
        // interval. The ongoing notification stays, now for the second entry.
        pressTimer(second);
        waitFor(() -> !stored(first).isTimerRun());
        assertTrue(stored(second).isTimerRun());
        List<EntryInterval> firstIntervals = DatabaseHelper.getHelper().getIntervalsDAO().getIntervals(stored(first), true);
        assertEquals(1, firstIntervals.size());
        assertFalse(firstIntervals.get(0).isOpened());
        assertTrue(notified());

        // Pressing the running timer again stops it, and the notification goes away.
        pressTimer(second);
        waitFor(() -> !notified());
        assertFalse(stored(second).isTimerRun());
    }
}
