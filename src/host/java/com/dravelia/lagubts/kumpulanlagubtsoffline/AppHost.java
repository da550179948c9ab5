/*
 * Plays the Android system's part in Robolectric runs: one live instance per service class sits in
 * services, bindings sit in connections and started classes in started, and settle() works over
 * all three until the app goes quiet. bind() is reached from BoundServices. settle() delivers
 * queued startService intents, idles the loopers and watches the AsyncTask pool, and destroys
 * services that are unbound and unstarted or have stopped themselves. The maps are static and
 * outlive a test, so setUpDevice() must run first. launch(), describe() and screenshot() build on
 * that plumbing.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The app's host: Robolectric stands in for the Android system, and this class does the system's
 * part that Robolectric leaves out. It binds services (through BoundServices), delivers every
 * started service intent to one live instance of its service, destroys a service when Android
 * would, and runs the app until it is quiet. Its start() prints the song list screen and writes a
 * PNG of it; tests call the same plumbing. Not a test: surefire's default includes skip it (run
 * with -Dtest=AppHost).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    /** Audio length that the MediaPlayer stand-in reports for every data source, in ms. */
    public static final int TRACK_MILLIS = 2000;

    /**
     * Keyed by class, so every start or bind of one class reaches the same instance; insertion
     * order makes settle() visit services in creation order.
     */
    private static final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /** The bound connections, each with the class of the service it binds. */
    static final Map<ServiceConnection, Class<? extends Service>> connections = new HashMap<>();
    /** The live services that have been started. */
    private static final Set<Class<?>> started = new HashSet<>();
    /**
     * Never reset, not even by setUpDevice(), so each onStartCommand in the JVM gets a new id.
     */
    private static int startId;

    /** Mounted storage, a MediaPlayer that takes any source, and no services yet. */
    public static void setUpDevice() {
        // Clearing these static maps is what separates one run's services from the next.
        services.clear();
        connections.clear();
        started.clear();
        // A new process: the last app's broadcast manager, with its activities' receivers, goes.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The cache map's folder lives on public external storage, which only counts while it is
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric decodes no audio: every source reports TRACK_MILLIS and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    /** Binds as Android does: the service is created if need be, and connected on the main thread. */
    static boolean bind(Intent intent, ServiceConnection connection) {
        // Resolved before onBind, so an intent naming no class of the app throws
        // IllegalStateException before anything is recorded.
        Class<? extends Service> serviceClass = serviceClass(intent);
        // Whatever the flags, binding alone creates the service if it is not live.
        IBinder binder = service(serviceClass).onBind(intent);
        connections.put(connection, serviceClass);
        // Posted, not called, so onServiceConnected runs on a later main-looper turn after
        // bindService has returned. The check drops the callback if, in between, the connection
        // was unbound or bound to another class.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connections.get(connection) == serviceClass) {
                connection.onServiceConnected(intent.getComponent(), binder);
            }
        });
        return true;
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // Only explicit intents work: an implicit intent has no component, and this line
            // throws.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The live instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        // settle() removes destroyed services from the map, so the next call builds and creates a
        // fresh instance.
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /** Launches the screen as a phone would, and runs the app until it is quiet. */
    public static ActivityController<Audio455533> launch() {
        // setup() runs the activity through create, start, postCreate, resume and visible.
        // settle() then lets the services and tasks those steps set going finish.
        ActivityController<Audio455533> controller = Robolectric.buildActivity(Audio455533.class).setup();
        settle();
        return controller;
    }

    /**
     * Delivers the started services' intents, idles the main looper, the IntentService workers and
     * the AsyncTask pool, and destroys the services that Android would, until a few rounds in a row
     * find nothing to do.
     */
    public static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Any busy round sets quiet back to 0. The loop ends after three idle rounds in a row, at
        // least about 30 ms with the 10 ms sleeps, or after 5000 rounds in any case.
        for (int quiet = 0, round = 0; quiet < 3 && round < 5000; round++) {
            boolean busy = false;
            // Idling may start services or post more messages, so the round counts as busy and the
            // next round looks again.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            Intent intent;
            // Each queued start reaches the live instance with the next startId. A service
            // destroyed earlier was removed, so this makes a new one.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
                started.add(serviceClass(intent));
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // Runs onHandleIntent for the intents just delivered, on that service's own
                    // worker looper.
                    shadowOf(workerLooper((IntentService) service)).idle();
                }
            }
            // Nothing binds it, and it was never started or has stopped itself: Android destroys it,
            // and the next start or bind makes a new one.
            for (Service service : new ArrayList<>(services.values())) {
                if (!connections.containsValue(service.getClass())
                        && (!started.contains(service.getClass()) || shadowOf(service).isStoppedBySelf())) {
                    // The loop walks a copy, so removing from services here cannot break the
                    // iteration; started is cleared too, so a later start counts afresh.
                    services.remove(service.getClass());
                    started.remove(service.getClass());
                    service.onDestroy();
                    busy = true;
                }
            }
            // Background tasks still running or queued keep the loop going; their onPostExecute
            // lands on the main looper in a later round.
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                busy = true;
            }
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
            }
            try {
                // Gives pool threads time to run: 1 ms after a busy round, 10 ms after an idle
                // one.
                Thread.sleep(busy ? 1 : 10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            // The worker looper is a private field of IntentService, read by reflection; if the
            // field is absent this throws IllegalStateException.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the screen shows: the title, each list row, the now-playing text and both times. */
    public static String describe(Audio455533 activity) {
        StringBuilder out = new StringBuilder();
        out.append("Title: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are children, so songs scrolled off screen are
        // not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append("Row ").append(i + 1).append(": ").append(texts(list.getChildAt(i))).append('\n');
        }
        out.append("Now playing: ").append(((TextView) activity.findViewById(R.id.track_title)).getText()).append('\n');
        out.append("Time: ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText()).append('\n');
        return out.toString();
    }

    /**
     * Joins the non-empty texts of a view's TextViews, depth first, with " | ". For example, a row
     * holding "A" and an empty TextView gives "A".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) {
                    out.append(out.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return out.toString();
    }

    /** Draws the window into a PNG file. */
    public static File screenshot(Audio455533 activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory, whose target folder must exist; PNG ignores the
        // quality of 100.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void start() throws Exception {
        // The static host state may hold another test's services, so it is cleared first.
        setUpDevice();
        Audio455533 activity = launch().get();
        System.out.print(describe(activity));
        System.out.println("Screenshot: " + screenshot(activity, "app-screen.png").getAbsolutePath());
    }
}
