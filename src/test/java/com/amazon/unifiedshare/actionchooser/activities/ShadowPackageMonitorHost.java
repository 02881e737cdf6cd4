/*
 * Catches the package monitor callbacks the app registers and lets a test send them a package
 * event, delivered to each callback in turn. The registered callbacks outlive any one package
 * manager instance and are dropped only through clearCallbacks.
 */
package com.amazon.unifiedshare.actionchooser.activities;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The system's part of PackageMonitor at SDK 35, which Robolectric lacks: keeps the registered
 * callbacks, so that a test can send them a package event as the system does.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowPackageMonitorHost extends ShadowApplicationPackageManager {
    /**
     * Static, so callbacks survive from one package manager instance to the next until
     * clearCallbacks, which ChooserTestCase calls before each test.
     */
    private static final List<IRemoteCallback> sCallbacks = new ArrayList<IRemoteCallback>();

    @Implementation
    protected void registerPackageMonitorCallback(IRemoteCallback callback, int userId) {
        // The user id is ignored, so every callback gets every event.
        sCallbacks.add(callback);
    }

    @Implementation
    protected void unregisterPackageMonitorCallback(IRemoteCallback callback) {
        sCallbacks.remove(callback);
    }

    static void clearCallbacks() {
        sCallbacks.clear();
    }

    static void sendPackageEvent(String action, String packageName) throws RemoteException {
        Bundle result = new Bundle();
        // The event is an Intent carrying the action, a package: URI such as "package:com.c" and
        // user 0, placed in the Bundle under this key.
        result.putParcelable("android.content.pm.extra.EXTRA_PACKAGE_MONITOR_CALLBACK_RESULT",
                new Intent(action, Uri.fromParts("package", packageName, null))
                        .putExtra(Intent.EXTRA_USER_HANDLE, 0));
        // Iterates over a copy, so a callback that unregisters while handling the event does not
        // break the loop with a ConcurrentModificationException.
        for (IRemoteCallback callback : new ArrayList<IRemoteCallback>(sCallbacks)) {
            // Anything a callback posts to the main looper runs only when the test then idles that
            // looper.
            callback.sendResult(result);
        }
    }
}
