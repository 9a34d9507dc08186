/*
 * Adds for-each support to an Android SparseArray: iterator() returns a cursor that reads valueAt
 * from index 0 up to the current size, so values come out in ascending key order and the keys
 * themselves are not exposed.
 */
package com.ixvolia.android.util;

import android.util.SparseArray;

import java.util.Iterator;

public class IterableSparseArray<E> extends SparseArray<E> implements Iterable<E> {

    public IterableSparseArray() {
        // Starts with room for three entries; SparseArray grows past that as entries are added.
        super(3);
    }

    @Override
    public Iterator<E> iterator() {
        return new SparseArrayIterator<E>(this);
    }

    // Iterates over the values in index order; removal is not supported.
    private final class SparseArrayIterator<T> implements Iterator<T> {

        private int position = 0;
        private SparseArray<T> array;

        @Override
        public boolean hasNext() {
            return position < array.size();
        }

        @Override
        public T next() {
            return array.valueAt(position++);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        private SparseArrayIterator(SparseArray<T> array) {
            this.array = array;
        }
    }
}
