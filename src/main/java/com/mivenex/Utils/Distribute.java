/*
 * Builds the distribution-specific resource paths, server URLs, language code and app metadata
 * used elsewhere. Most values derive from the distribution name and the language from getLanguage,
 * so a change in either moves every path built from them. Server addresses come from Server,
 * package data from the PackageManager of the MyApplication instance, and the manufacturer checks
 * compare Build.MANUFACTURER case-insensitively.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

public class Distribute {

    /**
     * Prefers the name held by MyApplication; only when that is empty does it fall back to
     * Utils.getMetaValue with key app_distribute.
     */
    public static String getDistribute(){
        String dis = MyApplication.getInstance().distribute();
        if( !dis.isEmpty() )
            return dis;
        return Utils.getMetaValue(MyApplication.getInstance(), "app_distribute");
    }

    /**
     * Returns the MyApplication value with no fallback, so this, getConsumerID and the xml path
     * builders below can get an empty name where getDistribute would not.
     */
    public static String distribute(){
        return MyApplication.getInstance().distribute();
    }

    public static String getLoadingFile() { return getDistribute() + "/loading.png"; }

    /**
     * For a distribution named abc this yields Server.getUpdate() followed by
     * app/abc/android/abc.apk, the name serving as both folder and file name.
     */
    public static String getDownloadUrl(){ return Server.getUpdate() + "app/" + getDistribute() + "/android/" + getDistribute() + ".apk"; }

    public static String getImageUrl(){ return "http://" + Server.getDomain() + "/app"; }

    public static String getUrl(){ return "http://" + Server.getDomain(); }

    public static String getUpdateUrl() { return Server.getUpdate() + "update/" + getDistribute() + "/android/" + "master.json"; }

    public static String getConsumerID(){ return distribute(); }

    public static String getAppName(){ return Distribute.getAppName(MyApplication.getInstance()); }

    /**
     * Resolves the label resource id from the package's ApplicationInfo and reads it through the
     * context's resources; returns an empty string if the package lookup throws.
     */
    public static String getAppName(Context context){
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getPackageInfo(context.getPackageName(),0).applicationInfo;
            return context.getResources().getString(applicationInfo.labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Maps the locale to the code used in config file names: zh with TW gives tw, zh with HK gives
     * hk, zh with any other country gives cn; since the test is endsWith, any language ending in
     * zh takes that branch, and others such as en are returned unchanged.
     */
    public static String getLangCode(Context context){
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();

        if( language.endsWith("zh")) {
            if( country != null) {
                if( country.equals("TW") )
                    return "tw";
                else if (country.equals("HK"))
                    return "hk";
            }
            return "cn";
        }

        return language;
    }

    /**
     * A non-empty config.lang in the runtime tree overrides the device locale.
     */
    public static String getLanguage() {
        String config = UtilsApp.gsRuntime().get("config.lang");
        if( config.isEmpty() )
            config = Distribute.getLangCode(MyApplication.getInstance());
        return config;
    }

    /**
     * Returns versionName, or an empty string when the package lookup throws.
     */
    public static String getAppVersion(){
        PackageManager pm = MyApplication.getInstance().getPackageManager();
        String appVersion = "";
        PackageInfo info;
        try {
            info = pm.getPackageInfo(MyApplication.getInstance().getPackageName(),0);
            appVersion=info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appVersion;
    }

    /**
     * With an application.widget section in the app config, returns its entry for the current
     * language or else its default entry; otherwise builds the path, e.g. abc and en give
     * abc/widget_en.xml.
     */
    public static String getAppCfg() {
        String lang = Distribute.getLanguage();
        TreeNode node = UtilsApp.gsAppCfg();
        if( node.has("application.widget")) {
            if( !node.get("application.widget." + lang).isEmpty() )
                return node.get("application.widget." + lang);
            else
                return node.get("application.widget.default");
        } else {
            return distribute() + "/widget_" + lang + ".xml";
        }
    }
    public static String getAppAction(){ return distribute() + "/actions.xml"; }
    public static String getAppApplication(){ return distribute() + "/application.xml"; }
    public static String getDict(){return distribute() + "/dict_" + Distribute.getLanguage() + ".xml";}
    /**
     * Always the English widget file, whatever getLanguage returns.
     */
    public static String getAppCfgDef(){ return distribute() + "/" + "widget_en.xml"; }
    public static String getLangCfg() { return "lang" + "/" + "string_" + getLanguage() + ".xml"; }

    public static boolean isXiaomi(){
        String manufacturer = Build.MANUFACTURER;
        //这个字符串可以自己定义,例如判断华为就填写["huawei"],判断Zte就填写["ZTE"]
        return "xiaomi".equalsIgnoreCase(manufacturer) || "redmi".equalsIgnoreCase(manufacturer);
    }

    public static boolean isHuawei(){
        String manufacturer = Build.MANUFACTURER;
        //这个字符串可以自己定义,例如判断华为就填写["huawei"],判断Zte就填写["ZTE"]
        return "huawei".equalsIgnoreCase(manufacturer) || "honor".equalsIgnoreCase(manufacturer);
    }

    public static boolean isOPPO(){
        String manufacturer = Build.MANUFACTURER;
        //这个字符串可以自己定义,例如判断华为就填写["huawei"],判断Zte就填写["ZTE"]
        return "oppo".equalsIgnoreCase(manufacturer);
    }

    public static boolean isVivo(){
        String manufacturer = Build.MANUFACTURER;
        //这个字符串可以自己定义,例如判断华为就填写["huawei"],判断Zte就填写["ZTE"]
        return "vivo".equalsIgnoreCase(manufacturer);
    }

    public static String getLogoFile() {
        return "images" + "/" + "logo.png";
    }
}
