/*
 * Keeps the maxSize largest ids seen so far and reports whether an id is already among them. The
 * set is sorted in descending order, so first() is the largest id and last() the smallest.
 */
package com.wellara.luban.comm.conn.core.handler.uniq;

import com.wellara.luban.comm.conn.core.util.ConnUtils;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import xin.banana.base.Optional;

public class Unique {
    final SortedSet<Long> ids;
    private final int maxSize;

    /**
     * @param maxSize 里面保存的最大消息个数，必须大于0
     */
    public Unique(int maxSize) {
        this.ids = new TreeSet<>(Collections.reverseOrder());
        ConnUtils.checkState(maxSize > 0);
        this.maxSize = maxSize;
    }

    /**
     * Checks and records in one call. Example with maxSize 2 holding {5, 3}: isDuplicate(4) adds
     * 4, trims 3 and returns false, and a later isDuplicate(3) also returns false.
     */
    public synchronized boolean isDuplicate(long id) {
        if (ids.contains(id)) {
            return true;
        }
        ids.add(id);
        if (ids.size() > maxSize) {
            //将最小的一条remove
            Long last = ids.last();
            ids.remove(last);
        }
        return false;
    }

    /**
     * Returns the largest recorded id, or empty before any id has been seen.
     */
    public synchronized Optional<Long> getMaxId() {
        if (ids.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(ids.first());
    }
}
