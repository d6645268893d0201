/*
 * Answers Vulkan hardware version queries from the static vulkan field, which tests set and
 * GameTest resets to 0.
 */
package com.draradex.game;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/** Host shadow: the device's Vulkan hardware version, which a test states (0: no Vulkan). */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowVulkan extends ShadowApplicationPackageManager {
    static int vulkan;

    @Implementation
    protected boolean hasSystemFeature(String name, int version) {
        // With vulkan at 0x402000, a query for 0x401000 passes and one for 0x403000 fails; 0 fails
        // every positive query.
        return PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(name) && version <= vulkan;
    }
}
