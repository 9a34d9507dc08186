/*
 * Runs the screen for one group message thread. It loads the thread's members and messages, lets
 * the user compose text with one attachment at a time, sends to every member through
 * MessageSender, and keeps a per-group draft through BaseDraftHelperService. The lifecycle carries
 * the state: onCreate binds views and registers four broadcast receivers, onResume asks for the
 * stored draft (the answer arrives in onResult), and onStop deletes and re-saves the draft from
 * the composer. Picked attachments come back through onActivityResult into displayAttachment,
 * which swaps the main text box for a caption box; images pass through ThumbnailTask and, when
 * oversized, CompressTask, while imageCompressing keeps the send controls off. Deletion runs in
 * DeleteMessagesTask, and many fields, including the static threadId and messageSent, are shared
 * with ConversationActivity.
 */
package com.ixvolia.ello.ui;

import com.ixvolia.ello.R;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvolia.support.compat.util.version.FeatureFlags;
import com.ixvolia.ello.message.BaseDraftHelperService;
import com.ixvolia.ello.message.DraftMessageResultReceiver;
import com.ixvolia.ello.message.DraftsMessageModel;
import com.ixvolia.ello.message.MessageSender;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.ixvolia.mmslib.MmsLibWrapper;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.CellularStateMonitor;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnSessionService;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.cache.NetworkService;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.model.ContactDetails;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.services.messaging.common.MessagingActions;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.AudioAttachmentModel;
import com.selnevan.ello.ui.model.ContactAttachmentModel;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.LocationAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.ConversationDetailUtil;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UtilException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Most views and flags used here (typeMessage, textMessageAttachment, groupAdapter, hasAttachment,
 * imageCompressing and others) are inherited from ConversationActivity. The listener, handler and
 * receiver objects created in this class are given this activity and reach back into it through
 * the package-level static helpers further down.
 */
@SuppressLint("ValidFragment")
public class GroupConversationDetailFragment extends ConversationActivity implements View.OnClickListener, DraftMessageResultReceiver.ResultListener {
    /** True while the screen is in the foreground: its messages then raise no notification. */
    static boolean visible;
    /**
     * onMessagesDeleted posts what-code 4 to this handler, carrying a bundle with needs_refresh
     * true and message_status "delete". On pre-KitKat devices the post is delayed by 2000 ms.
     */
    final Handler uiHandler2 = new GroupDetailHandler(this);
    /**
     * These four receivers are registered together in onCreate, each with its own IntentFilter,
     * but only when the thread exists. onDestroy unregisters them together, guarded by
     * receiversRegistered, because the platform throws when asked to unregister a receiver that
     * was never registered.
     */
    protected final BroadcastReceiver generalEventReceiver = new GroupDetailContactUpdateReceiver(this);
    protected final BroadcastReceiver messageUpdateReceiver2 = new MessageUpdateReceiver(this);
    protected final BroadcastReceiver mmsEventReceiver = new GroupDetailMmsReceiver(this);
    protected final BroadcastReceiver sipEventReceiver = new GroupDetailEventReceiver(this);
    /**
     * onClick posts what-code 11 here, 500 ms after a first-button send that takes the delayed
     * path, that is when the content cannot go through sendGroupMms directly.
     */
    private final Handler sendHandler = new GroupDetailSendMmsHandler(this);
    /**
     * Bound in onCreate; its background is tinted there, using a tint list when
     * FeatureFlags.isEnabled() and a tinted drawable otherwise.
     */
    private LinearLayout rootLayout;
    private HandlerThread idleThread;

