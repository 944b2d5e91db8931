/*
 * Builds the handshake request body. A plain 16-bit version and an 8-bit key number come first,
 * followed by one RSA-encrypted block. That block holds the length-prefixed lowercase MD5 of the
 * salted uid and a length-prefixed random 8-character key. The constructor prepares every field,
 * and writeToByteBuf then serialises them into the caller's buffer. rawRandomKey keeps the plain
 * random key readable inside the package.
 */
package com.wellara.luban.comm.conn.core.handler.handshake;

import com.wellara.luban.comm.conn.ConnectionConfiguration;
import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.uint.UInt64;
import com.wellara.luban.comm.conn.core.uint.UInt8;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.Charset;
import java.util.Locale;

class Request {
    private static final UInt16 VER = UInt16.of(0x1);
    private static final Charset UTF_8 = Charset.forName("utf-8");

    private UInt16 ver;
    private UInt8 no;
    private byte[] key;
    private byte[] random_key;

    private UInt16 random_key_len;
    private UInt16 com_len;

    private ConnectionConfiguration configuration;

    String rawRandomKey;

    Request(UInt64 uid, ConnectionConfiguration configuration) {
        this.ver = VER;
        this.configuration = configuration;
        // Carries the publicId of the same RSA public key whose manager encrypts the body in
        // writeToByteBuf.
        this.no = UInt8.of(configuration.getRsaManager().getPublicKey().publicId);

        this.rawRandomKey = ConnUtils.genRandomStr(8);
        this.random_key = rawRandomKey.getBytes(UTF_8);
        // Lengths are UTF-8 byte counts, not character counts.
        this.random_key_len = UInt16.of(random_key.length);

        this.key = getUidMd5(uid.rawValue).getBytes(UTF_8);
        this.com_len = UInt16.of(key.length);
    }

    private static String getUidMd5(long uid) {
        return ConnUtils.md5(uid + "::UID_SALT_PLACEHOLDER").toLowerCase(Locale.ENGLISH);
    }

    void writeToByteBuf(ByteBuf buf) {
        ver.writeToByteBuf(buf);
        no.writeToByteBuf(buf);

        // Sized exactly to two 2-byte length prefixes plus both payloads; e.g. a 32-byte key and
        // an 8-byte random key give 2+32+2+8 = 44 bytes.
        ByteBuf cache = Unpooled.buffer(2 + key.length + 2 + random_key.length);

        try {
            com_len.writeToByteBuf(cache);
            cache.writeBytes(key);

            random_key_len.writeToByteBuf(cache);
            cache.writeBytes(random_key);

            // The bytes are copied out to an array because the RSA manager's encrypt takes a
            // byte[].
            byte[] bs = new byte[cache.readableBytes()];
            cache.readBytes(bs);
            byte[] key_rsa_encrypt = configuration.getRsaManager().encrypt(bs);

            // Only ver and no travel unencrypted. The encrypted block is written with no length
            // prefix of its own.
            buf.writeBytes(key_rsa_encrypt);
        } finally {
            // Runs in finally, so the temporary buffer is released even if encryption throws.
            cache.clear();
            ReferenceCountUtil.release(cache);
        }
    }
}
