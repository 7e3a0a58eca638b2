/*
 * Holds process-wide settings for the ticket app: request codes, device type, server URLs and
 * image-loader setup, plus helpers over the SQLite table "sysconfig" (varname, value,
 * description). initServiceHostUrl reads the "service_host" row and derives the three service URLs
 * from it, so it must run before any code reads those fields, which start empty. getIMEI caches
 * the device id in a static field. When the phone reports no id, it falls back to a random id kept
 * in sysconfig through getSystemConfig and updateSystemConfig. Each sysconfig helper opens its own
 * database handle and closes it before returning.
 */
package com.dornenex.www.ticket.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.dornenex.www.ticket.R;
import com.dornenex.www.ticket.database.DatabaseHelper;
import com.dornenex.www.ticket.tools.Common;

import java.util.HashMap;
import java.util.Map;

/**
 * 配置类
 *
 */
public class Config {

	//请求读取手机状态权限
	public static final int REQ_READ_PHONE_STATE_CODE = 100;

	//请求写入外部存储权限
	public static final int REQ_WRITE_EXTERNAL_STORAGE_CODE = 101;

	//请求拍照权限
	public static final int REQ_CAMERA_CODE = 102;

	//登陆界面返回值
	public static final int RET_LOGINACTIVITY_CODE = 200;

	//设置登陆帐号界面返回值
	public static final int RET_SETACCOUNTACTIVITY_CODE = 201;

	//设置设备硬件配置界面返回值
	public static final int RET_SETSERVICEACTIVITY_CODE = 202;

	//网络查询票务数据界面页值
	public static final int RET_WEBACTIVITY_CODE = 203;

	//查询票务界面返回值
	public static final int RET_CAPTUREACTIVITY_CODE = 204;

	//服务器域名
	public static String SERVICE_HOST = "";

	//服务路由处理地址
	public static String SERVICE_ROUTE_URL = "";

	//核验门票在线服务处理地址
	public static String SERVICE_CHECK_TICKET_URL = "";

	//网页视图服务地址
	public static String SERVICE_WEBVIEW_URL = "";

	public enum DeviceType {
		HandSet5501,	//手持机5501
		HandSetMTx,		//手持机MTx
		MobilePhone		//手机测试
	}
	public static Config.DeviceType DEVICE_TYPE = DeviceType.HandSet5501;	//运行环境

	/**
	 * 获取imageLoaderConfig类
	 * @param context
	 */
	public static ImageLoaderConfiguration getImageLoaderConfig(Context context)
	{
		return new ImageLoaderConfiguration.Builder(context).build();
	}

	/**
	 * 获取图片加载选项
	 * @return
	 */
	public static DisplayImageOptions getImageLoaderOptions(Context context)
	{
		// Builds options that show the same placeholder image while loading, for an empty URI and
		// on failure, and that cache images on disk. new Handler() binds to the looper of the
		// calling thread, so call this on a thread that has one, such as the main thread.
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.default_no_image)
				.showImageForEmptyUri(R.mipmap.default_no_image)
				.showImageOnFail(R.mipmap.default_no_image)
				.resetViewBeforeLoading(false)
				.cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer())
				.handler(new Handler())
				.build();
	}

	/**
	 * Cached device id; an empty string means not yet resolved, and once set it is reused for the
	 * life of the process.
	 */
	private static String imei = "";
	// 启动时多个线程同时读取，同步以免各自生成不同的虚拟imei
	public static synchronized String getIMEI(Activity activity){
		// Example: on the first call the telephony service gives null and no usable row exists, so
		// a 16-digit random string is stored under "virtual_device_id" and cached. Later launches
		// read that row and reuse the same id, and later calls in this process return at once.
		if (imei.equals("")){
			TelephonyManager telephonyManager= (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();
			if (imei == null || imei.isEmpty()){
				Map<String,Object> rm  = Config.getSystemConfig(activity, "virtual_device_id");
				if (rm==null || Common.NullToString(rm.get("value")).isEmpty()){
					rm = new HashMap<>();
					rm.put("varname","virtual_device_id");
					rm.put("value",Common.generateRandomDigitString(16));
					rm.put("description","不能获取设备imei时生成的虚拟imei");
					Config.updateSystemConfig(activity, rm);
				}
				imei = Common.NullToString(rm.get("value"));
			}
		}
		return imei;
	}

	/**
	 * 初始化服务器地址
	 */
	public static void initServiceHostUrl(Activity activity) {
		// A stored row is used as is, even one whose value is empty; only a missing row falls back
		// to the built-in default host.
		Map<String,Object> rm  = Config.getSystemConfig(activity, "service_host");
		if (rm!=null)
			Config.SERVICE_HOST = Common.NullToString(rm.get("value"));
		else
		{
			SERVICE_HOST = "http://www.ticket-service.example";
		}
		// The derived URLs are computed only here, so changing SERVICE_HOST elsewhere leaves them
		// pointing at the old host.
		Config.SERVICE_ROUTE_URL = Config.SERVICE_HOST + "/api/app/route";
		Config.SERVICE_CHECK_TICKET_URL = Config.SERVICE_HOST + "/api/sluicegate/check_ticket";
		Config.SERVICE_WEBVIEW_URL = Config.SERVICE_HOST + "/api/app/webview";
	}

	/**
	 * 获取系统设置
	 * @param activity
	 * @param varname 设置项名称
	 * @return
	 */
	public static Map<String,Object> getSystemConfig(Activity activity,String varname)
	{
		SQLiteDatabase db = DatabaseHelper.databaseInstance(activity);
		// Limit "1" reads only the first matching row; the result is null when no row matches, and
		// every column goes through Common.NullToString before it is put in the map.
		Cursor cursor = db.query("sysconfig",null,"varname=?",new String[]{varname},null,null,null,"1");
		Map<String,Object> ret = null;
		if (cursor!=null && cursor.moveToFirst()){
			String varName = Common.NullToString(cursor.getString(cursor.getColumnIndex("varname")));
			String value = Common.NullToString(cursor.getString(cursor.getColumnIndex("value")));
			String description = Common.NullToString(cursor.getString(cursor.getColumnIndex("description")));
			ret = new HashMap<>();
			ret.put("varname", varName);
			ret.put("value",value);
			ret.put("description",description);
		}
		cursor.close();
		db.close();
		return ret;
	}

	/**
	 * 更新系统设置缓存
	 *
	 * @param activity
	 * @param sysConfig 系统配置
	 */
	public static void updateSystemConfig(Activity activity,Map<String,Object> sysConfig)
	{
		String varName = Common.NullToString(sysConfig.get("varname"));
		String value = Common.NullToString(sysConfig.get("value"));
		String description = Common.NullToString(sysConfig.get("description"));
		SQLiteDatabase db = DatabaseHelper.databaseInstance(activity);
		ContentValues cv = new ContentValues();
		cv.put("varname",varName);
		cv.put("value", value);
		cv.put("description", description);

		// Upsert keyed on varname: an existing row is updated in place, otherwise a new row is
		// inserted, so repeated saves of one name add no duplicates. Example: saving
		// "service_host" twice leaves one row holding the second value.
		Cursor cursor = db.query("sysconfig",null,"varname=?",new String[]{varName},null,null,null,"1");
		String keyword = null;
		if (cursor!=null && cursor.moveToFirst()){
			keyword = cursor.getString(cursor.getColumnIndex("varname"));
		}
		cursor.close();
		if (keyword!=null && !keyword.equals(""))
		{
			db.update("sysconfig",cv,"varname=?",new String[]{varName});
		}
		else
		{
			db.insert("sysconfig", null, cv);
		}
		db.close();
	}



}
