/*
 * Builder that collects two Boolean flags, includeAllGroups and groupWithNoAccountOnly, plus two
 * zzacz values, zzc and zzd, and turns them into a zzar in zzc(). The flags are boxed Booleans
 * that start null, so zzc() can tell an unset flag from false. zzc() builds only when both flags
 * are set, and otherwise throws IllegalStateException naming each unset one.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

import android.accounts.Account;

final class zzaq extends zzcv {
    private final zzacz<Account> zzd;
    private Boolean groupWithNoAccountOnly;
    private final zzacz<String> zzc;
    private Boolean includeAllGroups;

    /**
     * Both zzacz fields are filled from zzacz.zzf() here, so only the two flags can be missing
     * when zzc() runs.
     */
    zzaq() {
        this.zzc = zzacz.zzf();
        this.zzd = zzacz.zzf();
    }

    @Override // com.google.android.gms.internal.mlkit_entity_extraction.zzcv
    public final zzcv zza(boolean z) {
        this.groupWithNoAccountOnly = false;
        return this;
    }

    @Override // com.google.android.gms.internal.mlkit_entity_extraction.zzcv
    public final zzcv zzb(boolean z) {
        this.includeAllGroups = z;
        return this;
    }

    @Override // com.google.android.gms.internal.mlkit_entity_extraction.zzcv
    final zzcw zzc() {
        Boolean noAccountOnly;
        Boolean includeAll = this.includeAllGroups;
        if (includeAll != null && (noAccountOnly = this.groupWithNoAccountOnly) != null) {
            return new zzar(includeAll.booleanValue(), noAccountOnly.booleanValue(), this.zzc, this.zzd, null);
        }
        // Example: if only includeAllGroups was set, the message reads "Missing required
        // properties: groupWithNoAccountOnly". The 28 presizes the builder for the fixed prefix,
        // which is 28 characters long.
        StringBuilder sb = new StringBuilder();
        if (this.includeAllGroups == null) {
            sb.append(" includeAllGroups");
        }
        if (this.groupWithNoAccountOnly == null) {
            sb.append(" groupWithNoAccountOnly");
        }
        String missing = String.valueOf(sb);
        throw new IllegalStateException(new StringBuilder(String.valueOf(missing).length() + 28).append("Missing required properties:").append(missing).toString());
    }
}
