// Stand-in for Google's protobuf-lite raw message info (not served): the default instance, its info string and objects.
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbhq {
    final Object zza;
    final String zzb;
    final Object[] zzc;

    zzbhq(Object defaultInstance, String info, Object[] objects) {
        this.zza = defaultInstance;
        this.zzb = info;
        this.zzc = objects;
    }
}
