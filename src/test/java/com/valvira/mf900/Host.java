package com.valvira.mf900;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.valvira.mf900.services.UartService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/** The host's part that Android plays for the app: permissions, the adapter, the bound service. */
public final class Host {

    private Host() {}

    /**
     * A fresh install: what Android grants at install, and the adapter turned on. Each test is a new
     * process of the app, so the support library's LocalBroadcastManager, which Robolectric does
     * not reset, starts without the receivers of earlier tests' screens.
     */
    public static void install() {
        try {
            // The support library's private singleton field; if it is renamed the test fails here
            // rather than running with old receivers.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Static field, so the target object is null; the next getInstance builds a fresh
            // manager.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The user allows location at the prompt. */
    public static void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The one UartService that Android hands to every activity that binds it. */
    public static UartService bindUart() {
        Application app = RuntimeEnvironment.getApplication();
        UartService service = Robolectric.setupService(UartService.class);
        // Binds hand out this instance's binder, so tests and activities share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class), service.onBind(null));
        return service;
    }

    public static void idle(long millis) {
        // Runs main-looper tasks due within this time, moving the clock; idle(0) runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
