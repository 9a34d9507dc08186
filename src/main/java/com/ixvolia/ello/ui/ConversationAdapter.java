/*
 * Renders the messages of one conversation as list rows, choosing among SMS, MMS and placeholder
 * layouts from each item's message type and address count, and inflating a new view with a new
 * ViewHolder on every getView call. Rows share adapter-level selection state (checkboxVisible,
 * selectAll and the selectedItems set), which click listeners and callers update. They also share
 * a thumbnail cache keyed by an integer id; notifyDataSetChanged empties it. MMS rows resolve
 * their body and attachment through ThreadResolver and write them back into the item before the
 * row is drawn. Static helpers that take the adapter as an argument delete a message on an
 * AsyncTask with a progress dialog, resend through the fragment's listener, copy text to the
 * clipboard and save an attachment into the public pictures folder.
 */
package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.ixvolia.support.compat.util.version.FeatureFlags;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.model.ContactDetails;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.ConversationDetailUtil;
import com.selnevan.ello.ui.util.FeaturesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Items are ContactDetails objects whose fields carry message data under other names, as the log
 * labels in getView show: givenName is the body, familyName the MMS subject, note the attachment
 * type, photoUri the attachment URI, photoId the lock flag, emailCount the status, starred the
 * checked state, imCount the MMS size, sortOrder the MMS id and lastUpdated the download expiry
 * time.
 */
public final class ConversationAdapter extends ArrayAdapter<ContactDetails> {
    /**
     * Static, so every adapter instance shares it. Each getView call overwrites it with the
     * position being bound, so it holds the most recent bind, whatever order the list asks for
     * rows in.
     */
    private static int lastViewPosition;
    /**
     * A single Calendar is reused for every date conversion in getView, both the row time and the
     * MMS expiry. Each use sets the time first, so no value carries over from one row to the next.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Receives resend requests through resendMessage, which calls it without a null check. The
     * constructor must therefore be given a non-null listener if resend is used.
     */
    ConversationDetailFragment.ConversationItemListener resendListener;
    ConversationCallback callback;
    Dialog progressDialog;
    AlertDialog alertDialog;
    Context hostContext;
    private String searchQuery;
    /**
     * Overwritten each time an MMS row with a lookupUri is bound, so it holds only the most
     * recently resolved event, not the event of any particular row.
     */
    NgnEventMms mmsEvent;
    /**
     * Starts at -1 and is replaced by the constructor argument.
     */
    int threadId = -1;
    String address = null;
    TextView headerText;
    Dialog dialog;
    /**
     * getView sets this back to true at the start of every call, whatever a caller set it to.
     */
    public boolean selectionMode = true;
    /**
     * Read once per SMS or MMS row in getView. The row checkbox becomes VISIBLE when this is true
     * and GONE otherwise. Rows already on screen change only when they are rebound.
     */
    public boolean checkboxVisible = false;
    /**
     * While true, every SMS or MMS row that gets bound is checked and added to selectedItems.
     * Items whose rows are never bound are not added, so the set covers only rows bound since the
     * flag was set.
     */
    public boolean selectAll = false;
    /**
     * Duplicates collapse according to ContactDetails equals and hashCode. The same item bound
     * many times under selectAll is therefore stored once.
     */
    HashSet<ContactDetails> selectedItems = new HashSet<>();
    AppCompatCheckBox headerCheckBox;
    /**
     * Created in the constructor. Both the lookup in getCachedMessageItem2 and the clear in
     * notifyDataSetChanged synchronize on this object, so a load and a clear never interleave.
     */
    private LinkedHashMap<Integer, Bitmap> bitmapCache;

    /**
     * Hooks into the host screen, handed over at construction and kept in the callback field.
     */
    public interface ConversationCallback {
        void refresh();

        void requestDefaultSmsApp();
    }

    /**
     * Holds the views of a single row. getView builds a new one for every call and hands it to
     * that row's listeners; it is not kept as the view's tag. Fields stay null when the chosen
     * layout path does not look them up.
     */
    static final class ViewHolder {
        ImageView statusIcon;
        FrameLayout leftFrame;
        FrameLayout attachmentFrame;
        ImageView thumbnailImage;
        ImageView attachmentImage;
        LinearLayout bubbleLayout;
        ImageView lockIcon;
        /**
         * Set only on the MMS expiry or error path, as an alias of downloadInfo; errorLabel is
         * likewise an alias of errorText on that path.
         */
        LinearLayout infoContainer;
        TextView errorLabel;
        LinearLayout errorLayout;
        LinearLayout downloadButton;
        LinearLayout downloadInfo;
        TextView dateText;
        TextView subjectText;
        TextView snippetText;
        AppCompatCheckBox selectCheckBox;
        AppCompatTextView simSlotText;
        TextView statusText;
        TextView sizeText;
        ImageView downloadIcon;
        FrameLayout progressContainer;
        ProgressBar downloadProgress;
        TextView errorText;
        ImageView leadingIcon;

        private ViewHolder() {
        }
    }

    /**
     * Stores the host context separately from ArrayAdapter's own context; the delete task uses it
     * for its dialog and toasts. The thumbnail cache is created here with a back-reference to this
     * adapter. getView inflates every row itself from the item's type.
     */
    public ConversationAdapter(Context context, int threadId,
                               String address, ConversationDetailFragment.ConversationItemListener resendListener,
                               String searchQuery, ConversationCallback callback) {
        super(context, R.layout.conversation_detail_item_sms_send_layout);
        hostContext = context;
        DebugLog.logInfo("SmartChat:ConversationDetailAdapter", "ConversationDetailAdapter()");
        this.threadId = threadId;
        this.address = address;
        this.callback = callback;
        this.resendListener = resendListener;
        this.searchQuery = searchQuery;
        bitmapCache = new ConversationBitmapLruCache(this);
    }

    /**
     * Returns the thumbnail stored under key mId, loading it on a miss. On a miss with a non-null
     * type string and URI, the attachment type code chooses the model: 1 builds an
     * ImageAttachmentModel, 2 a VideoAttachmentModel, and any other code loads nothing. Both
     * models take the URI's last path segment. Only a non-null thumbnail is stored, so a failed
     * load is tried again on the next bind. Returns null if the cache is missing, an input is
     * null, or no thumbnail was produced. currentViewType is only logged.
     */
    private Bitmap getCachedMessageItem2(int mId, String attachmentType, Uri attachmentUri, int currentViewType) {
        DebugLog.logDebug("SmartChat:ConversationDetailAdapter",
                "Enter getCachedMessageItem viewType =" + currentViewType + " msgId:" + mId + " attachmentType:" + attachmentType + " attachmentUri:" + attachmentUri);
        Bitmap cachedBitmap = null;

        // Guards against use before construction sets up the cache; the caller then gets null and
        // logs a warning.
        if (bitmapCache == null) {
            return null;
        }

        // The lock is held across the load itself. A clear in notifyDataSetChanged, or another
        // lookup, waits until this bitmap is stored and so cannot run in the middle of it.
        synchronized (bitmapCache) {
            cachedBitmap = bitmapCache.get(mId);

            if (null == cachedBitmap && null != attachmentType && null != attachmentUri) {
                switch (AttachmentInfo.getAttachmentType(attachmentType)) {
                    case 1:
                        ImageAttachmentModel imageModel = new ImageAttachmentModel(getContext(),
                                attachmentUri.getLastPathSegment(),
                                attachmentType);
                        if (imageModel.getThumbnail() != null)
                            cachedBitmap = imageModel.getThumbnail();
                        DebugLog.logInfo("SmartChat:ConversationDetailAdapter", "AttachmentType.IMAGE");
                        break;

                    case 2:
                        VideoAttachmentModel videoModel = new VideoAttachmentModel(getContext(),
                                attachmentUri.getLastPathSegment(),
                                attachmentType);
                        if (videoModel.getThumbnail() != null)
                            cachedBitmap = videoModel.getThumbnail();
                        break;
                    default:
                        break;
                }
                // A null thumbnail is never stored, so a later bind of the same key tries the
                // decode again instead of reading a cached miss.
                if (null != cachedBitmap)
                    bitmapCache.put(mId, cachedBitmap);
            }
        }
        return cachedBitmap;
    }

