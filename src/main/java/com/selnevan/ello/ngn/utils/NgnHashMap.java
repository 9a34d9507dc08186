package com.selnevan.ello.ngn.utils;

import java.util.HashMap;

/**
 * A map of the engine's sessions and pending messages.
 */
public class NgnHashMap<K, V> extends HashMap<K, V> {
}
