/*
 * On its own thread, reports the installed app version to a release service once per feedback
 * call. It sends the domain of Config.SERVICE_HOST, a fixed product name,
 * LaunchApplication.Version and a memo, all as a query string on serviceUrl. The reply is ignored
 * and any error is only printed.
 */
package com.dornenex.www.ticket.data;

import android.app.Activity;

import com.dornenex.www.ticket.application.LaunchApplication;
import com.dornenex.www.ticket.net.JsonLoader;
import com.dornenex.www.ticket.tools.Base64;
import com.dornenex.www.ticket.tools.Common;
import com.dornenex.www.ticket.tools.JsonAnalysize;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 发布反馈
 * 向发布管理系统反馈版本信息
 *
 */
public class ReleaseFeedback {

    private Activity context = null;
    private String serviceUrl = "http://release.example/release/generate_ico";
    public ReleaseFeedback(Activity activity){this.context = activity;}

    /**
     * 执行发布反馈
     */
    public void feedback()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String,Object> cachedMember = Member.instance(context).getCachedMember();
                    String IMEI = Config.getIMEI(context);
                    Map<String,Object> jsonData = new HashMap<String, Object>();
                    Map<String,String> memoMap = new HashMap<String, String>();


                    //使用产品的域名
                    String domainName = "";
                    if (Config.SERVICE_HOST!=null && Config.SERVICE_HOST.equals("")==false){
                        // Only the host part is kept, without scheme, port or path; a SERVICE_HOST
                        // that is not a valid URL throws here, and no request is sent.
                        domainName = new URL(Config.SERVICE_HOST).getHost();
                    }
                    jsonData.put("domain_name",domainName);

                    //固定响应的产品标识
                    jsonData.put("product_name","DevicePortable");

                    //当前版本号
                    jsonData.put("version",LaunchApplication.Version);

                    //设备IMEI
                    if (IMEI!=null && IMEI.equals("")==false)
                        memoMap.put("IMEI",IMEI);

                    //登陆手机号
                    if (cachedMember!=null){
                        memoMap.put("admin_phone",Common.NullToString(cachedMember.get("account")));
                    }

                    //备注信息
                    String memo = "";
                    // The memo is the JSON of IMEI and admin_phone encoded in Base64, or an empty
                    // string when neither is known.
                    if (memoMap.size()>0){
                        memo = JsonAnalysize.getJsonForMap(memoMap);
                        memo = Base64.encode(memo.getBytes());
                    }
                    jsonData.put("memo", memo);

                    // All fields travel in the URL, so jsonLoad is given an empty parameter map.
                    String requestUrl = serviceUrl+"?"+JsonLoader.getRequestData(jsonData);
                    JsonLoader.jsonLoad(requestUrl, new HashMap<String, String>());
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

            }
        }).start();
    }






}