    /**
     * Starts a background delete for one message. DeleteMessageTask reports its own success or
     * failure in onPostExecute. Any exception raised while creating or starting the task is caught
     * here, logged, and shown with the same failure string resource that onPostExecute uses for a
     * failed delete.
     */
    static void handleDeleteMessageEvent(ConversationAdapter adapter, int messageId, String threadAddress,
                                         ContactDetails message) {
        try {
            // The adapter.new syntax is required because DeleteMessageTask is a non-static inner
            // class: it reads the adapter's hostContext for its dialog and toasts.
            adapter.new DeleteMessageTask(messageId, threadAddress, message).execute();
        } catch (Exception e) {
            DebugLog.logError("SmartChat:ConversationDetailAdapter",
                    "Exception in handleDeleteMessageEvent: " + e.getMessage());
            Toast.makeText(adapter.hostContext, adapter.hostContext.getResources().getString(2131559142),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resending is handed to the fragment's listener with the item unchanged; the adapter does not
     * change any row state itself.
     */
    static void resendMessage(ConversationAdapter adapter, ContactDetails message) {
        DebugLog.logInfo("SmartChat:ConversationDetailAdapter", "resendMessage()");
        adapter.resendListener.onItemUpdated(message);
    }

    /**
     * Uses the text-only setText of the ClipboardManager returned for the "clipboard" service
     * name, which replaces whatever the clipboard held before.
     */
    static void copyToClipboard(ConversationAdapter adapter, String text) {
        ((ClipboardManager) adapter.getContext().getSystemService("clipboard")).setText(text);
    }

    /**
     * Tints the row checkbox with a fixed colour resource from the application context, and only
     * when FeatureFlags is enabled; otherwise the checkbox keeps its theme colours.
     * holder.selectCheckBox must already be looked up, so getView calls this only after
     * findViewById.
     */
    static void applyCheckBoxTint(ViewHolder holder) {
        if(FeatureFlags.isEnabled()){
            holder.selectCheckBox.setButtonTintList(ColorStateList.valueOf(NgnAppInfo.getContext().getResources()
                    .getColor(2131296438)));
        }
    }

    // Copies the attachment into the public pictures "Download" folder and makes it visible to the media scanner
    static void saveAttachment(ConversationAdapter adapter, ContactDetails conversationDetailItem) {
        DebugLog.logInfo("SmartChat:ConversationDetailAdapter", "saveAttachment()");
        String storageState = Environment.getExternalStorageState();
        boolean storageWritable;
        boolean storageAvailable;
        // Reduces the storage state to two flags: "mounted" means readable and writable,
        // "mounted_ro" means readable only, and any other state means neither.
        if ("mounted".equals(storageState)) {
            storageWritable = true;
            storageAvailable = true;
        } else if ("mounted_ro".equals(storageState)) {
            storageWritable = false;
            storageAvailable = true;
        } else {
            storageWritable = false;
            storageAvailable = false;
        }
        // Writing needs both flags, so a read-only mount also ends here. The user sees the failure
        // string resource and no folder or file is created.
        if (!(storageAvailable && storageWritable)) {
            Toast.makeText(NgnAppInfo.getContext(), 2131559020, Toast.LENGTH_LONG).show();
        } else {
            String directoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    + File.separator + "Download";
            File directory = new File(directoryPath);
            // The result of mkdirs is not checked. If the folder cannot be made, the
            // FileOutputStream below throws FileNotFoundException and that branch reports the
            // failure.
            if (!directory.exists()) {
                directory.mkdirs();
            } else {
                DebugLog.logInfo("SmartChat:ConversationDetailAdapter", "directory already exists");
            }
            // note holds the attachment's MIME type, as the log label "contentType" shows, and
            // must be non-null here.
            String contentType = conversationDetailItem.note;
            // Takes everything after the first slash as the file extension, so "image/jpeg" gives
            // "jpeg". With no slash, indexOf returns -1, the start index becomes 0 and the whole
            // type string is used.
            String fileExtension = contentType.substring(contentType.indexOf("/") + 1, contentType.length());
            DebugLog.logDebug("SmartChat:ConversationDetailAdapter",
                    "contentType : " + contentType + " fileExtension : " + fileExtension);
            // Names the file after the current time in milliseconds, for example 1234567.jpeg.
            // Saving the same attachment again therefore creates a second file instead of
            // overwriting the first.
            String fileName = System.currentTimeMillis() + "." + fileExtension;
            String filePath = directory + File.separator + fileName;
            DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "fileName = " + filePath);
            File file = new File(filePath);
            OutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                // Opens the source through the content resolver, so photoUri may be a content URI
                // as well as a file URI.
                inputStream = adapter.getContext().getContentResolver().openInputStream(conversationDetailItem.photoUri);
                outputStream = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int read;
                // Copies in 1024-byte chunks until read returns 0 or -1, and writes only the bytes
                // actually read in each pass.
                while ((read = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                }
                DebugLog.logInfo("SmartChat:ConversationDetailAdapter", "File copied.");
                Toast.makeText(adapter.getContext(), "File Saved Succesfully", Toast.LENGTH_SHORT).show();
            } catch (FileNotFoundException e) {
                DebugLog.logError("SmartChat:ConversationDetailAdapter", e.getMessage() + " in the specified directory.");
                file.delete();
                Toast.makeText(adapter.getContext(), 2131559020, Toast.LENGTH_LONG).show();
                return;
            } catch (IOException e) {
                DebugLog.logError("SmartChat:ConversationDetailAdapter", e.getMessage());
                file.delete();
                Toast.makeText(adapter.getContext(), 2131559020, Toast.LENGTH_LONG).show();
                return;
            } finally {
                // Each stream is closed in its own try, so an exception while closing the input
                // does not stop the output from being closed.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        DebugLog.logError("SmartChat:ConversationDetailAdapter", e.getMessage());
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        DebugLog.logError("SmartChat:ConversationDetailAdapter", e.getMessage());
                    }
                }
            }
            // Reached only after a complete copy. On KitKat and later only the new file is
            // scanned, with MediaScanListener receiving the result. Older versions instead
            // broadcast MEDIA_MOUNTED for the whole external storage root to trigger a rescan.
            if (AppUtils.isKitKatOrAbove()) {
                DebugLog.logError("SmartChat:ConversationDetailAdapter", "Kitkat version");
                MediaScannerConnection.scanFile(NgnAppInfo.getContext(), new String[]{filePath}, null,
                        new MediaScanListener(adapter));
            } else {
                adapter.getContext().sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED",
                        Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }
        }
    }

