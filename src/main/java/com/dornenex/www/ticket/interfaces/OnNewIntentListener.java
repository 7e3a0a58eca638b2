package com.dornenex.www.ticket.interfaces;

import android.app.Activity;
import android.content.Intent;

/**
 * 新的 intent（如 NFC 刷卡）由 HomeActivity 转发到当前 fragment
 */
public interface OnNewIntentListener {
    void onNewIntent(Activity activity, Intent intent);
}
