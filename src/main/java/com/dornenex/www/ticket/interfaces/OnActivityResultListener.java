/*
 * Receives an activity result forwarded by its host, with that host activity passed as the first
 * argument.
 */
package com.dornenex.www.ticket.interfaces;

import android.app.Activity;
import android.content.Intent;

/**
 * 活动返回结果由 HomeActivity 转发到当前 fragment
 */
public interface OnActivityResultListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
