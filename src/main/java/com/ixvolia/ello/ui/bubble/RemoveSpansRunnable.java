/*
 * Removes every token span whose token equals the given object from the bubble editor: first from
 * the editor's hidden span list, then from the spans in the visible text.
 */
package com.ixvolia.ello.ui.bubble;

import android.text.Editable;

import java.util.ArrayList;
import java.util.Iterator;

final class RemoveSpansRunnable
    implements Runnable
{

    final Object tag;
    final BubbleEditText editor;

    RemoveSpansRunnable(BubbleEditText editor, Object tag)
    {
        super();
        this.editor = editor;
        this.tag = tag;
    }

    @Override
    public final void run()
    {
        Editable editable = editor.getText();
        // A null text leaves nothing to remove.
        if(editable != null)
        {
            // drop the hidden spans of this object first, then the visible ones
            ArrayList removedSpans = new ArrayList();
            // Matches are gathered before anything is removed, so hiddenSpans is not changed while
            // it is being iterated.
            Iterator iterator = editor.hiddenSpans.iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                BubbleEditText.TokenSpan hiddenSpan = (BubbleEditText.TokenSpan)iterator.next();
                if(hiddenSpan.getToken().equals(tag))
                    removedSpans.add(hiddenSpan);
            } while(true);
            BubbleEditText.TokenSpan removedSpan;
            // The update clause runs after the body, so each span leaves hiddenSpans before
            // spanWatcher.onSpanRemoved is told about it, with start and end passed as 0.
            for(Iterator removedIterator = removedSpans.iterator(); removedIterator.hasNext(); editor.spanWatcher.onSpanRemoved(editable, removedSpan, 0, 0))
            {
                removedSpan = (BubbleEditText.TokenSpan)removedIterator.next();
                editor.hiddenSpans.remove(removedSpan);
            }

            // refreshHiddenSpans runs after the hidden list shrinks and before the visible spans
            // are scanned.
            editor.refreshHiddenSpans();
            // getSpans returns an array snapshot, so removing spans one by one does not disturb
            // this loop.
            BubbleEditText.TokenSpan spans[] = (BubbleEditText.TokenSpan[])editable.getSpans(0, editable.length(), BubbleEditText.TokenSpan.class);
            int count = spans.length;
            for(int j = 0; j < count; j++)
            {
                BubbleEditText.TokenSpan span = spans[j];
                if(span.getToken().equals(tag))
                    editor.removeSpan(span);
            }

        }
    }
}
