// Stand-in for a Google ML Kit enum and its value verifier (not served).
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzaqd {
    private static final zzaqd zza = new zzaqd();

    static zzaqd zzc() {
        return zza;
    }
}
