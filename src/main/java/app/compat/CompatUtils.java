/*
 * Static helpers that share no state: a permission check combining the platform grant with its app
 * op, an identity formatter writing a short class name and hex identity hash, guards that throw on
 * bad arguments or state, and a hint lookup through a view's parents.
 */
package app.compat;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Process;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.core.content.PermissionChecker;

import appops.AppOpsCompat;
import util.StringUtils;
import widget.HintProvider;

public class CompatUtils {
    /**
     * Checks a permission for this process and, from API 23 on, the app op that belongs to it.
     * Returns 0 when granted, -1 when the permission is denied and -2 when the app op is denied.
     */
    public static int checkSelfPermission(Context context, String permission) {
        final int my_pid = Process.myPid();
        final int my_uid = Process.myUid();
        String my_pkg_name = context.getPackageName();

        // A denied platform permission returns -1 at once, before any app op lookup.
        if (context.checkPermission(permission, my_pid, my_uid) == PackageManager.PERMISSION_DENIED) {
            return PackageManager.PERMISSION_DENIED;
        }

        String op = null;
        // Permission app ops are only looked up from API 23 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A null op, either for a permission with no app op or below API 23, is reported as
            // granted.
            op = AppOpsManager.permissionToOp(permission);
        }

        if (op == null) {
            // no permission info in AppOpsManager
            return PackageManager.PERMISSION_GRANTED;
        }

        // Without a context package name, the uid's first registered package is used; a uid with
        // no packages gets -1.
        if (my_pkg_name == null) {
            String[] packages = context.getPackageManager().getPackagesForUid(my_uid);

            if ((packages == null) || (packages.length <= 0)) {
                return PackageManager.PERMISSION_DENIED;
            }
            my_pkg_name = packages[0];
        }

        int mode;
        // The two-step check below runs only when the uid and package name match this process and
        // context; otherwise one check by package name is made.
        final boolean equals_pkg_name = Process.myUid() == my_uid && StringUtils.equalsNullable(context.getPackageName(), my_pkg_name);
        if (equals_pkg_name) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AppOpsManager appOpsManager = AppOpsCompat.Api29.getAppOpsManager(context);
                // During a binder call getCallingUid is the remote caller's uid, otherwise this
                // process's own, so the caller is checked first.
                mode = AppOpsCompat.Api29.checkOpNoThrow(appOpsManager, op, Binder.getCallingUid(), my_pkg_name);

                // When the caller is allowed, also check the op for this context's own op package
                if (mode == AppOpsManager.MODE_ALLOWED) {
                    mode = AppOpsCompat.Api29.checkOpNoThrow(appOpsManager, op, my_uid, AppOpsCompat.Api29.getOpPackageName(context));
                }
            } else {
                mode = AppOpsCompat.checkOpNoThrow(context, op, my_pkg_name);
            }
        } else {
            mode = AppOpsCompat.checkOpNoThrow(context, op, my_pkg_name);
        }

        // -2: permission granted but its app op denied
        return (mode == AppOpsManager.MODE_ALLOWED) ? PackageManager.PERMISSION_GRANTED : PermissionChecker.PERMISSION_DENIED_APP_OP;
    }

    /**
     * Appends the short class name, '{' and the hex identity hash, or the text null for a null
     * object. Example: anonymous class a.b.Outer$1 has an empty simple name, so the text after the
     * last period gives Outer$1.
     */
    public static void appendIdentity(Object context, StringBuilder stringBuilder) {
        if (context == null) {
            stringBuilder.append("null");
        } else {
            String simpleName = context.getClass().getSimpleName();
            if (simpleName.length() <= 0) {
                simpleName = context.getClass().getName();
                int period = simpleName.lastIndexOf('.');
                if (period > 0) {
                    simpleName = simpleName.substring(period + 1);
                }
            }

            stringBuilder.append(simpleName);
            stringBuilder.append('{');
            stringBuilder.append(Integer.toHexString(System.identityHashCode(context)));
        }
    }

    /**
     * A null message becomes the text null through String.valueOf.
     */
    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    /**
     * Returns its input so the check can sit inside an expression; zero passes.
     */
    public static int checkNotNegative(int a) {
        if (a < 0) {
            throw new IllegalArgumentException();
        } else {
            return a;
        }
    }

    public static int checkNotNegative(int a, String errorMessage) {
        if (a < 0) {
            throw new IllegalArgumentException(errorMessage);
        } else {
            return a;
        }
    }

    /**
     * Returns obj so callers can check and assign in one step.
     */
    public static <T> T checkNotNull(T obj, Object errorMessage) {
        if (obj == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        } else {
            return obj;
        }
    }

    public static void checkState(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalStateException(errorMessage);
        }
    }

    // Takes the editor's hint text from the nearest parent view that provides one
    public static InputConnection setHintFromParent(
            InputConnection inputConnection,
            EditorInfo outAttrs,
            View view
    ) {
        // Acts only with a connection and no hint already set, so an existing hint is never
        // replaced.
        if (inputConnection != null && outAttrs.hintText == null) {
            // Stops at the first parent that is not a View, such as the view root, or at null.
            for (ViewParent current = view.getParent(); current instanceof View; current = current.getParent()) {
                if (current instanceof HintProvider) {
                    // The nearest provider wins, even if its hint is null.
                    outAttrs.hintText = ((HintProvider) current).getHint();
                    return inputConnection;
                }
            }

            return inputConnection;
        } else {
            return inputConnection;
        }
    }
}
