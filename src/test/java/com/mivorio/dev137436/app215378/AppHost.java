package com.mivorio.dev137436.app215378;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for a run under Robolectric, and no more: launches Radio20863, delivers the
 * intents that the app starts services with to one instance of each service class, hands a service's
 * own onBind binder to the connection that binds it, and idles the loopers.
 */
public final class AppHost {
    public ActivityController<Radio20863> controller;
    public Radio20863 activity;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    public static AppHost launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    public static AppHost launch(Intent intent) {
        StationServer.ensureStarted();
        AppHost host = new AppHost();
        host.freshProcess();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String url : host.app.getResources().getStringArray(R.array.Radio20863_track_files)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(3_600_000, 100));
        }
        host.shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        host.startNoBindings();
        host.bindable(new Intent("com.mivorio.dev137436.app215378.audio.action.START", null, host.app, AudioService.class));
        host.bindable(new Intent(host.app, AudioCacheService.class));
        host.controller = Robolectric.buildActivity(Radio20863.class, intent).setup();
        host.activity = host.controller.get();
        host.pump();
        return host;
    }

    /** The one instance of a service class, created as Android creates it on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = IntentService.class.isAssignableFrom(cls)
                    ? (Service) Robolectric.buildIntentService((Class<? extends IntentService>) cls).create().get()
                    : Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    private void bindable(Intent intent) {
        ComponentName name = intent.getComponent();
        try {
            IBinder binder = service(Class.forName(name.getClassName()).asSubclass(Service.class)).onBind(intent);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each run is a new process on Android; Robolectric keeps the app's and the library's static
     * state from earlier tests, so it is cleared here.
     */
    private void freshProcess() {
        Radio20863_PlaylistManager.setCurrentPlaylist(null);
        try {
            Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
            maps.setAccessible(true);
            maps.set(null, null);
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            Field context = LocalBroadcastManager.class.getDeclaredField("mAppContext");
            instance.setAccessible(true);
            context.setAccessible(true);
            Object manager = instance.get(null);
            if (manager != null && context.get(manager) != app) {
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Robolectric records a binding as a started service; on Android a binding starts nothing. */
    private void startNoBindings() {
        try {
            Field field = ShadowInstrumentation.class.getDeclaredField("startedServices");
            field.setAccessible(true);
            field.set(Shadow.extract(ShadowInstrumentation.getInstrumentation()), new ArrayList<Intent.FilterComparison>() {
                @Override
                public boolean add(Intent.FilterComparison intent) {
                    for (StackTraceElement caller : new Throwable().getStackTrace()) {
                        if (caller.getMethodName().equals("bindService")) {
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

    /** Delivers every started intent and idles the loopers until nothing is left to do. */
    public void pump() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowApp.getNextStartedService();
            if (next == null) {
                return;
            }
            deliver(next);
        }
        throw new IllegalStateException("the app keeps starting services");
    }

    private void deliver(Intent intent) {
        Service service;
        try {
            service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            try {
                Field field = IntentService.class.getDeclaredField("mServiceLooper");
                field.setAccessible(true);
                shadowOf((Looper) field.get(service)).idle();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // Android destroys a started service once it has stopped itself for its latest start.
            if (shadowOf(service).isStoppedBySelf() || shadowOf(service).getStopSelfId() == startId) {
                service.onDestroy();
                services.remove(service.getClass());
            }
        }
    }

    /** Lets time pass on the main looper, then pumps. */
    public void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        pump();
    }

    /** A configuration change, such as a rotation. */
    public void recreate() {
        controller.recreate();
        activity = controller.get();
        pump();
    }

    /** The user leaves the screen and comes back to it. */
    public void restart() {
        controller.pause().stop();
        pump();
        controller.restart().start().resume();
        pump();
    }
}
