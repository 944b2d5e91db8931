/*
 * Holds an int, another int, a boolean, a zzasz and a zzawy, all reachable only through zzd. When
 * the class loads, the shared instance zzb is registered with zzbfv.zzab. zzd then hands out zzb,
 * new instances, a new zzapi, a six-entry array passed to zzaa, or a zzbfp parser that is created
 * lazily and then cached in zzf.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzapj extends zzbfv<zzapj, zzapi> implements zzbhh {
    private static volatile zzbho<zzapj> zzf;
    static final zzapj zzb = new zzapj();
    private int zzg;
    private int zzh;
    private boolean zzi;
    private zzasz zzj;
    private zzawy zzk;

    static {
        // Static initializers run in textual order, so zzb is already built when this call
        // receives it.
        zzbfv.zzab(zzapj.class, zzb);
    }

    private zzapj() {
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
                Object[] objects = {"", "", zzarz.zzc(), "", "", ""};
                return zzaa(zzapj.zzb, "", objects);
            case 3:
                return new zzapj();
            case 4:
                return new zzapi(null);
            case 5:
                return zzapj.zzb;
            case 6:
                zzbho<zzapj> parser = zzapj.zzf;
                if (parser == null) {
                    synchronized (zzapj.class) {
                        parser = zzapj.zzf;
                        if (parser == null) {
                            parser = new zzbfp<>(zzapj.zzb);
                            zzapj.zzf = parser;
                        }
                    }
                }
                return parser;
        }
    }
}
