/*
 * Shows the cached account and nickname plus the device IMEI, and logs the user out. The IMEI text
 * is set once when the view is built. The account line is refreshed in onResume and right after
 * logout, so it follows whatever Member currently caches. Logging out clears the member through
 * Member.loginOut, shows the not-logged-in text, then starts LoginActivity for a result with
 * Config.RET_LOGINACTIVITY_CODE on the host activity.
 */
package com.dornenex.www.ticket.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dornenex.www.ticket.R;
import com.dornenex.www.ticket.activity.LoginActivity;
import com.dornenex.www.ticket.data.Config;
import com.dornenex.www.ticket.data.Member;
import com.dornenex.www.ticket.tools.Common;

import java.text.MessageFormat;
import java.util.Map;

/**
 * 设置：显示登录帐号和设备 IMEI，退出登录
 */
public class SetFragment extends Fragment {

    private View rootView;
    private TextView fieldAccount;
    private TextView fieldImei;
    private Button buttonLoginOut;

    public static SetFragment newInstance(int sectionNumber) {
        SetFragment fragment = new SetFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SetFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_set, container, false);
        fieldAccount = rootView.findViewById(R.id.set_account);
        fieldImei = rootView.findViewById(R.id.set_imei);
        fieldImei.setText("IMEI：" + Config.getIMEI(getActivity()));
        buttonLoginOut = rootView.findViewById(R.id.set_login_out);
        buttonLoginOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginOut();
            }
        });
        return rootView;
    }

    // 登录界面关闭后回到这里，刷新显示的帐号
    @Override
    public void onResume() {
        super.onResume();
        showAccount();
    }

    private void showAccount() {
        Map<String, Object> cachedMember = Member.instance(getActivity()).getCachedMember();
        if (cachedMember == null) {
            fieldAccount.setText("帐号：未登录");
        } else {
            // Null fields become empty strings, so account 13800000001 with no nickname shows
            // 帐号：13800000001（）.
            fieldAccount.setText(MessageFormat.format("帐号：{0}（{1}）",
                    Common.NullToString(cachedMember.get("account")), Common.NullToString(cachedMember.get("nickname"))));
        }
    }

    // 退出登录，与自动登录失败时一样打开登录界面
    private void loginOut() {
        Member.instance(getActivity()).loginOut();
        // Refreshed before LoginActivity opens, so the account line no longer shows the old user
        // once logout has run.
        showAccount();
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // Started through the host activity rather than the fragment, so the result with this
        // request code reaches the activity's onActivityResult.
        getActivity().startActivityForResult(intent, Config.RET_LOGINACTIVITY_CODE);
        getActivity().overridePendingTransition(R.anim.activity_switch_in, R.anim.activity_switch_exit);
    }
}
