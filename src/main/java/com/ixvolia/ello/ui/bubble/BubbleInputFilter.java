/*
 * Filters text typed into the bubble editor. It blocks input once the token limit is reached,
 * turns a typed split character into completion of the current entry, and keeps the leading prefix
 * from being deleted.
 */
package com.ixvolia.ello.ui.bubble;

import android.text.InputFilter;
import android.text.Spanned;

import com.selnevan.ello.debug.DebugLog;

final class BubbleInputFilter
    implements InputFilter
{

    final BubbleEditText editor;

    BubbleInputFilter(BubbleEditText editor)
    {
        this.editor = editor;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        DebugLog.logDebug((new StringBuilder("SmartChat:")).append("BubbleEditText").toString(), (new StringBuilder("source : ")).append(source).append(" source.length : ").append(source.length()).toString());
        // A tokenLimit of -1 means no limit; otherwise input is accepted only while the selected
        // count differs from the limit, so with limit 3 and 3 objects selected every insert
        // becomes empty.
        if(editor.tokenLimit == -1 || editor.selectedObjects.size() != editor.tokenLimit)
        {
            // Only one- or two-character inserts are checked, and only their first character is
            // compared against the split characters.
            if(source.length() == 1 || source.length() == 2)
            {
                // a typed split character completes the current entry
                boolean isSplitChar = false;
                char splitChars[] = editor.splitChars;
                int count = splitChars.length;
                int index = 0;
                // Scans every split character; once one matches, the flag stays true for the rest
                // of the loop, so with split characters ',' and ';' a typed ',' matches at index
                // 0.
                do
                {
                    boolean matched = isSplitChar;
                    if(index >= count)
                        break;
                    char c = splitChars[index];
                    DebugLog.logDebug((new StringBuilder("SmartChat:")).append("BubbleEditText").toString(), (new StringBuilder("c : ")).append(c).toString());
                    if(source.charAt(0) == c || matched)
                        matched = true;
                    isSplitChar = matched;
                    index++;
                } while(true);
                if(isSplitChar)
                {
                    // The split character itself is swallowed by returning an empty string after
                    // completion.
                    editor.performCompletion();
                    return "";
                }
            }
            // An edit that reaches from inside the prefix to its end, such as dstart 2 and dend 4
            // for a 4-character prefix, is replaced by prefix.substring(2, 4), which restores the
            // removed prefix text.
            if(dstart < editor.prefix.length() && dend == editor.prefix.length())
                return editor.prefix.substring(dstart, dend);
            // Returning null keeps the input as typed.
            return null;
        } else
        {
            return "";
        }
    }
}
