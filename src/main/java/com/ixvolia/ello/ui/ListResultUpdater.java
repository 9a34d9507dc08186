/*
 * Runnable that applies a loaded list of conversation rows to the ConversationActivity, reached
 * through its DetailRefreshTask. It clears the loading flag, refills the adapter, makes sure the
 * list has one footer and reattaches the adapter. It then carries the selection over by matching
 * groupCount against the activity's conversationDetails. Finally it sets the list position from
 * savedScrollIndex, or from the last row when the static scrollToLatest flag is set. A null or
 * empty result finishes the activity instead.
 */
package com.ixvolia.ello.ui;

import android.view.View;
import android.widget.ListView;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.model.ContactDetails;

import java.util.ArrayList;
import java.util.HashSet;

final class ListResultUpdater implements Runnable {
	final ConversationActivity.DetailRefreshTask loader;
	final ArrayList results;

	ListResultUpdater(ConversationActivity.DetailRefreshTask parentLoader, ArrayList results)	{
		loader = parentLoader;
		this.results = results;
	}

	public final void run() {
		// This is cleared first, so the loading flag is off even when the result is empty and the
		// activity finishes.
		loader.activity.cdvLoading = false;
		if(results != null && results.size() > 0) {
			DebugLog.logDebug("SmartChat:BaseFragment", "onPostExecute result.size() : " + results.size());
			loader.activity.conversationAdapter.clear();
			loader.activity.conversationAdapter.addAll(results);
			loader.activity.conversationListView = (ListView) loader.activity.findViewById(2131493172);
			// savedScrollIndex is taken before the adapter is reattached. The index and top values
			// below are read only for logging.
			loader.activity.savedScrollIndex = loader.activity.conversationListView.getFirstVisiblePosition();
			int index = loader.activity.conversationListView.getFirstVisiblePosition();
			View v = loader.activity.conversationListView.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();

			View footer = loader.activity.getLayoutInflater().inflate(2130968681, null);
			DebugLog.logDebug("SmartChat:BaseFragment", "listView.getFooterViewsCount() : " + loader.activity.conversationListView.getFooterViewsCount());
			// Only the first refresh adds a footer. Later refreshes see a count above zero and
			// skip it.
			if (loader.activity.conversationListView != null
					&& loader.activity.conversationListView.getFooterViewsCount() <= 0) {
				loader.activity.conversationListView.addFooterView(footer);
			}
			if (loader.activity.conversationListView != null){
				loader.activity.conversationListView.setAdapter(loader.activity.conversationAdapter);	
			}
			if (loader.activity.conversationAdapter != null) {
				// A non-negative scrollPosition takes priority. Otherwise the branches below only
				// log which refresh case applies.
				if (loader.activity.scrollPosition >= 0) {
					loader.activity.scrollToPosition(loader.activity.scrollPosition);
					DebugLog.logVerbose("SmartChat:BaseFragment","xxx1 setting scroll to " + loader.activity.scrollPosition	+ " adapterCount = " + loader.activity.conversationAdapter.getCount());
				} else {
					DebugLog.logDebug("SmartChat:BaseFragment", "isNeedsRefresh() "
							+ loader.needsRefreshDetail + " isNoRefresh : " + loader.noRefreshDetail);
					if (loader.activity.conversationAdapter.getCount() > 0) {
						if (loader.needsRefreshDetail) {
							DebugLog.logInfo("SmartChat:BaseFragment", "setSelection # 1" + " @ "+ loader.activity.conversationAdapter.getCount());
						} else if (loader.noRefreshDetail) {
							DebugLog.logInfo("SmartChat:BaseFragment","index " + index + " top : " + top);
						} else {
							DebugLog.logInfo("SmartChat:BaseFragment",
									"Scroll To Top Position Hit");
						}
					}
				}
			}

			if(loader.activity.conversationAdapter.getSelectedItems().size() > 0) {
				// When only part of the list is selected, select-all is turned off. The group
				// dialog is closed only while the select-all box exists.
				if(loader.activity.conversationDetails.size() != loader.activity.conversationAdapter.getSelectedItems().size()) {
					loader.activity.conversationAdapter.selectAll = false;
					if (loader.activity.selectAllCheckBox != null) {
						loader.activity.selectAllCheckBox.setChecked(false);
						if(loader.activity.groupDialog != null) {
							loader.activity.groupDialog.dismiss();
							loader.activity.groupDialog = null;
						}
					}

				}

				// Each new detail whose groupCount equals that of any selected item is kept and
				// starred, so the selection follows rows by groupCount across reloads. For
				// example, a selected item with groupCount 3 re-selects every reloaded row with
				// groupCount 3.
				HashSet<ContactDetails> set = new HashSet<ContactDetails>();
				for (ContactDetails details : loader.activity.conversationDetails) {
					HashSet<ContactDetails> selectedDetails = loader.activity.conversationAdapter.getSelectedItems();
					if(selectedDetails != null && selectedDetails.size() > 0) {
						for (ContactDetails selectedDetail : selectedDetails) {
							if (selectedDetail.groupCount == details.groupCount) {
								set.add(details);
								details.starred = true;

							}
						}
					}
				}
				loader.activity.conversationAdapter.clearSelectedItems();
				loader.activity.conversationAdapter.addSelectedItems(set);
			}
			loader.activity.conversationAdapter.notifyDataSetChanged();
			// Selection mode ends only after the static firstLoadDone flag is set and the adapter
			// has rows.
			if(loader.activity.conversationAdapter.getCount() != 0 && ConversationActivity.firstLoadDone) {
				loader.activity.conversationAdapter.selectionMode = false;
			}
			// Example: with 12 rows and scrollToLatest set, savedScrollIndex becomes 11, the last
			// row. Otherwise the first visible row saved above is kept.
			if(ConversationActivity.scrollToLatest) {
				loader.activity.savedScrollIndex = loader.activity.conversationAdapter.getCount() - 1;
			}
			// The flag is set back to true after each use, so a caller that clears it keeps the
			// old position for one refresh only.
			ConversationActivity.scrollToLatest = true;
			loader.activity.conversationListView.setSelection(loader.activity.savedScrollIndex);
		} else {
			DebugLog
					.logInfo(
							"SmartChat:BaseFragment",
							"Empty Thread. Finishing activity and returning from here");
			loader.activity.finish();
		}
	}
}
