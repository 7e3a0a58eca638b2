/*
 * Stand-in for android.posapi.PosApi, the device SDK of the 5501 handset, which no registry
 * serves. It holds only what the app calls: opening and closing the device, the port listener
 * and reading the scan head. There is no serial port here: scanHeadInput(), called by a test or
 * a host, plays the scan head's part by handing over the bytes the scan head would send.
 */
package android.posapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PosApi {

    /** Device events; which 0 is the serial port, status 1 an opened port. */
    public interface OnCommEventListener {
        void onCommState(int which, int status, byte[] bVal, int nValLen);
    }

    private static PosApi instance;

    private final LinkedBlockingQueue<byte[]> scanHead = new LinkedBlockingQueue<>();
    private OnCommEventListener listener;
    private volatile boolean open = false;

    public static synchronized PosApi getInstance(Context context) {
        if (instance == null)
            instance = new PosApi();
        return instance;
    }

    /** Opens the device; the listener hears of the opened port on the main thread. */
    public void initPosDev(String devType) {
        open = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onCommState(0, 1, null, 0);
            }
        });
    }

    public void setOnComEventListener(OnCommEventListener listener) {
        this.listener = listener;
    }

    public void closeDev() {
        open = false;
        scanHead.clear();
    }

    /** The next bytes the scan head sent, waiting up to timeoutMillis; null when none came. */
    public byte[] readScanHead(long timeoutMillis) throws InterruptedException {
        return scanHead.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** The scan head's part: bytes it sends while the device is open (each code ends with CR/LF). */
    public void scanHeadInput(byte[] data) {
        if (open)
            scanHead.add(data.clone());
    }
}
