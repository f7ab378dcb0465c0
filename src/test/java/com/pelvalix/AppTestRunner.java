package com.pelvalix;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the org.apache.http classes taken from the class path (HttpClient 4.5.14,
 * which pom.xml puts before android-all). The sandbox would otherwise take android-all's few
 * copies first, whose old SSLSocketFactory makes every HTTPS call of DefaultHttpClient fail with
 * IncompatibleClassChangeError. That class is also named on its own: Robolectric reuses a sandbox
 * whose configuration equals this one, and its equality leaves the packages out.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
    }
}
