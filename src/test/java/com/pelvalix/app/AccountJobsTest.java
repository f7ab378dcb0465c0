package com.pelvalix.app;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.pelvalix.Fixtures.next;
import static com.pelvalix.Fixtures.waitFor;
import static com.pelvalix.StandIn.dialog;
import static com.pelvalix.StandIn.drain;
import static com.pelvalix.StandIn.t;
import static com.pelvalix.StandIn.tap;
import static com.pelvalix.StandIn.toast;
import static com.pelvalix.StandIn.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.google.gson.JsonObject;
import com.pelvalix.AppTestRunner;
import com.pelvalix.StandIn;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.app.activity.HomeActivity;
import com.pelvalix.app.activity.LockScreenActivity;
import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.utils.MD5;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.UpdateData;

import server.WebServiceStandIn;

/** Registration, demo mode, passwords and the lock, against the stand-in. */
@RunWith(AppTestRunner.class)
public class AccountJobsTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void registrationLinkRegistersAndTheFirstSyncStoresTheServersData() throws Exception {
        // register returns only once the app counts as initialized, so everything asserted below
        // comes from a finished first sync.
        HomeActivity home = standIn.register(StandIn.REG1);

        assertTrue(standIn.server.getStore().isRegistered(StandIn.REG1));
        assertEquals(standIn.server.getBaseUrl(), PreferenceMapper.getUrl(home));
        assertEquals("TK1", PreferenceMapper.getTimekeeper(home));
        assertEquals("OP1", PreferenceMapper.getOperator(home));
        DatabaseHelper db = DatabaseHelper.getHelper();
        assertEquals("Acme Holdings", db.getClientDAO().getDataById("C100").getName());
        assertEquals("Birch & Co", db.getClientDAO().getDataById("C200").getName());
        assertEquals("Merger review", db.getMatterDAO().getDataById("M1/C100").getName());
        assertEquals("Patent filing", db.getMatterDAO().getDataById("M3/C200").getName());
        assertNull(db.getMatterDAO().getDataById("M9/C200"));
        // The validation reference the server keeps for DB1 must equal the one the app saved with
        // its sync parameters.
        assertEquals(standIn.server.getStore().validationRef("DB1"),
                db.getSyncParameterDao().getSyncParam().getValidationAutoRef());
        // After registration and the first sync no dialog is left showing.
        assertNull(StandIn.top());
    }

    @Test
    public void badLinksOnlyWarn() throws Exception {
        String link = standIn.server.registrationLink(StandIn.REG1);
        // Dropping the id's leading part from the link leaves a malformed registration id, so the
        // link path must warn instead of registering.
        HomeActivity home = StandIn.home(link.replace("regId=5d1f4c2a-", "regId="));
        dialog(t(TranslationCaptions.MANUALLY_REGISTRATION_INVALID_URL_MESSAGE));
        tap(BUTTON_POSITIVE);

        shadowOf(home).clickMenuItem(R.id.menu_manual_registration);
        dialog(t(TranslationCaptions.MANUALLY_REGISTER_DIALOG_CAPTION));
        // The same link with its host changed is typed into the manual dialog, so the typed path
        // must warn as well.
        type(R.id.edRegistrationUrl, link.replace("register.example", "example.org"));
        tap(BUTTON_POSITIVE);
        dialog(t(TranslationCaptions.MANUALLY_REGISTRATION_INVALID_URL_MESSAGE));

        assertEquals("", PreferenceMapper.getUrl(home));
        assertFalse(standIn.server.getStore().isRegistered(StandIn.REG1));
    }

    @Test
    public void manualRegistrationWithANewPassword() throws Exception {
        HomeActivity home = StandIn.home(null);
        // With no account the app first offers demo mode; the negative button declines it so the
        // manual menu item can be used.
        dialog(t(TranslationCaptions.DEMO_DIALOG_CAPTION));
        tap(BUTTON_NEGATIVE);
        shadowOf(home).clickMenuItem(R.id.menu_manual_registration);
        ((ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(
                "link", standIn.server.registrationLink(StandIn.REG_NEW_PASSWORD)));
        // The clipboard is filled before the paste button is clicked, which puts the link into the
        // dialog's field.
        dialog(t(TranslationCaptions.MANUALLY_REGISTER_DIALOG_CAPTION))
                .findViewById(R.id.btnPasteFromClipboard).performClick();
        tap(BUTTON_POSITIVE);
        // For REG_NEW_PASSWORD the app asks for a new password with a confirmation, not for an
        // existing one as for REG_PASSWORD.
        dialog(t(TranslationCaptions.ENTER_PASSWORD_DIALOG_CAPTION));
        type(R.id.edNewPassword, "pw1");
        type(R.id.edConfirmPassword, "pw1");
        tap(BUTTON_POSITIVE);
        dialog(t(TranslationCaptions.INITIALIZE_DIALOG_FIRST_CAPTION));
        tap(BUTTON_POSITIVE);
        waitFor(() -> PreferenceMapper.isInitialized(home));

        assertEquals(MD5.process("pw1"), standIn.server.getStore().passwordHash(StandIn.REG_NEW_PASSWORD));
        assertEquals(MD5.process("pw1"), PreferenceMapper.getPasswordHash(home));
        // This registration maps to timekeeper TK2, whose name reaches the database with the first
        // sync.
        assertEquals("TK2", PreferenceMapper.getTimekeeper(home));
        assertEquals("Carl Dunn", DatabaseHelper.getHelper().getTimekeeperDAO().getDataById("TK2").getName());
    }

    @Test
    public void demoModeRegistersWithTheDemoServiceAndSyncsItsData() throws Exception {
        HomeActivity home = StandIn.home(null);
        dialog(t(TranslationCaptions.DEMO_DIALOG_CAPTION));
        tap(BUTTON_POSITIVE);
        dialog(t(TranslationCaptions.INITIALIZE_DIALOG_FIRST_CAPTION));
        tap(BUTTON_POSITIVE);
        waitFor(() -> PreferenceMapper.isInitialized(home));

        assertTrue(PreferenceMapper.isDemo(home));
        assertEquals("https://demo.example/android/", PreferenceMapper.getUrl(home));
        assertEquals("TKDEMO", PreferenceMapper.getTimekeeper(home));
        // The demo registration id is not fixed by the test, so it is read back from the
        // preferences and looked up in the store.
        assertTrue(standIn.server.getStore().isRegistered(PreferenceMapper.getRegistrationId(home)));
        assertEquals("Demo Client", DatabaseHelper.getHelper().getClientDAO().getDataById("D100").getName());
        // Only the demo data is synced: DB1's client C100 must be absent.
        assertNull(DatabaseHelper.getHelper().getClientDAO().getDataById("C100"));
    }

    @Test
    public void passwordAtStartCountsAWrongTry() throws Exception {
        standIn.register(StandIn.REG_PASSWORD);
        // The first sync's date in BaseActivity's bundle is the baseline for noticing a later
        // sync.
        long firstSync = BaseActivity.getBundle().getLong("synchronize_date");

        HomeActivity home = StandIn.home(null);
        // A new launch of an account with a password asks for it before anything else.
        dialog(t(TranslationCaptions.ENTER_PASSWORD_DIALOG_CAPTION));
        type(R.id.edPassword, "guess");
        tap(BUTTON_POSITIVE);
        // The toast formats the count of wrong tries into the caption, here 1.
        assertEquals(String.format(t(TranslationCaptions.ENTERING_PASSWORD_COUNT_ERROR_MESSAGE), 1), toast());
        assertEquals(1, PreferenceMapper.getInvalidPasswordInputCount(home));

        // Typing the right password into the same dialog resets the counter to 0 and lets the app
        // sync again, seen as a later synchronize_date.
        type(R.id.edPassword, "secret");
        tap(BUTTON_POSITIVE);
        assertEquals(0, PreferenceMapper.getInvalidPasswordInputCount(home));
        waitFor(() -> BaseActivity.getBundle().getLong("synchronize_date") > firstSync);
    }

    @Test
    public void changePasswordSendsTheNewOneAndKeepsItsHash() throws Exception {
        HomeActivity home = standIn.register(StandIn.REG_PASSWORD);
        long firstSync = BaseActivity.getBundle().getLong("synchronize_date");
        shadowOf(home).clickMenuItem(R.id.menu_change_password);
        dialog(t(TranslationCaptions.CHANGE_PASSWORD_DIALOG_CAPTION));
        type(R.id.edOldPassword, "secret");
        type(R.id.edNewPassword, "better");
        type(R.id.edConfirmPassword, "better");
        tap(BUTTON_POSITIVE);
        // The change is sent by a background task; drain lets it and its result on the main looper
        // run before the toast is read.
        drain();

        assertEquals(t(TranslationCaptions.PASSWORD_WAS_CHANGED_MESSAGE), toast());
        // A successful change is followed by a sync, seen as a newer synchronize_date.
        waitFor(() -> BaseActivity.getBundle().getLong("synchronize_date") > firstSync);
        assertEquals(MD5.process("better"), standIn.server.getStore().passwordHash(StandIn.REG_PASSWORD));
        assertEquals(MD5.process("better"), PreferenceMapper.getPasswordHash(home));
    }

    @Test
    public void wrongOldPasswordsUpToTheLimitLockTheDevice() throws Exception {
        HomeActivity home = standIn.register(StandIn.REG_PASSWORD);
        shadowOf(home).clickMenuItem(R.id.menu_change_password);
        dialog(t(TranslationCaptions.CHANGE_PASSWORD_DIALOG_CAPTION));
        for (int i = 1; i <= 3; i++) {   // maxchangepasswordtrials is 3 in the stand-in's data
            type(R.id.edOldPassword, "wrong" + i);
            type(R.id.edNewPassword, "new");
            type(R.id.edConfirmPassword, "new");
            tap(BUTTON_POSITIVE);
            drain();
            assertEquals(String.format(t(TranslationCaptions.ENTERING_OLD_PASSWORD_COUNT_ERROR), i), toast());
        }
        // This extra drain lets work started by the last failure finish before the lock is
        // checked.
        drain();

        assertTrue(standIn.server.getStore().isLocked(StandIn.REG_PASSWORD));
        assertEquals(2, PreferenceMapper.getLockState(home));
        // The next started activity must be the lock screen, and it is still open once pending
        // work has drained.
        LockScreenActivity lock = next(home, LockScreenActivity.class).get();
        drain();
        assertFalse(lock.isFinishing());
    }

    @Test
    public void lockedByTheServer423TheLockScreenStaysUntilASyncSucceeds() throws Exception {
        HomeActivity home = standIn.register(StandIn.REG1);
        // Locking REG1 in the store makes the next sync answer 423, as the test name says, which
        // opens the lock screen.
        standIn.server.getStore().lock(StandIn.REG1);
        shadowOf(home).clickMenuItem(R.id.ab_item_synchronize);
        drain();
        ActivityController<LockScreenActivity> lock = next(home, LockScreenActivity.class);
        drain();
        assertFalse(lock.get().isFinishing());

        // Unlocking only on the server is not enough; the lock screen leaves only after its own
        // sync succeeds.
        standIn.server.unlock(StandIn.REG1);
        // A sync started while data is being cleared is skipped: it does not count as a success.
        UpdateData.isClearingData = true;
        // Pausing and resuming the lock screen starts a sync; with isClearingData set that sync is
        // skipped, so the screen stays.
        lock.pause().resume();
        drain();
        // The flag is static, so it is reset straight after the drain, before the next resume.
        UpdateData.isClearingData = false;
        assertFalse(lock.get().isFinishing());

        lock.pause().resume();
        drain();
        // This resume's sync reaches the unlocked server and finishes the lock screen.
        assertTrue(lock.get().isFinishing());
    }

    @Test
    public void registrationTakenByAnotherDevice403ShowsTheAuthorisationDialog() throws Exception {
        HomeActivity home = standIn.register(StandIn.REG1);
        JsonObject other = new JsonObject();
        other.addProperty("registrationid", StandIn.REG1);
        other.addProperty("deviceid", "another-phone");
        // Registering REG1 for another device id straight through the store takes the registration
        // from this phone; the store answers 200.
        assertEquals(200, standIn.server.getStore().handle("RegisterDevice", "DB1", null, null, other).status);

        shadowOf(home).clickMenuItem(R.id.ab_item_synchronize);
        // The next sync is refused with 403, shows the authorisation dialog and leaves the app
        // marked as not authorised.
        dialog(t(TranslationCaptions.AUTHORIZATION_ERROR_DIALOG_MESSAGE));
        assertFalse(PreferenceMapper.isAppAutorized(home));
    }

    @Test
    public void passwordRequiredButNoneSet428AsksForANewPassword() throws Exception {
        // REG_NO_PASSWORD_SET registers without a password dialog; accepting the first sync then
        // asks for a new password.
        HomeActivity home = StandIn.home(standIn.server.registrationLink(StandIn.REG_NO_PASSWORD_SET));
        dialog(t(TranslationCaptions.INITIALIZE_DIALOG_FIRST_CAPTION));
        tap(BUTTON_POSITIVE);
        dialog(t(TranslationCaptions.NEW_PASSWORD_DIALOG_CAPTION));

        // The server can't be reached while the password is sent: it is asked for again.
        WebServiceStandIn gone = WebServiceStandIn.start(0, -1);
        PreferenceMapper.putUrl(home, gone.getBaseUrl());
        gone.stop();
        type(R.id.edNewPassword, "pw4");
        type(R.id.edConfirmPassword, "pw4");
        tap(BUTTON_POSITIVE);
        drain();
        PreferenceMapper.putUrl(home, standIn.server.getBaseUrl());
        dialog(t(TranslationCaptions.NEW_PASSWORD_DIALOG_CAPTION));
        type(R.id.edNewPassword, "pw4");
        type(R.id.edConfirmPassword, "pw4");
        tap(BUTTON_POSITIVE);
        drain();
        assertEquals(MD5.process("pw4"), standIn.server.getStore().passwordHash(StandIn.REG_NO_PASSWORD_SET));
        assertEquals(MD5.process("pw4"), PreferenceMapper.getPasswordHash(home));

        shadowOf(home).clickMenuItem(R.id.ab_item_synchronize);
        // With the password set, a manual sync asks through the plain initialize caption, not the
        // first-time one, and goes on to finish initialization.
        dialog(t(TranslationCaptions.INITIALIZE_DIALOG_CAPTION));
        tap(BUTTON_POSITIVE);
        waitFor(() -> PreferenceMapper.isInitialized(home));
    }

    @Test
    public void lostConnectionDuringRegistrationOffersToTryAgain() throws Exception {
        String link = standIn.server.registrationLink(StandIn.REG1);
        int port = standIn.server.getPort();
        // The link and port are read before stopping, so the same link can be served again later.
        standIn.server.stop();   // the connection is lost
        HomeActivity home = StandIn.home(link);
        dialog(t(TranslationCaptions.INTERNET_CONNECTION_ERROR_CAPTION));
        // The failed connection shows the error dialog and leaves the app unregistered.
        assertFalse(PreferenceMapper.isRegistered(home));

        standIn.server = WebServiceStandIn.start(port, 443);
        tap(BUTTON_POSITIVE);
        dialog(t(TranslationCaptions.INITIALIZE_DIALOG_FIRST_CAPTION));
        assertTrue(standIn.server.getStore().isRegistered(StandIn.REG1));
        assertTrue(PreferenceMapper.isRegistered(home));
    }
}
