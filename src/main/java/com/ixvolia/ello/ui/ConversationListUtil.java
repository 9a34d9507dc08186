package com.ixvolia.ello.ui;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v7.widget.AppCompatCheckBox;
import android.widget.TextView;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.model.ContactItem;

import java.util.HashSet;

/**
 * Selection state of the conversation list (delete mode) and the screens a row or menu opens.
 * Callers also name it ConversationListAdapter.
 */
public class ConversationListUtil {
    private static final String TAG = "SmartChat:ConversationListUtil";
    static final int SET_DEFAULT_SMS = 8;

    static boolean deleteMode;
    static boolean selectAll;
    static AppCompatCheckBox selectAllCheckBox;
    static TextView countText;
    static HashSet<ContactItem> selectedConversations = new HashSet<ContactItem>();

    /** Callbacks of the list screen for row taps and selection changes. */
    public interface OnItemActionListener {
        void onItemClick(int position);

        void onItemCheckedChange(int position, boolean usingCheckbox);
    }

    static HashSet<ContactItem> getSelectedConversations() {
        return selectedConversations;
    }

    static void addSelectedConversations(HashSet<ContactItem> conversations) {
        selectedConversations.addAll(conversations);
        updateSelectionViews();
    }

    static void clearSelection() {
        selectedConversations.clear();
        selectAll = false;
        updateSelectionViews();
    }

    static void enableItemClick() {
        deleteMode = false;
    }

    static void setSelectionViews(AppCompatCheckBox checkBox, TextView counter) {
        selectAllCheckBox = checkBox;
        countText = counter;
        updateSelectionViews();
    }

    private static void updateSelectionViews() {
        if (countText != null) {
            countText.setText(String.valueOf(selectedConversations.size()));
        }
        if (selectAllCheckBox != null) {
            selectAllCheckBox.setChecked(selectAll);
        }
    }

    /** Opens the screen a code stands for: 3 compose, 6 settings, SET_DEFAULT_SMS, 10 a contact. */
    static void launchActivity(Context context, int code, int id) {
        launchActivity2(context, code, id);
    }

    static void launchActivity2(Context context, int code, int id) {
        Intent intent;
        switch (code) {
            case 3:
                intent = new Intent(context, AdHocMessageFragment.class);
                break;
            case 6:
                intent = new Intent(context, SettingsScreen.class);
                break;
            case SET_DEFAULT_SMS:
                intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                        .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName());
                break;
            case 10:
                intent = new Intent(Intent.ACTION_VIEW,
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
                break;
            default:
                DebugLog.logWarn(TAG, "launchActivity: unknown code " + code);
                return;
        }
        startActivity(context, intent);
    }

    static void showConversationDetailScreen(Context context, ContactItem conversation) {
        Intent intent = new Intent(context, ConversationDetailFragment.class);
        intent.putExtra("contact_name", conversation.displayName);
        intent.putExtra("contact_number", conversation.phoneNumber);
        intent.putExtra("contact_id", conversation.dataType);
        intent.putExtra("thread_id", conversation.sourceId);
        intent.putExtra("type", "conversation");
        startActivity(context, intent);
    }

    static void showGroupConversationDetailScreen(Context context, ContactItem conversation) {
        Intent intent = new Intent(context, GroupConversationDetailFragment.class);
        intent.putExtra("group_id", conversation.contactType);
        intent.putExtra("thread_id", conversation.sourceId);
        intent.putExtra("type", "group");
        startActivity(context, intent);
    }

    /** Offers to add the number to the contacts. */
    static void startContactActivity(Context context, String number) {
        Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
                Uri.fromParts("tel", number, null));
        startActivity(context, intent);
    }

    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.logWarn(TAG, "No activity for " + intent);
        }
    }
}
