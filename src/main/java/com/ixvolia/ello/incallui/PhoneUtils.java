package com.ixvolia.ello.incallui;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Misc utilities for the Phone app.
 */
public final class PhoneUtils {  
	
	/**
     * Opens the dialer in "add call" mode.
     */
    static boolean startNewCall() {
    	DebugLog.logInfo("SmartChat:PhoneUtils", "startNewCall");
    	
        // An intent whose action code is ACTION_DIAL, which means "Dial the number 
        // using the default phone app".
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("add_call_mode", true);
       
        try {
        	SmartChatApplication.getContext().startActivity(intent);        		
            return true;
        } catch (ActivityNotFoundException e) {
            // It's quite odd to fail to start an Activity of the familiar Phone
            // application, but that might be possible.
            DebugLog.logError("SmartChat:PhoneUtils", "Activity for adding calls isn't found.");
            return false;
        }
    }
    
    /**
     * Places a call to number through the call intent, naming this package as the gateway provider
     * and stnNumber as the gateway address. Returns false only when no activity can take the
     * intent.
     */
    public static boolean handoutCall(String number,String stnNumber) {
        DebugLog.logDebug("SmartChat:PhoneUtils", "handoutCall : number : "+number+" stn : "+stnNumber);
        
        boolean ret=true;
        Uri telUri=Uri.parse("tel:"+number);
        Intent handoutIntent=new Intent(Intent.ACTION_CALL,telUri);
        handoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        handoutIntent.putExtra("com.android.phone.extra.GATEWAY_PROVIDER_PACKAGE", SmartChatApplication.getContext().getPackageName());
        handoutIntent.putExtra("com.android.phone.extra.GATEWAY_URI", "tel:"+stnNumber);
        
        List<ResolveInfo> listApps=new ArrayList<ResolveInfo>();
        PackageManager pm=SmartChatApplication.getContext().getPackageManager();
        List<ResolveInfo> listActivities=pm.queryIntentActivities(handoutIntent, 0);
        for(ResolveInfo info:listActivities){ 
        	DebugLog.logDebug("SmartChat:PhoneUtils", "Action call responder package name = "+info.activityInfo.packageName);
        	// The package name is lowercased so these substring checks ignore case. A matching
        	// responder is dropped from the candidates but still logged above.
        	if(info.activityInfo.packageName.toLowerCase().contains("skype")) continue;
        	if(info.activityInfo.packageName.toLowerCase().contains("whatsapp")) continue;
        	if(info.activityInfo.packageName.toLowerCase().contains("talkatone")) continue;
        	if(info.activityInfo.packageName.toLowerCase().contains("dingtone")) continue;
        	listApps.add(info);
        }
        
        // The component is pinned only when exactly one responder remains, so the call skips the
        // chooser. With zero or several, the intent stays implicit and the system resolves it.
        if(listApps.size()==1) {
        	ResolveInfo info = (ResolveInfo)listApps.get(0);
        	String packageName=info.activityInfo.packageName;
        	String packageClass=info.activityInfo.name;
        	handoutIntent.setComponent(new ComponentName(packageName, packageClass));
        	DebugLog.logDebug("SmartChat:PhoneUtils", "launching ACTION_CALL with package = "+packageName+" "+packageClass);
        }
        
        try {
        	SmartChatApplication.getContext().startActivity(handoutIntent);        		
        } catch (ActivityNotFoundException e) {
            // It's quite odd to fail to start an Activity of the familiar Phone
            // application, but that might be possible.
            DebugLog.logError("SmartChat:PhoneUtils", "Activity for placing calls isn't found.");
            ret=false;
        }
        return ret;
    }
}
