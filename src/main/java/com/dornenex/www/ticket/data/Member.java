/*
 * Keeps the logged-in account for the device. login and autoLogin send requests to
 * Config.SERVICE_ROUTE_URL on a background thread, and requestResponse parses the reply, stores
 * the account in the SQLite "admin" table, caches the doorway code and check-station list in
 * memory and reports to onDataResponsedListener. The "admin" table marks the current account with
 * is_login=1: getCachedMember reads that row, loginOut clears the flag and updateLoginMember moves
 * it to the account just returned. instance() shares one object that holds the Activity from its
 * first call for database and IMEI access.
 */
package com.dornenex.www.ticket.data;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dornenex.www.ticket.database.DatabaseHelper;
import com.dornenex.www.ticket.interfaces.OnDataResponsedListener;
import com.dornenex.www.ticket.net.JsonLoader;
import com.dornenex.www.ticket.tools.Common;
import com.dornenex.www.ticket.tools.JsonAnalysize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Member {

    private static Member mainMember;
    public static Member instance(Activity activity)
    {
        if(mainMember == null)
            mainMember = new Member(activity);
        return mainMember;
    }

    /**
     * Replaced as a whole on each successful login reply; empty until then.
     */
    private Map<String,Object> cachedCheckStationList = new HashMap<>();
    /**
     * Doorway code from the latest successful login reply; empty when the reply carried none.
     */
    private String deviceDoorway = "";

    private Activity context;
    private Member(Activity activity)
    {
        this.context = activity;
    }

    /**
     * Called on the request thread, not the main thread, so a listener that updates views has to
     * post to the main thread.
     */
    public OnDataResponsedListener onDataResponsedListener = null;

    //执行http查询服务线程
    private void request(final String urlPath, final Map<String,String> params)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // ok true here means only that the HTTP load returned without throwing;
                // requestResponse then decides from the reply body.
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
        // Example of the success path: a reply with status "200" whose data has status "1", a
        // token, and info with doorway "A" saves the account with the token, sets the doorway to
        // "A" and the station list to info.checkstationlist, then reports ok with the raw reply
        // text as message.
        Map<String,Object> map = null;

        //返回数据解析
        if (ok==true)
        {
            //解析返回数据集
            map = JsonAnalysize.getMapForJson(message);
            //根据返回状态分析
            if (map!=null) {
                String status = Common.NullToString(map.get("status"));
                // The outer status is the transport result; the login outcome is in data.status,
                // and data.msg is reported when that is not "1".
                if (status!=null && status.equals("200"))
                {
                    //Json格式返回结果
                    try {
                        JSONObject dataObject = (JSONObject) map.get("data");
                        String dataStatus = dataObject.getString("status");
                        if (dataStatus!=null && dataStatus.equals("1"))
                        {
                            JSONObject infoObject = dataObject.getJSONObject("info");
                            String token = "";
                            if (dataObject.has("token"))
                                token = dataObject.getString("token");
                            // Without a token the stored account is left untouched, but the
                            // doorway and station list are still refreshed below.
                            if (token!=null && !token.equals(""))
                            {
                                //更新登陆账号数据
                                Map<String,Object> loginMember = JsonAnalysize.getMapFromJSONObject(infoObject);
                                loginMember.put("token",token);
                                updateLoginMember(loginMember);
                            }

                            //获取设备出入口代码
                            String doorway = "";
                            if (infoObject.has("doorway"))
                            {
                                doorway = Common.NullToString(infoObject.getString("doorway"));
                            }
                            deviceDoorway = doorway;

                            //获取验证站点列表
                            Map<String,Object> checkStationList = new HashMap<>();
                            if (infoObject.has("checkstationlist"))
                            {
                                JSONObject checkStationListObject = infoObject.getJSONObject("checkstationlist");
                                checkStationList = JsonAnalysize.getMapFromJSONObject(checkStationListObject);
                            }
                            // A missing checkstationlist key resets the cache to an empty map
                            // rather than keeping the previous list.
                            cachedCheckStationList = checkStationList;
                        }
                        else
                        {
                            ok = false;
                            message = Common.NullToString(dataObject.getString("msg"));
                        }
                    }
                    catch (Exception ex)
                    {
                        ok = false;
                        message = ex.getMessage();
                    }
                }
                else
                {
                    ok = false;
                    message = Common.NullToString(map.get("msg"));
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
            onDataResponsedListener.onDataResponsed(ok,message,null);

    }



    /**
     * 后台自动帐号登陆
     *
     */
    public void autoLogin()
    {
        Map<String,Object> cachedMember = getCachedMember();
        Map<String,String> option = new HashMap<>();
        String IMEI = Config.getIMEI(context);
        // With no flagged account the request is still sent, with an empty parameter map.
        if (cachedMember!=null) {
            option.put("token", Common.NullToString(cachedMember.get("token")));
            option.put("method", "user.login");
            option.put("type", "auto");
            option.put("IMEI",IMEI);
        }
        request(Config.SERVICE_ROUTE_URL,option);
    }

    public void login(String account,String password)
    {
        String IMEI = Config.getIMEI(context);
        Map<String,String> option = new HashMap<>();
        option.put("account",account);
        option.put("password",password);
        option.put("IMEI",IMEI);
        option.put("method","user.login");
        request(Config.SERVICE_ROUTE_URL,option);
    }

    /**
     * 退出登录
     */
    public void loginOut()
    {
        SQLiteDatabase db = DatabaseHelper.databaseInstance(context);
        ContentValues cv = new ContentValues();
        cv.put("is_login",0);
        // Rows are kept and only the flag is cleared, so the stored token and account stay in the
        // table.
        db.update("admin", cv, "is_login=1", null);
        db.close();
    }

    /**
     * 获取系统当前设置的登陆用户
     * @return
     */
    public Map<String,Object> getCachedMember()
    {
        SQLiteDatabase db = DatabaseHelper.databaseInstance(context);
        // Returns the first flagged row, or null when none is flagged; adminid is not passed
        // through NullToString, unlike the other fields.
        Cursor cursor = db.query("admin", null, "is_login=1", null, null, null, null, "1");
        Map<String,Object> ret = null;
        if (cursor!=null && cursor.moveToFirst()){
            String memberId = cursor.getString(cursor.getColumnIndex("adminid"));
            String token = Common.NullToString(cursor.getString(cursor.getColumnIndex("token")));
            String account = Common.NullToString(cursor.getString(cursor.getColumnIndex("account")));
            String nickname = Common.NullToString(cursor.getString(cursor.getColumnIndex("nickname")));
            ret = new HashMap<>();
            ret.put("adminid",memberId);
            ret.put("token", token);
            ret.put("account", account);
            ret.put("nickname", nickname);
        }
        cursor.close();
        db.close();
        return  ret;
    }


    /**
     * 更新登陆成功后的帐号数据
     *
     * @param loginMember
     */
    public void updateLoginMember(Map<String,Object> loginMember)
    {
        String id = Common.NullToString(loginMember.get("id"));
        // The stored account comes from the reply's "phone" field.
        String account = Common.NullToString(loginMember.get("phone"));
        String token = Common.NullToString(loginMember.get("token"));
        String nickname = Common.NullToString(loginMember.get("nickname"));
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = DatabaseHelper.databaseInstance(context);
        // Clearing every flag first leaves the row written below as the flagged one. The same
        // ContentValues is then reused, and the later put of is_login replaces the 0.
        cv.put("is_login",0);
        db.update("admin", cv, "is_login=1", null);

        cv.put("account",account);
        cv.put("token",token);
        cv.put("nickname",nickname);
        cv.put("is_login", "1");
        cv.put("adminid", id);

        // Upsert keyed on adminid: an existing row for the id is updated, otherwise a new one is
        // inserted.
        Cursor cursor = db.query("admin",null,"adminid=?",new String[]{id},null,null,null,"1");
        String keyword = null;
        if (cursor!=null && cursor.moveToFirst()){
            keyword = cursor.getString(cursor.getColumnIndex("adminid"));
        }
        cursor.close();
        if (keyword!=null && !keyword.equals(""))
        {
            db.update("admin",cv,"adminid=?",new String[]{keyword});
        }
        else
        {
            db.insert("admin", null, cv);
        }
        db.close();
    }

    /**
     * 获取当前账号下的验证站点列表
     * @return
     */
    public Map<String, Object> getCachedCheckStationList() {
        // Returns the live cached map, not a copy; a later login reply replaces the field with a
        // new map.
        return cachedCheckStationList;
    }


    /**
     * 获取当前设备出入口代码
     *
     * @return
     */
    public String getDeviceDoorway() {

        return deviceDoorway;
    }




}
