/*
 * Renders the rows of a group conversation list: getView maps each ContactDetails to a view type
 * from messageType and addressCount, with a date-breaker override. It then inflates a fresh layout
 * and fills in the time, lock, SIM badge, bubble tint, selection checkbox, snippet and attachment
 * preview. Image and video thumbnails go through a bitmap cache keyed by threadId, which
 * notifyDataSetChanged empties. Selection is shared through selectedItems and the
 * checkBoxesVisible and selectAll flags, which are read during rendering. Static helpers take the
 * adapter as an argument to resend, open details, save attachments, copy text or delete a message
 * through an AsyncTask.
 */
package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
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
import android.widget.TextView;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.ixvolia.support.compat.util.version.FeatureFlags;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.CountryCodeUtils;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnContactService;
import com.selnevan.ello.ngn.model.ContactDetails;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.FeaturesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Items come from the ArrayAdapter's own list, so getItem(position) in getView returns the
 * ContactDetails being drawn.
 */
public final class GroupConversationDetailAdapter extends ArrayAdapter<ContactDetails> {
	/**
	 * Holds -1 until the constructor or setMode assigns it.
	 */
	private int mode = -1; 
	/**
	 * Static, so every instance shares it; each getView call stores the position it is drawing.
	 */
	private static int lastPosition;
	private LayoutInflater inflater = null;
	/**
	 * Set to true at the start of every getView call.
	 */
	public boolean refreshing = true;
	/**
	 * Read on every getView call, so a change only shows on rows drawn after it, typically after
	 * notifyDataSetChanged.
	 */
	public boolean checkBoxesVisible = false;
	/**
	 * While true, each row getView draws is added to selectedItems and checked, so only rows that
	 * have actually been rendered join the set.
	 */
	public boolean selectAll = false;
	/**
	 * A HashSet, so adding the same item twice keeps one entry, following ContactDetails equality.
	 */
	HashSet<ContactDetails> selectedItems = new HashSet<ContactDetails>();
	AppCompatCheckBox selectAllCheckBox;
	TextView selectAllText;
	Context context;
	/**
	 * Reused for every row to turn createdAt milliseconds into a Date for formatting.
	 */
	private Calendar calendar = Calendar.getInstance();
	AlertDialog alertDialog;
	Dialog dialog;
	Dialog progressDialog;
	/**
	 * After activation this is the formatted own number, before it the SIM country ISO code;
	 * either way it is the second argument to stripCountryCode in contactParse.
	 */
	private String ownNumber = null;
	private FragmentManager fragmentManager;
	ConversationAdapter.ConversationCallback callback;
	ConversationDetailFragment.ConversationItemListener resendCallback;
	/**
	 * Maps threadId to thumbnail bitmap; every access is synchronized on the map itself.
	 */
	private LinkedHashMap<Integer, Bitmap> bitmapCache;

	/**
	 * Passes the chat send layout to ArrayAdapter as its default resource, but getView inflates
	 * its own layouts and never relies on it.
	 */
	public GroupConversationDetailAdapter(Context context, int mode, ConversationDetailFragment.ConversationItemListener resendCallback, FragmentManager fragmentManager, String searchText, ConversationAdapter.ConversationCallback callback) {
		super(context, R.layout.conversation_detail_item_chat_send_layout);
		DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter","GroupConversationDetailAdapter()");
		this.mode = mode;
		this.fragmentManager = fragmentManager;
		this.searchText = searchText;
		this.context = context;
		this.callback = callback;
		this.resendCallback = resendCallback;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Created once per adapter; it is later cleared on data changes and filled by
		// getCachedMessageItem3.
		bitmapCache = new GroupBitmapLruCache(this);
		NgnAppInfo.getContext();
		// The activation state picks the source of ownNumber, either the formatted self number or
		// the SIM country ISO.
		if (ServiceActivationUtil.isServiceActivationComplete()) {
			ownNumber = CountryCodeUtils.formatOwnNumber(com.ixvolia.ello.ui.AppUtils.getSelfNumber());
		} else {
			TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(NgnAppInfo.getContext());
			ownNumber = telephonyInfo.getSimCountryIso();
		}
	}

