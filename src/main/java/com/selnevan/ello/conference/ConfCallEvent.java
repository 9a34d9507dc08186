package com.selnevan.ello.conference;

/**
 * One leg of a conference call as the conference tracker records it.
 */
public final class ConfCallEvent {
    /** MO for a leg this device placed, MT for one it answered. */
    public enum Direction {
        MO,
        MT
    }

    private ConfCallEvent() {
    }
}
