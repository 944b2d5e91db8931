package com.wellara.luban.comm.utils.storage.keystore;

public interface KeyStore {

    /**
     * 标记一个 key，带有有效时间。
     * @param survivalTime 有效时间。单位：秒
     */
    void put(String key, long survivalTime);

    /**
     * 查询 key 是否有效。
     */
    boolean contain(String key);

    // 移除 key
    void remove(String key);

    /**
     * Drops every marked key at once, regardless of its remaining validity time.
     */
    void clear();
}
