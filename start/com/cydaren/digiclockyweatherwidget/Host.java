package com.cydaren.digiclockyweatherwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.cydaren.digiclockyweatherwidget.customComponents.ClockRenderer;
import com.cydaren.digiclockyweatherwidget.fragments.TimeSettingsFragment;
import com.cydaren.digiclockyweatherwidget.helpers.ApiRequest;
import com.cydaren.digiclockyweatherwidget.helpers.WeatherManager;
import com.cydaren.digiclockyweatherwidget.skins.SkinUnlockManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the device does around the app and Robolectric leaves to its caller: running the service
 * the app starts, letting the main thread and background work go on, showing a view as a picture.
 * Used by the start and by the tests.
 */
public class Host {
    /**
     * Robolectric creates this Application fresh for each test, so a Host belongs to one test.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    ServiceController<DigiClockWeatherWidgetProvider.UpdateService> service;

    /**
     * Each Host is a new start of the app's process: Robolectric keeps the app's static fields
     * from one test to the next, so those that outlive an app instance start over here.
     */
    public Host() {
        setStatic(MainActivity.class, "instance", null);
        setStatic(ClockRenderer.class, "iconBitmap", null);
        setStatic(SkinUnlockManager.class, "instance", null);
        setStatic(TimeSettingsFragment.class, "pickerOpen", false);
        setStatic(WeatherManager.class, "requestInProgress", false);
        setStatic(WeatherManager.class, "forceRefresh", false);
        setStatic(WeatherManager.class, "savedLocation", null);
        setStatic(WeatherManager.class, "apiKeys", null);
        setStatic(ApiRequest.class, "available", true);
    }

    /**
     * The field must be a static declared on owner itself, because getDeclaredField does not
     * search superclasses. A missing field or a static final one ends in IllegalStateException.
     */
    public static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs each service start the app asked for, on the one service instance, as Android does. */
    public void runStartedServices() {
        // The queue is read again after each start, so starts the service makes while running are
        // run too.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // One controller for the whole Host, so later starts reach the already created
            // instance through onStartCommand instead of a second onCreate.
            if (service == null) {
                service = Robolectric.buildService(DigiClockWeatherWidgetProvider.UpdateService.class, i).create();
            }
            // Flags 0 and start id 1 on every call, so the service sees the same id each time.
            service.withIntent(i).startCommand(0, 1);
        }
    }

    /** Runs what the main thread has to do now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run, 100 ms of its time at a go, until done holds (10 s at most). */
    public static void idleUntil(BooleanSupplier done) {
        // At most 500 rounds: 50 s of main-thread clock and about 10 s of real sleep. Without done
        // holding, it returns without error and the caller's next step fails instead.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // idleFor only moves the paused looper's clock; the sleep gives background
                // threads, such as HTTP calls, real time to finish.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Whether the main screen's preview is built. */
    public static boolean previewBuilt(MainActivity main) {
        return !main.previewLoading;
    }

    /** Draws the view into target/<name>.png and returns the file; an unplaced view gets 640x320. */
    public static File write(View view, String name) throws Exception {
        // A view that was never laid out has width 0, and createBitmap rejects a zero size.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 640, 320);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Transparent areas come out black in the PNG.
        bitmap.eraseColor(0xFF000000);
        view.draw(new Canvas(bitmap));
        // Relative to the working directory; target must already exist, or FileOutputStream
        // throws.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