    /**
     * Returns the live set, not a copy, so anything the caller adds or removes changes the
     * adapter's selection directly.
     */
    protected final HashSet<ContactDetails> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Only stores the two header views; nothing in getView reads them.
     */
    final void setHeaderViews(AppCompatCheckBox headerCheckBox, TextView headerTextView) {
        this.headerCheckBox = headerCheckBox;
        headerText = headerTextView;
    }

    /**
     * Merges the given items into the current selection. Items already present stay once because
     * the field is a set.
     */
    final void addSelectedItems(HashSet<ContactDetails> selectedItemIds) {
        selectedItems.addAll(selectedItemIds);
    }

    final void clearSelectedItems() {
        selectedItems.clear();
    }

    /**
     * Builds a new row view on every call. The recycled view argument is only logged, so nothing
     * from an earlier row carries over. The item's messageType and addressCount choose a viewType;
     * the viewType chooses the layout and the binding steps. After the switch, any non-empty body
     * replaces the snippet text and is highlighted against searchQuery when one is set. Binding
     * also changes shared state: selectedItems when selectAll is on, the MMS item's own body,
     * attachment and type fields, lastViewPosition, and mmsEvent.
     */
    @Override
    public final View getView(int messagePosition, View view, ViewGroup viewGroup) {
        View convertView = null;
        DebugLog.logDebug("SmartChat:ConversationDetailAdapter",
                "getView() : position " + messagePosition + " convertView : " + view);
        selectionMode = true;
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder = null;
        // Records the position being bound in the shared static field before any binding happens.
        lastViewPosition = messagePosition;
        ContactDetails conversationDetailItem = getItem(messagePosition);
        int viewType = 0;
        // createdAt is converted even when it is 0; in that case the SMS and MMS rows hide the
        // date instead of showing this value.
        calendar.setTimeInMillis(conversationDetailItem.createdAt);
        String formattedTime = com.ixvolia.ello.ui.AppUtils.formatDisplayDateTime(calendar.getTime());

        DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "getItemViewType : position : " + messagePosition +
                " conversationDetailItem.conversationDetailEventType: " + conversationDetailItem.messageType);

