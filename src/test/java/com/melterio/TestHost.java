package com.melterio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import backend.BackendServer;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part in a test run: the backend stand-in on loopback, which the app reaches through
 * -Dmelterio.backend, and Retrofit answering on the main thread, as it does on a device.
 */
public final class TestHost {
    private static BackendServer backend;

    public static synchronized BackendServer backend() {
        if (backend == null) {
            try {
                backend = BackendServer.start(Paths.get("stubs/backend/shop.json"), Paths.get("stubs/backend/images"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Retrofit tells a device by the VM's name and then posts its callbacks to the main
            // looper; it reads the name once, when it first loads.
            String vm = System.getProperty("java.vm.name");
            System.setProperty("java.vm.name", "Dalvik");
            try {
                Class.forName("retrofit2.Platform", true, TestHost.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            } finally {
                System.setProperty("java.vm.name", vm);
            }
        }
        // Set on each call: a plain test may have pointed the app at a server of its own.
        System.setProperty("melterio.backend", backend.url);
        return backend;
    }

    /** Runs the main looper until the condition holds: replies come in on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Types a PIN on the PIN pad PinHelper shows. */
    public static void pin(String digits) {
        int[] keys = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
        shadowOf(Looper.getMainLooper()).idle();
        Dialog pad = ShadowDialog.getLatestDialog();
        for (char digit : digits.toCharArray()) {
            pad.findViewById(keys[digit - '0']).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
