/*
 * A callback pair telling a caller whether its request code was granted or denied.
 */
package com.telnorio.doctor.permission;

/**
 * 权限申请结果回调
 */
public interface PermissionsContract {

    interface PermissionListener {

        void onPermissionsGranted(int requestCode);

        void onPermissionsDenied(int requestCode);

    }
}
