/*
 * Test helpers that put the SDK back to a known process state, start the stub server and point
 * Config.apiUrl at it, and read or write private fields by reflection. await drives the
 * Robolectric main looper while background work finishes. Recorder queues listener callbacks so
 * the test thread can take them in arrival order. Each test class shown calls resetProcess first
 * in its setUp, before the SDK is started.
 */
package com.ixnoria;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnoria.core.Config;
import com.ixnoria.core.Ixnoria;
import com.ixnoria.core.SessionState;
import com.ixnoria.core.StateFlags;
import com.ixnoria.core.UpdateNotifier;
import com.ixnoria.core.sensing.CellTracker;
import com.ixnoria.core.sensing.MotionSensor;
import com.ixnoria.core.sensing.WifiScanner;
import com.ixnoria.stub.StubApiServer;
import com.ixnoria.user.callback.ALEventListener;
import com.ixnoria.user.content.data.ALEvents;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Shared by the tests: a clean process state, the stub server, waiting, and a listener. */
public final class TestSupport {
    public static final int APP_ID = 4242;
    public static final String SECRET = "test-secret";

    /**
     * Values of Config's public fields, read as statics when this class first loads, so before any
     * test code has changed them; resetProcess writes them back.
     */
    private static final Map<Field, Object> CONFIG_DEFAULTS = new HashMap<Field, Object>();

    static {
        for (Field f : Config.class.getFields()) {
            try {
                CONFIG_DEFAULTS.put(f, f.get(null));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Undoes what earlier tests left in the SDK's singletons, flags and settings. */
    public static void resetProcess() throws Exception {
        Ixnoria old = Ixnoria.getInstance();
        if (old != null) {
            old.teardown();
        }
        // Singleton references and counters are overwritten by reflection, private ones included,
        // because setStatic makes each field accessible first.
        setStatic(Ixnoria.class, "instance", null);
        setStatic(CellTracker.class, "instance", null);
        setStatic(MotionSensor.class, "instance", null);
        setStatic(MotionSensor.class, "callCount", 0);
        setStatic(MotionSensor.class, "lastSmoothed", 3);
        setStatic(WifiScanner.class, "instance", null);
        setStatic(WifiScanner.class, "stableCount", 0);
        setStatic(WifiScanner.class, "confidence", 3);
        WifiScanner.latestResults = null;
        setStatic(Class.forName("com.ixnoria.core.NetworkStateMonitor"), "instance", null);
        // Every Config field is restored from the snapshot, undoing what a test set, such as
        // intervals or apiUrl.
        for (Map.Entry<Field, Object> e : CONFIG_DEFAULTS.entrySet()) {
            e.getKey().set(null, e.getValue());
        }
        // Session, observers and flags are reset after the singletons are cleared; startState is
        // set to 0 on top of StateFlags.reset.
        SessionState.getInstance().reset();
        UpdateNotifier.getInstance().clearObservers();
        StateFlags.reset();
        StateFlags.startState = 0;
    }

    /** The SDK started with an account saved as registration saves it. */
    public static Ixnoria signedIn(android.app.Application app) {
        // The account is saved directly, with no request to any server, so this works in tests
        // that start no stub.
        Ixnoria ixnoria = Ixnoria.init(app);
        ixnoria.getProfileManager().saveAccount("uid-1", "walker", "tok", 77, 1700000000L);
        return ixnoria;
    }

    public static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Looks only at the target's own class, not its superclasses, unlike get below.
     */
    public static void setField(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * Walks from the target's class up through its superclasses until a field of that name is
     * found, reading a static one with a null target; when no class declares it, the
     * NoSuchFieldException from the top class is rethrown.
     */
    public static Object get(Object target, String name) throws Exception {
        Class<?> c = target.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(Modifier.isStatic(f.getModifiers()) ? null : target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    /** Starts the stub on a free port of this machine, with stubs/stays.json unless given, and points the SDK at it. */
    public static StubApiServer startStub(File stays) throws Exception {
        // Port 0 lets the stub take a free port; the app id is passed as text, and SECRET is the
        // secret that register must send.
        StubApiServer stub = new StubApiServer(0, String.valueOf(APP_ID), SECRET,
                stays != null ? stays : new File("stubs/stays.json"));
        stub.start();
        // SDK requests made after this go to the stub.
        Config.apiUrl = stub.getUrl();
        return stub;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline, so one already true returns at once;
        // otherwise each pass runs pending main-thread work, then sleeps 20 ms so background
        // threads can move, and after ten seconds an AssertionError fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A listener that keeps what the SDK tells it. */
    public static final class Recorder implements ALEventListener {
        /**
         * Callbacks come on each request's own thread, so a blocking queue hands them to the test
         * thread; each entry holds the event, then its data.
         */
        public final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

        public void handleEvent(ALEvents event, Object data) {
            events.add(new Object[] { event, data });
        }

        public Object[] next() throws InterruptedException {
            // Waits up to ten seconds for the next callback and fails with an AssertionError when
            // none arrives.
            Object[] e = events.poll(10, TimeUnit.SECONDS);
            if (e == null) {
                throw new AssertionError("no event");
            }
            return e;
        }
    }
}
