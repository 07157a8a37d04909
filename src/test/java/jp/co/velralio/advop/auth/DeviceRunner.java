/*
 * Robolectric runner used by the test classes here. It changes how the sandbox loads classes for
 * each test method and stops the REST stub that belongs to that method's sandbox after the test.
 * createClassLoaderConfig is called per method, so each method gets its own configuration.
 */
package jp.co.velralio.advop.auth;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with HttpClient 4.5 as the app's org.apache.http: android-all carries old copies of some
 * of its classes (AllowAllHostnameVerifier without INSTANCE), which the sandbox would otherwise prefer;
 * and a new process (class loader) for each test.
 */
public class DeviceRunner extends RobolectricTestRunner {

    public DeviceRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // doNotAcquirePackage leaves org.apache.http to the parent class loader, so the HttpClient
        // on the test classpath is used instead of the android-all copies.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                // a class loader of its own for each test, so that each boot starts the app's
                // process anew, its singletons included
                .doNotAcquireClass(method.getDeclaringClass().getName() + "#" + method.getName())
                .build();
    }

    /** The device's REST server of that process stops with it. */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            // RestDevice is loaded through the test's own sandbox class loader, because that copy
            // holds the server the test started; the runner's own copy of the class would have
            // separate statics.
            bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass("stub.device.RestDevice")
                    .getMethod("stop").invoke(null);
        } catch (ReflectiveOperationException e) {
            // A failed reflective call fails the test rather than leaving a server running
            // unnoticed.
            throw new IllegalStateException(e);
        }
        // The server is stopped before Robolectric tears the sandbox down.
        super.afterTest(method, bootstrappedMethod);
    }
}
