/*
 * Sends form-encoded POST requests and reads whole response bodies, with a 15 s limit that
 * DownloadThread also uses. jsonLoad encodes the parameters with getRequestData, writes them as
 * UTF-8, and returns the body only for HTTP 200. Every other outcome surfaces as an IOException
 * with a readable Chinese message.
 */
package com.dornenex.www.ticket.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Http 数据加载
 */
public class JsonLoader {

    /**
     * Milliseconds, used for both the connect and the read timeout here and in DownloadThread.
     */
    static final int TIMEOUT = 15000;

    /**
     * 以 POST 表单（UTF-8）提交参数，返回服务端应答内容
     *
     * @param urlPath 请求地址
     * @param params  表单参数
     */
    public static String jsonLoad(String urlPath, Map<String, String> params) throws IOException {
        HttpURLConnection connection = null;
        int code;
        String body = null;
        try {
            connection = (HttpURLConnection) new URL(urlPath).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(getRequestData(params).getBytes("UTF-8"));
            out.close();

            // Any status other than 200 leaves body null, so the check after finally throws with
            // the code; for example, 404 gives 服务端请求失败，HTTP 状态码：404.
            code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK)
                body = new String(readAll(connection.getInputStream()), "UTF-8");
        } catch (IOException ex) {
            // Wraps connection and stream errors, so a refused connection reads 网络请求失败：followed by
            // the cause's message; the status-code error below is thrown outside this try and is
            // not wrapped a second time.
            throw new IOException("网络请求失败：" + ex.getMessage(), ex);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        // code is always assigned here, because the catch always throws, so this point is reached
        // only when the try ran past getResponseCode.
        if (body == null)
            throw new IOException("服务端请求失败，HTTP 状态码：" + code);
        return body;
    }

    /**
     * 参数拼接为 URL 编码的查询串，如 a=1&b=2
     */
    public static String getRequestData(Map<String, ?> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            // The separator goes before every entry but the first, and an empty map gives an empty
            // string.
            if (builder.length() > 0)
                builder.append('&');
            // Values go through String.valueOf, so a null value is sent as the text null;
            // URLEncoder writes spaces as +, for example memo=a b&c=中 becomes
            // memo=a+b%26c%3D%E4%B8%AD.
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return builder.toString();
    }

    /**
     * 读取输入流的全部字节
     */
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            int count;
            while ((count = in.read(bytes)) != -1)
                buffer.write(bytes, 0, count);
            return buffer.toByteArray();
        } finally {
            // The stream is closed whether or not reading fails, so callers do not close it
            // themselves.
            in.close();
        }
    }
}
