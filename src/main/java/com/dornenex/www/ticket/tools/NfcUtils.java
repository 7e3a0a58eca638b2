/*
 * Holds the NFC foreground-dispatch settings in static fields and turns a tag's id into text.
 * Building it with an activity fills all four fields: the adapter, which is null without NFC; a
 * pending intent that hands tags back to that same activity; filters for tech and tag discovery;
 * and a tech list of seven single-entry arrays, so a tag matches if it supports any one of those
 * techs.
 */
package com.dornenex.www.ticket.tools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;

/**
 * NFC 刷卡：前台分派的参数，以及读取卡号
 */
public class NfcUtils {

    //设备没有 NFC 时为 null
    public static NfcAdapter mNfcAdapter = null;
    public static PendingIntent mPendingIntent = null;
    public static IntentFilter[] mIntentFilter = null;
    public static String[][] mTechList = null;

    public NfcUtils(Activity activity) {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        //刷卡结果作为新的 intent 交回同一个活动
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With FLAG_ACTIVITY_SINGLE_TOP, an activity already on top gets the tag through
        // onNewIntent rather than as a new instance.
        mPendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
        mIntentFilter = new IntentFilter[] {
                new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
        mTechList = new String[][] {
                {NfcA.class.getName()}, {NfcB.class.getName()}, {NfcF.class.getName()}, {NfcV.class.getName()},
                {IsoDep.class.getName()}, {MifareClassic.class.getName()}, {MifareUltralight.class.getName()}};
    }

    /**
     * 读取卡片 id，转为大写十六进制；intent 中没有卡片时返回空字符串
     */
    public static String readNFCId(Intent intent) {
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id == null)
            return "";
        StringBuilder builder = new StringBuilder();
        for (byte b : id) {
            // Masking with 0xff keeps negative bytes positive, so byte -1 gives FF and id bytes
            // 0x04, 0xA1 give 04A1.
            builder.append(String.format("%02X", b & 0xff));
        }
        return builder.toString();
    }
}
