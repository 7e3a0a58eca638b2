/*
 * Collects an account, a password and a service host, checks them, stores the host in the system
 * config, then starts Member login. On success the Handler finishes this activity, returning to
 * the activity that started it; on failure the server message is shown as a toast. Back presses
 * are swallowed, so a successful login is the only way out of this screen.
 */
package com.dornenex.www.ticket.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dornenex.www.ticket.R;
import com.dornenex.www.ticket.data.Config;
import com.dornenex.www.ticket.data.Member;
import com.dornenex.www.ticket.interfaces.OnDataResponsedListener;
import com.dornenex.www.ticket.tools.Common;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity {
    private LoginActivity mContext;
    /**
     * Message code used only between the login callback and mHandler.
     */
    private final static int LOGIN_SUCCESS = 200;
    private Handler mHandler;

    protected EditText field_account;
    protected EditText field_password;
    protected TextView field_imei;
    protected EditText field_setservicehost;
    protected Button login_btn;

    /**
     * The stored "service_host" record, or null when none exists yet. It is loaded before
     * initFrame so the host field can be prefilled.
     */
    private Map<String, Object> serviceHostConfigInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        serviceHostConfigInfo = Config.getSystemConfig(mContext, "service_host");
        setContentView(R.layout.activity_login);
        initFrame();
        // Assigned after initFrame, but it is only used after a login click, by which time it is
        // set.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == LOGIN_SUCCESS) {
                    mContext.finish();
                }
            }
        };
    }

    protected void initFrame() {
        field_account = findViewById(R.id.login_account);
        field_password = findViewById(R.id.login_password);
        field_imei = findViewById(R.id.dev_imei);
        field_imei.setText(Config.getIMEI(this));
        field_setservicehost = findViewById(R.id.setservice_service_host);
        login_btn = findViewById(R.id.login_btn);

        // Prefills the field with the stored host, or with Config.SERVICE_HOST when nothing has
        // been saved yet.
        if (serviceHostConfigInfo != null) {
            String serviceHostUrl = Common.NullToString(serviceHostConfigInfo.get("value"));
            field_setservicehost.setText(serviceHostUrl);
        } else {
            field_setservicehost.setText(Config.SERVICE_HOST);
        }


        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = field_account.getText().toString();
                String password = field_password.getText().toString();
                // Empty fields stop here with a toast. Text is not trimmed, so an input of only
                // spaces passes.
                if (account == null || account.equals("") || password == null || password.equals("")) {
                    Toast.makeText(LoginActivity.this, "用户名或密码不能为空", Toast.LENGTH_LONG).show();
                } else {
                    String serviceHostUrl = field_setservicehost.getText().toString();
                    // Both host checks return before anything is saved or sent.
                    if (serviceHostUrl.equals("")) {
                        Toast.makeText(mContext, "请填写服务端地址", Toast.LENGTH_LONG).show();
                        return ;
                    } else if (!serviceHostUrl.matches("^(ht|f)tp(s?)\\:\\/\\/[0-9a-zA-Z]([-.\\w]*[0-9a-zA-Z])*(:(0-9)*)*(\\/?)([a-zA-Z0-9\\-\\.\\?\\,\\'\\/\\\\\\+&%\\$#_]*)?$")) {
                        Toast.makeText(mContext, "请填写正确的服务端地址", Toast.LENGTH_LONG).show();
                        return ;
                    }

                    // 保存配置；尚无服务端地址配置时新建一条
                    if (serviceHostConfigInfo == null) {
                        serviceHostConfigInfo = new HashMap<String, Object>();
                        serviceHostConfigInfo.put("varname", "service_host");
                        serviceHostConfigInfo.put("description", "service host");
                    }
                    serviceHostConfigInfo.put("value", serviceHostUrl);
                    Config.updateSystemConfig(mContext, serviceHostConfigInfo);
                    // The host is saved and reloaded before login is called.
                    Config.initServiceHostUrl(mContext);


                    // 设置登录结果的处理函数
                    Member.instance(LoginActivity.this).onDataResponsedListener = new OnDataResponsedListener() {
                        @Override
                        public void onDataResponsed(boolean isSuccess, final String resultStr, Object result) {
                            if (isSuccess) {
                                Message msg = new Message();
                                msg.what = LOGIN_SUCCESS;
                                mHandler.sendMessage(msg);
                            } else {
                                // resultStr is final so the Runnable can capture it, and the toast
                                // runs on the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(LoginActivity.this, resultStr, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    Member.instance(LoginActivity.this).login(account, password);
                }
            }
        });
    }


    // 防止从登录页面退出
    @Override
    public void onBackPressed() {
    }
}
