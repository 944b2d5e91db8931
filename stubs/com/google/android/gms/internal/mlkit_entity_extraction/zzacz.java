// Stand-in for Google's immutable list (not served).
package com.google.android.gms.internal.mlkit_entity_extraction;

import java.util.AbstractList;

/**
 * Only one shared empty list exists in this stub: size is always 0 and get throws for every index,
 * so no instance ever holds elements.
 */
public final class zzacz<E> extends AbstractList<E> {
    private static final zzacz<Object> zza = new zzacz<>();

    @SuppressWarnings("unchecked")
    public static <E> zzacz<E> zzf() {
        return (zzacz<E>) zza;
    }

    @Override
    public E get(int index) {
        throw new IndexOutOfBoundsException("Index: " + index);
    }

    @Override
    public int size() {
        return 0;
    }
}
