/*
 * Binds ContactItem entries to rows of R.layout.add_group_list and opens contact screens when a
 * row is tapped. Each row shows the item's sortName, a formatted number and an avatar. getView
 * reuses recycled rows through ViewHolder and looks up the contact ids stored for the row's
 * number. From that result it picks one of three avatars: a colored default icon, a letter avatar,
 * or the item's own photo with rounded corners. Taps on the row container and on the photo both
 * reach showContactDetails, which chooses between the quick contact card and the add-contact
 * screen.
 */
package com.ixvolia.ello.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.bubble.BitmapImageView;
import com.ixvolia.ello.ui.bubble.ColorAvatarView;
import com.ixvolia.ello.ui.bubble.LetterAvatarView;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.util.AppUtils;

import java.util.List;

public final class AddGroupAdapter extends ArrayAdapter<ContactItem> {
    /**
     * getView matches this against a single character, so it only tests whether that character is
     * an ASCII letter: "A" matches, while "7" or "+" does not.
     */
    private String letterPattern = ".*[a-zA-Z]+.*";
    /**
     * Static, so every adapter instance shares one palette. Each constructor reassigns it from
     * getMaterialColors, and getView indexes it with getUniqueColorIndex(sortName), so that index
     * must stay within the array's length.
     */
    private static int[] colors;
    /**
     * Used to show the quick contact card, to start the add-contact screen and to build avatar
     * views; getView inflates rows through the superclass getContext() instead.
     */
    Context context;
    private FragmentManager fragmentManager;

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById. getView
     * reads it back with getTag, so every row it receives must have been inflated by getView
     * itself.
     */
    static final class ViewHolder {
        TextView nameView;
        TextView detailView;
        LinearLayout container;
        ImageView photoView;
    }

    /**
     * No item list is passed, so the adapter starts empty. getView inflates its own rows, so the
     * layout id given to the superclass is not what builds them here.
     */
    public AddGroupAdapter(Context context, FragmentManager fragmentManager) {
        super(context, R.layout.add_group_list);
        DebugLog.logDebug("SmartChat:AddGroupAdapter", "AddGroupAdapter()");
        
        this.context = context;
        this.fragmentManager = fragmentManager;
        colors = com.ixvolia.ello.ui.AppUtils.getMaterialColors();
    }

