/*
 * Expands dot-prefixed shorthand codes in text into stored narrative notes. The constructor starts
 * a background thread that reads every Narrative from the database and files its note under the
 * upper-cased id: private narratives go in the personal map, all others in the firm-wide map.
 * replaceCodes first joins that thread so the maps are complete. It then replaces one code and
 * passes the inserted note through the caller's PauseCodesProcessor.
 */
package com.pelvalix.utils.narrative;

import android.text.TextUtils;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Narrative;
import com.pelvalix.utils.Logger;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NarrativeCodesManager {
    private static final String TAG = NarrativeCodesManager.class.getSimpleName();

    private Object mCodesLock = new Object();
    private Map<String, String> mFirmWideCodes = new HashMap<String, String>();
    private Map<String, String> mPersonalCodes = new HashMap<String, String>();
    /**
     * A code is a dot, then one or more letters, digits or listed symbols, then a space, so "see
     * .abc now" yields group "abc"; a code at the very end of the text, with no trailing space, is
     * not matched.
     */
    private final Pattern CODE_PATTERN = Pattern
            .compile("\\.([a-zA-Z0-9\\@\\#\\$\\%\\^\\&\\*\\(\\)\\_\\-\\+\\<\\>\\/]+) ");
    private final Thread mCodesLoader = new Thread(new Runnable() {

        @Override
        public void run() {
            List<Narrative> narratives = null;

            try {
                narratives = DatabaseHelper.getHelper().getNarrativeDAO().getAll();
            } catch (SQLException e) {
                Logger.getLogger().error(TAG, e);
                e.printStackTrace();
            }

            // If the query failed, both maps stay empty and replaceCodes returns every text
            // unchanged.
            if (narratives != null)
                synchronized (mCodesLock) {
                    for (Narrative narrative : narratives)
                        if (narrative.isPrivate())
                            mPersonalCodes.put(narrative.getId().toUpperCase(Locale.US), narrative.getNote());
                        else
                            mFirmWideCodes.put(narrative.getId().toUpperCase(Locale.US), narrative.getNote());
                }
        }
    });

    public NarrativeCodesManager() {
        mCodesLoader.start();
    }

    private void waitForLoaderThread() {
        try {
            mCodesLoader.join();
        } catch (InterruptedException e) {
            Logger.getLogger().error(TAG, e);
            e.printStackTrace();
        }
    }

    /**
     * Lookup ignores case and prefers a firm-wide note over a personal one. Codes with no note are
     * skipped, and the loop stops after the first replacement, so any later codes stay in the
     * text.
     */
    public String replaceCodes(String text, PauseCodesProcessor pcProcessor) {
        waitForLoaderThread();

        String codeWord, narrative;
        Matcher matcher = CODE_PATTERN.matcher(text);
        while (matcher.find()) {
            codeWord = matcher.group(1);
            narrative = mFirmWideCodes.get(codeWord.toUpperCase(Locale.US));
            if (narrative == null)
                narrative = mPersonalCodes.get(codeWord.toUpperCase(Locale.US));
            if (!TextUtils.isEmpty(narrative)) {
                char ch = narrative.charAt(0);
                // Carries a capital first letter over from the code: ".Tx " with the note "take x"
                // becomes "Take x".
                if (Character.isLowerCase(ch) && Character.isUpperCase(codeWord.charAt(0)))
                    narrative = Character.toUpperCase(ch) + narrative.substring(1);
            }
            if (narrative != null) {
                narrative = pcProcessor.processPauseCodes(narrative);
                // The match covers the dot and the trailing space, so the space is put back after
                // the note; an empty note still removes the code.
                text = text.substring(0, matcher.start()) + narrative + " "
                        + text.substring(matcher.end(), text.length());
                break;
            }
        }
        return text;
    }

    public static interface PauseCodesProcessor {
        public String processPauseCodes(String text);
    }
}
