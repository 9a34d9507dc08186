/*
 * Plain mutable holder of seven public fields with no behavior of its own, so callers set and read
 * them directly.
 */
package com.selnevan.ello.ui.model;

import java.util.ArrayList;

public final class AttachmentState {
    public boolean enabled;
    public String label;
    public int count;
    public byte flags;
    public ArrayList<String> entries;
    public byte kind;
    public byte mode;
}
