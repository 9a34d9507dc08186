/*
 * Shows permission groups as rows holding the group's system icon, label and description. The
 * caller's list of group names is kept in the adapter's own field rather than in ArrayAdapter's
 * storage, so getCount and getView read that list directly. On every getView call, three static
 * helpers look up each row's values from the package manager. All three helpers use the same
 * matching over seven known groups.
 */
package com.ixvolia.ello.ui;

import com.ixvolia.ello.R;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;

import java.util.ArrayList;

public final class PermissionsDeniedAdapter extends ArrayAdapter<String> {
    
    /**
     * The constructor replaces this list with the caller's list by reference. The adapter
     * therefore shows later changes made to that list, and the empty list applies only during
     * construction.
     */
    ArrayList<String> permissions = new ArrayList<String>();

        /**
         * Compares the name against seven known groups ignoring case, then queries the package
         * manager with the canonical constant. For example, "android.permission-group.camera"
         * resolves the same way as the upper-case form. The icon is loaded through the application
         * context's package manager, not through the adapter's context.
         */
        private static Drawable loadGroupIcon(final String str) {
            PermissionGroupInfo groupInfo = null;
            try {
                if (str.equalsIgnoreCase("android.permission-group.CAMERA")) {
                    groupInfo = NgnAppInfo.getContext().getPackageManager()
                            .getPermissionGroupInfo("android.permission-group.CAMERA", 0);
                } else if (str.equalsIgnoreCase("android.permission-group.CONTACTS")) {
                    groupInfo = NgnAppInfo.getContext().getPackageManager()
                            .getPermissionGroupInfo("android.permission-group.CONTACTS", 0);
                } else if (str.equalsIgnoreCase("android.permission-group.LOCATION")) {
                    groupInfo = NgnAppInfo.getContext().getPackageManager()
                            .getPermissionGroupInfo("android.permission-group.LOCATION", 0);
                } else if (str.equalsIgnoreCase("android.permission-group.MICROPHONE")) {
                    groupInfo = NgnAppInfo.getContext().getPackageManager()
                            .getPermissionGroupInfo("android.permission-group.MICROPHONE", 0);
                } else if (str.equalsIgnoreCase("android.permission-group.PHONE")) {
                    groupInfo = NgnAppInfo.getContext().getPackageManager()
                            .getPermissionGroupInfo("android.permission-group.PHONE", 0);
                } else if (str.equalsIgnoreCase("android.permission-group.SMS")) {
                    groupInfo = NgnAppInfo.getContext().getPackageManager()
                            .getPermissionGroupInfo("android.permission-group.SMS", 0);
                } else if (str.equalsIgnoreCase("android.permission-group.STORAGE")) {
                    groupInfo = NgnAppInfo.getContext().getPackageManager()
                            .getPermissionGroupInfo("android.permission-group.STORAGE", 0);
                }
            } catch (PackageManager.NameNotFoundException exception) {
                exception.printStackTrace();
            }

            return groupInfo.loadIcon(NgnAppInfo.getContext().getPackageManager());
        }

        /**
         * Uses the same lookup as loadGroupIcon and returns the group's display label as a String
         * for the row's label view.
         */
        private static String loadGroupLabel(final String str) {
            PermissionGroupInfo groupInfo = null;
            try {
                if (str.equalsIgnoreCase("android.permission-group.CAMERA")) {
                    groupInfo = NgnAppInfo.getContext().getPackageManager()
                            .getPermissionGroupInfo("android.permission-group.CAMERA", 0);
                } else if (str.equalsIgnoreCase("android.permission-group.CONTACTS")) {
                    groupInfo = NgnAppInfo.getContext().getPackageManager()
                            .getPermissionGroupInfo("android.permission-group.CONTACTS", 0);
                } else if (str.equalsIgnoreCase("android.permission-group.LOCATION")) {
                    groupInfo = NgnAppInfo.getContext().getPackageManager()
                            .getPermissionGroupInfo("android.permission-group.LOCATION", 0);
                } else if (str.equalsIgnoreCase("android.permission-group.MICROPHONE")) {
                    groupInfo = NgnAppInfo.getContext().getPackageManager()
                            .getPermissionGroupInfo("android.permission-group.MICROPHONE", 0);
                } else if (str.equalsIgnoreCase("android.permission-group.PHONE")) {
                    groupInfo = NgnAppInfo.getContext().getPackageManager()
                            .getPermissionGroupInfo("android.permission-group.PHONE", 0);
                } else if (str.equalsIgnoreCase("android.permission-group.SMS")) {
                    groupInfo = NgnAppInfo.getContext().getPackageManager()
                            .getPermissionGroupInfo("android.permission-group.SMS", 0);
                } else if (str.equalsIgnoreCase("android.permission-group.STORAGE")) {
                    groupInfo = NgnAppInfo.getContext().getPackageManager()
                            .getPermissionGroupInfo("android.permission-group.STORAGE", 0);
                }
            } catch (PackageManager.NameNotFoundException exception) {
                exception.printStackTrace();
            }

            return groupInfo.loadLabel(NgnAppInfo.getContext().getPackageManager()).toString();
        }

