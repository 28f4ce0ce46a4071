/*
 * Tests build one of these, call bindable for each service a screen binds to, trigger work, and
 * then call settle or await. settleUntil is the loop behind both. It idles the main looper, hands
 * each queued startService intent to a lazily created service with a fresh start id, and destroys
 * services that have stopped themselves, until the app goes quiet or a condition holds. The
 * running map, the last start id per class and the bound set are shared by these steps. A service
 * made by bindable or service() is the same instance that later receives start intents.
 */
package com.callera.kendangkoplo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the system's part under Robolectric, which runs no service by itself: each started intent
 * goes to the real service (created once, destroyed when it has stopped itself and nothing is
 * left for it), a binding gets the real service's binder, and the main looper is idled so that
 * broadcasts and posted work arrive. Work on other threads (IntentService, AsyncTask) is waited
 * for with bounded sleeps.
 */
final class AndroidSystem {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, created on first use by controller and removed once
     * the service is destroyed, so a later start builds a fresh instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The most recent start id handed to each class, compared with the id the service passes to
     * stopSelf.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    /**
     * One counter for all services, like the system's, so the first start gets id 1.
     */
    private int startId;

    /** The device's player knows every track it is given: each plays for half a second. */
    AndroidSystem() {
        // The second MediaInfo argument is the preparation delay; 0 lets prepare finish without
        // waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Makes bindService hand out the binder of the real service of this class. */
    AndroidSystem bindable(Class<? extends Service> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        // Calling controller here creates the service (onCreate) if it is not running yet and
        // calls onBind on that same instance.
        IBinder binder = controller(intent.getComponent()).get().onBind(intent);
        // Marking the class bound keeps stopFinishedServices from destroying it.
        bound.add(serviceClass.getName());
        // From now on bindService for this component hands out this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
        return this;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // Creates the service if nothing has started it yet.
        return (T) controller(new ComponentName(app, serviceClass)).get();
    }

    /** Delivers started intents and idles the main looper until the app has been quiet a while. */
    void settle() {
        // The condition never holds, so this returns only after 400 ms with nothing to run, or at
        // the ten-second deadline; the result is ignored.
        settleUntil(() -> false, 400);
    }

    /** Like settle, but returns as soon as the condition holds; fails after ten seconds. */
    void await(BooleanSupplier condition) {
        // The quiet window equals the deadline and can never elapse before it, so only the
        // condition ends this early; otherwise settleUntil returns false and the assertion fires.
        if (!settleUntil(condition, 10000)) {
            throw new AssertionError("condition not reached");
        }
    }

    private boolean settleUntil(BooleanSupplier condition, long quietMillis) {
        // The deadline is fixed from the start, so steady activity cannot keep the loop running
        // forever.
        long deadline = System.currentTimeMillis() + 10000;
        // Each new piece of work resets this, so quietMillis counts from the last sign of
        // activity.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            // Work that other threads posted to the main looper counts as activity too.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            }
            // Runs every task due on the main looper now, including broadcasts and posts from
            // worker threads.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked right after idling, before more services are started, so a
            // result delivered through the looper ends the wait at once.
            if (condition.getAsBoolean()) {
                return true;
            }
            // Only one started intent is taken per pass; the continue goes back to idling so that
            // whatever the start posted runs before the next intent.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                ServiceController<? extends Service> controller = controller(intent.getComponent());
                // The id is recorded before the start so that a stopSelf(id) made during it can
                // already be matched.
                lastStartIds.put(intent.getComponent().getClassName(), ++startId);
                controller.withIntent(intent).startCommand(0, startId);
                quietSince = System.currentTimeMillis();
                continue;
            }
            // Stopping is considered only once no started intent is pending, so a queued start is
            // never dropped by destroying its service first.
            stopFinishedServices();
            // E.g. with settle, 400 ms without main-looper work or started intents ends the loop
            // and returns whatever the condition says.
            if (System.currentTimeMillis() - quietSince >= quietMillis) {
                return condition.getAsBoolean();
            }
            try {
                // The 20 ms sleep gives IntentService and AsyncTask threads time to run before the
                // next pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller and the wait ends as failed.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    private void stopFinishedServices() {
        // A bound service stays, as it does on a device while a client is bound to it.
        running.entrySet().removeIf(entry -> {
            ServiceController<? extends Service> controller = entry.getValue();
            // An id of zero or less is treated as a plain stopSelf() that ends the service
            // whatever was started last.
            int stopId = shadowOf(controller.get()).getStopSelfId();
            if (!bound.contains(entry.getKey()) && shadowOf(controller.get()).isStoppedBySelf()
                    && (stopId <= 0 || stopId == lastStartIds.getOrDefault(entry.getKey(), 0))) {
                // destroy runs onDestroy; removing the entry lets a later start recreate the
                // service.
                controller.destroy();
                return true;
            }
            return false;
        });
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(ComponentName component) {
        // Keyed by class name, so a bind and later starts of the same class all reach one
        // instance.
        return running.computeIfAbsent(component.getClassName(), name -> {
            try {
                // The class is loaded by name from the intent's component; create runs onCreate
                // before the controller is stored.
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
