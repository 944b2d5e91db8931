/*
 * Holds an int, two zzauk fields, a long and a zzbga taken from zzS(), alongside a static zzbgb
 * mapping Integer to zzarz, built from zzapx. Unlike its neighbours, the shared instance is named
 * zzf and the parser cache zzg. zzd returns zzf, new instances, a new zzapy, a six-entry array
 * with zzarz.zzc() fifth, or a parser built once.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzapz extends zzbfv<zzapz, zzapy> implements zzbhh {
    private static volatile zzbho<zzapz> zzg;
    /**
     * This is declared before zzf, so it is assigned before zzf is constructed and before the
     * static block runs.
     */
    private static final zzbgb<Integer, zzarz> zzb = new zzapx();
    static final zzapz zzf = new zzapz();
    private int zzh;
    private zzauk zzi;
    private zzauk zzj;
    private long zzl;
    /**
     * The field initializer runs inside every constructor call, so zzf and each case-3 instance
     * get their own zzS() result.
     */
    private zzbga zzk = zzS();

    static {
        zzbfv.zzab(zzapz.class, zzf);
    }

    private zzapz() {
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
                Object[] objects = {"", "", "", "", zzarz.zzc(), ""};
                return zzaa(zzapz.zzf, "", objects);
            case 3:
                return new zzapz();
            case 4:
                return new zzapy(null);
            case 5:
                return zzapz.zzf;
            case 6:
                zzbho<zzapz> parser = zzapz.zzg;
                if (parser == null) {
                    synchronized (zzapz.class) {
                        parser = zzapz.zzg;
                        if (parser == null) {
                            parser = new zzbfp<>(zzapz.zzf);
                            zzapz.zzg = parser;
                        }
                    }
                }
                return parser;
        }
    }
}
