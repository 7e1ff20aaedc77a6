package net.norritix.ayatruqyah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part for services under Robolectric, which records starts and binds
 * but runs no service: each started intent reaches onStartCommand of one instance per class, and
 * binds of a prepared service get its own binder.
 */
public final class ServiceRunner {

    /**
     * One instance per service class, like the system; emptied whenever the application changes.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static Application application;
    /**
     * Counts up from 1 across all starts and is not reset with a new application.
     */
    private static int startId;

    private ServiceRunner() {
    }

    private static ShadowApplication app() {
        Application current = RuntimeEnvironment.getApplication();
        if (current != application) {
            // A new test has a new application: forget the services of the last one.
            application = current;
            services.clear();
            ignoreBinds();
        }
        return shadowOf(current);
    }

    /** Robolectric records binds among the started services; the system starts nothing for a bind. */
    private static void ignoreBinds() {
        try {
            Field field = ShadowInstrumentation.class.getDeclaredField("startedServices");
            field.setAccessible(true);
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            @SuppressWarnings("unchecked")
            List<Intent.FilterComparison> started = (List<Intent.FilterComparison>) field.get(instrumentation);
            field.set(instrumentation, new ArrayList<Intent.FilterComparison>(started) {
                @Override
                public boolean add(Intent.FilterComparison intent) {
                    // A record made anywhere below a method named bindService is dropped, so step
                    // never hands a bind's intent to onStartCommand.
                    for (StackTraceElement element : new Throwable().getStackTrace()) {
                        if (element.getMethodName().equals("bindService")) {
                            return false;
                        }
                    }
                    return super.add(intent);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service class, created (onCreate) when it has none. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T get(Class<T> cls) {
        app();
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls, new Intent(application, cls)).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Answers binds of this service, with any of the actions given or none, with its binder. */
    public static <T extends Service> T bindable(Class<T> cls, String... actions) {
        // get comes first: it calls app(), which sets application before ComponentName uses it.
        T service = get(cls);
        ComponentName name = new ComponentName(application, cls);
        ShadowApplication shadow = app();
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(application, cls), name,
                service.onBind(new Intent(application, cls)));
        for (String action : actions) {
            Intent intent = new Intent(action, null, application, cls);
            shadow.setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
        return service;
    }

    /** Ends a service as the system does when nothing holds it any more. */
    public static void destroy(Class<? extends Service> cls) {
        app();
        Service service = services.remove(cls);
        if (service != null) {
            // Only onDestroy runs; the next get creates a fresh instance and calls its onCreate.
            service.onDestroy();
        }
    }

    /** Delivers the starts recorded so far and runs what the main looper has; true if any ran. */
    public static boolean step() {
        ShadowApplication shadow = app();
        // Read before idling, since idle empties the queue and the answer would be lost.
        boolean worked = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Idling after each start lets starts it caused join this same loop.
        while ((intent = shadow.getNextStartedService()) != null) {
            worked = true;
            try {
                // Throws NullPointerException for a start intent without a component.
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                get(cls).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return worked;
    }

    /** Steps until the condition holds; fails after the timeout. */
    public static void runUntil(BooleanSupplier condition, long timeoutMillis) {
        // Wall-clock time; at least one step runs, even for a timeout of 0.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            }
            try {
                // The pause gives background threads time to post to the main looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Steps until nothing is left to run for a while (background work included). */
    public static void runAll() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 30000;
        // Ends after 300 ms with no step doing anything, or after 30 s without failing; background
        // work counts only once it reaches the main looper or starts a service.
        while (System.currentTimeMillis() - quietSince < 300 && System.currentTimeMillis() < end) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
