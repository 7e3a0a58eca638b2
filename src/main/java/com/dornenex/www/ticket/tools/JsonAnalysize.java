/*
 * Converts between JSON text and maps using org.json. Parsing keeps only the top level: nested
 * objects stay JSONObject and arrays stay JSONArray. JSON null becomes Java null, so containsKey
 * still sees the key while get returns null. Null input or text that is not a JSON object gives
 * null instead of an exception.
 */
package com.dornenex.www.ticket.tools;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Json 数据解析
 */
public class JsonAnalysize {

    /**
     * 解析 json 字符串的顶层成员，嵌套对象保留为 JSONObject；不是 json 对象时返回 null
     */
    public static Map<String, Object> getMapForJson(String jsonStr) {
        if (jsonStr == null)
            return null;
        try {
            return getMapFromJSONObject(new JSONObject(jsonStr));
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * JSONObject 的成员转为 Map，json 的 null 转为 null
     */
    public static Map<String, Object> getMapFromJSONObject(JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt returns the boxed value as parsed, so 200 comes back as an Integer.
            Object value = jsonObject.opt(key);
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    /**
     * Map 转为 json 字符串
     */
    public static String getJsonForMap(Map<String, ?> map) {
        return new JSONObject(map).toString();
    }
}
