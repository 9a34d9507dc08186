package com.ixvolia.ello.ui;

import android.graphics.Bitmap;
import android.support.design.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevan.ello.debug.DebugLog;

@SuppressWarnings("javadoc")
public final class MenuItemListAdapter extends BaseAdapter {

	private static final String TAG = "SmartChat:MenuItemListAdapter";

	private final String[] labels;
	private final Bitmap[] icons;

	/*
	 * A holder object that keeps references to views in the view hierarchy,
	 * so a recycled row does not have to look them up again.
	 * @see View#setTag(Object)
	 * @see View#getTag()
	 */
	private static final class ViewHolder {
		TextView label;
		ImageView icon;
	}

	public MenuItemListAdapter(String[] labels, Bitmap[] icons) {
		super();
		this.labels = labels;
		this.icons = icons;
	}

	public final int getCount() {
		return labels.length;
	}

	/**
	 * The position itself serves as both item and id.
	 */
	public final Object getItem(int i) {
		return i;
	}

	public final long getItemId(int i) {
		return i;
	}

	public final View getView(int i, View convertView, ViewGroup parent) {
		DebugLog.logInfo(TAG, "Enter getView");
		/*
		 * Reuse the recycled view to avoid redundant creation of a view.
		 */
		ViewHolder holder;

		// R here is the design support library's R, so the inflated layout must use its text and
		// icon ids. The holder stored as the tag is what recycled rows read back.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					2130968682, null);
			holder = new ViewHolder();
			holder.label = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.label.setText(labels[i]);
		holder.icon.setImageBitmap(icons[i]);

		return convertView;

	}

}
