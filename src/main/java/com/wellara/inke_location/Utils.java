package com.wellara.inke_location;

import android.content.Context;

final class Utils {
    private Utils() {
    }

    /**
     * The app's string resource with the given name, or "" when there is none.
     */
    static String getResourceString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
