// Stand-in for Google's ML Kit auto-value builder base (not served).
package com.google.android.gms.internal.mlkit_entity_extraction;

abstract class zzcv {
    public abstract zzcv zza(boolean z);

    public abstract zzcv zzb(boolean z);

    abstract zzcw zzc();
}
