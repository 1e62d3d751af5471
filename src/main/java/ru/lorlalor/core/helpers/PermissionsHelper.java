/*
 * Requests one of three permission groups (camera, calls, location) from a Fragment and runs a
 * callback once it is granted. The type value indexes two parallel lists, built in the static
 * block, holding the permission names and the toast shown on denial. access() calls the handler at
 * once if the permission is already held and otherwise requests it. The fragment must forward its
 * onRequestPermissionsResult here so the handler fires after the user grants it. A separate static
 * check reads the notification app-op through reflection.
 */
package ru.lorlalor.core.helpers;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import ru.lorlalor.core.AppUtils;
import ru.lorlalor.core.R;

public class PermissionsHelper {
    public static final int PERMISSION_CAMERA = 0;
    public static final int PERMISSION_CALLS = 1;
    public static final int PERMISSION_LOCATION = 2;

    /**
     * Each list position must equal its type constant. The static block adds in order 0, 1, 2,
     * because add(index) past the current size throws.
     */
    public final static List<String[]> PERMISSION_NAMES = new ArrayList<>();
    public final static List<Integer> PERMISSION_TOAST_MESSAGES = new ArrayList<>();
    /**
     * Lets onRequestPermissionsResult ignore results meant for other requests from the same
     * fragment.
     */
    private final int mRequestCode;

    static {
        PERMISSION_NAMES.add(PERMISSION_CAMERA, new String[]{Manifest.permission.CAMERA});
        PERMISSION_TOAST_MESSAGES.add(PERMISSION_CAMERA, R.string.str_deny_camera);
        PERMISSION_NAMES.add(PERMISSION_CALLS, new String[]{Manifest.permission.CALL_PHONE});
        PERMISSION_TOAST_MESSAGES.add(PERMISSION_CALLS, R.string.str_deny_calls);
        PERMISSION_NAMES.add(PERMISSION_LOCATION, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
        PERMISSION_TOAST_MESSAGES.add(PERMISSION_LOCATION, R.string.str_deny_gps);
    }

    private int mType;
    private Fragment mFragment;
    private PermissionGrantedHandler mGrantedHandler;

    public PermissionsHelper(int type, Fragment fragment, int requestCode, PermissionGrantedHandler grantedHandler) {
        mType = type;
        mFragment = fragment;
        mGrantedHandler = grantedHandler;
        mRequestCode = requestCode;
    }

    public void access() {
        // Only the first permission of the group is checked; for location that is coarse. From
        // API 23 the permission is requested; below it the deny toast is shown.
        if (AppUtils.checkIfPermissionGranted(mFragment.getContext(), PERMISSION_NAMES.get(mType)[0])) {
            mGrantedHandler.onPermissionGranted();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mFragment.requestPermissions(PERMISSION_NAMES.get(mType), mRequestCode);
        } else {
            Toast.makeText(mFragment.getContext(), PERMISSION_TOAST_MESSAGES.get(mType).intValue(), Toast.LENGTH_SHORT).show();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first result is checked, which for location is coarse. A denial does nothing
        // here and shows no toast.
        if (requestCode == mRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mGrantedHandler.onPermissionGranted();
        }
    }

    /**
     * Returns true when the notification app-op mode is MODE_ALLOWED and false for any other mode.
     * It returns null when any reflective step fails, since the catch swallows every Throwable.
     */
    public static Boolean isNotificationEnabled(Context context) {

        Boolean b = null;
        try {
            AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
            // checkOpNoThrow(int op, int uid, String package) and the OP_POST_NOTIFICATION field
            // are reached by reflection. A missing method or field lands in the catch and yields
            // null.
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE,
                    Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            // OP_POST_NOTIFICATION is static, so Field.get ignores its argument. The value is the
            // int op code passed to checkOpNoThrow.
            int value = Integer.class.cast(opPostNotificationValue.get(Integer.class));
            b = (int) (checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg)) == AppOpsManager.MODE_ALLOWED;

        } catch (Throwable ignored) {
        }
        return b;
    }

    /**
     * Invoked from access() when the permission is already held, or from
     * onRequestPermissionsResult after a grant.
     */
    public interface PermissionGrantedHandler {
        void onPermissionGranted();
    }
}
