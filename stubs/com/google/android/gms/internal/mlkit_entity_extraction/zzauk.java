// Stand-in for a Google ML Kit message type (not served); used only as a field type.
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzauk {
}
