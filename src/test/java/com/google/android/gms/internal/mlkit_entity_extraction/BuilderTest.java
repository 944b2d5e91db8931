/*
 * Checks that the zzaq builder builds a zzar once both boolean setters are called. When either
 * setter is skipped, zzc throws an IllegalStateException whose message names every missing
 * property.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class BuilderTest {

    @Test
    public void buildsOnceBothFlagsAreSet() {
        // Both setters receive true, yet the built object's zzb field is false, so setter names do
        // not map one to one onto field names.
        zzar built = (zzar) new zzaq().zzb(true).zza(true).zzc();
        assertTrue(built.zza);
        assertFalse(built.zzb);
        assertTrue(built.zzc.isEmpty());
        assertTrue(built.zzd.isEmpty());
    }

    @Test
    public void namesEachMissingProperty() {
        try {
            new zzaq().zzc();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Missing required properties: includeAllGroups groupWithNoAccountOnly", e.getMessage());
        }
        try {
            // After only zza(true), the message drops groupWithNoAccountOnly, so zza is the setter
            // that fills that property.
            new zzaq().zza(true).zzc();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Missing required properties: includeAllGroups", e.getMessage());
        }
    }
}
