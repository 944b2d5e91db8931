// Stand-in for a Google ML Kit enum and its value verifier (not served).
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzarz {
    private static final zzarz zza = new zzarz();

    static zzarz zzc() {
        return zza;
    }
}
