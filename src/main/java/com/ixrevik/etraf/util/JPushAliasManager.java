/*
 * Ties asynchronous push-alias replies back to the alias each request asked for, using sequence
 * numbers. setAlias and deleteAlias record the pending alias before calling JPushInterface.
 * handleAliasResult is given the reply and stores the confirmed value. All three are synchronized
 * on the one instance, so requests and replies see one consistent counter and map.
 */
package com.ixrevik.etraf.util;

import android.util.Log;
import android.util.SparseArray;

import com.ixrevik.etraf.MainApplication;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;

/**
 * Sets or deletes the push alias and, once the push service confirms, keeps the alias in effect
 * under "jpush_alias" in PreferenceStore ("" after a delete). A failed operation leaves the stored
 * value, so the next connection tries again.
 */
public final class JPushAliasManager {
    private static final JPushAliasManager instance = new JPushAliasManager();

    /**
     * Incremented before each request, so the first request uses 1 and every request in this
     * process gets its own number.
     */
    private int sequence;
    /**
     * The alias each pending operation asks for, by its sequence; "" for a delete.
     */
    private final SparseArray<String> pending = new SparseArray<>();

    private JPushAliasManager() {
    }

    public static JPushAliasManager getInstance() {
        return instance;
    }

    public synchronized void setAlias(String alias) {
        sequence++;
        pending.put(sequence, alias);
        JPushInterface.setAlias(MainApplication.getInstance(), sequence, alias);
    }

    public synchronized void deleteAlias() {
        sequence++;
        pending.put(sequence, "");
        JPushInterface.deleteAlias(MainApplication.getInstance(), sequence);
    }

    public synchronized void handleAliasResult(JPushMessage message) {
        String alias = pending.get(message.getSequence());
        // Removed whatever the outcome, so each sequence is handled at most once.
        pending.remove(message.getSequence());
        // A reply whose sequence is unknown is ignored. That includes one from before this process
        // started, since the map lives only in memory.
        if (alias == null) {
            return;
        }
        if (message.getErrorCode() == 0) {
            // When requests overlap, the one whose success reply arrives last decides the stored
            // value.
            PreferenceStore.getInstance().putString("jpush_alias", alias);
        } else {
            Log.w("JIGUANG", "alias operation " + message.getSequence() + " failed: " + message.getErrorCode());
        }
    }
}
