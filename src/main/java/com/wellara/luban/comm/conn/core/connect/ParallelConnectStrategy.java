/*
 * Runs connect rounds for a Connection. Each round draws up to three addresses, checks the network
 * and opens one Netty channel per distinct address. A ParallelConnectListener on each promise
 * calls onConnectComplete once per attempt. The first success sets the round's completed flag,
 * becomes the winner and cancels the rest. If nothing succeeds, the last attempt to finish reports
 * the failures, or else the cancellations. roundFutures, roundCompleted and winner are shared with
 * cancelConnect, isConnecting and getActiveChannel under this object's lock; each round gets its
 * own lists and counters, so a late callback from an old round cannot change the state of a newer
 * one.
 */
package com.wellara.luban.comm.conn.core.connect;

import android.content.Context;

import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.conn.Connection;
import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.util.concurrent.Future;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Connects to up to MAX_PARALLEL addresses at once. The first success wins and the other attempts are cancelled;
 * if all fail, the first failure (in address order) is reported with the others.
 */
public class ParallelConnectStrategy implements ConnectStrategy {
    private static final String TAG = "ParallelConnectStrategy";
    /**
     * Addresses are drawn this many times, so a round opens at most three channels, and fewer
     * after duplicates or invalid addresses are dropped.
     */
    private static final int MAX_PARALLEL = 3;

    private final Context context;
    /**
     * Empty before the first round, so cancelConnect has nothing to cancel.
     */
    private List<ChannelFuture> roundFutures = Collections.emptyList();
    /**
     * Starts true, so isConnecting reports false before any round has begun.
     */
    private AtomicBoolean roundCompleted = new AtomicBoolean(true);
    /**
     * The channel that won the current round; it is reset to null at the start of each round.
     */
    private ChannelFuture winner;

    public ParallelConnectStrategy() {
        // Null unless ConfigurationManager.init ran before this strategy was constructed.
        this.context = ConfigurationManager.getAppContext();
    }

    @Override
    public void connect(Bootstrap bootstrap, Connection connection) {
        final long startTime = ConnUtils.nowInMills();
        connection.onConnectStart();
        // 轮询地址提供者, 去重后取前几个有效地址
        Map<String, ConnSocketAddress> picked = new LinkedHashMap<>();
        for (int i = 0; i < MAX_PARALLEL; i++) {
            // getNextConnectAddr is called all three times even when some addresses are invalid,
            // so the provider advances by three on every round.
            ConnSocketAddress address = connection.getNextConnectAddr();
            if (ConnSocketAddress.isValidAddress(address)) {
                // Keyed by ip:port. For draws A, B, A the map keeps two entries, A then B; the
                // second put replaces A's value but keeps its first position.
                picked.put(address.ip + ":" + address.port, address);
            }
        }
        // Checked after the addresses are drawn, so a round with no network still advances the
        // address provider.
        if (!ConnUtils.isNetworkConnected(context)) {
            connection.onConnectFailed(new ConnectFailResult(ConnSocketAddress.emptyAddress, new InkeConnException.NoNetWorkException(), 0), null);
            return;
        }
        if (picked.isEmpty()) {
            connection.onConnectFailed(new ConnectFailResult(ConnSocketAddress.emptyAddress, new InkeConnException.InvalidConnAddressException("host invalid"), 0), null);
            return;
        }
        List<ConnSocketAddress> addresses = new ArrayList<>(picked.values());
        List<ChannelFuture> futures = new ArrayList<>();
        // One slot per address, filled by index with a fail or cancel result, so the report
        // follows address order and not finish order.
        List<Object> results = new ArrayList<>(Collections.nCopies(addresses.size(), null));
        AtomicBoolean completed = new AtomicBoolean(false);
        // Counts attempts not yet finished; the callback that brings it to 0 may report the
        // round's failure.
        AtomicInteger remaining = new AtomicInteger(addresses.size());
        // Held while the round's state is installed and the attempts are started, so cancelConnect
        // sees either the old round or the fully started new one.
        synchronized (this) {
            roundFutures = futures;
            roundCompleted = completed;
            winner = null;
            // Each listener is on its promise before the connect starts: it then runs before channelActive,
            // so the winner is known when the connection starts the handshake.
            for (int i = 0; i < addresses.size(); i++) {
                ConnSocketAddress address = addresses.get(i);
                // register() creates and registers a new channel for each address, so every
                // attempt has its own channel and pipeline.
                ChannelPromise promise = bootstrap.register().channel().newPromise();
                futures.add(promise);
                promise.addListener(new ParallelConnectListener(this, completed, address, addresses, promise, connection, startTime, futures, remaining, i, results));
                // Closes the channel of an attempt that failed or was cancelled.
                promise.addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
                promise.channel().connect(new InetSocketAddress(address.ip, address.port), promise);
            }
        }
    }

