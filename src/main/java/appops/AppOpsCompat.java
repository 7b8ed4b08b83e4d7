/*
 * Reads an app op's mode for a uid and package without throwing when the op is denied. The outer
 * method fetches AppOpsManager itself and checks the binder caller's uid, while the nested holder
 * takes the manager and uid from its caller and uses the call that exists from API 29.
 */
package appops;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;

public final class AppOpsCompat {
    private AppOpsCompat() {
    }

    /**
     * The mode of an app op for a package of the calling uid.
     */
    @SuppressWarnings("deprecation")
    public static int checkOpNoThrow(Context context, String op, String packageName) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Outside a binder transaction getCallingUid gives this process's own uid.
        return appOpsManager.checkOpNoThrow(op, Binder.getCallingUid(), packageName);
    }

    public static final class Api29 {
        private Api29() {
        }

        public static AppOpsManager getAppOpsManager(Context context) {
            return context.getSystemService(AppOpsManager.class);
        }

        public static int checkOpNoThrow(AppOpsManager appOpsManager, String op, int uid, String packageName) {
            return appOpsManager.unsafeCheckOpNoThrow(op, uid, packageName);
        }

        public static String getOpPackageName(Context context) {
            return context.getOpPackageName();
        }
    }
}
