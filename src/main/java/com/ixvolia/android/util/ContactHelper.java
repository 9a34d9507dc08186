package com.ixvolia.android.util;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.incallui.R;

import java.util.ArrayList;

/**
 * Temporary contacts that give a CNAP, private or payphone caller a name on the native call
 * screen while the call is handed out, and their removal afterwards.
 */
final class ContactHelper {
    enum ContactLabelType {
        PRIVATE(R.string.private_caller),
        PAYPHONE(R.string.payphone_caller);

        final int labelResId;

        ContactLabelType(int labelResId) {
            this.labelResId = labelResId;
        }
    }

    private ContactHelper() {}

    static Uri createCnapContact(Context context, String name, String number) {
        return createContact(context, name, number);
    }

    static Uri createPrivateContact(Context context) {
        return createContact(context, context.getString(ContactLabelType.PRIVATE.labelResId), null);
    }

    static Uri createPayphoneContact(Context context, String number) {
        return createContact(context, context.getString(ContactLabelType.PAYPHONE.labelResId), number);
    }

    static void deleteContact(Context context, Uri rawContactUri) {
        if (rawContactUri != null) {
            context.getContentResolver().delete(rawContactUri, null, null);
        }
    }

    /** Returns the new raw contact, or null when the provider refuses it. */
    private static Uri createContact(Context context, String name, String number) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build());
        if (number != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number).build());
        }
        try {
            ContentProviderResult[] results =
                    context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            return results.length > 0 ? results[0].uri : null;
        } catch (Exception e) {
            InCallLogger.getInstance().error("InCallUI:ContactHelper", "contact not created: " + e);
            return null;
        }
    }
}
