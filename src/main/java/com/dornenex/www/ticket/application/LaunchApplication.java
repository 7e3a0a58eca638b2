/*
 * Records the installed package's versionName in the static Version field when the process starts,
 * then initialises the shared image loader with the configuration from Config; if the package
 * lookup fails, Version stays empty.
 */
package com.dornenex.www.ticket.application;

import android.app.Application;
import android.content.pm.PackageManager;

import com.dornenex.www.ticket.data.Config;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 应用入口：记录版本号，初始化图片加载器
 */
public class LaunchApplication extends Application {

    //当前版本号（清单中的 versionName）
    public static String Version = "";

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        ImageLoader.getInstance().init(Config.getImageLoaderConfig(this));
    }
}
