package com.mivorio.dev137436.app221868;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the device's part for the app's services under Robolectric, which only records binds and
 * starts: a bind of a bound service gets that service's own binder, and each started intent is
 * delivered to its service (IntentServices handle theirs on the spot).
 */
final class ServiceHost {
    /**
     * Keyed by the service class name, which is the component name that started intents carry.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> bound = new LinkedHashMap<>();
    private final List<Intent> binds = new ArrayList<>();
    /**
     * Counts start ids across this host's life, from 1 upward.
     */
    private int startId;

    /** Hosts the services the screens bind, with the intents they bind them by. */
    ServiceHost() {
        // These intents must match the ones the screens bind with, or the bind gets no binder.
        host(AudioService.class, new Intent("com.mivorio.dev137436.app221868.audio.action.START", null, app, AudioService.class));
        host(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    private void host(Class<? extends Service> type, Intent bind) {
        // One created instance per type. Its binder, get() and startCommand all reach the same
        // service.
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), controller.get().onBind(bind));
        bound.put(bind.getComponent().getClassName(), controller);
        binds.add(bind);
    }

    <T extends Service> T get(Class<T> type) {
        // Only the hosted types are found. For any other type the map gives null and this throws a
        // NullPointerException.
        return type.cast(bound.get(type.getName()).get());
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            // filterEquals compares action, data, type, component and categories, not extras.
            if (bind.filterEquals(intent)) return true;
        }
        return false;
    }

    /**
     * Delivers the started intents, and those their handling starts, until none is left; returns
     * the ones of services it does not run (SetRingtoneService, whose work is its own issue's).
     */
    List<Intent> deliver() throws Exception {
        List<Intent> others = new ArrayList<>();
        Intent intent;
        // Runs the main-thread work queued before the call, so the services it starts are already
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Throws ClassNotFoundException if the component names a class that is not on the test
            // classpath.
            Class<?> type = Class.forName(name);
            if (isBind(intent)) {
                continue;   // Robolectric records a bind among the starts
            } else if (bound.containsKey(name)) {
                // Each start gets a fresh, rising id, as it would on a device.
                bound.get(name).withIntent(intent).startCommand(0, ++startId);
            } else if (IntentService.class.isAssignableFrom(type) && type != SetRingtoneService.class) {
                // A new IntentService for each intent, handled at once on this thread.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                others.add(intent);
            }
            // Lets what the handling posted run before the next intent, which may be one it
            // started.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }
}
