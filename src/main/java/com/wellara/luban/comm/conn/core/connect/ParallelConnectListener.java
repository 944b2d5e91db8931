/*
 * Passes one finished Netty connect future back to ParallelConnectStrategy together with the state
 * captured for that attempt. The constructor stores the strategy, the flag, the counter, the
 * lists, the address, the connection, the start time and the index unchanged. operationComplete
 * forwards all of them, plus the future it was handed, to strategy.onConnectComplete. The flag,
 * counter and lists are held by reference, so listeners built with the same objects see one
 * another's updates.
 */
package com.wellara.luban.comm.conn.core.connect;

import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;

import io.netty.channel.ChannelFuture;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 连接监听器
 */
public final class ParallelConnectListener implements GenericFutureListener {
    public final ParallelConnectStrategy strategy;
    public final AtomicBoolean completed;
    public final ConnSocketAddress address;
    public final List addresses;
    public final ChannelFuture channelFuture;
    public final Connection connection;
    public final long startTime;
    public final List futures;
    public final AtomicInteger remaining;
    public final int index;
    public final List results;

    /**
     * Takes the objects exactly as given and makes no copies, so later changes to the lists or
     * atomics by other holders are visible here.
     */
    public ParallelConnectListener(ParallelConnectStrategy strategy, AtomicBoolean completed, ConnSocketAddress address, List addresses, ChannelFuture channelFuture, Connection connection, long startTime, List futures, AtomicInteger remaining, int index, List results) {
        this.strategy = strategy;
        this.completed = completed;
        this.address = address;
        this.addresses = addresses;
        this.channelFuture = channelFuture;
        this.connection = connection;
        this.startTime = startTime;
        this.futures = futures;
        this.remaining = remaining;
        this.index = index;
        this.results = results;
    }

    @Override
    public final void operationComplete(Future future) throws Exception {
        // Both the captured channelFuture and the future passed to this callback go to the
        // strategy, so it can use either one.
        strategy.onConnectComplete(completed, address, addresses, channelFuture, connection, startTime, futures, remaining, index, results, future);
    }
}
