// Stand-in for Google's protobuf-lite list-value converter interface (not served).
package com.google.android.gms.internal.mlkit_entity_extraction;

public interface zzbgb<F, T> {
}
