package com.lantetor.sprintdrive.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import com.lantetor.sprintdrive.BuildConfig;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppInfoData;
import com.lantetor.sprintdrive.models.FontData;

/**
 * Fills AppData with the app's version data and its three typefaces (assets/fonts/Oxygen-*.ttf).
 */
public final class AppInfoUtils {

    /**
     * Version name and code come from the installed package, or from BuildConfig when the package
     * gives none. The app codes sent with every request are the application id, the version name
     * and the version code.
     */
    public static void initAppData(AppData appData, Context context) {
        AppInfoData appInfoData = new AppInfoData();
        appInfoData.versionName = BuildConfig.VERSION_NAME;
        appInfoData.build = BuildConfig.VERSION_CODE;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (pInfo.versionName != null) {
                appInfoData.versionName = pInfo.versionName;
            }
            if (pInfo.versionCode > 0) {
                appInfoData.build = pInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        appInfoData.mobile_app_code = BuildConfig.APPLICATION_ID;
        appInfoData.api_app_version = appInfoData.versionName;
        appInfoData.api_app_code = Integer.toString(appInfoData.build);
        appData.setAppInfoData(appInfoData);

        FontData fontData = new FontData();
        fontData.regular = Typeface.createFromAsset(context.getAssets(), "fonts/Oxygen-Regular.ttf");
        fontData.bold = Typeface.createFromAsset(context.getAssets(), "fonts/Oxygen-Bold.ttf");
        fontData.light = Typeface.createFromAsset(context.getAssets(), "fonts/Oxygen-Light.ttf");
        appData.setFontData(fontData);
    }

    /**
     * Runs initAppData first when AppData holds no version data yet, so the result is never null.
     */
    public static AppInfoData getAppInfoData(Context context) {
        AppData appData = AppData.getInstance();
        if (appData.getAppInfoData() == null) {
            initAppData(appData, context);
        }
        return appData.getAppInfoData();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }
}
