/*
 * Runs a QR code voucher check screen that takes codes from one of three sources chosen by
 * Config.DEVICE_TYPE. On the HandSet5501 and HandSetMTx handsets codes arrive as a scanner
 * broadcast; on other devices a button starts the camera scanner. Every source ends in
 * onCodeScanned, which drops a code while a check is pending or when the same code repeats within
 * four seconds, then sets a result listener on Voucher and starts the check. The listener plays a
 * sound, releases the lock and posts the result to mHandler, which fills the voucher fields and
 * colours the status line. Camera scanning needs the CAMERA permission; the permission answer and
 * the scan result come back through onRequestPermissionsResult and onActivityResult.
 */
package com.dornenex.www.ticket.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dornenex.www.ticket.R;
import com.dornenex.www.ticket.activity.MyCaptureActivity;
import com.dornenex.www.ticket.data.Config;
import com.dornenex.www.ticket.data.Voucher;
import com.dornenex.www.ticket.interfaces.OnActivityResultListener;
import com.dornenex.www.ticket.interfaces.OnDataResponsedListener;
import com.dornenex.www.ticket.interfaces.OnRequestPermissionsResultListener;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class QrcodeFragment extends Fragment implements OnRequestPermissionsResultListener, OnActivityResultListener {

    /**
     * False from the moment a code is accepted until its response arrives; while it is false,
     * every new code is dropped, even a different one.
     */
    private boolean prevComplete = true;
    /**
     * Last accepted code and its time in milliseconds, compared in onCodeScanned to drop the same
     * code scanned again within 4000 ms.
     */
    private String prevCode = "";
    private long prevCodeTimestamp = 0;


    private View rootView;

    private TextView fieldVoucherNum;
    private TextView fieldVoucherTitle;
    private TextView fieldVoucherPassNum;
    private TextView fieldVoucherRemainingNum;
    private TextView fieldVoucherEndTime;
    private ImageView fieldUserImg;
    private LinearLayout fieldUserImgLayout;

    private TextView barTitleTextview;
    private TextView bodyTitleTextview;
    private TextView bodyTitleResultTextview;
    private Button buttonDoScanQrcode;

    private Handler mHandler;

    /**
     * Receiver for the handset's scan broadcast. It is registered in onCreate only on the two
     * scanner handsets and unregistered in onDetach under the same device check, so on other
     * devices it stays null and is never unregistered.
     */
    private BroadcastReceiver scanCodeReceiver;

    private static final int CODE_VALIDATE_SUCCESS=200;
    private static final int CODE_VALIDATE_FAIL=500;

    private OnFragmentInteractionListener mListener;

    public static QrcodeFragment newInstance(int sectionNumber) {
        QrcodeFragment fragment = new QrcodeFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public QrcodeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // At most one of these tests matches, so at most one receiver is registered, on the
        // hosting activity; other devices register none and rely on the camera button.
        if (Config.DEVICE_TYPE== Config.DeviceType.HandSet5501){
            initHandSet5501Receiver();
        }
        if (Config.DEVICE_TYPE== Config.DeviceType.HandSetMTx){
            initHandSetMTxReceiver();
        }

        // Built on the main thread in onCreate, so results from the Voucher listener update views
        // on that thread.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                Map resultMap=(Map) msg.obj;
                // data is read as a Map, so the check must deliver one; resultStr is shown only on
                // failure.
                Map data=(Map) resultMap.get("data");
                String resultStr=(String) resultMap.get("resultStr");

                bodyTitleTextview.setVisibility(View.GONE);
                bodyTitleResultTextview.setVisibility(View.VISIBLE);

                fieldVoucherNum.setText((String)data.get("voucher_num"));
                fieldVoucherTitle.setText((String)data.get("voucher_title"));
                fieldVoucherPassNum.setText((String)data.get("pass_num"));
                fieldVoucherRemainingNum.setText((String)data.get("remaining_num"));
                fieldVoucherEndTime.setText((String)data.get("end_time"));

                // The photo shows only when user_img is a Bitmap; anything else hides its layout
                // and clears the background, so an earlier photo does not remain.
                if (data.get("user_img")!=null && (data.get("user_img") instanceof Bitmap)) {
                    fieldUserImgLayout.setVisibility(View.VISIBLE);
                    fieldUserImg.setBackground(new BitmapDrawable(fieldUserImg.getResources(),(Bitmap) data.get("user_img")));
                }
                else{
                    fieldUserImgLayout.setVisibility(View.GONE);
                    fieldUserImg.setBackground(null);
                }

                // Any other code keeps the in-progress text and blue background.
                switch (msg.what) {
                    case CODE_VALIDATE_SUCCESS:
                        bodyTitleResultTextview.setText("验证成功");
                        bodyTitleResultTextview.setBackgroundColor(Color.GREEN);
                        break;
                    case CODE_VALIDATE_FAIL:
                        bodyTitleResultTextview.setText(resultStr);
                        bodyTitleResultTextview.setBackgroundColor(Color.RED);
                        break;
                    default:
                        break;
                }

            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_voucher, container, false);
        initFrame();
        return rootView;
    }

    public void initFrame() {
        fieldVoucherNum=rootView.findViewById(R.id.voucher_num);
        fieldVoucherTitle=rootView.findViewById(R.id.voucher_title);
        fieldVoucherPassNum=rootView.findViewById(R.id.voucher_pass_num);
        fieldVoucherRemainingNum=rootView.findViewById(R.id.voucher_remaining_num);
        fieldVoucherEndTime=rootView.findViewById(R.id.voucher_end_time);
        fieldUserImg=rootView.findViewById(R.id.voucher_user_img);
        fieldUserImgLayout=rootView.findViewById(R.id.voucher_user_img_layout);

        barTitleTextview=rootView.findViewById(R.id.voucher_bar_title);
        bodyTitleTextview=rootView.findViewById(R.id.voucher_body_title);
        bodyTitleResultTextview=rootView.findViewById(R.id.voucher_body_title_result);

        buttonDoScanQrcode=rootView.findViewById(R.id.voucher_do_scan_qrcode);
        if (Config.DEVICE_TYPE== Config.DeviceType.HandSet5501 || Config.DEVICE_TYPE== Config.DeviceType.HandSetMTx){
            //带扫描头的设备隐藏按钮
            buttonDoScanQrcode.setVisibility(View.GONE);
        }
        else{
            //其他设备显示按钮，点击打开相机扫码
            buttonDoScanQrcode.setVisibility(View.VISIBLE);
            // Clicks go through doScanQrcode, which first asks for the camera permission when it
            // is missing.
            buttonDoScanQrcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doScanQrcode();
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Same device test as in onCreate, so the receiver is unregistered exactly when one was
        // registered.
        if (Config.DEVICE_TYPE== Config.DeviceType.HandSet5501 || Config.DEVICE_TYPE== Config.DeviceType.HandSetMTx){
            getActivity().unregisterReceiver(scanCodeReceiver);
        }
        mListener = null;
    }

    @Override
    public void onResume () {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void initHandSet5501Receiver(){
        scanCodeReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The 5501 scanner delivers the decoded text in the code extra.
                String code = intent.getStringExtra("code");
                onCodeScanned(code);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zkc.scancode");
        // Registered on the activity, so onDetach unregisters it from that same activity.
        getActivity().registerReceiver(scanCodeReceiver, intentFilter);
    }

    protected void initHandSetMTxReceiver(){
        scanCodeReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a broadcast whose SCAN_STATE is ok passes SCAN_BARCODE1 on; writing the
                // test as "ok".equals keeps a missing state from throwing.
                String code1=intent.getStringExtra("SCAN_BARCODE1");
                String state=intent.getStringExtra("SCAN_STATE");
                if ("ok".equals(state)){
                    onCodeScanned(code1);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("nlscan.action.SCANNER_RESULT");
        getActivity().registerReceiver(scanCodeReceiver, intentFilter);
    }

    protected void doScanQrcode(){
        // When the permission is missing, the answer arrives in onRequestPermissionsResult under
        // REQ_CAMERA_CODE, which calls this method again to start the scan once access is granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    Config.REQ_CAMERA_CODE
            );
        }
        else {

            // IntentIntegrator starts MyCaptureActivity for a result; the decoded text comes back
            // through onActivityResult.
            IntentIntegrator integrator = new IntentIntegrator(getActivity());
            //设置要扫描的条码类型：二维码
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
            // Lets the capture screen follow the device's rotation.
            integrator.setOrientationLocked(false);
            integrator.setCaptureActivity(MyCaptureActivity.class);
            integrator.initiateScan();
        }

    }

    /**
     * {@inheritDoc}
     *
     * @param activity
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Other request codes are ignored; an empty grantResults, as when the request is
        // interrupted, counts as a denial.
        if (requestCode == Config.REQ_CAMERA_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doScanQrcode();
            } else {
                Toast.makeText(getActivity(),"请至权限中心打开本应用的相机访问权限",Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 扫描二维码回调
     * @param activity
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        // parseActivityResult returns null for request codes that are not the integrator's, and
        // getContents is null when the scan is cancelled, so only a decoded code reaches
        // onCodeScanned.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            //处理扫描结果（在界面上显示）
            onCodeScanned(result.getContents());
        }
    }

    protected void onCodeScanned(String code){
        // Example: a code accepted at 10000 ms and scanned again at 13500 ms gives a gap of 3500,
        // at most 4000, so it is dropped; a different code at 13500 ms passes once the previous
        // check has finished.
        long codeTimestamp=Calendar.getInstance().getTimeInMillis();

        // 上次验证未完成，或同一个码4秒内重复扫描时忽略
        if (!prevComplete || (code.equals(prevCode) && codeTimestamp - prevCodeTimestamp <= 4000)) {
            return;
        }
        // Locked before the request starts, so codes scanned during the check are dropped by the
        // test above.
        prevComplete = false;
        prevCode = code;
        prevCodeTimestamp = codeTimestamp;

        // 应答到达时 fragment 可能已切走（getActivity() 为 null），先取应用上下文
        Context appContext =getActivity().getApplicationContext();
        Voucher voucher=Voucher.instance(getActivity());
        // Replaced for each accepted code and set before checkVoucher, so the response of this
        // check reaches this fragment's handler.
        voucher.onDataResponsedListener=new OnDataResponsedListener() {
            @Override
            public void onDataResponsed(boolean success, String resultStr, Object data) {
                MediaPlayer mp=null;
                Map resultMap=new HashMap();
                resultMap.put("resultStr",resultStr);
                resultMap.put("data",data);
                Message msg=new Message();
                msg.obj=resultMap;
                // The success flag picks both the sound and the what code that handleMessage
                // switches on.
                if (success){
                    mp=MediaPlayer.create(appContext,R.raw.success);
                    msg.what=CODE_VALIDATE_SUCCESS;
                }
                else {
                    mp=MediaPlayer.create(appContext,R.raw.error);
                    msg.what=CODE_VALIDATE_FAIL;
                }
                //播放完即释放
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                mp.start();
                // Unlocked as soon as the response arrives, before the view update; the same code
                // still waits out its 4000 ms window.
                prevComplete=true;

                // Posted to mHandler so the view changes run on the main thread.
                mHandler.sendMessage(msg);
            }
        };

        // Shown at once; handleMessage replaces it when the response arrives.
        bodyTitleResultTextview.setText("验证中...");
        bodyTitleResultTextview.setBackgroundColor(Color.BLUE);

        // The scanned text is passed on unchanged, without the 0x prefix the card screen adds.
        voucher.checkVoucher(code);
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
