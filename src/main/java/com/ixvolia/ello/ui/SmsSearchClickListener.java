/*
 * Opens the conversation behind a tapped search result, passing along the search query and the
 * result's message id. A conversation with at least one member goes to the static group detail
 * helper. Any other conversation goes through the activity's own showConversationDetailScreen.
 */
package com.ixvolia.ello.ui;

import android.view.View;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.model.Conversation;

final class SmsSearchClickListener
    implements android.view.View.OnClickListener
{

    final com.ixvolia.ello.ui.SmsSearchResultsActivity.SearchResultsAdapter resultsHolder;
    final Conversation model;
    final com.ixvolia.ello.ui.SmsSearchResultsActivity.SearchResult threadHolder;

    SmsSearchClickListener(com.ixvolia.ello.ui.SmsSearchResultsActivity.SearchResultsAdapter searchresultsadapter, Conversation contactitem, com.ixvolia.ello.ui.SmsSearchResultsActivity.SearchResult searchresult)
    {
        resultsHolder = searchresultsadapter;
        model = contactitem;
        threadHolder = searchresult;
    }

    @Override
    public final void onClick(View view)
    {
        // A null or empty members list takes the else branch, which casts the adapter's context to
        // SmsSearchResultsActivity.
        if(model.members != null && model.members.size() > 0){
            SmsSearchResultsActivity.showGroupConversationDetailScreen(resultsHolder.context, model, resultsHolder.query, threadHolder.messageId);
        }else{
            ((SmsSearchResultsActivity) resultsHolder.context).showConversationDetailScreen(model, resultsHolder.query, threadHolder.messageId);
        }

        DebugLog.logInfo("SmartChat:SmsSearchResultsActivity", (new StringBuilder("Launched Thread id = ")).append(threadHolder.threadId).toString());
    }
}
