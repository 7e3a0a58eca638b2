/*
 * Checks a ticket id against Config.SERVICE_CHECK_TICKET_URL and reports the ticket details to
 * onDataResponsedListener. checkVoucher gathers the logged-in token from Member, the device IMEI
 * and the optional current check station from sysconfig. request then loads the reply on a new
 * thread, and requestResponse turns it into a result map. Early failures are reported on the
 * calling thread, while server results arrive on the request thread. instance() shares one object
 * that holds the first Activity passed.
 */
package com.dornenex.www.ticket.data;

import android.app.Activity;

import com.dornenex.www.ticket.interfaces.OnDataResponsedListener;
import com.dornenex.www.ticket.net.DownloadThread;
import com.dornenex.www.ticket.net.JsonLoader;
import com.dornenex.www.ticket.tools.Common;
import com.dornenex.www.ticket.tools.JsonAnalysize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 凭证业务
 *
 */
public class Voucher {

    private static Voucher mainVoucher;
    public static Voucher instance(Activity activity)
    {
        if(mainVoucher == null)
            mainVoucher = new Voucher(activity);
        return mainVoucher;
    }

    private Activity context;
    private Voucher(Activity activity)
    {
        this.context = activity;
    }

    public OnDataResponsedListener onDataResponsedListener = null;


    /**
     * 验证门票
     *
     * @param id
     */
    public void checkVoucher(String id)
    {
        Map<String,Object> cachedMember = Member.instance(context).getCachedMember();
        Map<String,String> option = new HashMap<>();
        Map<String,Object> checkstationConfig = Config.getSystemConfig(context,"current_checkstation_id");
        String IMEI = Config.getIMEI(context);

        // Both checks report through the listener with an empty result map and return without
        // contacting the server.
        if (cachedMember==null){
            if (onDataResponsedListener!=null)
                onDataResponsedListener.onDataResponsed(false,"不能找到登陆用户信息",new HashMap<String,Object>());
            return;
        }

        if (IMEI==null || IMEI.equals("")){
            if (onDataResponsedListener!=null)
                onDataResponsedListener.onDataResponsed(false,"不能读取到设置IMEI信息",new HashMap<String,Object>());
            return;
        }

        //token
        option.put("token", Common.NullToString(cachedMember.get("token")));
        //卡号
        option.put("id", id);
        //设备类型
        option.put("facility_type","2");
        //IMEI
        option.put("IMEI", IMEI);
        // The station id is sent only when the "current_checkstation_id" row exists with a
        // non-empty value.
        if (checkstationConfig!=null && Common.NullToString(checkstationConfig.get("value")).isEmpty()==false){
            option.put("checkstation_id",Common.NullToString(checkstationConfig.get("value")));
        }
        request(Config.SERVICE_CHECK_TICKET_URL,option);
    }


    //执行http查询服务线程
    public void request(final String urlPath, final Map<String,String> params)
    {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Boolean ok = false;
                String message = "";

                //获取json格式数据
                try {
                    //调用文件加载通用函数
                    message = JsonLoader.jsonLoad(urlPath,params);
                    ok = true;
                }catch (Exception ex) {
                    ok = false;
                    message = ex.getMessage();
                }
                requestResponse(ok, message);
            }
        }).start();
    }


    /** 处理Http请求返回结果
     * @param ok 是否通过
     * @param message 发送结果
     */
    private void requestResponse(Boolean ok,String message)
    {
        // Handed to the listener even on failure, never null; fields filled before an error stay
        // in it.
        Map<String,Object> result = new HashMap<>();
        Map<String,Object> map = null;

        //返回数据解析
        if (ok==true)
        {
            //解析返回数据集
            map = JsonAnalysize.getMapForJson(message);
            //根据返回状态分析
            if (map!=null) {
                String status = Common.NullToString(map.get("status"));
                //Json格式返回结果
                try {
                    // Any missing field makes the read throw and jumps to the catch below.
                    // Example: a reply with status "0" and no data fails on the first getString,
                    // so the message becomes the server's msg.
                    JSONObject data = (JSONObject) map.get("data");
                    //门票编号
                    result.put("voucher_num",data.getString("voucher_num"));
                    //门票名称
                    result.put("voucher_title",data.getString("voucher_title"));
                    //可通行人数
                    result.put("pass_num",data.getString("pass_num"));
                    //使用人姓名
                    result.put("user_name",data.getString("user_name"));
                    //使用人手机号
                    result.put("user_phone",data.getString("user_phone"));
                    //使用人身份证号
                    result.put("user_idcard",data.getString("user_idcard"));
                    //剩余次数
                    result.put("remaining_num",data.getString("remaining_num"));
                    //有效时间
                    result.put("end_time",data.getString("end_time"));
                    //使用人头像
                    result.put("user_img",null);
                    // The avatar is optional: any failure here is only printed, and user_img stays
                    // null.
                    try {
                        //用户头像
                        String userImg = data.getString("user_img");
                        if (userImg != null && userImg.startsWith("http")) {
                            //下载门票网络照片
                            DownloadThread download = new DownloadThread(userImg, "");
                            download.start();
                            // join blocks this request thread until the download ends, so the
                            // picture is in the result before the listener runs.
                            download.join();
                            result.put("user_img", download.getResult());
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }

                    // Status is checked after the fields are read, so a rejected ticket with full
                    // data still delivers its details together with ok false and the server's msg.
                    if (status==null || !status.equals("1"))
                    {
                        ok = false;
                        message = Common.NullToString(map.get("msg"));
                    }
                }
                catch (Exception ex)
                {
                    //拒绝的应答可以不带 data，此时显示服务端的原因
                    ok = false;
                    // When status is "1", the data itself could not be read, so the exception text
                    // is shown instead.
                    message = status.equals("1") ? ex.getMessage() : Common.NullToString(map.get("msg"));
                }
            }
            else
            {
                ok = false;
                message = "服务端返回数据格式不正确";
            }
        }

        //返回结果
        if (onDataResponsedListener!=null)
            onDataResponsedListener.onDataResponsed(ok,message,result);

    }


}