        // Maps type and address count to viewType. messageType 1 gives 1 or 2, messageType 3 gives
        // 6 or 7, and messageType 10 gives 8 or 9, for addressCount 1 or 2 respectively. Any other
        // count or messageType leaves 0, which draws the placeholder row. For example, messageType
        // 3 with addressCount 2 becomes 7 and inflates the MMS receive layout.
        switch (conversationDetailItem.messageType) {
            case 1:
                if (conversationDetailItem.addressCount == 1) {
                    viewType = 1;
                } else if (conversationDetailItem.addressCount == 2) {
                    viewType = 2;
                } else {
                    DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "SMS conversationDetailItem is draft");
                    viewType = 0;
                }
                break;
            case 3:
                if (conversationDetailItem.addressCount == 1) {
                    viewType = 6;
                } else if (conversationDetailItem.addressCount == 2) {
                    viewType = 7;
                } else {
                    // Unlike the other two types, this branch does not assign 0; viewType is
                    // already 0 from its declaration, so the placeholder row is drawn either way.
                    DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "MMS conversationDetailItem is draft");
                }
                break;
            case 10:
                if (conversationDetailItem.addressCount == 1) {
                    viewType = 8;
                } else if (conversationDetailItem.addressCount == 2) {
                    viewType = 9;
                } else {
                    DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "WIFI_SMS conversationDetailItem is draft");
                    viewType = 0;
                }
                break;
            default:
                break;
        }

        DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "viewType : " + viewType +
                "  snippet :" + conversationDetailItem.givenName + " conversationDetailItem.isChecked : " + conversationDetailItem.starred);
        // A new holder is made for every row. Only the fields looked up by the chosen branch are
        // filled; the rest stay null.
        holder = new ViewHolder();

        switch (viewType) {
            // Cases 1 and 8 only log and then fall through into the shared SMS block, which tests
            // viewType again to choose the send or receive layout.
            case 1:
            case 8:
                DebugLog.logInfo("SmartChat:ConversationDetailAdapter", "Inflating conversation_detail_item_sms_send_layout");

            case 2:
            case 9: {
                if (viewType == 1 || viewType == 8) {
                    convertView = inflater.inflate(R.layout.conversation_detail_item_sms_send_layout, viewGroup, false);
                } else if (viewType == 2 || viewType == 9) {
                    DebugLog.logInfo("SmartChat:ConversationDetailAdapter", "Inflating conversation_detail_item_sms_receive_layout");
                    convertView = inflater.inflate(R.layout.conversation_detail_item_sms_receive_layout, viewGroup, false);
                }
                // Apart from simSlotText, which is null-checked below, the views looked up here
                // are used later without null checks. Every SMS layout must therefore contain
                // these ids.
                holder.leadingIcon = (ImageView) convertView.findViewById(R.id.leading_icon);
                holder.dateText = (TextView) convertView.findViewById(R.id.date_text);
                holder.snippetText = (TextView) convertView.findViewById(R.id.snippet_text);
                holder.lockIcon = (ImageView) convertView.findViewById(R.id.lock_icon);
                holder.statusIcon = (ImageView) convertView.findViewById(R.id.status_icon);
                holder.bubbleLayout = (LinearLayout) convertView.findViewById(R.id.bubble_layout);
                holder.selectCheckBox = (AppCompatCheckBox) convertView.findViewById(R.id.select_check_box);
                holder.simSlotText = (AppCompatTextView) convertView.findViewById(R.id.simSlotText);
                //TINT
                if (viewType == 2 || viewType == 9) {
                    // Received SMS rows take the bubble colour from ConversationDetailFragment,
                    // and sent rows below use a fixed colour resource. With FeatureFlags enabled,
                    // the background gets a tint list; otherwise AppUtils.setAndTintViewBackground recolours
                    // it.
                    if (FeatureFlags.isEnabled()) {
                        holder.bubbleLayout.setBackgroundTintList(ColorStateList.valueOf(ConversationDetailFragment.bubbleColor));
                    } else {
                        com.ixvolia.ello.ui.AppUtils.setAndTintViewBackground(holder.bubbleLayout, holder.bubbleLayout.getBackground(), ConversationDetailFragment.bubbleColor);

                    }
                } else {
                    if (FeatureFlags.isEnabled()) {
                        holder.bubbleLayout.setBackgroundTintList(ColorStateList.valueOf(NgnAppInfo.getContext().getResources().getColor(2131296456)));
                    } else {
                        com.ixvolia.ello.ui.AppUtils.setAndTintViewBackground(holder.bubbleLayout, holder.bubbleLayout.getBackground(),
                                NgnAppInfo.getContext().getResources().getColor(2131296456));
                    }
                }

                //check box visibility
                if (checkboxVisible) {
                    // The checkbox is shown only in selection display mode; when it is hidden it
                    // takes no layout space.
                    holder.selectCheckBox.setVisibility(View.VISIBLE);
                } else {
                    holder.selectCheckBox.setVisibility(View.GONE);
                }


                // The checked state starts from the item's starred flag. The same tint is applied
                // in both branches.
                if (conversationDetailItem.starred) {
                    holder.selectCheckBox.setChecked(true);
                    applyCheckBoxTint(holder);
                } else {
                    holder.selectCheckBox.setChecked(false);
                    applyCheckBoxTint(holder);
                }

                // selectAll overrides starred. The box is checked and the item joins selectedItems
                // every time this row is bound; the set keeps it only once.
                if(selectAll) {
                    selectedItems.add(conversationDetailItem);
                    holder.selectCheckBox.setChecked(true);
                    applyCheckBoxTint(holder);
                }


                // The SIM badge appears only on dual-SIM devices and only for labelType 0 or 1.
                // These are shown as "1" or "2", each with its own colour resource, and any other
                // labelType hides the badge.
                if (null != holder.simSlotText) {
                    if (AppUtils.hasDualSim()) {
                        if (null != conversationDetailItem) {
                            holder.simSlotText.setVisibility(View.VISIBLE);
                            //sim slot adjust text
                            DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "Sim Slot : " + conversationDetailItem.labelType);
                            if (conversationDetailItem.labelType == 0) {
                                holder.simSlotText.setText("1");
                                holder.simSlotText.setSupportBackgroundTintList(ColorStateList
                                        .valueOf(NgnAppInfo.getContext().getResources().getColor(2131296505)));
                            } else if (conversationDetailItem.labelType == 1) {
                                holder.simSlotText.setText("2");
                                holder.simSlotText.setSupportBackgroundTintList(ColorStateList
                                        .valueOf(NgnAppInfo.getContext().getResources().getColor(2131296506)));
                            } else {
                                holder.simSlotText.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        holder.simSlotText.setVisibility(View.GONE);
                    }
                }



                // Both listeners capture this row's item, and the checkbox listener also captures
                // the holder, so they act on the row that was bound here.
                holder.bubbleLayout.setOnCreateContextMenuListener(new MessageContextMenuListener(this, conversationDetailItem));
                holder.selectCheckBox.setOnClickListener(new SelectionCheckListener(this, holder, conversationDetailItem));
                DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "conversationDetailItem.locked : " + conversationDetailItem.photoId);
                // Only a photoId of exactly 1 shows the lock icon; every other value hides it.
                if (conversationDetailItem.photoId == 1) {
                    holder.lockIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.lockIcon.setVisibility(View.GONE);
                }
                if ((viewType == 9 || viewType == 8)
                        && false == FeaturesUtil.isIPCallingEnabled()) {
                    DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "visibility");
                }
                holder.leadingIcon.setVisibility(View.GONE);
                // A createdAt of 0 hides the date entirely; otherwise the time formatted at the
                // top of getView is shown.
                if (0 == conversationDetailItem.createdAt) {
                    holder.dateText.setVisibility(View.GONE);
                } else {
                    holder.dateText.setVisibility(View.VISIBLE);
                    holder.dateText.setText(formattedTime);
                }
                if (null == holder.snippetText) {
                    DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "null == holder.snippet");
                }
                holder.leadingIcon.setVisibility(View.GONE);
                com.ixvolia.ello.ui.AppUtils.linkifyText(holder.snippetText);
                // The link colour depends on direction: one colour resource for viewType 2 and 9,
                // another for 1 and 8.
                if (viewType == 2
                        || viewType == 9) {
                    holder.snippetText.setLinkTextColor(getContext().getResources().getColor(2131296521));
                } else if (viewType == 1
                        || viewType == 8) {
                    holder.snippetText.setLinkTextColor(getContext().getResources().getColor(2131296519));
                }
                DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "SMS.status : " + conversationDetailItem.emailCount);
                // emailCount is the SMS status, as the log label shows. Status 2 or 6 replaces the
                // date text with a string resource; because this runs after the date was set, it
                // overrides the time. Status 3 shows the status icon. Status 1 and any other value
                // leave the row unchanged.
                switch (conversationDetailItem.emailCount) {
                    case 1:
                        break;

                    case 2:
                    case 6:
                        holder.dateText.setText(hostContext.getResources().getString(2131559145));
                        break;

                    case 3:
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        break;

                    default:
                        break;
                }
            }
            break;

            // Case 6 logs and falls through into the shared MMS block, which chooses the send
            // layout for 6 and the receive layout for 7.
            case 6:
                DebugLog.logInfo("SmartChat:ConversationDetailAdapter", "Inflating conversation_detail_item_mms_send_layout");
            case 7: {
                if (viewType == 6) {
                    convertView = inflater.inflate(R.layout.conversation_detail_item_mms_send_layout, viewGroup, false);
                } else if (viewType == 7) {
                    DebugLog.logInfo("SmartChat:ConversationDetailAdapter", "Inflating conversation_detail_item_mms_receive_layout");
                    convertView = inflater.inflate(R.layout.conversation_detail_item_mms_receive_layout, viewGroup, false);
                }
                // MMS layouts keep the body in mms_snippet_text rather than snippet_text; the
                // final snippet step at the end of getView writes into whichever view is looked up
                // here.
                holder.dateText = (TextView) convertView.findViewById(R.id.date_text);
                holder.snippetText = (TextView) convertView.findViewById(R.id.mms_snippet_text);
                holder.lockIcon = (ImageView) convertView.findViewById(R.id.lock_icon);
                holder.statusIcon = (ImageView) convertView.findViewById(R.id.status_icon);
                if (viewType == 6
                        || viewType == 7){
                // With a lookupUri, the MMS parts are fetched by a direct call during binding and
                // copied into the item: the body into givenName, the attachment URI into photoUri
                // and the attachment type into note. The download check, the thumbnail,
                // saveAttachment and the final snippet text all read these fields, so this step
                // must come first. Without a lookupUri the item keeps whatever those fields
                // already held.
                if(conversationDetailItem.lookupUri!=null) {
                    mmsEvent = ThreadResolver.resolveMmsEvent(conversationDetailItem.lookupUri , conversationDetailItem.sortOrder);
                    conversationDetailItem.givenName = mmsEvent.body;
                    conversationDetailItem.photoUri = mmsEvent.attachmentUri;
                    conversationDetailItem.note = mmsEvent.attachmentType;
                DebugLog.logDebug("SmartChat:ConversationDetailAdapter","getMMSParts : "+ mmsEvent.body + mmsEvent.attachmentUri + mmsEvent.attachmentType );
                } else{
                    DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "partUri is null");
                }
                    // subjectText is looked up only inside this block, and both the download path
                    // and the text path below rely on it being set here.
                    holder.subjectText = (TextView) convertView.findViewById(R.id.subject_text);
                   DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "MMS : mmsSubject: " + conversationDetailItem.familyName + " snippet: " + conversationDetailItem.givenName);
                // The subject is shown only when familyName is non-null and non-empty; otherwise
                // the view is hidden.
                if (conversationDetailItem.familyName != null) {
                    if (false == conversationDetailItem.familyName.isEmpty()) {
                        holder.subjectText.setText(conversationDetailItem.familyName);
                        holder.subjectText.setVisibility(View.VISIBLE);
                    } else {
                        holder.subjectText.setVisibility(View.GONE);
                    }
                }else {
                    holder.subjectText.setVisibility(View.GONE);
                }
            }
                //checkbox
                holder.bubbleLayout = (LinearLayout)convertView.findViewById(R.id.bubble_layout);
                // The MMS layouts must contain these ids: apart from the progress bar, which is
                // null-checked next, the views are used below without checks.
                holder.selectCheckBox = (AppCompatCheckBox) convertView.findViewById(R.id.select_check_box);
                holder.leftFrame = (FrameLayout) convertView.findViewById(R.id.left_frame);
                holder.attachmentFrame = (FrameLayout) convertView.findViewById(R.id.attachment_frame);
                holder.thumbnailImage = (ImageView) convertView.findViewById(R.id.attachment_image);
                holder.attachmentImage = (ImageView) convertView.findViewById(2131493040);
                holder.downloadButton = (LinearLayout)convertView.findViewById(R.id.download_button);
                holder.downloadInfo = (LinearLayout)convertView.findViewById(R.id.download_info);
                holder.downloadIcon = (ImageView)convertView.findViewById(R.id.download_icon);
                holder.statusText = (TextView)convertView.findViewById(R.id.status_text);
                holder.sizeText = (TextView)convertView.findViewById(R.id.size_text);
                holder.errorLayout = (LinearLayout)convertView.findViewById(R.id.error_layout);
                holder.errorText = (TextView)convertView.findViewById(R.id.error_text);
                holder.progressContainer = (FrameLayout)convertView.findViewById(R.id.progress_container);
                holder.downloadProgress = (ProgressBar)convertView.findViewById(R.id.download_progress);
                // Only the indeterminate drawable of the progress bar is recoloured, and only when
                // the layout has one.
                if(holder.downloadProgress != null){
                    holder.downloadProgress.getIndeterminateDrawable().setColorFilter(getContext().getResources()
                            .getColor(2131296445), PorterDuff.Mode.SRC_IN);
                }

                //TINT
                if (viewType == 6) {
                    // Sent MMS rows (6) use a fixed colour resource. Received rows use the bubble
                    // colour from ConversationDetailFragment. FeatureFlags decides between a tint
                    // list and AppUtils.setAndTintViewBackground.
                    if (FeatureFlags.isEnabled()) {
                        holder.bubbleLayout.setBackgroundTintList(ColorStateList.valueOf(NgnAppInfo.getContext()
                                .getResources().getColor(2131296456)));
                    } else {
                        com.ixvolia.ello.ui.AppUtils.setAndTintViewBackground(holder.bubbleLayout, holder.bubbleLayout.getBackground(),
                                NgnAppInfo.getContext().getResources().getColor(2131296456));
                    }
                } else {
                    if (FeatureFlags.isEnabled()) {
                        holder.bubbleLayout.setBackgroundTintList(ColorStateList.valueOf(ConversationDetailFragment.bubbleColor));
                    } else {
                        com.ixvolia.ello.ui.AppUtils.setAndTintViewBackground(holder.bubbleLayout, holder.bubbleLayout.getBackground(), ConversationDetailFragment.bubbleColor);
                    }
                }

                //check box visibility
                if (checkboxVisible) {
                    holder.selectCheckBox.setVisibility(View.VISIBLE);
                } else {
                    holder.selectCheckBox.setVisibility(View.GONE);
                }


                // Unlike the SMS block, this block tints the checkbox only when selectAll forces
                // the check, not when the check comes from starred.
                if (conversationDetailItem.starred) {
                    holder.selectCheckBox.setChecked(true);
                } else {
                    holder.selectCheckBox.setChecked(false);
                }
                if(selectAll) {
                    selectedItems.add(conversationDetailItem);
                    holder.selectCheckBox.setChecked(true);
                    applyCheckBoxTint(holder);
                }

                //MMS download
                int sizeMMS = conversationDetailItem.imCount;
                int uri = conversationDetailItem.sortOrder;
                DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "getMMSDetail : size : " +  sizeMMS + " pduId : " + uri);

                ProviderUtil.ContactInfo mmsObj = new ProviderUtil.ContactInfo();
                mmsObj.contactId = sizeMMS;
                mmsObj.text = "content" + "://mms/" + uri ;
                DebugLog.logDebug("SmartChat:ConversationDetailAdapter","MMS :conversationDetailItem.status: " + conversationDetailItem.emailCount);
                DebugLog.logDebug("SmartChat:ConversationDetailAdapter","MMS : conversationDetailItem.attachmentUri : " + conversationDetailItem.photoUri);
                DebugLog.logDebug("SmartChat:ConversationDetailAdapter","MMS : conversationDetailItem.attachmentType : " + conversationDetailItem.note);
                    // The download button appears only for received MMS (viewType 7) whose status
                    // is 7, 8 or 2, whose attachment type is null or "Unknown" in any letter case,
                    // and whose size is positive. Every other MMS takes the text and attachment
                    // path further down.
                    if (viewType == 7 && (conversationDetailItem.emailCount
                            == 7 || conversationDetailItem.emailCount == 8
                            || conversationDetailItem.emailCount == 2) && (conversationDetailItem.note == null
                            || conversationDetailItem.note.equalsIgnoreCase("Unknown")) && mmsObj.contactId > 0){
                        //display download button
                        DebugLog.logDebug("SmartChat:ConversationDetailAdapter","MMS : conversationDetailItem.attachmentUri : " + conversationDetailItem.photoUri);
                        DebugLog.logDebug("SmartChat:ConversationDetailAdapter","MMS : conversationDetailItem.attachmentType : " + conversationDetailItem.note);
                        DebugLog.logDebug("SmartChat:ConversationDetailAdapter","MMS : Enter to display Download button");
                        holder.downloadButton.setVisibility(View.VISIBLE);
                        holder.subjectText.setVisibility(View.GONE);
                        holder.snippetText.setVisibility(View.GONE);
                        //handle expiry
                        String errorMsg = null;
                        // The current time is read once and compared with lastUpdated, which the
                        // code treats as the expiry time in milliseconds.
                        long currentTime = System.currentTimeMillis();
                        // Once the current time is past the expiry, the error text is the expired
                        // string resource followed by the expiry time on a new line. Expiry takes
                        // priority over status 2, whose own error string is used only before the
                        // message expires.
                        if(currentTime > conversationDetailItem.lastUpdated){
                            //hit expiry time
                            calendar.setTimeInMillis(conversationDetailItem.lastUpdated);
                            String dateString = com.ixvolia.ello.ui.AppUtils.formatDisplayDateTime(calendar.getTime());
                            errorMsg = getContext().getResources().getString(2131559026) + "\n" + dateString;
                            DebugLog.logDebug("SmartChat:ConversationDetailAdapter","Hit Expiry time");
                        }
                        //handle error
                        else if(conversationDetailItem.emailCount == 2){
                            errorMsg = getContext().getResources().getString(2131559027);
                            DebugLog.logDebug("SmartChat:ConversationDetailAdapter","Hit error");
                        }
                        // On the error path the download info, icon and progress are hidden, the
                        // error text is shown, and the button is made non-clickable. infoContainer
                        // and errorLabel become aliases of the download info and error views.
                        if(errorMsg != null){
                            //handle checking error / expiry time
                            holder.downloadInfo.setVisibility(View.GONE);
                            holder.downloadIcon.setVisibility(View.GONE);
                            holder.progressContainer.setVisibility(View.GONE);
                            DebugLog.logDebug("SmartChat:ConversationDetailAdapter","Handling error");
                            holder.errorLayout.setVisibility(View.VISIBLE);
                            holder.errorText.setText(errorMsg);
                            holder.errorText.setVisibility(View.VISIBLE);
                            holder.infoContainer = holder.downloadInfo;
                            holder.errorLabel = holder.errorText;
                            holder.downloadButton.setClickable(false);
                        }else {
                            //if message can be downloaded
                            DebugLog.logDebug("SmartChat:ConversationDetailAdapter","Message can be downloaded because current time = " + currentTime +
                                    " expiry time = " + conversationDetailItem.lastUpdated);
                            // Downloadable path: the download views are shown and the button is
                            // made clickable, while the bubble is made non-clickable.
                            holder.errorLayout.setVisibility(View.GONE);
                            holder.downloadInfo.setVisibility(View.VISIBLE);
                            holder.downloadIcon.setVisibility(View.VISIBLE);
                            holder.progressContainer.setVisibility(View.VISIBLE);
                            holder.downloadButton.setClickable(true);
                            holder.bubbleLayout.setClickable(false);
                            //set the button text and show the size
                            DebugLog.logDebug("SmartChat:ConversationDetailAdapter","mmsObj.size : "+mmsObj.contactId);
                                DebugLog.logDebug("SmartChat:ConversationDetailAdapter","mmsObj.uri : "+ mmsObj.text);
                                // The button is enabled only when the URI string is non-empty;
                                // when it is enabled, the attachment image is disabled.
                                if (mmsObj.text == null || mmsObj.text.isEmpty()) {
                                    holder.downloadButton.setEnabled(false);
                                } else {
                                    DebugLog.logDebug("SmartChat:ConversationDetailAdapter","MMS : Disable download button");
                                    holder.downloadButton.setEnabled(true);
                                    holder.attachmentImage.setEnabled(false);
                                }

                            int mmsSize = mmsObj.contactId;
                                    DebugLog.logDebug("SmartChat:ConversationDetailAdapter","MMS :Mms.Status ==>"+conversationDetailItem.emailCount);
                                    // Status 8 shows the progress bar in place of the download
                                    // icon, keeps the button non-clickable, and uses the
                                    // in-progress status string. Every other status shows the icon
                                    // and the other status string.
                                    if (conversationDetailItem.emailCount == 8) {
                                        DebugLog.logDebug("SmartChat:ConversationDetailAdapter","MMS :Mms.Status.DOWNLOAD_IN_PROGRESS =>"+conversationDetailItem.emailCount);
                                        holder.downloadProgress.setVisibility(View.VISIBLE);
                                        holder.downloadIcon.setVisibility(View.GONE);
                                        holder.downloadButton.setClickable(false);
                                        // Sizes of 1024 or more are shown as mmsSize / 1024 with
                                        // integer division plus one suffix string; smaller sizes
                                        // are shown as is with another suffix. For example, 2500
                                        // shows as 2 with the first suffix and 900 shows as 900
                                        // with the second.
                                        if (mmsSize >= 1024) {
                                            holder.statusText.setText(getContext().getResources().getString(2131559010));
                                            holder.sizeText.setText((mmsSize / 1024) + getContext().getResources().getString(2131559011));
                                        } else {
                                            holder.statusText.setText(getContext().getResources().getString(2131559010));
                                            holder.sizeText.setText(mmsSize + getContext().getResources().getString(2131559019));
                                        }
                                    } else {
                                        DebugLog.logDebug("SmartChat:ConversationDetailAdapter","MMS :Mms.Status.NOTIFICATION");
                                        if (mmsSize >= 1024) {
                                            holder.downloadIcon.setVisibility(View.VISIBLE);
                                            holder.statusText.setText(getContext().getResources().getString(2131559009));
                                            holder.sizeText.setText((mmsSize / 1024) + getContext().getResources().getString(2131559011));
                                        } else {
                                            holder.downloadIcon.setVisibility(View.VISIBLE);
                                            holder.statusText.setText(getContext().getResources().getString(2131559009));
                                            holder.sizeText.setText(mmsSize + getContext().getResources().getString(2131559019));
                                        }
                                    }
                                // The listener captures this row's item, carrier, holder and size.
                                holder.downloadButton.setOnClickListener(new MmsDownloadClickListener(this, conversationDetailItem, mmsObj, holder, mmsSize));
                            }
                    } else {
                        // Every MMS that does not meet the download condition lands here,
                        // including sent rows and received rows whose attachment type is known.
                        DebugLog.logDebug("SmartChat:ConversationDetailAdapter","conversationDetailItem.attachmentUri != null");
                        if (viewType == 7 || viewType == 6) {
                            // Subject and body are each shown only when non-empty. Links in them
                            // get the sent colour for viewType 6 and the received colour for 7.
                            if (conversationDetailItem.familyName != null && !conversationDetailItem.familyName.isEmpty()) {
                                holder.subjectText.setVisibility(View.VISIBLE);
                                com.ixvolia.ello.ui.AppUtils.linkifyText(holder.subjectText);
                                if (viewType == 6) {
                                    holder.subjectText.setLinkTextColor(getContext().getResources().getColor(2131296519));
                                } else if (viewType == 7) {
                                    holder.subjectText.setLinkTextColor(getContext().getResources().getColor(2131296521));
                                }

                                DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "conversationDetailItem.mmsSubject : " + conversationDetailItem.familyName);
                            } else {
                                holder.subjectText.setVisibility(View.GONE);
                            }
                            if (conversationDetailItem.givenName != null && !conversationDetailItem.givenName.isEmpty()) {
                                holder.snippetText.setVisibility(View.VISIBLE);
                                com.ixvolia.ello.ui.AppUtils.linkifyText(holder.snippetText);
                                if (viewType == 6) {
                                    holder.snippetText.setLinkTextColor(getContext().getResources().getColor(2131296519));
                                } else if (viewType == 7) {
                                    holder.snippetText.setLinkTextColor(getContext().getResources().getColor(2131296521));
                                }
                                DebugLog.logDebug("SmartChat:ConversationDetailAdapter","conversationDetailItem.snippet : "+conversationDetailItem.givenName);
                            } else {
                                holder.snippetText.setVisibility(View.GONE);
                            }
                        }
                        // The bubble click listener that opens the attachment is set only on this
                        // path. Download rows never get it; the downloadable case also marks the
                        // bubble non-clickable.
                        holder.bubbleLayout.setOnClickListener(new AttachmentOpenListener(this, conversationDetailItem));
                    }
                    // The context menu and checkbox listeners are attached on both paths. The menu
                    // listener also receives viewType, so it can tell sent rows from received
                    // ones.
                    holder.bubbleLayout.setOnCreateContextMenuListener(new MmsContextMenuListener
                            (this, conversationDetailItem, viewType));
                    holder.selectCheckBox.setOnClickListener(new SelectCheckboxListener(this, conversationDetailItem, holder));

                holder.leftFrame.setVisibility(View.VISIBLE);

                // Same lock rule as SMS rows: only a photoId of exactly 1 shows the icon.
                if (conversationDetailItem.photoId == 1) {
                    holder.lockIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.lockIcon.setVisibility(View.GONE);
                }
                // Same date rule as SMS rows: a createdAt of 0 hides the date, otherwise the
                // formatted time is shown.
                if (0 == conversationDetailItem.createdAt) {
                    holder.dateText.setVisibility(View.GONE);
                } else {
                    holder.dateText.setVisibility(View.VISIBLE);
                    holder.dateText.setText(formattedTime);
                }

                // When both body and subject are empty, received rows (7) hide both texts and give
                // the date new wrap-content params with right gravity; sent rows keep their
                // layout.
                if (((conversationDetailItem.givenName != null) && !conversationDetailItem.givenName.isEmpty())
                        || ((conversationDetailItem.familyName != null) && !conversationDetailItem.familyName.isEmpty())) {

                } else {
                    DebugLog.logDebug("SmartChat:ConversationDetailAdapter","null == holder.snippet");
                    if (viewType == 7) {
                        holder.snippetText.setVisibility(View.GONE);
                        holder.subjectText.setVisibility(View.GONE);
                        LinearLayout.LayoutParams layoutParams =
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.RIGHT;
                        holder.dateText.setLayoutParams(layoutParams);
                    }
                }

                // A null attachment type hides both attachment views; any non-null type is mapped
                // through AttachmentInfo.getAttachmentType.
                if (conversationDetailItem.note != null) {
                    DebugLog.logDebug("SmartChat:ConversationDetailAdapter","conversationDetailItem.attachmentType = " + conversationDetailItem.note);
                    DebugLog.logDebug("SmartChat:ConversationDetailAdapter","conversationDetailItem.attachmentUri = " + conversationDetailItem.photoUri);
                    // Type 1 draws a scaled thumbnail. Types 2 to 5 and any unrecognised value
                    // draw one fixed icon tinted by direction. Type 6 uses a different icon for
                    // each direction. Every branch hides attachmentFrame and shows
                    // attachmentImage.
                    switch (AttachmentInfo.getAttachmentType(conversationDetailItem.note)) {
                        case 1:
                            ImageAttachmentModel imageModel = null;
                            int scaledWidth = AppUtils.getScaledWidth();
                            int scaledHeight = AppUtils.getScaledHeight();
                            // Items with a positive threadId go through the cache, using threadId
                            // as the key; all others load the thumbnail directly on every bind.
                            if (conversationDetailItem.threadId > 0) {
                                Bitmap bitmap = getCachedMessageItem2(conversationDetailItem.threadId, conversationDetailItem.note,
                                        conversationDetailItem.photoUri, viewType);
                                if (bitmap != null) {
                                    int imageWidthConv = bitmap.getWidth();
                                    int imageHeightConv = bitmap.getHeight();
                                    int targetWidth;
                                    int targetHeight;
                                    // The longer side is fitted and the other scaled in
                                    // proportion. A 400x200 bitmap with a scaled width of 300 gets
                                    // height 200 * 300 / 400 = 150. Square or portrait images take
                                    // the else branch and fit the scaled height, so a 200x200
                                    // bitmap becomes scaledHeight on both sides.
                                    if (imageWidthConv > imageHeightConv) {
                                        targetWidth = scaledWidth;
                                        targetHeight = (imageHeightConv * targetWidth) / imageWidthConv;
                                    } else {
                                        targetHeight = scaledHeight;
                                        targetWidth = (imageWidthConv * targetHeight) / imageHeightConv;
                                    }
                                    DebugLog.logDebug("SmartChat:ConversationDetailAdapter","imageWidth : " + imageWidthConv + " imageHeight : " + imageHeightConv
                                            + " targetImageWidth : " + targetWidth + " targetImageHeight : " + targetHeight);
                                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(targetWidth, targetHeight);
                                    holder.attachmentImage.setLayoutParams(layoutParams);
                                    holder.attachmentImage.setImageBitmap(bitmap);
                                } else {
                                    // When no thumbnail can be loaded, the image view keeps its
                                    // layout size and content from the inflated layout; only a
                                    // warning is logged.
                                    DebugLog.logWarn("SmartChat:ConversationDetailAdapter","getCachedMessageItem()  returns null");
                                }
                            } else {
                                if (conversationDetailItem.messageType == 7) {
                                    imageModel = new ImageAttachmentModel(getContext(),
                                            conversationDetailItem.photoUri, conversationDetailItem.note);
                                }
                                else {
                                    imageModel = new ImageAttachmentModel(getContext(), conversationDetailItem.photoUri.
                                            getLastPathSegment(), conversationDetailItem.note);
                                }
                                // Uses the same fitting rule as the cached path, applied to the
                                // model's thumbnail.
                                if (imageModel.getThumbnail() != null) {
                                    int imageWidth = imageModel.getThumbnail().getWidth();
                                    int imageHeight = imageModel.getThumbnail().getHeight();
                                    int targetWidth;
                                    int targetHeight;
                                    if (imageWidth > imageHeight) {
                                        targetWidth = scaledWidth;
                                        targetHeight = (imageHeight * targetWidth) / imageWidth;
                                    } else {
                                        targetHeight = scaledHeight;
                                        targetWidth = (imageWidth * targetHeight) / imageHeight;
                                    }
                                    DebugLog.logDebug("SmartChat:ConversationDetailAdapter","imageWidth : " + imageWidth + " imageHeight : " + imageHeight
                                            + " targetImageWidth : " + targetWidth + " targetImageHeight : " + targetHeight);
                                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(targetWidth, targetHeight);
                                    holder.attachmentImage.setLayoutParams(layoutParams);
                                    holder.attachmentImage.setImageBitmap(imageModel.getThumbnail());
                                } else {
                                    DebugLog.logWarn("SmartChat:ConversationDetailAdapter","imageModel.getThumbnail()   returns null");
                                }
                            }

                            holder.attachmentFrame.setVisibility(View.GONE);
                            holder.attachmentImage.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            // Icon types use the same drawable for both directions and differ only
                            // in the colour filter: one colour resource for sent (6) and another
                            // for received (7).
                            if (viewType == 6) {
                                holder.attachmentImage.setImageDrawable(getContext().getResources().getDrawable(2130837827));
                                holder.attachmentImage.setColorFilter(NgnAppInfo.getContext().getResources().getColor(2131296441),
                                        PorterDuff.Mode.SRC_IN);
                            } else if (viewType == 7) {
                                holder.attachmentImage.setImageDrawable(getContext().getResources().getDrawable(2130837827));
                                holder.attachmentImage.setColorFilter(NgnAppInfo.getContext().getResources().getColor(2131296445), PorterDuff.Mode.SRC_IN);
                            }
                            holder.attachmentFrame.setVisibility(View.GONE);
                            holder.attachmentImage.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            if (viewType == 6) {
                                holder.attachmentImage.setImageDrawable(getContext().getResources().getDrawable(2130837831));
                                holder.attachmentImage.setColorFilter(NgnAppInfo.getContext().getResources().getColor(2131296441),
                                        PorterDuff.Mode.SRC_IN);
                            } else if (viewType == 7) {
                                holder.attachmentImage.setImageDrawable(getContext().getResources().getDrawable(2130837831));
                                holder.attachmentImage.setColorFilter(NgnAppInfo.getContext().getResources().getColor(2131296445), PorterDuff.Mode.SRC_IN);
                            }
                            holder.attachmentFrame.setVisibility(View.GONE);
                            holder.attachmentImage.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            if (viewType == 6) {
                                holder.attachmentImage.setImageDrawable(getContext().getResources().getDrawable(2130837784));
                                holder.attachmentImage.setColorFilter(NgnAppInfo.getContext().getResources().getColor(2131296441), PorterDuff.Mode.SRC_IN);
                            } else if (viewType == 7) {
                                holder.attachmentImage.setImageDrawable(getContext().getResources().getDrawable(2130837784));
                                holder.attachmentImage.setColorFilter(NgnAppInfo.getContext().getResources().getColor(2131296445), PorterDuff.Mode.SRC_IN);
                            }
                            holder.attachmentFrame.setVisibility(View.GONE);
                            holder.attachmentImage.setVisibility(View.VISIBLE);
                            break;
                        case 5:
                            if (viewType == 6) {
                                holder.attachmentImage.setImageDrawable(getContext().getResources().getDrawable(2130837666));
                                holder.attachmentImage.setColorFilter(NgnAppInfo.getContext().getResources().getColor(2131296441), PorterDuff.Mode.SRC_IN);
                            } else if (viewType == 7) {
                                holder.attachmentImage.setImageDrawable(getContext().getResources().getDrawable(2130837666));
                                holder.attachmentImage.setColorFilter(NgnAppInfo.getContext().getResources().getColor(2131296445), PorterDuff.Mode.SRC_IN);
                            }
                            holder.attachmentFrame.setVisibility(View.GONE);
                            holder.attachmentImage.setVisibility(View.VISIBLE);
                            break;
                        // Type 6 is the only attachment type with a different drawable for each
                        // direction, in addition to the direction colour.
                        case 6:
                            holder.attachmentFrame.setVisibility(View.GONE);
                            holder.attachmentImage.setVisibility(View.VISIBLE);
                            if (viewType == 6) {
                                holder.attachmentImage.setImageDrawable(getContext().getResources().getDrawable(2130837662));
                                holder.attachmentImage.setColorFilter(NgnAppInfo.getContext().getResources().getColor(2131296441), PorterDuff.Mode.SRC_IN);
                            } else if (viewType == 7) {
                                holder.attachmentImage.setImageDrawable(getContext().getResources().getDrawable(2130837663));
                                holder.attachmentImage.setColorFilter(NgnAppInfo.getContext().getResources().getColor(2131296445), PorterDuff.Mode.SRC_IN);
                            }
                            break;
                        default:
                            holder.attachmentFrame.setVisibility(View.GONE);
                            holder.attachmentImage.setVisibility(View.VISIBLE);
                            if (viewType == 6) {
                                holder.attachmentImage.setImageDrawable(getContext().getResources().getDrawable(2130837750));
                                holder.attachmentImage.setColorFilter(NgnAppInfo.getContext().getResources().getColor(2131296441), PorterDuff.Mode.SRC_IN);
                            } else if (viewType == 7) {
                                holder.attachmentImage.setImageDrawable(getContext().getResources().getDrawable(2130837750));
                                holder.attachmentImage.setColorFilter(NgnAppInfo.getContext().getResources().getColor(2131296445), PorterDuff.Mode.SRC_IN);
                            }
                            break;
                    }
                } else {
                    DebugLog.logDebug("SmartChat:ConversationDetailAdapter","conversationDetailItem.attachmentType = " + conversationDetailItem.note);
                    DebugLog.logDebug("SmartChat:ConversationDetailAdapter","conversationDetailItem.attachmentUri = " + conversationDetailItem.photoUri);
                    // Without an attachment type, neither attachment view takes space in the row.
                    holder.attachmentFrame.setVisibility(View.GONE);
                    holder.attachmentImage.setVisibility(View.GONE);
                }
                // The MMS status mapping differs from the SMS block: status 2 shows the status
                // icon and status 3 replaces the date text with the string resource.
                if(conversationDetailItem.messageType == 3) {
                    DebugLog.logDebug("SmartChat:ConversationDetailAdapter","Mms.status : " + conversationDetailItem.emailCount);
                    switch (conversationDetailItem.emailCount) {
                        case 2:
                            holder.statusIcon.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            holder.dateText.setText(hostContext.getResources().getString(2131559145));
                            break;
                        default:
                            break;
                    }
                }
            }
            break;

            // Reached for viewType 0, meaning an unknown messageType or an address count other
            // than 1 or 2. The row shows a fixed string in the send layout, with no date or lock,
            // and no checkbox setup, tint or listeners.
            default:
                DebugLog.logInfo("SmartChat:ConversationDetailAdapter","Default: Inflating conversation_detail_item_sms_send_layout");
                convertView = inflater.inflate(R.layout.conversation_detail_item_sms_send_layout, viewGroup, false);
                holder.dateText = (TextView) convertView.findViewById(R.id.date_text);
                holder.snippetText = (TextView) convertView.findViewById(R.id.snippet_text);
                holder.lockIcon = (ImageView) convertView.findViewById(R.id.lock_icon);
                holder.statusIcon = (ImageView) convertView.findViewById(R.id.status_icon);
                holder.bubbleLayout = (LinearLayout) convertView.findViewById(R.id.bubble_layout);
                holder.snippetText.setText(getContext().getResources().getString(2131559018));
                holder.snippetText.setVisibility(View.VISIBLE);
                holder.dateText.setVisibility(View.GONE);
                holder.lockIcon.setVisibility(View.GONE);
                break;
        }
        // Runs for every layout. A non-empty body replaces whatever text was set above, including
        // the placeholder string. A null or empty body leaves the view as the layout or the
        // earlier code left it.
        if (holder.snippetText != null) {
            if (conversationDetailItem.givenName != null && !conversationDetailItem.givenName.isEmpty()) {

                // With a non-empty searchQuery, the body goes through highlightMatch; otherwise it
                // is set as plain text.
                if (searchQuery != null && !searchQuery.isEmpty()) {
                    holder.snippetText.setText(com.ixvolia.ello.ui.AppUtils.highlightMatch(conversationDetailItem.givenName, searchQuery));
                } else {
                    holder.snippetText.setText(conversationDetailItem.givenName);
                }
            }
        }
        return convertView;
    }

    @Override
    public final void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (bitmapCache != null) {
            synchronized (bitmapCache) {
                bitmapCache.clear();
            }
        }
    }

    /**
     * Deletes one message off the UI thread, following AsyncTask's order of onPreExecute, then
     * doInBackground, then onPostExecute. A dimmed, non-cancelable progress dialog is shown before
     * the work and a result toast after it. The task keeps its own progressDialog field, separate
     * from the adapter's.
     */
    private final class DeleteMessageTask extends AsyncTask<Object, Object, Boolean> {
        private Dialog progressDialog = null;
        private int messageId;
        private String threadAddress;
        private ContactDetails message;

        DeleteMessageTask(int messageId, String threadAddress,
                          ContactDetails message) {
            this.messageId = messageId;
            this.threadAddress = threadAddress;
            this.message = message;
        }

        @Override
        protected final Boolean doInBackground(Object[] o) {
            int msgId = messageId;
            return ConversationDetailUtil.deleteEvent(threadAddress, message);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            Boolean deleteSuccess = result;
            DebugLog.logDebug("SmartChat:ConversationDetailAdapter","Enter onPostExecute deleteSuccess: " + deleteSuccess);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (deleteSuccess) {
                Toast.makeText(hostContext, hostContext.getResources().getString(2131559148),
                        Toast.LENGTH_SHORT).show();
            } else {
                DebugLog.logWarn("SmartChat:ConversationDetailAdapter","DeleteMessage Failed");
                Toast.makeText(hostContext, hostContext.getResources().getString(2131559142),
                        Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(deleteSuccess);
        }

        @Override
        protected final void onPreExecute() {
            progressDialog = DialogFactory.progressDialog(hostContext,
                    hostContext.getResources().getString(2131559147));
            if (progressDialog != null) {
                // The dialog cannot be dismissed by the user, so it stays on screen until
                // onPostExecute dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                progressDialog.show();
            } else
                DebugLog.logWarn("SmartChat:ConversationDetailAdapter","progressDialog == null : cannot show progress dialog");
            super.onPreExecute();
        }
    }
}
