/*
 * Callbacks for handshake, login and logout each succeeding.
 */
package com.wellara.luban.comm.conn.core.handler.login;

public interface ILoginListener {
    void handshakeSuccess();

    void loginSuccess();

    void logoutSuccess();
}
