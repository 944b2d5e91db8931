/*
 * Connection lifecycle callbacks that connections call on their registered observers. Each method
 * has an empty default, so an observer overrides only the events it needs; ConnStateObserver2 adds
 * richer connect-result forms.
 */
package com.wellara.luban.comm.conn.core;

import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;

/**
 * Connection state callbacks; every one is optional.
 */
public interface ConnStateObserver {
    default void onShutdown() {
    }

    default void onConnectStart() {
    }

    default void onConnectSuccess(ConnSocketAddress addr, long cost) {
    }

    default void onConnectCanceled(ConnSocketAddress addr, long cost) {
    }

    default void onConnectFailed(Throwable cause, long cost) {
    }

    default void onChannelActive() {
    }

    default void onChannelInActive() {
    }

    default void onExceptionCaught(Throwable cause) {
    }

    default void onUserEvent(Object event) {
    }

    /**
     * Receives a decoded frame after the inbound handlers have unzipped and decrypted it.
     */
    default void onChannelRead(InkeProtocol protocol) {
    }

    default void onLoginSuccess(long uid) {
    }

    default void onLogoutSuccess() {
    }
}
