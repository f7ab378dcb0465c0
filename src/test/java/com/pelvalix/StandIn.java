package com.pelvalix;

import static com.pelvalix.Fixtures.texts;
import static com.pelvalix.Fixtures.waitFor;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.TextView;

import com.pelvalix.app.R;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;

import server.WebServiceStandIn;

/**
 * The web service stand-in for one test (http on a free loopback port, https on 443 for demo mode),
 * with helpers to drive the app as a user does. Starting it writes the hosts file and the trust
 * store pom.xml points the test JVM at, before the app's first look-up and first TLS use (the
 * trust store is read only once). Each test starts as a new run of the app (Fixtures.freshProcess).
 */
public final class StandIn extends ExternalResource {

    public static final String REG1 = "5d1f4c2a-7b3e-4a91-9c6d-0a1b2c3d4e01";
    public static final String REG_NEW_PASSWORD = "5d1f4c2a-7b3e-4a91-9c6d-0a1b2c3d4e02";
    public static final String REG_PASSWORD = "5d1f4c2a-7b3e-4a91-9c6d-0a1b2c3d4e03";
    public static final String REG_NO_PASSWORD_SET = "5d1f4c2a-7b3e-4a91-9c6d-0a1b2c3d4e04";

    public WebServiceStandIn server;

    @Override
    protected void before() throws Exception {
        Fixtures.freshProcess();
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
        waitFor(() -> top() != null && texts(top().getWindow().getDecorView(), false).contains(text));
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
}
