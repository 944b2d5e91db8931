package com.wellara.luban.comm.conn.core;

import com.wellara.luban.comm.conn.core.uint.UInt16;
import com.wellara.luban.comm.conn.core.uint.UInt32;
import com.wellara.luban.comm.conn.core.uint.UInt8;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * One frame of the long connection. Wire layout, big-endian, written by Encoder and read by Decoder:
 * <pre>
 *  0  UInt16 version       one of Version.V_1, V_2, V_3
 *  2  UInt8  basic
 *  3  UInt8  mark          bit 0 (MARK_WITH_HEADER): a JSON header follows; bit 1 (MARK_ZIPPED): body is gzipped
 *  4  UInt16 cmd
 *  6  UInt16 seq           a reply carries its request's seq
 *  8  UInt32 session
 * 12  UInt32 uid
 * 16  UInt16 rescode       REQUEST_RESPONSE on requests, SUCCESS or an error on replies
 * 18  UInt16 headerLength  0 without MARK_WITH_HEADER
 * 20  UInt32 bodyLength    at most MAX_BODY_LENGTH
 * 24  header (UTF-8 JSON), then body
 * </pre>
 * The body is the encrypted UTF-8 text (once the handshake gave a key); EncryptBody fills it from text on the
 * way out, UnzipBody and DecryptBody turn it back into text on the way in.
 */
public class InkeProtocol {
    public static final Charset ENCODING = StandardCharsets.UTF_8;
    public static final byte[] EMPTY_BODY = new byte[0];
    public static final int FIXED_LENGTH = 24;
    public static final int MAX_BODY_LENGTH = 4 * 1024 * 1024;

    public UInt16 version;
    public UInt8 basic;
    public UInt8 mark;
    public UInt16 cmd;
    public UInt16 seq;
    public UInt32 session;
    public UInt32 uid;
    public UInt16 rescode;
    public UInt32 bodyLength;
    public String headerInJson;
    public byte[] body = EMPTY_BODY;
    public String text;

    @Override
    public String toString() {
        return "InkeProtocol{version=" + version + ", cmd=0x" + (cmd == null ? "null" : Integer.toHexString(cmd.intValue()))
                + ", seq=" + seq + ", session=" + session + ", rescode=" + rescode + ", mark=" + mark
                + ", header=" + headerInJson + ", bodyLength=" + bodyLength + ", text=" + text + '}';
    }
}
