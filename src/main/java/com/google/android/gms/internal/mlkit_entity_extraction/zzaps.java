/*
 * Holds an int, a zzapr, an int and a zzarw, the same four-field pattern as zzapo and zzapk. The
 * shared instance zzb is registered with zzbfv.zzab at class load. zzd returns it, new instances,
 * a new zzapp, a four-entry array run through zzaa, or a parser built once.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzaps extends zzbfv<zzaps, zzapp> implements zzbhh {
    private static volatile zzbho<zzaps> zzf;
    static final zzaps zzb = new zzaps();
    private int zzg;
    private zzapr zzh;
    private int zzi;
    private zzarw zzj;

    static {
        zzbfv.zzab(zzaps.class, zzb);
    }

    private zzaps() {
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
                return new zzaps();
            case 4:
                return new zzapp(null);
            case 5:
                return zzb;
            case 6:
                zzbho<zzaps> parser = zzf;
                if (parser == null) {
                    synchronized (zzaps.class) {
                        // Without this second read inside the lock, two threads that both saw null
                        // could each build and store a different parser.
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
