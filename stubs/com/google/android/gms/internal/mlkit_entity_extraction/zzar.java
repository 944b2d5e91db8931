// Stand-in for Google's ML Kit auto-value class built by zzaq (not served).
package com.google.android.gms.internal.mlkit_entity_extraction;

import android.accounts.Account;

final class zzar extends zzcw {
    final boolean zza;
    final boolean zzb;
    final zzacz<String> zzc;
    final zzacz<Account> zzd;

    zzar(boolean includeAllGroups, boolean groupWithNoAccountOnly, zzacz<String> zzc, zzacz<Account> zzd, Object unused) {
        this.zza = includeAllGroups;
        this.zzb = groupWithNoAccountOnly;
        this.zzc = zzc;
        this.zzd = zzd;
    }
}
