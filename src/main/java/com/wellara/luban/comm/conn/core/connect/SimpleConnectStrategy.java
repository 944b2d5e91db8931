/*
 * Opens at most one TCP connection at a time through a Netty Bootstrap and reports the outcome to
 * the Connection's callbacks. connect first checks for a network and a valid address, then stores
 * the new ChannelFuture in connectFuture under the object lock. A listener on that future then
 * calls onConnectSuccess, onConnectCanceled or onConnectFailed with the elapsed milliseconds.
 * isConnecting, cancelConnect and getActiveChannel are synchronized on the same lock and look only
 * at the latest stored future.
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

import xin.banana.base.Optional;

/**
 * 一次只会建立一个连接
 */
public class SimpleConnectStrategy implements ConnectStrategy {
    private static final String TAG = "SimpleConnectStrategy";

    /**
     * Used only for the network-connected check.
     */
    private Context context;
    /**
     * Latest connect attempt, replaced on each connect call and guarded by this; it stays null
     * until the first dial.
     */
    private ChannelFuture connectFuture;

    public SimpleConnectStrategy() {
        this.context = ConfigurationManager.getAppContext();
    }

    @Override
    public void connect(Bootstrap bootstrap, final Connection connection) {
        final long startTime = ConnUtils.nowInMills();
        connection.onConnectStart();
        // May be null; the early-failure results put emptyAddress in its place so they always
        // carry an address.
        ConnSocketAddress address = connection.getNextConnectAddr();
        //三层判断, 无网络、地址无效、连接失败
        if (!ConnUtils.isNetworkConnected(context)) {
            ConnLog.i(TAG, "网络未连接");
            // Elapsed time is 0 because nothing was dialed. The network check runs before the
            // address check, so with no network an invalid address still reports
            // NoNetWorkException.
            ConnectFailResult result = new ConnectFailResult(address==null? ConnSocketAddress.emptyAddress : address, new InkeConnException.NoNetWorkException(), 0);
            connection.onConnectFailed(result, null);
            return;
        }
        if (!ConnSocketAddress.isValidAddress(address)){
            ConnectFailResult result = new ConnectFailResult(address==null? ConnSocketAddress.emptyAddress : address, new InkeConnException.InvalidConnAddressException("host invalid"), 0);
            connection.onConnectFailed(result, null);
            return;
        }
        try {
            // The new channel can go active (and send) before connect returns, so the future is stored
            // under the lock that getActiveChannel takes.
            final ChannelFuture future;
            synchronized (this){
                connectFuture = future = bootstrap.connect(address.ip, address.port);
            }
            // Elapsed time is measured when the future completes, e.g. a start at 1000 and
            // completion at 1350 gives 350 ms. Success is tested first, then cancellation, and
            // anything else counts as a failure carrying f.cause().
            future.addListener(f -> {
                long diff = ConnUtils.nowInMills() - startTime;
                if (f.isSuccess()){
                    ConnLog.i(TAG, "simple connection is success -> " + address);
                    // 连接成功
                    connection.onConnectSuccess(address, diff, null);
                }else if (f.isCancelled()){
                    //连接取消
                    ConnLog.i(TAG, "simple connection is cancelled -> " + address);
                    ConnectCancelResult result = new ConnectCancelResult(address, diff);
                    connection.onConnectCanceled(result, null);
                }else {
                    // 连接失败
                    Throwable cause = f.cause();
                    ConnLog.i(TAG, "simple connection is failed -> " + address + ", Cause =" + cause );
                    ConnectFailResult result = new ConnectFailResult(address, cause, diff);
                    connection.onConnectFailed(result, null);
                }
            });
        }catch (Exception e){
            // Covers exceptions thrown synchronously by connect or addListener; connectFuture may
            // already hold the new future here.
            long diff = ConnUtils.nowInMills() - startTime;
            ConnLog.w(TAG, String.format("simple connection (%s) has exception -> %s", address, e));
            ConnectFailResult result = new ConnectFailResult(address, e, diff);
            connection.onConnectFailed(result, null);
        }
    }

    @Override
    public synchronized boolean isConnecting() {
        // False before the first connect and once the latest future has completed, whether it
        // succeeded, failed or was cancelled.
        return connectFuture != null && !connectFuture.isDone();
    }

    @Override
    public synchronized void cancelConnect() {
        if (connectFuture == null){
            return;
        }
        // Only a pending future is cancelled, but closeChannel runs in every case, so a channel
        // that already connected is closed as well.
        if (!connectFuture.isDone()){
            connectFuture.cancel(true);
        }
        ConnUtils.closeChannel(connectFuture, TAG);
    }

    @Override
    public synchronized Channel getActiveChannel() {
        // Returns null when there is no future yet or its channel is not active.
        return Optional.ofNullable(connectFuture)
                .map(ChannelFuture::channel)
                .filter(Channel::isActive)
                .orElseGet(() -> null);
    }
}
