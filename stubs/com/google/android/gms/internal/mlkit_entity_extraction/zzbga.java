// Stand-in for Google's protobuf-lite int list (not served).
package com.google.android.gms.internal.mlkit_entity_extraction;

import java.util.ArrayList;

public final class zzbga extends ArrayList<Integer> {
}
