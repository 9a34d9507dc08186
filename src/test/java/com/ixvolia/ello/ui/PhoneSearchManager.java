package com.ixvolia.ello.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's SearchManager knows no searchable activity, so a search field submits nothing; a
 * phone reads it from the manifest: the activity's android.app.default_searchable names the
 * searchable activity (or the activity is one itself), whose android.app.searchable is its XML.
 */
@Implements(SearchManager.class)
public class PhoneSearchManager extends ShadowSearchManager {
    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName component) {
        Context app = RuntimeEnvironment.getApplication();
        try {
            ActivityInfo info = app.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
            String searchable = info.metaData == null ? null : info.metaData.getString("android.app.default_searchable");
            if (searchable != null) {
                info = app.getPackageManager().getActivityInfo(new ComponentName(component.getPackageName(), searchable),
                        PackageManager.GET_META_DATA);
            }
            return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    ClassParameter.from(Context.class, app), ClassParameter.from(ActivityInfo.class, info),
                    ClassParameter.from(int.class, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
