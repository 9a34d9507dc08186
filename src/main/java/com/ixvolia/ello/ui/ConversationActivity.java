package com.ixvolia.ello.ui;

import android.os.Build;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.model.ContactDetails;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.IAttachmentModel;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.ConversationDetailUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.SmsSender;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the one-to-one and group conversation screens (ConversationDetailFragment and
 * GroupConversationDetailFragment): the composer and list state they share, the event receivers,
 * the background list refresh, mark-as-read and sending a text to one number.
 */
public abstract class ConversationActivity extends AppCompatActivity implements ConversationAdapter.ConversationCallback {
    private static final String TAG = "SmartChat:BaseFragment";

    /** The screen's receivers take the app's own broadcasts: not exported, as Android 13+ asks. */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return Build.VERSION.SDK_INT >= 33 ? super.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
                : super.registerReceiver(receiver, filter);
    }

    static int threadId;
    static String nonContactNumber;
    static boolean messageSent;
    static boolean scrollToLatest = true;
    static boolean firstLoadDone;
    static boolean groupRefreshPending;
    static boolean keyboardVisible;
    static Dialog makeCallDialog;
    static Dialog homeDialog;
    static DialogFragment menuDialog;
    static DialogFragment popupMenu;

    String actionType;
    String contactName;
    int contactId;
    NgnContact contact;
    List<NgnPhoneNumber> contactNumbers;
    ArrayList<NgnPhoneNumber> groupNumbers;
    ArrayList<NgnPhoneNumber> recipientNumbers;
    ArrayList<NgnPhoneNumber> selectedNumbers;
    static int groupId;
    String lastQuery;
    long rowId;
    long sessionId;
    int[] colors;
    int contactColor;
    static int bubbleColor;
    Object savedRouteFlag;

    boolean activityDestroyed;
    boolean activityFinished;
    boolean isActivityVisible;
    boolean isPaused;
    boolean isExistingContact;
    boolean cdvLoading;
    boolean forwardSmsFlag;
    boolean hasAttachment;
    boolean hasFocusedInput;
    boolean isSoftKbVisible;
    boolean isTextInTypeMessage;
    boolean imageCompressing;
    boolean mmsFlag;
    boolean pendingResume;
    boolean receiversRegistered;
    boolean deleteLockedMessages;
    boolean textSelected;
    TextChangedTask textChangedTask;

    int sendState;
    int messageLength;
    int pendingRetries;
    int pendingScrollIndex = -1;
    int pendingSendCode = -1;
    int pendingSendId;
    int savedScrollIndex;
    int scrollPosition = -1;

    EditTextBackEvent typeMessage;
    EditTextBackEvent textMessageAttachment;
    EditText focusedEditText;
    ImageButton attachButton;
    ImageButton attachButtonAlt;
    ImageButton cameraButton;
    ImageButton audioButton;
    ImageButton sendButton1;
    ImageButton sendButton2;
    ImageView attachmentImage;
    ImageView attachmentPreview;
    ImageView headerImage;
    ImageView thumbnailView;
    ImageView sendImage;
    FrameLayout attachmentContainer;
    FrameLayout thumbnailContainer;
    TextView attachedTextInfo;
    TextView counterText;
    TextView messageCountView;
    TextView statusText;
    RelativeLayout snackbarLayout;
    CoordinatorLayout snackbarParent;
    LinearLayout bottomBar;
    View footerView;
    View selectedMessageView;
    AppCompatCheckBox selectAllCheckBox;
    ListView conversationListView;
    ListView listView;
    BitmapDrawable attachmentDrawable;

    AttachmentInfo attachmentInfo;
    IAttachmentModel attachmentModel;
    IAttachmentModel currentAttachment;
    String attachmentPath;
    String draftSnapshot;
    String draftText;
    Uri cameraPictureUri;
    Object pendingAction;

    ConversationAdapter conversationAdapter;
    GroupConversationDetailAdapter groupAdapter;
    ArrayList<ContactDetails> conversationDetails = new ArrayList<ContactDetails>();
    com.ixvolia.ello.message.DraftMessageResultReceiver draftResultReceiver;
    com.ixvolia.ello.message.DraftMessageResultReceiver groupReceiver;
    Dialog deleteDialog;
    Dialog groupDialog;
    Dialog deleteImageDialog;
    Dialog progressDialog;
    Dialog invalidRecipientDialogAlt;
    AsyncTask markReadTask;
    AsyncTask sendingMessage;
    Looper markAsReadLooper;
    Handler refreshHandler;
    final Handler readHandler = new ViewUpdateHandler(this);
    final Handler uiHandler = new ConversationProgressDialogHandler(this);
    final com.selnevan.ello.ngn.cache.ContactService smsService = Engine.initMediaStack().getCallService();

    final BroadcastReceiver eventReceiver = new EventBroadcastReceiver(this);
    final BroadcastReceiver sipReceiver = new SipBroadcastReceiver(this);
    final BroadcastReceiver mmsReceiver = new ContextBroadcastReceiver(this);
    final BroadcastReceiver messageUpdateReceiver = new ConversationMessageStatusReceiver(this);
    /** The detail screen unregisters the receiver registerForEvents2 registers under this name. */
    final BroadcastReceiver smsReceiver = eventReceiver;

    /** MMS attachments need the app to be the default SMS app and MMS to be available. */
    static boolean isAttachmentEnabled() {
        return (!AppUtils.isKitKatOrLater() || AppUtils.isDefaultSmsApp2()) && com.ixvolia.mmslib.MmsLibWrapper.isMmsSupported();
    }

    static void onStaticActionButtonClicked() {
        DebugLog.logInfo(TAG, "onStaticActionButtonClicked");
        if (makeCallDialog != null && makeCallDialog.isShowing()) {
            makeCallDialog.dismiss();
        }
    }

    /**
     * Sends the text typed in the composer to number: over Wi-Fi (SIP) from SIM slot 0 when
     * registered for Wi-Fi calling, otherwise over the cellular network of the slot.
     */
    static void sendMessage(ConversationActivity activity, String number, int thread, int simSlot) {
        boolean mms = activity.hasAttachment && activity.attachmentInfo != null;
        String text = (mms ? activity.textMessageAttachment : activity.typeMessage).getText().toString();
        DebugLog.logInfo(TAG, "sendMessage to " + number + " thread " + thread + " simSlot " + simSlot + " mms " + mms);
        if (number == null || (!mms && text.trim().isEmpty())) {
            return;
        }
        messageSent = true;
        if (!mms) {
            SmsSender.sendWiFiSms(activity, number, text, com.selnevan.ello.ngn.cache.FeatureFlags.wifiRegistered, simSlot);
            activity.typeMessage.setText("");
        } else if (simSlot == 1) {
            android.widget.Toast.makeText(activity, R.string.mms_sim2_unsupported, android.widget.Toast.LENGTH_LONG).show();
            return;
        } else {
            com.ixvolia.mmslib.MmsLibWrapper.getInstance().sendMms(activity,
                    activity.attachmentInfo.attachmentModel.getThumbnail(), number, text,
                    com.selnevan.ello.activation.CellularStateMonitor.serviceAvailable);
            activity.resetComposer();
        }
        activity.draftText = null;
        activity.refreshConversationList(true, false, -1, -1, 3);
    }

    void onActionButtonClicked() {
        refreshConversationList(true, false, -1, -1, 3);
    }

    /** Registers the contact, network, time and MMS receivers. */
    void registerForEvents2() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
        filter.addAction("CELLULAR_SERVICE_STATUS");
        filter.addAction("SmartChat:PhoneStateListener.network_service_state");
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        registerReceiver(eventReceiver, filter);
    }

    void registerForSipEvents2() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
        filter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        registerReceiver(sipReceiver, filter);
    }

    void registerForMmsEvents() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"MMS_SEND_PROGRESS", "MMS_SAVED", "MMS_SENT", "MMS_ERROR",
                "MMS_RECEIVED", "MMS_DOWNLOADED", "MMS_DOWNLOAD_PROGRESS"}) {
            filter.addAction("com.ixvolia.mmslib." + action);
        }
        registerReceiver(mmsReceiver, filter);
    }

    void registerForSmsEvents() {
        registerReceiver(messageUpdateReceiver, new IntentFilter(
                com.selnevan.ello.services.messaging.common.MessagingActions.ACTION_MESSAGE_UPDATED));
    }

    /** Reloads the messages of this thread (or group) off the UI thread. */
    void refreshConversationList(boolean needsRefresh, boolean noRefresh, int eventId, int eventType, int dbChangeType) {
        new DetailRefreshTask(this, needsRefresh, noRefresh, eventId, eventType, dbChangeType).execute();
    }

    void refreshAllConversationDetailView2(boolean needsRefresh, boolean noRefresh, int eventId, int eventType, int dbChangeType) {
        refreshConversationList(needsRefresh, noRefresh, eventId, eventType, dbChangeType);
    }

    void refreshGroupConversationDetailView2(boolean needsRefresh, boolean noRefresh, int eventId, int eventType, int dbChangeType) {
        refreshConversationList(needsRefresh, noRefresh, eventId, eventType, dbChangeType);
    }

    /** The action bar's title and subtitle: the contact name and its number, or the number alone. */
    void setViewForContactOrNonContact() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(contactName != null ? contactName : nonContactNumber);
            getSupportActionBar().setSubtitle(contactId > 0 ? nonContactNumber : null);
        }
    }

    void updateContactNumbers(ArrayList numbers, int id) {
        if (id == contactId) {
            contactNumbers = numbers;
        }
    }

    void refreshContactDetails() {
        new ContactNumberLoader(this).run();
    }

    void updateRegistrationStatus(int status) {
        DebugLog.logInfo(TAG, "updateRegistrationStatus " + status);
        if (statusText != null) {
            statusText.setVisibility(status == 0 ? View.VISIBLE : View.GONE);
        }
    }

    void refreshStatusViews() {
        updateSendButton2();
    }

    void refreshCallState() {
        invalidateOptionsMenu();
    }

    void updateMmsProgress(int msgId) {
        refreshConversationList(true, false, msgId, -1, 3);
    }

    void showProgressDialog() {
        if (progressDialog != null && !isFinishing()) {
            progressDialog.show();
        }
    }

    void initiateVoiceChat(String number) {
        // Not registered for calls over Wi-Fi, the call goes to the cellular network, as from the dialer.
        if (!com.selnevan.ello.ui.util.RegistrationRulesUtil.RegFeatureTags.mmtel
                || !com.selnevan.ello.ngn.cache.FeatureFlags.wifiRegistered) {
            com.ixvolia.ello.ui.AppUtils.routeOverCellularNetwork(number, false);
            return;
        }
        sessionId = AvCallManager.makeCall2(number, MediaType.Audio, false);
        // The in-call screen shows the call, as for a call from the dialer.
        Intent in = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_PLACE_MO_CALL");
        in.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", number);
        in.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", sessionId);
        in.setClass(this, com.ixvolia.ello.incallui.TelephoneService.class);
        startService(in);
    }

    void makeCall(String number) {
        initiateVoiceChat(number);
    }

    void initiateCall(String number) {
        initiateVoiceChat(number);
    }

    /** Send buttons are enabled when there is text or an attachment. */
    void updateSendButton2() {
        boolean hasText = typeMessage != null && typeMessage.getText().toString().trim().length() > 0;
        boolean hasCaption = textMessageAttachment != null && textMessageAttachment.getText().toString().trim().length() > 0;
        setSendEnabled(hasText || hasCaption || hasAttachment);
    }

    void setSendEnabled(boolean enabled) {
        if (sendButton1 != null) {
            sendButton1.setEnabled(enabled);
        }
        if (sendButton2 != null) {
            sendButton2.setEnabled(enabled);
        }
    }

    void updateActionModeViews() {
        if (counterText != null && conversationAdapter != null) {
            counterText.setText(String.valueOf(conversationAdapter.getSelectedItems().size()));
        }
        invalidateOptionsMenu();
    }

    void createOrReplaceAttachment(IAttachmentModel model) {
        currentAttachment = model;
        attachmentModel = model;
        attachmentInfo = new AttachmentInfo();
        attachmentInfo.attachmentModel = model;
        hasAttachment = true;
    }

    void clearAttachment() {
        attachmentModel = null;
        currentAttachment = null;
        attachmentInfo = null;
        hasAttachment = false;
        if (attachmentContainer != null) {
            attachmentContainer.setVisibility(View.GONE);
        }
        if (thumbnailContainer != null) {
            thumbnailContainer.setVisibility(View.GONE);
        }
        if (textMessageAttachment != null) {
            textMessageAttachment.setVisibility(View.GONE);
        }
        if (typeMessage != null) {
            typeMessage.setVisibility(View.VISIBLE);
            focusedEditText = typeMessage;
        }
    }

    /** The caption's text goes on in the message box, as on the new-message screen. */
    void removeAttachment2() {
        if (typeMessage != null && textMessageAttachment != null) {
            typeMessage.setText(textMessageAttachment.getText());
            textMessageAttachment.setText("");
        }
        clearAttachment();
        updateSendButton2();
    }

    void clearMessageComposer() {
        if (typeMessage != null) {
            typeMessage.setText("");
        }
        if (textMessageAttachment != null) {
            textMessageAttachment.setText("");
        }
        draftText = null;
    }

    void resetComposer() {
        clearMessageComposer();
        clearAttachment();
    }

    /** Picks the attachment source: 0 camera, 1 gallery. */
    void handleAttachmentChoice(int choice) {
        Intent intent;
        if (choice == 0) {
            File file = new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(),
                    "camera_" + System.currentTimeMillis() + ".jpg");
            cameraPictureUri = Uri.fromFile(file);
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.ixvolia.ello.fileprovider", file));
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
        try {
            // The request codes both screens' onActivityResult take a picture under: 10 taken, 12 chosen.
            startActivityForResult(intent, choice == 0 ? 10 : 12);
        } catch (android.content.ActivityNotFoundException e) {
            DebugLog.logWarn(TAG, "No activity for attachment choice " + choice);
        }
    }

    Uri createPhotoUri(Intent data) {
        return (data != null && data.getData() != null) ? data.getData() : cameraPictureUri;
    }

    void restoreCameraPictureUri(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            cameraPictureUri = savedInstanceState.getParcelable("camera_picture_uri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("camera_picture_uri", cameraPictureUri);
    }

    /** Tells that messages need the default SMS app, with an action that asks for it. */
    void showSnackbarWithAction() {
        View parent = snackbarParent != null ? snackbarParent : findViewById(android.R.id.content);
        Snackbar.make(parent, String.format(getString(R.string.unavailable), getString(R.string.app_display_name)),
                Snackbar.LENGTH_LONG).setAction(R.string.default_sms_action, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDefaultSmsApp();
            }
        }).show();
    }

    /** Asks before removing the attached file. */
    void deleteImage() {
        deleteImageDialog = new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.remove_attachment_title)
                .setMessage(R.string.remove_attachment_message)
                .setPositiveButton(R.string.remove_attachment_yes, new YesButtonListener(this))
                .setNegativeButton(android.R.string.cancel, new NegativeButtonListener(this))
                .setOnKeyListener(new ConversationBackKeyListener(this))
                .create();
        deleteImageDialog.show();
    }

    /** The camera permission was refused for good: says where to turn it on. */
    void showCameraDeniedMessage() {
        View parent = snackbarParent != null ? snackbarParent : findViewById(android.R.id.content);
        Snackbar.make(parent, R.string.adhoc_camera_permission, Snackbar.LENGTH_LONG).show();
    }

    /** Counts the typed characters off the UI thread and shows the count by the send button. */
    class TextChangedTask extends AsyncTask<ArrayList, Void, Integer> {
        final String text = focusedEditText != null ? focusedEditText.getText().toString()
                : typeMessage != null ? typeMessage.getText().toString() : "";

        @Override
        protected Integer doInBackground(ArrayList... params) {
            return text.length();
        }

        @Override
        protected void onPostExecute(Integer length) {
            messageLength = length;
            if (messageCountView != null) {
                messageCountView.setText(length > 0 ? String.valueOf(length) : "");
            }
        }
    }

    /** Called by the message menus when an action needs the default SMS app. */
    @Override
    public void refresh() {
        showSnackbarWithAction();
    }

    @Override
    public void requestDefaultSmsApp() {
        ConversationListUtil.launchActivity(this, ConversationListUtil.SET_DEFAULT_SMS, 0);
    }

    void setFocusedEditText(EditText editText) {
        focusedEditText = editText;
    }

    /** Focuses the field and shows the keyboard for it, or hides the keyboard. */
    void updateViewFocus(EditText editText, boolean showKeyboard) {
        android.view.inputmethod.InputMethodManager imm =
                (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (showKeyboard) {
            setFocusedEditText(editText);
            editText.requestFocus();
            imm.showSoftInput(editText, 0);
        } else {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    void scrollToPosition(int position) {
        ListView list = conversationListView != null ? conversationListView : listView;
        if (list != null) {
            list.post(new ScrollToPositionRunnable(this, position));
        }
    }

    /** Loads the messages of the thread in the background and shows them through ListResultUpdater. */
    static final class DetailRefreshTask extends AsyncTask<Void, Void, ArrayList> {
        final ConversationActivity activity;
        final boolean needsRefreshDetail;
        final boolean noRefreshDetail;
        final int eventId;
        final int eventType;
        final int dbChangeType;

        DetailRefreshTask(ConversationActivity activity, boolean needsRefresh, boolean noRefresh,
                          int eventId, int eventType, int dbChangeType) {
            this.activity = activity;
            this.needsRefreshDetail = needsRefresh;
            this.noRefreshDetail = noRefresh;
            this.eventId = eventId;
            this.eventType = eventType;
            this.dbChangeType = dbChangeType;
        }

        @Override
        protected ArrayList doInBackground(Void... params) {
            if (activity.groupAdapter != null) {
                return ConversationDetailUtil.formGroupConversationDetail(null, dbChangeType,
                        activity.groupId, activity.groupNumbers, threadId);
            }
            NgnPhoneNumber number = nonContactNumber == null ? null : new NgnPhoneNumber(nonContactNumber);
            return ConversationDetailUtil.formConversationDetailList(null, number, eventId, eventType,
                    dbChangeType, activity.contactId, nonContactNumber, threadId);
        }

        @Override
        protected void onPostExecute(ArrayList result) {
            if (result != null) {
                activity.conversationDetails = result;
            }
            if (activity.groupAdapter != null) {
                activity.groupAdapter.clear();
                if (result != null) {
                    activity.groupAdapter.addAll(result);
                }
                if (activity.listView != null && activity.listView.getAdapter() == null) {
                    activity.listView.setAdapter(activity.groupAdapter);
                }
                activity.groupAdapter.notifyDataSetChanged();
                return;
            }
            new ListResultUpdater(this, result).run();
        }
    }

    /** Marks the shown thread as read on the mark-as-read thread (message 10). */
    final class MessageReadHandler extends Handler {
        MessageReadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 10) {
                super.handleMessage(msg);
                return;
            }
            if (groupAdapter != null) {
                Engine.initMediaStack().getCallLogService().markGroupAsRead(groupId);
            } else {
                Engine.initMediaStack().getCallLogService().markAllAsRead(nonContactNumber, contactId);
            }
        }
    }

    /** Send button of SIM slot 1 (index 0). */
    class SendButton1Listener implements View.OnClickListener {
        final ConversationActivity activity = ConversationActivity.this;
        final Handler sendHandler = new SendMmsHandler(this);
        final String number;
        final int id;

        SendButton1Listener(String number, int id) {
            this.number = number;
            this.id = id;
        }

        @Override
        public void onClick(View view) {
            nonContactNumber = number;
            sendHandler.sendEmptyMessage(11);
        }
    }

    /** Send button of SIM slot 2 (index 1). */
    class SendButton2Listener implements View.OnClickListener {
        final ConversationActivity activity = ConversationActivity.this;
        final Handler sendHandler = new SecondSimSendMmsHandler(this);
        final String number;
        final int id;

        SendButton2Listener(String number, int id) {
            this.number = number;
            this.id = id;
        }

        @Override
        public void onClick(View view) {
            nonContactNumber = number;
            sendHandler.sendEmptyMessage(11);
        }
    }
}
