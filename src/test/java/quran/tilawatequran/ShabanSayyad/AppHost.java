package quran.tilawatequran.ShabanSayyad;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric is the app's host here. This does the part a device does for the app: it creates
 * the services the app starts or binds, hands them their start intents and binds, and tells the
 * media player how long each source plays.
 */
final class AppHost {
    static final int MEDIA_DURATION_MS = 30000;
    private static final String AUDIO_ACTION = "quran.tilawatequran.ShabanSayyad.audio.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    AppHost() {
        // A fresh process: screens and services of an earlier run no longer hear the app's
        // broadcasts.
        try {
            Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcastManager.setAccessible(true);
            broadcastManager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        ShadowApplication shadow = shadowOf(app);
        for (String action : new String[]{"START", "PLAY", "PAUSE", "STOP", "PREV", "NEXT"}) {
            bindable(shadow, AUDIO_ACTION + action, AudioService.class);
        }
        bindable(shadow, "quran.tilawatequran.ShabanSayyad.AudioCache.action.START", AudioCacheService.class);
    }

    private void bindable(ShadowApplication shadow, String action, Class<? extends Service> serviceClass) {
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, serviceClass),
                new ComponentName(app, serviceClass), service(serviceClass).onBind(null));
    }

    /**
     * The one instance of a service class, created on first use as the system would.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Runs the main looper and hands every started service its intent, until nothing has been
     * started for a quiet spell, so work on the services' own threads can finish.
     */
    void run() {
        runUntil(() -> false, 400);
    }

    /**
     * Runs as run() does until the condition holds; false when it still does not after the time
     * given, counted from the last started service.
     */
    boolean runUntil(Callable<Boolean> condition, long quietMillis) {
        long deadline = System.currentTimeMillis() + quietMillis;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return true;
                }
                Intent intent = shadowOf(app).getNextStartedService();
                if (intent != null) {
                    deliver(intent);
                    deadline = System.currentTimeMillis() + quietMillis;
                } else if (System.currentTimeMillis() > deadline) {
                    return false;
                } else {
                    Thread.sleep(10);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The entry with the title in the context menu that the screen builds for the view; null when
     * the menu has none.
     */
    static MenuItem contextItem(Activity screen, View view, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        service(serviceClass).onStartCommand(intent, 0, ++startId);
    }
}
