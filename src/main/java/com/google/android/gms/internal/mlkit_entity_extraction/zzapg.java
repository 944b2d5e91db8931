/*
 * Holds an int, a zzapf, an int and a zzarw, and works only through the zzd dispatcher. The shared
 * instance zzb is built when the class loads and passed with the class to zzbfv.zzab. After that,
 * zzd returns zzb, a new instance, a new zzapd, a four-entry array run through zzaa, or a parser
 * built once and reused.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzapg extends zzbfv<zzapg, zzapd> implements zzbhh {
    private static volatile zzbho<zzapg> zzf;
    static final zzapg zzb = new zzapg();
    private int zzg;
    private zzapf zzh;
    private int zzi;
    private zzarw zzj;

    static {
        zzbfv.zzab(zzapg.class, zzb);
    }

    private zzapg() {
    }

    @Override // com.google.android.gms.internal.mlkit_entity_extraction.zzbfv
    protected final Object zzd(int i, Object arg1, Object arg2) {
        // Codes are shifted down by one, so i = 7 reaches case 6 and returns the parser. i = 2, or
        // any code outside 1 to 7, returns null.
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
                return new zzapg();
            case 4:
                return new zzapd(null);
            case 5:
                return zzb;
            case 6:
                zzbho<zzapg> parser = zzf;
                if (parser == null) {
                    // The class lock is taken only when the volatile read saw null, so once the
                    // parser exists, later calls skip the lock.
                    synchronized (zzapg.class) {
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
