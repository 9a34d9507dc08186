/*
 * List adapter that shows one text row per option code it is given. The constructor turns each
 * code into a label from string resources and keeps the code list alongside the labels. getView
 * builds or reuses row views through a ViewHolder. Both the item and the id of a row are its
 * position.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class OptionListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private String[] labels;
    private  ArrayList<Integer> codes = null;

    public OptionListAdapter(Context ctx,
    ArrayList<Integer> opt) {
	this.inflater = LayoutInflater.from(ctx);

	// count keeps labels aligned with opt, so labels[i] belongs to the i-th code.
	int count = 0;
	this.labels = new String[opt.size()];
	this.codes = opt;
	for (Integer option : opt) {
	    // Code 6, or any code outside 0-5, 7 and 8, leaves its label null while count still
	    // advances.
	    switch (option) {
	    case 0:
		labels[count] = ctx.getResources().getString(2131558998);
		break;
	    case 1:
		labels[count] = ctx.getResources().getString(2131558999);
		break;
	    case 2:
		labels[count] = ctx.getResources().getString(2131559032);
		break;
	    case 3:
		labels[count] = ctx.getResources().getString(2131558995);
		break;
	    case 4:
		labels[count] = ctx.getResources().getString(2131558996);
		break;
	    case 5:
		labels[count] = ctx.getResources().getString(2131558997);
		break;
	    case 7:
		labels[count] = ctx.getResources().getString(2131558994);
		break;
	    case 8:
		labels[count] = ctx.getResources().getString(2131558993);
		break;
	    }
	    count++;
	}
    }

    @Override
    public final int getCount() {
	return labels.length;
    }

    @Override
    public final Object getItem(int position) {
	return position;
    }

    @Override
    public final long getItemId(int position) {
	return position;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
	ViewHolder holder;
	// A new row hides the layout and shows the panel once. Recycled rows keep those settings along
	// with their holder.
	if (convertView == null) {
	    convertView = inflater.inflate(2130968682, null);
	    holder = new ViewHolder();
	    holder.textView = (TextView) convertView.findViewById(android.support.design.R.id.text);
	    holder.layout = (LinearLayout)convertView.findViewById(2131493345);
	    holder.layout.setVisibility(View.GONE);
	    holder.panel = (View) convertView.findViewById(2131493347);
	    holder.panel.setVisibility(View.VISIBLE);
	    // holder.code is set only when the row is inflated, so a reused row keeps the code of the
	    // position it was created for.
	    if (codes != null) {
		holder.code = codes.get(position);
	    }
	    convertView.setTag(holder);
	} else {
	    holder = (ViewHolder) convertView.getTag();
	}
	// Only the label is rebound on every call, taken from the same index as the code list.
	holder.textView.setText(labels[position]);
	return convertView;
    }

    /**
     * Caches the views of one list row.
     */
    static final class ViewHolder {
	TextView textView;
	LinearLayout layout;
	View panel;
	/**
	 * Option code of the row's position at inflation.
	 */
	public int code;
    }

}
