/*
 * Calls the dispatch method zzd on two default message instances; its first argument picks what
 * comes back. Depending on that case number, zzd returns a byte, null, an info object describing
 * the message, a fresh instance, a zzapd, the default instance itself, or a parser. The parser is
 * created once and returned again on later calls.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessageDispatchTest {

    @Test
    public void dispatchAnswersEachCase() {
        zzapg message = zzapg.zzb;
        assertEquals((byte) 1, message.zzd(1, null, null));
        assertNull(message.zzd(2, null, null));
        // Case 3's info object points back at the default instance in zza and keeps its object
        // table in zzc; for zzapg that table holds four empty strings.
        zzbhq info = (zzbhq) message.zzd(3, null, null);
        assertSame(zzapg.zzb, info.zza);
        assertArrayEquals(new Object[]{"", "", "", ""}, info.zzc);
        Object created = message.zzd(4, null, null);
        assertTrue(created instanceof zzapg);
        assertNotSame(zzapg.zzb, created);
        assertTrue(message.zzd(5, null, null) instanceof zzapd);
        assertSame(zzapg.zzb, message.zzd(6, null, null));
        zzbfp<?> parser = (zzbfp<?>) message.zzd(7, null, null);
        assertSame(zzapg.zzb, parser.zza);
        // A second case-7 call returns the very same parser, so it is cached rather than rebuilt.
        assertSame(parser, message.zzd(7, null, null));
        assertNull(message.zzd(9, null, null));
    }

    @Test
    public void defaultInstanceUnderOtherName() {
        zzbhq info = (zzbhq) zzapz.zzf.zzd(3, null, null);
        assertSame(zzapz.zzf, info.zza);
        // In zzapz's table, slot 4 holds the exact object that zzarz.zzc() returns.
        assertSame(zzarz.zzc(), info.zzc[4]);
        assertSame(zzapz.zzf, zzapz.zzf.zzd(6, null, null));
        zzbfp<?> parser = (zzbfp<?>) zzapz.zzf.zzd(7, null, null);
        assertSame(zzapz.zzf, parser.zza);
        assertSame(parser, zzapz.zzf.zzd(7, null, null));
    }
}
