/*
 * Adds an object as a bubble token with its display text. Null objects are skipped, and so are
 * objects already selected unless duplicates are allowed; afterwards the cursor moves to the end
 * if the editor has focus.
 */
package com.ixvolia.ello.ui.bubble;

final class SelectItemRunnable
    implements Runnable
{

    final Object tag;
    final CharSequence text;
    final BubbleEditText editor;

    SelectItemRunnable(BubbleEditText editor, Object tag, CharSequence text)
    {
        super();
        this.editor = editor;
        this.tag = tag;
        this.text = text;
    }

    @Override
    public final void run()
    {
        if(tag == null || !editor.allowDuplicates && editor.selectedObjects.contains(tag))
        {
            return;
        } else
        {
            // selectedObject is set before addObject, so it already names the new object while the
            // token is being added.
            editor.selectedObject = tag;
            editor.addObject(tag, text);
            if(editor.getText() != null && editor.isFocused())
                editor.setSelection(editor.getText().length());
            return;
        }
    }
}
