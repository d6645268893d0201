package com.draradex.game;

import android.system.Os;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host shadow: Robolectric's Os keeps no environment, this one keeps the process's in a map. */
@Implements(Os.class)
public class ShadowOs {
    static final Map<String, String> env = new HashMap<>();

    @Implementation
    protected static String getenv(String name) {
        return env.get(name);
    }

    @Implementation
    protected static void setenv(String name, String value, boolean overwrite) {
        if (overwrite || !env.containsKey(name)) env.put(name, value);
    }
}
