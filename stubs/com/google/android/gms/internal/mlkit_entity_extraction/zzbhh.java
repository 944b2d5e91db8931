// Stand-in for Google's protobuf-lite message marker interface (not served).
package com.google.android.gms.internal.mlkit_entity_extraction;

public interface zzbhh {
}
