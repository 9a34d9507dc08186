package com.ixvolia.ello.ui;

import android.view.View;

/**
 * The default-SMS banner of the conversation list: asks to make this app the default SMS app.
 */
final class DefaultSmsBannerClickListener implements View.OnClickListener {
    final ConversationLists lists;

    DefaultSmsBannerClickListener(ConversationLists parentActivity) {
        lists = parentActivity;
    }

    @Override
    public final void onClick(View v) {
        ConversationListUtil.launchActivity(lists, ConversationListUtil.SET_DEFAULT_SMS, 0);
    }
}
