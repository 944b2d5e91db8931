// Stand-in for Google's ML Kit converter of zzapz's enum list (not served).
package com.google.android.gms.internal.mlkit_entity_extraction;

final class zzapx implements zzbgb<Integer, zzarz> {
}
