package com.ixvolia.ello.ui;

import com.ixvolia.ello.R;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvolia.ello.ui.bubble.LetterAvatarView;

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
    /** Avatars of the rows by thread id. */
    static final LruCache<String, Bitmap> mLruCache = new LruCache<String, Bitmap>(64);

    /** The views of one conversation row (list_item_conversation), kept in the row's tag. */
    static final class ViewHolder {
        RelativeLayout itemLayout;
        ImageView avatar;
        TextView dateView;
        TextView headerView;
        TextView snippetView;
        ImageView statusIcon;
        LinearLayout bottomLine;
        AppCompatCheckBox checkBox;
        /** Set on the divider rows of the search results; null on a conversation row. */
        TextView dividerText;
    }

    static Bitmap getCachedBitmap(String key) {
        return key == null ? null : mLruCache.get(key);
    }

    /**
     * Shows one conversation: name (or number, or group name), last message, time, unread in bold,
     * avatar, and in delete mode the selection check box.
     */
    static View bindConversationView(Context context, int position, View row,
                                     RecentsConversationAdapter adapter, OnItemActionListener callback) {
        ContactItem conversation = adapter.getItem(position);
        ViewHolder holder = (ViewHolder) row.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.itemLayout = (RelativeLayout) row.findViewById(R.id.conv_view_holder);
            holder.avatar = (ImageView) row.findViewById(R.id.conversation_imageView);
            holder.dateView = (TextView) row.findViewById(R.id.conversation_date_startdate);
            holder.headerView = (TextView) row.findViewById(R.id.conversation_header_tv);
            holder.snippetView = (TextView) row.findViewById(R.id.conversation_snippet);
            holder.statusIcon = (ImageView) row.findViewById(R.id.iconStatus);
            holder.bottomLine = (LinearLayout) row.findViewById(R.id.bottomline);
            holder.checkBox = (AppCompatCheckBox) row.findViewById(R.id.conversation_checkbox);
            row.setTag(holder);
        }
        String name = conversation.sortName != null && !conversation.sortName.isEmpty()
                ? conversation.sortName : conversation.phoneNumber;
        holder.headerView.setText(name);
        holder.snippetView.setText(conversation.displayName);
        holder.dateView.setText(conversation.lastContacted > 0 ? DateUtils.getRelativeTimeSpanString(
                conversation.lastContacted, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS) : "");
        boolean unread = conversation.callCount > 0;
        holder.headerView.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        holder.snippetView.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        holder.checkBox.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(conversation.isDeleted);
        holder.checkBox.setOnClickListener(new ContactCheckBoxClickListener(conversation, adapter, callback, position));

        String key = String.valueOf(conversation.matchCount);
        Bitmap bitmap = getCachedBitmap(key);
        holder.avatar.setImageBitmap(bitmap);
        holder.avatar.setTag(null);
        if (bitmap == null) {
            new BitmapWorkerTask(holder, name, conversation.dataType, context).execute(key);
        }
        holder.avatar.setOnClickListener(new ConversationItemClickListener(conversation, context));
        row.setOnClickListener(new ConversationItemSelectListener(conversation, context, callback, position));
        // The clickable row takes the touch: its long press goes on to the list's item long click.
        row.setLongClickable(true);
        return row;
    }

    /** Makes a row's avatar off the UI thread: the contact photo, or the first letter of the name. */
    static final class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        final ViewHolder holder;
        final String name;
        final int contactId;
        final Context context;
        String key;

        BitmapWorkerTask(ViewHolder holder, String name, int contactId, Context context) {
            this.holder = holder;
            this.name = name;
            this.contactId = contactId;
            this.context = context;
            holder.avatar.setTag(this);
        }

        @Override
        protected Bitmap doInBackground(String... keys) {
            key = keys[0];
            if (contactId > 0) {
                try {
                    java.io.InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(
                            context.getContentResolver(),
                            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
                    if (in != null) {
                        Bitmap photo = BitmapFactory.decodeStream(in);
                        in.close();
                        if (photo != null) {
                            return photo;
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logWarn(TAG, "contact photo: " + e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) {
                LetterAvatarView letterView = new LetterAvatarView(context);
                letterView.setShapeColor(context.getResources().getColor(R.color.avatar_default));
                letterView.setLetter(name == null ? "" : name);
                bitmap = letterView.createBitmap(letterView);
            }
            mLruCache.put(key, bitmap);
            if (holder.avatar.getTag() == this) {
                holder.avatar.setImageBitmap(bitmap);
            }
        }
    }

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
        intent.putExtra("contact_name", conversation.sortName);
        intent.putExtra("contact_number", conversation.phoneNumber);
        intent.putExtra("contact_id", conversation.dataType);
        intent.putExtra("thread_id", conversation.matchCount);
        intent.putExtra("type", "conversation");
        startActivity(context, intent);
    }

    static void showGroupConversationDetailScreen(Context context, ContactItem conversation) {
        Intent intent = new Intent(context, GroupConversationDetailFragment.class);
        intent.putExtra("group_id", conversation.contactType);
        intent.putParcelableArrayListExtra("member_list", conversation.numbers == null ? null
                : new java.util.ArrayList<com.selnevan.ello.ngn.model.NgnPhoneNumber>(conversation.numbers));
        intent.putExtra("thread_id", conversation.matchCount);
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
