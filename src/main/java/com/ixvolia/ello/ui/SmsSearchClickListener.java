package com.ixvolia.ello.ui;

import android.view.View;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.model.ContactItem;

final class SmsSearchClickListener
    implements android.view.View.OnClickListener
{

    final com.ixvolia.ello.ui.SmsSearchResultsActivity.SearchResultsAdapter resultsHolder;
    final ContactItem model;
    final com.ixvolia.ello.ui.SmsSearchResultsActivity.SearchResult threadHolder;

    SmsSearchClickListener(com.ixvolia.ello.ui.SmsSearchResultsActivity.SearchResultsAdapter searchresultsadapter, ContactItem contactitem, com.ixvolia.ello.ui.SmsSearchResultsActivity.SearchResult searchresult)
    {
        resultsHolder = searchresultsadapter;
        model = contactitem;
        threadHolder = searchresult;
    }

    @Override
    public final void onClick(View view)
    {
        if(model.numbers != null && model.numbers.size() > 0){
            SmsSearchResultsActivity.access$3000(resultsHolder.context, model, resultsHolder.query, threadHolder.messageId);
        }else{
            SmsSearchResultsActivity.access$3200(resultsHolder.activity, model, resultsHolder.query, threadHolder.messageId);
        }

        DebugLog.logInfo("SmartChat:SmsSearchResultsActivity", (new StringBuilder("Launched Thread id = ")).append(threadHolder.threadId).toString());
    }
}
