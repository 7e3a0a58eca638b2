/*
 * Receives a forwarded permission result; permissions and grantResults are parallel arrays, both
 * annotated non-null, as in Activity.onRequestPermissionsResult.
 */
package com.dornenex.www.ticket.interfaces;

import android.app.Activity;
import android.support.annotation.NonNull;

/**
 * 权限申请结果由 HomeActivity 转发到当前 fragment
 */
public interface OnRequestPermissionsResultListener {
    void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
}
