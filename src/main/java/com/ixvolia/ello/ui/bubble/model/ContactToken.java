package com.ixvolia.ello.ui.bubble.model;

/** One recipient shown as a bubble. */
public class ContactToken {
}
