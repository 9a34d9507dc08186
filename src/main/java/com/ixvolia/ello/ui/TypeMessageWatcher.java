/*
 * Watches typeMessage and, after each edit, records whether any text remains, tells the fragment
 * and starts a fresh TextChangeTask.
 */
package com.ixvolia.ello.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.selnevan.ello.debug.DebugLog;

import java.util.ArrayList;

final class TypeMessageWatcher implements TextWatcher {
    final AdHocMessageFragment fragment;
    
    TypeMessageWatcher(AdHocMessageFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}
    
    @Override
    public final void afterTextChanged(Editable ed) {
    
        DebugLog.logInfo("SmartChat:AdHocMessageFragment", "typeMessage afterTextChanged");
        
        // A null Editable and an empty string both count as no text; any character, even a space,
        // counts as text.
        if (ed == null || ed.toString().isEmpty()) {
            fragment.hasMessageText = false;
        } else {
            fragment.hasMessageText = true;
        }
        // hasMessageText is set first so onMessageTextChanged already sees the new value.
        fragment.onMessageTextChanged();
        // A new task is created on every edit because an AsyncTask instance can run only once, and
        // a second execute on the same instance would throw.
        fragment.textTask = fragment.new TextChangeTask(); 
        // An empty ArrayList array is passed, so the task receives no parameters.
        fragment.textTask.execute(new ArrayList[0]);
    }
}
