package com.ixvolia.ello.ui.bubble.recipient;

/** A recipient picked from the suggestions. */
public class RecipientEntry {
}
