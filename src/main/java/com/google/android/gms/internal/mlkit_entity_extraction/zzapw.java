/*
 * Holds an int, a zzatd, a zzauk, a long, a float and a zzasz, and works only through zzd. The
 * shared zzb is registered with zzbfv.zzab at class load. zzd returns zzb, new instances, a new
 * zzapv, a six-entry array run through zzaa, or a parser built once and cached in zzf.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzapw extends zzbfv<zzapw, zzapv> implements zzbhh {
    private static volatile zzbho<zzapw> zzf;
    static final zzapw zzb = new zzapw();
    private int zzg;
    private zzatd zzh;
    private zzauk zzi;
    private long zzj;
    private float zzk;
    private zzasz zzl;

    static {
        zzbfv.zzab(zzapw.class, zzb);
    }

    private zzapw() {
    }

    @Override // com.google.android.gms.internal.mlkit_entity_extraction.zzbfv
    protected final Object zzd(int i, Object arg1, Object arg2) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                // All six entries are literals here, unlike the arrays in zzapj, zzapn and zzapr,
                // which contain a zzarz.zzc() result.
                Object[] objects = {"", "", "", "", "", ""};
                return zzaa(zzapw.zzb, "", objects);
            case 3:
                return new zzapw();
            case 4:
                return new zzapv(null);
            case 5:
                return zzapw.zzb;
            case 6:
                zzbho<zzapw> parser = zzapw.zzf;
                if (parser == null) {
                    synchronized (zzapw.class) {
                        parser = zzapw.zzf;
                        if (parser == null) {
                            parser = new zzbfp<>(zzapw.zzb);
                            zzapw.zzf = parser;
                        }
                    }
                }
                return parser;
        }
    }
}
