/*
 * Stands in for the device under Robolectric. boot resets the static stubs and the services map,
 * prepares the settings folder and receivers, and sends BOOT_COMPLETED. run then drains the main
 * looper and turns each started-service intent into a ServiceController, kept per class in the
 * shared map, so a later start reaches the same instance. await repeats run until a condition
 * holds. service, sent, view, shown and type read what the app produced. boot must come first in
 * each test, because the other methods only see what was started through run after it.
 */
package jp.co.velralio.advop.auth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import jp.co.velralio.advop.auth.common.util.PreferenceFileUtils;
import stub.device.CatsDevice;
import stub.device.DeviceUsers;
import stub.device.PersonalizationAclProvider;
import stub.device.RestDevice;

/**
 * The host's part under Robolectric (the device and Android, not the app): boots the app as the device
 * does and runs the services that it starts. The start (DeviceStart) and the tests use it.
 */
public final class DeviceHost {

    /** The package of the custom-auth app that the second form of the start installs. */
    public static final String CUSTOM_APP = "com.example.customauth";
    /**
     * installCustomAuthApp appends each kind to this prefix, e.g. META + "login_ui", and stores it
     * as a true boolean in the package's meta-data.
     */
    private static final String META = "jp.co.velralio.isdk.sdkservice.auth.custom.";

    /**
     * Insertion order keeps the order in which services were first started. There is one
     * controller per class, so a service started twice is created once and gets two onStartCommand
     * calls.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    private DeviceHost() {
    }

    /**
     * Boots the app: the device's users and settings from stubs/device.properties, its empty settings folder, the REST stand-in on
     * loopback, the CATS stand-in on the application context, the personalization app's ACL provider; with kinds (login_ui, login_logic,
     * accounting), a custom-auth app declaring them is installed first. Then BOOT_COMPLETED, the services
     * it starts, and the monitor service's first resources.
     */
    public static Application boot(String... customKinds) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Everything static is cleared before it is loaded again, so a second boot starts from
        // empty stubs and an empty services map.
        services.clear();
        DeviceUsers.clear();
        CatsDevice.reset();
        try (InputStream in = new FileInputStream("stubs/device.properties")) {
            DeviceUsers.load(in);
        }
        // The file is opened a second time because the first load has used up its stream.
        try (InputStream in = new FileInputStream("stubs/device.properties")) {
            CatsDevice.load(in);
        }
        // the device's folder for the settings files that the app writes, new for each device
        File settings = new File(PreferenceFileUtils.DATA_DIR_PATH);
        // mkdirs comes before listFiles: listFiles returns null for a folder that does not exist,
        // and the loop would then throw.
        settings.mkdirs();
        for (File file : settings.listFiles()) {
            file.delete();
        }
        // The stubs are started before BOOT_COMPLETED so that the services find them on their
        // first start.
        CatsDevice.start(app);
        RestDevice.start();
        Robolectric.setupContentProvider(PersonalizationAclProvider.class, PersonalizationAclProvider.AUTHORITY);
        // Robolectric registers manifest receivers without their <data>: the package scheme's one by hand
        IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packages.addDataScheme("package");
        app.registerReceiver(new PackageReceiver(), packages);
        // The custom-auth app is installed before the boot broadcast, so the services see it when
        // they choose which of them runs.
        if (customKinds.length > 0) {
            installCustomAuthApp(CUSTOM_APP, customKinds);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The first run creates the services the boot receiver started. publishAll then pushes the
        // CATS resources, and the second run lets the services act on them.
        run();
        CatsDevice.publishAll();
        run();
        return app;
    }

    /** Installs an SDK app of that package with the custom-auth meta-data that such an app declares. */
    public static void installCustomAuthApp(String packageName, String... kinds) {
        // Each kind becomes one true boolean. With no kinds the package is installed with empty
        // meta-data.
        Bundle meta = new Bundle();
        for (String kind : kinds) {
            meta.putBoolean(META + kind, true);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = meta;
        // The package is added through the shadow package manager, so the app's package queries
        // find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Runs what is due on the main looper, and creates and starts, as Android would, each service that
     * the app started (a running service gets only onStartCommand), until nothing more is asked.
     */
    public static void run() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // The loop repeats because idling may start services, and starting a service may post more
        // work or start others. For example, the boot receiver starts a service, its
        // onStartCommand posts a task, and that task starts a second service. The loop only stops
        // once an idle leaves no started service waiting.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService takes the intent off the queue, so each start is handled once;
            // peekNextStartedService below only looks.
            while ((intent = app.getNextStartedService()) != null) {
                start(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (app.peekNextStartedService() != null);
    }

    @SuppressWarnings("unchecked")
    private static void start(Intent intent) {
        try {
            // The started intent must name its component; its class is loaded by name.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                // create runs onCreate only for the first start of a class; later starts reuse the
                // stored controller.
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            // The start id passed is the number of services created so far, e.g. 1 while only one
            // service exists.
            controller.withIntent(intent).startCommand(0, services.size());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the host until the condition holds (the app's background threads reach the device), at most 10 s. */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 s from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The condition is checked only after a run, so a condition that is already true still
            // costs one run.
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The 20 ms pause gives the app's background threads time to progress between rounds.
            Thread.sleep(20);
        }
    }

    /** The running service of that class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        // Lookup is by exact class, so asking for a superclass of a running service returns null.
        ServiceController<? extends Service> controller = services.get(cls);
        return controller == null ? null : (T) controller.get();
    }

    public static Map<Class<?>, ServiceController<? extends Service>> services() {
        // This is the live map, not a copy, so callers also see services started later.
        return services;
    }

    /** The last broadcast of that action that the app sent (a copy: the app's threads add to the list). */
    public static Intent sent(String action) {
        // reduce((a, b) -> b) keeps the last match in send order; the result is null when nothing
        // of that action was sent.
        return List.copyOf(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
                .filter(i -> action.equals(i.getAction())).reduce((a, b) -> b).orElse(null);
    }

    /** The shown view of that id in the windows the app added. */
    public static View view(int id) {
        Application app = RuntimeEnvironment.getApplication();
        // Every window the app added through the window manager is searched, and the first shown
        // match wins.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View w : wm.getViews()) {
            View v = w.findViewById(id);
            if (v != null && v.isShown()) {
                return v;
            }
        }
        // The failure message names the id's resource entry rather than its number.
        throw new AssertionError("no view " + app.getResources().getResourceEntryName(id));
    }

    public static boolean shown(int id) {
        // Turns view's AssertionError into false, so a test can check for absence without failing.
        try {
            view(id);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** The user types into that field. */
    public static void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }
}
