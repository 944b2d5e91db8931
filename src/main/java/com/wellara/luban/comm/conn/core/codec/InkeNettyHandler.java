package com.wellara.luban.comm.conn.core.codec;

/**
 * Marks the library's own pipeline handlers; ConnUtils.clearPipeline removes these before a channel closes.
 */
public interface InkeNettyHandler {
}