    // Opens the contact card of the item, or the add-contact screen for an unknown number
    void showContactDetails(ContactItem contact) {
        DebugLog.logDebug("SmartChat:AddGroupAdapter", "conversationdetail.number : " + contact.phoneNumber);

        // The branches below treat a null result and an empty list differently.
        List<Integer> contactIds = AppUtils.getNumberContactIds(new NgnPhoneNumber(contact.phoneNumber));

        try {
            // Trace: ids [12, 40] open 12 whatever dataType is. Ids [12] with dataType 0 open 12,
            // and ids [12] with dataType 5 open 5. An empty list with dataType 5 also opens 5.
            // Null ids with dataType 5 reach the else-if and open 5. Null or empty ids with
            // dataType 0 or less start the add-contact screen.
            if ((contactIds != null) && ((contact.dataType > 0) || !contactIds.isEmpty())) {
                // When several contacts share the number, or the item has no contact id, the first
                // id in the list is shown rather than the item's own id.
                if ((contactIds.size() > 1) || (contact.dataType <= 0)) {
                    int firstContactId = contactIds.iterator().next();

                    DebugLog.logDebug("SmartChat:AddGroupAdapter","Contact exists launch multi contact detail activity firstContactId: "
                            + firstContactId);

                    // Builds the URI of the contacts row with that id, and QuickContact opens it
                    // as a small card anchored to an empty Rect.
                    Uri sendToUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, firstContactId);
                    try {
                        Rect bounds = new Rect();
                        ContactsContract.QuickContact
                                .showQuickContact(context, bounds, sendToUri,
                                        ContactsContract.QuickContact.MODE_SMALL, null);
                    } catch (ActivityNotFoundException e) {
                        DebugLog.logError("SmartChat:AddGroupAdapter", "showAddContactActivity: "
                                + e.toString());
                    }
                } else {
                    DebugLog.logDebug("SmartChat:AddGroupAdapter", "Display Contact Activity");
                    // dataType is used as the contact id in this URI, so whenever it is positive
                    // it must hold a contacts row id.
                    Uri sendToUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.dataType);
                    try {
                        Rect bounds = new Rect();
                        ContactsContract.QuickContact
                                .showQuickContact(context, bounds, sendToUri,
                                        ContactsContract.QuickContact.MODE_SMALL, null);
                    } catch (ActivityNotFoundException e) {
                        DebugLog.logError("SmartChat:AddGroupAdapter", "showAddContactActivity: "
                                + e.toString());
                    }
                }

            } else if (contact.dataType > 0) {
                DebugLog.logDebug("SmartChat:AddGroupAdapter", "Display Contact Activity");
                Uri sendToUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.dataType);
                try {
                    Rect bounds = new Rect();
                    ContactsContract.QuickContact
                            .showQuickContact(context, bounds, sendToUri,
                                    ContactsContract.QuickContact.MODE_SMALL, null);
                } catch (ActivityNotFoundException e) {
                    DebugLog.logError("SmartChat:AddGroupAdapter", "showAddContactActivity: "
                            + e.toString());
                }
            } else {
                DebugLog.logDebug("SmartChat:AddGroupAdapter", "Add Contact Activity");
                String num = contact.phoneNumber;
                // Reached when no contact id is stored for the number and dataType is zero or
                // less. The raw phoneNumber is passed, not the formatted one shown in the row.
                ConversationListUtil.startContactActivity(context, num);
            }
        } catch (ActivityNotFoundException ex) {
            DebugLog.logError("SmartChat:AddGroupAdapter", "Contact Activity " + ex.toString());
        }
    }

    /**
     * Rebuilds the whole row on every call, including new listeners bound to the current item. A
     * recycled row keeps its old listeners until they are replaced here, so skipping that step
     * would make a tap open the previous item's contact.
     */
    @SuppressLint("NewApi")
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View adapterView;
        DebugLog.logInfo("SmartChat:AddGroupAdapter", "getView()");
        ViewHolder holder;
        // A null convertView means no row can be reused. The new row is inflated without being
        // attached to parent, because the list attaches it itself.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            adapterView = inflater.inflate(R.layout.add_group_list, parent, false);
            holder = new ViewHolder();
            holder.container = (LinearLayout) adapterView.findViewById(R.id.add_group_container);
            holder.nameView = (TextView) adapterView.findViewById(R.id.name_text);
            holder.detailView = (TextView) adapterView.findViewById(R.id.name_detail);
            holder.photoView = (ImageView) adapterView.findViewById(R.id.photo_view);
            adapterView.setTag(holder);
        } else {
            adapterView = convertView;
            holder = (ViewHolder) adapterView.getTag();
        }

        ContactItem conversationItem = getItem(position);

        List<Integer> contactIds = null;
        NgnPhoneNumber nPhoneNumber = new NgnPhoneNumber(conversationItem.phoneNumber);

        // A null result and an empty list differ here: an empty list still shows the number, and
        // only a null list together with dataType of zero or less gives the default icon.
        contactIds = AppUtils.getNumberContactIds(nPhoneNumber);

        holder.nameView.setVisibility(View.VISIBLE);

        holder.nameView.setText(conversationItem.sortName);

        // Unqualified AppUtils in this file is the imported com.selnevan.ello.ui.util class,
        // because a single-type import shadows the same-package class. The same-package AppUtils
        // is reached only by its full name, as for the palette and the rounded bitmap.
        AppUtils appUtils = new AppUtils();

        // Visibility is set in both branches because a recycled row could otherwise keep the
        // previous item's detail state.
        if ((conversationItem.dataType > 0) || (contactIds != null)) {
            holder.detailView.setVisibility(View.VISIBLE);
            holder.detailView.setText(AppUtils.formatNumber(conversationItem.phoneNumber));
        } else {
            holder.detailView.setVisibility(View.GONE);
        }

        holder.container.setOnClickListener(new ContactInfoClickListener(this,
                conversationItem));

        // Each bind creates a new AddGroupTouchListener holding this row's view, so
        // changeItemColor acts on the row currently being touched.
        holder.container.setOnTouchListener(new AddGroupTouchListener(this, adapterView));

        // Number without a contact: default icon on a colored background
        if ((conversationItem.dataType <= 0) && (contactIds == null)) {

            if (conversationItem.dataType <= 0) {
                DebugLog.logDebug("SmartChat:AddGroupAdapter", "Profile image new conatct");

                BitmapDrawable contactDrawable = (BitmapDrawable) NgnAppInfo.getContext().getResources()
                        .getDrawable(R.drawable.contact_default_icon);
                // Writes the default icon into the item's thumbnail. The photo branch and the
                // other default-icon branch also write it, but the letter-avatar branch does not,
                // so a value set earlier stays there.
                conversationItem.thumbnail = contactDrawable.getBitmap();

                ColorAvatarView view1 = new ColorAvatarView(context);
                view1.setImageBitmap(contactDrawable.getBitmap());
                // Colors this avatar from the static palette by sortName, whereas the two
                // default-avatar branches below color by the item's version field.
                view1.setColor(colors[com.ixvolia.ello.ui.AppUtils.getUniqueColorIndex(conversationItem.sortName)]);
                holder.photoView.setImageBitmap(view1.createBitmap(view1, 300));
            }
        } else {
            if (conversationItem.photo == null) {
                DebugLog.logDebug("SmartChat:AddGroupAdapter", "Profile image no");
                // Tests only the first character, so substring(0, 1) needs sortName to hold at
                // least one character. "Anna" gives a letter avatar, while "#work" or "7" falls to
                // the colored default icon.
                if (conversationItem.sortName.substring(0, 1).matches(letterPattern)) {
                    LetterAvatarView view = new LetterAvatarView(context);
                    view.setLettersNumber(1);
                    view.setLetterSize(25);
                    view.setShapeType(LetterAvatarView.ShapeType.CIRCLE);
                    view.setBackground(context.getResources().getDrawable(
                            R.drawable.contact_default_icon));
                    view.setShapeColor(conversationItem.version);
                    // sortName goes through replaceAllNumbers before the avatar takes its letter
                    // from it.
                    view.setLetter(appUtils.replaceAllNumbers(conversationItem.sortName));
                    holder.photoView.setImageBitmap(view.createBitmap(view));
                } else {
                    BitmapDrawable contactDrawable = (BitmapDrawable) NgnAppInfo.getContext()
                            .getResources().getDrawable(R.drawable.contact_default_icon);
                    conversationItem.thumbnail = contactDrawable.getBitmap();

                    ColorAvatarView view1 = new ColorAvatarView(context);
                    view1.setImageBitmap(contactDrawable.getBitmap());
                    view1.setColor(conversationItem.version);
                    holder.photoView.setImageBitmap(view1.createBitmap(view1, 300));
                }
            } else {
                DebugLog.logDebug("SmartChat:AddGroupAdapter", "Profile image yes");
                Bitmap bmp = conversationItem.photo;
                int width = conversationItem.photo.getWidth();
                int height = conversationItem.photo.getHeight();
                // Resize the avatar image
                bmp = com.ixvolia.ello.ui.AppUtils.getRoundedCornerBitmap(bmp, width, height);
                // The rounded bitmap is built at the photo's own width and height and is stored as
                // the item's thumbnail.
                conversationItem.thumbnail = bmp;

                BitmapImageView view2 = new BitmapImageView(context);
                view2.setImageBitmap(bmp);

                holder.photoView.setImageBitmap(view2.createBitmap(view2));
            }
        }

        // A photo tap opens the same contact details as a tap on the row container, through
        // showContactDetails.
        holder.photoView.setOnClickListener(new MultiContactClickListener(this,
                conversationItem));

        return adapterView;
    }

}
