/*
 * Shows the logged-in account's ticket-check records as a web page. When the view is built, it
 * makes a query from the cached login token and the device IMEI, URL-encodes it with
 * JsonLoader.getRequestData, and loads Config.SERVICE_WEBVIEW_URL with that query appended. The
 * back key, forwarded through OnKeyDownListener, first steps back through the page history.
 */
package com.dornenex.www.ticket.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dornenex.www.ticket.R;
import com.dornenex.www.ticket.data.Config;
import com.dornenex.www.ticket.data.Member;
import com.dornenex.www.ticket.interfaces.OnKeyDownListener;
import com.dornenex.www.ticket.net.JsonLoader;
import com.dornenex.www.ticket.tools.Common;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 验票记录：在网页视图中显示当前登录帐号的验票记录
 */
public class RecordFragment extends Fragment implements OnKeyDownListener {

    private View rootView;
    private WebView webView;

    public static RecordFragment newInstance(int sectionNumber) {
        RecordFragment fragment = new RecordFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public RecordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_record, container, false);
        webView = rootView.findViewById(R.id.record_webview);
        // 页面内的链接仍在本视图中打开
        webView.setWebViewClient(new WebViewClient());
        loadRecords();
        return rootView;
    }

    // 以登录 token 和 IMEI 打开验票记录页面
    private void loadRecords() {
        Map<String, Object> cachedMember = Member.instance(getActivity()).getCachedMember();
        Map<String, Object> query = new HashMap<>();
        // With no cached member the token is sent as an empty string, so the page still loads; a
        // member map without a token also gives an empty string through NullToString.
        query.put("token", cachedMember == null ? "" : Common.NullToString(cachedMember.get("token")));
        query.put("IMEI", Config.getIMEI(getActivity()));
        try {
            // The query has two entries, so the URL takes the form base?token=...&IMEI=..., with
            // the entry order set by the HashMap and not fixed; UTF-8 is always supported, but the
            // checked exception must still be caught.
            webView.loadUrl(Config.SERVICE_WEBVIEW_URL + "?" + JsonLoader.getRequestData(query));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 返回键先在网页历史中后退，没有历史时交给 HomeActivity 处理
     */
    @Override
    public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        // Returning true tells the caller the key was used up; it returns false when the key is
        // not back, the view is not built yet, or there is no page history, so the caller applies
        // its own handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
