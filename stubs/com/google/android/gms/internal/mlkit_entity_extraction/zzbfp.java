// Stand-in for Google's protobuf-lite default parser (not served): kept with the default instance it parses into.
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbfp<T> implements zzbho<T> {
    final T zza;

    public zzbfp(T defaultInstance) {
        this.zza = defaultInstance;
    }
}
