/*
 * Array adapter of ContactItem rows for the recent conversations list. getView inflates
 * list_item_conversation only when no recycled row is given, then hands the row, its position and
 * this adapter to ConversationListUtil.bindConversationView, which fills it and returns the view
 * to show.
 */
package com.ixvolia.ello.ui;

import com.ixvolia.ello.R;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.model.ContactItem;

public final class RecentsConversationAdapter extends
		ArrayAdapter<ContactItem> {

	private static final String TAG = "SmartChat:RecentsConversationAdapter";

	private FragmentManager fragmentManager;
	private LayoutInflater inflater;
	private ConversationListUtil.OnItemActionListener callback;

	public RecentsConversationAdapter(Context context, LayoutInflater inflater,
			FragmentManager fragmentManager,
			ConversationListUtil.OnItemActionListener callback) {
		// The layout id passed to the superclass is the same one getView inflates.
		super(context, R.layout.list_item_conversation);
		DebugLog.logInfo(TAG, "RecentsConversationAdapter()");
		this.inflater = inflater;
		this.fragmentManager = fragmentManager;
		this.callback = callback;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DebugLog.logInfo(TAG, "getView()");
		if (convertView == null) {
			Context context = getContext();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with the parent but attachToRoot false applies the parent's layout params
			// without adding the row; the list adds it itself.
			convertView = inflater.inflate(R.layout.list_item_conversation,
					parent, false);
		}
		return ConversationListUtil.bindConversationView(getContext(),
				position, convertView, this, callback);
	}
}
