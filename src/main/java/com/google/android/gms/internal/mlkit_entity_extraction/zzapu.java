/*
 * Holds two ints and works only through zzd. The shared zzb is registered with zzbfv.zzab at class
 * load. zzd returns zzb, new instances, a new zzapt, a three-entry array run through zzaa, or a
 * parser created on first request.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzapu extends zzbfv<zzapu, zzapt> implements zzbhh {
    private static volatile zzbho<zzapu> zzf;
    static final zzapu zzb = new zzapu();
    private int zzg;
    private int zzh;

    static {
        zzbfv.zzab(zzapu.class, zzb);
    }

    private zzapu() {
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
                // The array has three entries, and only the last is computed, from zzarz.zzc().
                // That call happens on each case-2 request.
                Object[] objects = {"", "", zzarz.zzc()};
                return zzaa(zzapu.zzb, "", objects);
            case 3:
                return new zzapu();
            case 4:
                return new zzapt(null);
            case 5:
                return zzapu.zzb;
            case 6:
                zzbho<zzapu> parser = zzapu.zzf;
                if (parser == null) {
                    synchronized (zzapu.class) {
                        parser = zzapu.zzf;
                        if (parser == null) {
                            parser = new zzbfp<>(zzapu.zzb);
                            zzapu.zzf = parser;
                        }
                    }
                }
                // Every caller after the first gets this same parser object, because zzf is
                // written only once under the lock.
                return parser;
        }
    }
}
