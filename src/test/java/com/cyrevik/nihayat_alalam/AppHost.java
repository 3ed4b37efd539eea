/*
 * Test helper. The constructor makes AsyncTasks synchronous, stubs media durations and registers
 * the two services' binders. open starts a screen, and run and runFor then pump the main looper
 * and hand each started intent to deliver, which gets the service once through service and calls
 * onStartCommand. Tests and app share the same service objects, since the map holds one per class.
 */
package com.cyrevik.nihayat_alalam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Does Android's part for the app under Robolectric, which only records started and bound
 * services: it creates each service the app asks for once, hands the bound ones' binders to their
 * connections, delivers started intents to onStartCommand (an IntentService's own worker thread
 * runs them), and gives the media player a duration for every track.
 */
final class AppHost {
    /**
     * Every track lasts 120,000 ms, two minutes, as far as the media player reports.
     */
    static final int TRACK_MILLIS = 120_000;

    /** What the media player was last given to play. */
    static DataSource played;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, created on the first request and then reused for binds and
     * deliveries alike.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * Incremented before each delivery, so the first start id is 1.
     */
    private int startId;
    /** Whether delivering an intent to an IntentService waits until its worker has handled it. */
    boolean waitForWorkers = true;

    AppHost() {
        // AsyncTasks do their background part at once, on the thread that executes them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            played = dataSource;
            // A two-minute duration with no preparation delay.
            return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
        });
        // The download cache is bound by its class alone; every other bind is the player's.
        Intent cache = new Intent(app, AudioCacheService.class);
        // Matches only this exact cache intent, while the player's binder is registered for its
        // component, whatever the intent carries.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
        Intent player = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(player.getComponent(),
                service(AudioService.class).onBind(player));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    <T extends Activity> T open(Class<T> screen) {
        // setup takes the screen through create, start and resume, after which run delivers the
        // services the screen started.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        run();
        return controller.get();
    }

    /** Delivers what the app started until nothing is left, with the main looper idle. */
    void run() {
        // At most 100 intents are delivered per call; any still queued after that are left for the
        // next run.
        for (int i = 0; i < 100; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric lists bindService's intents with the started ones; the app binds the
            // cache with an intent that carries no action, and Android does not start a service
            // that is only bound.
            if (intent.getAction() != null || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                deliver(intent);
            }
        }
    }

    /** Lets the app's clock run on, as playback and timers need. */
    void runFor(Duration duration) {
        // The first run delivers pending starts before the clock moves; the second delivers those
        // started by what the passing time ran.
        run();
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        run();
    }

    void deliver(Intent intent) {
        Service service;
        try {
            // The intent must name its component, and a class that cannot be loaded fails the
            // test.
            service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService && waitForWorkers) {
            // IntentService queues the intent on its own worker looper, and idling that looper
            // runs onHandleIntent now. With waitForWorkers false, the intent stays queued.
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
        // Lets the main thread handle what the service posted, such as broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
