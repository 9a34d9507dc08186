/*
 * Callback through which each tutorial page asks the tutorial to move to its next step.
 */
package com.ixvolia.ello.ui.tutorial;

public interface TutorialListener {
    void onNext();
}
