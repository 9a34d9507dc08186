/*
 * Builds ready-to-show dialogs, mostly by inflating a custom layout, filling its title, message
 * and buttons, and setting it as the builder's whole content. Each static builder creates a fresh
 * view and dialog per call and returns it unshown. The custom buttons only run the listener passed
 * in; nothing here dismisses a dialog on click. A constructed instance instead holds one
 * pre-inflated two-button layout, which getDialogWithTwoButtons wires and wraps. That layout and
 * its builder are shared by every dialog the instance creates.
 */
package com.ixvolia.ello.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;

/**
 * A {@link DialogFactory} is a collection of builders for commonly used dialogs.
 */
public final class DialogFactory {
    /**
     * The builder, the layout and its two buttons are created once in the constructor and reused
     * by each getDialogWithTwoButtons call. Because view is public, callers can read or change its
     * other children before building.
     */
    AlertDialog.Builder builder;
    public View view;
    Button positiveButton;
    Button negativeButton;

    /**
     * Inflating with a null root leaves the layout detached, and its root's layout_ attributes are
     * not applied. The button lookups expect the layout to define positiveButton and
     * negativeButton.
     */
    public DialogFactory(Context ctx) {
        DebugLog.logDebug("SmartChat:DialogFactory", "Enter DialogFactory");
        LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        builder = new AlertDialog.Builder(ctx);
        view = layoutInflater.inflate(R.layout.sc_two_buttons_spinner_dialog_layout, null);
        positiveButton = view.findViewById(R.id.positiveButton);
        negativeButton = view.findViewById(R.id.negativeButton);
        DebugLog.logDebug("SmartChat:DialogFactory", "Exit DialogFactory");
    }

    /**
     * message, titleId, sicon and btnText are resource ids. A titleId of 0 hides the whole title
     * row, icon included. Otherwise sicon picks the icon: 0 keeps the layout's default, any other
     * value is set as the image, and -1 is set but then hidden.
     */
    public static Dialog getDialogWithPositiveButton(Context context, int message, View.OnClickListener dialogListener,
                                                     int titleId, int sicon, int btnText) {
        DebugLog.logDebug("SmartChat:DialogFactory", "Enter getDialogWithPositiveButton");

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.sc_multo_simple_single_button_dialog, null);
        TextView title = view.findViewById(R.id.title);
        TextView messagetxt = view.findViewById(R.id.messagetxt);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        Button ok_btn = view.findViewById(R.id.ok_btn);
        ok_btn.setText(btnText);
        LinearLayout linearLayout = view.findViewById(R.id.mTitle);
        if (titleId == 0) {
            linearLayout.setVisibility(View.GONE);
        } else {
            if (sicon != 0) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(sicon);
            }

