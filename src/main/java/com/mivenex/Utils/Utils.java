/*
 * Static helpers for an Android app: reading manifest metadata and package info, checking and
 * requesting runtime permissions, reading system properties and running processes, launching other
 * installed apps, decoding bitmaps, lenient string-to-number parsing and version comparison.
 * Permission checks run against MyApplication.getInstance(). Prompts are shown from
 * ConfigActivity.topActivity(), and when there is no top activity the request helpers report
 * success without asking. Most number parsers return zero on bad input instead of throwing. The
 * mutable shared state is the timestamp that throttles requestWrite.
 */
package com.mivenex.Utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivenex.Controller.ConfigActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class Utils {
    /**
     * Log tag used by getMetaValue and isInMainThread.
     */
    public static final String TAG = "PushDemoActivity";

    /**
     * Reads a string from this app's manifest meta-data bundle. Returns null when the context or
     * key is null, the package lookup fails, there is no bundle, or the key is absent.
     */
    public static String getMetaValue(Context context, String metaKey) {
        Bundle metaData = null;
        String apiKey = null;
        if (context == null || metaKey == null) {
            return null;
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (null != ai) {
                metaData = ai.metaData;
            }
            if (null != metaData) {
                apiKey = metaData.getString(metaKey);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "error " + e.getMessage());
        }
        return apiKey;
    }

    public static int getSDKVersionNumber() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Resolves the user-visible label through the application context's PackageManager, looking up
     * the app's own package.
     */
    public static String getApplicationName(Context context) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }

    /**
     * Splits on every comma and keeps empty pieces and spaces, so "a,,b" gives [a, "", b] and "a,"
     * gives [a, ""]. Null or empty input returns null rather than an empty list.
     */
    public static List<String> getTagsList(String tags) {
        List<String> tagsList = null;
        if (tags == null || tags.equals("")) {
            return null;
        }
        tagsList = new ArrayList<String>();
        int indexOfComma = tags.indexOf(',');
        while (indexOfComma != -1) {
            tagsList.add(tags.substring(0, indexOfComma));
            tags = tags.substring(indexOfComma + 1);
            indexOfComma = tags.indexOf(',');
        }
        tagsList.add(tags);
        return tagsList;
    }

    static public long currentTimeSecond() {
        return System.currentTimeMillis();
    }

    /**
     * Looks the code up in serviceTypes: 0 gives PRIMARY, 1 gives SECONDARY, and any other code
     * gives null.
     */
    public static String getServiceType(int serviceType) {
        return serviceTypes.get(serviceType);
    }

    /**
     * Filled once by the static initializer below and only read afterwards.
     */
    private static HashMap<Integer, String> serviceTypes = new HashMap<Integer, String>();

    static {
        serviceTypes.put(0, "PRIMARY");
        serviceTypes.put(1, "SECONDARY");
    }

    //++++++++++权限应用+++++++++++++//


    /**
     * 判断是否有写权限 ，使用 需要蓝牙权限 ，gps查找蓝牙权限
     */
    public static boolean canWrite() {

        boolean bRet = true;

        // Runtime checks apply only from API 21 up; older releases report true. Storage write,
        // Bluetooth admin and coarse location must all be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            bRet = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) &&
                    (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.BLUETOOTH_ADMIN)) &&
                    (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION));
        } else {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Request code that the permission result for requestWrite arrives with.
     */
    private static final int REQUEST_CONTACTS = 1000;
    private static final String[] PERMISSIONS_CONTACT = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Requested as one group by requestWrite. It also asks for fine location, which canWrite does
     * not check.
     */
    private static final String[] PERMISSIONS_CONTACT_BLE = {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Time in ms of the last prompt attempt by requestWrite. It starts at 0, so the first call is
     * never throttled.
     */
    private static long tmperm = 0;

    public static boolean requestWrite() {
        long tmp = System.currentTimeMillis();
        if (null == ConfigActivity.topActivity()) {
            return true;
        }
        // Calls within 5000 ms of the last attempt return true without asking. For example, an
        // attempt at t=10000 suppresses calls up to t=14999, and t=15000 passes.
        if (tmp - tmperm < 5000) {
            return true;
        }
        // Stored before checking the grants, so even a call that finds everything granted starts a
        // new 5 s window.
        tmperm = tmp;
        //++++ android Sdk 5.0 及以上请求权限++++//
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // If any permission that canWrite checks is missing, the whole BLE set is requested
            // and false is returned. The user's answer comes later, asynchronously.
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.BLUETOOTH_ADMIN) ||
                    PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(ConfigActivity.topActivity(), PERMISSIONS_CONTACT_BLE, REQUEST_CONTACTS);
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是否有调用照相机权限
     */
    public static boolean canCamera() {
        // With no top activity no prompt can be shown, and true is returned without checking the
        // camera grant.
        if (null == ConfigActivity.topActivity()) {
            return true;
        }

        // Asks for camera and storage together with request code 1. The result only reflects
        // whether camera was already granted.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.CAMERA) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityCompat.requestPermissions(ConfigActivity.topActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        }
        return true;
    }

    /**
     * Prompts only when canWrite fails, and then still subject to requestWrite's top-activity and
     * 5 s throttle rules.
     */
    public static void checkPermission() {
        boolean bWrite = canWrite();
        if (!bWrite) {
            requestWrite();
        }
    }

    //++++++++++++++++++++++++++++++++++++++++//

    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            // Runs the getprop command and returns the first line of its output. Returns null if
            // the output is empty or an IOException occurs.
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return line;
    }


    public static boolean isMIUI() {

        final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
        final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
        final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";

        // True when any of three vendor-specific properties is non-empty. Each check spawns a
        // getprop process, and || stops at the first hit.
        boolean b =
                !TextUtils.isEmpty(getSystemProperty(KEY_MIUI_VERSION_CODE))
                || !TextUtils.isEmpty(getSystemProperty(KEY_MIUI_VERSION_NAME))
                || !TextUtils.isEmpty(getSystemProperty(KEY_MIUI_INTERNAL_STORAGE));
        return b;
    }

    /**
     * Builds a UUID from two hashes. The high 64 bits come from the hashCode of "35" followed by
     * 13 digits, each a Build field length mod 10 (a 3-letter BOARD gives 3). The low 64 bits come
     * from the hashCode of Build.SERIAL. Each int hash is sign-extended to long, and the result is
     * repeatable for the same build values.
     */
    public static String getUniquePsuedoID() {
        // The ID is derived from the lengths of the device build fields
        String m_szDevIDShort = "35" +
                (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) +
                (Build.USER.length() % 10); // 13 digits
        String serial = null;
        try {
            // SERIAL is read by reflection. If the field or its value is unavailable, the string
            // "serial" is hashed instead, and only the high half then varies between devices.
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();

            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            // fall back to a fixed value when SERIAL is not available
            serial = "serial";
        }

        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }

    /**
     * Logs both loopers, then compares them. A thread without a Looper has a null myLooper and is
     * reported as off the main thread.
     */
    static public boolean isInMainThread() {
        Looper loop2 = Looper.myLooper();
        Looper loop3 = Looper.getMainLooper();

        Log.i(TAG, "isInMainThread myLooper=" + loop2 + ";mainLooper=" + loop3);
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Scans the processes ActivityManager reports as running for a matching pid. Returns null if
     * that list is null or nothing matches.
     */
    public static String getProcessName(Context cxt, int pid) {
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }


    //是否安装某一个app
    public static boolean isInstallApp(Context context, String processName) {
        ApplicationInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getApplicationInfo(processName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    //启动某一个app
    public static void openApp(Context cxt, String processName, String uri) {
        // 要打开的包名
        String packageName = processName;
        // 获取要打开应用程序PackageInfo 对象
        PackageInfo pkgInfo = null;
        try {
            PackageManager pckMan = cxt.getPackageManager();
            // Throws NameNotFoundException for an unknown package; the catch below logs it and
            // nothing is launched.
            pkgInfo = pckMan.getPackageInfo(packageName, 0);

            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(pkgInfo.packageName);

            List<ResolveInfo> apps = pckMan.queryIntentActivities(resolveIntent, 0);

            // Takes the first launcher activity the package exposes. A package without one is
            // ignored silently.
            ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();
            if (ri != null) {
                String packageName1 = ri.activityInfo.packageName;

                String className = ri.activityInfo.name;
                Intent intent = new Intent(Intent.ACTION_MAIN);
                // NEW_TASK starts the target in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                // An empty uri launches the app without data. A non-empty one is parsed and
                // attached to the intent.
                if (!uri.isEmpty()) {
                    intent.setData(Uri.parse(uri));
                }

                ComponentName componentName = new ComponentName(packageName1, className);
                intent.setComponent(componentName);
                // Launched from the top activity, so one must exist when this runs.
                ConfigActivity.topActivity().startActivity(intent);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    ///是否开启定位
    public static boolean isLocationEnabled() {
        // From API 19 the LOCATION_MODE setting decides, and a missing setting stays OFF, giving
        // false. Earlier releases treat any non-empty list of allowed providers as enabled. Both
        // paths read through ConfigActivity._mainActivity.
        if (Build.VERSION.SDK_INT >= 19) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(ConfigActivity._mainActivity.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Settings.Secure.getString(ConfigActivity._mainActivity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }


    /**
     * 以最省内存的方式读取本地资源的图片
     */
    public static Bitmap readBitMap(Context context, int resId) {
        // RGB_565 stores 2 bytes per pixel and drops alpha, half the memory of ARGB_8888.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        //获取资源图片
        InputStream is = context.getResources().openRawResource(resId);
        return BitmapFactory.decodeStream(is, null, opt);
    }


    /**
     * The only instance method here. Returns "1" when the text parses to a positive int; zero,
     * negatives and unparseable text give "0".
     */
    public String getBoolStr(String val) {
        return (getInt(val)>0)?"1":"0";
    }

    /**
     * Empty text, non-integer text and values outside int range all give 0.
     */
    public static int getInt(String val) {
        if (val.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Same rules with an explicit radix: ("ff", 16) gives 255, while ("ff", 10) gives 0.
     */
    public static int getInt(String val, int radix) {
        if (val.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(val, radix);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Any parse failure, including empty text, returns 0, and the stack trace is printed.
     */
    public static long getLong(String val) {
        long tmp = 0;
        try {
            tmp = Long.parseLong(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tmp;
    }

    /**
     * Empty text or any parse failure gives 0. Float.parseFloat also accepts forms such as "1e3".
     */
    public static float getFloat(String val) {
        if (val.isEmpty()) {
            return 0;
        }
        try {
            return Float.parseFloat(val);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Only empty text maps to 0. Other unparseable text lets NumberFormatException reach the
     * caller.
     */
    public static double getDouble(String val) {
        if (val.isEmpty()) {
            return 0;
        }
        return Double.parseDouble(val);
    }

    /**
     * Returns 1, -1 or 0. Parts are split on dots and underscores and compared as longs, so "1.10"
     * is newer than "1.9". When all shared parts match, a nonzero extra part decides: "1.0.0"
     * equals "1", but "1.0.2" beats "1". A non-numeric part throws NumberFormatException.
     */
    public static int compareVersion(String ver1, String ver2) {
        int ret = 0;
        if (ver1.equals(ver2)) {
            ret = 0;
        } else {
            int i = 0;
            String[] vals1 = ver1.split("[._]");
            String[] vals2 = ver2.split("[._]");
            int cnt = Math.min(vals1.length, vals2.length);
            long diff = 0;
            for (i = 0; i < cnt; ++i) {
                diff = Long.parseLong(vals1[i]) - Long.parseLong(vals2[i]);
                if (diff != 0) {
                    break;
                }
            }
            // diff is zero here only if no shared part differed, so i equals cnt and the loops
            // check only the tail of the longer array.
            if (diff == 0) {
                for (int j = i; j < vals1.length; ++j) {
                    if (Long.parseLong(vals1[j]) > 0) {
                        return 1;
                    }
                }
                for (int k = i; k < vals2.length; ++k) {
                    if (Long.parseLong(vals2[k]) > 0) {
                        return -1;
                    }
                }
                return 0;
            } else {
                // The sign of the first differing part decides: "2.3" against "2.1" gives diff 2
                // and returns 1.
                ret = (diff > 0) ? 1 : -1;
            }
        }
        return ret;
    }
}
