/*
 * A support fragment that asks for runtime permissions and reports the outcome through a listener.
 * doRequestPermissions answers at once below API level M or when every permission is already held.
 * Otherwise it keeps the listener and asks the system, and onRequestPermissionsResult later
 * reports granted only when every result is a grant.
 */
package com.telnorio.doctor.permission;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * 动态权限申请: 全部已授予(或 6.0 以下)直接回调成功, 否则向系统申请
 */
public class PermissionSupport extends Fragment {

    private PermissionsContract.PermissionListener permissionListener;

    public void doRequestPermissions(String[] permissions, int requestCode, PermissionsContract.PermissionListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isAllGranted(permissions)) {
            listener.onPermissionsGranted(requestCode);
            return;
        }
        // The listener is kept only for the system round trip; without it the result callback
        // returns without reporting.
        permissionListener = listener;
        requestPermissions(permissions, requestCode);
    }

    private boolean isAllGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionListener == null) {
            return;
        }
        // 申请被打断时结果为空, 按拒绝处理
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            // One refusal makes the whole request denied: {granted, denied} gives denied.
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            permissionListener.onPermissionsGranted(requestCode);
        } else {
            permissionListener.onPermissionsDenied(requestCode);
        }
    }
}
