/*
 * Handles a click on a search result row. It rebuilds the phone number from the row's number
 * views, normalizes it, stores it on the item, and passes the item's name, number and data type to
 * the adapter's callback.
 */
package com.ixvolia.ello.ui;

import android.telephony.PhoneNumberUtils;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.model.ContactItem;

final class SearchDetailsClickListener implements View.OnClickListener {

    final SearchResultAdapter adapter;
    final SearchResultAdapter.ViewHolder holder;
    final ContactItem item;

    SearchDetailsClickListener(SearchResultAdapter adapter, SearchResultAdapter.ViewHolder viewHolder, ContactItem item) {
        super();
        this.adapter = adapter;
        this.holder = viewHolder;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        DebugLog.logDebug("SmartChat:AddHocMessageListAdapter", "searchDetails onClick");
            // Joining prefix, match and suffix rebuilds the number that getView split, so 55 + 512
            // + 34 gives 5551234. Pieces that getView left unused hold empty text because getView
            // clears them first.
            String number = holder.numberPrefix.getText().toString() + holder.numberMatch.getText().toString() + holder.numberSuffix.getText().toString();
            // normalizeNumber removes formatting characters such as spaces and dashes before the
            // number is stored and reported.
            item.phoneNumber =PhoneNumberUtils.normalizeNumber(number);
            DebugLog.logDebug("SmartChat:AddHocMessageListAdapter", "searchDetails onClick number is " + item.phoneNumber);
            adapter.callback.onResult(item.displayName, item.phoneNumber, item.dataType);
                
    }
    
}
