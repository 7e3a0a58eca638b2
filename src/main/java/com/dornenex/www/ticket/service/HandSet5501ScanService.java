/*
 * Reads a scan head through the static PosApi on a background thread and turns its byte stream
 * into barcodes, each sent as a broadcast intent with a code extra. Bytes build up until a CR or
 * LF, and each non-empty run is sent, so CRLF pairs and blank lines give no empty codes.
 * onStartCommand starts the reader once per service instance, and onDestroy stops it through the
 * volatile flag and an interrupt.
 */
package com.dornenex.www.ticket.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.posapi.PosApi;

import java.io.ByteArrayOutputStream;

/**
 * 5501 扫描服务：在独立线程读取扫描头，每个以回车换行结束的条码作为广播 com.zkc.scancode 发出
 */
public class HandSet5501ScanService extends Service {

    // HomeActivity 在启动服务前设置，并在退出时关闭
    public static PosApi mApi = null;

    private volatile boolean running = false;
    private Thread readThread = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands reuse the running thread, so each service instance has at most
        // one reader.
        if (readThread == null) {
            running = true;
            readThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readScanHead();
                }
            });
            readThread.start();
        }
        return START_STICKY;
    }

    // 读取扫描头数据，按回车换行切分条码
    private void readScanHead() {
        ByteArrayOutputStream code = new ByteArrayOutputStream();
        while (running) {
            byte[] data;
            try {
                data = mApi.readScanHead(500);
            } catch (InterruptedException ex) {
                // An interrupt from onDestroy ends the thread at once, and any half-read code is
                // dropped.
                return;
            }
            // A null read means nothing arrived; looping again lets the running flag be checked.
            if (data == null)
                continue;
            for (byte b : data) {
                // For bytes A B CR LF C, the CR sends AB, the LF finds the buffer empty and sends
                // nothing, and C waits for its own terminator.
                if (b == '\r' || b == '\n') {
                    if (code.size() > 0) {
                        Intent intent = new Intent("com.zkc.scancode");
                        // toString decodes the bytes with the platform default charset.
                        intent.putExtra("code", code.toString());
                        sendBroadcast(intent);
                        code.reset();
                    }
                } else {
                    code.write(b);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        if (readThread != null)
            readThread.interrupt();
        super.onDestroy();
    }
}
