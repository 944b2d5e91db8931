package com.wellara.luban.comm.conn.conn;

/**
 * Encrypts outgoing and decrypts incoming frame bodies.
 */
public interface IEncrypt {
    byte[] encrypt(byte[] data);

    byte[] decrypt(byte[] data);
}
