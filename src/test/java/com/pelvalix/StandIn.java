package com.pelvalix;

import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.activity.LockScreenActivity;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.TimerSynchronization;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UpdateData;

import server.WebServiceStandIn;

/**
 * The web service stand-in for one test (http on a free loopback port, https on 443 for demo mode),
 * with helpers to drive the app as a user does. Starting it writes the hosts file and the trust
 * store pom.xml points the test JVM at, before the app's first look-up and first TLS use (the
 * trust store is read only once). Each test is a new run of the app: the process-wide state the
 * previous one left (sync timer, settings cache, lock-screen and busy flags) is dropped first.
 */
public final class StandIn extends ExternalResource {

    public static final String REG1 = "5d1f4c2a-7b3e-4a91-9c6d-0a1b2c3d4e01";
    public static final String REG_NEW_PASSWORD = "5d1f4c2a-7b3e-4a91-9c6d-0a1b2c3d4e02";
    public static final String REG_PASSWORD = "5d1f4c2a-7b3e-4a91-9c6d-0a1b2c3d4e03";
    public static final String REG_NO_PASSWORD_SET = "5d1f4c2a-7b3e-4a91-9c6d-0a1b2c3d4e04";

    public WebServiceStandIn server;

    @Override
    protected void before() throws Exception {
        if (TimerSynchronization.timer != null) {
            ReflectionHelpers.<java.util.Timer>getField(TimerSynchronization.timer, "syncTimer").cancel();
            TimerSynchronization.timer = null;
        }
        ReflectionHelpers.<Map<?, ?>>getStaticField(ServerSettingsManager.class, "mCache").clear();
        LockScreenActivity.isLockScreenShowing = false;
        UpdateData.isUpdateDataBusy = false;
        UpdateData.isAccountOperationBusy = false;
        server = WebServiceStandIn.start(0, 443);
    }

    @Override
    protected void after() {
        drain();
        server.stop();
    }

    /** Registers from the stand-in's link for regId (password "secret" for REG_PASSWORD), yes to the first sync. */
    public HomeActivity register(String regId) {
        HomeActivity home = home(server.registrationLink(regId));
        if (regId.equals(REG_PASSWORD)) {
            dialog(t(TranslationCaptions.ENTER_PASSWORD_DIALOG_CAPTION));
            type(R.id.edPassword, "secret");
            tap(DialogInterface.BUTTON_POSITIVE);
        }
        dialog(t(TranslationCaptions.INITIALIZE_DIALOG_FIRST_CAPTION));
        tap(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> PreferenceMapper.isInitialized(home));
        return home;
    }

    /** A caption as the app shows it. */
    public static String t(TranslationCaptions caption) {
        return TranslationsManager.getInstance().getTString(caption);
    }

    /** The launcher, opened from a registration link (or plainly when link is null). */
    public static HomeActivity home(String link) {
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits until the background parts of the AsyncTasks started so far have run. */
    public static void drain() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
        ShadowLooper.idleMainLooper();
    }

    /** The dialog showing on top, or null. */
    public static Dialog top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The dialog on top, once one shows with this text. */
    public static Dialog dialog(String text) {
        waitFor(() -> top() != null && texts(top().getWindow().getDecorView()).contains(text));
        return top();
    }

    /** Taps a button (DialogInterface.BUTTON_*) of the dialog on top. */
    public static void tap(int button) {
        ((org.holoeverywhere.app.AlertDialog) top()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types into a text field of the dialog on top. */
    public static void type(int fieldId, String text) {
        ((TextView) top().findViewById(fieldId)).setText(text);
    }

    public static String toast() {
        ShadowLooper.idleMainLooper();
        return ShadowToast.getLatestToast() == null ? null
                : String.valueOf(((TextView) ShadowToast.getLatestToast().getView()).getText());
    }

    /** The activity the app started last, built from the app's own intent. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + type.getSimpleName() + " (" + intent + ")");
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Every text shown under a view. */
    public static String texts(View view) {
        StringBuilder b = new StringBuilder();
        if (view instanceof TextView) {
            b.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                b.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return b.toString();
    }
}
