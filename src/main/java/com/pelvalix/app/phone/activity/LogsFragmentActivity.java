/*
 * Shows the event log list and shares a single log entry as plain text through ACTION_SEND.
 * onCreate puts a new LogsFragmentList into the listFragment container. On tablets only, this
 * activity inflates a share menu and passes it to the fragment; phones fall back to the base menu.
 * Share reads the fragment's activated log. The static shareLog is public and needs only a
 * Context, so other screens can call it too. It collects device, app and account settings plus the
 * entry's fields, puts localized captions in front of each, and builds a subject line and a
 * multi-line body.
 */
package com.pelvalix.app.phone.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvalix.analytics.Analytics;
import com.pelvalix.app.R;
import com.pelvalix.app.activity.BaseActivity;
import com.pelvalix.entities.EventLog;
import com.pelvalix.fragments.LogsFragmentList;
import com.pelvalix.utils.DateUtil;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.TranslationCaptions;
import com.pelvalix.utils.TranslationsManager;
import com.pelvalix.utils.UIUtils;
import com.pelvalix.utils.Utils;

public class LogsFragmentActivity extends BaseActivity {

    private static final String TAG = "LogsFragmentActivity";
    /**
     * Created again on every onCreate; the replace call swaps out whatever fragment the container
     * held before, so only the newest list is shown.
     */
    private LogsFragmentList listFragment = null;
    /**
     * Stays null on phones, because only the tablet branch stores it; updateMenuTranslations
     * checks for null, so retitling is skipped there.
     */
    private Menu menu = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.logs_fragment_activity_layout);
        listFragment = new LogsFragmentList();

        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();

        ft.replace(R.id.listFragment, listFragment);
        ft.attach(listFragment);
        ft.commit();

        getBaseActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getBaseActionBar().setDisplayHomeAsUpEnabled(true);

        Analytics.trackSettingsMore("Access Event Log", null);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        // Only tablets get the share item here, and the same menu is handed to the list fragment.
        if (UIUtils.isTablet(this)) {
            getSupportMenuInflater().inflate(R.menu.log_detail_menu, menu);
            updateMenuTranslations(menu);
            result = Utils.createMenu(this, menu, UIUtils.isHoneycombTablet(getBaseContext()), BaseActivity.OptionMenu.NONE);
            this.menu = menu;
            // The list fragment gets the menu after inflation and translation, so it sees the
            // share item already titled.
            listFragment.setMenu(menu);
        } else {
            result = super.onCreateOptionsMenu(menu);
        }
        return result;
    }

    private void updateMenuTranslations(Menu menu) {
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.item_share);
            item.setTitle(TranslationsManager.getInstance().getTString(TranslationCaptions.MENU_SHARE));
        }
    }

    @Override
    public void updateTranslations() {
        updateMenuTranslations(this.menu);
        super.updateTranslations();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Up calls finish and then falls through into default, so the base class still handles
            // the item and its return value is used.
            case android.R.id.home:
                finish();
            default:
                result = super.onOptionsItemSelected(item);
                break;

            case R.id.item_share:
                // The share item is inflated only on tablets, so this check keeps phones from
                // sharing even if the id arrives some other way.
                if (UIUtils.isTablet(this)) {
                    shareLog(this, listFragment.getActivatedLog());
                }
                result = true;
                break;
        }
        return result;
    }

    /**
     * The log must be non-null, because its date, type and fields are read without checks. A type
     * the switch below does not list shows as "null" in the text, since getLogTypeString returns
     * null for it.
     */
    public static void shareLog(Context ctx, EventLog log) {
        String content;
        String subject;
        String logDate = DateUtil.getEvenLogsFullDateTime(log.getDate(), DateUtil.getLocalTimeZone());
        String logType = getLogTypeString(log);
        String deviceId = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
        // Build.HOST goes in parentheses after the release, for example "Android 4.4(buildhost)".
        String osVersion = "Android " + Build.VERSION.RELEASE + "(" + Build.HOST + ")";
        String appVersion = null;
        try {
            // If the package lookup fails, the error is logged and appVersion stays null;
            // String.format then prints "null" in both the subject and the body.
            appVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.getLogger().error(TAG, e);
        }
        String serverInfo = PreferenceMapper.getUrl(ctx);
        String databaseInfo = PreferenceMapper.getDataBasaAlias(ctx);
        String timeKeeperId = PreferenceMapper.getTimekeeper(ctx);
        String operatorId = PreferenceMapper.getOperator(ctx);
        String dteId = PreferenceMapper.getDeviceId(ctx);

        String message = log.getDescription();
        String stackTrace = log.getStackTrace();
        String tag = log.getTag();

        // Every caption except the short version caption gets a trailing colon; the version
        // caption in the subject reads directly into the version number.
        String EVENT_LOG_SHARE_SUBJ_PREFIX_CAPTION = TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_SHARE_SUBJ_PREFIX_CAPTION) + ":";
        String EVENT_LOG_SHARE_DATE_CAPTION = TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_SHARE_DATE_CAPTION) + ":";
        String EVENT_LOG_SHARE_APP_VERSION_CAPTION = TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_SHARE_VERSION_CAPTION);
        String EVENT_LOG_SHARE_TYPE_CAPTION = TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_SHARE_SEVERITY_CAPTION) + ":";
        String EVENT_LOG_SHARE_DEVICE_CAPTION = TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_SHARE_DEVICE_CAPTION) + ":";
        String EVENT_LOG_SHARE_PLATFORM_CAPTION = TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_SHARE_SYSTEM_CAPTION) + ":";
        String EVENT_LOG_SHARE_VERSION_CAPTION_FULL = TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_SHARE_VERSION_CAPTION_FULL) + ":";
        String EVENT_LOG_SHARE_SERVICE_CAPTION = TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_SHARE_SERVICE_CAPTION) + ":";
        String EVENT_LOG_SHARE_DB_ALIAS_CAPTION = TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_SHARE_DB_ALIAS_CAPTION) + ":";
        String EVENT_LOG_SHARE_TIMEKEEPER_CAPTION = TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_SHARE_TIMEKEEPER_CAPTION) + ":";
        String EVENT_LOG_SHARE_OPERATOR_CAPTION = TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_SHARE_OPERATOR_CAPTION) + ":";
        String EVENT_LOG_SHARE_DTE_ID_CAPTION = TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_SHARE_DTE_ID_CAPTION) + ":";
        String EVENT_LOG_SHARE_MESSAGE_CAPTION = TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_SHARE_MESSAGE_CAPTION) + ":";
        String EVENT_LOG_SHARE_TAG_CAPTION = TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_SHARE_TAG_CAPTION) + ":";
        String EVENT_LOG_SHARE_STACK_CAPTION = TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_SHARE_STACK_CAPTION) + ":";


        // Subject shape: "<prefix>: <date> - <type>; <version caption> <version>", for example
        // "Log: 01/02 10:00 - Error; v 3.1".
        String messagePattern = "%s %s - %s; %s %s";
        subject = String.format(messagePattern,
                EVENT_LOG_SHARE_SUBJ_PREFIX_CAPTION,
                logDate,
                logType,
                EVENT_LOG_SHARE_APP_VERSION_CAPTION,
                appVersion);

        // Ten caption/value pairs, one per line, each ending in a newline, so the optional lines
        // added below start on fresh lines.
        messagePattern = "%s %s\n%s %s\n%s %s\n%s %s\n%s %s\n%s %s\n%s %s\n%s %s\n%s %s\n%s %s\n";
        content = String.format(messagePattern,
                EVENT_LOG_SHARE_DATE_CAPTION, logDate,
                EVENT_LOG_SHARE_TYPE_CAPTION, logType,
                EVENT_LOG_SHARE_DEVICE_CAPTION, deviceId,
                EVENT_LOG_SHARE_PLATFORM_CAPTION, osVersion,
                EVENT_LOG_SHARE_VERSION_CAPTION_FULL, appVersion,
                EVENT_LOG_SHARE_SERVICE_CAPTION, serverInfo,
                EVENT_LOG_SHARE_DB_ALIAS_CAPTION, databaseInfo,
                EVENT_LOG_SHARE_TIMEKEEPER_CAPTION, timeKeeperId,
                EVENT_LOG_SHARE_OPERATOR_CAPTION, operatorId,
                EVENT_LOG_SHARE_DTE_ID_CAPTION, dteId
        );

        // The tag line is added only for a non-null, non-empty tag; the message line is always
        // added; the stack trace line is added under the same rule as the tag.
        if (log.getTag() != null &&
                !log.getTag().equalsIgnoreCase("")) {
            content = String.format("%s%s %s\n", content, EVENT_LOG_SHARE_TAG_CAPTION, tag);
        }
        content = String.format("%s%s %s\n", content, EVENT_LOG_SHARE_MESSAGE_CAPTION, message);
        if (log.getStackTrace() != null &&
                !log.getStackTrace().equalsIgnoreCase("")) {
            content = String.format("%s%s %s\n", content, EVENT_LOG_SHARE_STACK_CAPTION, stackTrace);
        }


        // The chooser is left to the system; any app that accepts text/plain can take the subject
        // and body.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        ctx.startActivity(emailIntent);
    }

    /**
     * Maps the four known log types to localized captions. Any other value leaves the result null,
     * and a null type makes the enum switch throw NullPointerException.
     */
    private static String getLogTypeString(EventLog log) {
        String result = null;
        switch (log.getType()) {
            case VERBOSE:
                result = TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_VERBOSE_TYPE_CAPTION);
                break;
            case EVENT:
                result = TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_EVENT_TYPE_CAPTION);
                break;
            case WARNING:
                result = TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_WARNING_TYPE_CAPTION);
                break;
            case ERROR:
                result = TranslationsManager.getInstance().getTString(TranslationCaptions.EVENT_LOG_ERROR_TYPE_CAPTION);
                break;
        }
        return result;
    }

}
