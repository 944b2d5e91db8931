// Stand-in for Google's protobuf-lite parser interface (not served).
package com.google.android.gms.internal.mlkit_entity_extraction;

public interface zzbho<T> {
}
