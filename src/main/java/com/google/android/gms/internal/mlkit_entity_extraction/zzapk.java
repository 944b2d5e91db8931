/*
 * Holds an int, a zzapj, an int and a zzarw, in the same layout as zzapg and zzapo with a
 * different nested type. zzd is its only behaviour. It returns the shared zzb, fresh instances, a
 * new zzaph, a four-entry array run through zzaa, or a cached parser.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzapk extends zzbfv<zzapk, zzaph> implements zzbhh {
    private static volatile zzbho<zzapk> zzf;
    static final zzapk zzb = new zzapk();
    private int zzg;
    private zzapj zzh;
    private int zzi;
    private zzarw zzj;

    static {
        zzbfv.zzab(zzapk.class, zzb);
    }

    private zzapk() {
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
                return new zzapk();
            case 4:
                return new zzaph(null);
            case 5:
                return zzb;
            case 6:
                zzbho<zzapk> parser = zzf;
                // The volatile field is read into a local once. Only when it is null is the class
                // lock taken and the field read again, so concurrent first callers still end up
                // sharing one zzbfp.
                if (parser == null) {
                    synchronized (zzapk.class) {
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
