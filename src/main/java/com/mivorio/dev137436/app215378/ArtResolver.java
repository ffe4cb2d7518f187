package com.mivorio.dev137436.app215378;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The art shown for items that have none of their own, and the text that stands for it.
 */
final class ArtResolver {

    private ArtResolver() {
    }

    /**
     * The default art: the app's icon.
     */
    static int resolve(Context context) {
        return context.getApplicationInfo().icon;
    }

    /**
     * The name that goes with the art: the app's name for its icon, otherwise the art's resource
     * name.
     */
    static String resolve(Context context, int artId) {
        ApplicationInfo info = context.getApplicationInfo();
        if (artId == info.icon) {
            return info.loadLabel(context.getPackageManager()).toString();
        }
        return context.getResources().getResourceEntryName(artId);
    }
}
