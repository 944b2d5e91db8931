// Stand-in for Google's ML Kit value type that zzcv builds (not served).
package com.google.android.gms.internal.mlkit_entity_extraction;

abstract class zzcw {
}
