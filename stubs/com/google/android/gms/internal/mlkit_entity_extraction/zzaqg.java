// Stand-in for a Google ML Kit enum and its value verifier (not served).
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzaqg {
    private static final zzaqg zza = new zzaqg();

    static zzaqg zzc() {
        return zza;
    }
}
