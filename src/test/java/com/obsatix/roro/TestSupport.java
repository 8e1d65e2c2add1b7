/*
 * Helpers shared by the Robolectric tests: the application context, a recorder for local
 * broadcasts, idling of the main looper, and a loop that runs started services by hand. Local
 * broadcasts and posted work land on the main looper, so callers idle it before they read any
 * result; runStartedServices and waitUntil idle between their own steps for the same reason.
 */
package com.obsatix.roro;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android system's part for the tests: delivers local broadcasts and runs the services
 * that the code started.
 */
final class TestSupport {

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Returns a list that fills with every local broadcast of these actions.
     */
    static List<Intent> record(String... actions) {
        // The receiver is never unregistered, so the list keeps growing for as long as the
        // broadcast manager keeps it.
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter(actions));
        return received;
    }

    /**
     * Matches these actions in the default category, which every broadcast of the code carries.
     */
    static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // All of an intent's categories must appear in the filter, so without this line an intent
        // carrying CATEGORY_DEFAULT would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    static void idle() {
        // Runs every task already queued on the main looper, which is where local broadcasts are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs each service that was started, in turn, on this thread, until none is left.
     */
    static void runStartedServices() throws Exception {
        idle();
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so every start runs once;
        // services started while one is handled join the queue and run in later rounds.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Object service = Robolectric.buildService(type.asSubclass(android.app.Service.class), intent)
                    .create().get();
            // getDeclaredMethod finds only a method that the service class declares itself, and
            // setAccessible lets a protected onHandleIntent be called.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            idle();
        }
    }

    /**
     * Waits for work on other threads, such as a FileDeleteTask, delivering main thread messages.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Tries at most 500 times, 10 ms apart (about five seconds), idling after each sleep so
        // that results posted to the main thread arrive.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Checks once more and fails the test if the time ran out.
        assertTrue(condition.call());
    }
}
