package com.ixvolia.ello.ui;

import android.os.Build;
import com.ixvolia.ello.R;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvolia.ello.ui.bubble.model.ContactToken;
import com.ixvolia.ello.ui.bubble.recipient.RecipientEntry;
import com.ixvolia.mmslib.MmsLibWrapper;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.SmsSender;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Compose screen for a new message or group: the recipients as bubbles with contact suggestions,
 * the text and one picture. It also opens for a shared text or picture, a forwarded message and
 * the reply-to-call message, with the number and text the intent carries.
 */
public class AdHocMessageFragment extends AppCompatActivity {
    private static final String TAG = "SmartChat:AdHocMessageFragment";

    /** The screen's receivers take the app's own broadcasts: not exported, as Android 13+ asks. */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return Build.VERSION.SDK_INT >= 33 ? super.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
                : super.registerReceiver(receiver, filter);
    }
    static final int REQUEST_CAMERA = 1;
    static final int REQUEST_GALLERY = 2;

    /** Result of a contact picked in the suggestions. */
    public interface AdHocCallback {
        void onResult(String name, String number, int contactId);
    }

    ContactsBubbleEditText recipientsView;
    ContactsBubbleEditText bubbleControl;
    ContactsBubbleEditText recipientField;
    ContactsBubbleEditText searchContactView;
    View searchTagView;
    View recipientTagView;
    View searchFocusOwner;
    EditTextBackEvent typeMessage;
    EditTextBackEvent messageEditText;
    EditTextBackEvent textMessageAttachment;
    View attachmentView;
    ImageView attachedThumbnail;
    TextView counterView;
    ListView searchList;
    SearchResultAdapter searchAdapter;

    final ArrayList<NgnContact> contacts = new ArrayList<NgnContact>();
    int sendToContactId = -1;
    String sendToNumber;
    String sendToDisplayName;
    String recipientNumber;
    boolean isValidRecipient = true;
    boolean recipientValid;
    boolean searchInProgress;
    boolean contactSearchOpen;
    boolean searchContactTouched;
    boolean typeMessageTouched;
    boolean isActivityFinished;
    boolean hasMessageText;
    boolean attachmentActive;
    Object pendingPermissionAction;
    String pendingRecipientName;
    Object pendingRecipientTag;
    int attachmentSource;
    Uri attachmentUri;
    Uri cameraUri;
    Dialog progressDialog;
    Dialog contactOptionsDialog;
    Dialog numberPickerDialog;
    Dialog exitDialog;
    TextChangeTask textTask;
    TextChangedTask textChangedTask;
    final Handler viewUpdateHandler = new AdHocViewUpdateHandler(this);
    final Handler progressDialogHandler = new ProgressDialogHandler(this);
    final Handler sendHandler = new SendMessageHandler(this);
    final BroadcastReceiver sipReceiver = new AdHocSipRegistrationReceiver(this);
    final BroadcastReceiver eventReceiver = new AdHocContactEventReceiver(this);
    BroadcastReceiver stateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adhoc_message);
        recipientsView = (ContactsBubbleEditText) findViewById(R.id.adhoc_recipients);
        bubbleControl = recipientsView;
        recipientField = recipientsView;
        searchContactView = recipientsView;
        searchTagView = recipientsView;
        recipientTagView = findViewById(R.id.adhoc_recipients_container);
        typeMessage = (EditTextBackEvent) findViewById(R.id.adhoc_type_message);
        messageEditText = typeMessage;
        textMessageAttachment = (EditTextBackEvent) findViewById(R.id.adhoc_attachment_text);
        attachmentView = findViewById(R.id.adhoc_attachment_layout);
        attachedThumbnail = (ImageView) findViewById(R.id.adhoc_attached_thumbnail);
        counterView = (TextView) findViewById(R.id.adhoc_counter);
        searchList = (ListView) findViewById(R.id.adhoc_search_list);

        searchAdapter = new SearchResultAdapter(this, new AdHocCallbackAdapter(this));
        searchList.setAdapter(searchAdapter);
        searchList.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                ContactItem item = searchAdapter.getItem(position);
                showContactOptions(new RecipientEntry(item.displayName, item.phoneNumber, item.dataType));
                return true;
            }
        });
        recipientsView.addTextChangedListener(new RecipientSearchWatcher());
        recipientsView.setOnTouchListener(new AdHocSearchTouchListener(this));
        recipientsView.setOnEditTextImeBackListener(new AdHocImeBackListener(this));
        typeMessage.addTextChangedListener(new TypeMessageWatcher(this));
        typeMessage.setOnTouchListener(new MessageTouchListener(this));
        typeMessage.setOnClickListener(new KeyboardToggleListener(this));
        typeMessage.setOnEditTextImeBackListener(new ImeBackListener(this));
        typeMessage.setOnTextSelectionChangeListener(new SelectionChangeListener(this));
        textMessageAttachment.addTextChangedListener(new AdHocTextWatcher(this));
        textMessageAttachment.setOnKeyListener(new AdHocBackspaceKeyListener(this));
        textMessageAttachment.setOnTouchListener(new AdHocTouchListener(this));
        textMessageAttachment.setOnEditTextImeBackListener(new AdHocTextImeBackListener(this));
        textMessageAttachment.setOnTextSelectionChangeListener(new AdHocTextSelectionListener(this));
        attachedThumbnail.setOnLongClickListener(new AttachmentLongClickListener(this));
        findViewById(R.id.adhoc_camera).setOnClickListener(new AdHocCameraClickListener(this));
        findViewById(R.id.adhoc_gallery).setOnClickListener(new AdHocNewMessageClickListener(this));
        findViewById(R.id.chatImageAttachmentRemove).setOnClickListener(new RemoveAttachmentClick());
        findViewById(R.id.send).setOnClickListener(new SendClick());

        new Thread(new AdHocContactReloadTask(this)).start();
        registerReceiver(sipReceiver, new IntentFilter("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED"));
        registerReceiver(eventReceiver, new IntentFilter("com.selnevan.ello.ACTION_CONTACT_UPDATE"));
        if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2()) {
            stateReceiver = new AdHocStateReceiver(this, getIntent());
            registerReceiver(stateReceiver, new IntentFilter(NativeService.stateEventAction));
        }
        handleIntent(getIntent());
        refreshView();
    }

    @Override
    protected void onDestroy() {
        isActivityFinished = true;
        unregisterReceiver(sipReceiver);
        unregisterReceiver(eventReceiver);
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
        }
        super.onDestroy();
    }

    /** Asks before leaving when something was typed. */
    @Override
    public void onBackPressed() {
        if (!hasMessageText && attachmentUri == null) {
            super.onBackPressed();
            return;
        }
        exitDialog = new AlertDialog.Builder(this).setMessage(R.string.adhoc_discard_message)
                .setPositiveButton(android.R.string.ok, new PositiveClickListener(this))
                .setNegativeButton(android.R.string.cancel, new NegativeClickListener(this))
                .create();
        exitDialog.show();
    }

    /**
     * Fills the screen from the intent: "number" (one or more, split by ',' or ';'), the text in
     * "messageText", "sms_body" or "forward_sms_snippet", a picture in "imageUri" or
     * "forward_sms_media_uri", or an smsto: address.
     */
    void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String number = intent.getStringExtra("number");
        if (number == null && intent.getData() != null) {
            number = intent.getData().getSchemeSpecificPart();
        }
        if (number != null) {
            for (String one : number.split("[,;]")) {
                if (!one.trim().isEmpty()) {
                    NgnContact contact = Engine.initMediaStack().getContactService().findContact(one.trim());
                    addRecipient(contact == null ? one.trim() : contact.getDisplayNameByOrder(), one.trim(),
                            contact == null ? -1 : contact.getContactId());
                }
            }
        }
        String text = intent.getStringExtra("messageText");
        if (text == null) {
            text = intent.getStringExtra("sms_body");
        }
        if (text == null) {
            text = intent.getStringExtra("forward_sms_snippet");
        }
        if (text == null && Intent.ACTION_SEND.equals(intent.getAction())) {
            text = intent.getStringExtra(Intent.EXTRA_TEXT);
        }
        if (text != null) {
            typeMessage.setText(text);
        }
        Object image = intent.getParcelableExtra("imageUri");
        if (image == null && intent.getStringExtra("forward_sms_media_uri") != null) {
            image = Uri.parse(intent.getStringExtra("forward_sms_media_uri"));
        }
        if (image == null && Intent.ACTION_SEND.equals(intent.getAction())) {
            image = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (image instanceof Uri) {
            showAttachment((Uri) image);
        }
        if (number != null) {
            typeMessage.requestFocus();
        }
    }

    /** Adds a bubble for the number. */
    void addRecipient(String name, String number, Object tag) {
        int id = tag instanceof Integer ? (Integer) tag : -1;
        recipientsView.selectEntry(new RecipientEntry(name, number, id));
        closeContactSearch();
    }

    void handleResult(String name, String number, int contactId) {
        DebugLog.logDebug(TAG, "handleResult " + name + " " + number + " " + contactId);
        NgnContact contact = contactId > 0 ? Engine.initMediaStack().getContactService().findContact(number) : null;
        List<NgnPhoneNumber> numbers = contact == null ? null : contact.getPhoneNumbers();
        if (numbers == null || numbers.size() < 2) {
            addRecipient(name, number, contactId);
            return;
        }
        // A contact with several numbers: pick one.
        ArrayList<String> items = new ArrayList<String>();
        for (NgnPhoneNumber phoneNumber : numbers) {
            items.add(phoneNumber.getNumber());
        }
        pendingRecipientName = name;
        pendingRecipientTag = contactId;
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(new RecipientItemClickListener(this, items));
        numberPickerDialog = new AlertDialog.Builder(this).setTitle(name).setView(list).create();
        numberPickerDialog.show();
    }

    /** Offers to add the suggestion as a bubble or to open its contact card (long press on a row). */
    void showContactOptions(RecipientEntry entry) {
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{
                getString(R.string.adhoc_add_recipient), getString(entry.getContactId() > 0
                ? R.string.adhoc_view_contact : R.string.adhoc_add_contact)}));
        list.setOnItemClickListener(new ContactActionListener(this, entry));
        bubbleControl.setEnabled(false);
        contactOptionsDialog = new AlertDialog.Builder(this).setView(list)
                .setNegativeButton(android.R.string.cancel, new DismissClickListener(this)).create();
        contactOptionsDialog.show();
    }

    /**
     * Reads the bubbles: the number and contact of the first one, and whether every bubble holds a
     * valid number.
     */
    void resolveRecipient() {
        List<Object> objects = recipientsView.getObjects();
        recipientValid = !objects.isEmpty();
        isValidRecipient = recipientValid;
        recipientNumber = null;
        for (Object object : objects) {
            ContactToken token = (ContactToken) object;
            if (!com.ixvolia.ello.ui.AppUtils.isValidNumber(token.getNumber())) {
                isValidRecipient = false;
            }
            if (recipientNumber == null) {
                recipientNumber = token.getNumber();
                sendToNumber = token.getNumber();
                sendToDisplayName = token.getName();
                NgnContact contact = Engine.initMediaStack().getContactService().findContact(sendToNumber);
                sendToContactId = contact == null ? -1 : contact.getContactId();
            }
        }
    }

    /** Shows the contacts whose name or number holds the typed text. */
    void searchContacts(String query) {
        searchAdapter.clear();
        searchInProgress = query.length() > 0;
        contactSearchOpen = searchInProgress;
        if (searchInProgress) {
            boolean byName = !query.matches("[0-9+*#() -]+");
            for (NgnContact contact : new ArrayList<NgnContact>(contacts)) {
                String name = contact.getDisplayNameByOrder();
                for (NgnPhoneNumber phoneNumber : contact.getPhoneNumbers()) {
                    boolean match = byName ? name != null && name.toUpperCase().contains(query.toUpperCase())
                            : phoneNumber.getNumber().contains(query);
                    if (match) {
                        ContactItem item = new ContactItem();
                        item.rank = byName ? 15 : 20;
                        item.accountName = query;
                        item.displayName = name;
                        item.sortName = name;
                        item.phoneNumber = phoneNumber.getNumber();
                        item.dataType = contact.getContactId();
                        item.label = "";
                        searchAdapter.add(item);
                        break;
                    }
                }
            }
        }
        searchList.setVisibility(searchAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
    }

    void closeContactSearch() {
        searchInProgress = false;
        contactSearchOpen = false;
        if (searchAdapter != null) {
            searchAdapter.clear();
            searchList.setVisibility(View.GONE);
        }
    }

    void focusView(View view, boolean showKeyboard) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (showKeyboard) {
            imm.showSoftInput(view, 0);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    void updateTypeMessage(EditTextBackEvent view, boolean focused) {
        if (focused) {
            closeContactSearch();
        }
        focusView(view, focused);
    }

    void updateAttachment(View view, boolean active) {
        attachmentActive = active;
        focusView(textMessageAttachment, active);
    }

    void setAttachmentSource(int source) {
        attachmentSource = source;
    }

    /** Opens the camera (source 0) or the gallery (source 1). */
    void startAttachment() {
        Intent intent;
        if (attachmentSource == 0) {
            cameraUri = Uri.fromFile(new java.io.File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(),
                    "adhoc_" + System.currentTimeMillis() + ".jpg"));
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this, "com.ixvolia.ello.fileprovider", new java.io.File(cameraUri.getPath())));
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
        try {
            startActivityForResult(intent, attachmentSource == 0 ? REQUEST_CAMERA : REQUEST_GALLERY);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getText(R.string.missing_app_to_open_file), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            showAttachment(cameraUri);
        } else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            showAttachment(data.getData());
        }
    }

    /** Shows the picture above the text; the text moves to the caption field. */
    void showAttachment(Uri uri) {
        attachmentUri = uri;
        AttachmentHolder holder = new AttachmentHolder(this, uri);
        attachedThumbnail.setImageURI(uri);
        attachedThumbnail.setOnLongClickListener(new ImageLongClickListener(holder, new ImageAttachmentModel(uri)));
        attachmentView.setVisibility(View.VISIBLE);
        textMessageAttachment.setVisibility(View.VISIBLE);
        if (messageEditText == typeMessage) {
            textMessageAttachment.setText(typeMessage.getText());
        }
        typeMessage.setVisibility(View.GONE);
        messageEditText = textMessageAttachment;
        onMessageTextChanged();
    }

    void removeAttachment() {
        attachmentUri = null;
        attachedThumbnail.setImageDrawable(null);
        attachedThumbnail.setOnLongClickListener(new AttachmentLongClickListener(this));
        findViewById(R.id.chatImageAttachmentRemove).setBackgroundResource(0);
        attachmentView.setVisibility(View.GONE);
        textMessageAttachment.setVisibility(View.GONE);
        typeMessage.setVisibility(View.VISIBLE);
        typeMessage.setText(textMessageAttachment.getText());
        messageEditText = typeMessage;
        onMessageTextChanged();
    }

    void showAttachmentOptions() {
        new AlertDialog.Builder(this).setItems(new CharSequence[]{getString(R.string.adhoc_remove_attachment)},
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        removeAttachment();
                    }
                }).show();
    }

    void showPermissionSettingsDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.adhoc_camera_permission)
                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 125 && grantResults.length > 0 && grantResults[0] == 0) {
            setAttachmentSource(0);
            startAttachment();
        }
    }

    void requestDefaultSmsApp() {
        ConversationListUtil.launchActivity(this, ConversationListUtil.SET_DEFAULT_SMS, 0);
    }

    void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new android.app.ProgressDialog(this);
        }
        progressDialog.show();
    }

    /** Send is shown only with a recipient and something to send. */
    void refreshView() {
        boolean canSend = recipientsView.getRecipientsCount() > 0 || recipientsView.length() > 0;
        canSend &= hasMessageText || attachmentUri != null;
        findViewById(R.id.send).setEnabled(canSend);
        findViewById(R.id.send).setBackgroundResource(canSend ? R.drawable.message_send_hover : R.drawable.message_send);
    }

    void onMessageTextChanged() {
        hasMessageText = messageEditText.getText().toString().trim().length() > 0;
        refreshView();
    }

    void onInvalidRecipient() {
        Toast.makeText(this, R.string.adhoc_invalid_recipient, Toast.LENGTH_SHORT).show();
    }

    private boolean overWifi() {
        return com.selnevan.ello.ngn.cache.FeatureFlags.wifiRegistered;
    }

    private Bitmap attachmentBitmap() {
        try {
            return MediaStore.Images.Media.getBitmap(getContentResolver(), attachmentUri);
        } catch (Exception e) {
            DebugLog.logError(TAG, "attachment: " + e);
            return null;
        }
    }

    /** Sends the text (or the picture with its caption) to one number and opens the conversation. */
    void sendMessage(String number, String text) {
        if (number == null) {
            onInvalidRecipient();
            return;
        }
        Bitmap bitmap = attachmentUri != null ? attachmentBitmap() : null;
        if (attachmentUri != null && bitmap == null) {
            Toast.makeText(this, R.string.attach_image_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        if (attachmentUri != null) {
            MmsLibWrapper.getInstance().sendMms(this, bitmap, number, text, true);
        } else if (!text.trim().isEmpty()) {
            SmsSender.sendWiFiSms(this, number, text, overWifi(), 0);
        } else {
            return;
        }
        ConversationActivity.messageSent = true;
        Intent intent = new Intent(this, ConversationDetailFragment.class);
        intent.putExtra("contact_name", sendToDisplayName);
        intent.putExtra("contact_number", number);
        intent.putExtra("contact_id", sendToContactId);
        intent.putExtra("thread_id", ThreadResolver.getOrCreateThreadId(this,
                java.util.Collections.singleton(new NgnPhoneNumber(number))));
        intent.putExtra("type", "conversation");
        startActivity(intent);
        finish();
    }

    /** Sends the text (or the picture) to every bubble as a group. */
    void sendGroupMessage() {
        LinkedHashSet<NgnPhoneNumber> numbers = new LinkedHashSet<NgnPhoneNumber>();
        ArrayList<String> to = new ArrayList<String>();
        for (Object object : recipientsView.getObjects()) {
            String number = ((ContactToken) object).getNumber();
            numbers.add(new NgnPhoneNumber(number));
            to.add(number);
        }
        String text = messageEditText.getText().toString();
        Bitmap bitmap = attachmentUri != null ? attachmentBitmap() : null;
        if (attachmentUri != null && bitmap == null) {
            Toast.makeText(this, R.string.attach_image_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        if (attachmentUri != null) {
            MmsLibWrapper.getInstance().sendGroupMms(this, bitmap, to.toArray(new String[0]), text, true);
        } else if (!text.trim().isEmpty()) {
            SmsSender.sendBroadcastSms(this, numbers, text, overWifi(), 0);
        } else {
            return;
        }
        ConversationActivity.messageSent = true;
        finish();
    }

    /** A picture picked or shared into the compose screen. */
    static final class AttachmentHolder {
        final AdHocMessageFragment fragment;
        final Uri imageUri;

        AttachmentHolder(AdHocMessageFragment fragment, Uri imageUri) {
            this.fragment = fragment;
            this.imageUri = imageUri;
        }
    }

    /** Counts the SMS parts of the message text for the counter. */
    class TextChangeTask extends AsyncTask<ArrayList, Void, int[]> {
        @Override
        protected int[] doInBackground(ArrayList... params) {
            return SmsMessage.calculateLength(messageEditText.getText().toString(), false);
        }

        @Override
        protected void onPostExecute(int[] length) {
            counterView.setText(length[0] > 1 || length[2] < 20 ? length[2] + " / " + length[0] : "");
        }
    }

    /** The same count for the caption of a picture. */
    class TextChangedTask extends TextChangeTask {
    }

    private final class RecipientSearchWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            int cut = Math.max(text.lastIndexOf(','), text.lastIndexOf(';'));
            searchContacts(text.substring(cut + 1).trim());
            refreshView();
        }
    }

    private final class RemoveAttachmentClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            removeAttachment();
        }
    }

    private final class SendClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2()) {
                requestDefaultSmsApp();
                return;
            }
            recipientsView.performCompletion();
            resolveRecipient();
            if (!recipientValid) {
                onInvalidRecipient();
                return;
            }
            sendHandler.sendEmptyMessage(11);
        }
    }
}
