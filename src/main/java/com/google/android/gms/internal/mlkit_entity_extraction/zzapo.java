/*
 * Holds an int, a zzapn, an int and a zzarw, which nests zzapn the way zzapk nests zzapj. The
 * shared instance zzb is registered at class load. zzd returns it, new instances, a new zzapl, a
 * four-entry array run through zzaa, or a parser cached in the volatile zzf.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzapo extends zzbfv<zzapo, zzapl> implements zzbhh {
    private static volatile zzbho<zzapo> zzf;
    static final zzapo zzb = new zzapo();
    private int zzg;
    private zzapn zzh;
    private int zzi;
    private zzarw zzj;

    static {
        zzbfv.zzab(zzapo.class, zzb);
    }

    /**
     * The constructor is private, so the only instances are zzb and the ones that case 3 creates.
     */
    private zzapo() {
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
                return zzaa(zzb, "", objects);
            case 3:
                return new zzapo();
            case 4:
                return new zzapl(null);
            case 5:
                return zzb;
            case 6:
                zzbho<zzapo> parser = zzf;
                if (parser == null) {
                    synchronized (zzapo.class) {
                        parser = zzf;
                        if (parser == null) {
                            parser = new zzbfp<>(zzb);
                            zzf = parser;
                        }
                    }
                }
                return parser;
        }
    }
}
