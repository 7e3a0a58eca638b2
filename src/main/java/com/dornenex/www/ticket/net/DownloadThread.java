/*
 * Fetches one image over HTTP on its own thread, optionally writes the raw bytes to a file, and
 * decodes them to a Bitmap kept for the caller. The caller must start the thread and join it
 * before calling getResult, since only run writes result. Any failure leaves it null: a non-200
 * status, an I/O or file error, or bytes that do not decode.
 */
package com.dornenex.www.ticket.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片下载线程：start() 后 join()，再由 getResult() 取得图片
 */
public class DownloadThread extends Thread {

    private final String url;
    private final String savePath;
    private Bitmap result = null;

    /**
     * @param url      图片地址
     * @param savePath 同时保存到的本地文件，空字符串表示不保存
     */
    public DownloadThread(String url, String savePath) {
        this.url = url;
        this.savePath = savePath;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(JsonLoader.TIMEOUT);
            connection.setReadTimeout(JsonLoader.TIMEOUT);
            // A non-200 status returns early with result still null; the finally block still
            // disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return;
            byte[] bytes = JsonLoader.readAll(connection.getInputStream());
            if (savePath != null && !savePath.isEmpty()) {
                FileOutputStream out = new FileOutputStream(savePath);
                out.write(bytes);
                out.close();
            }
            // Decoding comes after saving, so the file is written even when the bytes are not a
            // decodable image.
            result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * 下载结果，失败时为 null
     */
    public Bitmap getResult() {
        return result;
    }
}
