/*
 * Holds an int, another int, a boolean, a zzasz and a zzaxf, the same layout as zzapj with zzaxf
 * in place of zzawy. When the class loads, the shared instance zzb is registered with zzbfv.zzab.
 * zzd serves zzb, new instances, a new zzapm, a six-entry array passed to zzaa, or a parser made
 * once under a class lock.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzapn extends zzbfv<zzapn, zzapm> implements zzbhh {
    private static volatile zzbho<zzapn> zzf;
    static final zzapn zzb = new zzapn();
    private int zzg;
    private int zzh;
    private boolean zzi;
    private zzasz zzj;
    private zzaxf zzk;

    static {
        zzbfv.zzab(zzapn.class, zzb);
    }

    private zzapn() {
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
                // The array has six entries. The third is the value of zzarz.zzc(), which is
                // fetched again on every case-2 call rather than stored.
                Object[] objects = {"", "", zzarz.zzc(), "", "", ""};
                return zzaa(zzapn.zzb, "", objects);
            case 3:
                return new zzapn();
            case 4:
                return new zzapm(null);
            case 5:
                return zzapn.zzb;
            case 6:
                zzbho<zzapn> parser = zzapn.zzf;
                if (parser == null) {
                    synchronized (zzapn.class) {
                        parser = zzapn.zzf;
                        if (parser == null) {
                            parser = new zzbfp<>(zzapn.zzb);
                            zzapn.zzf = parser;
                        }
                    }
                }
                return parser;
        }
    }
}