        /**
         * Uses the same lookup again and returns the description text. Each row therefore queries
         * the package manager three times per getView call, once in each helper.
         */
        private static String loadGroupDescription(final String str) {
            PermissionGroupInfo groupInfo = null;
            try {
                if (str.equalsIgnoreCase("android.permission-group.CAMERA")) {
                    groupInfo = NgnAppInfo.getContext().getPackageManager()
                            .getPermissionGroupInfo("android.permission-group.CAMERA", 0);
                } else if (str.equalsIgnoreCase("android.permission-group.CONTACTS")) {
                    groupInfo = NgnAppInfo.getContext().getPackageManager()
                            .getPermissionGroupInfo("android.permission-group.CONTACTS", 0);
                } else if (str.equalsIgnoreCase("android.permission-group.LOCATION")) {
                    groupInfo = NgnAppInfo.getContext().getPackageManager()
                            .getPermissionGroupInfo("android.permission-group.LOCATION", 0);
                } else if (str.equalsIgnoreCase("android.permission-group.MICROPHONE")) {
                    groupInfo = NgnAppInfo.getContext().getPackageManager()
                            .getPermissionGroupInfo("android.permission-group.MICROPHONE", 0);
                } else if (str.equalsIgnoreCase("android.permission-group.PHONE")) {
                    groupInfo = NgnAppInfo.getContext().getPackageManager()
                            .getPermissionGroupInfo("android.permission-group.PHONE", 0);
                } else if (str.equalsIgnoreCase("android.permission-group.SMS")) {
                    groupInfo = NgnAppInfo.getContext().getPackageManager()
                            .getPermissionGroupInfo("android.permission-group.SMS", 0);
                } else if (str.equalsIgnoreCase("android.permission-group.STORAGE")) {
                    groupInfo = NgnAppInfo.getContext().getPackageManager()
                            .getPermissionGroupInfo("android.permission-group.STORAGE", 0);
                }
            } catch(PackageManager.NameNotFoundException exception) {
                exception.printStackTrace();
            }

            return groupInfo.loadDescription(NgnAppInfo.getContext().getPackageManager()).toString();
        }

    /**
     * Holds the three child views of one row. They are found once when the row is inflated and
     * then reused through the row's tag.
     */
    private static final class ViewHolder {
        ImageView icon;
        TextView labelView;
        TextView descriptionView;
    }
    
    /**
     * The super constructor receives only the layout and no items, so ArrayAdapter's own list
     * stays empty. getCount is overridden to count the given list instead.
     */
    public PermissionsDeniedAdapter(Context context, ArrayList<String> permissions) {
        super(context, R.layout.permission_denied_entry);
        this.permissions = permissions;
    }

    @Override
    public final int getCount() {
        return permissions.size();
    }
    
    @Override
    public final long getItemId(int i) {
        return i;
    }
    
    @Override
    public final View getView(int pos, View row, ViewGroup parent) {
        DebugLog.logInfo("SmartChat:AppPermissionsDeniedListAdapter", "Enter getView");
        ViewHolder viewHolder;
        // A new row is inflated with the parent supplying layout params but is not attached to it.
        // Recycled rows reuse the holder stored in their tag.
        if (row == null) {
            row = ((LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.permission_denied_entry, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView)row.findViewById(R.id.permission_denied_icon);
            viewHolder.labelView = (TextView)row.findViewById(R.id.permission_denied_label);
            viewHolder.descriptionView = (TextView)row.findViewById(R.id.permission_denied_description);
            row.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)row.getTag();
        }

        // All three views are set on every call, overwriting whatever a recycled row showed
        // before.
        viewHolder.icon.setImageDrawable(loadGroupIcon(permissions.get(pos)));
        viewHolder.labelView.setText(loadGroupLabel(permissions.get(pos)));
        viewHolder.descriptionView.setText(loadGroupDescription(permissions.get(pos)));
        return row;
    }
}
