/*
 * Declares protocol version codes. CURRENT_VERSION points at V_3 (0x4), and the numeric codes do
 * not follow the names' order, since V_2 is 0x2 while V_1 is 0x3.
 */
package com.wellara.luban.comm.conn.core.constant;

import com.wellara.luban.comm.conn.core.uint.UInt16;

// 当前协议的版本
public final class Version {

    public final static UInt16 V_1 = UInt16.of(0x3);
    public final static UInt16 V_2 = UInt16.of(0x2);
    public final static UInt16 V_3 = UInt16.of(0x4);

    public final static UInt16 CURRENT_VERSION = V_3;
}
