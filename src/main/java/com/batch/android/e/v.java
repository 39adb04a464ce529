package com.batch.android.e;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameter store that resolves a key from an in-memory map, then persistent storage, then
 * built-in defaults. Get the shared instance through a(Context).
 */
public final class v {

    /**
     * Left as they stand; nothing shown reads these values.
     */
    protected static final String a = "Rkt2Qg==";
    protected static final String b = "d2dIRA==";
    protected static final String c = "NFIzbQ==";

    /**
     * Batch SDK version
     */
    public static final String d = "1.2.5";

    /**
     * Batch SDK version code
     */
    public static final int e = 7;

    /**
     * Batch Android SDK module's constants
     */
    public static final String f = "com.batch.android";
    public static final String g = "https://batch.com/";
    public static final String h = "batch.plugin.version";
    public static final String i = "batch.bridge.version";

    /**
     * Every endpoint embeds the SDK version d, so changing d changes all request paths. The %s
     * slots are filled by the caller.
     */
    public static final String j = "https://ws.batch.com/a/" + d + "/s/%s";
    public static final String k = "https://ws.batch.com/a/" + d + "/p/%s/%s";
    public static final String l = "https://ws.batch.com/a/" + d + "/a/%s";
    public static final String m = "https://ws.batch.com/a/" + d + "/ap/%s/%s";
    public static final String n = "https://ws.batch.com/a/" + d + "/r/%s";
    public static final String o_2 = "https://ws.batch.com/a/" + d + "/tr/%s";
    public static final String p = "https://ws.batch.com/a/" + d + "/t/%s";
    public static final String q = "https://msg.batchads.com/a/" + d
                                   + "/next/%s";
    public static final String r = "https://ack.batchads.com/a/" + d
                                   + "/ack/%s";

    private static final String t = "https://ws.batch.com/a/" + d;


    /**
     * Prefix added to every key in persistent storage, so "tracker.state" is stored as
     * "batch_parameter_tracker.state".
     */
    private static final String v = "batch_parameter_";
    private static v x;
    /**
     * Built-in defaults, consulted only when neither the memory map nor persistent storage has the
     * key.
     */
    private static Map<String, String> u = new HashMap<>();

    static {
        u.put("ws.start.readcryptor.type", "4");
        u.put("ws.start.postcryptor.type", "4");
        u.put("ws.code.readcryptor.type", "4");
        u.put("ws.code.postcryptor.type", "4");
        u.put("ws.callback.readcryptor.type", "4");
        u.put("ws.callback.postcryptor.type", "4");
        u.put("ws.codecallback.readcryptor.type", "4");
        u.put("ws.codecallback.postcryptor.type", "4");
        u.put("ws.restore.readcryptor.type", "4");
        u.put("ws.restore.postcryptor.type", "4");

        u.put("ws.tracker.readcryptor.type", "4");
        u.put("ws.tracker.postcryptor.type", "4");
        u.put("ws.tracker.retry", "0");

        u.put("ws.impression.readcryptor.type", "4");
        u.put("ws.impression.postcryptor.type", "4");
        u.put("ws.impression.retry", "0");

        u.put("ws.push.readcryptor.type", "4");
        u.put("ws.push.postcryptor.type", "4");
        u.put("ws.ads.readcryptor.type", "4");
        u.put("ws.ads.postcryptor.type", "4");

        u.put("tracker.state", "2");
        // Tracker delays and timeouts below are in milliseconds: 10000 is 10 s and 120000 is 2
        // min.
        u.put("tracker.delay.initial", "10000");
        u.put("tracker.delay.max", "120000");
        u.put("tracker.batch.quantity", "20");
        u.put("impressiontracker.batch.quantity", "20");
        u.put("tracker.db.limit", "10000");

        u.put("ws.defaultconnectTimeout", "10000");
        u.put("ws.defaultreadTimeout", "10000");
        u.put("ws.defaultRetry", "2");

        u.put("app.executor.minpool", "0");
        u.put("app.executor.maxpool", "5");
        u.put("app.executor.threadttl", "1000");

        u.put("app.key.devpattern", "^DEV.+$");
        u.put("app.scheme.codepattern", "^batch[A-Za-z0-9]{4,}://unlock/code/([^/\\?]+)");
        // Comma-separated list with no spaces. Keep the string concatenation free of stray
        // whitespace.
        u.put("app.ids.pattern", "lvl,pl,pid,dla,dre,dtz,osv,dty,brd,da,de," +
                                 "ntn,ntc,ssn,son,sop,sco,apv,bid,di,i,aid," +
                                 "idv,cifa,mac1,mac5,acs,cus,lda,fda,did,sdk," +
                                 "brv,plv,s,nkd");

        u.put("ads.cache.maxresources", "10");
        u.put("ads.cache.expiration.hours", "24");
    }

