/*
 * On a tap in the group message box, when the device runs KitKat or later and the app is not the
 * default SMS app, hides the keyboard, shows a snackbar with an action and turns long press off;
 * otherwise long press is turned back on.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.selnevan.ello.ui.util.AppUtils;

final class TypeMessageClickListener implements View.OnClickListener {
	final GroupConversationDetailFragment fragment;
	
	TypeMessageClickListener(GroupConversationDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2()) {
			InputMethodManager imm = (InputMethodManager) fragment
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(fragment.typeMessage.getWindowToken(), 0);
			fragment.showSnackbarWithAction();
			fragment.typeMessage.setLongClickable(false);
		} else {
			fragment.typeMessage.setLongClickable(true);
		}
	}
}
