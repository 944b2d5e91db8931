// Stand-in for a Google ML Kit enum and its value verifier (not served).
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzaqn {
    private static final zzaqn zza = new zzaqn();

    static zzaqn zzc() {
        return zza;
    }
}
