package com.draderen.gotsevenalbumoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part that Robolectric leaves out: it binds AudioCacheService, hands each started intent to
 * its service (one running instance of a Service; an IntentService handles each intent in a new one)
 * and delivers the broadcasts on the main looper.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class. Holds the cache service and each non-IntentService started so far, so each
     * gets one instance across starts.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /** the intents handed to the services */
    final List<Intent> started = new ArrayList<>();

    Host() {
        // The cache service is created once. Binding to it answers with this instance's binder, so
        // bound clients and service(AudioCacheService.class) share it.
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class, cache);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    /** the running instance of a Service */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // Null for a class never started, and always null for an IntentService, whose instances
        // are not kept.
        ServiceController<?> controller = services.get(serviceClass);
        return controller == null ? null : (T) controller.get();
    }

    /** run the started services and deliver the broadcasts until nothing is left to do */
    void run() {
        idle();
        // Idling after each start lets the handled intent's broadcasts and further starts show up
        // before the next poll. The loop ends when a poll after idling finds nothing.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            start(intent);
        }
    }

    /** the started intents, for a test that hands them on itself */
    Intent nextStartedService() {
        // Idles first, so work queued on the main looper records its starts before the poll.
        idle();
        return shadowOf(app).getNextStartedService();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void start(Intent intent) {
        // Robolectric records bindService as a start too: the registered binder answers that bind
        if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) return;
        started.add(intent);
        try {
            Class serviceClass = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                // A fresh IntentService per intent, destroyed after handling that one intent.
                Robolectric.buildIntentService(serviceClass, intent).create().handleIntent().destroy();
            } else {
                // Every start passes flags 0 and start id 1, so the id does not count starts.
                services.computeIfAbsent(serviceClass, c -> Robolectric.buildService((Class) c).create())
                        .withIntent(intent).startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            // A component class that is not on the classpath fails the test.
            throw new AssertionError(e);
        }
    }

    /** the broadcasts of those actions that LocalBroadcastManager delivers from now on */
    static List<Intent> record(Context context, String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // A filter matches only if it holds every category of the intent. This admits intents that
        // carry DEFAULT; intents with no categories match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the main looper, so the list fills only when it is idled.
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** deliver the main looper's messages until the condition holds, for work on other threads */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 s. The condition is checked before each idle, so one
        // already true returns without idling.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }
}
