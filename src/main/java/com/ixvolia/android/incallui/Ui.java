package com.ixvolia.android.incallui;

/**
 * The view side of a Presenter.
 */
public interface Ui {
}
