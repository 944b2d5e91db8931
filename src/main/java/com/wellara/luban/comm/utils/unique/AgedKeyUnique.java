package com.wellara.luban.comm.utils.unique;

import com.wellara.luban.comm.utils.storage.keystore.KeyStore;

/**
 * Tells keys already seen from new ones, each key kept for its survival time (seconds).
 */
public class AgedKeyUnique {
    private final KeyStore store;

    public AgedKeyUnique(KeyStore store) {
        this.store = store;
    }

    /**
     * True when the key is kept already; records nothing.
     */
    public synchronized boolean isDuplicated(String key) {
        return store.contain(key);
    }

    public synchronized void record(String key, long survivalInSec) {
        store.put(key, survivalInSec);
    }

    public synchronized void clear() {
        store.clear();
    }
}
