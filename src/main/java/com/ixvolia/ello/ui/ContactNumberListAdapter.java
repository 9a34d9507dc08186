/*
 * Backs a list view with two parallel lists, showing the name at each position beside the number
 * at the same position. The row count comes from the name list alone, so the number list must be
 * at least as long or getView fails with an index error for the extra rows.
 */
package com.ixvolia.ello.ui;

import com.ixvolia.ello.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.AppUtils;

/**
 * This class contains contact number and names as key pairs and displays them
 * in UI.
 * 
 */
public final class ContactNumberListAdapter extends BaseAdapter {

	private static final String TAG = "SmartChat:ContactNumListAdapter";

	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<String> numbers;

	/**
	 * Caches the two text views of an inflated row in its tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	private final class ViewHolder {
		TextView nameView;
		TextView numberView;
	}

	/**
	 * Keeps the caller's lists by reference, not copies, so later changes to them are seen by the
	 * adapter.
	 */
	public ContactNumberListAdapter(ArrayList<String> nameList,
			ArrayList<String> numList) {
		super();

		names.clear();
		names = nameList;

		numbers = new ArrayList<String>();
		numbers.clear();
		numbers = numList;

	}

	public final int getCount() {
		return names.size();
	}

	/**
	 * Returns the position itself rather than a stored name or number.
	 */
	public final Object getItem(int i) {
		return i;
	}

	public final long getItemId(int i) {
		return i;
	}

	public final View getView(int i, View convertView, ViewGroup parent) {
		DebugLog.logInfo(TAG, "Enter getView");
		ViewHolder holder;
		View row = convertView;

		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = vi.inflate(R.layout.single_contact_number_item, null);
			holder = new ViewHolder();

			holder.nameView = (TextView) row.findViewById(R.id.contact_name);
			holder.numberView = (TextView) row
					.findViewById(R.id.contact_number);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		// The name is reformatted; the number is shown as given.
		holder.nameView.setText(AppUtils.formatNumber(names.get(i)));
		holder.numberView.setText(numbers.get(i));

		return row;

	}
}
