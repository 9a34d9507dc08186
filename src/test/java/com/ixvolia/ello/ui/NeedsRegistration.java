package com.ixvolia.ello.ui;

/** Tests that need the engine registered to the IMS stand-in; left out of the run (see README). */
public interface NeedsRegistration {
}
