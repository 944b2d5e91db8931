// Stand-in for Google's ML Kit builder of zzapr (not served); only its construction is used.
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzapq {
    zzapq(Object unused) {
    }
}
