/*
 * Looks up the titles that the manifest gives the app's activities, by their position in a string
 * array resource.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The manifest label of the activity at index in activity_000_classes, whose entries are class
     * names relative to the package; -1 gives the app's name.
     */
    public static String getTitle(final Context context, final int index) {
        PackageManager pm = context.getPackageManager();
        // -1 is handled before the array is read. Any other index outside the array throws
        // ArrayIndexOutOfBoundsException.
        if (index == -1) {
            return context.getApplicationInfo().loadLabel(pm).toString();
        }
        String packageName = context.getPackageName();
        String className = context.getResources().getStringArray(R.array.activity_000_classes)[index];
        try {
            // The full name is the package, a dot and the entry, so an entry must not begin with a
            // dot.
            return pm.getActivityInfo(new ComponentName(packageName, packageName + "." + className), 0)
                    .loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // Every entry of the list is an activity of this app, so it is in the manifest.
            throw new IllegalStateException(e);
        }
    }
}
