/*
 * Shows one message thread as an activity: a message list fed by ConversationAdapter, a composer
 * with a plain text field and a second field used beside an attachment, and menu actions for
 * calling, contact info and bulk deletion. Drafts go to BaseDraftHelperService, whose "command"
 * extra selects save (1), load (2) or delete (3), and load replies return through onResult.
 * onResume loads the draft, onStop saves it, and onNewIntent saves the old thread's draft before
 * readIntentExtras switches to the new thread. Picked media flows from onActivityResult into
 * displayAttachment, and images are then handled by CreateImageThumbnailTask and
 * CompressImageTask. Deletion runs DeleteMessagesTask, then refreshAfterDelete.
 */
package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.ixvolia.ello.message.BaseDraftHelperService;
import com.ixvolia.ello.message.DraftMessageResultReceiver;
import com.ixvolia.ello.message.DraftsMessageModel;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.model.ContactDetails;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.AudioAttachmentModel;
import com.selnevan.ello.ui.model.ContactAttachmentModel;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.LocationAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UtilException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ConversationDetailFragment extends
        ConversationActivity implements View.OnClickListener, DraftMessageResultReceiver.ResultListener {
    /** True while the screen is in the foreground: its messages then raise no notification. */
    static boolean visible;
    private static NotificationManager notificationManager = null;
    /**
     * Callback handed to every ConversationAdapter built here. onCreate sets a
     * FragmentMessageCallback, and onNewIntent replaces it with a FragmentMessageCallbackSecond
     * before it builds the new adapter.
     */
    private ConversationItemListener conversationListener;
    /**
     * Warning dialog from displayClientVersionPopUp2. It is kept so that a repeated check does not
     * open a second dialog while this one is showing. setSendImage2 dismisses it and nulls the
     * field.
     */
    private AlertDialog clientWarningDialog;
    /**
     * Expired-version dialog, kept for the same reason. setTextHintEllo2 dismisses it and nulls
     * the field, so the next expired check builds a new dialog.
     */
    private AlertDialog clientExpiredDialog;
    View.OnClickListener clickListener = new KeyboardSwitchListener(this);
    /**
     * Starts with no version dialogs; displayClientVersionPopUp2 creates them on demand.
     */
    public ConversationDetailFragment() {
        clientWarningDialog = null;
        clientExpiredDialog = null;
        DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "ConversationDetailFragment()");
    }

    /**
     * Asks the draft service for this thread's saved draft. The request model carries threadId and
     * one recipient: for a contact with several numbers, the number the messaging service has
     * bound to the thread; for a single-number contact, that number; otherwise nonContactNumber,
     * and no number when both are absent. A fresh DraftMessageResultReceiver with this activity as
     * listener travels in the Intent, and the service's reply arrives in onResult with code 2.
     * onStop and onNewIntent detach the listener before the state it would fill changes.
     */
    private void loadDraftMessage() {
        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "Enter getDraftMessage..");
        // new Handler() binds to the calling thread's Looper. The callers are onResume and
        // onNewIntent, so the receiver's callbacks are posted to the main thread.
        draftResultReceiver = new DraftMessageResultReceiver(new Handler());
        draftResultReceiver.setListener(this);
        DraftsMessageModel draftsMessageModel = new DraftsMessageModel();
        draftsMessageModel.setGroupId(threadId);

        if ((contactNumbers != null) && (contactNumbers.size() > 0)
                && (contactNumbers.get(0) != null)) {

            // Several numbers are stored for the contact, so the thread's own number is fetched
            // rather than picking one of them.
            if (contactNumbers.size() > 1) {
                try {
                    String messagingNumber = Engine.initMediaStack().getMessagingService()
                            .getMessagingNumber(threadId);

                    DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                            "getDraftMessage messagingNumber: "
                            + messagingNumber);
                    draftsMessageModel.setContactNumber(new NgnPhoneNumber(
                            messagingNumber));
                } catch (NumberFormatException e) {
                    DebugLog.logWarn("SmartChat:"+"ConversationDetailFragment",
                            "getDraftMessage Invalid thread Id so not proceeding.");
                    e.printStackTrace();
                }
            } else {
                DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                        "getDraftMessage contactNumber: "
                        + contactNumbers.get(0));
                draftsMessageModel.setContactNumber(contactNumbers.get(0));
            }
        } else if (nonContactNumber != null) {
            draftsMessageModel.setContactNumber(new NgnPhoneNumber(
                    nonContactNumber));
        }

        // Command 2 is the load request. The receiver extra is what lets the service answer; the
        // save and delete requests send none.
        Intent draftsIntent = new Intent(this, BaseDraftHelperService.class);
        draftsIntent.putExtra("draftsDataModel", draftsMessageModel);
        draftsIntent.putExtra("command", 2);

        draftsIntent.putExtra("receiver", draftResultReceiver);
        startService(draftsIntent);
    }

    /**
     * Stores the composer content as this thread's draft through the draft service, using command
     * 1 and no reply receiver. Nothing is saved when the thread no longer exists. The recipient is
     * chosen as in loadDraftMessage, but collected into a list. Text comes from the caption field
     * when hasAttachment is set, and from the plain field otherwise. An attachment is saved even
     * with empty text; with no attachment and empty text, the stored draft is deleted instead.
     * Called from onStop, and from onNewIntent before the activity switches threads.
     */
    private void saveDraftMessage() {
        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "Enter saveDraftsMessage");
        boolean threadId_doesNotExists = !(Engine.initMediaStack().getMessagingService()
                .threadExists(threadId));

        if (threadId_doesNotExists) {
            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                    "Thread does not exists. Do not save any draft message");
            return;
        }
        ArrayList<NgnPhoneNumber> recipients = new ArrayList<NgnPhoneNumber>();

        if ((contactNumbers != null) && (contactNumbers.size() > 0)
                && (contactNumbers.get(0) != null)) {

            if (contactNumbers.size() > 1) {
                try {
                    String messagingNumber = Engine.initMediaStack().getMessagingService()
                            .getMessagingNumber(threadId);

                    DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                            "saveDraftsMessage multi number messagingNumber: "
                            + messagingNumber);
                    recipients.add(new NgnPhoneNumber(messagingNumber));
                } catch (NumberFormatException e) {
                    DebugLog.logWarn("SmartChat:"+"ConversationDetailFragment",
                            "saveDraftsMessage Invalid thread Id so not proceeding.");
                    e.printStackTrace();
                }
            } else {
                DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                        "saveDraftsMessage contactNumber: "
                        + contactNumbers.get(0));
                recipients.add(contactNumbers.get(0));
            }
        } else if (nonContactNumber != null) {
            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                    "saveDraftsMessage mNonContactNumber: "
                    + nonContactNumber);
            recipients.add(new NgnPhoneNumber(nonContactNumber));
        } else {
            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                    "should not come here.. Something wrong with contact!");
        }

        String msgStr = null;

        // hasAttachment decides which of the two text fields holds the user's text.
        // displayAttachment moves typed text into textMessageAttachment when an attachment
        // appears.
        if (hasAttachment == false) {
            msgStr = this.typeMessage.getText().toString().trim();
        } else {
            msgStr = this.textMessageAttachment.getText().toString().trim();
        }

        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "message: " + msgStr);

        DraftsMessageModel draftsMessageModel = new DraftsMessageModel();
        draftsMessageModel.setGroupId(threadId);
        draftsMessageModel.setRecipients(recipients);

        // The attachment's URI and content type are stored, and the text may be empty in this
        // case.
        if (attachmentModel != null) {
            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "attachmentUri: "
                    + attachmentModel.getUri()
                    + " attachment contentType: "
                    + attachmentModel.getContentType());
            draftsMessageModel.setAttachmentUri(attachmentModel.getUri());
            draftsMessageModel.setAttachmentType(attachmentModel
                    .getContentType());
        } else if ((msgStr != null) && (msgStr.trim().length() == 0)) {
            deleteDraftMessage2();
            return;
        }
        draftsMessageModel.setMessage(msgStr);

        Intent draftsIntent = new Intent(this, BaseDraftHelperService.class);
        // Command 1 is the save request. No receiver is attached because no answer is read.
        draftsIntent.putExtra("command", 1);
        draftsIntent.putExtra("draftsDataModel", draftsMessageModel);
        startService(draftsIntent);
    }

    /**
     * Re-enables the text field and attach button that were disabled on entering selection mode.
     * updateSendButton2 then recomputes the send button state. Each view is null-checked because
     * onCreate assigns them only when an action bar exists.
     */
    private void enableComposer() {
        if (typeMessage != null) {
            typeMessage.setEnabled(true);
        }

        if (attachButtonAlt != null) {
            attachButtonAlt.setEnabled(true);
        }

        updateSendButton2();
    }

    /**
     * Rebuilds the message list for the current thread. scrollToLatest is set first, and
     * ConversationLists.legacyFlag is cleared before refreshAllConversationDetailView2 runs.
     * Called once in onCreate, and again in onNewIntent after the new adapter is built.
     */
    private void formConversationList() {
        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "Enter handleConvDetailListForming ");
        scrollToLatest = true;
        ConversationLists.legacyFlag = false;
        refreshAllConversationDetailView2(true, false, -1, -1, 3);
        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "Exit handleConvDetailListForming ");
    }

    // Intent that opens a shared contact card
    static Intent createVcardViewIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "text/x-vcard");
        // Without FLAG_GRANT_READ_URI_PERMISSION, the receiving app could not open a content URI
        // owned by this app.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Copies the launch extras into fields: contact_name, contact_number, contact_id, thread_id
     * and type, plus highlight_str and scroll_to_row_id. The intent must carry extras, because the
     * bundle is read without a null check. Missing ints read as 0, so contactId 0 means no
     * contact. When the contact id resolves, contactNumbers gets the contact's numbers, and
     * nonContactNumber is rewritten to the contact's stored form of the incoming number.
     */
    private void readIntentExtras(Intent intent) {
        Bundle modelBundle = intent.getExtras();
        this.contactName = modelBundle.getString("contact_name");
        this.nonContactNumber = modelBundle.getString("contact_number");
        this.contactId = modelBundle.getInt("contact_id");
        statusText = (TextView) findViewById(2131493170);
        // threadId is a static of ConversationActivity. It is shared by every instance and read by
        // static helpers such as handleDeleteMessages.
        threadId = modelBundle.getInt("thread_id");
        this.actionType = modelBundle.getString("type");

        if (Engine.initMediaStack().getCallService().getContactById(contactId) != null) {
            contactNumbers = Engine.initMediaStack().getCallService()
                    .getContactById(contactId).getPhoneNumbers();
            if ((contactNumbers != null) && (contactNumbers.size() > 1)) {
                // Matches the incoming number against each stored number by substring, in both
                // directions, and adopts the stored spelling. Later matches overwrite earlier
                // ones, so the last match wins. Example: with incoming "5551234" and stored
                // "+15551234", the stored number contains the incoming one, so nonContactNumber
                // becomes "+15551234".
                for (int outer = 0; outer < contactNumbers.size(); outer++) {

                    if (contactNumbers.get(outer).getNumber()
                            .contains(nonContactNumber)) {
                        nonContactNumber = ((NgnPhoneNumber) Engine.initMediaStack()
                                .getCallService()
                                .getContactById(contactId).getPhoneNumbers()
                                .get(outer)).getNumber();
                    } else if (nonContactNumber.contains(contactNumbers.get(
                            outer).getNumber())) {
                        nonContactNumber = ((NgnPhoneNumber) Engine.initMediaStack()
                                .getCallService()
                                .getContactById(contactId).getPhoneNumbers()
                                .get(outer)).getNumber();
                    }
                }
            } else if (contactId > 0) {
                if (Engine.initMediaStack().getCallService()
                        .getContactById(contactId) != null) {
                    nonContactNumber = ((NgnPhoneNumber) Engine.initMediaStack()
                            .getCallService().getContactById(contactId)
                            .getPhoneNumbers().get(0)).getNumber();
                }
            }
        } else if (contactId > 0) {
            if (Engine.initMediaStack().getCallService()
                    .getContactById(contactId) != null) {
                nonContactNumber = ((NgnPhoneNumber) Engine.initMediaStack().getCallService()
                        .getContactById(contactId).getPhoneNumbers().get(0))
                        .getNumber();
            }
        }

        // lastQuery is passed to each new ConversationAdapter. scroll_to_row_id falls back to 0
        // when the extra is absent.
        this.lastQuery = intent.getStringExtra("highlight_str");
        this.rowId = intent.getLongExtra("scroll_to_row_id", 0);

        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "nonContactNumber : "
                + this.nonContactNumber
                + " contactId: " + this.contactId
                + " displayName: " + this.contactName
                + " mThreadId : " + threadId
                + " search String : " + this.lastQuery
                + " scroll-to : " + this.rowId);
    }

    /**
     * Shows a newly chosen or resent attachment in the composer. attachmentType selects the kind:
     * 1 image, 2 video, 3 audio, 4 contact card, 5 location. Other values only refresh the send
     * button. For video, audio and contact cards, the model is built here, registered with
     * createOrReplaceAttachment and previewed. Any text already typed moves into the caption
     * field, which takes focus. Images are decoded asynchronously, so their preview and model
     * appear later, in CreateImageThumbnailTask.onPostExecute.
     */
    final void displayAttachment(Uri attachmentUri, int attachmentType, boolean isResend, String attachTypeString) {
        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "Enter displayAttachmentView attachmentUri : " + attachmentUri
                + " attachmentType : "
                + attachmentType);

        switch (attachmentType) {
            case 1:
                // A stored draft is dropped before the image replaces the composer content.
                deleteDraftMessage2();
                // sendState is reset only for a new attachment that carries a type string; resends
                // keep the current sendState.
                if ((attachTypeString != null) && !isResend) {
                    sendState = 0;
                    DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "event_Id : " + sendState);
                }

                DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "attachTypeString = " + attachTypeString
                        + " IsMMSResend = "
                        + isResend + " attachmentUri= "
                        + attachmentUri);

                AttachmentParams params = new AttachmentParams(attachTypeString,
                        isResend, attachmentUri);
                // Decoding runs off the main thread. AttachmentParams carries the URI, resend flag
                // and type string into doInBackground.
                CreateImageThumbnailTask thumbnailTask = new CreateImageThumbnailTask();
                thumbnailTask.execute(new AttachmentParams[]{params});
                // The send button is enabled at once, while the task's onPreExecute sets
                // pendingResume for the time the image is being prepared.
                setSendEnabled(true);
                break;
            case 2:
                VideoAttachmentModel videoAttachmentModel = new VideoAttachmentModel(
                        this, attachmentUri);
                attachmentModel = videoAttachmentModel;
                createOrReplaceAttachment(videoAttachmentModel);
                attachmentPreview.setImageBitmap(videoAttachmentModel
                        .getThumbnail());
                attachmentPreview.setBackgroundResource(2130837581);

                // The plain field is hidden, and its text moves into textMessageAttachment, so the
                // caption keeps what the user already typed. The same steps repeat for every
                // attachment kind.
                if (typeMessage != null) {
                    typeMessage.setVisibility(View.GONE);

                    if (!typeMessage.getText().toString().isEmpty()
                            && (textMessageAttachment != null)) {
                        textMessageAttachment.setText(typeMessage.getText());
                        typeMessage.setText("");
                    }
                }

                if (textMessageAttachment != null) {
                    textMessageAttachment.setVisibility(View.VISIBLE);
                    setFocusedEditText(this.textMessageAttachment);
                }

                // Only the video case shows headerImage; the other kinds hide it.
                if (headerImage != null) {
                    headerImage.setVisibility(View.VISIBLE);
                }

                if (attachmentContainer != null) {
                    attachmentContainer.setVisibility(View.VISIBLE);
                    // The attachment area gets a long-click listener that holds this URI and
                    // model. It replaces any listener set for an earlier attachment.
                    View.OnLongClickListener listener = new VideoAttachmentLongClickListener(
                            this, attachmentUri, videoAttachmentModel);
                    attachmentContainer.setOnLongClickListener(listener);
                }
                break;
            case 3:
                AudioAttachmentModel audioAttachmentModel = new AudioAttachmentModel(
                        this, attachmentUri);
                attachmentModel = audioAttachmentModel;
                createOrReplaceAttachment(audioAttachmentModel);
                attachmentPreview
                        .setImageResource(2130837667);
                attachmentPreview.setBackgroundResource(2130837581);
                audioAttachmentModel.getName();

                if (typeMessage != null) {
                    typeMessage.setVisibility(View.GONE);

                    if (!typeMessage.getText().toString().isEmpty()
                            && (textMessageAttachment != null)) {
                        textMessageAttachment.setText(typeMessage.getText());
                        typeMessage.setText("");
                    }
                }

                if (textMessageAttachment != null) {
                    textMessageAttachment.setVisibility(View.VISIBLE);
                    setFocusedEditText(this.textMessageAttachment);
                }

                if (attachmentContainer != null) {
                    attachmentContainer.setVisibility(View.VISIBLE);
                    View.OnLongClickListener listener = new AudioAttachmentLongClickListener(
                            this, attachmentUri, audioAttachmentModel);
                    attachmentContainer.setOnLongClickListener(listener);
                }

                if (headerImage != null) {
                    headerImage.setVisibility(View.GONE);
                }
                break;
            case 4:
                attachmentPreview
                        .setImageResource(2130837706);
                attachmentPreview.setBackgroundResource(2130837581);
                // The contact card model is stored in attachmentModel, as for video and audio, so
                // saveDraftMessage can store its URI and content type.
                attachmentModel = new ContactAttachmentModel(attachmentUri, (byte) 0);
                createOrReplaceAttachment(attachmentModel);

                ContactAttachmentModel.getLabel();

                if (typeMessage != null) {
                    typeMessage.setVisibility(View.GONE);

                    if (!typeMessage.getText().toString().isEmpty()
                            && (textMessageAttachment != null)) {
                        textMessageAttachment.setText(typeMessage.getText());
                        typeMessage.setText("");
                    }
                }

                if (textMessageAttachment != null) {
                    textMessageAttachment.setVisibility(View.VISIBLE);
                    setFocusedEditText(this.textMessageAttachment);
                }

                if (attachmentContainer != null) {
                    attachmentContainer.setVisibility(View.VISIBLE);
                    View.OnLongClickListener listener = new ContactAttachmentLongClickListener(
                            this, attachmentUri);
                    attachmentContainer.setOnLongClickListener(listener);
                }

                if (headerImage != null) {
                    headerImage.setVisibility(View.GONE);
                }
                break;
            case 5:
                LocationAttachmentModel locationAttachmentModel = new LocationAttachmentModel(
                        this);
                String addressName = locationAttachmentModel
                        .getAddress();
                // A location is added only when the model resolved an address; otherwise a short
                // toast is shown and the composer stays unchanged. Unlike the other kinds, this
                // branch neither assigns attachmentModel nor sets a long-click listener.
                if (addressName != null) {
                    createOrReplaceAttachment(locationAttachmentModel);
                    attachmentPreview
                            .setImageResource(2130837703);
                    attachmentPreview
                            .setBackgroundResource(2130837581);

                    if (typeMessage != null) {
                        typeMessage.setVisibility(View.GONE);

                        if (!typeMessage.getText().toString().isEmpty()
                                && (textMessageAttachment != null)) {
                            textMessageAttachment.setText(typeMessage.getText());
                            typeMessage.setText("");
                        }
                    }

                    if (attachmentContainer != null) {
                        attachmentContainer.setVisibility(View.VISIBLE);
                    }

                    if (textMessageAttachment != null) {
                        textMessageAttachment.setVisibility(View.VISIBLE);
                        setFocusedEditText(this.textMessageAttachment);
                    }

                    if (headerImage != null) {
                        headerImage.setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(
                            this,
                            SmartChatApplication
                                    .getInstance()
                                    .getResources()
                                    .getString(
                                            2131559023),
                            Toast.LENGTH_SHORT).show();
                }

                break;
            default:
                break;
        }

        // Runs for every type, including ones the switch ignores, so the send button reflects the
        // composer after each call.
        updateSendButton2();
    }

    /**
     * Static entry point for code outside this class. It passes a new attachment, not a resend,
     * with no type string.
     */
    static void showAttachment(ConversationDetailFragment fragment, Uri attachmentUri, int attachmentType) {
        fragment.displayAttachment(attachmentUri, attachmentType, false, null);
    }

    /**
     * Puts a failed message back into the composer. Its ContactDetails fields are reused: photoUri
     * holds the attachment URI, givenName the text, and note the attachment type string. With an
     * attachment, the text becomes the caption, and displayAttachment runs with resend set to true
     * and the type from AttachmentInfo.getAttachmentType. Without one, the text goes into the
     * plain field.
     */
    static void resendMessage(ConversationDetailFragment fragment, ContactDetails conversationDetailItem) {
        DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "resendMessage()");
        if (conversationDetailItem.photoUri != null) {
            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                    "conversationDetailItem.photoUri : " + conversationDetailItem.photoUri);
            if (conversationDetailItem.givenName != null) {
                fragment.textMessageAttachment.setText(conversationDetailItem.givenName);
            }
            DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "resendMessage  MMS event ");
            fragment.displayAttachment(conversationDetailItem.photoUri,
                    AttachmentInfo.getAttachmentType(conversationDetailItem.note), true,
                    conversationDetailItem.note);
        } else {
            fragment.typeMessage.setText(conversationDetailItem.givenName);
        }
    }

    /**
     * Checks the app version's expiry state and shows at most one dialog per state. In the warning
     * period, it dismisses any expired dialog and posts the expiry notification. When
     * haveShownWarningPopupToday2 returns true and no warning dialog is showing, it records
     * today's date and shows a new warning dialog. When expired, it dismisses the warning dialog,
     * posts the expired notification, and shows the expired dialog unless one is already up.
     * Otherwise it cancels the notification and dismisses both dialogs. Returns true only when
     * this call showed a dialog.
     */
    private boolean displayClientVersionPopUp2(Context context) {
        boolean isExpired = false;
        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                "inside displayClientVersionPopUp()");

        if (ClientVersionExpiryUtils.isClientVersionExpiryWarningPeriod2()) {
            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                    "displayClientVersionPopUp()  Client is in version expiry warning period");

            setTextHintEllo2();

            ClientVersionExpiryUtils.showVersionExpiryNotification();
            if (ClientVersionExpiryUtils.haveShownWarningPopupToday2()) {
                DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                        "displayClientVersionPopUp()  ok to show warning pop-up");

                if ((clientWarningDialog != null)
                        && clientWarningDialog.isShowing()) {
                    // Returning here keeps a second warning dialog from stacking over the first,
                    // and the result stays false.
                    return isExpired;
                }
                clientWarningDialog = ClientVersionExpiryUtils
                        .createExpiryWarningDialog(context);
                ClientVersionExpiryUtils
                        .savePopupDisplayDate(ClientVersionExpiryUtils
                                .getTodayDate());
                clientWarningDialog.show();
                isExpired = true;
            }
        } else if (ClientVersionExpiryUtils.isClientVersionExpired2()) {
            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                    "displayClientVersionPopUp()  Client version expired");

            setSendImage2();

            ClientVersionExpiryUtils.showVersionExpiredNotification();
            if ((clientExpiredDialog != null)
                    && clientExpiredDialog.isShowing()) {
                return isExpired;
            }
            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                    "displayClientVersionPopUp()  unRegistering");
            if (com.selnevan.ello.ngn.cache.FeatureFlags.registered) {
                Engine.initMediaStack().getRegistrationService().isRegistered();
            }
            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                    "displayClientVersionPopUp()  showing client expired pop-up");
            clientExpiredDialog = ClientVersionExpiryUtils
                    .createClientExpiredDialog(context);
            // A key listener bound to this activity is attached before showing, so key presses on
            // the expired dialog go through DialogBackKeyListener.
            clientExpiredDialog.setOnKeyListener(new DialogBackKeyListener(this));
            clientExpiredDialog.show();
            isExpired = true;
        } else {
            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                    "displayClientVersionPopUp()  Client version check is ok");

            ClientVersionExpiryUtils.cancelVersionExpiryNotification();
            setSendImage2();
            setTextHintEllo2();
        }
        return isExpired;
    }

    /**
     * Deletes the selected messages through the messaging service and returns whether it
     * succeeded; DeleteMessagesTask calls it from doInBackground. With selectAll,
     * deleteThreadMessages removes the thread's messages using the static threadId. Otherwise
     * deleteSelectedMessages runs with the group count of the last adapter item. deleteLocked is
     * forwarded to both service calls. The adapter must hold at least one item, because the group
     * count is read at position size - 1.
     */
    static boolean handleDeleteMessages(ConversationDetailFragment fragment, boolean deleteLocked, boolean selectAll) {
        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                "handledeleteMessages deleteLockedMsg: " + deleteLocked
                + " selectAllMsg: " + selectAll);
        boolean isDeleteSuccess;
        int size = fragment.conversationAdapter.getCount();
        // Example: with 12 items in the adapter, item 11 supplies groupCount, which is converted
        // to a String for deleteSelectedMessages.
        String groupCount = String
                .valueOf(((ContactDetails) fragment.conversationAdapter.getItem(size - 1)).groupCount);

        if (deleteLocked) {
            if (selectAll) {
                isDeleteSuccess = Engine.initMediaStack().getMessagingService()
                        .deleteThreadMessages(
                                fragment.conversationAdapter.getSelectedItems(),
                                threadId, true, false);
            } else {
                isDeleteSuccess = Engine.initMediaStack().getMessagingService()
                        .deleteSelectedMessages(
                                fragment.conversationAdapter.getSelectedItems(),
                                false, true, groupCount);
            }
        } else {
            if (selectAll) {
                isDeleteSuccess = Engine.initMediaStack().getMessagingService()
                        .deleteThreadMessages(
                                fragment.conversationAdapter.getSelectedItems(),
                                threadId, false, false);
            } else {
                isDeleteSuccess = Engine.initMediaStack().getMessagingService()
                        .deleteSelectedMessages(
                                fragment.conversationAdapter.getSelectedItems(),
                                false, false, groupCount);
            }

            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                    "handleMessageBatchDelete Unlocked isDeleteSuccess: "
                    + isDeleteSuccess);
        }
        return isDeleteSuccess;
    }

    static void updateConversationItem(ConversationDetailFragment fragment, ContactDetails conversationDetailItem) {
        // Posts DisplayDraftMessageRunnable to the main thread, so callers on any thread can hand
        // over an item.
        fragment.runOnUiThread(new DisplayDraftMessageRunnable(fragment, conversationDetailItem));
    }

    /**
     * Lays out the send area for the device's SIM setup. On dual-SIM devices, each slot's
     * container and tinted label are shown only when that slot reports SIM_STATE_READY. The text
     * field gets one minimum height when both slots are ready, and a different one otherwise. On
     * single-SIM devices, the second container and both labels are hidden, and the first layout's
     * height is fixed to the same dimension used when fewer than two slots are ready. The method
     * reads typeMessage, so it runs after onCreate has found that view.
     */
    private void setTransitionText2() {
        RelativeLayout relativeLayout1 = (RelativeLayout) findViewById(2131493037);
        RelativeLayout dualSimContainer1 = (RelativeLayout) findViewById(2131493045);
        RelativeLayout dualSimContainer2 = (RelativeLayout) findViewById(2131493048);

        AppCompatTextView titleText1 = (AppCompatTextView) findViewById(2131493046);
        AppCompatTextView titleText2 = (AppCompatTextView) findViewById(2131493049);
        if (AppUtils.hasDualSim()) {
            if (TelephonyInfo.getInstance(this).getSimState(0) == android.telephony.TelephonyManager.SIM_STATE_READY) {
                dualSimContainer1.setVisibility(View.VISIBLE);
                titleText1.setVisibility(View.VISIBLE);
                titleText1
                        .setSupportBackgroundTintList(ColorStateList
                                .valueOf(NgnAppInfo
                                        .getContext()
                                        .getResources()
                                        .getColor(2131296505)));
            } else {
                dualSimContainer1.setVisibility(View.GONE);
                titleText1.setVisibility(View.GONE);
            }

            if (TelephonyInfo.getInstance(this).getSimState(1) == android.telephony.TelephonyManager.SIM_STATE_READY) {
                dualSimContainer2.setVisibility(View.VISIBLE);
                titleText2.setVisibility(View.VISIBLE);
                titleText2
                        .setSupportBackgroundTintList(ColorStateList
                                .valueOf(NgnAppInfo
                                        .getContext()
                                        .getResources()
                                        .getColor(2131296506)));
            } else {
                dualSimContainer2.setVisibility(View.GONE);
                titleText2.setVisibility(View.GONE);
            }

            if (TelephonyInfo.getInstance(this).getSimState(0) ==
                    android.telephony.TelephonyManager.SIM_STATE_READY && TelephonyInfo
                    .getInstance(this).getSimState(1) ==
                    android.telephony.TelephonyManager.SIM_STATE_READY) {
                typeMessage.setMinimumHeight((int) getResources().getDimension(2131362099));

            } else {
                typeMessage.setMinimumHeight((int) getResources().getDimension(2131362098));
            }
        } else {
            dualSimContainer2.setVisibility(View.GONE);
            relativeLayout1.getLayoutParams().height = (int) getResources().getDimension(2131362098);
            titleText1.setVisibility(View.GONE);
            titleText2.setVisibility(View.GONE);

        }
    }

    /**
     * Builds and shows the delete confirmation dialog for the current selection.
     * deleteLockedMessages is reset first, so an earlier choice does not carry over. The message
     * text has three forms: one for select-all, one for a single message, and otherwise the
     * selection count followed by a string resource, for example "3 " plus that string. The lock
     * checkbox is shown only when AppUtils.containsLockedMessage finds a locked message among the
     * selected items. The checkbox and both buttons get listeners bound to this activity.
     */
    static void showDeleteAllPopup(ConversationDetailFragment fragment) {
        fragment.deleteLockedMessages = false;
        fragment.deleteDialog = new Dialog(fragment);
        fragment.deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fragment.deleteDialog.setContentView(2130968645);
        TextView messageText = (TextView) fragment.deleteDialog.findViewById(2131493203);
        if (fragment.selectAllCheckBox.isChecked()) {
            messageText.setText(fragment.getResources().getString(2131559140));
        } else if (fragment.conversationAdapter.getSelectedItems().size() == 1) {
            messageText.setText(fragment.getResources().getString(2131559141));
        } else {
            messageText.setText(fragment.conversationAdapter.getSelectedItems().size() + " "
                    + fragment.getResources().getString(2131559138));
        }
        Button confirmButton = (Button) fragment.deleteDialog.findViewById(2131493207);
        Button cancelButton = (Button) fragment.deleteDialog.findViewById(2131493205);
        CheckBox deleteLockedBox = (CheckBox) fragment.deleteDialog.findViewById(2131493204);
        boolean isLocked = com.ixvolia.ello.ui.AppUtils.containsLockedMessage(fragment.conversationAdapter.getSelectedItems());
        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                "show_delete_all_popup onClick isLocked: " + isLocked);
        if (isLocked) {
            deleteLockedBox.setVisibility(View.VISIBLE);
        } else {
            deleteLockedBox.setVisibility(View.GONE);
        }
        deleteLockedBox.setOnCheckedChangeListener(new DeleteLockedCheckListener(fragment));
        confirmButton.setOnClickListener(new DeleteConfirmListener(fragment));
        cancelButton.setOnClickListener(new DetailDeleteCancelListener(fragment));
        fragment.deleteDialog.show();
    }

    /**
     * Closes the version warning dialog if it is showing and forgets it, so
     * displayClientVersionPopUp2 can build a fresh one later. It is called for the expired and
     * normal states.
     */
    private void setSendImage2() {
        if ((clientWarningDialog != null) && clientWarningDialog.isShowing()) {
            clientWarningDialog.dismiss();
            clientWarningDialog = null;
        }
    }

    /**
     * Closes the expired-version dialog if it is showing and forgets it. It is called for the
     * warning and normal states.
     */
    private void setTextHintEllo2() {
        if ((clientExpiredDialog != null) && clientExpiredDialog.isShowing()) {
            clientExpiredDialog.dismiss();
            clientExpiredDialog = null;
        }
    }

    /**
     * Refreshes the list after a successful delete and leaves selection mode. The read handler
     * gets message 4, with needs_refresh set to true and status "delete". Before KitKat, the
     * refresh handler also gets message 10, and both messages are delayed by 2000 ms. From KitKat
     * on, only the read message is sent, and at once. The action bar drops its custom view and
     * takes the contact color, the adapter hides its checkboxes, and the menu is rebuilt.
     */
    static void refreshAfterDelete(ConversationDetailFragment fragment) {
        if (fragment.conversationAdapter != null) {
            Message message = fragment.readHandler.obtainMessage(4);
            Bundle bundle = new Bundle();
            bundle.putBoolean("needs_refresh", true);
            bundle.putString("message_status", "delete");
            message.setData(bundle);
            if (!AppUtils.isKitKatOrLater()) {
                fragment.refreshHandler.sendEmptyMessageDelayed(10, 2000L);
                fragment.readHandler.sendMessageDelayed(message, 2000L);
            } else {
                DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                        "no need to handle for kit kat, marked bas read by library.");
                fragment.readHandler.sendMessage(message);
            }
        }
        fragment.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fragment.getSupportActionBar().setDisplayShowCustomEnabled(false);
        fragment.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(fragment.contactColor));
        com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(fragment, fragment.contactColor);
        fragment.conversationAdapter.checkboxVisible = false;
        fragment.invalidateOptionsMenu();
    }

    /**
     * Places a call for the thread; onOptionsItemSelected uses it for single-SIM devices and when
     * only SIM slot 0 is ready. Nothing happens unless isWiFiCallingFeatureEnabled is true or the
     * second FeaturesUtil calling check is false. For a contact with several numbers, the number
     * bound to the thread is called. Otherwise nonContactNumber is called, and with no number at
     * all a toast is shown.
     */
    final void formGroupConversationDetailList2() {
        if (FeaturesUtil.isWiFiCallingFeatureEnabled(getApplicationContext())
                || !FeaturesUtil.isElloCallingFeatureEnabled(getApplicationContext())) {

            if ((this.contactId > 0) && (contactNumbers != null)
                    && (contactNumbers.size() > 1)) {
                DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                        "contactId > 0 && numberList != null && numberList.size() > 1");
                ArrayList<NgnPhoneNumber> numbers = new ArrayList<NgnPhoneNumber>();

                for (NgnPhoneNumber phoneNumber : contactNumbers) {
                    if (!numbers.contains(phoneNumber)) {
                        numbers.add(phoneNumber);
                    }
                }

                String defaultCallNumber = null;
                if (contactNumbers.size() > 1) {
                    try {
                        defaultCallNumber = Engine.initMediaStack()
                                .getMessagingService()
                                .getMessagingNumber(ConversationActivity.threadId);
                        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                                "sendMessage multi number defaultCallNumber: "
                                + defaultCallNumber);
                    } catch (NumberFormatException e) {
                        DebugLog.logError("SmartChat:"+"ConversationDetailFragment",
                                "sendMessage Invalid thread Id so not proceeding." + e.toString());
                        e.printStackTrace();
                    }
                }

                DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "defaultCallNumber : " + defaultCallNumber);

                // defaultCallNumber stays null when getMessagingNumber threw or returned null. In
                // that case no call is made and no toast is shown.
                if (defaultCallNumber != null) {
                    makeCall(defaultCallNumber);
                }

            } else if (this.nonContactNumber != null) {
                makeCall(this.nonContactNumber);
            } else {
                Toast.makeText(this, getString(2131559054), Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Starts a call for the thread; onOptionsItemSelected chooses it when only SIM slot 1 is
     * ready. The number is picked as in formGroupConversationDetailList2. On dual-SIM devices it
     * does not dial directly: DeviceManager.setDefaultSmsSubscription gets the number and the
     * argument 1, and AppUtils.scheduleAlarm is set. On other devices, initiateCall dials. With no
     * number, a toast is shown.
     */
    final void deleteDraftMessage() {
        if ((this.contactId > 0) && (contactNumbers != null)
                && (contactNumbers.size() > 1)) {
            DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                    "contactId > 0 && numberList != null && numberList.size() > 1");
            ArrayList<NgnPhoneNumber> numbers = new ArrayList<NgnPhoneNumber>();

            for (NgnPhoneNumber phoneNumber : contactNumbers) {
                if (!numbers.contains(phoneNumber)) {
                    numbers.add(phoneNumber);
                }
            }

            String defaultCallNumber = null;
            if (contactNumbers.size() > 1) {
                try {
                    defaultCallNumber = Engine.initMediaStack()
                            .getMessagingService()
                            .getMessagingNumber(ConversationActivity.threadId);
                    DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                            "sendMessage multi number defaultCallNumber: "
                                    + defaultCallNumber);
                } catch (NumberFormatException e) {
                    DebugLog.logError("SmartChat:"+"ConversationDetailFragment",
                            "sendMessage Invalid thread Id so not proceeding." + e.toString());
                    e.printStackTrace();
                }
            }

            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "defaultCallNumber : " + defaultCallNumber);

            if (defaultCallNumber != null) {
                DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                        "initiate call for contact via TDM");
                if (AppUtils.hasDualSim()) {
                    DeviceManager.getInstance(this).setDefaultSmsSubscription(this, defaultCallNumber, 1);
                    AppUtils.scheduleAlarm(this);
                } else {
                    initiateCall(defaultCallNumber);
                }
            }

        } else if (this.nonContactNumber != null) {
            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                    "initiate call for non contact via TDM");
            if (AppUtils.hasDualSim()) {
                DeviceManager.getInstance(this).setDefaultSmsSubscription(this, nonContactNumber, 1);
                AppUtils.scheduleAlarm(this);
            } else {
                initiateCall(nonContactNumber);
            }
        } else {
            Toast.makeText(this, getString(2131559054), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Shows or hides the attachment picker panel. The background is set to a darkened contactColor
     * on every call, and tinted with contactColor when material styling is on, so the panel
     * follows the current contact after onNewIntent.
     */
    final void toggleAttachmentLayout() {
        RelativeLayout attachmentLayout = (RelativeLayout) findViewById(2131493051);

        attachmentLayout.setBackgroundColor(com.ixvolia.ello.ui.AppUtils.darkenColor(contactColor));

        if (FeatureFlags.isMaterialEnabled()) {
            attachmentLayout.setBackgroundTintList(ColorStateList
                    .valueOf(contactColor));
        }
        if (attachmentLayout.getVisibility() == View.VISIBLE) {
            attachmentLayout.setVisibility(View.GONE);
        } else {
            attachmentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empties both text fields and lets clearMessageComposer reset the rest of the composer.
     * draftText is set to null, so text that onDestroy stored there is dropped.
     */
    private void clearInputFields() {
        if (this.typeMessage != null) {
            this.typeMessage.setText("");
        }

        if (this.textMessageAttachment != null) {
            this.textMessageAttachment.setText("");
        }

        clearMessageComposer();
        draftText = null;
    }

    /**
     * Chooses the hint for the text field. A separate hint resource is used when the wifiSms tag
     * is set, the client is registered and IP calling is off; otherwise the hint is the variant
     * from ConversationUiProvider. typeMessage must already be assigned.
     */
    final void updateHint() {
        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "setTextHintEllo()");
        if (RegistrationRulesUtil.RegFeatureTags.wifiSms
                && com.selnevan.ello.ngn.cache.FeatureFlags.registered
                && !FeaturesUtil.isIPCallingEnabled()) {
            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                    "setTextHintEllo() set hint text_message_hint_wifi");
            this.typeMessage
                    .setHint(2131559038);
        } else {
            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                    "setTextHintEllo() set hint text_message_hint");
            this.typeMessage.setHint(ConversationUiProvider.getInstance()
                    .getVariant());
        }
    }

    /**
     * Removes this thread's stored draft through the draft service, using command 3. The key is
     * built exactly as in loadDraftMessage, so it matches the draft that was saved. It is called
     * when empty text is saved, when an image is attached, and when a delete empties the thread.
     */
    final void deleteDraftMessage2() {
        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "Enter deleteDraftMessage");
        DraftsMessageModel draftsMessageModel = new DraftsMessageModel();
        draftsMessageModel.setGroupId(threadId);

        if ((contactNumbers != null) && (contactNumbers.size() > 0)
                && (contactNumbers.get(0) != null)) {

            if (contactNumbers.size() > 1) {
                try {
                    String messagingNumber = Engine.initMediaStack().getMessagingService()
                            .getMessagingNumber(threadId);

                    DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                            "getDraftMessage messagingNumber: "
                            + messagingNumber);
                    draftsMessageModel.setContactNumber(new NgnPhoneNumber(
                            messagingNumber));
                } catch (NumberFormatException e) {
                    DebugLog.logWarn("SmartChat:"+"ConversationDetailFragment",
                            "getDraftMessage Invalid thread Id so not proceeding.");
                    e.printStackTrace();
                }
            } else {
                DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                        "getDraftMessage contactNumber: "
                        + contactNumbers.get(0));
                draftsMessageModel.setContactNumber(contactNumbers.get(0));
            }
        } else if (nonContactNumber != null) {
            draftsMessageModel.setContactNumber(new NgnPhoneNumber(
                    nonContactNumber));
        }

        Intent draftsIntent = new Intent(this, BaseDraftHelperService.class);
        draftsIntent.putExtra("command", 3);
        draftsIntent.putExtra("draftsDataModel", draftsMessageModel);
        startService(draftsIntent);
    }

    /**
     * Receives replies from the draft service. Replies are dropped once activityFinished is set,
     * either by onDestroy or by onCreate finishing for a missing thread, so a late load cannot
     * touch a closing screen. Code 2, the load reply, hands resultData to LoadDetailRunnable on
     * the main thread; other codes are ignored.
     */
    @Override
    public final void onResult(int resultCode, Bundle resultData) {
        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "Enter onReceiveResult..");

        if (activityFinished) {
            DebugLog.logWarn("SmartChat:"+"ConversationDetailFragment",
                    "Activity is finished so ignoring the display of draft message and returning from here");
            return;
        }
        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "resultCode : " + resultCode);

        switch (resultCode) {
            case 2:
                runOnUiThread(new LoadDetailRunnable(this, resultData));
                break;
            default:
                break;
        }
    }

    /**
     * Handles results from the pickers and cameras this screen starts. A result other than
     * RESULT_OK (-1) only restores focus to the last focused text field. Request codes, as the log
     * lines name them: 1 background image, 10 camera photo, 11 and 13 video, 12 gallery photo, 14
     * ringtone picker, 16 audio file, 17 shared contact. The media cases end in displayAttachment
     * with the matching type. Case 1 instead stores the image path in settings and uses the image
     * as a background.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "Enter onActivityResult");
        if (resultCode == -1) {
            Uri uri = null;
            switch (requestCode) {
                case 1:
                    this.draftSnapshot = ImageAttachmentModel.getAttachmentPath(this,
                            data.getData());

                    if (this.draftSnapshot != null) {
                        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                                "selectedImagePath : " + this.draftSnapshot);
                        NgnSettings msettings = Engine.initMediaStack().getSettings();
                        // The path is saved under IMAGE_PATH, which onCreate reads to restore this
                        // background on a later launch.
                        msettings.putString(ConfigKeys.IMAGE_PATH,
                                this.draftSnapshot);

                        msettings.reset();
                        BitmapDrawable backgroundDrawable;
                        // Decoding a full bitmap can exhaust memory. Each OutOfMemoryError
                        // triggers System.gc() and a retry, and the third attempt's error
                        // propagates.
                        try {
                            backgroundDrawable = new BitmapDrawable(
                                    this.draftSnapshot);
                        } catch (OutOfMemoryError e) {
                            DebugLog.logError("SmartChat:"+"ConversationDetailFragment",
                                    "OutOfMemoryError : " + e.toString());
                            System.gc();
                            try {
                                backgroundDrawable = new BitmapDrawable(
                                        this.draftSnapshot);
                            } catch (OutOfMemoryError e2) {
                                DebugLog.logError("SmartChat:"+"ConversationDetailFragment",
                                        "OutOfMemoryError : "
                                        + e.toString());
                                System.gc();
                                backgroundDrawable = new BitmapDrawable(
                                        this.draftSnapshot);
                            }
                        }
                        this.snackbarLayout
                                .setBackgroundDrawable(backgroundDrawable);
                    } else {
                        DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                                "selectedImagePath is null");
                    }
                    break;
                case 10:
                    // A camera that writes to a supplied file can return no data. In that case
                    // cameraPictureUri, prepared before launch, is used and then cleared, so a
                    // later result cannot reuse it.
                    if (data == null
                            || (data != null && data.getData() == null)) {
                        uri = this.cameraPictureUri;
                        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                                "REQUEST_CODE_TAKE_PICTURE uri with data null: " + uri);
                        this.cameraPictureUri = null; // reset
                    } else {
                        uri = data.getData();

                        // A camera may return only a small Bitmap in the "data" extra, and
                        // createPhotoUri builds a URI from that intent.
                        if ((uri == null) && (data.getExtras() != null)
                                && ((data.getExtras().get("data") instanceof Bitmap))) {
                            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                                    "imageUri = null, Create URI from Intent");
                            uri = createPhotoUri(data);
                        }
                    }

                    DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "imageUri : " + uri);

                    displayAttachment(uri, 1, false, null);
                    break;
                case 13:
                case 11:
                    uri = data.getData();

                    DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                            "REQUEST_CODE_SHOOT_VIDEO||REQUEST_CODE_CHOOSE_VIDEO: videoUri : " + uri);

                    displayAttachment(uri, 2, false, null);
                    break;
                case 12:
                    uri = data.getData();

                    // Multi-select pickers can return ClipData instead of getData(). Only the
                    // first item is used, and a toast is shown when more were picked.
                    if ((uri == null) && (data.getClipData() != null)) {
                        ClipData clipData = data.getClipData();
                        if (clipData.getItemCount() > 1) {
                            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "Show Toast");
                            Toast.makeText(
                                    this,
                                    getResources().getString(
                                            2131559143),
                                    Toast.LENGTH_SHORT).show();
                        }
                        uri = clipData.getItemAt(0).getUri();
                    }

                    DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                            "REQUEST_CODE_CHOOSE_PHOTO; imageUri : " + uri);

                    displayAttachment(uri, 1, false, null);
                    break;
                case 14:
                    Uri extraUri = (Uri) data
                            .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "REQUEST_CODE_SEND_SONG: uri : " + extraUri);

                    // Picking the system default ringtone attaches nothing.
                    if (Settings.System.DEFAULT_RINGTONE_URI.equals(extraUri)) {
                        DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                                "Settings.System.DEFAULT_RINGTONE_URI.equals(audioUri)");
                    } else {
                        displayAttachment(extraUri, 3, false, null);
                    }
                    break;
                case 16:
                    uri = data.getData();

                    DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "audioUri : " + uri);

                    displayAttachment(uri, 3, false, null);
                    break;
                case 17:
                    DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                            "REQUEST_CODE_SHARE_CONTACT contact data : "
                                    + data.getData());
                    displayAttachment(data.getData(), 4, false, null);
                    break;
                default:
                    break;
            }
        } else
            setFocusedEditText(focusedEditText);

        DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "Exit onActivityResult");
    }

    /**
     * Back first leaves selection mode, then closes the attachment panel, and only then leaves the
     * screen.
     */
    @Override
    public void onBackPressed() {
        DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "onBackPressed()");
        RelativeLayout attachmentLayout = (RelativeLayout) findViewById(2131493051);

        if (this.conversationAdapter.checkboxVisible) {

            // Every item's starred flag is cleared along with the adapter's selection.
            for (ContactDetails item : conversationDetails) {
                item.starred = false;
            }

            this.conversationAdapter.selectAll = false;
            this.conversationAdapter.clearSelectedItems();
            enableComposer();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(false);
            // Here the action bar returns to a fixed resource color, whereas refreshAfterDelete
            // and onNewIntent use contactColor.
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(
                            2131296507)));
            com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, getResources().getColor(
                    2131296507));
            this.conversationAdapter.checkboxVisible = false;
            this.hasFocusedInput = false;
            invalidateOptionsMenu();
            updateActionModeViews();
            setViewForContactOrNonContact();
            this.conversationAdapter.notifyDataSetChanged();
        } else if (attachmentLayout.getVisibility() == View.VISIBLE) {
            attachmentLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles clicks routed to this activity. Only the attach button id, the one looked up in
     * onCreate, is acted on; the preview image also uses this listener but falls into default.
     * Attachments are refused while AvCallManager reports an active session and pull-back is
     * enabled. On KitKat and later, a snackbar is shown instead when this app is not the default
     * SMS app. Otherwise the panel is toggled, and the camera and gallery buttons get new
     * listeners on every click.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "onClick(View " + view + ", id " + id + ")...");
        switch (id) {
            case 2131493034:
                DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                        "Share button clicked");

                boolean isAttachmentCallActive = AvCallManager
                        .isActiveSession2();

                if (isAttachmentCallActive && RegistrationRulesUtil
                        .isPullBackEnabled()) {
                    Toast.makeText(this,
                            2131559061,
                            Toast.LENGTH_SHORT).show();
                    DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                            "MMS feature is not available during WiFi call.");
                    return;
                }

                if (AppUtils.isKitKatOrLater()
                        && !AppUtils.isDefaultSmsApp2()) {
                    DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "ShowSnack ShareButton  ");
                    showSnackbarWithAction();
                    return;
                }

                toggleAttachmentLayout();

                ImageButton cameraButton = (ImageButton) findViewById(2131493054);
                ImageButton galleryButton = (ImageButton) findViewById(2131493053);

                View.OnClickListener cameraListener = new CameraPermissionClickListener(this);
                View.OnClickListener photoListener = new TypeOptionClickListener(this);

                cameraButton.setOnClickListener(cameraListener);
                galleryButton.setOnClickListener(photoListener);
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "onConfigurationChanged()");
    }

    /**
     * Sets up the screen, and finishes at once when the intent carries EXIT or the engine has not
     * started. The order of steps matters. The camera URI is restored before any result can need
     * it, and the theme is set before setContentView. readIntentExtras runs before the adapter is
     * built from contactId, nonContactNumber and lastQuery. A missing thread ends the activity
     * before any receiver is registered. All composer views are looked up only when an action bar
     * exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "Enter onCreate()");
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra("EXIT", false)) {
            DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "Exit CDV Activity()");
            finish();
            return;
        } else if (!Engine.initMediaStack().isPhase2Started()) {
            DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                    "onCreate() called while Engine has not started.");
            finish();
            return;
        }

        this.savedRouteFlag = UiHelper.routeFlag;

        UiHelper.startSystemExitTimer();
        UiHelper.markSystemExitPending();

        // Restoring cameraPictureUri from saved state lets a camera result that arrives after the
        // activity was recreated still find the photo URI, which case 10 of onActivityResult
        // reads.
        restoreCameraPictureUri(savedInstanceState);
        setTheme(2131624352);

        activityFinished = false;

        DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "startHandlerThreads");
        this.progressDialog = DialogFactory.progressDialog(this, getResources()
                .getString(2131559006));
        // A HandlerThread at priority 10, the value of Process.THREAD_PRIORITY_BACKGROUND, gives
        // refreshHandler its Looper, so the messages sent to it are handled off the main thread.
        HandlerThread markAsReadHandlerThread = new HandlerThread(
                "MarkAsReadThread", 10);
        markAsReadHandlerThread.start();

        this.markAsReadLooper = markAsReadHandlerThread.getLooper();
        refreshHandler = new MessageReadHandler(markAsReadLooper);

        AppUtils.getDisplayWidth();

        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "picking normal layout");
        setContentView(2130968637);
        bottomBar = (LinearLayout) findViewById(2131493035);

        if (FeatureFlags.isMaterialEnabled()) {
            bottomBar.setBackgroundTintList(ColorStateList
                    .valueOf(NgnAppInfo.getContext().getResources()
                            .getColor(2131296456)));
        } else {
            com.ixvolia.ello.ui.AppUtils.setAndTintViewBackground(
                    bottomBar,
                    bottomBar.getBackground(),
                    NgnAppInfo.getContext().getResources()
                            .getColor(2131296456));
        }

        readIntentExtras(getIntent());
        conversationListView = ((ListView) findViewById(2131493172));

        conversationListener = new FragmentMessageCallback(this);

        // The adapter captures contactId, nonContactNumber and lastQuery as read above.
        // onNewIntent builds a new adapter rather than updating this one.
        this.conversationAdapter = new ConversationAdapter(this,
                this.contactId, this.nonContactNumber,
                this.conversationListener, this.lastQuery, this);

        formConversationList();

        // Only intents whose type is set and is not smscallintent are checked for a missing
        // thread; a null type skips the check. When the thread is gone, a toast is shown,
        // activityFinished is set so draft replies are ignored, and onCreate returns before
        // registering receivers.
        if (this.actionType != null
                && !this.actionType.equalsIgnoreCase("smscallintent")) {

            boolean threadDoesNotExists = !(Engine.initMediaStack()
                    .getMessagingService().threadExists(threadId));
            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                    "isThreadDoesNotExists: " + threadDoesNotExists);
            if (threadDoesNotExists == true) {
                Toast.makeText(this, getString(2131559037), Toast.LENGTH_LONG)
                        .show();
                activityFinished = true;
                finish();
            }

            if (threadDoesNotExists == true) {
                return;
            }
        }
        registerForEvents2();
        registerForSmsEvents();
        registerForMmsEvents();
        registerForSipEvents2();
        // isPaused is set once the four receivers are registered. onDestroy unregisters them only
        // while it is true and then resets it, so a second pass cannot unregister them again.
        isPaused = true;

        NgnSettings nSettings = Engine.initMediaStack().getSettings();

        // Without an action bar, none of the composer views below are found, and typeMessage and
        // the buttons stay null.
        if (getSupportActionBar() == null) {
            DebugLog.logError("SmartChat:"+"ConversationDetailFragment",
                    "null == getSupportActionBar");
        } else {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(
                            2131296507)));
            com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, getResources().getColor(
                    2131296507));

            if ((this.actionType != null)
                    && this.actionType.equalsIgnoreCase("notify")) {
                DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "clear notifications");
                Notifications.clearNotifications(NgnAppInfo.getContext());
            }

            this.snackbarLayout = (RelativeLayout) findViewById(2131493031);
            snackbarParent = (CoordinatorLayout) findViewById(2131493026);
            this.focusedEditText = this.typeMessage = ((EditTextBackEvent) findViewById(2131493038));
            this.attachedTextInfo = ((TextView) findViewById(2131493043));

            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                    "com.selnevan.ello.ngn.cache.FeatureFlags.registered : typeMessage : "
                    + this.typeMessage);

            // A background image saved through onActivityResult is restored here, with the same
            // gc-and-retry handling of OutOfMemoryError.
            String imagePath = nSettings.getString(ConfigKeys.IMAGE_PATH,
                    ConfigKeys.IMAGE_PATH_DEFAULT);
            if (imagePath != null) {
                DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "imagePath : "
                        + imagePath);
                try {
                    this.attachmentDrawable = new BitmapDrawable(
                            imagePath);
                    this.snackbarLayout
                            .setBackgroundDrawable(this.attachmentDrawable);
                } catch (OutOfMemoryError e) {
                    DebugLog.logError("SmartChat:"+"ConversationDetailFragment",
                            "OutOfMemoryError : " + e.toString());
                    System.gc();
                    try {
                        this.attachmentDrawable = new BitmapDrawable(
                                imagePath);
                        this.snackbarLayout
                                .setBackgroundDrawable(this.attachmentDrawable);
                    } catch (OutOfMemoryError e2) {
                        DebugLog.logError("SmartChat:"+"ConversationDetailFragment",
                                "OutOfMemoryError : " + e.toString());
                        System.gc();
                        this.attachmentDrawable = new BitmapDrawable(
                                imagePath);
                        this.snackbarLayout
                                .setBackgroundDrawable(this.attachmentDrawable);
                    }
                }
            } else {
                DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                        "imagePath is null");
            }

            this.attachButtonAlt = ((ImageButton) findViewById(2131493034));
            this.attachButtonAlt.setOnClickListener(this);
            this.attachButtonAlt.setVisibility(View.VISIBLE);
            this.attachButtonAlt.setImageResource(2130837750);
            this.sendButton1 = ((ImageButton) findViewById(2131493047));
            this.sendButton2 = ((ImageButton) findViewById(2131493171));
            // Bound as onNewIntent and ContactNumberLoader bind them, to the number read above.
            this.sendButton1.setOnClickListener(new SendButton1Listener(nonContactNumber, contactId));
            this.sendButton2.setOnClickListener(new SendButton2Listener(nonContactNumber, contactId));
            this.attachmentContainer = ((FrameLayout) findViewById(2131493039));

            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                    "com.selnevan.ello.ngn.cache.FeatureFlags.registered : "
                    + com.selnevan.ello.ngn.cache.FeatureFlags.registered);

            updateHint();

            // On KitKat and later, only the default SMS app may write SMS messages. So when this
            // app is not the default, the text field is made non-focusable and loses long-click.
            if (AppUtils.isKitKatOrLater()
                    && !AppUtils.isDefaultSmsApp2()) {
                this.typeMessage.setLongClickable(false);
                this.typeMessage.setFocusable(false);

            } else {
                this.typeMessage.setLongClickable(true);
            }

            // The Boolean tag starts as false on both text fields; onNewIntent resets it to false
            // before calling updateViewFocus.
            this.typeMessage.setTag(Boolean.valueOf(false));
            this.typeMessage
                    .setOnClickListener(new TextViewClickListener(this));
            this.typeMessage
                    .setOnTouchListener(new TypeMessageTouchListener(this));

            this.typeMessage
                    .setOnEditTextImeBackListener(new TypeMessageImeBackListener(this));
            this.typeMessage.addTextChangedListener(new TypeMessageTextWatcher(this));
            this.typeMessage
                    .setOnTextSelectionChangeListener(new TypeMessageSelectionListener(this));

            this.attachmentPreview = ((ImageView) findViewById(2131493040));
            this.attachmentPreview.setOnClickListener(this);
            this.attachmentPreview
                    .setOnLongClickListener(new AttachedThumbnailLongClickListener(this));

            this.textMessageAttachment = ((EditTextBackEvent) findViewById(2131493042));
            this.textMessageAttachment.setTag(Boolean.valueOf(false));
            TextAttachmentKeyListener attachmentKeyListener = new TextAttachmentKeyListener(this);
            this.textMessageAttachment.setOnEditTextImeBackListener(new TextAttachmentImeBackListener(this));
            this.textMessageAttachment.setOnTouchListener(new AttachmentTouchListener(this));
            this.textMessageAttachment.setOnKeyListener(attachmentKeyListener);
            this.textMessageAttachment.addTextChangedListener(new MessageTextWatcher(this));
            this.textMessageAttachment.setOnTextSelectionChangeListener(new TextSelectionListener(this));

            this.headerImage = ((ImageView) findViewById(2131493041));

            // A "decline" launch asks for the keyboard, and onWindowFocusChanged shows it once the
            // window has focus.
            if ((this.actionType != null)
                    && (this.actionType.equalsIgnoreCase("decline"))) {
                this.isSoftKbVisible = true;
            }

            // An "smscallintent" launch focuses the plain text field right away.
            if ((this.actionType != null)
                    && (this.actionType.equalsIgnoreCase("smscallintent")))
                updateViewFocus(this.typeMessage, true);

            updateSendButton2();

            // The composer starts without an attachment; resetComposer and setTransitionText2 then
            // set the initial layout.
            this.hasAttachment = false;
            resetComposer();
            setTransitionText2();
        }
    }

    /**
     * Builds the menu. The contact-info item gets one of two titles, depending on
     * isExistingContact. In selection mode (hasFocusedInput), the call item is hidden and false is
     * returned, which by Android's contract keeps the menu from being displayed. Otherwise the
     * superclass result is returned.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retValue = false;
        getMenuInflater().inflate(2131820548, menu);

        MenuItem callMenuItem = menu.findItem(2131493880);
        MenuItem findContactTextItem = menu.findItem(2131493881);

        if (this.isExistingContact) {
            findContactTextItem.setTitle(getApplicationContext().getResources()
                    .getString(2131559132));
        } else
            findContactTextItem.setTitle(getApplicationContext().getResources()
                    .getString(2131559130));

        if (this.hasFocusedInput)
            callMenuItem.setVisible(false);
        else {
            callMenuItem.setVisible(true);
            retValue = super.onCreateOptionsMenu(menu);
        }
        return retValue;
    }

    /**
     * Tears down the screen. When the engine has not started, it only finishes and skips all
     * cleanup. Otherwise activityFinished is set so draft replies are ignored, and the receivers
     * are unregistered once. The text of both fields is kept in draftText when non-empty. Send and
     * session state are reset, open dialogs are dismissed, and any message still being sent is
     * cancelled.
     */
    @Override
    protected void onDestroy() {
        DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "onDestroy()");

        super.onDestroy();

        if (!Engine.initMediaStack().isPhase2Started()) {
            DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                    "onCreate() called while Engine has not started.");
            finish();
            return;
        }

        SmartChatApplication.markStarted();

        activityFinished = true;

        ConversationListUtil.enableItemClick();

        if (this.isPaused) {
            // The four receivers registered in onCreate are released here together.
            unregisterReceiver(this.sipReceiver);
            unregisterReceiver(this.smsReceiver);
            unregisterReceiver(this.messageUpdateReceiver);
            unregisterReceiver(this.mmsReceiver);
            this.isPaused = false;
        }

        if ((this.typeMessage != null) && (this.typeMessage.getText() != null)
                && (this.textMessageAttachment != null)
                && (this.textMessageAttachment.getText() != null)) {

            // Example: a plain field of "hi" and a caption field of "" give "hi". Two empty fields
            // give "", and draftText is then left unchanged.
            String typeMessageTxt = this.typeMessage.getText().toString()
                    + this.textMessageAttachment.getText().toString();

            if (!typeMessageTxt.isEmpty()) {
                draftText = (this.typeMessage.getText().toString() + this.textMessageAttachment
                        .getText().toString());
            }
        }

        sendState = 0;

        this.recipientNumbers = null;
        this.sessionId = 0L;

        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

        if ((this.makeCallDialog != null) && this.makeCallDialog.isShowing()) {
            this.makeCallDialog.dismiss();
        }

        if (this.sendingMessage != null) {
            this.sendingMessage.cancel(true);
        }

        RegistrationRulesUtil.roveOutDeferred = false;
    }

    /**
     * During an active AvCallManager session, the volume keys adjust the voice call stream and are
     * consumed by returning true, so the default handling does not adjust another stream as well.
     * Back only clears isSoftKbVisible and still reaches the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "onKeyDown: called keyCode: "
                + keyCode);

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "onKeyDown: KEYCODE_BACK");
                this.isSoftKbVisible = false;
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
                DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                        "onKeyDown: Volume UP trigger");
                if (AvCallManager.isActiveSession2()) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                            AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                        "onKeyDown: Volume down trigger");
                if (AvCallManager.isActiveSession2()) {
                    audioManager.adjustStreamVolume(
                            AudioManager.STREAM_VOICE_CALL,
                            AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reuses this activity for another launch intent, possibly for a different thread. It first
     * decides whether the intent targets the conversation already shown. If not, the old draft
     * listener is detached, the old thread's draft is saved and the composer is emptied, all while
     * threadId and the numbers still describe the old thread. readIntentExtras then switches to
     * the new thread. After that, the hint, adapter, list, send button listeners, version dialogs
     * and selection state are rebuilt.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "Enter onNewIntent");
        if (intent.getBooleanExtra("EXIT", false)) {
            DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "Exit CDV Activity()");
            finish();
            return;
        } else if (!Engine.initMediaStack().isPhase2Started()) {
            DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                    "onCreate() called while Engine has not started.");
            finish();
            return;
        }

        Bundle modelBundle = intent.getExtras();
        String inComingPhoneNumber = modelBundle.getString("contact_number");
        int inComingContactId = modelBundle.getInt("contact_id");

        // whether the incoming intent targets the conversation already shown
        boolean sameThreadDiffUser = false;
        // A positive incoming contact id is compared by id; otherwise the numbers are compared
        // with NgnPhoneNumber.isSameNumber. With no contact id and no current number, the result
        // stays false, and the intent is treated as a different thread.
        if (inComingContactId > 0) {
            if (inComingContactId == this.contactId) {
                sameThreadDiffUser = true;
            } else {
                sameThreadDiffUser = false;
            }
        } else if (this.nonContactNumber != null
                && inComingPhoneNumber != null) {
            sameThreadDiffUser = NgnPhoneNumber
                    .isSameNumber(inComingPhoneNumber, this.nonContactNumber);
        }
        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                "isActiveUser() : " + sameThreadDiffUser);

        if (!sameThreadDiffUser) {
            if (this.draftResultReceiver != null) {
                this.draftResultReceiver.setListener(null);
            }

            // A draft is saved only when the old thread has messages in the adapter.
            if (this.conversationAdapter.getCount() > 0) {
                saveDraftMessage();
            } else {
                DebugLog.logWarn("SmartChat:"+"ConversationDetailFragment",
                        "No Conversations exists for the thread. So don't store draft message");
            }

            clearAttachment();
            clearInputFields();

            // If the keyboard was marked open, focus is dropped from whichever field was active,
            // which is the caption field when an attachment is shown.
            if (this.isSoftKbVisible) {
                if (this.hasAttachment) {
                    this.textMessageAttachment.setTag(Boolean.valueOf(false));
                    updateViewFocus(this.textMessageAttachment, false);
                } else {
                    this.typeMessage.setTag(Boolean.valueOf(false));
                    updateViewFocus(this.typeMessage, false);
                }
                this.isSoftKbVisible = false;
                DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                        "set   isSoftKBVisible:" + isSoftKbVisible);
            }
        }

        readIntentExtras(intent);

        if ((this.actionType != null)
                && this.actionType.equalsIgnoreCase("decline")) {
            this.isSoftKbVisible = this.actionType.equalsIgnoreCase("decline");
        }
        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                "nonContactNumber : " + this.nonContactNumber
                + " isSoftKBVisible: " + this.isSoftKbVisible);
        if ((this.actionType != null)
                && this.actionType.equalsIgnoreCase("notify")) {
            Notifications.clearNotifications(NgnAppInfo.getContext());
        }

        updateHint();
        this.conversationListener = new FragmentMessageCallbackSecond(this);

        // For a new thread, the draft load waits until readIntentExtras has set threadId and the
        // numbers, so the request carries the new thread's key.
        if (!sameThreadDiffUser) {
            resetComposer();
            this.hasAttachment = false;
            loadDraftMessage();
            setTransitionText2();
        }

        // The send buttons are rebound with the number and id just read, so sends go to the new
        // conversation.
        this.sendButton1.setOnClickListener(null);
        this.sendButton1.setOnClickListener(new SendButton1Listener(
                nonContactNumber, contactId));

        this.sendButton2.setOnClickListener(null);
        this.sendButton2.setOnClickListener(new SendButton2Listener(
                nonContactNumber, contactId));

        // A conversation with no contact name shows the number instead.
        if (this.contactName == null) {
            this.contactName = this.nonContactNumber;
        }
        setViewForContactOrNonContact();

        this.conversationAdapter = new ConversationAdapter(this,
                this.contactId, this.nonContactNumber,
                this.conversationListener, this.lastQuery, this);

        formConversationList();

        updateSendButton2();
        // Message 10 goes to the background refresh handler for the new thread, as it does in
        // onStart.
        refreshHandler.sendEmptyMessage(10);
        displayClientVersionPopUp2(this);

        if (this.deleteDialog != null) {
            this.deleteDialog.dismiss();
            this.deleteDialog = null;
        }
        enableComposer();

        // Selection mode is cleared as in onBackPressed, but the action bar takes contactColor.
        for (ContactDetails item : conversationDetails) {
            item.starred = false;
        }

        this.conversationAdapter.selectAll = false;
        this.conversationAdapter.clearSelectedItems();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(contactColor));

        com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, contactColor);
        this.conversationAdapter.checkboxVisible = false;
        this.hasFocusedInput = false;
        invalidateOptionsMenu();
    }

    /**
     * Handles the menu. The call item is refused during a call. On dual-SIM devices with both
     * slots ready, it opens a SIM chooser dialog. With one ready slot, it calls directly, through
     * formGroupConversationDetailList2 for slot 0 or deleteDraftMessage for slot 1; with neither,
     * nothing happens. The contact-info item opens contact details or an add-contact screen, and
     * the delete item toggles selection mode. Unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isActionDone = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "home");
                finish();
                break;
            case 2131493879:
                DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "Settings");
                ConversationListUtil.launchActivity2(this, 6, 0);
                break;
            case 2131493880:
                DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "call");

                if (InCallActivity.isInCall) {
                    Toast.makeText(
                            getApplicationContext(),
                            getApplicationContext().getResources().getString(
                                    2131559237), Toast.LENGTH_LONG)
                            .show();
                } else if (AppUtils.hasDualSim()) {
                    if (TelephonyInfo.getInstance(this).getSimState(0) == android.telephony.TelephonyManager.SIM_STATE_READY &&
                            TelephonyInfo.getInstance(this).getSimState(1) == android.telephony.TelephonyManager.SIM_STATE_READY) {

                        DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                                "Showing Dual SIM Pop-up");

                        // The chooser dialog has one container per SIM, tinted like the labels in
                        // setTransitionText2. Each container listener and the no button receive
                        // the dialog, so they can dismiss it.
                        final Dialog dialog = new Dialog(this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(2130968646);

                        LinearLayout simContainer1 = (LinearLayout) dialog.findViewById(2131493209);
                        LinearLayout simContainer2 = (LinearLayout) dialog.findViewById(2131493211);

                        Button noButton = (Button) dialog.findViewById(2131493213);

                        AppCompatTextView titleText1 = (AppCompatTextView) dialog.findViewById(2131493210);
                        AppCompatTextView titleText2 = (AppCompatTextView) dialog.findViewById(2131493212);

                        titleText1.setSupportBackgroundTintList(ColorStateList
                                .valueOf(NgnAppInfo
                                        .getContext()
                                        .getResources()
                                        .getColor(2131296505)));

                        titleText2.setSupportBackgroundTintList(ColorStateList
                                .valueOf(NgnAppInfo
                                        .getContext()
                                        .getResources()
                                        .getColor(2131296506)));

                        simContainer1.setOnClickListener(new DismissAfterFragmentActionListener(this, dialog));
                        simContainer2.setOnClickListener(new DismissAfterFragmentAltListener(this, dialog));
                        noButton.setOnClickListener(new DismissOnlyListener(this, dialog));

                        dialog.show();
                    } else if (TelephonyInfo.getInstance(this).getSimState(0) == android.telephony.TelephonyManager.SIM_STATE_READY) {
                        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                                "Only SIM Slot 0 is ready. Initiate call using SIM Slot 0");
                        formGroupConversationDetailList2();
                    } else if (TelephonyInfo.getInstance(this).getSimState(1) == android.telephony.TelephonyManager.SIM_STATE_READY) {
                        DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                                "Only SIM Slot 1 is ready. Initiate call using SIM Slot 1");
                        deleteDraftMessage();
                    }

                } else {
                    DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "Not Dual SIM");
                    formGroupConversationDetailList2();
                }
                break;
            case 2131493881:
                DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "action_conatctinfo");
                boolean contactExists = false;
                // Contacts matching nonContactNumber are looked up. When several match, the first
                // id is opened. Otherwise contactId is used when a contact is known, and an
                // add-contact screen opens for the number when none is.
                List<Integer> contactIds = AppUtils
                        .getNumberContactIds(new NgnPhoneNumber(
                                this.nonContactNumber));

                if ((this.contactId > 0) || (contactIds != null)) {
                    contactExists = true;
                }
                DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                        "isContactExists : " + contactExists);

                if ((contactIds != null) && (contactIds.size() > 1)) {
                    int firstMultiContactId = ((Integer) contactIds.iterator()
                            .next()).intValue();
                    DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                            "Contact exists launch multi contact detail activity firstMultiContactId: "
                            + firstMultiContactId);
                    ConversationListUtil.launchActivity2(this, 10,
                            firstMultiContactId);
                } else if (contactExists) {
                    DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                            "Contact exists launch detail activity");
                    ConversationListUtil.launchActivity2(this, 10,
                            contactId);
                } else {
                    DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                            "Contact does not exists launch add contact activity");
                    ConversationListUtil.startContactActivity(this,
                            this.nonContactNumber);
                }
                break;
            case 2131493882:
                DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                        "action_deletemessage");

                // On KitKat and later, deleting is refused with a snackbar when this app is not
                // the default SMS app.
                if (AppUtils.isKitKatOrLater()
                        && !AppUtils.isDefaultSmsApp2()) {
                    DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                            "ShowSnack Delete Message  " + item.getItemId());
                    showSnackbarWithAction();
                    return true;
                }

                // Pressing delete in selection mode leaves it, restoring the same state as
                // onBackPressed.
                if (this.conversationAdapter.checkboxVisible) {
                    enableComposer();

                    for (ContactDetails contactDetailsItem : conversationDetails) {
                        contactDetailsItem.starred = false;
                    }

                    this.conversationAdapter.selectAll = false;
                    this.conversationAdapter.clearSelectedItems();
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowCustomEnabled(false);
                    getSupportActionBar().setBackgroundDrawable(
                            new ColorDrawable(getResources().getColor(
                                    2131296507)));
                    com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, getResources().getColor(
                            2131296507));
                    this.conversationAdapter.checkboxVisible = false;
                    this.hasFocusedInput = false;
                    invalidateOptionsMenu();
                } else {
                    // Entering selection mode disables the composer and send controls, and sets
                    // hasFocusedInput so onCreateOptionsMenu hides the menu. A footer holding a
                    // select-all checkbox, an action image and a counter replaces the action bar's
                    // title area.
                    if (typeMessage != null) {
                        typeMessage.setEnabled(false);
                    }

                    if (attachButtonAlt != null) {
                        attachButtonAlt.setEnabled(false);
                    }
                    this.sendButton1.setEnabled(false);
                    setSendEnabled(false);
                    this.hasFocusedInput = true;
                    invalidateOptionsMenu();
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    this.footerView = LayoutInflater.from(this).inflate(
                            2130968641, null);

                    this.selectAllCheckBox = ((AppCompatCheckBox) footerView
                            .findViewById(2131493191));

                    this.sendImage = ((ImageView) this.footerView
                            .findViewById(2131493193));

                    this.counterText = ((TextView) this.footerView
                            .findViewById(2131493194));

                    getSupportActionBar().setCustomView(footerView);
                    getSupportActionBar().setDisplayShowCustomEnabled(true);
                    // Zeroing the toolbar's content insets lets the custom view span the full
                    // width.
                    Toolbar parent = (Toolbar) footerView.getParent();

                    if (parent != null) {
                        parent.setContentInsetsAbsolute(0, 0);
                    }

                    this.conversationAdapter.checkboxVisible = true;

                    // The adapter is given the select-all checkbox and counter views, together
                    // with the checkboxVisible flag set above.
                    this.conversationAdapter.setHeaderViews(
                            this.selectAllCheckBox,
                            this.counterText);

                    this.selectAllCheckBox
                            .setOnClickListener(new SelectAllCheckListener(this));
                    this.sendImage.setOnClickListener(new BulkActionClickListener(
                            this));
                }

                updateActionModeViews();
                setViewForContactOrNonContact();
                this.conversationAdapter.notifyDataSetChanged();
                break;
            default:
                isActionDone = super.onOptionsItemSelected(item);
        }
        return isActionDone;
    }

    /**
     * Leaving the foreground clears visible and firstLoadDone, and remembers the first visible
     * row, which onResume restores.
     */
    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
        this.firstLoadDone = false;
        if (this.conversationListView != null) {
            this.savedScrollIndex = this.conversationListView
                    .getFirstVisiblePosition();
        }
    }

    /**
     * Request code 125 is the camera permission request. When AppUtils reports the permission
     * granted, handleAttachmentChoice(0) continues and the attachment panel is toggled. A denial
     * does nothing, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 125:
                DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                        "onRequestPermissionsResult");
                if (AppUtils.isCameraPermissionGranted()) {
                    DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                            "Requested camera permission granted");
                    handleAttachmentChoice(0);
                    toggleAttachmentLayout();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }

    }

    /**
     * Brings the screen to the foreground. The draft is reloaded on each resume, matching the save
     * in onStop. When this app is not the default SMS app, open delete dialogs are closed and
     * selection mode is left. The attach button is shown only when isAttachmentEnabled returns
     * true. Then the recipient lists are rebuilt, the list is scrolled, and any open popup menu is
     * dismissed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "onResume()");

        this.mmsFlag = false;
        loadDraftMessage();

        if (!AppUtils.isDefaultSmsApp2()) {

            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                    "Enter dismissDeleteOptionsWhenNotDefault");

            if ((deleteDialog != null) && deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }

            if ((this.conversationAdapter.progressDialog != null)
                    && this.conversationAdapter.progressDialog.isShowing()) {
                this.conversationAdapter.progressDialog.dismiss();
            }
            if ((this.conversationAdapter.dialog != null)
                    && this.conversationAdapter.dialog.isShowing()) {
                this.conversationAdapter.dialog.dismiss();
            }

            enableComposer();

            for (ContactDetails item : conversationDetails) {
                item.starred = false;
            }

            this.conversationAdapter.selectAll = false;
            this.conversationAdapter.clearSelectedItems();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(false);
            this.conversationAdapter.checkboxVisible = false;
            this.hasFocusedInput = false;
            invalidateOptionsMenu();
            this.conversationAdapter.notifyDataSetChanged();
        }

        boolean isAnyCallActive = isAttachmentEnabled();
        if ((this.attachButtonAlt != null) && isAnyCallActive) {
            this.attachButtonAlt.setVisibility(View.VISIBLE);
        } else {
            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                    "share button is hidden. enableAttachment = "
                    + isAnyCallActive);
            this.attachButtonAlt.setVisibility(View.GONE);
        }

        this.firstLoadDone = true;
        this.selectedNumbers = new ArrayList<NgnPhoneNumber>();
        this.recipientNumbers = new ArrayList<NgnPhoneNumber>();

        NgnPhoneNumber phoneNumber;
        // For a contact, both fields point to one list of all its numbers. For a bare number, each
        // field gets its own one-element list.
        if (this.contactId > 0) {
            this.selectedNumbers = new ArrayList<NgnPhoneNumber>(Engine.initMediaStack().getCallService()
                    .getNumbers(this.contactId));
            this.recipientNumbers = this.selectedNumbers;
        } else if (this.nonContactNumber != null) {
            phoneNumber = new NgnPhoneNumber(this.nonContactNumber);
            this.selectedNumbers.add(phoneNumber);
            this.recipientNumbers.add(phoneNumber);
        }

        // The first resume that has items scrolls to scrollPosition when it is 0 or more, and to
        // the last row otherwise. pendingRetries then becomes 1, so later resumes skip this step.
        // Example: with 25 items and a scrollPosition of -1, row 24 is selected.
        if ((this.pendingRetries == 0)
                && (this.conversationAdapter != null)
                && (this.conversationAdapter.getCount() != 0)) {
            int size = this.conversationAdapter.getCount() - 1;
            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                    "onResume() ::timesEntered == 0:size: " + size);

            if (this.scrollPosition >= 0) {
                scrollToPosition(this.scrollPosition);
                DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment", "xx setting scroll to "
                        + this.scrollPosition
                        + " adapterCount = "
                        + this.conversationAdapter.getCount());
            } else {
                DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                        "setting scroll to size " + size
                        + " mScrollPosition is = "
                        + this.scrollPosition);
                if (this.conversationListView != null) {
                    this.conversationListView.setSelection(size);
                }
            }
            this.pendingRetries = 1;
        }

        if ((popupMenu != null) && popupMenu.isMenuVisible()) {
            popupMenu.dismiss();
        }

        // This runs after the block above, so when both apply, the list ends at the
        // savedScrollIndex recorded in onPause.
        if ((this.conversationAdapter != null)
                && (this.conversationAdapter.getCount() != 0)
                && (this.conversationListView != null)) {
            this.conversationListView.setSelection(this.savedScrollIndex);
        }

    }

    /**
     * Each start refreshes the header, sends message 10 to the background refresh handler, and
     * checks the app version again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "onStart()");

        setViewForContactOrNonContact();
        refreshHandler.sendEmptyMessage(10);

        displayClientVersionPopUp2(this);
    }

    /**
     * Stopping drops selectedNumbers, which onResume rebuilds, and detaches the draft listener so
     * a late load reply is not applied. It saves the draft when the thread has messages.
     */
    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "onStop()");

        this.selectedNumbers = null;

        if (this.draftResultReceiver != null) {
            this.draftResultReceiver.setListener(null);
        }

        if (this.conversationAdapter.getCount() > 0) {
            saveDraftMessage();
        } else {
            DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                    "No Conversations exists for the thread. So don't store draft message");
        }
    }

    /**
     * List item clicks are re-enabled on every focus change. SoftKeyboardRunnable is posted to the
     * focused field after 200 ms when the window gains focus and isSoftKbVisible is set, on KitKat
     * or later, with this app as the default SMS app.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                "Return onWindowFocusChanged, hasFocus: " + hasFocus
                + " isSoftKBVisible:" + this.isSoftKbVisible);

        ConversationListUtil.enableItemClick();

        if (hasFocus && this.isSoftKbVisible) {
            DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "onWindowFocusChanged");

            if (AppUtils.isKitKatOrLater()
                    && AppUtils.isDefaultSmsApp2()) {

                this.focusedEditText.postDelayed(new SoftKeyboardRunnable(this), 200L);
            }
        } else {
            DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                    "Return onWindowFocusChanged, hasFocus false");
        }
    }

    /**
     * Callback that ConversationAdapter receives. onCreate and onNewIntent supply implementations
     * bound to this activity, and its one method takes the changed ContactDetails.
     */
    protected interface ConversationItemListener {
        void onItemUpdated(ContactDetails contactDetails);
    }

    /**
     * Carries the three inputs of CreateImageThumbnailTask as its single AsyncTask argument.
     */
    private final class AttachmentParams {
        Uri attachmentUri;
        boolean isResend;
        String attachType;

        public AttachmentParams(String attachTypeString, boolean IsMMSResend, Uri attachUri) {
            this.attachmentUri = attachUri;
            this.isResend = IsMMSResend;
            this.attachType = attachTypeString;
            DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", "DisplayAttachmentInfo: mAttachmentUri="
                    + this.attachmentUri +
                    " mIsMMSResend=" + this.isResend + " mAttachTypeString= "
                    + this.attachType);
        }
    }

    /**
     * Builds the image attachment model off the main thread and then shows it. onPreExecute sets
     * pendingResume and sends uiHandler message 9; onPostExecute sends message 10 first, so the
     * pair brackets the work even when validation fails. doInBackground picks the model
     * constructor. A resend passes the URI's last path segment with the type string, a new typed
     * attachment passes the URI with the type, and an untyped one passes only the URI.
     */
    final class CreateImageThumbnailTask extends AsyncTask {
        final ConversationDetailFragment fragment = ConversationDetailFragment.this;
        Uri attachmentUri = null;
        boolean needsSave = false;

        private CreateImageThumbnailTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            AttachmentParams attchParams = ((ConversationDetailFragment.AttachmentParams[]) params)[0];
            DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                    "CreateImageThumbnail : doInBackground()");
            this.attachmentUri = attchParams.attachmentUri;

            ImageAttachmentModel imageAttachmentModel = null;
            if (attchParams.attachType != null) {
                if (attchParams.isResend) {
                    DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                            "Resend the MMS message");
                    imageAttachmentModel = new ImageAttachmentModel(
                            ConversationDetailFragment.this, attchParams.attachmentUri.getLastPathSegment(),
                            attchParams.attachType);
                } else {
                    imageAttachmentModel = new ImageAttachmentModel(
                            ConversationDetailFragment.this, attchParams.attachmentUri,
                            attchParams.attachType);
                    this.needsSave = true;
                }
            } else {
                imageAttachmentModel = new ImageAttachmentModel(
                        ConversationDetailFragment.this, attchParams.attachmentUri);
            }
            return imageAttachmentModel;
        }

        @Override
        protected final void onPostExecute(Object params) {
            ImageAttachmentModel mAttachmentModel = (ImageAttachmentModel) params;
            DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                    "CreateImageThumbnail: onPostExecute() ");

            uiHandler.sendMessage(uiHandler.obtainMessage(10));
            String mContentType = mAttachmentModel.getContentType();
            Bitmap bitmap = mAttachmentModel.getThumbnail();

            DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                    "contentType : " + mContentType + " isImage : "
                    + ImageAttachmentModel.isImageContentType(mContentType)
                    + " size : " + mAttachmentModel.getImageSize()
                    + " bitmap : " + bitmap);

            // The model is rejected, with a toast and pendingResume cleared, when it has no image
            // content type, a size of 0 or less, or no thumbnail.
            if ((mContentType == null)
                    || !ImageAttachmentModel.isImageContentType(mContentType)
                    || (mAttachmentModel.getImageSize() <= 0) || (bitmap == null)) {
                DebugLog.logWarn("SmartChat:"+"ConversationDetailFragment",
                        "The ImageAttachmentModel is null");
                Toast.makeText(ConversationDetailFragment.this,
                        2131559000, Toast.LENGTH_SHORT).show();
                ConversationDetailFragment.this.pendingResume = false;
                updateSendButton2();
                return;
            }

            // Only a model that passed these checks is stored in attachmentModel and registered
            // with createOrReplaceAttachment.
            ConversationDetailFragment.this.attachmentModel = mAttachmentModel;
            createOrReplaceAttachment(mAttachmentModel);

            int availableSpace = AppUtils.getScaledWidth();
            int availableHeight = AppUtils.getScaledHeight();

            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();

            int targetImageWidth = 0;
            int targetImageHeight = 0;

            // The preview keeps the bitmap's aspect ratio. Wide images take the full scaled width
            // and others the full scaled height, using integer division. Example: a 400x200 bitmap
            // with a width of 300 becomes 300x150. A 200x400 bitmap with a height of 300 becomes
            // 150x300. Square images take the height branch.
            if (imageWidth > imageHeight) {
                targetImageWidth = availableSpace;
                targetImageHeight = imageHeight * availableSpace / imageWidth;
            } else {
                targetImageHeight = availableHeight;
                targetImageWidth = imageWidth * availableHeight / imageHeight;
            }

            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                    "imageWidth : " + imageWidth + " imageHeight : "
                            + imageHeight + " targetImageWidth : "
                            + targetImageWidth
                            + " targetImageHeight : "
                            + targetImageHeight);

            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                    targetImageWidth, targetImageHeight);

            attachmentPreview.setLayoutParams(params2);
            attachmentPreview.setImageBitmap(bitmap);
            attachmentPreview.setBackgroundResource(2130837581);

            if (typeMessage != null) {
                typeMessage.setVisibility(View.GONE);

                if (!typeMessage.getText().toString().isEmpty()
                        && (textMessageAttachment != null)) {
                    textMessageAttachment.setText(typeMessage.getText());
                    typeMessage.setText("");
                }
            }

            if (textMessageAttachment != null) {
                textMessageAttachment.setVisibility(View.VISIBLE);
                setFocusedEditText(ConversationDetailFragment.this.textMessageAttachment);
            }

            if (headerImage != null) {
                headerImage.setVisibility(View.GONE);
            }

            if (attachmentContainer != null) {
                attachmentContainer.setVisibility(View.VISIBLE);
                ImageAttachmentLongClickListener listener = new ImageAttachmentLongClickListener(
                        this, mAttachmentModel);
                attachmentContainer.setOnLongClickListener(listener);
                // Images larger than MAX_ATTACHMENT_SIZE, which defaults to 307200 in the units
                // getImageSize uses, are copied to a private file by CompressImageTask.
                // pendingResume stays true until that task ends.
                int mMaxAttachmentSize = Engine.initMediaStack().getSettings().getInt(
                        ConfigKeys.MAX_ATTACHMENT_SIZE,
                        307200);

                DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                        "result.getAttachmentSize() : "
                        + mAttachmentModel.getImageSize());
                if (mAttachmentModel.getImageSize() > mMaxAttachmentSize) {

                    // The extension is the text after the slash of the content type, so
                    // "image/jpeg" gives "jpeg". The file goes under filesDir/MMSAttachment and is
                    // named by the current time in milliseconds.
                    String fileExtension = mContentType.substring(
                            mContentType.indexOf("/") + 1,
                            mContentType.length());
                    long timeStamp = System.currentTimeMillis();
                    DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                            "contentType = "
                            + mContentType
                            + " fileExtension = "
                            + fileExtension);

                    String msg = getFilesDir().getAbsolutePath() + File.separator
                            + "MMSAttachment";

                    DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                            "getAbsolutePath = "
                            + getFilesDir().getAbsolutePath()
                            + " dirPath = "
                            + msg);

                    File files = new File(msg);

                    if (!files.exists()) {
                        files.mkdirs();
                    } else {
                        DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                                "directory already exists");
                    }

                    String imageName = timeStamp + "." + fileExtension;
                    // The destination path is stored in attachmentInfo.contentType, and the same
                    // string builds destFile.
                    ConversationDetailFragment.this.attachmentInfo.contentType = (files + "/" + imageName);

                    DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                            "mAttachmentInfo.mAttachmentImagePath  : "
                            + ConversationDetailFragment.this.attachmentInfo.contentType);

                    File destFile = new File(
                            ConversationDetailFragment.this.attachmentInfo.contentType);
                    ImageCompressParams compressParams = new ImageCompressParams(
                            this.attachmentUri, destFile, mAttachmentModel);

                    CompressImageTask compressImageTask = new CompressImageTask();
                    compressImageTask.execute(new ImageCompressParams[]{compressParams});
                    ConversationDetailFragment.this.pendingResume = true;
                } else {
                    ConversationDetailFragment.this.pendingResume = false;

                    updateSendButton2();
                    DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                            "doInBackground size of the image = "
                            + mAttachmentModel.getImageSize());
                }

            }
            super.onPostExecute(params);
        }

        @Override
        protected final void onPreExecute() {
            DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                    "CreateImageThumbnail: onPreExecute() ");
            ConversationDetailFragment.this.pendingResume = true;
            uiHandler.sendMessage(uiHandler.obtainMessage(9));
            super.onPreExecute();
        }
    }

    /**
     * Inputs for CompressImageTask: the source URI, the destination file, the model that performs
     * the copy, and a compress flag that the constructor sets to true.
     */
    private final class ImageCompressParams {
        Uri uri;
        File file;
        boolean shouldCompress;
        ImageAttachmentModel model;

        public ImageCompressParams(Uri uri, File file, ImageAttachmentModel model) {
            this.uri = uri;
            this.file = file;
            this.shouldCompress = true;
            this.model = model;
        }
    }

    /**
     * Copies the oversized image into the destination file through ImageAttachmentModel.copyFile,
     * on a background thread, and reports the outcome. onPreExecute shows a progress toast and
     * sets pendingResume. A null source URI counts as success without copying. A UtilException
     * counts as failure, which shows an error toast and clears the composer. In both cases
     * pendingResume is cleared and the send button updated.
     */
    private final class CompressImageTask extends AsyncTask {
        private Boolean compressImage(ImageCompressParams... completeParams) {

            if (completeParams[0].uri != null) {
                DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                        " doInBackground params[0].mFile = "
                        + completeParams[0].file);
                try {

                    completeParams[0].model.copyFile(
                            ConversationDetailFragment.this, completeParams[0].uri,
                            completeParams[0].file,
                            completeParams[0].shouldCompress);
                } catch (UtilException e) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return compressImage((ImageCompressParams[]) (params));
        }

        @Override
        protected final void onPostExecute(Object params) {
            Boolean result = (Boolean) params;
            if (result) {
                DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment", " Image comprssed successfully ");
            } else {
                Toast snackBar = Toast
                        .makeText(ConversationDetailFragment.this,
                                2131559024,
                                Toast.LENGTH_LONG);

                if (ConversationDetailFragment.this.isSoftKbVisible) {
                    snackBar.setGravity(Gravity.CENTER, 0, 0);
                }
                snackBar.show();
                clearMessageComposer();
            }

            ConversationDetailFragment.this.pendingResume = false;

            updateSendButton2();
            // This toast is shown after both success and failure.
            Toast.makeText(NgnAppInfo.getContext(), 2131559003, Toast.LENGTH_SHORT)
                    .show();
            super.onPostExecute(params);
        }

        @Override
        protected final void onPreExecute() {
            DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                    " doInBackground onPreExecute(): ");
            ConversationDetailFragment.this.pendingResume = true;
            Toast toast = Toast.makeText(ConversationDetailFragment.this,
                    2131559002, Toast.LENGTH_LONG);
            if (ConversationDetailFragment.this.isSoftKbVisible) {
                toast.setGravity(Gravity.CENTER, 0, 0);
            }
            toast.show();
            super.onPreExecute();
        }
    }

    /**
     * Deletes the selection on a background thread, behind a non-cancelable progress dialog. On
     * success, the selection and composer are restored and a toast is shown. The activity then
     * finishes if the thread is gone; otherwise refreshAfterDelete updates the list. On failure,
     * only a toast is shown.
     */
    final class DeleteMessagesTask extends AsyncTask {
        private Dialog progressDialog;
        private boolean deleteLocked;
        private boolean selectAll;

        DeleteMessagesTask(boolean deleteLocked, boolean selectAll) {
            this.progressDialog = null;
            this.deleteLocked = deleteLocked;
            this.selectAll = selectAll;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The boolean result is autoboxed to the Boolean that onPostExecute casts back.
            return handleDeleteMessages(ConversationDetailFragment.this, this.deleteLocked, this.selectAll);
        }

        @Override
        protected final void onPostExecute(Object params) {
            Boolean bDeleteSuccess = (Boolean) params;
            DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                    "Enter onPostExecute deleteSuccess: " + bDeleteSuccess);

            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }

            if (bDeleteSuccess == true) {
                messageSent = true;

                conversationAdapter.selectAll = false;
                conversationAdapter.clearSelectedItems();
                enableComposer();
                hasFocusedInput = false;
                invalidateOptionsMenu();
                Toast.makeText(
                        ConversationDetailFragment.this,
                        ConversationDetailFragment.this.getResources().getString(
                                2131559148), Toast.LENGTH_SHORT).show();
                // A select-all delete that includes locked messages ends the thread here. The
                // adapter, stored draft and composer are cleared, and the screen closes without
                // asking the service.
                if (this.deleteLocked && this.selectAll) {
                    DebugLog.logInfo("SmartChat:"+"ConversationDetailFragment",
                            "SelectAllDeleteMessages Success. Finish and close the activity");
                    conversationAdapter.clear();
                    deleteDraftMessage2();
                    clearAttachment();
                    clearInputFields();
                    finish();
                    return;
                }

                // Other deletes may still have removed the thread, so the service is asked before
                // the list is refreshed.
                boolean threadIdDoesNotExists = false;
                threadIdDoesNotExists = !(Engine.initMediaStack()
                        .getMessagingService().threadExists(threadId));
                DebugLog.logDebug("SmartChat:"+"ConversationDetailFragment",
                        "isThreadDoesNotExists: " + threadIdDoesNotExists);
                if (threadIdDoesNotExists == true) {
                    conversationAdapter.clear();
                    deleteDraftMessage2();
                    clearAttachment();
                    clearInputFields();
                    finish();
                    return;
                }
                refreshAfterDelete(ConversationDetailFragment.this);
            } else {
                DebugLog.logWarn("SmartChat:"+"ConversationDetailFragment", "DeleteMessages Failed");
                Toast.makeText(ConversationDetailFragment.this,
                        getResources().getString(2131559142),
                        Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(params);
        }

        @Override
        protected final void onPreExecute() {
            this.progressDialog = DialogFactory
                    .progressDialog(
                            ConversationDetailFragment.this,
                            ConversationDetailFragment.this
                                    .getResources().getString(
                                            2131559147));
            // When DialogFactory returns null, the task runs without a progress dialog.
            if (this.progressDialog != null) {
                this.progressDialog.setCancelable(false);
                this.progressDialog.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                this.progressDialog.show();
            } else {
                DebugLog.logWarn("SmartChat:"+"ConversationDetailFragment",
                        "progressDialog == null : cannot show progress dialog");
            }
            super.onPreExecute();
        }
    }

    /**
     * Plain pair of an int code and a text. The constructor sets both, and neither field is final.
     */
    public static final class IntStringPair {
        int code;
        public String text;

        public IntStringPair(int code, String text) {
            this.code = code;
            this.text = text;
        }
    }
}
