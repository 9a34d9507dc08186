package com.selnevan.ello.ngn.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;

/**
 * A list of cached items (contacts, conversations, calls, messages). A watchable list tells its
 * observers after each change.
 */
public class ContactObservable<T> extends Observable {

    private final List<T> items = new ArrayList<T>();
    private final boolean watchable;

    public ContactObservable() {
        this(false);
    }

    public ContactObservable(boolean watchable) {
        this.watchable = watchable;
    }

    public List<T> getItems() {
        synchronized (items) {
            return new ArrayList<T>(items);
        }
    }

    public List<T> getList() {
        return getItems();
    }

    public List<T> getContacts() {
        return getItems();
    }

    public void addItem(T item) {
        synchronized (items) {
            items.add(item);
        }
        changed();
    }

    public void addAll(Collection<T> newItems) {
        synchronized (items) {
            items.addAll(newItems);
        }
        changed();
    }

    public void setItems(Collection<T> newItems) {
        synchronized (items) {
            items.clear();
            items.addAll(newItems);
        }
        changed();
    }

    public void clear() {
        synchronized (items) {
            items.clear();
        }
        changed();
    }

    private void changed() {
        if (watchable) {
            setChanged();
            notifyObservers();
        }
    }
}
