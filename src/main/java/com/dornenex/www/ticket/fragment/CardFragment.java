/*
 * Runs an NFC card check screen. While the fragment is resumed it holds NFC foreground dispatch,
 * and onNewIntent reads the card id from each delivered intent. A read is dropped while a check is
 * still pending, or when the same card repeats within four seconds; otherwise a result listener is
 * set on Voucher and the check starts. The listener plays a success or error sound, clears the
 * pending lock and passes the result to mHandler. mHandler fills the voucher fields on the main
 * thread and colours the status line green or red.
 */
package com.dornenex.www.ticket.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dornenex.www.ticket.R;
import com.dornenex.www.ticket.data.Voucher;
import com.dornenex.www.ticket.interfaces.OnDataResponsedListener;
import com.dornenex.www.ticket.interfaces.OnNewIntentListener;
import com.dornenex.www.ticket.tools.NfcUtils;

import java.util.HashMap;
import java.util.Map;

public class CardFragment extends Fragment implements OnNewIntentListener {

    /**
     * False from the moment a card is accepted until its response arrives; while it is false,
     * every new read is dropped, even one from a different card.
     */
    private boolean prevComplete = true;
    /**
     * Last accepted card id and its System.currentTimeMillis time, compared in onNewIntent to drop
     * the same card read again within 4000 ms.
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
     * Message.what values that tell handleMessage to show the success text on green or the
     * returned text on red.
     */
    private static final int CODE_VALIDATE_SUCCESS=200;
    private static final int CODE_VALIDATE_FAIL=500;

    private OnFragmentInteractionListener mListener;


    public static CardFragment newInstance(int sectionNumber) {
        CardFragment fragment = new CardFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public CardFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter and dispatch settings are static fields of NfcUtils, so setup is skipped
        // once an adapter exists. A null adapter after constructing NfcUtils means card reading
        // cannot work, and onResume and onPause then skip foreground dispatch.
        if (NfcUtils.mNfcAdapter==null) {
            new NfcUtils(getActivity());
            if (NfcUtils.mNfcAdapter==null) {
                Toast.makeText(getActivity(),"NFC初始化失败，刷卡功能将不能正常使用",Toast.LENGTH_LONG).show();
            }
        }

        // Created in onCreate on the main thread, so results sent from the Voucher listener are
        // handled on the thread that may touch views.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // msg.obj is the map built by the listener in onNewIntent; its data entry is read
                // as a Map, so the check must deliver one.
                Map resultMap=(Map) msg.obj;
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
                // and clears the background, so a previous card's photo does not remain.
                if (data.get("user_img")!=null && (data.get("user_img") instanceof Bitmap)) {
                    fieldUserImgLayout.setVisibility(View.VISIBLE);
                    fieldUserImg.setBackground(new BitmapDrawable(fieldUserImg.getResources(),(Bitmap) data.get("user_img")));
                }
                else{
                    fieldUserImgLayout.setVisibility(View.GONE);
                    fieldUserImg.setBackground(null);
                }

                // Any other code leaves the in-progress text and blue background set before the
                // check.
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
        bodyTitleTextview.setText("请刷卡");

        bodyTitleResultTextview=rootView.findViewById(R.id.voucher_body_title_result);

        buttonDoScanQrcode=rootView.findViewById(R.id.voucher_do_scan_qrcode);
        // Cards are read by NFC here, so the camera scan button is hidden.
        buttonDoScanQrcode.setVisibility(View.GONE);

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
        mListener = null;
    }

    @Override
    public void onResume () {
        super.onResume();
        // Foreground dispatch sends NFC tag intents to this activity only while it is in front, so
        // it is enabled on resume and disabled again in onPause.
        if (NfcUtils.mNfcAdapter!=null) {
            NfcUtils.mNfcAdapter.enableForegroundDispatch(getActivity(), NfcUtils.mPendingIntent, NfcUtils.mIntentFilter, NfcUtils.mTechList);
        }
    }

    @Override
    public void onPause () {
        super.onPause();
        if (NfcUtils.mNfcAdapter!=null) {
            NfcUtils.mNfcAdapter.disableForegroundDispatch(getActivity());
        }
    }

    /**
     * 卡片扫描回调
     * @param activity
     * @param intent
     */
    @Override
    public void onNewIntent(Activity activity, Intent intent) {

        String cardId="";
        try {
            // An empty id and a thrown exception both end with a toast and no check, leaving the
            // repeat-check state untouched.
            cardId=NfcUtils.readNFCId(intent);
            if (cardId.equals("")) {
                Toast.makeText(getActivity().getApplicationContext(),"没有读取到NFC卡数据",Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(),"读取NFC卡失败，错误："+e.getMessage(),Toast.LENGTH_LONG).show();
            return;
        }

        // Example: a card accepted at 10000 ms and read again at 13500 ms gives a gap of 3500, at
        // most 4000, so it is dropped; read at 14001 ms, the gap of 4001 lets it through.
        long codeTimestamp=System.currentTimeMillis();

        // 上次验证未完成，或同一张卡4秒内重复刷卡时忽略
        if (!prevComplete || (cardId.equals(prevCode) && codeTimestamp - prevCodeTimestamp <= 4000)) {
            return;
        }
        // Locked before the request starts, so cards read during the check are dropped by the test
        // above.
        prevComplete = false;
        prevCode = cardId;
        prevCodeTimestamp = codeTimestamp;

        // 应答到达时 fragment 可能已切走（getActivity() 为 null），先取应用上下文
        Context appContext =getActivity().getApplicationContext();
        Voucher voucher=Voucher.instance(getActivity());
        // Replaced for each accepted card and set before checkVoucher, so the response of this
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
                // Unlocked as soon as the response arrives, before the view update, so another
                // card can be accepted; the same card still waits out its 4000 ms window.
                prevComplete=true;

                // Posted to mHandler because views may only be changed on the main thread.
                mHandler.sendMessage(msg);
            }
        };

        bodyTitleResultTextview.setText("验证中...");
        bodyTitleResultTextview.setBackgroundColor(Color.BLUE);

        // The card id is sent with a 0x prefix, so an id read as ABC is checked as 0xABC.
        voucher.checkVoucher("0x"+cardId);

    }



    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
