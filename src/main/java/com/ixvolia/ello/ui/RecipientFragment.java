/*
 * Shows the members of a group as a sorted list and listens for contact-update broadcasts while it
 * is open. onCreate reads the group id and the member numbers from the intent extras, creates the
 * adapter, fills it through setGroupMemberList2 and then registers the receiver.
 * setGroupMemberList2 resolves each number to a ContactItem, either from the call service's
 * contacts or from AppUtils lookups. It orders the items in two TreeMaps and adds them to the
 * adapter. When there is no support action bar, none of the list setup or receiver registration
 * takes place.
 */
package com.ixvolia.ello.ui;

import android.content.Intent;
import android.os.Build;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import com.ixvolia.ello.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.model.AccountInfo;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class RecipientFragment extends AppCompatActivity {
    private final BroadcastReceiver contactReceiver = new ContactUpdateReceiver(this);
    /**
     * Set only once onCreate has registered the receiver, so onDestroy unregisters it only when it
     * was registered.
     */
    private boolean contactReceiverRegistered;

    /** The screen's receivers take the app's own broadcasts: not exported, as Android 13+ asks. */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return Build.VERSION.SDK_INT >= 33 ? super.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
                : super.registerReceiver(receiver, filter);
    }
    /**
     * String.matches must match the whole string, hence the surrounding .* parts: "12 Bob"
     * matches, while "+4412" or "" does not.
     */
    private static String letterPattern = ".*[a-zA-Z]+.*";
    private ArrayList<NgnPhoneNumber> memberList;
    private int groupId;
    /**
     * Only its being null or empty matters here: when it is non-empty, each item also gets a
     * version from getHashBucket.
     */
    private int[] filterIds;
    AddGroupAdapter adapter;

    /**
     * Comparison ignores case, so the TreeMaps treat "anna" and "Anna" as one key, and containsKey
     * reports such pairs as duplicates.
     */
    final class SortKey implements Comparable {
        String key;

        SortKey(String key) {
            this.key = key;
        }

        @Override
        public final int compareTo(Object obj) {
            SortKey other = (SortKey) obj;
            return this.key.compareToIgnoreCase(other.key);
        }
    }

    /**
     * Rebuilds the adapter from memberList, which must be set, with the adapter created, before
     * this is called. A number with stored contacts takes the first contact returned. Any other
     * number falls back to AppUtils lookups by number. Items then go into one of the two TreeMaps
     * keyed by SortKey, and the maps are emptied into the adapter in key order.
     */
    final void setGroupMemberList2() {
        DebugLog.logInfo("SmartChat:RecipientFragment", "Enter setGroupMemberList()");
        adapter.clear();
        // Names starting with a letter are listed first, all others after them.
        TreeMap<SortKey, ContactItem> itemsMap = new TreeMap<>();
        TreeMap<SortKey, ContactItem> itemsMapForSpecialCharactor = new TreeMap<>();
        // Appended to keys that already exist so duplicates are kept.
        int duplicateIndex = 0;
        for (NgnPhoneNumber phoneNumber : memberList) {
            // A null or empty result sends the number to the AppUtils fallback branch below.
            ArrayList<NgnContact> contactList = Engine.initMediaStack().getCallService().getContacts(phoneNumber);
            ContactItem contact = new ContactItem();
            if (contactList != null && contactList.size() > 0) {
                DebugLog.logDebug("SmartChat:RecipientFragment", "contactList size for num :" + phoneNumber.getNumber() + " is : " + contactList.size());
                NgnContact contactFromDb = contactList.iterator().next();
                String displayName = "";
                // With several matching contacts only sortName is filled; a single match copies
                // its id and name fields into the item.
                if (contactList.size() > 1) {
                    displayName = contactFromDb.getDisplayNameByOrder();
                    DebugLog.logInfo( "SmartChat:RecipientFragment", "displayName: " + displayName);
                    contact.sortName = displayName;
                } else {
                    contact.dataType = contactFromDb.getContactId();
                    contact.isFavorite = false;
                    contact.sortName = contactFromDb.getDisplayNameByOrder();
                    contact.givenName = contactFromDb.getMiddleName();
                    contact.middleName = contactFromDb.getSuffix();
                    contact.familyName = contactFromDb.getFamilyName();
                    contact.prefix = contactFromDb.getFirstName();
                    contact.suffix = contactFromDb.getOrganization();
                }
                if (contactFromDb.getPhoto() != null) {
                    Bitmap bitmap = contactFromDb.getPhoto();
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // Produces a rounded copy at the photo's own width and height.
                    bitmap = com.ixvolia.ello.ui.AppUtils.getRoundedCornerBitmap(bitmap, width, height);
                    contact.photo = bitmap;
                } else {
                    contact.photo = null;
                }
                if (contactFromDb != null) {
                    for (NgnPhoneNumber number : contactFromDb.getPhoneNumbers()) {
                        String contactsNumber = number.getNumber();
                        String accountNumber = phoneNumber.getNumber();
                        // The first stored number that isSameNumber pairs with the member number
                        // wins; both paths below leave the loop.
                        if (NgnPhoneNumber.isSameNumber(contactsNumber, accountNumber)) {
                            contact.phoneNumber = number.getNumber();
                            if(this.filterIds == null || this.filterIds.length == 0) {
                                break;
                            }
                            contact.version = AppUtils.getHashBucket(contact.phoneNumber);
                            break;
                        }

                    }
                    DebugLog.logDebug("SmartChat:RecipientFragment", "ngnConversation.number :"+contact.phoneNumber);
                }
                // The sorting preference travels to getSortingKey in the enabled field of the
                // AccountInfo built below, while the other fields carry the item's name fields.
                Boolean sortListByFirstName = AppUtils.isSortByFirstName();
                DebugLog.logDebug("SmartChat:RecipientFragment", "sortListByFirstName : " + sortListByFirstName);
                AccountInfo info = new AccountInfo();
                info.server = contact.sortName;
                info.username = contact.givenName;
                info.password = contact.familyName;
                info.domain = contact.middleName;
                info.proxy = contact.prefix;
                info.displayName = contact.suffix;
                info.enabled = sortListByFirstName;

                String key = AppUtils.getSortingKey(info);
                // A clash appends the shared counter: if "smith" is already present, this entry
                // becomes "smith0" and the counter moves to 1. Items from this branch always go to
                // itemsMap, whatever their first character.
                if (itemsMap.containsKey(new SortKey(key))) {
                    itemsMap.put(new SortKey(key+duplicateIndex), contact);
                    duplicateIndex++;
                } else {
                    itemsMap.put(new SortKey(key), contact);
                }

            } else {
                contact.phoneNumber = phoneNumber.getNumber();
                // Yields -1 when the number has no contact id.
                contact.dataType = AppUtils.getContactIdForNumber(phoneNumber.getNumber())!=-1 ? AppUtils.getContactIdForNumber(phoneNumber.getNumber()) : -1;
                contact.isFavorite = false;
                // Falls back to the raw number, so sortName is non-null on this path.
                contact.sortName = AppUtils.getContactDisplayName(phoneNumber.getNumber())!=null ? AppUtils.getContactDisplayName(phoneNumber.getNumber()) : phoneNumber.getNumber();
                if (this.filterIds != null && this.filterIds.length != 0) {
                    contact.version = AppUtils.getHashBucket(contact.phoneNumber);
                }

                // A name containing a letter gets the contact's photo when one exists, rounded as
                // above; otherwise the default contact photo resource is decoded.
                if (contact.sortName.matches(RecipientFragment.letterPattern)) {
                    Bitmap photo = AppUtils.getContactPhoto(contact.dataType);
                    if (photo != null) {
                        int width = photo.getWidth();
                        int height = photo.getHeight();
                        contact.photo = com.ixvolia.ello.ui.AppUtils.getRoundedCornerBitmap(photo, width, height);
                    }
                } else {
                    contact.photo =
                            BitmapFactory.decodeResource(getResources(), R.drawable.default_contact_photo);

                }

                // Duplicates are checked against both maps, but the entry goes into only one,
                // chosen by whether the trimmed name begins with a letter.
                if (itemsMap.containsKey(new SortKey(contact.sortName)) || itemsMapForSpecialCharactor.containsKey(new SortKey(contact.sortName))) {
                    // A zero-length sortName is put in neither map, so that member does not appear
                    // in the list.
                    if(contact.sortName != null && contact.sortName.length() > 0){
                        if(!Character.isLetter(contact.sortName.trim().charAt(0))){
                            itemsMapForSpecialCharactor.put(new SortKey(contact.sortName+duplicateIndex), contact);
                        }else{
                            itemsMap.put(new SortKey(contact.sortName+duplicateIndex), contact);
                        }
                        duplicateIndex++;
                    }
                } else {
                    if(contact.sortName != null && contact.sortName.length() > 0){
                        if(!Character.isLetter(contact.sortName.trim().charAt(0))){
                            itemsMapForSpecialCharactor.put(new SortKey(contact.sortName), contact);
                        }else{
                            itemsMap.put(new SortKey(contact.sortName), contact);
                        }
                    }
                }

            }
        }
        // The adapter order is the display order: letter-initial entries come first in
        // case-insensitive key order, then the entries starting with other characters.
        Iterator<SortKey> iterator = itemsMap.keySet().iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            SortKey key = iterator.next();
            adapter.add(itemsMap.get(key));
        }
        Iterator<SortKey> iteratorForSpecialCharactor = itemsMapForSpecialCharactor.keySet().iterator();
        while (true) {
            if (!iteratorForSpecialCharactor.hasNext()) {
                break;
            }
            SortKey key = iteratorForSpecialCharactor.next();
            adapter.add(itemsMapForSpecialCharactor.get(key));
        }
        DebugLog.logDebug("SmartChat:RecipientFragment", "Exit setGroupMemberList() size = " + adapter.getCount());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logInfo("SmartChat:RecipientFragment", "onCreate()");
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the layout is inflated with it.
        setTheme(R.style.WhatsCallTheme);
        filterIds = com.ixvolia.ello.ui.AppUtils.getMaterialColors();
        setContentView(R.layout.activity_recipient);
        // Without an action bar, adapter stays null and no receiver is registered, and onDestroy's
        // flag then skips unregistering.
        if (null == getSupportActionBar()) {
            DebugLog.logWarn("SmartChat:RecipientFragment", "null == mActionBar");
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.app_toolbar_color)));
            com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, getResources().getColor(R.color.app_toolbar_color));
            getSupportActionBar().setTitle(getResources().getString(R.string.add_member));
            ListView listView = (ListView) findViewById(android.R.id.list);
            // The adapter must exist before setGroupMemberList2, which clears and fills it.
            adapter = new AddGroupAdapter(this, getSupportFragmentManager());
            Bundle bundle = getIntent().getExtras();
            // The extras bundle is dereferenced directly; groupId is read here but only logged in
            // this class.
            groupId = bundle.getInt("group_id");
            memberList = bundle.getParcelableArrayList("member_list");
            DebugLog.logDebug("SmartChat:RecipientFragment", "getIntent() groupId : " + groupId);
            // The list is filled before it is attached to the ListView.
            setGroupMemberList2();
            listView.setAdapter(adapter);
            DebugLog.logInfo("SmartChat:RecipientFragment", "registerForEvents()");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
            // This goes through the overridden registerReceiver, so on API 33+ the receiver is not
            // exported.
            registerReceiver(contactReceiver, intentFilter);
            contactReceiverRegistered = true;
        }
    }

    @Override
    protected void onDestroy() {
        if (contactReceiverRegistered) {
            unregisterReceiver(contactReceiver);
            contactReceiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public boolean onNavigateUp() {
        DebugLog.logDebug("SmartChat:RecipientFragment", "onNavigateUp called!");
        // The result of super is ignored: back handling always runs and true is always returned.
        super.onNavigateUp();
        onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
        // The Up button finishes the activity directly; all other items go to the superclass.
        case android.R.id.home:
            DebugLog.logInfo("SmartChat:RecipientFragment", "home");
            finish();
            consumed = true;
            break;
        default:
            consumed = super.onOptionsItemSelected(item);
            break;
        }
        return consumed;
    }
}
