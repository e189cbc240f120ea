/*
 * Fills a list preference with the installed apps a user can launch, so one can be picked and
 * saved by package name. The constructor builds two parallel lists, display labels and package
 * names, and hands them to the preference as entries and entry values, so index i in one matches
 * index i in the other. Apps appear in the order the package manager returns them, after a leading
 * no-app choice.
 */
package com.fentevik.carservice.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.droidoncar.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom ListPreference to display all installed applications
 */
public class AppsListPreference extends ListPreference {

    public AppsListPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final List<CharSequence> displayNames = new ArrayList<CharSequence>();
        final List<CharSequence> appNames = new ArrayList<CharSequence>();

        // First option is always "Not selected"
        displayNames.add(context.getString(R.string.pref_no_app_selected));
        // A saved value of "none" therefore means no app was chosen.
        appNames.add("none");

        final PackageManager packageManager = context.getPackageManager();
        final List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        // Get all apps with "launch intent" that are neither system apps nor updated system apps
        for (final ApplicationInfo packageInfo : packages) {
            final boolean hasLaunchIntent = (packageManager.getLaunchIntentForPackage(packageInfo.packageName) != null);
            // A masked value equal to the flag means the bit is set, so only apps with neither
            // system bit pass.
            if (hasLaunchIntent && ((packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
                    && ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM)) {
                displayNames.add(packageManager.getApplicationLabel(packageInfo));
                appNames.add(packageInfo.packageName);
            }
        }

        setEntries(displayNames.toArray(new CharSequence[displayNames.size()]));
        setEntryValues(appNames.toArray(new CharSequence[appNames.size()]));
    }
}
