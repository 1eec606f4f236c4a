// Stand-in for Tencent's MMKV (served, but its native library is Android's and cannot load on
// the JVM): a small in-process key-value store with the calls the app makes.
package com.tencent.mmkv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MMKV {
    private static final MMKV DEFAULT = new MMKV();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static MMKV defaultMMKV() {
        return DEFAULT;
    }

    public boolean encode(String key, long value) {
        // Kept in memory only, unlike MMKV, which writes it to files.
        values.put(key, value);
        return true;
    }

    public long decodeLong(String key, long defaultValue) {
        Object value = values.get(key);
        return value instanceof Long ? (Long) value : defaultValue;
    }
}
