package com.pelvalix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import android.content.Context;
import android.net.Uri;

import com.pelvalix.utils.AccountManager;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.webservice.ParserManager;

/** Test set-up through the app's own code. */
public final class Fixtures {

    /** A registration link as the firm sends it; its server address is closed unless a test serves it. */
    public static final String LINK = "http://register.example/?tk=TK1&op=OP1&mail=tk1%40firm.example"
            + "&db=DB1&url=http%3A%2F%2F127.0.0.1%3A9%2Fsvc&regId=5d1f4c2a-7b3e-4a91-9c6d-0a1b2c3d4e01";

    private Fixtures() {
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