    protected Context s;
    //
    // Memory Storage
    private Map<String, String> w;


    /**
     * Constructor.
     * This instance uses both a persistent store and an in-memory Map to store contextual info.
     *
     * @param applicationContext Application context.
     */
    protected v(Context applicationContext) {
        if (applicationContext == null) {
            throw new NullPointerException("Null applicationContext");
        }

        // Keeps the application context rather than the caller's, so the singleton does not hold
        // an Activity.
        s = applicationContext.getApplicationContext();
        w = new HashMap<>();
    }

    /**
     * Retrieve a module parameters holding the given key.
     * Fetch from memory cache or persistent storage first, and use application defaults dictionnary if it fails.
     *
     * @param key key
     * @return value string or null
     */
    public String a(String key) {
        if (key == null) {
            throw new NullPointerException("Null key");
        }


        String value = null;

        //
        // Get from our in memory cache before anynthing
        synchronized (w) {
            value = w.get(key);
            if (value != null) {
                return value;
            }
        }

        //
        // Then ask the persistent storage
        value = o.a(s).b(v + key);

        //
        // Use application default dictionnary as last resort, value can be null here
        if (value == null) {
            // A persisted value always wins over the default, even an empty string.
            value = u.get(key);
        }

        return value;
    }


    /**
     * Same as {@link #a(String)} but return the fallback string when param is null or empty.
     *
     * @param key      key
     * @param fallback default value
     * @return the parameter value, or the fallback
     */
    public String a(String key, String fallback) {
        String value = a(key);

        // An empty string counts as absent here, unlike in a(String).
        if (value == null || value.length() == 0) {
            return fallback;
        }

        return value;
    }


    /**
     * Set a module parameter using the given key for requesting.
     * Kept in our memory cache, and in persistent storage too if the persistent boolean is set to true.
     *
     * @param key        Key
     * @param value      value to set
     * @param persistent persistent storage
     */
    public void a(String key, String value, boolean persistent) {
        if (key == null) {
            throw new NullPointerException("Null key");
        }

        if (value == null) {
            throw new NullPointerException("Null value");
        }


        // The memory map is updated even when persistent is false, so the value lasts until b(key)
        // or the process ends.
        synchronized (w) {
            w.put(key, value);
        }

        if (persistent) {
            o.a(s).a(v + key, value);
        }
    }

    /**
     * Remove a module parameter using the given key.
     *
     * @param key Key
     */
    public void b(String key) {
        if (key == null) {
            throw new NullPointerException("Null key");
        }

        synchronized (w) {
            w.remove(key);
        }

        // Removes from storage as well, so later reads fall back to the built-in default rather
        // than returning null.
        o.a(s).c(v + key);
    }


    /**
     * Parameter Store access
     *
     * @param context Context
     * @return shared instance
     */
    public static synchronized v a(Context context) {
        if (x == null) {
            x = new v(context);
        }

        return x;
    }

    /**
     * Drops the instance so the next a(Context) builds a fresh one with an empty memory map.
     * Persisted values remain.
     */
    public static void a() {
        x = null;
    }


}