	/**
	 * Clears the thumbnail cache after the base class notifies observers, so the rows redrawn next
	 * rebuild their thumbnails from the current data.
	 */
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
	 * Returns the cached thumbnail for threadID, or on a miss builds one from the attachment. It
	 * returns null when the cache is absent, the type or URI is null, the type is neither image
	 * nor video, or no thumbnail could be made. msgBoxType is only logged.
	 */
	private Bitmap getCachedMessageItem3(int threadID, String attachmentType,
			Uri attachmentUri, int msgBoxType) {
		DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "Enter getCachedMessageItem viewType ="+ msgBoxType);
		Bitmap item = null;
		if (bitmapCache != null) {
			// The lock is held while a thumbnail is decoded, so concurrent lookups and clears wait
			// until that work finishes.
			synchronized (bitmapCache) {
				item = bitmapCache.get(threadID);
				if (item == null && attachmentType != null && attachmentUri != null) {
					DebugLog.logWarn("SmartChat:GroupConversationDetailAdapter", "item == null");
					// Only codes 1 and 2 produce a bitmap; both models are built from the URI's
					// last path segment, not the whole URI.
					switch (AttachmentInfo.getAttachmentType(attachmentType)) {
					case 1: // image
						ImageAttachmentModel imageModel = new ImageAttachmentModel(
								getContext(), attachmentUri
										.getLastPathSegment(), attachmentType);
						if (imageModel.getThumbnail() != null) {
							 item = imageModel.getThumbnail();
						}
						DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "AttachmentType.IMAGE");
						break;
					case 2: // video
						VideoAttachmentModel videoModel = new VideoAttachmentModel(
								getContext(), attachmentUri
										.getLastPathSegment(), attachmentType);
						if (videoModel.getThumbnail() != null) {
							item = videoModel.getThumbnail();
						}
						break;
					default:
						break;
					}
					// Null results are not stored, so a thumbnail that failed is tried again on
					// the next render.
					if (item != null){
					 bitmapCache.put(threadID, item);
					}
				}
			}
		}
		return item;
	}
	/**
	 * Name and id resolved for a sender number by contactParse; contactId is -1 when no single
	 * matching contact was found.
	 */
	final class ContactInfo {
		ContactInfo(int c, String n, String s) {
			this.contactId = c;
			this.number = n;
			this.displayName = s;
		}

		int contactId;
		String number;
		String displayName;
	}

	/**
	 * Starts from the raw number, then prefers the name looked up from the number with its country
	 * code stripped. If exactly one contact id matches, that contact's ordered display name wins.
	 * If several ids match, the first contact's name is used only when getContacts returns more
	 * than one entry. Otherwise it falls back to the stripped-number lookup or the raw number.
	 */
	private ContactInfo contactParse(String number) {
		String displayName = number;

		if (AppUtils.getContactDisplayName(AppUtils
				.stripCountryCode(number,ownNumber)) != null) {
			displayName = AppUtils.getContactDisplayName(AppUtils
					.stripCountryCode(number,ownNumber));
		}
		NgnContactService contactService = Engine.getInstance()
				.getContactService();
		NgnPhoneNumber phoneNumber = new NgnPhoneNumber(number);
		// Ids matching this number; contactId below is set only in the one-id branch, so several
		// ids leave it at -1.
		List<Integer> contactList = AppUtils.getNumberContactIds(phoneNumber);
		int contactId = -1;
		if (contactList != null && contactList.size() > 0) {
			DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "contactList != null");
			if (contactList.size() == 1) {
				contactId = contactList.iterator().next();
				NgnContact contact = contactService.getContactById(contactId);
				// A stale id with no contact behind it drops back to the stripped-number name, or
				// to the raw number.
				if (contact == null) {
					if (AppUtils.getContactDisplayName(AppUtils.stripCountryCode(number,ownNumber)) != null) {
						displayName = AppUtils.getContactDisplayName(AppUtils.stripCountryCode(number,ownNumber));
					} else {
						displayName = number;
					}
				} else {
					displayName = contact.getDisplayNameByOrder();				
				}
			} else {
				ArrayList<NgnContact> Contactnumber = contactService
						.getContacts(phoneNumber);
				// Requires more than one match: if getContacts returns exactly one contact, the
				// code still falls back to the stripped-number name, for example when two ids map
				// to a single returned contact.
				if (Contactnumber != null && Contactnumber.size() > 1) {
						displayName = Contactnumber.iterator().next().getDisplayNameByOrder();
				} else {
					if (AppUtils
							.getContactDisplayName(AppUtils
									.stripCountryCode(number,ownNumber)) != null) {
						displayName = AppUtils
								.getContactDisplayName(AppUtils
										.stripCountryCode(number,ownNumber));
					} else {
						displayName = number;
					}
				}
			}
		}
		// displayName can only be null here when a contact's getDisplayNameByOrder returned null;
		// this repeats the same fallback chain.
		if (displayName == null) {
			if(AppUtils
					.getContactDisplayName(AppUtils
							.stripCountryCode(number,ownNumber)) != null){
			displayName = AppUtils.getContactDisplayName(AppUtils
							.stripCountryCode(number,ownNumber));
			} else {
				displayName = number;
			}
		}
		// Logs the stripped number, not the chosen display name.
		DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "contactList != null displayName =>"+ AppUtils.stripCountryCode(number,ownNumber));
		ContactInfo sinfo = new ContactInfo(contactId, number, displayName);
		return sinfo;
	}

	/**
	 * Joins the non-null snippets of the URIs with newlines, adding a separator only between kept
	 * fragments. For [a, null, b] the result is "a\nb"; an empty list gives "".
	 */
	private static String joinSnippets(List<Uri> uris) {
		StringBuffer sb = new StringBuffer();
		for (Uri uri : uris) {
			String frag = ThreadResolver.getSnippetFromUri(uri);
			if (frag != null) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(frag);
			}
		}
		return sb.toString();
	}
	private String searchText;
	/**
	 * Leaves the view untouched when tv is null or fullText is null or empty, so the existing text
	 * stays. A non-empty searchText shows fullText with matches highlighted.
	 */
	private void setHighlightedText(TextView tv, String fullText) {
		if (null != tv && fullText != null && !fullText.isEmpty()) {
			if (null != searchText && !searchText.isEmpty()
					&& tv != null) {
				tv.setText(com.ixvolia.ello.ui.AppUtils.highlightMatch(fullText, searchText));
			} else {
				tv.setText(fullText);
			}
		}
	}

	/**
	 * Passes the item to the resend callback given at construction; the adapter itself does
	 * nothing else.
	 */
	static void resendMessage(GroupConversationDetailAdapter adapter, ContactDetails details) {
		DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "resendMessage()");
		adapter.resendCallback.onItemUpdated(details);
	}

	/**
	 * Builds an Intent carrying the contact name. A non-positive contactId sends the raw number
	 * plus id -1, otherwise only the id is sent. A missing activity is logged and nothing else
	 * happens.
	 */
	static void showConversationDetailScreen(GroupConversationDetailAdapter adapter, ContactDetails details, ContactInfo info) {
		DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "conversationdetail.number : " + details.organization);
		try {
			Intent intent = new Intent(adapter.getContext(), ConversationDetailFragment.class);
			intent.putExtra("contact_name", info.displayName);
			if (info.contactId <= 0) {
				intent.putExtra("contact_number", info.number);
				intent.putExtra("contact_id", -1);
			} else {
				intent.putExtra("contact_id", info.contactId);
			}
			adapter.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			DebugLog.logError("SmartChat:GroupConversationDetailAdapter", "showConversationDetailScreen: " + e.toString());
		}
	}

	/**
	 * Copies an MMS attachment into a Download folder under the public Pictures directory, named
	 * with the current time in milliseconds. The source is either details.photoUri or an mms part
	 * URI built from details.threadId. Success shows a toast and triggers a media scan; any
	 * failure shows a toast and returns before the scan.
	 */
	static void saveAttachment(GroupConversationDetailAdapter adapter, ContactDetails details, boolean usePartUri) {
		DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "saveAttachment()");
		String externalStorageState = Environment.getExternalStorageState();
		boolean storageWritable;
		boolean storageAvailable;
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			storageWritable = true;
			storageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
			storageWritable = false;
			storageAvailable = true;
		} else {
			storageWritable = false;
			storageAvailable = false;
		}
		// Both flags must be true, so read-only media is refused the same way as missing media.
		if (!(storageAvailable && storageWritable)) {
			Toast.makeText(NgnAppInfo.getContext(), 2131559020, Toast.LENGTH_LONG).show();
			return;
		}
		String directoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ File.separator + "Download";
		File directory = new File(directoryPath);
		if (!directory.exists()) {
			// Parent directories are created as needed when the Download folder is absent.
			directory.mkdirs();
		} else {
			DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "directory already exists");
		}
		String contentType = details.note;
		// The text after the first slash becomes the extension: "image/jpeg" gives "jpeg". With no
		// slash, indexOf returns -1 and the whole string is used.
		String fileExtension = contentType.substring(contentType.indexOf("/") + 1, contentType.length());
		DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter",
				"contentType : " + contentType + " fileExtension : " + fileExtension);
		// For example, the current millis followed by ".jpeg"; saves made in the same millisecond
		// would get the same name.
		String fileName = System.currentTimeMillis() + "." + fileExtension;
		String filePath = directory + File.separator + fileName;
		DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "fileName = " + filePath);
		File outputFile = new File(filePath);
		OutputStream outputStream = null;
		InputStream inputStream = null;
		try {
			ContentResolver contentResolver = adapter.getContext().getContentResolver();
			if (!usePartUri) {
				inputStream = contentResolver.openInputStream(details.photoUri);
			} else {
				// In this branch threadId is used as the part id in the content URI.
				Uri dataUri = Uri.parse("content://mms/part/" + details.threadId);
				DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter",
						"saveAttachment dataUri : dataUri : " + dataUri);
				inputStream = contentResolver.openInputStream(dataUri);
			}
			outputStream = new FileOutputStream(outputFile);
			byte[] buffer = new byte[1024];
			// Copies in 1 KB chunks until read returns -1 at end of stream; a read of 0 also ends
			// the loop.
			while (true) {
				int read = inputStream.read(buffer);
				if (read <= 0) {
					break;
				}
				outputStream.write(buffer, 0, read);
			}
			DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "File copied.");
			Toast.makeText(adapter.getContext(), adapter.context.getResources().getString(2131559217),
					Toast.LENGTH_SHORT).show();
		} catch (FileNotFoundException e) {
			DebugLog.logError("SmartChat:GroupConversationDetailAdapter", e + " in the specified directory.");
			Toast.makeText(NgnAppInfo.getContext(), 2131559020, Toast.LENGTH_LONG).show();
			return;
		} catch (IOException e) {
			DebugLog.logError("SmartChat:GroupConversationDetailAdapter", e.getMessage());
			Toast.makeText(NgnAppInfo.getContext(), 2131559020, Toast.LENGTH_LONG).show();
			// Removes the partly written file so a failed copy leaves nothing behind.
			outputFile.delete();
			return;
		} finally {
			// Each stream is closed in its own try, so a failure closing one still lets the other
			// close.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					DebugLog.logError("SmartChat:GroupConversationDetailAdapter", e.getMessage());
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					DebugLog.logError("SmartChat:GroupConversationDetailAdapter", e.getMessage());
				}
			}
		}
		// This is reached only after a successful copy. KitKat and later
		// scan just the new file; older versions broadcast MEDIA_MOUNTED for the whole external
		// storage root.
		if (AppUtils.isKitKatOrLater()) {
			DebugLog.logError("SmartChat:GroupConversationDetailAdapter", "Kitkat version");
			MediaScannerConnection.scanFile(NgnAppInfo.getContext(), new String[]{filePath}, null,
					new GroupMediaScanListener(adapter));
		} else {
			adapter.getContext().sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED",
					Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}
	}

	/**
	 * Uses the legacy ClipboardManager.setText, which stores plain text only.
	 */
	static void copyToClipboard(GroupConversationDetailAdapter adapter, String text) {
		((ClipboardManager) adapter.getContext().getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
	}

	/**
	 * Applies a tint only when the feature flag is on; otherwise the checkbox keeps its theme
	 * colors.
	 */
	static void tintCheckBox(ViewHolder holder) {
		if (FeatureFlags.isFlagEnabled()) {
			holder.checkBox.setButtonTintList(ColorStateList
					.valueOf(NgnAppInfo.getContext().getResources()
							.getColor(R.color.default_message_text)));
		}
	}

	/**
	 * Starts a new DeleteMessageTask for the item; if starting it throws, the failure toast is
	 * shown right away.
	 */
	static void deleteMessage(GroupConversationDetailAdapter adapter, ContactDetails details) {
		try {
			adapter.new DeleteMessageTask(details).execute(new Void[0]);
		} catch (Exception e) {
			DebugLog.logError("SmartChat:GroupConversationDetailAdapter",
					"Exception in handleDeleteMessageEvent: " + e.getMessage());
			Toast.makeText(adapter.context, adapter.context.getResources().getString(2131559142),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A new holder is made on each getView call and is not stored as a view tag; fields a layout
	 * lacks stay null.
	 */
	static final class ViewHolder {
		TextView snippetText;
		TextView timeText;
		ImageView lockIcon;
		TextView nameText;
		ImageView statusIcon;
		LinearLayout bubble;
		FrameLayout attachmentContainer;
		FrameLayout thumbnailContainer;
		ImageView videoThumb;
		ImageView attachmentIcon;
		ImageView errorIcon;
		AppCompatTextView simSlot;
		AppCompatCheckBox checkBox;
	}
	
	/**
	 * Returns the live set, so changes made by callers affect the adapter's selection directly.
	 */
	protected final HashSet<ContactDetails> getSelectedItems() {
		return selectedItems;
	}
	
	public final void setMode(int mode) {
		this.mode = mode;
	}

	final void setSelectAllViews(AppCompatCheckBox selectAll,
			TextView selectAllText) {
		selectAllCheckBox = selectAll;
		this.selectAllText = selectAllText;
	}

	/**
	 * Merges into the current selection rather than replacing it.
	 */
	final void addSelectedItems(HashSet<ContactDetails> selectedItems) {
		this.selectedItems.addAll(selectedItems);
	}

	protected final void clearSelection() {
		selectedItems.clear();
	}

	/**
	 * convertView is never reused: each call inflates a new view, so nothing carries over from a
	 * recycled row.
	 */
	@Override
	public final View getView(final int position, View convertView,
			ViewGroup parent) {
		DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "getView() : position "+ position + " convertView : " + convertView);
		refreshing = true;
		this.lastPosition = position;
		ViewHolder holder = null;
		ContactDetails details = getItem(position);
		ContactInfo info = null;

		View view = null;

		long date = details.createdAt;
		// The formatted date feeds both the time text on message rows and the divider text on
		// date-breaker rows.
		calendar.setTimeInMillis(details.createdAt);

		String dates = com.ixvolia.ello.ui.AppUtils.formatDisplayDateTime(calendar.getTime());
		int viewType = 0;
		DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "getItemViewType : position : "+ position + " conversationDetailItem.conversationDetailEventType: "+ details.messageType);

		// the first value of each pair uses a send layout, the second a receive layout
		switch (details.messageType) {
		// For example, messageType 3 with addressCount 4 gives view type 11. Any messageType other
		// than 1, 3 or 10 leaves viewType at 0 and falls to the default drafts row.
		case 1:
			viewType = details.addressCount == 1 ? 1 : 2;
			break;
		case 3:
			viewType = details.addressCount == 1 ? 10 : 11;
			break;
		case 10:
			viewType = details.addressCount == 1 ? 15 : 16;
			break;
		default:
			break;
		}
		// A rawContactCount of 5 overrides whatever the message type chose.
		if (details.rawContactCount == 5) {
			// date breaker row
			viewType = 3;
		}
		DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "viewType : " + viewType);
		holder = new ViewHolder();
		switch (viewType) {
		case 1:
		case 2:
		case 15:
		case 16:
			// Types 1 and 15 share the chat send layout; the error icon is looked up only when IP
			// calling is off, so otherwise it stays null.
			if (viewType == 1 || viewType == 15) {
				DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "Inflating conversation_detail_item_chat_send_layout");
				view = inflater
						.inflate(
								R.layout.conversation_detail_item_chat_send_layout,
								parent, false);
				if (!FeaturesUtil.isIPCallingEnabled()) {
					holder.errorIcon = (ImageView) view
							.findViewById(2131493167);
				}
			} else if (viewType == 2) {
				DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "Inflating conversation_detail_item_chat_receive_layout");
				view = inflater
						.inflate(
								R.layout.conversation_detail_item_chat_receive_layout,
								parent, false);
				// info is computed only for receive rows (2, 16 and later 11); on send rows it
				// stays null when passed to the context-menu listener.
				info = contactParse(details.organization);
			} else if (viewType == 16) {
				view = inflater
						.inflate(
								R.layout.conversation_detail_item_chat_group_receive_layout,
								parent, false);
				holder.nameText = (TextView) view
						.findViewById(R.id.text_phonenumber_name);
				holder.nameText.setVisibility(View.VISIBLE);
				info = contactParse(details.organization);
				AppUtils appUtils = new AppUtils();
				// The group receive header shows the resolved name after replaceAllNumbers.
				holder.nameText.setText(appUtils.replaceAllNumbers(info.displayName));
				holder.errorIcon = (ImageView) view
						.findViewById(2131493151);
			}

			holder.timeText = (TextView) view
					.findViewById(R.id.text_result_ongoing_call_call_time);
			holder.snippetText = (TextView) view
					.findViewById(R.id.snippet_text);
			holder.lockIcon = (ImageView) view
					.findViewById(R.id.image_lock_text);
			holder.statusIcon = (ImageView) view.findViewById(R.id.sendStatus);
			holder.bubble = (LinearLayout) view
					.findViewById(R.id.text_message_container);
			holder.simSlot = (AppCompatTextView) view
					.findViewById(R.id.sim_slot);
			
			//checkbox for selecting individual item and select all items
			holder.checkBox = (AppCompatCheckBox) view.findViewById(R.id.chk_select);
			// The SIM badge shows only on dual-SIM devices: labelType 0 shows "1", 1 shows "2",
			// and any other value hides it.
			if (null != holder.simSlot) {
				if (AppUtils.hasDualSim()) {
					if (null != details) {
						holder.simSlot.setVisibility(View.VISIBLE);
						DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "Sim Slot : " + details.labelType);
						if (details.labelType == 0) {
							holder.simSlot.setText("1");
							holder.simSlot.setSupportBackgroundTintList(ColorStateList.valueOf(NgnAppInfo.getContext().getResources().getColor(R.color.sim_slot_1)));
						} else if(details.labelType == 1) {
							holder.simSlot.setText("2");
							holder.simSlot
									.setSupportBackgroundTintList(ColorStateList
											.valueOf(NgnAppInfo.getContext()
													.getResources()
													.getColor(
															R.color.sim_slot_2)));
						} else{
							holder.simSlot.setVisibility(View.GONE);
						}
					}
				} else {
					holder.simSlot.setVisibility(View.GONE);
				}
			}

			// Send bubbles use default_message_bg, while receive bubbles use the fragment's static
			// bubbleColor. The flag selects setBackgroundTintList or AppUtils.setAndTintViewBackground.
			if (viewType == 1 || viewType == 15) {
				if (FeatureFlags.isFlagEnabled()) {
					holder.bubble.setBackgroundTintList(ColorStateList
							.valueOf(NgnAppInfo.getContext().getResources()
									.getColor(R.color.default_message_bg)));
				} else {
					com.ixvolia.ello.ui.AppUtils.setAndTintViewBackground(holder.bubble,
							holder.bubble.getBackground(), NgnAppInfo
									.getContext().getResources()
									.getColor(R.color.default_message_bg));
				}
			} else {
				if (FeatureFlags.isFlagEnabled()) {
					holder.bubble.setBackgroundTintList(ColorStateList
							.valueOf(GroupConversationDetailFragment.bubbleColor));
				} else {
					com.ixvolia.ello.ui.AppUtils.setAndTintViewBackground(holder.bubble,
							holder.bubble.getBackground(), GroupConversationDetailFragment.bubbleColor);
				}
			}

			// The checkbox follows the adapter-wide flag, not the item.
			if (checkBoxesVisible) {
				holder.checkBox.setVisibility(View.VISIBLE);
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}

			// The item's starred flag sets the checked state first; selectAll may then force it on
			// and record the item.
			if (details.starred) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}

			if (selectAll) {
				selectedItems.add(details);
				holder.checkBox.setChecked(true);
			}

			// The menu listener receives the view type and resolved contact, so it can tell send
			// from receive rows.
			holder.bubble
					.setOnCreateContextMenuListener(new GroupMmsContextMenuListener(
							this, details, viewType, info));
		
			// Checkbox clicks go to SelectItemListener with this adapter and item.
			holder.checkBox
					.setOnClickListener(new SelectItemListener(this, details));
			
			//lock icon
			DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "conversationDetailItem.locked : "+ details.photoId);
			// A photoId of 1 shows the lock icon; any other value hides it.
			if (details.photoId == 1) {
				holder.lockIcon.setVisibility(View.VISIBLE);
				holder.lockIcon
						.setImageResource(2130837769);
			} else {
				holder.lockIcon.setVisibility(View.GONE);
			}

			// Whatever the view type, an error icon that was found is left hidden.
			if (holder.errorIcon != null) {
				if ((viewType == 15 || viewType == 16) && !FeaturesUtil.isIPCallingEnabled()) {
					DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "visibility");
				}
				holder.errorIcon.setVisibility(View.GONE);
				holder.errorIcon.setVisibility(View.GONE);
			}

			// A createdAt of 0 hides the time text instead of showing an epoch date.
			if (0 == date) {
				holder.timeText.setVisibility(View.GONE);
			} else {
				holder.timeText.setVisibility(View.VISIBLE);
				holder.timeText.setText(dates);
			}

			if (null == holder.snippetText) {
				DebugLog.logWarn("SmartChat:GroupConversationDetailAdapter", "null == holder.snippet");
			}
			// Link detection is set up here, but the message text itself is written at the end of
			// getView from details.givenName.
			com.ixvolia.ello.ui.AppUtils.linkifyText(holder.snippetText);
			if (viewType == 1 || viewType == 15) {
				holder.snippetText.setLinkTextColor(getContext()
						.getResources()
						.getColor(R.color.message_link_text_color_send));
			} else if (viewType == 2 || viewType == 16) {
				holder.snippetText.setLinkTextColor(getContext()
						.getResources()
						.getColor(R.color.message_link_text_color_receive));
			}

			// On group receive rows, a non-null website field replaces the name with the
			// rejected-by text followed by the contact name.
			if (viewType == 16) {
				if (details.website != null) {
					DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter","Error from  " + details.website+ " Error from information.displayName: "+ info.displayName);
					AppUtils appUtils = new AppUtils();
					holder.nameText.setText(getContext().getResources().getString(R.string.rejected_by_text) + appUtils.replaceAllNumbers(info.displayName));
				}
			}
			
			// Send status codes for chat rows: 2 or 6 replace the time with the send-failed text,
			// 3 shows the status icon, and 4 only logs.
			if (viewType == 1 || viewType == 15) {
				DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "conversationDetailItem.status : "+ details.emailCount);
				switch (details.emailCount) {
				case 2:
				case 6:
					holder.timeText.setText(getContext().getResources()
							.getString(R.string.initial_send_failed));
					break;
				case 3:
					holder.statusIcon.setVisibility(View.VISIBLE);
					break;
				case 4:
					DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "Group SMS delivered ");
					break;
				default:
					break;
				}
			}

			break;
		case 10:
		case 11:
			// MMS rows: 10 uses the send layout and 11 the receive layout, with its name line
			// shown.
			if (viewType == 10) {
				DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "Inflating conversation_detail_item_mms_send_layout");
				view = inflater.inflate(
						R.layout.conversation_detail_item_mms_send_layout,
						parent, false);
			} else if (viewType == 11) {
				DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "Inflating conversation_detail_item_mms_receive_layout");
				view = inflater
						.inflate(
								R.layout.conversation_detail_item_mms_receive_layout,
								parent, false);
			}

			if (viewType == 11) {
				holder.nameText = (TextView) view
						.findViewById(R.id.text_phonenumber_name);
				holder.nameText.setVisibility(View.VISIBLE);
			}
			holder.timeText = (TextView) view
					.findViewById(R.id.text_result_ongoing_call_call_time);
			holder.snippetText = (TextView) view
					.findViewById(2131493166);
			holder.lockIcon = (ImageView) view
					.findViewById(R.id.image_lock_text);
			holder.statusIcon = (ImageView) view.findViewById(R.id.sendStatus);
			holder.bubble = (LinearLayout) view
					.findViewById(R.id.text_message_container);
			
			//checkbox for selecting individual item and select all items
			holder.checkBox = (AppCompatCheckBox) view
					.findViewById(R.id.chk_select);
			// The bubble background is swapped for a send or receive drawable before the tinting
			// below is applied to it.
			if (viewType == 11) {
				holder.bubble.setBackgroundDrawable(getContext().getResources()
						.getDrawable(R.drawable.detail_chat_bubble_recieve));
				info = contactParse(details.organization);
			} else if (viewType == 10) {
				holder.bubble.setBackgroundDrawable(getContext().getResources()
						.getDrawable(R.drawable.detail_chat_bubble_send));
			}

			holder.thumbnailContainer = (FrameLayout) view
					.findViewById(R.id.thumbnail_container);
			holder.videoThumb = (ImageView) view.findViewById(R.id.video_thumb);
			holder.attachmentIcon = (ImageView) view
					.findViewById(R.id.attachment_icon);
			if (viewType == 10) {
				if (FeatureFlags.isFlagEnabled()) {
					holder.bubble.setBackgroundTintList(ColorStateList
							.valueOf(NgnAppInfo.getContext().getResources()
									.getColor(R.color.default_message_bg)));
				} else {
					com.ixvolia.ello.ui.AppUtils.setAndTintViewBackground(holder.bubble,
							holder.bubble.getBackground(), NgnAppInfo
									.getContext().getResources()
									.getColor(R.color.default_message_bg));
				}
			} else {
				if (FeatureFlags.isFlagEnabled()) {
					holder.bubble.setBackgroundTintList(ColorStateList
							.valueOf(GroupConversationDetailFragment.bubbleColor));
				} else {
					com.ixvolia.ello.ui.AppUtils.setAndTintViewBackground(holder.bubble,
							holder.bubble.getBackground(), GroupConversationDetailFragment.bubbleColor);
				}
			}

			if (checkBoxesVisible) {
				holder.checkBox.setVisibility(View.VISIBLE);
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}

			if (details.starred) {
				holder.checkBox.setChecked(true);
				tintCheckBox(holder);
			} else {
				holder.checkBox.setChecked(false);
				tintCheckBox(holder);
			}

			if (selectAll) {
				selectedItems.add(details);
				holder.checkBox.setChecked(true);
				tintCheckBox(holder);
			}

			// Tapping the bubble goes to AttachmentViewListener with this adapter and item.
			holder.bubble.setOnClickListener(new AttachmentViewListener(this, details));

			holder.bubble
					.setOnCreateContextMenuListener(new ContextMenuCreator(
							this, details, viewType, info));
			
			// Unlike chat rows, MMS checkboxes use SelectionUpdateListener, which also receives
			// the holder.
			holder.checkBox
					.setOnClickListener(
							new SelectionUpdateListener(
									this, details, holder));

			// The attachment container is always shown on MMS rows; the switch below decides which
			// of its children are visible.
			holder.attachmentContainer = (FrameLayout) view
					.findViewById(R.id.attachment_container);
			holder.attachmentContainer.setVisibility(View.VISIBLE);

			holder.thumbnailContainer = (FrameLayout) view
					.findViewById(R.id.thumbnail_container);
			holder.videoThumb = (ImageView) view.findViewById(R.id.video_thumb);
			holder.attachmentIcon = (ImageView) view
					.findViewById(R.id.attachment_icon);

			DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "conversationDetailItem.locked : "+ details.photoId);
			if (details.photoId == 1) {
				holder.lockIcon.setVisibility(View.VISIBLE);
				holder.lockIcon
						.setImageResource(2130837769);
			} else {
				holder.lockIcon.setVisibility(View.GONE);
			}

			if (0 == date) {
				holder.timeText.setVisibility(View.GONE);
			} else {
				holder.timeText.setVisibility(View.VISIBLE);
				holder.timeText.setText(dates);
			}
			
			// getMmsEvent writes text, attachment URI and type back onto the list item itself, so
			// later code such as saveAttachment, which reads note and photoUri, sees these values.
			if (viewType == 10 || viewType == 11) {
				if (details.lookupUri != null) {
					NgnEventMms details_parts = ThreadResolver.getMmsEvent(details.lookupUri, details.sortOrder);
					details.givenName = details_parts.text;
					details.photoUri = details_parts.attachmentUri;
					details.note = details_parts.attachmentType;
					DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "getMMSParts : " + details_parts.text + details_parts.attachmentUri + "-" + details_parts.attachmentType);
				} else {
					DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "partUri is null");
				}
				// When the parts gave no text, the snippets of relatedUris are joined into
				// givenName as a fallback.
				if (null == details.givenName
						&& null != details.relatedUris
						&& details.relatedUris.size() > 0) {
					DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "getting snippet from uri");
					details.givenName = joinSnippets(details.relatedUris);
					DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "after getting snippet from uri" + details.givenName);
				}
			}
			
			// Non-empty text on an MMS row is shown highlighted and linkified, with the link color
			// chosen by send or receive.
			if (details.givenName != null && !details.givenName.isEmpty()) {
				if(viewType == 10 || viewType == 11){
					holder.snippetText.setVisibility(View.VISIBLE);
					setHighlightedText(holder.snippetText, details.givenName);
					com.ixvolia.ello.ui.AppUtils.linkifyText(holder.snippetText);
					if (viewType == 10) {
						holder.snippetText.setLinkTextColor(getContext()
								.getResources()
								.getColor(R.color.message_link_text_color_send));
					} else if (viewType == 11) {
						holder.snippetText.setLinkTextColor(getContext()
								.getResources()
								.getColor(R.color.message_link_text_color_receive));
					}
					DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "conversationDetailItem.snippet : "+ details.givenName);
				} else {
					holder.snippetText.setVisibility(View.GONE);
				}
			} else {
				DebugLog.logWarn("SmartChat:GroupConversationDetailAdapter", "null == holder.snippet");
				// With no text on a receive row, the time text gets WRAP_CONTENT params with right
				// gravity; send rows only hide the snippet.
				if (viewType != 10) {
					holder.snippetText.setVisibility(View.GONE);
					LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					nameParams.gravity = Gravity.RIGHT;
					holder.timeText.setLayoutParams(nameParams);
				} else {
					holder.snippetText.setVisibility(View.GONE);
				}
			}
			// The attachment type string decides the preview: 1 and 2 show thumbnails, 3 to 6 show
			// glyphs tinted with the send or receive time color, and 7, other codes or a null type
			// hide the preview.
			if (details.note != null) {
				DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "conversationDetailItem.attachmentType = "+ details.note + " conversationDetailItem.attachmentUri = "+ details.photoUri);

				Bitmap attachment = null;
				switch (AttachmentInfo.getAttachmentType(details.note)) {
				case 1: // image
					int targetImageWidth = AppUtils.getScaledWidth();
					int targetImageHeight = AppUtils.getScaledHeight();
					// Items with a positive threadId go through the cache. Others build a model on
					// every render: messageType 7 passes the full URI, other types its last path
					// segment.
					if (details.threadId > 0) {
						attachment = getCachedMessageItem3(details.threadId, 
								details.note, details.photoUri, viewType);
						if (attachment != null) {
							int imageWidth = attachment.getWidth();
							int imageHeight = attachment.getHeight();
							// Fits the thumbnail into the target box keeping its aspect ratio with
							// integer division. With a 200x200 target, a 400x100 image gives
							// 200x50, and a 100x400 image gives 50x200.
							if (imageWidth > imageHeight) {
								targetImageHeight = (imageHeight
										* targetImageWidth / imageWidth);
							} else {
								targetImageWidth = (imageWidth
										* targetImageHeight / imageHeight);
							}
							DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter",
											"imageWidth : "
													+ imageWidth
													+ " imageHeight : "
													+ imageHeight
													+ " targetImageWidth : "
													+ targetImageWidth
													+ " targetImageHeight : "
													+ targetImageHeight);

							FrameLayout.LayoutParams imageViewLayoutParams = new FrameLayout.LayoutParams(
									targetImageWidth, targetImageHeight);
							holder.attachmentIcon
									.setLayoutParams(imageViewLayoutParams);
							holder.attachmentIcon.setImageBitmap(attachment);
						} else {
							DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "getCachedMessageItem()  returns null");
						}
					} else {
						ImageAttachmentModel imageModel = null;
						if (details.messageType == 7) {
							imageModel = new ImageAttachmentModel(
									getContext(), details.photoUri,
									details.note);
						} else {
							imageModel = new ImageAttachmentModel(
									getContext(), details.photoUri
											.getLastPathSegment(),
									details.note);
						}
						if (imageModel.getThumbnail() != null) {
							int imageWidth = imageModel.getThumbnail()
									.getWidth();
							int imageHeight = imageModel.getThumbnail()
									.getHeight();
							if (imageWidth > imageHeight) {
								targetImageHeight = (imageHeight
										* targetImageWidth / imageWidth);
							} else {
								targetImageWidth = (imageWidth
										* targetImageHeight / imageHeight);
							}
							DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter",
											"imageWidth : "
													+ imageWidth
													+ " imageHeight : "
													+ imageHeight
													+ " targetImageWidth : "
													+ targetImageWidth
													+ " targetImageHeight : "
													+ targetImageHeight);

							FrameLayout.LayoutParams imageViewLayoutParams = new FrameLayout.LayoutParams(
									targetImageWidth, targetImageHeight);
							holder.attachmentIcon
									.setLayoutParams(imageViewLayoutParams);
							holder.attachmentIcon.setImageBitmap(imageModel
									.getThumbnail());
						} else {
							DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "imageModel.getAttachmentBitmap()   returns null");
						}
					}
					// Image previews hide the thumbnail container and show the scaled bitmap in
					// attachmentIcon.
					holder.thumbnailContainer.setVisibility(View.GONE);
					holder.attachmentIcon.setVisibility(View.VISIBLE);
					break;
				case 2: // video
					// The video frame goes into videoThumb, while attachmentIcon is replaced below
					// with the video glyph.
					if (details.threadId > 0) {
						attachment = getCachedMessageItem3(details.threadId, 
								details.note, details.photoUri, viewType);
						if (attachment != null) {
							holder.videoThumb.setImageBitmap(attachment);
						} else {
							DebugLog.logWarn("SmartChat:GroupConversationDetailAdapter", "getCachedMessageItem()  returns null");
						}
					} else {
						VideoAttachmentModel videoModel = null;
						if (details.messageType == 7) {
							videoModel = new VideoAttachmentModel(
									details.photoUri, details.note);
						} else {
							videoModel = new VideoAttachmentModel(
									getContext(),
									details.photoUri
											.getLastPathSegment(),
									details.note);
						}
						if (videoModel.getThumbnail() != null) {
							holder.videoThumb.setImageBitmap(videoModel
									.getThumbnail());
						} else {
							DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "videoModel.getAttachmentBitmap()   returns null");
						}
					}
					if (viewType == 10) {
						holder.attachmentIcon
								.setImageDrawable(getContext().getResources()
										.getDrawable(
												R.drawable.ic_detail_chatbar_video_thumb));
						holder.attachmentIcon
								.setColorFilter(
										NgnAppInfo
												.getContext()
												.getResources()
												.getColor(
														R.color.fragment_conversaion_messaging_send_call_time),
										PorterDuff.Mode.SRC_IN);
					} else if (viewType == 11) {
						holder.attachmentIcon
								.setImageDrawable(getContext().getResources()
										.getDrawable(
												R.drawable.ic_detail_chatbar_video_thumb));
						holder.attachmentIcon
								.setColorFilter(
										NgnAppInfo
												.getContext()
												.getResources()
												.getColor(
														R.color.fragment_conversaion_messaging_recieve_call_time),
										PorterDuff.Mode.SRC_IN);
					}
					holder.thumbnailContainer.setVisibility(View.GONE);
					holder.attachmentIcon.setVisibility(View.VISIBLE);
					break;
				case 3:
					if (viewType == 10) {
						holder.attachmentIcon
								.setImageDrawable(getContext().getResources()
										.getDrawable(
												R.drawable.ic_detail_chatbar_audio_thumb));
						holder.attachmentIcon
								.setColorFilter(
										NgnAppInfo
												.getContext()
												.getResources()
												.getColor(
														R.color.fragment_conversaion_messaging_send_call_time),
										PorterDuff.Mode.SRC_IN);
					} else if (viewType == 11) {
						holder.attachmentIcon
								.setImageDrawable(getContext().getResources()
										.getDrawable(
												R.drawable.ic_detail_chatbar_audio_thumb));
						holder.attachmentIcon
								.setColorFilter(
										NgnAppInfo
												.getContext()
												.getResources()
												.getColor(
														R.color.fragment_conversaion_messaging_recieve_call_time),
										PorterDuff.Mode.SRC_IN);
					}
					holder.thumbnailContainer.setVisibility(View.GONE);
					holder.attachmentIcon.setVisibility(View.VISIBLE);
					break;
				// Unlike the other glyph cases, the voicemail case does not change the container
				// or icon visibility, so they keep their inflated state.
				case 4:
					if (viewType == 10) {
						holder.attachmentIcon
								.setImageDrawable(getContext().getResources()
										.getDrawable(
												R.drawable.ic_detail_chatbar_voicemail_thumb));
						holder.attachmentIcon
								.setColorFilter(
										NgnAppInfo
												.getContext()
												.getResources()
												.getColor(
														R.color.fragment_conversaion_messaging_send_call_time),
										PorterDuff.Mode.SRC_IN);
					} else if (viewType == 11) {
						holder.attachmentIcon
								.setImageDrawable(getContext().getResources()
										.getDrawable(
												R.drawable.ic_detail_chatbar_voicemail_thumb));
						holder.attachmentIcon
								.setColorFilter(
										NgnAppInfo
												.getContext()
												.getResources()
												.getColor(
														R.color.fragment_conversaion_messaging_recieve_call_time),
										PorterDuff.Mode.SRC_IN);
					}
					break;
				case 5:
					if (viewType == 10) {
						holder.attachmentIcon
								.setImageDrawable(getContext().getResources()
										.getDrawable(
												R.drawable.ic_detail_chatbar_vcard_thumb));
						holder.attachmentIcon
								.setColorFilter(
										NgnAppInfo
												.getContext()
												.getResources()
												.getColor(
														R.color.fragment_conversaion_messaging_send_call_time),
										PorterDuff.Mode.SRC_IN);
					} else if (viewType == 11) {
						holder.attachmentIcon
								.setImageDrawable(getContext().getResources()
										.getDrawable(
												R.drawable.ic_detail_chatbar_vcard_thumb));
						holder.attachmentIcon
								.setColorFilter(
										NgnAppInfo
												.getContext()
												.getResources()
												.getColor(
														R.color.fragment_conversaion_messaging_recieve_call_time),
										PorterDuff.Mode.SRC_IN);
					}
					holder.thumbnailContainer.setVisibility(View.GONE);
					holder.attachmentIcon.setVisibility(View.VISIBLE);
					break;
				// The glyph differs between send and receive here, given by resource id rather
				// than by name.
				case 6:
					holder.thumbnailContainer.setVisibility(View.GONE);
					holder.attachmentIcon.setVisibility(View.VISIBLE);
					if (viewType == 10) {
						holder.attachmentIcon
								.setImageDrawable(getContext().getResources()
										.getDrawable(2130837662));
						holder.attachmentIcon
								.setColorFilter(
										NgnAppInfo
												.getContext()
												.getResources()
												.getColor(
														R.color.fragment_conversaion_messaging_send_call_time),
										PorterDuff.Mode.SRC_IN);
					} else if (viewType == 11) {
						holder.attachmentIcon
								.setImageDrawable(getContext().getResources()
										.getDrawable(2130837663));
						holder.attachmentIcon
								.setColorFilter(
										NgnAppInfo
												.getContext()
												.getResources()
												.getColor(
														R.color.fragment_conversaion_messaging_recieve_call_time),
										PorterDuff.Mode.SRC_IN);
					}
					break;
				case 7:
					holder.thumbnailContainer.setVisibility(View.GONE);
					holder.attachmentIcon.setVisibility(View.GONE);
					break;
				default:
					holder.thumbnailContainer.setVisibility(View.GONE);
					holder.attachmentIcon.setVisibility(View.GONE);
					break;
				}
			} else {
				DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "AttachmentType is Null : ");
				holder.thumbnailContainer.setVisibility(View.GONE);
				holder.attachmentIcon.setVisibility(View.GONE);
			}
			// On MMS receive rows the sender name, after replaceAllNumbers, fills the name line.
			if (viewType == 11) {
				AppUtils appUtils = new AppUtils();
				holder.nameText.setText(appUtils.replaceAllNumbers(info.displayName));
			}

			// MMS send status codes differ from chat rows: 2 shows the status icon, 3 replaces the
			// time with the send-failed text, and 1 does nothing.
			if (viewType == 10) {
				DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "Mms.status : "+ details.emailCount);
				switch (details.emailCount) {
				case 1:
					break;
				case 2:
					holder.statusIcon.setVisibility(View.VISIBLE);
					break;
				case 3:
					holder.timeText.setText(getContext().getResources()
							.getString(R.string.initial_send_failed));
					break;
				default:
					break;
				}
			}
			break;
		// Date-breaker rows show only the formatted date in the divider.
		case 3:
			DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter",
					"Inflating conversation_detail_item_date_breaker_layout");
			view = inflater.inflate(R.layout.conversation_detail_item_date_breaker_layout, parent, false);
			((TextView) view.findViewById(R.id.divider_text)).setText(dates);
			break;
		// Rows with an unmapped type render as a drafts entry in the chat send layout, with the
		// time and lock hidden.
		default:
			DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter",
					"Default: Inflating conversation_detail_item_sms_send_layout");
			view = inflater
					.inflate(
							R.layout.conversation_detail_item_chat_send_layout,
							parent, false);
			holder.timeText = (TextView) view
					.findViewById(R.id.text_result_ongoing_call_call_time);
			holder.snippetText = (TextView) view
					.findViewById(R.id.text_pending_chat);
			holder.lockIcon = (ImageView) view
					.findViewById(R.id.image_lock_text);
			holder.statusIcon = (ImageView) view.findViewById(R.id.sendStatus);
			holder.bubble = (LinearLayout) view
					.findViewById(R.id.text_message_container);
			setHighlightedText(holder.snippetText, getContext()
					.getResources().getString(
							R.string.group_messaging_drafts));
			holder.snippetText.setVisibility(View.VISIBLE);
			holder.timeText.setVisibility(View.GONE);
			holder.lockIcon.setVisibility(View.GONE);
			break;
		}
		// This last pass writes the item text, highlighted, into whichever snippet view the row
		// has. An empty or null givenName leaves the text set earlier, such as the drafts label.
		if (null != holder.snippetText) {
			if (null != details.givenName
					&& !details.givenName.isEmpty()) {
				setHighlightedText(holder.snippetText, details.givenName);
			}
		}
		return view;
	}

	/**
	 * Deletes one message off the UI thread. onPreExecute shows a non-cancelable dimmed progress
	 * dialog, doInBackground calls the messaging service with groupCount and messageType, and
	 * onPostExecute dismisses the dialog and shows a success or failure toast.
	 */
	private final class DeleteMessageTask extends AsyncTask {
		/**
		 * This dialog belongs to the task and is separate from the adapter's field of the same
		 * name.
		 */
		private Dialog progressDialog = null;
		private ContactDetails details;

		DeleteMessageTask(ContactDetails message) {
			this.details = message;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = Engine.getInstance()
					.getMessagingService()
					.deleteEvent(details.groupCount, details.messageType);
			// The delete is recorded with ThreadResolver whatever result the service returned.
			ThreadResolver.recordEvent(null, "delete", "MMS");
			return result;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean returned by doInBackground is unboxed here; its value picks the toast.
			Boolean deleteSuccess = (Boolean) result;
			DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter","Enter onPostExecute deleteSuccess: "+ deleteSuccess);
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (deleteSuccess) {
				Toast.makeText(
						context, context
								.getResources().getString(
										2131559148),
						Toast.LENGTH_SHORT).show();
			} else {
				DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "DeleteMessage Failed");
				Toast.makeText(
						context,
						context.getResources()
								.getString(2131559142),
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(deleteSuccess);
		}

		@Override
		protected final void onPreExecute() {
			progressDialog = DialogFactory.progressDialog(context,
					context.getResources().getString(
							2131559147));
			// If DialogFactory returns no dialog, the task runs without a progress indicator.
			if (progressDialog == null) {
				DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "progressDialog == null : cannot show progress dialog");
			} else {
				progressDialog.setCancelable(false);
				progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				progressDialog.show();
			}
			super.onPreExecute();
		}
	}

}
