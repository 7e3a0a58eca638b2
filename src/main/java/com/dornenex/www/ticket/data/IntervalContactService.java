/*
 * Runs one daemon thread that calls the settings endpoint under Config.SERVICE_HOST every 30
 * seconds. The thread first posts an empty settings document. After the first reply that parses as
 * JSON, it switches for good to requesting settings with the current local time, and it uses the
 * reply only for that parse check. getInstance keeps the first Activity it receives, and start can
 * be called again without spawning a second live thread.
 */
package com.dornenex.www.ticket.data;

import android.app.Activity;

import com.dornenex.www.ticket.net.JsonLoader;
import com.dornenex.www.ticket.tools.JsonAnalysize;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 定时与服务器交换系统设置信息
 *
 */
public class IntervalContactService {

    private static IntervalContactService instance;

    /**
     * Pause between attempts in milliseconds, applied after every pass whether it succeeded or
     * not.
     */
    private long  interval=30000L;
    public static IntervalContactService getInstance(Activity context)
    {
        // The instance and its Activity are created on the first call; the Activity arguments of
        // later calls are ignored.
        if(instance == null)
            instance = new IntervalContactService(context);
        return instance;
    }

    private Activity context;
    private IntervalContactService(Activity context)
    {
        this.context = context;

    }

    private  Thread intervalThread=null;
    public void start()
    {
        // A new thread is made only when none exists or the previous one has ended.
        if (intervalThread==null || intervalThread.getState() == Thread.State.TERMINATED)
        {
            intervalThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    //状态字典
                    Map<String, String> option = new HashMap<>();
                    option.put("facility_type", "2");
                    // The serial number is read once when the thread starts; getIMEI is
                    // synchronized, so concurrent startup callers share one id.
                    option.put("sn", Config.getIMEI(context));
                    boolean isPostData = true;
                    while(true)
                    {
                        try {
                            //随机生成请求id
                            option.put("request_id", UUID.randomUUID().toString());
                            if (isPostData) {
                                option.put("action", "post_systemsetting");
                                option.put("data", "<settings></settings>");
                            } else {
                                option.put("action", "get_systemsetting");
                                option.put("data", formatter.format(new Date()));
                            }
                            String result = null;
                            try {
                                // The URL is rebuilt on each pass, so a host changed by
                                // initServiceHostUrl takes effect on the next attempt.
                                result = JsonLoader.jsonLoad(Config.SERVICE_HOST + "/api/setting/index", option);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // The continue statements still run the finally block, so a failed
                                // request or an unparsable reply is retried after the same
                                // 30-second sleep.
                                continue;
                            }
                            //解析服务器返回数据
                            try {
                                //不能解析的应答不算提交成功
                                if (JsonAnalysize.getMapForJson(result) == null)
                                    continue;
                            }catch (Exception ex){
                                ex.printStackTrace();
                                continue;
                            }
                            //首次成功提交后改为获取数据
                            isPostData = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }finally {
                            try {
                                Thread.sleep(interval);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // An interrupt during the sleep ends the thread; a later start
                                // call then creates a new one because its state is TERMINATED.
                                return;
                            }
                        }
                    }
                }
            });
            intervalThread.setDaemon(true);
            intervalThread.start();
        }
    }

}
