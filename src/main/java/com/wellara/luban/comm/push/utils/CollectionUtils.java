package com.wellara.luban.comm.push.utils;

import android.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

public class CollectionUtils {

    public static <K, V> Pair<K, V> pair(K first, V second) {
        return Pair.create(first, second);
    }

    /**
     * A map of the pairs that iterates in the order given; a later pair replaces an earlier one
     * with the same key, keeping its place.
     */
    @SafeVarargs
    public static <K, V> Map<K, V> dict(Pair<K, V>... pairs) {
        Map<K, V> map = new LinkedHashMap<>();
        for (Pair<K, V> p : pairs) {
            map.put(p.first, p.second);
        }
        return map;
    }
}
