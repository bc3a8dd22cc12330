/*
 * Reports whether the keyguard is locked; when no KeyguardManager service is available it returns
 * false, so a missing service reads as unlocked.
 */
package com.capacitorjs.plugins.pushnotifications;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Device state checks for the incoming call handling.
 */
public class DeviceStateUtils {

    /**
     * Whether the keyguard is locked.
     */
    public static boolean isDeviceLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }
}
