/*
 * Stand-in for the cocos2d-x engine's helper, which is not part of this repository: it has only the
 * members the bridges call, and keeps ints by key in memory.
 */
package org.cocos2dx.lib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cocos2dxHelper {
    /**
     * Kept only in memory here; the engine's helper stores them in SharedPreferences.
     */
    private static final Map<String, Integer> integers = new ConcurrentHashMap<String, Integer>();

    public static int getIntegerForKey(String key, int defaultValue) {
        return integers.getOrDefault(key, defaultValue);
    }

    public static void setIntegerForKey(String key, int value) {
        integers.put(key, value);
    }
}