            if (sicon == -1) {
                DebugLog.logDebug("SmartChat:DialogFactory", "sicon is -1");
                icon.setVisibility(View.GONE);
            }
            title.setText(titleId);
        }
        // For this one message id, the localized text is compared with a fixed English sentence.
        // Only on an exact match is the HTML variant parsed and shown as spannable text, so other
        // translations keep the plain string.
        if (message == R.string.str_sc_activation_inactive_network) {
            String prepaidConfirmation = context.getResources().getString(R.string.str_sc_activation_inactive_network);
            String imsi_pre_paid_text = "Sorry, you do not have a valid WiFi Calling service. Please SMS wificalling on and send to 12345 to activate the service.";
            if (prepaidConfirmation.equals(imsi_pre_paid_text)) {
                messagetxt.setText(Html.fromHtml(context.getResources().getString(R.string.str_sc_activation_inactive_network_html)), TextView.BufferType.SPANNABLE);
            } else {
                messagetxt.setText(message);
            }
        } else {
            messagetxt.setText(message);
        }

        // The listener receives the clicked button, not the dialog, so closing the dialog is left
        // to the listener.
        ok_btn.setOnClickListener(dialogListener);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(view);
        Dialog dialog = dialogBuilder.create();
        DebugLog.logDebug("SmartChat:DialogFactory", "Exit getDialogWithPositiveButton");
        return dialog;
    }

    /**
     * Uses the builder's standard layout, not a custom view. With setCancelable(false), back and
     * outside taps are ignored, so the positive OK button, which dismisses on click, is the only
     * way out.
     */
    public static Dialog dialogWithIconAndButton(Context context, DialogInterface.OnClickListener dialogListener) {
        DebugLog.logDebug("SmartChat:DialogFactory", "Enter dialogWithIconAndButton");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder
                .setTitle(R.string.str_sc_dialog_title_sim_not_supported)
                .setMessage(R.string.str_sc_dialog_content_sim_not_supported)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, dialogListener);
        AlertDialog dialog = dialogBuilder.create();
        DebugLog.logDebug("SmartChat:DialogFactory", "Exit dialogWithIconAndButton");
        return dialog;
    }

    /**
     * Inflates through the builder's themed context so the custom view takes the light Holo
     * styling. The title text is fixed, and the message is the given string.
     */
    public static Dialog dialogWithCancelButton(Context context, View.OnClickListener dialogAction,
                                                String message) {
        DebugLog.logDebug("SmartChat:DialogFactory", "Enter dialogWithCancelButton");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);

        View view = LayoutInflater.from(dialogBuilder.getContext()).inflate(R.layout.sc_multo_simple_message_single_btn_dialog, null, false);
        TextView title = (TextView) view.findViewById(R.id.status_title);
        TextView messagetxt = (TextView) view.findViewById(R.id.status_message);
        title.setText(R.string.str_sc_activation_status_title);
        messagetxt.setText(message);
        dialogBuilder.setView(view);

        AlertDialog dialog = dialogBuilder.create();

        // The button is wired after create(), which works because the dialog holds the same view
        // instance that was set on the builder.
        Button ok_btn = view.findViewById(R.id.cancel_btn);
        ok_btn.setText(R.string.str_sc_activation_btn_cancel);
        ok_btn.setOnClickListener(dialogAction);
        DebugLog.logDebug("SmartChat:DialogFactory", "Exit dialogWithCancelButton");
        return dialog;
    }

    /**
     * A null title hides the title view. In both cases the list gets the same item listener and
     * adapter, and nothing here dismisses the dialog on an item click.
     */
    public static Dialog dialogWithTitleAndList(Context context, BaseAdapter adapter, AdapterView.OnItemClickListener listener, String title) {
        DebugLog.logDebug("SmartChat:DialogFactory", "Enter dialogWithTitleAndList");
        View dialogView = LayoutInflater.from(context).inflate(R.layout.sc_multo_title_list, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        TextView titleAdapter = (TextView) dialogView.findViewById(R.id.list_title);
        ListView listAdapter = (ListView) dialogView.findViewById(R.id.listview);
        if (title != null) {
            titleAdapter.setText(title);
            listAdapter.setOnItemClickListener(listener);
            listAdapter.setAdapter(adapter);
        } else {
            titleAdapter.setVisibility(View.GONE);
            listAdapter.setOnItemClickListener(listener);
            listAdapter.setAdapter(adapter);
        }
        dialogBuilder.setView(dialogView);
        AlertDialog dialog = dialogBuilder.create();
        DebugLog.logDebug("SmartChat:DialogFactory", "Exit dialogWithTitleAndList");
        return dialog;
    }

    /**
     * Returns a dialog that cannot be cancelled and shows only the given message in a progress
     * layout.
     */
    public static Dialog progressDialog(Context context, String msg) {
        DebugLog.logDebug("SmartChat:DialogFactory", "Enter progressDialog");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        final View view = LayoutInflater.from(context).inflate(R.layout.sc_progress_dialog_layout, null);
        TextView txt = (TextView) view.findViewById(R.id.progress_message);
        txt.setText(msg);
        dialogBuilder.setView(view);
        AlertDialog progressDialog = dialogBuilder.create();
        // The no-title feature is requested after create() but before the dialog is shown, while
        // its window has no content installed yet.
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCancelable(false);
        DebugLog.logDebug("SmartChat:DialogFactory", "Exit progressDialog");
        return progressDialog;
    }

    /**
     * Uses the same layout and title and icon rules as getDialogWithPositiveButton. Here the
     * message is a literal string, the button text is fixed, and no HTML substitution is done.
     */
    public static Dialog getDialogWithPositiveButtonAndMessage(Context context, String message, View.OnClickListener dialogListener, int titleId, int sicon) {
        DebugLog.logDebug("SmartChat:DialogFactory", "Enter getDialogWithPositiveButton");
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.sc_multo_simple_single_button_dialog, null);
        TextView title = view.findViewById(R.id.title);
        TextView messagetxt = view.findViewById(R.id.messagetxt);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        Button ok_btn = view.findViewById(R.id.ok_btn);
        ok_btn.setText(R.string.str_sc_activation_ok);
        LinearLayout linearLayout = view.findViewById(R.id.mTitle);
        if (titleId == 0) {
            linearLayout.setVisibility(View.GONE);
        } else {
            if (sicon != 0) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(sicon);
            }
            if (sicon == -1) {
                icon.setVisibility(View.GONE);
            }
            title.setText(titleId);
        }
        messagetxt.setText(message);
        ok_btn.setOnClickListener(dialogListener);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(view);
        AlertDialog dialog = dialogBuilder.create();
        DebugLog.logDebug("SmartChat:DialogFactory", "Exit getDialogWithPositiveButton");
        return dialog;
    }

    /**
     * Picks a layout by which strings are present. Both non-null gives a title plus body; only
     * message gives a big-title layout; a null message sets no view, so create() returns a dialog
     * without content. In both layouts listener1 goes to the yes button and listener2 to cancel.
     */
    public static Dialog dialogWithTwoButtons(Context context, String message, String message_content, View.OnClickListener listener1, View.OnClickListener listener2) {
        DebugLog.logDebug("SmartChat:DialogFactory", "Enter dialogWithTwoButtons");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        if (message != null && message_content != null) {
            view = layoutInflater.inflate(R.layout.sc_multi_change_message_twobtn_layout, null);

            TextView title = view.findViewById(R.id.dialog_title);
            TextView messagetxt = view.findViewById(R.id.messagetxt);

            Button positiveButton = view.findViewById(R.id.yes_btn);
            Button negativeButton = view.findViewById(R.id.cancel_btn);


            positiveButton.setText(R.string.str_sc_activation_status_button_yes);
            negativeButton.setText(android.R.string.cancel);

            title.setText(message);
            messagetxt.setText(message_content);

            positiveButton.setOnClickListener(listener1);
            negativeButton.setOnClickListener(listener2);

            dialogBuilder.setView(view);
        } else if (message != null && message_content == null) {
            view = layoutInflater.inflate(R.layout.sc_two_buttons_bid_title_dialog_layout, null);
            TextView title = view.findViewById(R.id.dialog_title);

            Button positiveButton = view.findViewById(R.id.yes_btn);
            Button negativeButton = view.findViewById(R.id.cancel_btn);


            positiveButton.setText(R.string.str_sc_activation_status_button_yes);
            negativeButton.setText(android.R.string.cancel);

            title.setText(message);

            positiveButton.setOnClickListener(listener1);
            negativeButton.setOnClickListener(listener2);

            dialogBuilder.setView(view);
        }
        AlertDialog dialog = dialogBuilder.create();

        DebugLog.logDebug("SmartChat:DialogFactory", "Exit dialogWithTwoButtons");

        return dialog;
    }

    /**
     * Wires the shared buttons, detaches the shared view and builds another dialog from the shared
     * builder. A second call rebinds both listeners, which also changes any earlier dialog from
     * this instance, since it holds the same buttons.
     */
    public final Dialog getDialogWithTwoButtons(View.OnClickListener listener1, View.OnClickListener listener2) {
        DebugLog.logDebug("SmartChat:DialogFactory", "Enter getDialogWithTwoButtons");
        positiveButton.setOnClickListener(listener1);
        negativeButton.setOnClickListener(listener2);

        // A view can have only one parent. Once an earlier dialog has taken this view, it must be
        // removed before setView, or adding it again throws.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        builder.setView(view);

        AlertDialog dialog = builder.create();
        DebugLog.logDebug("SmartChat:DialogFactory", "Exit getDialogWithTwoButtons");
        return dialog;
    }
}