    /**
     * Called by ParallelConnectListener once for every attempt of a round.
     */
    @SuppressWarnings("unchecked")
    void onConnectComplete(AtomicBoolean completed, ConnSocketAddress address, List addresses, ChannelFuture channelFuture,
                           Connection connection, long startTime, List futures, AtomicInteger remaining, int index,
                           List results, Future future) {
        long cost = ConnUtils.nowInMills() - startTime;
        // Decremented before any branch, so successes, failures and cancellations all count toward
        // the end of the round.
        int left = remaining.decrementAndGet();
        if (future.isSuccess()) {
            // Only the first success wins the compareAndSet; a later success, or one that finishes
            // after the round already ended, takes the branch below.
            if (!completed.compareAndSet(false, true)) {
                // 已有其它地址胜出或本轮已取消: the channel goes without telling the connection it was active.
                ChannelPipeline pipeline = channelFuture.channel().pipeline();
                // Every handler is removed before the close, so the losing channel's inactive
                // event reaches none of the connection's handlers.
                while (pipeline.first() != null) {
                    pipeline.removeFirst();
                }
                ConnUtils.closeChannel(channelFuture, TAG);
                return;
            }
            synchronized (this) {
                winner = channelFuture;
            }
            // Cancelling the others makes their listeners record ConnectCancelResult entries, and
            // those are never reported for this round.
            for (Object other : futures) {
                if (other != channelFuture && !((ChannelFuture) other).isDone()) {
                    ((ChannelFuture) other).cancel(true);
                }
            }
            // Holds only the failures recorded before this success; attempts still running are not
            // included.
            List<ConnectFailResult> failed = new ArrayList<>();
            synchronized (results) {
                for (Object r : results) {
                    if (r instanceof ConnectFailResult) {
                        failed.add((ConnectFailResult) r);
                    }
                }
            }
            ConnLog.i(TAG, "parallel connection is success -> " + address);
            connection.onConnectSuccess(address, cost, failed);
            return;
        }
        synchronized (results) {
            // A cancelled future is recorded as a cancellation even when cancelConnect caused it.
            results.set(index, future.isCancelled() ? new ConnectCancelResult(address, cost) : new ConnectFailResult(address, future.cause(), cost));
        }
        // Only the last attempt to finish goes on, and only if no success or earlier report has
        // set completed. For example, if A fails, B succeeds and C is then cancelled, C arrives
        // with left 0 but completed already true, so it returns.
        if (left > 0 || !completed.compareAndSet(false, true)) {
            return;
        }
        // 全部结束且无成功
        List<ConnectFailResult> failed = new ArrayList<>();
        List<ConnectCancelResult> canceled = new ArrayList<>();
        synchronized (results) {
            for (Object r : results) {
                if (r instanceof ConnectFailResult) {
                    failed.add((ConnectFailResult) r);
                } else {
                    canceled.add((ConnectCancelResult) r);
                }
            }
        }
        ConnLog.i(TAG, "parallel connection is not success, failed: " + failed + ", canceled: " + canceled);
        if (!failed.isEmpty()) {
            // For example, A failed, B was cancelled and C failed: failed is [A, C], and the
            // report is onConnectFailed(A, [C]).
            connection.onConnectFailed(failed.get(0), failed.subList(1, failed.size()));
        } else {
            // Reached only when every attempt was cancelled; canceled then has at least one entry,
            // because addresses was not empty.
            connection.onConnectCanceled(canceled.get(0), canceled.subList(1, canceled.size()));
        }
    }

    @Override
    public synchronized boolean isConnecting() {
        // True from the start of a round until one attempt wins or the last attempt reports.
        return !roundCompleted.get();
    }

    @Override
    public synchronized void cancelConnect() {
        // Cancelling the pending futures leads their listeners to record cancellations; when all
        // attempts were cancelled, the last one reports onConnectCanceled.
        for (ChannelFuture f : roundFutures) {
            if (!f.isDone()) {
                f.cancel(true);
            }
        }
        if (winner != null) {
            // A round that already has a winner gets no further callback from this close; it goes
            // through ConnUtils.closeChannel on the winning future.
            ConnUtils.closeChannel(winner, TAG);
        }
    }

    @Override
    public synchronized Channel getActiveChannel() {
        // Null once the winning channel is closed, and also while a round is still running.
        return winner != null && winner.channel().isActive() ? winner.channel() : null;
    }
}
