/*
 * Turns typed text into contact tokens for the bubble field, draws each token as a badge and
 * forwards the Back key to a callback. getDefaultObject decides what the text means, first through
 * AppUtils name or number search and then through the engine's contact service by number;
 * getViewForObject later redraws the label with a fresh lookup by the token's number. A token is
 * made only for a found contact or for a plausible phone number, otherwise null comes back.
 */
package com.ixvolia.ello.ui;

import com.ixvolia.ello.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvolia.ello.ui.bubble.model.ContactToken;
import com.ixvolia.ello.ui.bubble.BubbleEditText;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.NgnContact;

public class ContactsBubbleEditText extends BubbleEditText {

    private SimpleCallback imeBackListener;

    public ContactsBubbleEditText(Context context) {
        super(context);
    }

    public ContactsBubbleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsBubbleEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Empty text returns null. Text with any letter is searched by name, all other text by number.
     * A hit becomes a token with the hit's phone number, its sortName and dataType serving as name
     * and id unless the contact service knows that number. With no hit, letter-free text of 1 to
     * 19 characters that AppUtils accepts as a number becomes a token named by the text itself
     * with id -1, refined the same way. Example: "5550100" has no letter, so a miss with a valid
     * number gives ("5550100", "5550100", -1); "Ann" has a letter, so a miss gives null.
     */
    @Override
    protected final Object getDefaultObject(String completionText) {

        ContactToken contactBadge = null;
        DebugLog.logDebug("SmartChat:ContactsBubbleEditText", "defaultObject : completionText : " + completionText
                + " completionText length: " + completionText.length());

        if(!completionText.isEmpty()) {

            boolean completionTextHasCharacter = false;

            // The scan stops at the first letter; digits, spaces and symbols such as "+" or "-"
            // keep the text on the number path.
            for(int i = 0; i < completionText.length(); i++) {

                char charAt = completionText.charAt(i);
                DebugLog.logDebug("SmartChat:ContactsBubbleEditText", "char at " + i + ": " + charAt);

                if(Character.isLetter(charAt)) {
                    completionTextHasCharacter = true;
                    break;
                }
            }
            ContactItem contactItem = null;
            if(completionTextHasCharacter) {
                DebugLog.logDebug("SmartChat:ContactsBubbleEditText", "SearchNumberFormattingTextWatcher : searchForName : str>" + completionText);
                contactItem = AppUtils.findContactByName(completionText);
            }
            else {

                DebugLog.logDebug("SmartChat:ContactsBubbleEditText", "SearchNumberFormattingTextWatcher : searchForNumber : str>" + completionText);
                contactItem = AppUtils.findContactByNumber(completionText);
            }

            if (contactItem != null) {

                int contactId = contactItem.dataType;
                String contactName = contactItem.sortName;
                String contactNumber;

                contactNumber = contactItem.phoneNumber;
                NgnContact contact = Engine.initMediaStack().getContactService()
                        .findContact(contactNumber);

                if (contact != null) {
                    contactName = contact.getDisplayNameByOrder();
                    contactId = contact.getContactId();
                }

                DebugLog.logDebug("SmartChat:ContactsBubbleEditText", "contactName : " + contactName
                        + " contactNumber : " + completionText + " contactId : " + contactId);
                contactBadge = new ContactToken(contactName, contactNumber, contactId);
            } else if(AppUtils.isValidNumber(completionText) && !completionTextHasCharacter && completionText.length() > 0 && completionText.length() <= 19) {
                String contactName = completionText;
                String contactNumber = completionText;
                int contactId = -1;
                NgnContact contact = Engine.initMediaStack().getContactService()
                        .findContact(completionText);

                if(contact != null) {
                    contactName = contact.getDisplayNameByOrder();
                    contactId = contact.getContactId();
                }

                DebugLog.logDebug("SmartChat:ContactsBubbleEditText", "contactName : " + contactName
                        + " contactNumber : " + contactNumber + " contactId : " + contactId);
                contactBadge = new ContactToken(contactName, contactNumber, contactId);
            } else {
                DebugLog.logInfo("SmartChat:ContactsBubbleEditText", "contact not found so returning null");
            }
        }

        return contactBadge;
    }

    /**
     * Casts the object to ContactToken, so any other type throws ClassCastException, while null
     * yields the bare inflated badge. The badge is inflated against the parent for layout
     * parameters but not attached, because attachToRoot is false.
     */
    @Override
    protected final View getViewForObject(Object object) {
        DebugLog.logInfo("SmartChat:ContactsBubbleEditText", "getViewForObject");

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ContactToken token = (ContactToken) object;
        final LinearLayout layout =
                (LinearLayout) inflater.inflate(R.layout.contact_badge, (ViewGroup) getParent(), false);
        if (token != null) {
            String contactName = token.getName();
            String contactNumber = token.getNumber();

            NgnContact contact = Engine.initMediaStack().getContactService()
                    .findContact(contactNumber);

            if(contact != null) {
                contactName = contact.getDisplayNameByOrder();
            }

            DebugLog.logDebug("SmartChat:ContactsBubbleEditText", "contactName : " + contactName + " contactNumber : " + contactNumber);
            // A non-empty name (from the lookup or the token) is shown, otherwise
            // the number is shown. With neither, the label keeps its inflated text.
            if(contactName != null && !contactName.isEmpty()) {
                ((TextView) layout.findViewById(R.id.contactName)).setText(contactName);
            } else if(contactNumber != null && !contactNumber.isEmpty()) {
                ((TextView) layout.findViewById(R.id.contactName)).setText(token.getNumber());
            }
        }

        return layout;
    }

    /**
     * On release of Back, seen before the input method handles it, the optional callback is told;
     * the event is then passed to the view's own dispatchKeyEvent and that result returned.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

            if (this.imeBackListener != null) {
                getText().toString();
                this.imeBackListener.onComplete();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Protected, so only subclasses and classes in this package can install the Back callback;
     * passing null removes it.
     */
    protected void setOnEditTextImeBackListener(SimpleCallback listener) {
        imeBackListener = listener;
    }
}
