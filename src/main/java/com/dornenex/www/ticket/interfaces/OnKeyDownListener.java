package com.dornenex.www.ticket.interfaces;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * 按键事件由 HomeActivity 转发到当前 fragment，返回 true 表示已处理
 */
public interface OnKeyDownListener {
    boolean onKeyDown(Activity activity, int keyCode, KeyEvent event);
}
