/*
 * Used as a JUnit rule: launch, start and bind all end by calling run, so each returns only after
 * queued starts, loopers and self-stops have settled. live holds one controller per service class,
 * and lastStartIds holds the last start id given to each instance. The two are read together to
 * decide when a stopSelf(id) is the final one.
 */
package com.zennorex.kalthoum.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Does the host's part that Robolectric leaves out: every started intent goes to one live instance
 * of its service class, binds get the service's real onBind, a service that stopped itself after
 * its last start is destroyed, and the loopers and workers run until nothing is left.
 * Intents are handed over while the service threads are held, so a batch reaches onStartCommand
 * before any of its work runs. As a rule, it destroys the activities and services that are still
 * alive once the test is over, as the end of the app's process would.
 */
final class ServiceHost extends ExternalResource {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Ids count up from 1 for each instance and are dropped when it is destroyed, so a new
     * instance starts again at 1.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /** Robolectric lists each bindService intent among the started ones too. */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();

    ServiceHost() {
        // AsyncTask work runs as it is handed over; its result still reaches the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    <A extends Activity> ActivityController<A> launch(Class<A> activityClass) {
        // setup takes the activity through create, start and resume; it is recorded so after can
        // tear it down if the test did not.
        ActivityController<A> controller = Robolectric.buildActivity(activityClass).setup();
        activities.add(controller);
        run();
        return controller;
    }

    void start(Intent intent) {
        app.startService(intent);
        run();
    }

    /**
     * Creates the service if it is not alive and makes later bindService calls get its binder.
     */
    IBinder bind(Class<? extends Service> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        // onBind runs directly on the one live instance; binding the same class twice calls it
        // twice on that instance.
        IBinder binder = service(intent).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), binder);
        // Any started intent that is filter-equal to this one, extras aside, is skipped by run
        // afterwards and never reaches onStartCommand.
        bindIntents.add(new Intent.FilterComparison(intent));
        run();
        return binder;
    }

    private Service service(Intent intent) {
        try {
            // Only explicit intents work: a null component ends in a NullPointerException here.
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = live.get(serviceClass);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass, intent).create();
                live.put(serviceClass, controller);
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Looper> workers() {
        List<Looper> workers = new ArrayList<>();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The looper of a thread that has ended is left out, so pause and idle are only called
            // on live workers.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                workers.add(looper);
            }
        }
        return workers;
    }

    void run() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // A round delivers the queued starts, drains the workers and the main looper, then
        // destroys services that stopped themselves. A round with nothing to do returns, and 10000
        // busy rounds in a row throw.
        for (int round = 0; round < 10000; round++) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                    continue;
                }
                Service service = service(intent);
                // Paused again for every intent, since a worker created by an earlier
                // onStartCommand in this batch only now shows up in the list.
                for (Looper worker : workers()) {
                    shadowOf(worker).pause();
                }
                // For example, the third start an instance gets is given id 3.
                int startId = lastStartIds.containsKey(service) ? lastStartIds.get(service) + 1 : 1;
                lastStartIds.put(service, startId);
                service.onStartCommand(intent, 0, startId);
                busy = true;
            }
            for (Looper worker : workers()) {
                shadowOf(worker).unPause();
                // unPause alone would leave queued messages waiting; idle runs them now, along
                // with those they post.
                shadowOf(worker).idle();
            }
            // Handlers on the main looper can start services or post more work, so draining it
            // keeps the loop going for another round.
            if (!main.isIdle()) {
                main.idle();
                busy = true;
            }
            for (ServiceController<? extends Service> controller : new ArrayList<>(live.values())) {
                Service service = controller.get();
                ShadowService shadow = shadowOf(service);
                // A stopSelf() with no id records 0 and always counts. stopSelf(id) counts only if
                // id matches the last start id: with ids 1 and 2 given, stopSelf(1) leaves the
                // service alive.
                if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.getOrDefault(service, 0))) {
                    live.values().remove(controller);
                    lastStartIds.remove(service);
                    controller.destroy();
                    busy = true;
                }
            }
            if (!busy) {
                return;
            }
        }
        throw new IllegalStateException("the services never settled");
    }

    @Override
    protected void after() {
        // Only activities not yet destroyed go through pause, stop and destroy.
        for (ActivityController<? extends Activity> controller : activities) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        for (ServiceController<? extends Service> controller : live.values()) {
            controller.destroy();
        }
        live.clear();
        // Drains what onDestroy and the activity teardown posted to the loopers.
        run();
    }

}
