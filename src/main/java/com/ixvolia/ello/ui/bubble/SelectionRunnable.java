/*
 * Moves the cursor to the end of the given text, using the length when it runs rather than when it
 * was posted.
 */
package com.ixvolia.ello.ui.bubble;

import android.text.Editable;

final class SelectionRunnable
    implements Runnable
{

    final Editable text;
    final BubbleEditText editor;

    SelectionRunnable(BubbleEditText editor, Editable editable)
    {
        super();
        this.editor = editor;
        text = editable;
    }

    @Override
    public final void run()
    {
        editor.setSelection(text.length());
    }
}
