/*
 * Backs a list with one row per string in a resource array, which is loaded once at construction.
 * Each row's label shows the string at that position. Rows are recycled through a holder kept in
 * the view's tag. getItem and getItemId both return the position itself.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.support.design.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public final class ResourceListAdapter extends BaseAdapter {

    /**
     * Caches a row's label and icon views so that a recycled row skips findViewById.
     */
    static final class ViewHolder {

        TextView label;
        ImageView icon;
    }

    private LayoutInflater inflater;
    private String[] labels;

    public ResourceListAdapter(Context context)
    {
        inflater = LayoutInflater.from(context);
        labels = context.getResources().getStringArray(2131689499);
    }

    @Override
    public final int getCount()
    {
        return labels.length;
    }

    @Override
    public final Object getItem(int i)
    {
        return Integer.valueOf(i);
    }

    @Override
    public final long getItemId(int i)
    {
        return i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewgroup)
    {
        ViewHolder viewholder;
        if(view == null)
        {
            // A null view means there is no row to reuse, so a new one is inflated and its holder
            // is attached for later reuse.
            view = inflater.inflate(2130968682, null);
            viewholder = new ViewHolder();
            viewholder.label = (TextView)view.findViewById(R.id.text);
            viewholder.icon = (ImageView)view.findViewById(R.id.icon);
            view.setTag(viewholder);
        } else
        {
            viewholder = (ViewHolder)view.getTag();
        }
        // Only the label is set; the icon keeps whatever the layout or the recycled row left in
        // it.
        viewholder.label.setText(labels[i]);
        return view;
    }
}
