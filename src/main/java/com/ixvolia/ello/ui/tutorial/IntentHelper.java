/*
 * Resolves activities through the PackageManager to find the dialer and the SMS app, and sends the
 * launcher broadcast that installs a home-screen shortcut. Lookups use MATCH_DEFAULT_ONLY, so only
 * activities that accept the default category count, and they take the application instance as
 * context.
 */
package com.ixvolia.ello.ui.tutorial;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import com.ixvolia.ello.ui.SmartChatApplication;

import java.util.List;

public final class IntentHelper {

    public static ActivityInfo getDialerActivityInfo() {
        final Intent dialerIntent = new Intent(Intent.ACTION_DIAL);
        // When the manufacturer string equals huawei in any case, an explicit contacts-app
        // component replaces the generic dial action.
        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            dialerIntent.setAction(Intent.ACTION_MAIN);
            dialerIntent.setClassName("com.android.contacts", "com.android.contacts.activities.DialtactsActivity");
        }
        PackageManager packageManager = SmartChatApplication.getInstance()
                .getPackageManager();
        List<ResolveInfo> dialerLookupList = packageManager.queryIntentActivities(dialerIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        // With several matches the first resolver entry is taken; no match returns null, which
        // callers must handle.
        if (dialerLookupList == null || dialerLookupList.size() == 0) {
            return null;
        } else {
            dialerLookupList.size();
            return dialerLookupList.get(0).activityInfo;
        }
    }

    /**
     * Returns the first entry from a package other than packageName, or null when the list is
     * empty or every entry belongs to it.
     */
    private static ActivityInfo findActivityOutsidePackage(List<ResolveInfo> searchList, String packageName) {
        for (ResolveInfo info : searchList) {
            if (!info.activityInfo.packageName.equals(packageName)) {
                return info.activityInfo;
            }
        }
        return null;
    }

    /**
     * Builds a launch intent for toInstall that starts a new task and carries an extra marking
     * shortcut launches, then broadcasts it with the icon and label. Setting duplicate to false
     * asks the launcher to skip an existing identical shortcut.
     */
    public static void createShortcut(Context context, Class<?> toInstall, int iconResId, String shortcutLabel) {
        Intent installShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, iconResId));
        installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutLabel);

        Intent launchIntent = new Intent(context, toInstall);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        launchIntent.putExtra("ixvolia_extra_launched_from_shortcut", true);

        installShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
        installShortcutIntent.putExtra("duplicate", false);
        context.sendBroadcast(installShortcutIntent);
    }

    public static ActivityInfo getDefaultSmsActivityInfo() {
        Context context = SmartChatApplication.getInstance();
        Intent defaultsSmsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5555551234"));
        List<ResolveInfo> defaultsSmsLookupList = context
                .getPackageManager()
                .queryIntentActivities(defaultsSmsIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if (defaultsSmsLookupList == null) {
            throw new IllegalStateException("No messaging apps found. Intent=" + defaultsSmsIntent.toString());
        }

        final String ourPackage = SmartChatApplication.getInstance().getPackageName();
        // From KitKat on, if another app is default, that app's handler from the list is returned,
        // or null if it has none or no default is set. If this app is default, the first handler
        // from another package is returned. Before KitKat the same outside-package search is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final String OsDefault = Telephony.Sms.getDefaultSmsPackage(SmartChatApplication.getInstance());
            if (!ourPackage.equals(OsDefault)) {
                for (ResolveInfo info : defaultsSmsLookupList) {
                    if (info.activityInfo.packageName.equals(OsDefault)) return info.activityInfo;
                }
                return null;
            } else {
                return findActivityOutsidePackage(defaultsSmsLookupList, ourPackage);
            }
        } else {
            return findActivityOutsidePackage(defaultsSmsLookupList, ourPackage);
        }
    }
}
