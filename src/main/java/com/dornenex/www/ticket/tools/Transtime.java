/*
 * Converts between second-based Unix timestamps, Date objects and formatted strings in the JVM's
 * default time zone. Each call builds its own SimpleDateFormat, and a null pattern falls back to
 * yyyy-MM-dd, so getTime's output can be passed straight to stampToDate.
 */
package com.dornenex.www.ticket.tools;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间
 */
public class Transtime {

    /**
     * Long.parseLong throws NumberFormatException when s is not a plain integer.
     */
    public static String stampToDate(String s, String dateFormat) {
        dateFormat = dateFormat == null ? "yyyy-MM-dd" : dateFormat;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
        // 将String类型的秒级时间戳转成long类型
        long lt = Long.parseLong(s);
        // Date expects milliseconds, so seconds are scaled, e.g. 1523664000 becomes 1523664000000.
        Date date = new Date(lt * 1000);
        return simpleDateFormat.format(date);
    }

    /**
     * @Title: DateToString
     * @Description: 将Date转化为字符串
     * @param date
     * @param dateFormat 例如：yyyy-MM-dd
     */
    public static String DateToString(Date date, String dateFormat) {
        dateFormat = dateFormat == null ? "yyyy-MM-dd" : dateFormat;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
        return simpleDateFormat.format(date);
    }

    /**
     * @Title: StringToDate
     * @Description: 将格式化后的字符串转为为Date，解析失败时返回null
     * @param date 例如：2018-04-14
     */
    public static Date StringToDate(String date) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date dateTemp = null;
        try {
            // Text after a matching yyyy-MM-dd prefix is ignored, and a ParseException leaves
            // dateTemp null.
            dateTemp = dateFormat.parse(date);
        } catch (ParseException e) {
        }
        return dateTemp;
    }

    /**
     * Integer division drops the millisecond remainder, e.g. 1523664000999 ms gives "1523664000".
     */
    public static String getTime() {
        // 现在的时间戳（秒）
        return System.currentTimeMillis() / 1000 + "";
    }
}
