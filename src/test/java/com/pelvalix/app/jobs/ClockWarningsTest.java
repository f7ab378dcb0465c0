/*
 * Robolectric tests of the two clock warnings: a running timer whose start lies ahead of the
 * current time, and a change of time zone. Each test starts the home screen through Walk and then
 * drives a timer invalidation or a broadcast. It reads the newest dialog from ShadowDialog, and
 * comparing that dialog by identity shows whether a later step raised another one.
 */
package com.pelvalix.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.timer.TimersController;
import com.pelvalix.view.BaseAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ClockWarningsTest {

    /** A running timer that starts later than now warns once that the clocks are out of step. */
    @Test
    public void negativeTimerWarnsOncePerEntry() throws Exception {
        Walk.home();
        // The intervals hold one start with no stop, and the test relies on that start being later
        // than the current time.
        Walk.entries(Walk.entry("E1", "C1", "M1", "Ahead", ",\"intervals\":\"235959\""));
        TimersController.getInstance().onIntervalsInvalidated(); // as a sync does when intervals changed
        Walk.idle();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("Timer Error", ((TextView) warning.findViewById(R.id.tvCaption)).getText().toString());
        ((BaseAlertDialog) warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Walk.idle();

        TimersController.getInstance().onIntervalsInvalidated();
        Walk.idle();
        // The same dialog object, no longer showing, means the second invalidation for this entry
        // raised no new warning after the first was dismissed.
        assertSame(warning, ShadowDialog.getLatestDialog());
        assertFalse(warning.isShowing());
    }

    /** A time-zone change with a new offset asks for a restart, whose OK ends the process; the same offset is ignored. */
    @Test
    public void timeZoneChangeAsksToRestart() throws Exception {
        Walk.home();
        // Kept so a later identity check can tell whether any new dialog appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/UTC"));
            // The assert below expects no dialog, so UTC's offset must match the one the app
            // already holds.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            Walk.idle();
            assertSame(before, ShadowDialog.getLatestDialog());

            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            Walk.idle();
        } finally {
            // Restores a fixed default zone even if an assertion above fails, so later tests don't
            // run in Tokyo time.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        }
        BaseAlertDialog restart = (BaseAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(restart.isShowing());
        assertEquals("Restart Required", ((TextView) restart.findViewById(R.id.tvCaption)).getText().toString());
        // The neutral button is the restart's OK, and ShadowProcess records the kill of this
        // process id so the test can check it.
        restart.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Walk.idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
