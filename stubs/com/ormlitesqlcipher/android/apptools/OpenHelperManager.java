/*
 * Stand-in for com.ormlitesqlcipher.android.apptools.OpenHelperManager (ormlite-sqlcipher).
 *
 * Why: the ormlite-sqlcipher library is not served, and SQLCipher (a native engine built for phones
 * only) cannot be loaded on a JVM; the helpers it hands out are the plain-database stand-ins of
 * this package. It offers only the member the app calls.
 */
package com.ormlitesqlcipher.android.apptools;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class OpenHelperManager {

    private static OrmLiteSqliteOpenHelper helper = null;
    private static Context helperContext = null;

    public OpenHelperManager() {
    }

    /**
     * Returns the one shared helper of the application, building it on the first call through the
     * class's public (Context) constructor with the application context.
     */
    public static synchronized <T extends OrmLiteSqliteOpenHelper> T getHelper(Context context,
            Class<T> openHelperClass) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        // One helper per process, that is per application object (a host that starts the
        // application anew, as a test runner does, gets a new one).
        if (helper == null || helperContext != appContext) {
            helper = construct(appContext, openHelperClass);
            helperContext = appContext;
        } else if (!openHelperClass.isInstance(helper)) {
            throw new IllegalStateException("Helper class was " + helper.getClass() + " but is trying to be reset to "
                    + openHelperClass);
        }
        return openHelperClass.cast(helper);
    }

    private static <T extends OrmLiteSqliteOpenHelper> T construct(Context context, Class<T> openHelperClass) {
        try {
            Constructor<T> constructor = openHelperClass.getConstructor(Context.class);
            return constructor.newInstance(context);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Could not find public constructor that has a single (Context) argument for helper class "
                    + openHelperClass, e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Could not construct instance of helper class " + openHelperClass,
                    e.getCause() != null ? e.getCause() : e);
        } catch (Exception e) {
            throw new IllegalStateException("Could not construct instance of helper class " + openHelperClass, e);
        }
    }
}
