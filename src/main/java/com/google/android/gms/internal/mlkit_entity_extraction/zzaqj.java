/*
 * Holds an int, a zzatd, a zzaqo and a zzasz, so it nests the zzaqo type defined alongside it. The
 * shared zzb is registered with zzbfv.zzab at class load. zzd returns zzb, new instances, a new
 * zzaqi, a four-entry array run through zzaa, or a parser built lazily and cached in zzf.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzaqj extends zzbfv<zzaqj, zzaqi> implements zzbhh {
    private static volatile zzbho<zzaqj> zzf;
    static final zzaqj zzb = new zzaqj();
    private int zzg;
    private zzatd zzh;
    private zzaqo zzi;
    private zzasz zzj;

    static {
        zzbfv.zzab(zzaqj.class, zzb);
    }

    private zzaqj() {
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
                Object[] objects = {"", "", "", ""};
                return zzaa(zzaqj.zzb, "", objects);
            case 3:
                return new zzaqj();
            case 4:
                return new zzaqi(null);
            case 5:
                return zzaqj.zzb;
            case 6:
                zzbho<zzaqj> parser = zzaqj.zzf;
                // A null here means no parser has been published yet. The lock and the recheck
                // inside it keep a second thread from replacing the first thread's parser.
                if (parser == null) {
                    synchronized (zzaqj.class) {
                        parser = zzaqj.zzf;
                        if (parser == null) {
                            parser = new zzbfp<>(zzaqj.zzb);
                            zzaqj.zzf = parser;
                        }
                    }
                }
                return parser;
        }
    }
}
