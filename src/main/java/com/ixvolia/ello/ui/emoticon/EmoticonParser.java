/*
 * Provides a lazily created singleton and a static scan that returns the start index of each
 * surrogate pair in a string.
 */
package com.ixvolia.ello.ui.emoticon;

import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.debug.DebugLog;

import java.util.ArrayList;

public final class EmoticonParser {
    private static EmoticonParser instance;

    private EmoticonParser() {
    }

    public static EmoticonParser getInstance() {
        if (instance == null) {
            SmartChatApplication.getContext();
            EmoticonParser.createInstance();
        }
        return instance;
    }

    public static ArrayList<Integer> findFourByteCharIndices(String text)
    {
        final int strLen = text.length();
        final ArrayList<Integer> substring_indices = new ArrayList<Integer>();

        // Starting at 1 lets each hit report the preceding index. On a high surrogate, codePointAt
        // returns the combined code point, which lies above this range, so only the low half
        // matches. For "a" followed by one supplementary character (length 3), index 2 matches and
        // 1 is added; an empty string returns an empty list.
        for(int iterator=1; iterator < strLen; iterator++) {
            int ch = text.codePointAt(iterator);
            // a low surrogate marks the second half of a 4-byte character
            if(ch >= 0xdc00 && ch <= 0xdfff) {
                DebugLog.logVerbose("SmartChat:EmoticonsParser",
                        "4byte Char " + (iterator - 1));
                substring_indices.add(iterator - 1);
            }
        }
        return substring_indices;
    }

    public static void createInstance() {
        instance = new EmoticonParser();
    }
}
