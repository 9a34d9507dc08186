/*
 * Secondary action click handler that opens the buy-credits screen through the static
 * ConversationLists method, as the extra action handler does.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class SecondaryActionClickListener implements View.OnClickListener {

    final ConversationLists lists;

    SecondaryActionClickListener(ConversationLists parentActivity) {
        lists = parentActivity;
    }

    @Override
    public final void onClick(View v) {
        ConversationLists.showBuyCreditsScreen();
    }

}
