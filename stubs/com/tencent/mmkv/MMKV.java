/*
 * Stand-in for Tencent's MMKV key-value store: the served AAR carries only native libraries built for
 * Android's C library, which a host JVM cannot load. This keeps the members the app calls, storing each
 * instance as a properties file named after its id under <files>/mmkv, so values outlive a restart and
 * the root folder lists one file per store as MMKV's does.
 */
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MMKV {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    private static String rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private final File file;
    private final Properties values = new Properties();

    private MMKV(File file) {
        this.file = file;
        load();
    }

    public static synchronized String initialize(Context context) {
        File root = new File(context.getFilesDir(), "mmkv");
        root.mkdirs();
        if (!root.getAbsolutePath().equals(rootDir)) {
            instances.clear();
        }
        rootDir = root.getAbsolutePath();
        return rootDir;
    }

    public static String getRootDir() {
        return rootDir;
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID("mmkv.default");
    }

    public static MMKV mmkvWithID(String mmapID) {
        return mmkvWithID(mmapID, SINGLE_PROCESS_MODE);
    }

    /**
     * This stub ignores the mode argument; MMKV uses MULTI_PROCESS_MODE to share a store across
     * processes.
     */
    public static synchronized MMKV mmkvWithID(String mmapID, int mode) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        MMKV kv = instances.get(mmapID);
        if (kv == null) {
            kv = new MMKV(new File(rootDir, mmapID));
            instances.put(mmapID, kv);
        }
        return kv;
    }

    public synchronized boolean putString(String key, String value) {
        return put(key, value == null ? null : "s" + value);
    }

    public synchronized String getString(String key, String defaultValue) {
        String v = values.getProperty(key);
        return v == null ? defaultValue : v.substring(1);
    }

    public boolean putInt(String key, int value) {
        return put(key, "i" + value);
    }

    public synchronized int getInt(String key, int defaultValue) {
        String v = values.getProperty(key);
        return v == null ? defaultValue : Integer.parseInt(v.substring(1));
    }

    public boolean putLong(String key, long value) {
        return put(key, "l" + value);
    }

    public synchronized long getLong(String key, long defaultValue) {
        String v = values.getProperty(key);
        return v == null ? defaultValue : Long.parseLong(v.substring(1));
    }

    public boolean putBoolean(String key, boolean value) {
        return put(key, "b" + value);
    }

    public synchronized boolean getBoolean(String key, boolean defaultValue) {
        String v = values.getProperty(key);
        return v == null ? defaultValue : Boolean.parseBoolean(v.substring(1));
    }

    public synchronized long count() {
        return values.size();
    }

    public synchronized void remove(String key) {
        put(key, null);
    }

    public synchronized MMKV clear() {
        values.clear();
        save();
        return this;
    }

    public synchronized void clearMemoryCache() {
        values.clear();
        load();
    }

    /**
     * Here close only drops the instance from the cache, and the object keeps working; in MMKV,
     * using an instance after close is undefined.
     */
    public void close() {
        synchronized (MMKV.class) {
            instances.values().remove(this);
        }
    }

    /**
     * Each write in this stub rewrites the whole properties file, with values kept as
     * type-prefixed strings; MMKV itself writes to a memory-mapped file.
     */
    private synchronized boolean put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
        return save();
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            values.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean save() {
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
