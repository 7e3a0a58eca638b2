/*
 * Small helpers: a null-safe toString, and a string of random digits drawn from SecureRandom, one
 * uniform digit from 0 to 9 per position, so length 0 gives an empty string.
 */
package com.dornenex.www.ticket.tools;

import java.security.SecureRandom;

/**
 * 通用函数
 */
public class Common {

    /**
     * 对象转字符串，null 转为空字符串
     */
    public static String NullToString(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    /**
     * 生成指定长度的随机数字串
     */
    public static String generateRandomDigitString(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(random.nextInt(10));
        }
        return builder.toString();
    }
}
