// Stand-in for androidx.core's ActivityCompat (not served): the two permission calls.
package androidx.core.app;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * This stub calls Activity.requestPermissions directly, unlike androidx, which first offers
     * the request to any PermissionCompatDelegate that has been set.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
