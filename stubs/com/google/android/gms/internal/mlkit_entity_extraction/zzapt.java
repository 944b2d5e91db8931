// Stand-in for Google's ML Kit builder of zzapu (not served); only its construction is used.
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzapt {
    zzapt(Object unused) {
    }
}
