// Stand-in for Google's protobuf-lite generated message base class (not served).
package com.google.android.gms.internal.mlkit_entity_extraction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class zzbfv<M extends zzbfv<M, B>, B> {
    /**
     * The map that zzab fills is read by nothing in this stub, and zzd is left abstract with no
     * behaviour behind it.
     */
    private static final Map<Class<?>, Object> zza = new ConcurrentHashMap<>();

    protected static <T extends zzbfv<?, ?>> void zzab(Class<T> type, T defaultInstance) {
        zza.put(type, defaultInstance);
    }

    protected static Object zzaa(Object defaultInstance, String info, Object[] objects) {
        return new zzbhq(defaultInstance, info, objects);
    }

    /**
     * In this stub each call gives a new, growable ArrayList rather than a shared list.
     */
    protected static zzbga zzS() {
        return new zzbga();
    }

    protected abstract Object zzd(int method, Object arg1, Object arg2);
}
