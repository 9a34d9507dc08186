/*
 * After every edit of the watched text, switches the thumbnail to a different background when the
 * text is non-empty and starts a new TextChangedTask. Only afterTextChanged does any work.
 */
package com.ixvolia.ello.ui;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayList;

final class GroupMessageTextWatcher implements TextWatcher {
    final GroupConversationDetailFragment fragment;

    GroupMessageTextWatcher(GroupConversationDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        if (s != null && !(s.toString().isEmpty())) {
            fragment.thumbnailView.setBackgroundResource(2130837581);
        }
        // A fresh task is built for each change because an AsyncTask instance can be executed only
        // once.
        fragment.textChangedTask = fragment.new TextChangedTask();
        fragment.textChangedTask.execute(new ArrayList[0]);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
