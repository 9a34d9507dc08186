package com.ixvolia.util.collect;

import java.util.ArrayList;
import java.util.Collections;

public final class Lists {
    public static <E> ArrayList<E> newArrayListOf(E... elements) {
        // room for about 10% growth plus a few extra slots
        int initialCapacity = elements.length * 110 / 100 + 5;
        // With 20 elements the capacity is 20 * 110 / 100 + 5 = 27 slots.
        ArrayList<E> list = new ArrayList<>(initialCapacity);
        Collections.addAll(list, elements);
        return list;
    }
}
