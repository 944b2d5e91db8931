/*
 * Holds three ints and works only through zzd, and zzaqj carries one of these as a field. The
 * shared zzb is registered with zzbfv.zzab at class load. zzd returns zzb, new instances, a new
 * zzaqk, a four-entry array run through zzaa, or one lazily created zzbfp parser.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzaqo extends zzbfv<zzaqo, zzaqk> implements zzbhh {
    private static volatile zzbho<zzaqo> zzf;
    static final zzaqo zzb = new zzaqo();
    private int zzg;
    private int zzh;
    private int zzi;

    static {
        zzbfv.zzab(zzaqo.class, zzb);
    }

    private zzaqo() {
    }

    @Override // com.google.android.gms.internal.mlkit_entity_extraction.zzbfv
    protected final Object zzd(int i, Object arg1, Object arg2) {
        // For example, i = 4 gives case 3 and a fresh zzaqo, while i = 6 gives case 5 and the
        // shared zzb.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                // Index 3 holds zzaqn.zzc(), and the other three entries are literals.
                Object[] objects = {"", "", "", zzaqn.zzc()};
                return zzaa(zzaqo.zzb, "", objects);
            case 3:
                return new zzaqo();
            case 4:
                return new zzaqk(null);
            case 5:
                return zzaqo.zzb;
            case 6:
                zzbho<zzaqo> parser = zzaqo.zzf;
                if (parser == null) {
                    synchronized (zzaqo.class) {
                        parser = zzaqo.zzf;
                        if (parser == null) {
                            parser = new zzbfp<>(zzaqo.zzb);
                            zzaqo.zzf = parser;
                        }
                    }
                }
                return parser;
        }
    }
}
