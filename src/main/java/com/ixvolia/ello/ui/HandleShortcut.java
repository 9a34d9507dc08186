package com.ixvolia.ello.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnSettings;

/**
 * Entry point for conversation shortcuts. It opens a group or single conversation, or
 * HandleNotificationClick once the token has expired. It finishes in every case.
 */
public class HandleShortcut extends Activity {
    /**
     * Initialised when the class loads, which calls Engine.initMediaStack() at that point.
     */
    private static final NgnSettings settings = Engine.initMediaStack().getSettings();
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = this.getIntent();
        // Expects contact_id, thread_id, is_group, contact_name and contact_number. Missing int
        // keys read as 0, a missing boolean as false and missing strings as null.
        Bundle b = i.getExtras();
        int contactId = b.getInt("contact_id");
        int threadId = b.getInt("thread_id");
        boolean isGroup = b.getBoolean("is_group");

        DebugLog.logDebug("SmartChat:HandleShortcut", "contactID : " + contactId + " threadId : " + threadId + " isGroup : " + isGroup);
        if(isGroup) {
            if(!UiHelper.isTokenExpired()) {
                // The group intent carries no contact_id, only name, number and thread.
                Intent intent = new Intent(NgnAppInfo.getContext(), GroupConversationDetailFragment.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.putExtra("contact_name",
                        b.getString("contact_name"));
                intent.putExtra("contact_number",
                        b.getString("contact_number"));
                intent.putExtra("thread_id", threadId);
                intent.putExtra("type", "shortcut");
                intent.addCategory(Intent.ACTION_PICK_ACTIVITY);
                startActivity(intent);
            } else {
                DebugLog.logInfo("SmartChat:HandleShortcut", "Your token value expired. Now, instead of going to CLV/ServiceActivationStart screen, you will need to re-activate again");
                Intent intent = new Intent(HandleShortcut.this, HandleNotificationClick.class);
                startActivity(intent);
            }
            // Finished after either branch, so the shortcut activity does not stay on the back
            // stack.
            finish();
        } else {
            if (!UiHelper.isTokenExpired()) {
                Intent intent = new Intent(NgnAppInfo.getContext(), ConversationDetailFragment.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.putExtra("contact_name",
                        b.getString("contact_name"));
                intent.putExtra("contact_number",
                        b.getString("contact_number"));
                intent.putExtra("contact_id", contactId);
                intent.putExtra("thread_id", threadId);
                intent.putExtra("type", "shortcut");
                intent.addCategory(Intent.ACTION_PICK_ACTIVITY);
                startActivity(intent);
            } else {
                DebugLog.logInfo("SmartChat:HandleShortcut", "Your token value expired. Now, instead of going to CLV/ServiceActivationStart screen, you will need to re-activate again");
                Intent intent = new Intent(HandleShortcut.this, HandleNotificationClick.class);
                startActivity(intent);
            }
            finish();
        }
    }

}
