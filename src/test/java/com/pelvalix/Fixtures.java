package com.pelvalix;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.app.activity.LockScreenActivity;
import com.pelvalix.timer.TimerNotificationManager;
import com.pelvalix.utils.AccountManager;
import com.pelvalix.utils.FilterManager;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.ServerSettingsManager;
import com.pelvalix.utils.SyncCallBackManager;
import com.pelvalix.utils.TimerSynchronization;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UpdateData;
import com.pelvalix.webservice.ParserManager;
import com.pelvalix.webservice.ServiceManager;

/** Test set-up through the app's own code. */
public final class Fixtures {

    /** A registration link as the firm sends it; its server address is closed unless a test serves it. */
    public static final String LINK = "http://register.example/?tk=TK1&op=OP1&mail=tk1%40firm.example"
            + "&db=DB1&url=http%3A%2F%2F127.0.0.1%3A9%2Fsvc&regId=5d1f4c2a-7b3e-4a91-9c6d-0a1b2c3d4e01";

    private Fixtures() {
    }

    /**
     * Each test is a new run of the app: drops the process-wide state an earlier test left (its sync
     * thread, which would swallow this test's syncs, the sync timer, caches, singletons and flags).
     */
    public static void freshProcess() throws InterruptedException {
        Thread sync = ServiceManager.getSyncThread();
        if (sync != null)
            sync.join(10000);
        if (TimerSynchronization.timer != null) {
            ReflectionHelpers.<Timer>getField(TimerSynchronization.timer, "syncTimer").cancel();
            TimerSynchronization.timer = null;
        }
        ReflectionHelpers.<Map<?, ?>>getStaticField(ServerSettingsManager.class, "mCache").clear();
        LockScreenActivity.isLockScreenShowing = false;
        UpdateData.isUpdateDataBusy = false;
        UpdateData.isAccountOperationBusy = false;
        BaseActivity.getBundle().clear();
        ReflectionHelpers.setStaticField(BaseActivity.class, "checkedForOldEntry", false);
        ReflectionHelpers.setStaticField(TranslationsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(SyncCallBackManager.class, "listSync", null);
        ReflectionHelpers.setStaticField(TimerNotificationManager.class, "instance", null);
        FilterManager.getFilterManager().setFilter(null);
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads), bounded. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Opens the activity the given one started last, with the intent the app built. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + intent);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The texts under a view, one a line: only the visible ones, or every one. */
    public static String texts(View view, boolean visibleOnly) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && (!visibleOnly || view.getVisibility() == View.VISIBLE))
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i), visibleOnly));
        return out.toString();
    }

    /** The account as a registration and a first sync leave it (registered, initialised). */
    public static void signIn(Context context) {
        AccountManager.parseAndSaveAccountData(context, Uri.parse(LINK));
        PreferenceMapper.putIsRegistered(context, true);
        PreferenceMapper.putIsInitialized(context, true);
        PreferenceMapper.putIsFirsRun(context, false);
        PreferenceMapper.putAppAutorized(context, true);
    }

    /** Stores validation data as a sync does: a zlib reply handed to the app's parser. */
    public static void validation(String json) throws Exception {
        validation(json, false);
    }

    /** The same, for a reply that opens with the validation ref (SynchronizeValidation's). */
    public static void validation(String json, boolean withAutoref) throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(zipped)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        new ParserManager().parseValidation(
                new InflaterInputStream(new ByteArrayInputStream(zipped.toByteArray())), withAutoref);
    }
}
