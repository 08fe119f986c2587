/*
 * Drives app services and the main looper by hand for Robolectric tests. runStartedServices drains
 * the shadow application's started-service queue, each intent going through deliver, which creates
 * the service, calls its onHandleIntent reflectively, idles the main looper and destroys it. Call
 * reset before each test so broadcasts from earlier tests are gone.
 */
package com.bradetro.osomdospassaros.TrincaFerro.Trinca.Cantodetrinca.completos;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the part of the system for the tests: it delivers the intents that the app started to
 * its services, and runs the main looper until what the app posted has arrived.
 */
final class TestApp {
    private TestApp() {
    }

    /** LocalBroadcastManager is a process-wide singleton: each test starts with a new one. */
    static void reset() throws Exception {
        // The field is static, so set(null, null) clears it, and the next lookup builds a new
        // manager.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Delivers every started service intent, and those they start in turn, in order. */
    static void runStartedServices() throws Exception {
        Intent intent;
        // The queue is re-read after each delivery, so services started while handling are also
        // delivered; the loop ends on null.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            deliver(intent);
        }
    }

    /** Creates the intent's service, handles the intent as its worker would, and destroys it. */
    @SuppressWarnings("unchecked")
    static void deliver(Intent intent) throws Exception {
        // Needs an explicit component whose class is a Service.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        org.robolectric.android.controller.ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        handle(controller.get(), intent);
        controller.destroy();
    }

    static void handle(Service service, Intent intent) throws Exception {
        // Looked up on IntentService, so only its subclasses work; the call runs on the test
        // thread.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // Runs what the handler posted before destroy.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked first, so one that already holds returns without idling.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            idle();
        }
    }
}