    public GroupConversationDetailFragment() {
        super();
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "GroupConversationDetailFragment()");
    }

    /**
     * Undoes the disabling done when delete-selection mode starts. The text box and attach button
     * are re-enabled outright, but the two send buttons are not: updateSendButton recomputes them,
     * so they stay off while an image is compressing or nothing has been composed.
     */
    private void enableInput() {
        if (this.typeMessage != null) {
            typeMessage.setEnabled(true);
        }
        if (this.attachButton != null) {
            this.attachButton.setEnabled(true);
        }
        this.updateSendButton();
    }

    /**
     * Sets scrollToLatest and clears ConversationLists.legacyFlag before the refresh call, so both
     * are already in place when refreshGroupConversationDetailView2 builds the list. The five
     * arguments are passed through unchanged. onCreate and onNewIntent both rebuild the list
     * through here.
     */
    private void initConversationList() {
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "Enter handleConvDetailListForming ");
        scrollToLatest = true;
        ConversationLists.legacyFlag = false;
        this.refreshGroupConversationDetailView2(true, false, -1, -1, 3);
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "Exit handleConvDetailListForming ");
    }

    /**
     * Turns a content Uri into a file path by reading the "_data" column of its first row. It
     * returns null when the resolver gives no cursor or when anything throws, so callers cannot
     * tell a failed query from a missing column. onActivityResult request 1 is the only caller.
     */
    private String getRealPathFromUri(Uri uri) {
        ContentResolver contentResolver = this.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null) {
                // The result of moveToFirst is not checked: on an empty cursor getString throws,
                // the catch logs it and returns null.
                cursor.moveToFirst();
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            } else {
                return null;
            }

        } catch (Exception e) {
            DebugLog.logError("SmartChat:GroupConversationDetailFragment", e.toString());
            return null;
        } finally {
            // Runs on every exit path, including both returns inside the try, so the cursor is
            // closed whether the lookup succeeded or failed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sends the composed text, and the attachment bitmap if any, to every group member on the
     * given SIM slot. Active media sessions are stopped first. Checks for the data bearer only
     * warn and never stop the send; slot 1 is refused when group messaging is on or there is an
     * attachment. onClick passes 0 from the first send button and 1 from the second.
     */
    private void sendGroupMms(int simSlot) {
        String message;
        // Any running media session is stopped before the message goes out, whatever the outcome
        // below.
        NgnSessionService mediaSessionManager = Engine.initMediaStack().getSipService();
        if (mediaSessionManager != null) {
            mediaSessionManager.stopActiveSessions();
        }
        // The shared static flag is set before any check, so it stays set even when the send is
        // refused or there are no members.
        messageSent = true;
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "Enter sendGroupMMS simSlot: " + simSlot);
        boolean isGroupMessaging = Engine.initMediaStack().getConfigurationService().getBoolean(ConfigKeys.GROUP_MESSAGING, true);
        // Only when an MMS-style send is needed and the MMS library reports no bearer. Exactly one
        // toast is chosen, in order: mobile data off, data restricted, then no cellular service;
        // if none of these holds, nothing is shown. The send still continues afterwards.
        if ((this.hasAttachment || isGroupMessaging) && !MmsLibWrapper.getInstance().hasBearer()) {
            this.getApplicationContext();
            if (!com.selnevan.ello.ui.util.AppUtils.isMobileDataEnabled()) {
                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "Mobile data is off");
                Toast.makeText(this, this.getString(2131559183), 1).show();
            } else if (NetworkService.isDataRestricted()) {
                Toast.makeText(this, this.getString(2131559182), 1).show();
            } else {
                if (!CellularStateMonitor.serviceAvailable) {
                    Toast.makeText(this, this.getString(2131559184), 1).show();
                }
            }
        }
        // With an attachment the text lives in the caption box, since displayAttachment moves
        // typed text there; otherwise it is taken from the main box.
        if (!this.hasAttachment) {
            message = this.typeMessage.getText().toString();
        } else {
            message = this.textMessageAttachment.getText().toString();
        }
        // Falls back to the restored draft text when the visible box is empty. Example: after a
        // draft restore leaves draftText "see you" and both boxes empty, "see you" is sent.
        if (message.isEmpty() && this.draftText != null) {
            message = this.draftText;
        }
        // With no member list nothing is sent and only a warning is logged; currentAttachment is
        // still cleared at the end.
        if (this.groupNumbers != null) {
            Iterator<NgnPhoneNumber> iterator;
            ArrayList<String> recipientsList = new ArrayList<String>();
            Bitmap bitmap = null;
            iterator = this.groupNumbers.iterator();
            // The recipients keep the order of groupNumbers; each entry is the raw number string
            // from NgnPhoneNumber.getNumber().
            while (iterator.hasNext()) {
                NgnPhoneNumber number = iterator.next();
                recipientsList.add(number.getNumber());
            }
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "recipientsList.size : " + recipientsList.size());
            String[] recipients = recipientsList.toArray(new String[recipientsList.size()]);
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "adressList.length : " + recipients.length);
            for (String str : recipients) {
                DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "recipient : " + str);
            }
            if (message.getBytes().length < 0) {
                this.clearMessageComposer();
                this.deleteDraftMessage();
            } else {
                // bitmap stays null for a text-only message, so MessageSender then gets no image.
                if (this.hasAttachment) {
                    // ThumbnailTask stores the path of the compressed copy in this field when the
                    // image was over the size limit. When the field is null, the model's own
                    // thumbnail bitmap is sent instead; otherwise the bitmap is loaded back from
                    // that file.
                    if (this.attachmentInfo.contentType == null) {
                        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "mGroupAttachmentInfo.mAttachmentImagePath is null: ");
                        bitmap = this.attachmentInfo.attachmentModel.getThumbnail();
                    } else {
                        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "mGroupAttachmentInfo.mAttachmentImagePath : " + this.attachmentInfo.contentType);
                        SmartChatApplication.getContext();
                        bitmap = com.ixvolia.ello.ui.AppUtils.loadBitmapFromFile(this.attachmentInfo.contentType);
                    }
                    DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "image : " + bitmap);
                }
                // Sending from SIM slot 1 is refused whenever group messaging is on or there is an
                // attachment. The composer and draft are then kept, so the typed text is not lost.
                if (simSlot == 1 && (isGroupMessaging || this.hasAttachment)) {
                    Toast.makeText(this, this.getString(2131559214), 1).show();
                } else {
                    MessageSender.getInstance();
                    // simSlot is passed through unchanged. The composer is reset first and then
                    // the stored draft is deleted, so a later onStop saves only what the user
                    // types next.
                    MessageSender.sendMessage(this, bitmap, recipients, message, simSlot);
                    this.resetComposer();
                    this.deleteDraftMessage();
                }
            }
        } else {
            DebugLog.logWarn("SmartChat:GroupConversationDetailFragment", "groupMembersList is Null");
        }
        // Cleared on every path, including the refusal and missing-member cases, so onStop does
        // not write this attachment into the draft afterwards.
        this.currentAttachment = null;
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "Exit sendMessage");
    }

    /**
     * Shows a chosen attachment in the composer. attachmentType selects the kind: 1 image, 2
     * video, 3 audio, 4 contact, 5 location; other values only refresh the send buttons.
     * isMmsResend and attachTypeString matter only for images, where they reach ThumbnailTask.
     * Every case except the asynchronous image path moves typed text into the caption box and
     * makes that box the focused one.
     */
    final void displayAttachment(Uri attachmentUri, int attachmentType, boolean isMmsResend, String attachTypeString) {
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "Enter displayAttachmentView attachmentUri : " + attachmentUri + " attachmentType : " + attachmentType);
        switch (attachmentType) {
            case 1: {
                // The stored draft is deleted before the image is processed; the other attachment
                // types leave it in place here.
                this.deleteDraftMessage();
                // sendState is reset to 0 only for a fresh attachment that arrives with a type
                // string; resends and plain picks (null type string) leave it unchanged.
                if (attachTypeString != null && !isMmsResend) {
                    this.sendState = 0;
                    DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "event_Id : " + this.sendState);
                }

                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "attachTypeString = " + attachTypeString + " IsMMSResend = " + isMmsResend + " attachmentUri = " + attachmentUri);
                AttachmentRequest imageRequest = new AttachmentRequest(attachTypeString, isMmsResend, attachmentUri);
                // The image model and thumbnail are built off the main thread. The two send
                // buttons are disabled here, and ThumbnailTask or CompressTask turns them back on
                // through updateSendButton when it finishes.
                new ThumbnailTask().execute(new AttachmentRequest[]{imageRequest});
                this.cameraButton.setEnabled(false);
                this.audioButton.setEnabled(false);
                break;
            }
            case 2: {
                // Unlike images, the video model and its thumbnail are built synchronously on the
                // main thread and take effect immediately as currentAttachment.
                VideoAttachmentModel videoAttachment = new VideoAttachmentModel(this, attachmentUri);
                this.currentAttachment = videoAttachment;
                this.createOrReplaceAttachment(videoAttachment);
                this.attachmentImage.setImageBitmap(videoAttachment.getThumbnail());
                this.attachmentImage.setBackgroundResource(2130837581);
                if (this.typeMessage != null) {
                    this.typeMessage.setVisibility(8);
                    // Typed text is carried over only when it is non-empty and the caption box
                    // exists. Example: "hello" in the main box becomes the caption and the main
                    // box is emptied, so the text is not sent twice.
                    if (!this.typeMessage.getText().toString().isEmpty() && this.textMessageAttachment != null) {
                        this.textMessageAttachment.setText(this.typeMessage.getText());
                        this.typeMessage.setText("");
                    }
                }
                if (this.textMessageAttachment != null) {
                    this.textMessageAttachment.setVisibility(0);
                    // focusedEditText decides which box onWindowFocusChanged reposts the soft
                    // keyboard to; it must point at the visible caption box.
                    this.focusedEditText = this.textMessageAttachment;
                }
                if (this.thumbnailView != null) {
                    this.thumbnailView.setVisibility(0);
                }
                if (this.thumbnailContainer != null) {
                    this.thumbnailContainer.setVisibility(0);
                    // Long press on the thumbnail area is handed the Uri and the model; the
                    // listener decides what to do with them.
                    this.thumbnailContainer.setOnLongClickListener(new GroupDetailVideoLongClickListener(this, attachmentUri, videoAttachment));
                    break;
                }
                break;
            }
            case 3: {
                // Audio shows a fixed drawable rather than a thumbnail, and the separate
                // thumbnailView is hidden; only the video case shows it.
                AudioAttachmentModel audioAttachment = new AudioAttachmentModel(this, attachmentUri);
                this.currentAttachment = audioAttachment;
                this.createOrReplaceAttachment(audioAttachment);
                this.attachmentImage.setImageResource(2130837667);
                this.attachmentImage.setBackgroundResource(2130837581);
                audioAttachment.getThumbnail();
                if (this.typeMessage != null) {
                    this.typeMessage.setVisibility(8);
                    if (!this.typeMessage.getText().toString().isEmpty() && this.textMessageAttachment != null) {
                        this.textMessageAttachment.setText(this.typeMessage.getText());
                        this.typeMessage.setText("");
                    }
                }
                if (this.textMessageAttachment != null) {
                    this.textMessageAttachment.setVisibility(0);
                    this.focusedEditText = this.textMessageAttachment;
                }
                if (this.thumbnailContainer != null) {
                    this.thumbnailContainer.setVisibility(0);
                    this.thumbnailContainer.setOnLongClickListener(new GroupDetailAudioLongClickListener(this, attachmentUri, audioAttachment));
                }
                if (this.thumbnailView != null) {
                    this.thumbnailView.setVisibility(8);
                    break;
                }
                break;
            }
            case 4: {
                this.attachmentImage.setImageResource(2130837706);
                this.attachmentImage.setBackgroundResource(2130837581);
                // The new contact model becomes currentAttachment and the composer attachment in
                // one step; the byte 0 argument is passed as given.
                this.createOrReplaceAttachment(this.currentAttachment = new ContactAttachmentModel(attachmentUri, (byte) 0));
                ContactAttachmentModel.getLabel();
                if (this.typeMessage != null) {
                    this.typeMessage.setVisibility(8);
                    if (!this.typeMessage.getText().toString().isEmpty() && this.textMessageAttachment != null) {
                        this.textMessageAttachment.setText(this.typeMessage.getText());
                        this.typeMessage.setText("");
                    }
                }
                if (this.textMessageAttachment != null) {
                    this.textMessageAttachment.setVisibility(0);
                    this.focusedEditText = this.textMessageAttachment;
                }
                if (this.thumbnailContainer != null) {
                    this.thumbnailContainer.setVisibility(0);
                    this.thumbnailContainer.setOnLongClickListener(new OpenUriLongClickListener(this, attachmentUri));
                }
                if (this.thumbnailView != null) {
                    this.thumbnailView.setVisibility(8);
                    break;
                }
                break;
            }
            case 5: {
                // A location model is built from this activity. It is attached only when
                // getAddress() returns non-null; otherwise a short toast is shown and the composer
                // is left unchanged. This case does not assign currentAttachment.
                LocationAttachmentModel locationAttachment = new LocationAttachmentModel(this);
                if (locationAttachment.getAddress() != null) {
                    this.createOrReplaceAttachment(locationAttachment);
                    this.attachmentImage.setImageResource(2130837703);
                    this.attachmentImage.setBackgroundResource(2130837581);
                    if (this.typeMessage != null) {
                        this.typeMessage.setVisibility(8);
                        if (!this.typeMessage.getText().toString().isEmpty() && this.textMessageAttachment != null) {
                            this.textMessageAttachment.setText(this.typeMessage.getText());
                            this.typeMessage.setText("");
                        }
                    }
                    if (this.thumbnailContainer != null) {
                        this.thumbnailContainer.setVisibility(0);
                    }
                    if (this.textMessageAttachment != null) {
                        this.textMessageAttachment.setVisibility(0);
                        this.focusedEditText = this.textMessageAttachment;
                    }
                    if (this.thumbnailView != null) {
                        this.thumbnailView.setVisibility(8);
                        break;
                    }
                } else {
                    Toast.makeText(this, SmartChatApplication.getInstance().getResources().getString(2131559023), 0).show();
                    break;
                }
                break;
            }
            default:
                break;
        }
        // Reached by every case, including the location failure and unknown types, so the send
        // buttons always match the final composer state.
        this.updateSendButton();
    }

    // The static helpers below are called by the listener and receiver classes of this screen.
    static void requestViewFocus(View view) {
        focusView(view);
    }

    /**
     * Adds the newest sent MMS to the list without a full refresh. It does so only while mmsFlag
     * is set; the flag is set by a send-button click and cleared here, so each click adds at most
     * one row. Nothing is added if ThreadResolver finds no MMS for msgId.
     */
    static void updateGroupConversationDetailList(GroupConversationDetailFragment fragment, int msgId) {
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "mMMSFlag==>" + fragment.mmsFlag);
        if (fragment.mmsFlag) {
            fragment.mmsFlag = false;
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "updateGroupConversationDetailList : msgId : " + msgId + " mGroupConversationDetailAdapter.getCount() : " + fragment.groupAdapter.getCount());
            NgnEventMms mms = ThreadResolver.getMmsEvent(null, msgId);
            if (mms != null) {
                // The MMS fields are packed into ContactDetails for the adapter: body into
                // givenName, subject into familyName, attachment path into website, SIM slot into
                // labelType, and msgId into both groupCount and threadId. The constant counts and
                // type are set as shown.
                ContactDetails detail = new ContactDetails();
                detail.groupCount = msgId;
                detail.createdAt = mms.date;
                detail.rawContactCount = 1;
                detail.addressCount = 1;
                detail.messageType = 3;
                detail.givenName = mms.body;
                detail.emailCount = 3;
                detail.familyName = mms.subject;
                detail.website = mms.attachmentPath;
                detail.labelType = mms.simSlot;
                detail.threadId = msgId;
                fragment.groupAdapter.add(detail);
                fragment.groupAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts a failed message back into the composer for sending again. With an attachment Uri, the
     * text goes into the caption box and displayAttachment is called with isMmsResend true, using
     * the item's note both to pick the type and as the type string. Without one, only the main
     * text box is filled.
     */
    static void resendMessage(GroupConversationDetailFragment fragment, ContactDetails detail) {
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "resendMessage()");
        if (detail.photoUri != null) {
            DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "conversationDetailItem.attachmentUri : " + detail.photoUri);
            if (detail.givenName != null) {
                fragment.textMessageAttachment.setText(detail.givenName);
            }
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "resendMessage  MMS event ");
            fragment.displayAttachment(detail.photoUri, AttachmentInfo.getAttachmentType(detail.note), true, detail.note);
        } else {
            fragment.typeMessage.setText(detail.givenName);
        }
    }

    /**
     * Delegates to updateActionBar. The list is raw, so its elements must be NgnPhoneNumber,
     * because updateActionBar iterates it as that type.
     */
    static void refreshActionBar(GroupConversationDetailFragment fragment, ArrayList phoneNumbers) {
        fragment.updateActionBar(phoneNumbers);
    }

    /**
     * Sets the action bar title from the members, the subtitle to the member count, and a group
     * color derived from their digits. The color is also stored in contactColor, which other
     * methods use to restore the bar after selection mode.
     */
    private void updateActionBar(ArrayList<NgnPhoneNumber> phoneNumbers) {
        String nameString = com.ixvolia.ello.ui.AppUtils.createGroupName(new LinkedHashSet<NgnPhoneNumber>(phoneNumbers));
        this.getSupportActionBar().setTitle(nameString);
        StringBuilder variableSubTitle = new StringBuilder();
        // Example: for 4 members the subtitle is "4 " followed by the string resource.
        variableSubTitle.append(phoneNumbers.size());
        variableSubTitle.append(" ");
        variableSubTitle.append(this.getResources().getString(2131559146));
        this.getSupportActionBar().setSubtitle(variableSubTitle.toString());
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The result is discarded, but next() throws NoSuchElementException on an empty list, so
        // at least one member is required.
        phoneNumbers.iterator().next();
        ArrayList<String> phoneList = new ArrayList<String>();
        StringBuffer nameBuffer = new StringBuffer();
        Iterator<NgnPhoneNumber> it = phoneNumbers.iterator();
        while (it.hasNext()) {
            NgnPhoneNumber phoneNumber = it.next();
            nameBuffer.append(phoneNumber.getNumber());
            // Each number is formatted and then stripped to digits; numbers that yield no digits
            // are left out of the color key, though all still go into nameBuffer.
            String extractedNumber = com.ixvolia.ello.ui.AppUtils.extractDigits(AppUtils.formatNumber(phoneNumber.getNumber()));
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "Extracted Digits are : " + extractedNumber);
            if (extractedNumber != null && !extractedNumber.isEmpty()) {
                phoneList.add(extractedNumber);
            }
        }
        String appendedSortedString = com.ixvolia.ello.ui.AppUtils.buildSortedColorKey(phoneList);
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "appendedSortedString ==>" + appendedSortedString);
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "nameBuffer=>" + nameBuffer);
        // Java's % keeps the sign of the hash, so a negative remainder is flipped below. Example:
        // with a palette of 5 and a hash of -7, -7 % 5 is -2 and the index becomes 2. The divisor
        // comes from AppUtils.getColorPalette() while the value is read from colors, so colors
        // must have at least that many entries.
        int index = appendedSortedString.hashCode() % AppUtils.getColorPalette().length;
        if (index < 0) {
            DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "index=>" + index * -1);
            index *= -1;
        } else {
            DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "index=>" + index);
        }
        // Kept so that leaving selection mode, onNewIntent and onMessagesDeleted can restore this
        // same color.
        contactColor = colors[index];
        this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(colors[index]));
        com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, colors[index]);
    }

    /**
     * Performs the actual deletion and returns whether the history service reports success. It is
     * called from DeleteMessagesTask.doInBackground, so it runs off the main thread. deleteLocked
     * decides whether locked messages are removed as well; selectAll chooses a whole-thread delete
     * on the shared threadId over a delete of only the selected items.
     */
    static boolean handleDeleteMessages(GroupConversationDetailFragment fragment, boolean deleteLocked, boolean selectAll) {
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "handledeleteMessages deleteLockedMsg: " + deleteLocked + " selectAllMsg: " + selectAll);
        int groupAdapterCount = fragment.groupAdapter.getCount();
        // Reads the last adapter item, so the adapter must hold at least one row; its groupCount,
        // as a string, is passed as the timestamp for the selected-items delete.
        String timestamp = String.valueOf(((ContactDetails) fragment.groupAdapter.getItem(groupAdapterCount - 1)).groupCount);
        boolean deleteSuccess;
        // The four combinations differ only in the service call and one boolean: locked deletion
        // passes true where unlocked deletion passes false, in the third argument of either call.
        if (deleteLocked) {
            if (selectAll) {
                deleteSuccess = Engine.initMediaStack().getHistoryService().deleteThreadMessages(fragment.groupAdapter.getSelectedItems(), threadId, true, true);
            } else {
                deleteSuccess = Engine.initMediaStack().getHistoryService().deleteSelectedMessages(fragment.groupAdapter.getSelectedItems(), true, true, timestamp);
            }
        } else {
            if (selectAll) {
                deleteSuccess = Engine.initMediaStack().getHistoryService().deleteThreadMessages(fragment.groupAdapter.getSelectedItems(), threadId, false, true);
            } else {
                deleteSuccess = Engine.initMediaStack().getHistoryService().deleteSelectedMessages(fragment.groupAdapter.getSelectedItems(), true, false, timestamp);
            }
            DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "handleMessageBatchDelete Unlocked isDeleteSuccess: " + deleteSuccess);
        }
        return deleteSuccess;
    }

    /**
     * Setting focusableInTouchMode is needed because in touch mode the platform refuses
     * requestFocus on a view that is only focusable.
     */
    private static void focusView(View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    /**
     * Status 0 shows the attach button when attachments are enabled and hides it otherwise; any
     * other status only refreshes the send buttons. updateSendButton runs in both cases.
     */
    static void updateMenuItemStatus(GroupConversationDetailFragment fragment, int status) {
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "updateGCDVMenuItemStatus: status " + status);
        switch (status) {
            case 0: {
                boolean isMmsEnabled = isAttachmentEnabled();
                if (fragment.attachButton != null && isMmsEnabled) {
                    fragment.attachButton.setVisibility(0);
                    break;
                }
                fragment.attachButton.setVisibility(8);
                break;
            }
            default:
                break;
        }
        fragment.updateSendButton();
    }

    /**
     * Builds and shows the delete confirmation dialog for the current selection. The confirm,
     * cancel and locked-checkbox listeners are separate objects given this activity; the dialog is
     * kept in groupDialog, so resetSelectionMode and onNewIntent can dismiss it.
     */
    static void showDeleteAllPopup(GroupConversationDetailFragment fragment) {
        // Reset each time the dialog opens, so a locked-message choice from an earlier dialog
        // never carries over.
        fragment.deleteLockedMessages = false;
        fragment.groupDialog = new Dialog(fragment);
        // 1 is Window.FEATURE_NO_TITLE; it has to be requested before setContentView, which the
        // platform requires.
        fragment.groupDialog.requestWindowFeature(1);
        fragment.groupDialog.setContentView(2130968645);
        TextView messageView = (TextView) fragment.groupDialog.findViewById(2131493203);
        // Wording: select-all uses one string, exactly one item another, and otherwise the count
        // is prefixed, e.g. 3 items give "3 " followed by the string.
        if (fragment.selectAllCheckBox.isChecked()) {
            messageView.setText(fragment.getResources().getString(2131559140));
        } else if (fragment.groupAdapter.getSelectedItems().size() == 1) {
            messageView.setText(fragment.getResources().getString(2131559141));
        } else {
            messageView.setText(fragment.groupAdapter.getSelectedItems().size() + " " + fragment.getResources().getString(2131559138));
        }
        Button confirmButton = (Button) fragment.groupDialog.findViewById(2131493207);
        Button cancelButton = (Button) fragment.groupDialog.findViewById(2131493205);
        CheckBox lockedCheckBox = (CheckBox) fragment.groupDialog.findViewById(2131493204);
        // The locked-message checkbox is shown only when the selection contains at least one
        // locked message; otherwise it is hidden.
        boolean isLocked = com.ixvolia.ello.ui.AppUtils.containsLockedMessage(fragment.groupAdapter.getSelectedItems());
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "show_delete_all_popup onClick isLocked: " + isLocked);
        if (isLocked) {
            lockedCheckBox.setVisibility(0);
        } else {
            lockedCheckBox.setVisibility(8);
        }
        lockedCheckBox.setOnCheckedChangeListener(new GroupDetailCheckChangeListener(fragment));
        confirmButton.setOnClickListener(new GroupDetailConfirmDeleteListener(fragment));
        cancelButton.setOnClickListener(new GroupDetailDismissClickListener(fragment));
        fragment.groupDialog.show();
    }

    /**
     * Leaves delete-selection mode completely: dismisses any of the three dialogs that are
     * showing, re-enables input, unstars every item, clears the adapter selection, and restores
     * the normal action bar and menu. onResume calls it when this app is not the default SMS app.
     */
    private void resetSelectionMode() {
        if (this.groupDialog != null && this.groupDialog.isShowing()) {
            this.groupDialog.dismiss();
        }
        if (this.groupAdapter.alertDialog != null && this.groupAdapter.alertDialog.isShowing()) {
            this.groupAdapter.alertDialog.dismiss();
        }
        if (this.groupAdapter.dialog != null && this.groupAdapter.dialog.isShowing()) {
            this.groupAdapter.dialog.dismiss();
        }
        this.enableInput();
        Iterator<ContactDetails> iterator = this.conversationDetails.iterator();
        while (iterator.hasNext()) {
            iterator.next().starred = false;
        }
        this.groupAdapter.selectAll = false;
        this.groupAdapter.clearSelection();
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowCustomEnabled(false);
        this.groupAdapter.checkBoxesVisible = false;
        this.invalidateOptionsMenu();
        this.groupAdapter.notifyDataSetChanged();
    }

    /**
     * Refreshes the screen after a successful partial delete. The what-4 refresh message goes to
     * uiHandler2; pre-KitKat devices also queue what-10 on refreshHandler, and both posts wait
     * 2000 ms. The action bar and status bar then return to contactColor and selection mode is
     * switched off.
     */
    static void onMessagesDeleted(GroupConversationDetailFragment fragment) {
        if (fragment.groupAdapter != null) {
            final Message uiMessage = fragment.uiHandler2.obtainMessage(4);
            final Bundle bundle = new Bundle();
            bundle.putBoolean("needs_refresh", true);
            bundle.putString("message_status", "delete");
            uiMessage.setData(bundle);
            // On KitKat and later the refresh is posted at once and refreshHandler is not used.
            if (!AppUtils.isKitKatOrLater()) {
                fragment.refreshHandler.sendEmptyMessageDelayed(10, 2000L);
                fragment.uiHandler2.sendMessageDelayed(uiMessage, 2000L);
            } else {
                DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "no need to handle for kit kat, marked bas read by library.");
                fragment.uiHandler2.sendMessage(uiMessage);
            }
        }
        fragment.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fragment.getSupportActionBar().setDisplayShowCustomEnabled(false);
        fragment.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(fragment.contactColor));
        com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(fragment, fragment.contactColor);
        fragment.groupAdapter.checkBoxesVisible = false;
        fragment.invalidateOptionsMenu();
    }

    /**
     * Sends on SIM slot 0, with the same checks as the direct first-button path.
     */
    static void sendFromFirstSim(GroupConversationDetailFragment fragment) {
        fragment.sendGroupMms(0);
    }

    /**
     * Shows or hides the attachment picker panel. Its background is a darkened contactColor; with
     * FeatureFlags enabled, a tint of the undarkened color is added on top. 0 is View.VISIBLE and
     * 8 is View.GONE.
     */
    final void toggleAttachmentLayout() {
        RelativeLayout videoRelativeLayout = (RelativeLayout) this.findViewById(R.id.video_layout);
        videoRelativeLayout.setBackgroundColor(com.ixvolia.ello.ui.AppUtils.darkenColor(contactColor));
        if (FeatureFlags.isEnabled()) {
            videoRelativeLayout.setBackgroundTintList(ColorStateList.valueOf(contactColor));
        }
        if (videoRelativeLayout.getVisibility() == 0) {
            videoRelativeLayout.setVisibility(8);
        } else {
            videoRelativeLayout.setVisibility(0);
        }
    }

    /**
     * Empties the composer and drops any attachment. Both text boxes are cleared first, so the
     * caption merge in hideAttachmentView finds nothing to move back; draftText is cleared last so
     * sendGroupMms cannot fall back to it.
     */
    void resetComposer() {
        if (this.typeMessage != null) {
            this.typeMessage.setText("");
        }
        if (this.textMessageAttachment != null) {
            this.textMessageAttachment.setText("");
        }
        this.hasAttachment = false;
        this.hideAttachmentView();
        this.removeAttachment();
        this.draftText = null;
    }

    /**
     * Returns the composer to text-only mode: hides the thumbnail area, moves any caption text
     * back into the main box, shows and focuses the main box, and puts the cursor at the end.
     * removeAttachment, resetComposer, CompressTask and the lifecycle methods all go through here.
     */
    private void hideAttachmentView() {
        if (this.thumbnailContainer != null) {
            this.thumbnailContainer.setVisibility(8);
        }
        if (this.textMessageAttachment != null) {
            if (this.textMessageAttachment.getText() != null && !this.textMessageAttachment.getText().toString().isEmpty()) {
                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "textMessageAttachment.getText().toString() : " + this.textMessageAttachment.getText().toString());
                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "typeMessage.getText().toString() : " + this.typeMessage.getText().toString());
                String combinedMessage = this.textMessageAttachment.getText().toString();
                // The caption is appended after a newline only when the main box already has text.
                // Example: main "a" and caption "b" become "a\nb"; with an empty main box the
                // result is just "b".
                if (this.typeMessage.getText().length() > 0) {
                    this.typeMessage.append("\n");
                }
                this.typeMessage.append(combinedMessage);
                this.textMessageAttachment.setText("");
            }
            this.textMessageAttachment.setVisibility(8);
        }
        if (this.typeMessage != null) {
            this.focusedEditText = this.typeMessage;
            this.typeMessage.setVisibility(0);
            // The text is set again from its own value, and then the selection is moved to the
            // end; focus is requested only while the soft keyboard is marked visible.
            this.typeMessage.setText("" + this.typeMessage.getText());
            int endOfText = this.typeMessage.length();
            Editable editable = this.typeMessage.getText();
            if (this.isSoftKbVisible) {
                focusView(this.typeMessage);
            }
            Selection.setSelection(editable, endOfText);
        }
        this.updateSendButton();
    }

    /**
     * Enables the two send buttons, the views held in cameraButton and audioButton, only when no
     * image is compressing and there is typed text or an attachment. It also refreshes the hint
     * and status text first. It is synchronized, but every caller shown runs on the main thread.
     */
    final synchronized void updateSendButton() {
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "updateGCDVSendButton()");
        this.setTransitionText();
        if (this.imageCompressing) {
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "Image compression in progress");
            this.cameraButton.setEnabled(false);
            this.audioButton.setEnabled(false);
        } else {
            // This first disable is always overwritten by one of the two branches below, so the
            // result depends only on isTextInTypeMessage and hasAttachment.
            this.cameraButton.setEnabled(false);
            if (!this.isTextInTypeMessage && !this.hasAttachment) {
                this.cameraButton.setEnabled(false);
                this.audioButton.setEnabled(false);
            } else {
                this.cameraButton.setEnabled(true);
                this.audioButton.setEnabled(true);
            }
        }
    }

    /**
     * Picks the hint of the main text box and the status text from the group-messaging setting,
     * the attachment flag and the call and registration state. onResume and updateSendButton both
     * call it, so it runs on every composer change.
     */
    void setTransitionText() {
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "setTransitionText()");
        boolean isGroupMessaging = Engine.initMediaStack().getConfigurationService().getBoolean(ConfigKeys.GROUP_MESSAGING, true);
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "isGroupMessaging : " + isGroupMessaging + " hasAttachment : " + this.hasAttachment);
        // Example: group messaging off and no attachment takes the text branch. With an attachment
        // it is entered only during an active session, and then uses the same pair as the outer
        // else. Group messaging on always goes to the else.
        if (!isGroupMessaging && (!this.hasAttachment || AvCallManager.isActiveSession2())) {
            if (this.hasAttachment) {
                this.typeMessage.setHint(2131559040);
                this.statusText.setText(2131558992);
            } else {
                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "setTextHintEllo() false");
                // The Wi-Fi hint is used only when both registration flags are set and IP calling
                // is disabled; otherwise the hint comes from ConversationUiProvider.
                if (com.selnevan.ello.ngn.cache.FeatureFlags.wifiRegistered && com.selnevan.ello.ngn.cache.FeatureFlags.registered
                        && !FeaturesUtil.isIPCallingEnabled()) {
                    DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "setTextHintEllo() set hint text_message_hint_wifi");
                    this.typeMessage.setHint(2131559038);
                } else {
                    DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "setTextHintEllo() set hint text_message_hint");
                    this.typeMessage.setHint(ConversationUiProvider.getInstance().getTextHint());
                }
                this.statusText.setText(2131558991);
            }
        } else {
            this.typeMessage.setHint(2131559040);
            this.statusText.setText(2131558992);
        }
    }

    /**
     * Asks BaseDraftHelperService, with command 3, to drop the draft stored for this group ID and
     * member list. The service runs asynchronously, so the draft may still exist when this
     * returns.
     */
    final void deleteDraftMessage() {
        Intent intent;
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "Enter deleteGCDVDraftMessage");
        DraftsMessageModel draftsDataModel = new DraftsMessageModel();
        draftsDataModel.setGroupId(this.groupId);
        draftsDataModel.setRecipients(this.groupNumbers);
        intent = new Intent(this, BaseDraftHelperService.class);
        intent.putExtra("command", 3);
        intent.putExtra("draftsDataModel", draftsDataModel);
        this.startService(intent);
    }

    /**
     * Receives the draft requested by onResume (command 2 there, result code 2 here); other codes
     * are ignored. Non-empty text goes into the main box; an attachment Uri is shown through
     * displayAttachment, with its type taken from the note field, not as a resend and with no type
     * string.
     */
    @Override
    public final void onResult(int requestcode, Bundle bundle) {
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "Enter onReceiveResult..");
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "resultCode : " + requestcode);
        switch (requestcode) {
            case 2: {
                ContactDetails details = (ContactDetails) bundle.getSerializable("ngnConversationDetail");
                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "Enter displayDraftMessage..");
                if (details != null) {
                    if (details.givenName != null && !details.givenName.isEmpty()) {
                        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "snippet: " + details.givenName);
                        this.typeMessage.setText(details.givenName);
                    }
                    if (details.photoUri != null) {
                        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "attachmentUri: " + details.photoUri);
                        this.displayAttachment(details.photoUri, AttachmentInfo.getAttachmentType(details.note), false, null);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Asks whether to remove the current attachment. The positive, negative and key listeners are
     * separate objects given this activity; the dialog is kept in deleteImageDialog so other code
     * can reach it.
     */
    protected final void deleteImage() {
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "Enter deleteImage");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(2131559033));
        builder.setMessage(this.getString(2131559034));
        builder.setPositiveButton(2131558979, new GroupDetailPositiveClickListener(this));
        builder.setNegativeButton(2131558980, new GroupDetailNegativeClickListener(this));
        builder.setOnKeyListener(new GroupDetailDialogKeyListener(this));
        this.deleteImageDialog = builder.create();
        this.deleteImageDialog.show();
    }

    /**
     * Drops the attachment and returns the composer to text mode through hideAttachmentView, which
     * moves any caption back into the main box. attachmentInfo and attachmentPath are cleared, and
     * the shared messageSent flag is set.
     */
    protected final void removeAttachment() {
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "Enter removeGCDVAttachment()");
        this.hasAttachment = false;
        this.hideAttachmentView();
        this.attachmentInfo = null;
        messageSent = true;
        this.attachmentPath = null;
    }

    /**
     * Routes picker and camera results by request code. Only RESULT_OK (-1) is handled; cancelled
     * results change nothing. Each attachment code calls displayAttachment with its type: 10 and
     * 12 image, 11 and 13 video, 14 and 16 audio, 17 contact. Request 1 sets a chat background and
     * 200 closes this screen or opens another group.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri fileUri;
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "Enter onActivityResult : requestCode : " + requestCode);
        if (resultCode == -1) {
            switch (requestCode) {
                case 1: {
                    // The picked image's file path is saved under BACKGROUND_IMAGE_PATH and
                    // applied to snackbarLayout; when no path can be resolved, only a log line is
                    // written.
                    this.draftSnapshot = this.getRealPathFromUri(data.getData());
                    if (this.draftSnapshot != null) {
                        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "selectedImagePath : " + this.draftSnapshot);
                        NgnSettings settings = Engine.initMediaStack().getConfigurationService();
                        settings.putString(ConfigKeys.BACKGROUND_IMAGE_PATH, this.draftSnapshot);
                        settings.commit();
                        try {
                            // On OutOfMemoryError it asks for garbage collection and decodes the
                            // file again, for at most three attempts in total.
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(this.draftSnapshot);
                            this.snackbarLayout.setBackgroundDrawable(bitmapDrawable);
                        } catch (OutOfMemoryError e) {
                            DebugLog.logError("SmartChat:GroupConversationDetailFragment", "OutOfMemoryError : " + e.toString());
                            System.gc();
                            try {
                                BitmapDrawable bitmapDrawable2 = new BitmapDrawable(this.draftSnapshot);
                                this.snackbarLayout.setBackgroundDrawable(bitmapDrawable2);
                            } catch (OutOfMemoryError ee) {
                                DebugLog.logError("SmartChat:GroupConversationDetailFragment", "OutOfMemoryError : " + e.toString());
                                System.gc();
                                BitmapDrawable bitmapDrawable2 = new BitmapDrawable(this.draftSnapshot);
                                this.snackbarLayout.setBackgroundDrawable(bitmapDrawable2);
                            }
                        }
                    } else {
                        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "selectedImagePath is null");
                    }
                    break;
                }
                case 10:
                    // When the camera returned a data Uri, that Uri is used. Otherwise it falls
                    // back to cameraPictureUri, which was restored in onCreate, and clears it so a
                    // later capture cannot reuse it.
                    if (data != null && (data == null || data.getData() != null)) {
                        fileUri = data.getData();
                        if (fileUri == null && data.getExtras() != null && (data.getExtras().get("data") instanceof Bitmap)) {
                            DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "imageUri = null, Create URI from Intent");
                            fileUri = this.createPhotoUri(data);
                        }
                    } else {
                        fileUri = this.cameraPictureUri;
                        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "REQUEST_CODE_TAKE_PICTURE uri with data null: " + fileUri);
                        this.cameraPictureUri = null;
                    }
                    DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "imageUri : " + fileUri);
                    this.displayAttachment(fileUri, 1, false, null);
                    break;

                case 11:
                // Both codes carry a video Uri in the intent data.
                case 13:
                    fileUri = data.getData();
                    DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "REQUEST_CODE_SHOOT_VIDEO||REQUEST_CODE_CHOOSE_VIDEO: videoUri : " + fileUri);
                    this.displayAttachment(fileUri, 2, false, null);
                    break;
                case 12:
                    fileUri = data.getData();
                    // With a multi-select picker the Uri may only be in ClipData. Only the first
                    // item is attached, and a short toast is shown when more than one was picked.
                    if (fileUri == null && data.getClipData() != null) {
                        ClipData clip = data.getClipData();
                        if (clip.getItemCount() > 1) {
                            DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "Show Toast");
                            Toast.makeText(this, this.getResources().getString(2131559143), Toast.LENGTH_SHORT).show();
                        }
                        fileUri = clip.getItemAt(0).getUri();
                    }
                    DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "REQUEST_CODE_CHOOSE_PHOTO; imageUri : " + fileUri);
                    this.displayAttachment(fileUri, 1, false, null);
                    break;
                case 14:
                    // REQUEST_CODE_SEND_SONG
                    Uri audioUri = data.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
                    DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "REQUEST_CODE_SEND_SONG: uri : " + audioUri);
                    // Choosing the system default ringtone attaches nothing; any other picked tone
                    // is attached as audio.
                    if (Settings.System.DEFAULT_RINGTONE_URI.equals(audioUri)) {
                        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "Settings.System.DEFAULT_RINGTONE_URI.equals(audioUri)");
                    } else {
                        this.displayAttachment(audioUri, 3, false, null);
                    }
                    break;
                case 16:
                    fileUri = data.getData();
                    DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "audioUri : " + fileUri);
                    this.displayAttachment(fileUri, 3, false, null);
                    break;
                case 17:
                    DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "REQUEST_CODE_SHARE_CONTACT");
                    DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "contact data : " + data.getData());
                    // The contact Uri comes straight from the intent data and is shown as type 4.
                    this.displayAttachment(data.getData(), 4, false, null);
                    break;
                case 200:
                    // type "finish" (case-insensitive) closes this screen. Otherwise a positive
                    // group_id opens that group; 0 or a negative value does nothing.
                    Bundle bundle = data.getExtras();
                    String activity = bundle.getString("type");
                    int group_id = bundle.getInt("group_id");
                    if (activity != null && activity.equalsIgnoreCase("finish")) {
                        this.finish();
                    } else {
                        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "groupId : " + group_id);
                        if (group_id > 0) {
                            ProviderUtil.openGroup(this, group_id);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Back first leaves delete-selection mode if it is on, restoring the action bar and status bar
     * to contactColor. Otherwise it closes the attachment panel if that is visible (0 is
     * View.VISIBLE). Only when neither applies does the activity go back.
     */
    @Override
    public void onBackPressed() {
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "onBackPressed");
        RelativeLayout videoRelativeLayout = (RelativeLayout) this.findViewById(R.id.video_layout);
        if (this.groupAdapter.checkBoxesVisible) {
            Iterator<ContactDetails> iterator = this.conversationDetails.iterator();
            while (iterator.hasNext()) {
                iterator.next().starred = false;
            }
            this.groupAdapter.selectAll = false;
            this.groupAdapter.clearSelection();
            this.enableInput();
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowCustomEnabled(false);
            this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(contactColor));
            com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, contactColor);
            this.groupAdapter.checkBoxesVisible = false;
            this.invalidateOptionsMenu();
            this.groupAdapter.notifyDataSetChanged();
        } else {
            if (videoRelativeLayout.getVisibility() == 0) {
                videoRelativeLayout.setVisibility(8);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Handles the attach button and the two send buttons by view ID. Both send paths set mmsFlag
     * first, so updateGroupConversationDetailList adds the sent MMS as a row. When this app is not
     * the default SMS app on KitKat or later, sending and attaching only show the snackbar.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "onClick(View " + view + ", id " + id + ")...");
        switch (id) {
            // Attach button. Attaching is blocked during an active call on Wi-Fi; otherwise the
            // picker panel is toggled and its two buttons get fresh listeners on each open.
            case 2131493293:
                DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "Share button clicked");
                if (AvCallManager.isActiveSession2() && com.selnevan.ello.ngn.cache.FeatureFlags.wifiRegistered) {
                    Toast.makeText(this, 2131559061, 0).show();
                    DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "MMS feature is not available during WiFi call.");
                } else if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp()) {
                    // pendingAction is cleared before the snackbar, so its action carries no
                    // earlier request.
                    this.pendingAction = null;
                    this.showSnackbarWithAction();
                } else {
                    this.toggleAttachmentLayout();
                    ImageButton cameraShoot = (ImageButton) this.findViewById(R.id.camera_video);
                    ImageButton choosePhoto = (ImageButton) this.findViewById(R.id.choose_photo);
                    cameraShoot.setOnClickListener(new GroupDetailCameraClickListener(this));
                    choosePhoto.setOnClickListener(new GroupDetailAttachClickListener(this));
                    break;
                }
                break;
            case 2131493301: {
                this.mmsFlag = true;
                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "group_send_message clicked");
                if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp()) {
                    this.showSnackbarWithAction();
                    break;
                }
                boolean isGroupMessaging = Engine.initMediaStack().getConfigurationService().getBoolean(ConfigKeys.GROUP_MESSAGING, true);
                // Composed length at or above ConversationDetailUtil.maxLevel blocks the send with
                // a short toast.
                if (this.messageLength >= ConversationDetailUtil.maxLevel) {
                    Toast.makeText(this, 2131559015, 0).show();
                    break;
                }
                // Sends directly on slot 0 when either holds: cellular service, text only and
                // group messaging off; or no cellular service or no Wi-Fi registration, with text
                // or an attachment. Example: service up, Wi-Fi registered, text only and group
                // messaging on matches neither clause and continues below.
                if (CellularStateMonitor.serviceAvailable && this.isTextInTypeMessage && !this.hasAttachment && !isGroupMessaging
                        || (!CellularStateMonitor.serviceAvailable || !com.selnevan.ello.ngn.cache.FeatureFlags.wifiRegistered) && (this.hasAttachment || this.isTextInTypeMessage)) {
                    DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "GCDV sendGroupMms");
                    scrollToLatest = true;
                    this.sendGroupMms(0);
                    break;
                }
                // Nothing to send, or neither cellular service nor Wi-Fi registration, gives a
                // short toast and stops.
                if (!CellularStateMonitor.serviceAvailable && !com.selnevan.ello.ngn.cache.FeatureFlags.wifiRegistered || !this.hasAttachment && !this.isTextInTypeMessage) {
                    Toast.makeText(this, this.getString(2131559021), Toast.LENGTH_SHORT).show();
                    break;
                }
                scrollToLatest = true;
                // Past the checks above, cellular service is up, Wi-Fi is registered and there is
                // content; an active call on Wi-Fi still blocks the send.
                if (AvCallManager.isActiveSession2() && com.selnevan.ello.ngn.cache.FeatureFlags.wifiRegistered) {
                    Toast.makeText(this, 2131559061, Toast.LENGTH_SHORT).show();
                    DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "MMS feature is not available during WiFi call.");
                    break;
                }
                // Without an MMS bearer the download timer and deregistration are started before
                // the delayed send message is queued.
                if (!MmsLibWrapper.getInstance().hasBearer()) {
                    RegistrationRulesUtil.startMmsDownloadTimerAndDeregister();
                }
                Message msg = this.sendHandler.obtainMessage(11);
                // The send itself happens when sendHandler receives what-code 11, 500 ms later,
                // not in this click.
                this.sendHandler.sendMessageDelayed(msg, 500L);
                break;
            }
            case 2131493302:
                // Second send button. It uses the same checks as the first, except that the
                // direct-send clause ignores group messaging, and it sends on slot 1.
                this.mmsFlag = true;
                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "group_send_message2 clicked");
                if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp()) {
                    this.showSnackbarWithAction();
                    break;
                }
                if (this.messageLength >= ConversationDetailUtil.maxLevel) {
                    Toast.makeText(this, 2131559015, 0).show();
                    break;
                }
                if (CellularStateMonitor.serviceAvailable && this.isTextInTypeMessage && !this.hasAttachment
                        || (!CellularStateMonitor.serviceAvailable || !com.selnevan.ello.ngn.cache.FeatureFlags.wifiRegistered) && (this.hasAttachment || this.isTextInTypeMessage)) {
                    DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "GCDV sendGroupMms from sim1");
                    scrollToLatest = true;
                    // sendGroupMms itself refuses slot 1 when group messaging is on or there is an
                    // attachment, keeping the composer.
                    this.sendGroupMms(1);
                    break;
                }
                if (!CellularStateMonitor.serviceAvailable && !com.selnevan.ello.ngn.cache.FeatureFlags.wifiRegistered || !this.hasAttachment && !this.isTextInTypeMessage) {
                    Toast.makeText(this, this.getString(2131559021), Toast.LENGTH_SHORT).show();
                    break;
                }
                // Every case not sent directly above ends with the same refusal message that
                // sendGroupMms shows for slot 1.
                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "MMS not processed on SIM 2");
                Toast.makeText(this, this.getString(2131559214), Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "onConfigurationChanged()");
    }

    /**
     * Builds the screen for the thread named in the intent extras. If the engine has not started,
     * or the thread does not exist, it shows a toast and finishes before registering receivers or
     * binding views. A null member list also finishes it. finish() from onCreate makes the
     * platform go straight to onDestroy, which is why onDestroy checks receiversRegistered and the
     * nullable fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle;
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "onCreate()");
        super.onCreate(savedInstanceState);
        com.ixvolia.ello.ui.AppUtils.getMaterialColors();
        // The theme is set before setContentView, so the inflated layout uses it.
        this.setTheme(2131624352);
        this.colors = com.ixvolia.ello.ui.AppUtils.getMaterialColors();
        // Restoring the saved camera Uri lets request code 10 in onActivityResult still find the
        // photo after the activity was recreated.
        this.restoreCameraPictureUri(savedInstanceState);
        if (!Engine.initMediaStack().isStarted()) {
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "onCreate() called while Engine has not started.");
            Toast.makeText(this, 2131559560, 0).show();
            this.finish();
        } else {
            UiHelper.startSystemExitTimer();
            this.activityDestroyed = false;
            bundle = this.getIntent().getExtras();
            // The class loader must be set before the member list is read, or the NgnPhoneNumber
            // parcelables cannot be unmarshalled.
            bundle.setClassLoader(NgnPhoneNumber.class.getClassLoader());

            ArrayList<NgnPhoneNumber> groupMembers = new ArrayList<NgnPhoneNumber>();
            // The ArrayList created just above is replaced here; the extra may be missing, leaving
            // null, which is handled further down.
            groupMembers = bundle.getParcelableArrayList("member_list");
            // threadId is the static field shared through ConversationActivity; DeleteMessagesTask
            // and onStop read it from there.
            threadId = bundle.getInt("thread_id");
            this.groupId = bundle.getInt("group_id");

            this.lastQuery = this.getIntent().getStringExtra("highlight_str");
            this.rowId = this.getIntent().getLongExtra("scroll_to_row_id", 0L);
            DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "mThreadId : " + threadId);
            boolean isThreadDoesNotExists = !Engine.initMediaStack().getHistoryService().threadExists(threadId);
            DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "isThreadDoesNotExists: " + isThreadDoesNotExists);
            // finish() does not return, so the next check keeps the rest of onCreate from running
            // for a missing thread.
            if (isThreadDoesNotExists != false) {
                Toast.makeText(this, this.getString(2131559037), Toast.LENGTH_LONG).show();
                this.finish();
            }

            if (!isThreadDoesNotExists) {
                DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "registerGCDVForEvents()");
                IntentFilter eventFilter = new IntentFilter();
                eventFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
                eventFilter.addAction("ACTION_IP_DISCONNECT_EVENT");
                eventFilter.addAction("CELLULAR_SERVICE_STATUS");
                eventFilter.addAction("DATA_CONNECTION_STATUS");
                eventFilter.addAction("com.selnevan.ello.INTENT_RECEIVED_IS_COMPOSING");
                eventFilter.addAction("com.selnevan.ello.INTENT_VOICE_CHAT_TERMINATED");
                eventFilter.addAction("SmartChat:PhoneStateListener.network_service_state");
                eventFilter.addAction("android.intent.action.DATE_CHANGED");
                eventFilter.addAction("android.intent.action.TIME_SET");
                this.registerReceiver(this.generalEventReceiver, eventFilter);
                DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "registerGCDVForSipEvents()");
                IntentFilter sipFilter = new IntentFilter();
                sipFilter.addAction("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
                sipFilter.addAction("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED");
                sipFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
                this.registerReceiver(this.sipEventReceiver, sipFilter);
                IntentFilter mmsFilter = new IntentFilter();
                mmsFilter.addAction("com.ixvolia.mmslib.MMS_SEND_PROGRESS");
                mmsFilter.addAction("com.ixvolia.mmslib.MMS_SAVED");
                mmsFilter.addAction("com.ixvolia.mmslib.MMS_SENT");
                mmsFilter.addAction("com.ixvolia.mmslib.MMS_ERROR");
                mmsFilter.addAction("com.ixvolia.mmslib.MMS_RECEIVED");
                mmsFilter.addAction("com.ixvolia.mmslib.MMS_DOWNLOADED");
                mmsFilter.addAction("com.ixvolia.mmslib.MMS_DOWNLOAD_PROGRESS");
                this.registerReceiver(this.mmsEventReceiver, mmsFilter);
                DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "registerGCDVMessageUpdateReceiver()");
                IntentFilter messageUpdateFilter = new IntentFilter();
                messageUpdateFilter.addAction(MessagingActions.ACTION_MESSAGE_UPDATED);
                this.registerReceiver(this.messageUpdateReceiver2, messageUpdateFilter);
                // Lets onDestroy know that all four receivers were registered and must be
                // unregistered.
                this.receiversRegistered = true;
                // This thread is kept only so that onDestroy can quit it. No work is posted to it.
                this.idleThread = new HandlerThread("SmartChat:GroupConversationDetailFragment", 10);
                this.idleThread.start();
                this.progressDialog = DialogFactory.progressDialog(this, this.getResources().getString(2131559006));
                // refreshHandler runs on this background looper, so what-code 10, sent from
                // onStart, onNewIntent and onMessagesDeleted, is handled off the main thread.
                HandlerThread thread = new HandlerThread("MarkAsReadThread", 10);
                thread.start();
                Looper looper = thread.getLooper();
                this.refreshHandler = new ConversationActivity.MessageReadHandler(looper);
                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "picking mmtel layout : width greater than 480");
                this.setContentView(2130968673);
                if (this.getSupportActionBar() == null) {
                    DebugLog.logWarn("SmartChat:GroupConversationDetailFragment", "null == getSupportActionBar");
                } else {
                    this.rootLayout = (LinearLayout) this.findViewById(R.id.root_layout);
                    this.snackbarParent = (CoordinatorLayout) this.findViewById(R.id.coordinator_view);
                    if (FeatureFlags.isEnabled()) {
                        // The root background is tinted the same color either way: a tint list
                        // when the flag is on, otherwise a tinted drawable.
                        this.rootLayout.setBackgroundTintList(ColorStateList.valueOf(NgnAppInfo.getContext().getResources().getColor(2131296456)));
                    } else {
                        com.ixvolia.ello.ui.AppUtils.setAndTintViewBackground(this.rootLayout, this.rootLayout.getBackground(), NgnAppInfo.getContext().getResources().getColor(2131296456));
                    }
                    this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    // The bar starts in a fixed color; updateActionBar below replaces it with the
                    // group color.
                    this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(2131296507)));
                    com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, this.getResources().getColor(2131296507));

                    this.snackbarLayout = (RelativeLayout) this.findViewById(R.id.snackbar_layout);

                    this.draftText = null;

                    this.typeMessage = (EditTextBackEvent) this.findViewById(R.id.type_message);
                    DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "com.selnevan.ello.ngn.cache.FeatureFlags.registered : typeMessage : " + this.typeMessage);
                    this.statusText = (TextView) this.findViewById(R.id.transition_text);
                    this.messageCountView = (TextView) this.findViewById(R.id.transition_counter_text);
                    // Without members in the intent, they are looked up from the thread; a null
                    // result from either source ends the screen.
                    if (groupMembers == null) {
                        this.groupNumbers = ThreadResolver.getMembers(threadId);
                    } else {
                        this.groupNumbers = groupMembers;
                    }

                    if (this.groupNumbers == null) {
                        Toast.makeText(this, 2131559055, Toast.LENGTH_SHORT).show();
                        DebugLog.logWarn("SmartChat:GroupConversationDetailFragment", "Invalid Member List");
                        this.finish();
                    } else {
                        // Requires at least one member, since updateActionBar calls next() on the
                        // list.
                        this.updateActionBar(this.groupNumbers);

                        this.attachButton = (ImageButton) this.findViewById(R.id.attach_button);
                        this.attachButton.setOnClickListener(this);
                        this.attachButton.setVisibility(View.VISIBLE);
                        // The views held in cameraButton and audioButton are the two send buttons,
                        // send_button and send_button2; onClick tells them apart by view ID.
                        this.cameraButton = (ImageButton) this.findViewById(R.id.send_button);
                        this.cameraButton.setOnClickListener(this);
                        this.audioButton = (ImageButton) this.findViewById(R.id.send_button2);
                        this.audioButton.setOnClickListener(this);
                        this.thumbnailContainer = (FrameLayout) this.findViewById(R.id.image_thumbnail_container_gcdv);
                        this.cameraButton.setOnLongClickListener(new HideKeyboardOnLongClick(this));
                        this.audioButton.setOnLongClickListener(new HideKeyboardOnLongClickAlt(this));

                        // Long press on the main box, and so the system text menu, is turned off
                        // when this app is not the default SMS app on KitKat or later.
                        if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp()) {
                            this.typeMessage.setLongClickable(false);
                        } else {
                            this.typeMessage.setLongClickable(true);
                        }
                        this.focusedEditText = this.typeMessage;
                        // Both text boxes start with the tag Boolean false; the listeners attached
                        // to them read it.
                        this.typeMessage.setTag(Boolean.valueOf(false));
                        this.typeMessage.setOnClickListener(new TypeMessageClickListener(this));
                        this.typeMessage.setOnTouchListener(new GroupTypeMessageTouchListener(this));
                        this.typeMessage.setOnEditTextImeBackListener(new GroupTypeMessageImeBackListener(this));
                        this.typeMessage.addTextChangedListener(new ComposingTextWatcher(this));
                        this.typeMessage.setOnTextSelectionChangeListener(new TextSelectionChangeListener(this));

                        this.attachmentImage = (ImageView) this.findViewById(R.id.attachment_image);
                        this.attachmentImage.setOnClickListener(this);

                        this.attachmentImage.setOnLongClickListener(new GroupAttachmentLongClickListener(this));
                        this.textMessageAttachment = (EditTextBackEvent) this.findViewById(R.id.type_message_attachment);
                        this.textMessageAttachment.setTag(Boolean.valueOf(false));
                        DeleteKeyListener deleteKeyListener = new DeleteKeyListener(this);
                        this.textMessageAttachment.setOnKeyListener(deleteKeyListener);
                        this.textMessageAttachment.addTextChangedListener(new GroupMessageTextWatcher(this));
                        this.textMessageAttachment.setOnTouchListener(new GroupAttachmentTouchListener(this));
                        this.textMessageAttachment.setOnEditTextImeBackListener(new GroupDetailImeBackListener(this));
                        this.textMessageAttachment.setOnTextSelectionChangeListener(new GroupDetailSelectionListener(this));

                        this.thumbnailView = (ImageView) this.findViewById(R.id.image_thumbnail_gcdv);
                        GroupDetailItemActionListener actionListener = new GroupDetailItemActionListener(this);
                        this.listView = (ListView) this.findViewById(2131493303);

                        // This activity is passed to the adapter twice, as its context and again
                        // as the last argument; groupId scopes it to this group and lastQuery is
                        // the highlight string from the intent.
                        this.groupAdapter = new GroupConversationDetailAdapter(this, this.groupId, actionListener, this.getSupportFragmentManager(), this.lastQuery, this);

                        // The adapter must exist before this call, because the refresh fills it.
                        // The composer is then forced into text-only mode, with buttons matching
                        // an empty box.
                        this.initConversationList();
                        this.hasAttachment = false;
                        this.hideAttachmentView();
                        this.updateSendButton();

                        RelativeLayout simInfoLayout = (RelativeLayout) this.findViewById(R.id.sim_info_layout);
                        RelativeLayout simInfo0 = (RelativeLayout) this.findViewById(R.id.sim_info0);
                        RelativeLayout simInfo1 = (RelativeLayout) this.findViewById(R.id.sim_info1);
                        AppCompatTextView simImage1 = (AppCompatTextView) this.findViewById(R.id.sim_image1);
                        AppCompatTextView simImage2 = (AppCompatTextView) this.findViewById(R.id.sim_image2);
                        // On dual-SIM devices each SIM row is shown only when getSimState returns
                        // 5, TelephonyManager.SIM_STATE_READY.
                        if (AppUtils.isDualSim()) {
                            if (TelephonyInfo.getInstance(this).getSimState(0) == 5) {
                                simInfo0.setVisibility(View.VISIBLE);
                                simImage1.setVisibility(View.VISIBLE);
                                simImage1.setSupportBackgroundTintList(ColorStateList.valueOf(NgnAppInfo.getContext().getResources().getColor(2131296505)));
                            } else {
                                simInfo0.setVisibility(View.GONE);
                                simImage1.setVisibility(View.GONE);
                            }

                            if (TelephonyInfo.getInstance(this).getSimState(1) == 5) {
                                simInfo1.setVisibility(View.VISIBLE);
                                simImage2.setVisibility(View.VISIBLE);
                                simImage2.setSupportBackgroundTintList(ColorStateList.valueOf(NgnAppInfo.getContext().getResources().getColor(2131296506)));
                            } else {
                                simInfo1.setVisibility(View.GONE);
                                simImage2.setVisibility(View.GONE);
                            }
                            // The panel gets the larger minimum height only when both SIMs are
                            // ready, the smaller one otherwise.
                            if (TelephonyInfo.getInstance(this).getSimState(0) == 5 && TelephonyInfo.getInstance(this).getSimState(1) == 5) {
                                simInfoLayout.setMinimumHeight((int) this.getResources().getDimension(2131362099));
                            } else {
                                simInfoLayout.setMinimumHeight((int) this.getResources().getDimension(2131362098));
                            }
                        } else {
                            // On single-SIM devices the second row and both SIM badges are hidden
                            // and the panel height is fixed to the smaller value.
                            simInfo1.setVisibility(View.GONE);
                            simInfoLayout.getLayoutParams().height = (int) this.getResources().getDimension(2131362098);
                            simImage1.setVisibility(View.GONE);
                            simImage2.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false while selection checkboxes are visible keeps the menu hidden, even
        // though it was inflated.
        this.getMenuInflater().inflate(2131820550, menu);
        return this.groupAdapter.checkBoxesVisible ? false : super.onCreateOptionsMenu(menu);
    }

    /**
     * Releases what onCreate set up, but only if the engine is still running. Any text in the two
     * boxes is kept in draftText, the receivers are unregistered once, and the progress dialog,
     * mark-as-read task and idle thread are stopped.
     */
    @Override
    protected void onDestroy() {
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "onDestroy()");
        super.onDestroy();
        if (!Engine.initMediaStack().isStarted()) {
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "onStart() called while Engine has not started.");
        } else {
            this.activityDestroyed = true;
            if (this.typeMessage != null && this.typeMessage.getText() != null && this.textMessageAttachment != null && this.textMessageAttachment.getText() != null && !(this.typeMessage.getText().toString() + this.textMessageAttachment.getText().toString()).isEmpty()) {
                // The two boxes are joined with no separator, e.g. "hi" and "there" give
                // "hithere".
                this.draftText = this.typeMessage.getText().toString() + this.textMessageAttachment.getText().toString();
            }
            if (this.receiversRegistered) {
                this.unregisterReceiver(this.sipEventReceiver);
                this.unregisterReceiver(this.generalEventReceiver);
                this.unregisterReceiver(this.messageUpdateReceiver2);
                this.unregisterReceiver(this.mmsEventReceiver);
                this.receiversRegistered = false;
            }
            // -1 marks that no group is active for pendingSendCode; onResume sets it back to the
            // group ID.
            this.pendingSendCode = -1;
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "cancelling timertask and timerincall");
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
            if (this.markReadTask != null) {
                // cancel(true) may interrupt the task's thread if it is already running.
                this.markReadTask.cancel(true);
            }
            if (this.idleThread != null) {
                this.idleThread.quit();
                this.idleThread = null;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 82 is KEYCODE_MENU and is only logged. 4 is KEYCODE_BACK, which also marks the soft
        // keyboard as hidden; every key still goes to the default handling.
        if (keyCode == 82) {
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "Enter onKeyDown: KEYCODE_MENU");
        } else if (keyCode == 4) {
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "onKeyDown: KEYCODE_BACK");
            this.isSoftKbVisible = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reuses this screen for another intent, possibly another group. It reloads the IDs and
     * members, clears the composer when the group differs from the one last seen in onResume,
     * rebuilds the list, and leaves any selection mode.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "Enter onNewIntent");
        if (!Engine.initMediaStack().isStarted()) {
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "onCreate() called while Engine has not started.");
            this.finish();
        } else {
            Bundle bundle = intent.getExtras();
            bundle.setClassLoader(NgnPhoneNumber.class.getClassLoader());
            String type = bundle.getString("type");
            this.lastQuery = intent.getStringExtra("highlight_str");
            this.rowId = intent.getLongExtra("scroll_to_row_id", 0L);
            this.groupId = bundle.getInt("group_id");
            // threadId keeps its current value when the new intent has no thread_id extra.
            threadId = bundle.getInt("thread_id", threadId);
            ArrayList<NgnPhoneNumber> groupMembers = bundle.getParcelableArrayList("member_list");
            if (groupMembers == null) {
                groupMembers = ThreadResolver.getMembers(threadId);
            }
            // The old member list is kept when neither the intent nor ThreadResolver supplies one.
            if (groupMembers != null) {
                this.groupNumbers = groupMembers;
            }

            DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "type : " + type + " groupId :" + this.groupId + " search str = " + this.lastQuery + " rowId = " + this.rowId);

            // onStop sets pendingSendId to 0, so after the screen was stopped any group ID other
            // than 0 differs and the composer is cleared. Example: resumed for group 7, not
            // stopped, new intent for 7: the text is kept.
            if (this.pendingSendId != this.groupId) {
                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "group ID is different clear composer");
                this.clearMessageComposer();
                this.resetComposer();
            }
            this.pendingSendId = this.groupId;
            this.updateActionBar(this.groupNumbers);

            DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "com.selnevan.ello.ngn.cache.FeatureFlags.registered : " + com.selnevan.ello.ngn.cache.FeatureFlags.registered);
            this.typeMessage = (EditTextBackEvent) this.findViewById(R.id.type_message);
            this.initConversationList();

            this.hasAttachment = false;

            this.hideAttachmentView();
            this.updateSendButton();
            this.draftText = null;

            // Asks the background looper to run what-code 10 again for the reloaded thread.
            this.refreshHandler.sendEmptyMessage(10);

            // A delete confirmation left over from the previous group is dismissed and forgotten.
            if (this.groupDialog != null) {
                this.groupDialog.dismiss();
                this.groupDialog = null;
            }

            this.enableInput();
            Iterator<ContactDetails> iterator = this.conversationDetails.iterator();
            while (iterator.hasNext()) {
                iterator.next().starred = false;
            }
            this.groupAdapter.selectAll = false;
            this.groupAdapter.clearSelection();
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowCustomEnabled(false);
            this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(contactColor));
            com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, contactColor);
            this.groupAdapter.checkBoxesVisible = false;
            this.invalidateOptionsMenu();
        }
    }

    /**
     * Home closes the screen, settings opens through ConversationListUtil, delete toggles
     * selection mode, and recipient list opens RecipientFragment with the group ID and members.
     * Unknown items go to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemIsConsumed = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "home");
                this.finish();
                itemIsConsumed = true;
                break;
            }
            case R.id.menu_settings: {
                DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "Settings");
                ConversationListUtil.launchActivity2(this, 6, 0);
                itemIsConsumed = true;
                break;
            }
            case R.id.action_deletemessages: {
                DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "action_deletemessage");
                if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp()) {
                    this.showSnackbarWithAction();
                } else {
                    // A second press on delete leaves selection mode, the same way as Back.
                    if (this.groupAdapter.checkBoxesVisible) {
                        this.enableInput();
                        Iterator<ContactDetails> iterator = this.conversationDetails.iterator();
                        while (iterator.hasNext()) {
                            iterator.next().starred = false;
                        }
                        this.groupAdapter.selectAll = false;
                        this.groupAdapter.clearSelection();
                        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        this.getSupportActionBar().setDisplayShowCustomEnabled(false);
                        this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(contactColor));
                        com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, contactColor);
                        this.groupAdapter.checkBoxesVisible = false;
                        this.invalidateOptionsMenu();
                    } else {
                        // Entering selection mode disables the composer and both send buttons,
                        // then replaces the bar with a custom view holding select-all, a counter
                        // and a delete icon.
                        if (this.typeMessage != null) {
                            this.typeMessage.setEnabled(false);
                        }
                        if (this.attachButton != null) {
                            this.attachButton.setEnabled(false);
                        }
                        this.cameraButton.setEnabled(false);
                        this.audioButton.setEnabled(false);

                        this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        this.footerView = LayoutInflater.from(this).inflate(2130968641, null);
                        this.selectAllCheckBox = (AppCompatCheckBox) this.footerView.findViewById(R.id.select_all_checkbox);
                        this.sendImage = (ImageView) this.footerView.findViewById(R.id.go_delete);
                        this.counterText = (TextView) this.footerView.findViewById(R.id.select_all_text);
                        this.getSupportActionBar().setCustomView(this.footerView);
                        this.getSupportActionBar().setDisplayShowCustomEnabled(true);
                        // Zero content insets let the custom view span the whole toolbar; the
                        // parent is null-checked because it may not be a Toolbar yet.
                        Toolbar parent = (Toolbar) this.footerView.getParent();
                        if (parent != null) {
                            parent.setContentInsetsAbsolute(0, 0);
                        }
                        this.groupAdapter.checkBoxesVisible = true;
                        this.invalidateOptionsMenu();
                        // The adapter keeps the select-all checkbox and counter so it can update
                        // them as items are ticked.
                        this.groupAdapter.setSelectAllViews(this.selectAllCheckBox, this.counterText);
                        selectAllCheckBox.setOnClickListener(new GroupDetailSelectAllClickListener(this));
                        sendImage.setOnClickListener(new GroupDetailDeleteClickListener(this));
                    }
                    this.groupAdapter.notifyDataSetChanged();
                }
                itemIsConsumed = true;
                break;
            }
            case R.id.action_view_recipient_list: {
                DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "action_view_recipient_list");
                DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "VIEW_GROUP_PROFILE/RECIPIENT_LIST");
                DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "showRecipientActivity()");
                Intent intent = new Intent(this, RecipientFragment.class);
                intent.putExtra("group_id", this.groupId);
                // The member list is passed as a Parcelable list extra.
                intent.putExtra("member_list", this.groupNumbers);
                this.startActivity(intent);
                itemIsConsumed = true;
                break;
            }
            default: {
                itemIsConsumed = super.onOptionsItemSelected(item);
                break;
            }
        }
        return itemIsConsumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here on, incoming messages for this screen are no longer suppressed by the visible
        // flag.
        visible = false;
        if (this.listView != null) {
            // The first visible row is saved here and restored at the end of onResume.
            this.savedScrollIndex = this.listView.getFirstVisiblePosition();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 125 is the camera-permission request. When the permission is now granted,
            // handleAttachmentChoice(0) runs and the panel is toggled; a denial does nothing.
            case 125:
                DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "onRequestPermissionsResult");
                if (AppUtils.hasCameraPermission()) {
                    DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "Requested camera permission granted");
                    this.handleAttachmentChoice(0);
                    this.toggleAttachmentLayout();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Requests the stored draft, refreshes the action bar and the attach button, marks the screen
     * visible and positions the list. The draft request uses command 2 with a result receiver; the
     * answer comes back in onResult on a handler created here on the main thread.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "onResume()");
        this.setTransitionText();
        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "Enter getDraftMessage..");
        this.groupReceiver = new DraftMessageResultReceiver(new Handler());
        this.groupReceiver.setListener(this);
        DraftsMessageModel draftsDataModel = new DraftsMessageModel();
        draftsDataModel.setGroupId(this.groupId);
        draftsDataModel.setRecipients(this.groupNumbers);
        Intent intent = new Intent(this, BaseDraftHelperService.class);
        intent.putExtra("command", 2);
        intent.putExtra("receiver", this.groupReceiver);
        intent.putExtra("draftsDataModel", draftsDataModel);
        this.startService(intent);

        // Selection mode is always left when this app is not the default SMS app, since deleting
        // would not be possible.
        if (!AppUtils.isDefaultSmsApp()) {
            resetSelectionMode();
        }

        this.updateActionBar(this.groupNumbers);

        // The attach button is shown only when attachments are enabled.
        boolean isAttachmentEnabled = this.isAttachmentEnabled();
        if (this.attachButton != null && isAttachmentEnabled) {
            this.attachButton.setVisibility(View.VISIBLE);
        } else {
            this.attachButton.setVisibility(View.GONE);
        }
        visible = true;
        if (!Engine.initMediaStack().isStarted()) {
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "onResume() called while Engine has not started.");
        } else {
            this.pendingSendId = this.groupId;
            // Both are set to the current group; onNewIntent compares pendingSendId against the
            // next group ID.
            this.pendingSendCode = this.groupId;
            // On the first resume with a non-empty list (pendingRetries 0) the list jumps to
            // pendingScrollIndex, or to the last row when that index is negative; pendingRetries
            // then becomes 1 so this runs only once.
            if (this.pendingRetries == 0 && this.groupAdapter != null && this.groupAdapter.getCount() != 0) {
                if (this.pendingScrollIndex >= 0) {
                    this.scrollToPosition(this.pendingScrollIndex);
                    DebugLog.logVerbose("SmartChat:GroupConversationDetailFragment", "xxx2 setting scroll to " + this.pendingScrollIndex + " adapterCount = " + this.groupAdapter.getCount());
                } else {
                    int adapterCount = this.groupAdapter.getCount() - 1;
                    DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "onResume() ::timesEntered == 0:size: " + adapterCount);
                    if (this.listView != null) {
                        this.listView.setSelection(adapterCount);
                    }
                }
                this.pendingRetries = 1;
            }
            if (this.groupAdapter != null && this.groupAdapter.getCount() != 0 && this.listView != null) {
                // This runs on every resume with a non-empty list and after the jump above, so the
                // position saved in onPause is the one applied last.
                this.listView.setSelection(this.savedScrollIndex);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "onStart()");
        if (!Engine.initMediaStack().isStarted()) {
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "onStart() called while Engine has not started.");
        } else {
            // refreshHandler is created only when onCreate gets past its checks, hence the null
            // check.
            if (this.refreshHandler != null) {
                this.refreshHandler.sendEmptyMessage(10);
            }
            DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "groupId :" + this.pendingSendId);
        }
    }

    /**
     * Detaches the draft listener and saves the composer as this group's draft. The save happens
     * only while the engine runs, the list has rows, the thread still exists and the group has
     * members. The old draft is deleted first with command 3, then the new one is written with
     * command 1.
     */
    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "onStop()");
        if (!Engine.initMediaStack().isStarted()) {
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "onStart() called while Engine has not started.");
        } else {
            // 0 marks that no group is on screen; onNewIntent then clears the composer for any
            // non-zero group.
            this.pendingSendId = 0;
            if (this.groupReceiver != null) {
                // A draft result that arrives after this point is no longer delivered to this
                // activity.
                this.groupReceiver.setListener(null);
            }
            if (this.groupAdapter.getCount() > 0) {
                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "Enter saveDraftsMessage..");
                boolean isThreadDoesNotExists = !Engine.initMediaStack().getHistoryService().threadExists(threadId);
                if (isThreadDoesNotExists) {
                    DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "Thread does not exists. Do not save any draft message");
                } else if (this.groupNumbers != null && this.groupNumbers.size() > 0) {
                    DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "groupId: " + this.groupId);
                    DraftsMessageModel draftsDataModel = new DraftsMessageModel();
                    draftsDataModel.setGroupId(this.groupId);
                    draftsDataModel.setRecipients(this.groupNumbers);
                    String message;
                    // The saved text is trimmed and comes from the caption box when there is an
                    // attachment, otherwise from the main box.
                    if (!this.hasAttachment) {
                        message = this.typeMessage.getText().toString().trim();
                    } else {
                        message = this.textMessageAttachment.getText().toString().trim();
                    }
                    DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "message: " + message);
                    draftsDataModel.setMessage(message);

                    // Only currentAttachment is saved with the draft; sendGroupMms clears it, so a
                    // sent attachment is not saved.
                    if (this.currentAttachment != null) {
                        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "attachmentUri: " + this.currentAttachment.getUri() + " attachment contentType: " + this.currentAttachment.getContentType());
                        draftsDataModel.setAttachmentUri(this.currentAttachment.getUri());
                        draftsDataModel.setAttachmentType(this.currentAttachment.getContentType());
                    }

                    this.deleteDraftMessage();

                    Intent intent = new Intent(this, BaseDraftHelperService.class);
                    intent.putExtra("command", 1);
                    intent.putExtra("draftsDataModel", draftsDataModel);
                    this.startService(intent);

                } else {
                    DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "no group members found!");
                }
            } else {
                DebugLog.logWarn("SmartChat:GroupConversationDetailFragment", "No Group Conversations exists for the thread. So don't store draft message");
            }
        }
    }

    /**
     * Re-enables list item clicks on every focus change. When focus returns while the soft
     * keyboard was marked visible, it posts SoftKeyboardRunnable to the focused text box after 200
     * ms, on KitKat or later and only as the default SMS app.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "Enter onWindowFocusChanged, hasFocus: " + hasFocus + " isSoftKBVisible:" + this.isSoftKbVisible);
        ConversationListUtil.enableItemClick();
        if (!hasFocus || !this.isSoftKbVisible) {
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "Return onWindowFocusChanged, hasFocus false");
        } else {
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "onWindowFocusChanged");
            if (AppUtils.isKitKatOrLater() && AppUtils.isDefaultSmsApp()) {
                this.focusedEditText.postDelayed(new SoftKeyboardRunnable(this), 200L);
            }
        }
    }

    /**
     * Carries the image Uri, the resend flag and the type string from displayAttachment to
     * ThumbnailTask.doInBackground.
     */
    private final class AttachmentRequest {
        Uri uri;
        boolean isMmsResend;
        String attachTypeString;

        public AttachmentRequest(String attachTypeString, boolean isMmsResend, Uri uri) {
            this.uri = uri;
            this.isMmsResend = isMmsResend;
            this.attachTypeString = attachTypeString;
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "DisplayAttachmentInfo: mAttachmentUri=" + this.uri + " mIsMMSResend=" + this.isMmsResend + " mAttachTypeString= " + this.attachTypeString);
        }
    }

    /**
     * Builds an image attachment model in the background, then shows it in the composer. When the
     * image is larger than MMS_MAX_ATTACHMENT_SIZE, it starts CompressTask to write a smaller
     * copy. imageCompressing is set in onPreExecute and cleared here only for small or invalid
     * images; for oversized ones CompressTask clears it.
     */
    final class ThumbnailTask extends AsyncTask {
        final GroupConversationDetailFragment fragment = GroupConversationDetailFragment.this;
        Uri attachmentUri = null;

        private ThumbnailTask() {
            super();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            AttachmentRequest[] arr = (AttachmentRequest[]) params;
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "CreateImageThumbnail: doInBackground()");
            // Only the first request is used; displayAttachment always passes exactly one.
            this.attachmentUri = ((AttachmentRequest) arr[0]).uri;
            ImageAttachmentModel image;
            if (((AttachmentRequest) arr[0]).attachTypeString != null) {
                if (((AttachmentRequest) arr[0]).isMmsResend) {
                    DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "Resend the MMS message");
                    // For a resend, the model is built from the Uri's last path segment, e.g. "42"
                    // for a Uri ending in "/part/42", plus the type string. A fresh pick with a
                    // type string uses the whole Uri; without one, only the Uri.
                    image = new ImageAttachmentModel(GroupConversationDetailFragment.this, ((AttachmentRequest) arr[0]).uri.getLastPathSegment(), ((AttachmentRequest) arr[0]).attachTypeString);
                } else {
                    image = new ImageAttachmentModel(GroupConversationDetailFragment.this, ((AttachmentRequest) arr[0]).uri, ((AttachmentRequest) arr[0]).attachTypeString);
                }
            } else {
                image = new ImageAttachmentModel(GroupConversationDetailFragment.this, ((AttachmentRequest) arr[0]).uri);
            }
            return image;
        }

        @Override
        protected final void onPostExecute(Object res) {
            ImageAttachmentModel image = (ImageAttachmentModel) res;
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "CreateImageThumbnail: onPostExecute() ");
            // what-code 10 answers the what-code 9 sent in onPreExecute; both go to the inherited
            // uiHandler.
            GroupConversationDetailFragment.this.uiHandler.sendMessage(GroupConversationDetailFragment.this.uiHandler.obtainMessage(10));
            String ContentTYpe = image.getContentType();
            Bitmap bitmap = image.getThumbnail();
            // The image is accepted only with an image content type, a size above zero and a
            // decoded thumbnail. Otherwise a short toast is shown, the compressing flag is cleared
            // and nothing is attached.
            if (ContentTYpe != null && ImageAttachmentModel.isImageContentType(ContentTYpe) && image.getImageSize() > 0L && bitmap != null) {
                GroupConversationDetailFragment.this.currentAttachment = image;
                GroupConversationDetailFragment.this.createOrReplaceAttachment(image);

                int targetImageWidth = AppUtils.getThumbnailWidth();
                int targetImageHeight = AppUtils.getThumbnailHeight();

                int imageWidth = bitmap.getWidth();
                int imageHeight = bitmap.getHeight();

                // The thumbnail keeps its aspect ratio within the target box. Example with a
                // 200x150 target: a 400x300 image keeps width 200 and gets height 300*200/400 =
                // 150; a 300x600 image keeps height 150 and gets width 300*150/600 = 75. Square
                // images take the else branch.
                if (imageWidth > imageHeight) {
                    targetImageHeight = (imageHeight * targetImageWidth) / imageWidth;
                } else {
                    targetImageWidth = (imageWidth * targetImageHeight) / imageHeight;
                }
                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "imageWidth : " + imageWidth + " imageHeight : " + imageHeight + " targetImageWidth : " + targetImageWidth + " targetImageHeight : " + targetImageHeight);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(targetImageWidth, targetImageHeight);

                GroupConversationDetailFragment.this.attachmentImage.setLayoutParams(layoutParams);
                GroupConversationDetailFragment.this.attachmentImage.setImageBitmap(bitmap);
                GroupConversationDetailFragment.this.attachmentImage.setBackgroundResource(2130837581);
                if (GroupConversationDetailFragment.this.typeMessage != null) {
                    GroupConversationDetailFragment.this.typeMessage.setVisibility(View.GONE);
                    if (!GroupConversationDetailFragment.this.typeMessage.getText().toString().isEmpty() && GroupConversationDetailFragment.this.textMessageAttachment != null) {
                        GroupConversationDetailFragment.this.textMessageAttachment.setText(GroupConversationDetailFragment.this.typeMessage.getText());
                        GroupConversationDetailFragment.this.typeMessage.setText("");
                    }
                }

                if (GroupConversationDetailFragment.this.textMessageAttachment != null) {
                    GroupConversationDetailFragment.this.textMessageAttachment.setVisibility(View.VISIBLE);
                    GroupConversationDetailFragment.this.focusedEditText = GroupConversationDetailFragment.this.textMessageAttachment;
                }

                if (GroupConversationDetailFragment.this.thumbnailView != null) {
                    GroupConversationDetailFragment.this.thumbnailView.setVisibility(View.GONE);
                }

                if (GroupConversationDetailFragment.this.thumbnailContainer != null) {
                    GroupConversationDetailFragment.this.thumbnailContainer.setVisibility(View.VISIBLE);
                    GroupConversationDetailFragment.this.thumbnailContainer.setOnLongClickListener(new GroupImageAttachmentLongClickListener(this, image));
                    // The limit defaults to 300 * 1024 = 307200 bytes when the setting is absent.
                    int maxAttachmentSize = Engine.initMediaStack().getConfigurationService().getInt(ConfigKeys.MMS_MAX_ATTACHMENT_SIZE, 300 * 1024);

                    if (image.getImageSize() > maxAttachmentSize) {
                        // The file extension is everything after the first "/" of the content
                        // type, e.g. "image/jpeg" gives "jpeg".
                        String str = ContentTYpe.substring(ContentTYpe.indexOf("/") + 1, ContentTYpe.length());
                        long timeStamp = System.currentTimeMillis();
                        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "contentType = " + ContentTYpe + " fileExtension = " + str);
                        String path = GroupConversationDetailFragment.this.getFilesDir().getAbsolutePath() + File.separator + "MMSAttachment";
                        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "getAbsolutePath = " + GroupConversationDetailFragment.this.getFilesDir().getAbsolutePath() + " dirPath = " + path);
                        File mFileDir = new File(path);
                        if (!mFileDir.exists()) {
                            mFileDir.mkdirs();
                        } else {
                            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "directory already exists");
                        }
                        // The copy is written to the app files directory under MMSAttachment,
                        // named by the current time in milliseconds, e.g. 1700000000000.jpeg. The
                        // full path is kept in attachmentInfo.contentType, where sendGroupMms
                        // loads it back.
                        String fileName = timeStamp + "." + str;
                        GroupConversationDetailFragment.this.attachmentInfo.contentType = mFileDir + "/" + fileName;
                        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "mAttachmentInfo.mAttachmentImagePath  : " + GroupConversationDetailFragment.this.attachmentInfo.contentType);
                        File file = new File(GroupConversationDetailFragment.this.attachmentInfo.contentType);
                        CompressRequest mParameters = new CompressRequest(this.attachmentUri, file, image);
                        new CompressTask().execute(new CompressRequest[]{mParameters});
                        // The send button stays off until CompressTask finishes and calls
                        // updateSendButton.
                        GroupConversationDetailFragment.this.imageCompressing = true;
                        GroupConversationDetailFragment.this.cameraButton.setEnabled(false);
                    } else {
                        // Small images need no copy, so the buttons are re-evaluated at once.
                        GroupConversationDetailFragment.this.imageCompressing = false;
                        GroupConversationDetailFragment.this.updateSendButton();
                        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", " doInBackground size of the image = " + image.getImageSize());
                    }
                }
            } else {
                DebugLog.logWarn("SmartChat:GroupConversationDetailFragment", "The  ImageAttachmentModel is null");
                Toast.makeText(GroupConversationDetailFragment.this, 2131559000, Toast.LENGTH_SHORT).show();
                GroupConversationDetailFragment.this.imageCompressing = false;
                GroupConversationDetailFragment.this.updateSendButton();
            }

            super.onPostExecute(image);
        }

        @Override
        protected final void onPreExecute() {
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "CreateImageThumbnail: onPreExecute() ");
            GroupConversationDetailFragment.this.cameraButton.setEnabled(false);
            GroupConversationDetailFragment.this.imageCompressing = true;
            // what-code 9 goes to the inherited uiHandler before the background work starts;
            // onPostExecute later sends 10.
            GroupConversationDetailFragment.this.uiHandler.sendMessage(GroupConversationDetailFragment.this.uiHandler.obtainMessage(9));
            super.onPreExecute();
        }
    }

    /**
     * Input for CompressTask: the source Uri, the target file and the model that performs the
     * copy. compressEnabled is always true here.
     */
    private final class CompressRequest {
        Uri uri;
        File file;
        boolean compressEnabled;
        ImageAttachmentModel model;

        public CompressRequest(Uri uri, File file, ImageAttachmentModel attachmentModel) {
            this.uri = uri;
            this.file = file;
            this.compressEnabled = true;
            this.model = attachmentModel;
        }
    }

    /**
     * Writes the oversized image to the file chosen by ThumbnailTask, off the main thread. On
     * failure the attachment is removed with a long toast. Either way imageCompressing is cleared
     * and the send buttons are re-evaluated.
     */
    private final class CompressTask extends AsyncTask {
        private CompressTask() {
            super();
        }

        /**
         * Returns true when there is no Uri (nothing is copied) or when copyFile succeeds. It
         * returns false only when copyFile throws UtilException.
         */
        private Boolean compressAttachment(CompressRequest... arr) {
            if (arr[0].uri != null) {
                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", " doInBackground params[0].mFile = " + ((CompressRequest) arr[0]).file);
                try {
                    arr[0].model.copyFile(GroupConversationDetailFragment.this, arr[0].uri, arr[0].file, arr[0].compressEnabled);
                } catch (UtilException exception) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected final Object doInBackground(Object[] res) {
            return this.compressAttachment((CompressRequest[]) res);
        }

        @Override
        protected final void onPostExecute(Object res) {
            Boolean mfailure = (Boolean) res;
            // Despite its name, mfailure true means the copy succeeded.
            if (mfailure) {
                DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", " Image comprssed successfully ");
            } else {
                // A failed copy drops the attachment, and hideAttachmentView moves any caption
                // text back into the main box.
                Toast.makeText(GroupConversationDetailFragment.this, 2131559024, Toast.LENGTH_LONG).show();
                GroupConversationDetailFragment.this.hasAttachment = false;
                GroupConversationDetailFragment.this.hideAttachmentView();
                GroupConversationDetailFragment.this.removeAttachment();
            }
            GroupConversationDetailFragment.this.imageCompressing = false;
            GroupConversationDetailFragment.this.updateSendButton();

            // This read of GROUP_MESSAGING defaults to true, like the other reads in this class.
            // The toast below is shown only when group messaging is off.
            boolean enableGroupMessaging = Engine.initMediaStack().getConfigurationService().getBoolean(ConfigKeys.GROUP_MESSAGING, true);
            if (!enableGroupMessaging) {
                Toast.makeText(NgnAppInfo.getContext(), 2131559003, Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(mfailure);
        }

        @Override
        protected final void onPreExecute() {
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", " doInBackground onPreExecute(): ");
            GroupConversationDetailFragment.this.cameraButton.setEnabled(false);
            GroupConversationDetailFragment.this.imageCompressing = true;
            // A long toast is shown when the copy starts; the send button stays off until
            // onPostExecute.
            Toast.makeText(GroupConversationDetailFragment.this, 2131559002, Toast.LENGTH_LONG).show();
            super.onPreExecute();
        }
    }

    /**
     * Deletes the selected messages off the main thread while a non-cancelable progress dialog is
     * shown. After a successful delete it either closes the screen, when everything or the whole
     * thread is gone, or refreshes through onMessagesDeleted. A failure only shows a toast.
     */
    final class DeleteMessagesTask extends AsyncTask {
        private Dialog progressDialog = null;
        private boolean deleteLocked;
        private boolean selectAll;

        DeleteMessagesTask(boolean deleteLocked, boolean selectAll) {
            super();
            this.deleteLocked = deleteLocked;
            this.selectAll = selectAll;
        }

        @Override
        protected final Object doInBackground(Object[] arr) {
            // handleDeleteMessages reads the adapter here on the background thread.
            return GroupConversationDetailFragment.handleDeleteMessages(GroupConversationDetailFragment.this, this.deleteLocked, this.selectAll);
        }

        @Override
        protected final void onPostExecute(Object res) {
            Boolean deleteSuccess = (Boolean) res;
            DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "Enter onPostExecute deleteSuccess: " + deleteSuccess);
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
            // Success clears the selection and re-enables input before deciding whether the screen
            // stays open.
            if (deleteSuccess) {
                ConversationActivity.messageSent = true;
                GroupConversationDetailFragment.this.groupAdapter.selectAll = false;
                GroupConversationDetailFragment.this.groupAdapter.clearSelection();
                GroupConversationDetailFragment.this.enableInput();
                Toast.makeText(GroupConversationDetailFragment.this, GroupConversationDetailFragment.this.getResources().getString(2131559148), Toast.LENGTH_SHORT).show();
                // Locked and select-all together remove the whole thread, so the list, draft and
                // composer are cleared and the screen closes.
                if (this.deleteLocked && this.selectAll) {
                    DebugLog.logInfo("SmartChat:GroupConversationDetailFragment", "SelectAllDeleteMessages Success. Finish and close the activity");
                    GroupConversationDetailFragment.this.groupAdapter.clear();
                    GroupConversationDetailFragment.this.deleteDraftMessage();
                    GroupConversationDetailFragment.this.clearMessageComposer();
                    GroupConversationDetailFragment.this.resetComposer();
                    GroupConversationDetailFragment.this.finish();
                    return;
                } else {
                    // Any other delete can still empty the thread; if the thread no longer exists
                    // the screen is closed the same way.
                    boolean isThreadDoesNotExists = !Engine.initMediaStack().getHistoryService().threadExists(ConversationActivity.threadId);
                    DebugLog.logDebug("SmartChat:GroupConversationDetailFragment", "isThreadDoesNotExists: " + isThreadDoesNotExists);
                    if (isThreadDoesNotExists) {
                        GroupConversationDetailFragment.this.groupAdapter.clear();
                        GroupConversationDetailFragment.this.deleteDraftMessage();
                        GroupConversationDetailFragment.this.clearMessageComposer();
                        GroupConversationDetailFragment.this.resetComposer();
                        GroupConversationDetailFragment.this.finish();
                        return;
                    } else {
                        // The thread still has messages, so the list is refreshed and selection
                        // mode ends.
                        GroupConversationDetailFragment.onMessagesDeleted(GroupConversationDetailFragment.this);
                    }
                }
            } else {
                DebugLog.logWarn("SmartChat:GroupConversationDetailFragment", "DeleteMessages Failed");
                Toast.makeText(GroupConversationDetailFragment.this, GroupConversationDetailFragment.this.getResources().getString(2131559142), Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(deleteSuccess);
        }

        @Override
        protected final void onPreExecute() {
            this.progressDialog = DialogFactory.progressDialog(GroupConversationDetailFragment.this, GroupConversationDetailFragment.this.getResources().getString(2131559147));
            if (this.progressDialog != null) {
                this.progressDialog.setCancelable(false);
                // 2 is WindowManager.LayoutParams.FLAG_DIM_BEHIND, which dims the screen behind
                // the dialog.
                this.progressDialog.getWindow().addFlags(2);
                this.progressDialog.show();
            } else {
                DebugLog.logWarn("SmartChat:GroupConversationDetailFragment", "progressDialog == null : cannot show progress dialog");
            }
            super.onPreExecute();
        }
    }
}
