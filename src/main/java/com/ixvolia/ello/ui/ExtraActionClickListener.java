/*
 * Click handler that opens the buy-credits screen through a static ConversationLists call.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class ExtraActionClickListener implements View.OnClickListener {

    final ConversationLists lists;

    ExtraActionClickListener(ConversationLists parentActivity) {
        lists = parentActivity;
    }

    @Override
    public final void onClick(View v) {
        ConversationLists.showBuyCreditsScreen();
    }

}
