/*
 * Holds seven ints, zzg through zzm, and works only through zzd. The shared zzb is registered with
 * zzbfv.zzab at class load. zzd returns zzb, new instances, a new zzaqa, a nine-entry array run
 * through zzaa, or a parser that is created once under the class lock and then reused.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzaqh extends zzbfv<zzaqh, zzaqa> implements zzbhh {
    private static volatile zzbho<zzaqh> zzf;
    static final zzaqh zzb = new zzaqh();
    private int zzg;
    private int zzh;
    private int zzi;
    private int zzj;
    private int zzk;
    private int zzl;
    private int zzm;

    static {
        zzbfv.zzab(zzaqh.class, zzb);
    }

    private zzaqh() {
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
                // The array has nine entries, two of them computed on each call: zzaqd.zzc() at
                // index 2 and zzaqg.zzc() at index 4.
                Object[] objects = {"", "", zzaqd.zzc(), "", zzaqg.zzc(), "", "", "", ""};
                return zzaa(zzaqh.zzb, "", objects);
            case 3:
                return new zzaqh();
            case 4:
                return new zzaqa(null);
            case 5:
                return zzaqh.zzb;
            case 6:
                zzbho<zzaqh> parser = zzaqh.zzf;
                if (parser == null) {
                    synchronized (zzaqh.class) {
                        parser = zzaqh.zzf;
                        if (parser == null) {
                            parser = new zzbfp<>(zzaqh.zzb);
                            zzaqh.zzf = parser;
                        }
                    }
                }
                return parser;
        }
    }
}
