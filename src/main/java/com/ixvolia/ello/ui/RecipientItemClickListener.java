/*
 * Handles a pick from the number list dialog: the chosen number is normalized and added as a
 * recipient using the name and tag the fragment stored beforehand, then the dialog is closed.
 */
package com.ixvolia.ello.ui;

import android.view.View;
import android.widget.AdapterView;

import com.selnevan.ello.provider.ProviderUtil;

import java.util.ArrayList;

final class RecipientItemClickListener
    implements android.widget.AdapterView.OnItemClickListener
{

    /**
     * Raw numbers in the same order as the list rows, so the clicked position indexes straight
     * into it.
     */
    final ArrayList items;
    final AdHocMessageFragment fragment;

    RecipientItemClickListener(AdHocMessageFragment fragment, ArrayList items)
    {
        super();
        this.fragment = fragment;
        this.items = items;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id)
    {
        String s = ProviderUtil.normalizePhoneNumber((String)items.get(position));
        // pendingRecipientName and pendingRecipientTag are read at click time, so they must be set
        // before the dialog is shown.
        fragment.addRecipient(fragment.pendingRecipientName, s, fragment.pendingRecipientTag);
        fragment.numberPickerDialog.dismiss();
    }
}
