/*
 * Single callback carrying a success flag, a result string and a data object.
 */
package com.dornenex.www.ticket.interfaces;

/**
 * 数据请求结果回调
 */
public interface OnDataResponsedListener {
    void onDataResponsed(boolean isSuccess, String resultStr, Object data);
}
