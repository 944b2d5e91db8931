/*
 * Holds an int, another int, two booleans and a zzasz, and works only through zzd. At class load,
 * the shared instance zzb goes to zzbfv.zzab. zzd returns zzb, new instances, a new zzapq, a
 * six-entry array whose third entry comes from zzarz.zzc(), or one lazily built zzbfp parser.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzapr extends zzbfv<zzapr, zzapq> implements zzbhh {
    private static volatile zzbho<zzapr> zzf;
    static final zzapr zzb = new zzapr();
    private int zzg;
    private int zzh;
    private boolean zzi;
    private boolean zzj;
    private zzasz zzk;

    static {
        zzbfv.zzab(zzapr.class, zzb);
    }

    private zzapr() {
    }

    @Override // com.google.android.gms.internal.mlkit_entity_extraction.zzbfv
    protected final Object zzd(int i, Object arg1, Object arg2) {
        // i - 1 maps codes 1 to 7 onto cases 0 to 6. In every case both Object arguments are
        // ignored, and case 0 always answers the byte 1.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                Object[] objects = {"", "", zzarz.zzc(), "", "", ""};
                return zzaa(zzapr.zzb, "", objects);
            case 3:
                return new zzapr();
            case 4:
                return new zzapq(null);
            case 5:
                return zzapr.zzb;
            case 6:
                zzbho<zzapr> parser = zzapr.zzf;
                if (parser == null) {
                    synchronized (zzapr.class) {
                        parser = zzapr.zzf;
                        if (parser == null) {
                            parser = new zzbfp<>(zzapr.zzb);
                            zzapr.zzf = parser;
                        }
                    }
                }
                return parser;
        }
    }
}
