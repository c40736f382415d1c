/*
 * Measures screen and system-bar sizes in pixels for layout, chiefly the usable height returned by
 * getFullActivityHeight. That method combines the real display height from getScreenRealHeight,
 * the tall-screen test in isAllScreenDevice, the navigation-bar checks and the
 * navigation_bar_height resource. The real size and the tall-screen answer are cached in static
 * volatile fields on first use and never reset, so later rotations or display changes are not
 * measured again. Navigation-bar presence is judged from the config_showNavigationBar resource,
 * the qemu.hw.mainkeys system property read by reflection, and per-brand settings keys chosen by
 * getDeviceInfo.
 */
package com.mivenex.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.WindowManager;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;

import java.lang.reflect.Method;

public class ScreenUtil {

    private static final int PORTRAIT = 0;
    private static final int LANDSCAPE = 1;
    /**
     * Result of isAllScreenDevice, meaningful only once mHasCheckAllScreen is true.
     */
    private static volatile boolean mIsAllScreenDevice;
    /**
     * Set to true as soon as the check starts; after that isAllScreenDevice returns the stored
     * result without measuring again.
     */
    private static volatile boolean mHasCheckAllScreen;
    private static volatile boolean mHasCheckFullScreen;
    private static volatile boolean mIsFullScreenDevice;
    /**
     * Cache for the real display size; only index 0 is written, by getScreenRealHeight, and once
     * set it is returned for every later call whatever context is passed.
     */
    private static volatile Point[] mRealSizes = new Point[2];

    /**
     *获取主界面高度
     * 每台手机是否需要减去状态栏的高度呢？？？？？？？
     * @param activity
     * @return
     */
    public static int getFullActivityHeight(Activity activity) {
        int mActivityParserHeight = 0;
        int screenRealHeight = 0;
        int barHeight = 0;
        int realHeight = 0;
        // The bar height is counted only when the bar is both present and reported shown;
        // otherwise barHeight stays 0 and nothing extra is subtracted at the end.
        if(hasNavigationBarFun(activity) && isNavigationBarShow(activity)){
        barHeight = getNavigationBarHeight(activity);
        }
        // Tall screens take the real height, minus the top cutout inset only when showFullScreen
        // is false; since showFullScreen returns true, a tall screen keeps its full real height
        // here and only barHeight comes off below, e.g. 2340 - 126 = 2214.
        if(isAllScreenDevice()) {
            try {
            screenRealHeight = getScreenRealHeight(activity);
            if (Build.VERSION.SDK_INT >= 28) {
                // Reads the cutout through the static MainActivity._mainActivity window, not the
                // activity argument; if getRootWindowInsets returns null or anything else in this
                // block throws, the height becomes 0 and the method returns 0.
                DisplayCutout dc = MainActivity._mainActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                if (dc != null) {
                   if(!showFullScreen()) {
                       realHeight = dc.getSafeInsetTop();
                       screenRealHeight = screenRealHeight - realHeight;
                   }
                }
            } else {
                realHeight = getNavigationBarHeight(MainActivity._mainActivity);
                screenRealHeight = screenRealHeight - realHeight;
            }
            }catch (Exception e){
                screenRealHeight = 0;
            }
        }else{
            // Other screens subtract the navigation_bar_height resource from the real height and
            // zero barHeight so it is not removed twice, e.g. 1920 - 126 = 1794, whether or not
            // the bar is shown.
            screenRealHeight = getScreenRealHeight(activity);
            realHeight = getNavigationBarHeight(MainActivity._mainActivity);
            screenRealHeight = screenRealHeight - realHeight;
            barHeight = 0;
        }

        // A result that would be zero or negative is returned as 0.
        if(screenRealHeight > barHeight){
            mActivityParserHeight = screenRealHeight - barHeight;
        }
        return mActivityParserHeight;
    }
    /**
     * 获取屏幕真实高度
     *
     * @param context
     * @return
     */
    public static int getScreenRealHeight(Context context) {
        // Below API 17 getRealSize is not available, so the display-metrics height is used and
        // nothing is cached.
        if (Build.VERSION.SDK_INT < 17) {
            return getScreenHeight(context);
        }
        // Later calls return the cached height and ignore the context, so a value first measured
        // in one orientation is returned after rotation too.
        if (mRealSizes[0] != null) {
            return mRealSizes[0].y;
        } else {
            WindowManager windowManager;
            if (context != null) {
                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            } else {
                // A null context falls back to ConfigActivity._mainActivity for the window
                // service.
                windowManager = (WindowManager) ConfigActivity._mainActivity
                    .getSystemService(Context.WINDOW_SERVICE);
            }
            if (windowManager == null) {
                // Without a window manager the display-metrics height is returned uncached, so the
                // next call tries again; with a null context this gives 0.
                return getScreenHeight(context);
            }
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            mRealSizes[0] = point;
            return mRealSizes[0].y;
        }
    }

    /**
     * 获取屏幕高度
     *
     * @param context
     * @return
     */
    public static int getScreenHeight(Context context) {
        if (context != null) {
            return context.getResources().getDisplayMetrics().heightPixels;
        }
        // A null context yields 0, which getScreenRealHeight and getFullActivityHeight pass
        // through.
        return 0;
    }

    /**
     * 是否为刘海屏全面屏手机
     *
     * @return
     */
    public static boolean isAllScreenDevice() {
        // The first call fixes the answer for the life of the process.
        if (mHasCheckAllScreen) {
            return mIsAllScreenDevice;
        }
        mHasCheckAllScreen = true;
        mIsAllScreenDevice = false;
        // 低于 API 28 的，都不会是全面屏。。。
        if (Build.VERSION.SDK_INT <= 27) {
            return mIsAllScreenDevice;
        }
        // Uses ConfigActivity._mainActivity rather than a passed context, so that field must be
        // set before the first call on API 28 and above.
        WindowManager windowManager =
            (WindowManager) ConfigActivity._mainActivity.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            float width, height;
            // Orders the sides so height is always the longer one, making the test independent of
            // rotation.
            if (point.x < point.y) {
                width = point.x;
                height = point.y;
            } else {
                width = point.y;
                height = point.x;
            }
            // Example: 1080 x 2340 gives 2.17 and 1080 x 2160 gives 2.0, both at least 1.97, so
            // true; 1080 x 1920 gives 1.78 and stays false.
            if (height / width >= 1.97f) {
                mIsAllScreenDevice = true;
            }
        }
        return mIsAllScreenDevice;
    }

    /**
     * 是否显示全屏模式。如果方法返回 true，则使用全屏的模式。 这里可以自己写判断逻辑
     *
     * @return
     */
    public static boolean showFullScreen() {
        // Returns true in every case, so getFullActivityHeight never subtracts the cutout safe
        // inset.
        return true;
    }

    // 判断physical navigation bar是否存在
    static public boolean hasNavigationBarFun(Activity activity) {
        boolean ifHasMenuKey = false;
        boolean flag = false;
        int id =
            activity.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        // A missing config_showNavigationBar resource leaves ifHasMenuKey false.
        if (id > 0) {
            ifHasMenuKey = activity.getResources().getBoolean(id);
        }
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            // If this reflection fails for any reason, flag stays false even when the resource
            // says a bar exists, unlike hasNavBar, which keeps the resource answer.
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            // "1" 表示没有导航栏，"0" 表示有导航栏，其余情况按资源配置判断
            if (!"1".equals(navBarOverride)) {
                flag = "0".equals(navBarOverride) || ifHasMenuKey;
            }
        } catch (Exception e) {
        }

        return flag;
    }

    // 判断physical navigation bar是否显示
    static public boolean isNavigationBarShow(Activity activity) {
        boolean isNavShow = false;
        int isNavigationBarAtBottom = 0;
        // Below API 21 the value comes from Settings.System, otherwise from Settings.Global; a
        // missing key reads as 0.
        if (Build.VERSION.SDK_INT < 21) {
            isNavigationBarAtBottom =
                Settings.System.getInt(activity.getContentResolver(), "navigationbar_is_min", 0);
        } else {
            isNavigationBarAtBottom =
                Settings.Global.getInt(activity.getContentResolver(), "navigationbar_is_min", 0);
        }
        // Only 0, including a missing key, counts as shown; any other stored value counts as
        // hidden.
        if (isNavigationBarAtBottom == 0) {
            isNavShow = true;
        }
        return isNavShow;
    }   

    /****
     * 获取导航栏高度，如果有才有高度，如果导航栏被隐藏，就没有高度
     *
     * @param context
     * @return
     */
    public static int getNavigationBarHeightIfRoom(Context context) {
        // Gesture navigation wins: when it is reported on, the height is 0 even if a bar resource
        // exists.
        if (navigationGestureEnabled(context)) {
            return 0;
        }
        if (!hasNavBar(context)) {
            return 0;
        } else {
            // When a bar exists the context must be an Activity, or this cast throws
            // ClassCastException.
            return getCurrentNavigationBarHeight((Activity) context);// 返回导航栏高度
        }
    }

    /**
     * 判断是否存在NavigationBar
     *
     * @param context
     * @return
     */
    public static boolean navigationGestureEnabled(Context context) {
        // The settings key depends on Build.BRAND through getDeviceInfo; a missing key reads as 0,
        // meaning gestures off.
        String deviceInfo = getDeviceInfo();
        int val = 0;
        if (Build.VERSION.SDK_INT < 21) {
            val = Settings.System.getInt(context.getContentResolver(), deviceInfo, 0);
        } else {
            // VIVO、OPPO 从 Secure 中读取
            if (Build.BRAND.equalsIgnoreCase("VIVO")
                || Build.BRAND.equalsIgnoreCase("OPPO")) {
                val = Settings.Secure.getInt(context.getContentResolver(), deviceInfo, 0);
            } else {
                val = Settings.Global.getInt(context.getContentResolver(), deviceInfo, 0);
            }
            // When this reflection succeeds and reports no navigation bar, the method returns true
            // as if gestures were on. Otherwise the settings value read above is kept.
            Class<?> windowManagerGlobalClass = null;
            try {
                windowManagerGlobalClass = Class.forName("android.view.WindowManagerGlobal");
                Method windowManagerGlobalClasswindowManagerGlobalClassMethod =
                    windowManagerGlobalClass.getDeclaredMethod("getWindowManagerService");
                windowManagerGlobalClasswindowManagerGlobalClassMethod.setAccessible(true);
                Object object = windowManagerGlobalClasswindowManagerGlobalClassMethod.invoke(null);
                Class<?> windowsManagerObjectClass = object.getClass();
                Method windowManagerServiceMethod =
                    windowsManagerObjectClass.getDeclaredMethod("hasNavigationBar");
                windowManagerServiceMethod.setAccessible(true);
                // Some builds return int and others boolean from hasNavigationBar. Both are
                // handled the same way.
                try {
                    // Trace: if hasNavigationBar reports 0 or false, val becomes 1 and the method
                    // returns true; a nonzero or true result keeps val, so a settings value of 0
                    // then returns false.
                    val = ((Integer) windowManagerServiceMethod.invoke(object)) != 0 ? val : 1;
                } catch (ClassCastException e) {
                    val = ((boolean) windowManagerServiceMethod.invoke(object)) ? val : 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return val != 0;
    }

    /**
     * 获取导航栏开关对应的设置项名称
     *
     * @return
     */
    public static String getDeviceInfo() {
        String brand = android.os.Build.BRAND;
        // An empty brand, like any brand not listed below, gets navigationbar_is_min, the same key
        // isNavigationBarShow reads.
        if (TextUtils.isEmpty(brand)) {
            return "navigationbar_is_min";
        }
        if (brand.equalsIgnoreCase("HUAWEI")) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("XIAOMI")) {
            return "force_fsg_nav_bar";
        } else if (brand.equalsIgnoreCase("VIVO")) {
            return "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("OPPO")) {
            return "navigation_gesture_on";
        } else {
            return "navigationbar_is_min";
        }
    }

    /**
     * 返回当前导航栏高度，如果导航栏隐藏，则为0，建议统一使用这个获取距离底部的距离
     *
     * @return 导航栏高度
     */
    public static int getCurrentNavigationBarHeight(Activity activity) {
        // Presence is checked on the base context while the height comes from the activity's
        // resources; whether the bar is currently visible is not consulted.
        if (hasNavBar(activity.getBaseContext())) {
            return getNavigationBarHeight(activity);
        } else {
            return 0;
        }
    }

    /**
     * 判断当前设备是否存在导航栏
     *
     * @return
     */
    public static boolean hasNavBar(Context context) {
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        // A missing config_showNavigationBar resource starts the answer at false; the property
        // below can still turn it true.
        boolean hasNav = resourceId > 0 ? res.getBoolean(resourceId) : false;
        try {
            Class c = Class.forName("android.os.SystemProperties");
            // If the reflection throws, the catch leaves the resource answer in place.
            String sNavBarOverride = (String) c.getMethod("get", String.class).invoke(c, "qemu.hw.mainkeys");
            // 这个判断是，如果没有隐藏导航栏的设置，直接用上面resource判断的结果
            // 如果有隐藏导航栏的设置，则根据值什么时候什么情况下导航栏消失， 1 是肯定不显示，0是肯定显示
            if ("1".equals(sNavBarOverride)) {
                hasNav = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNav = true;
            }
        } catch (Exception e) {
        }
        return hasNav;
    }

    /**
     * 判断NavigationBar是否隐藏，例如华为实体虚拟
     *
     * @return
     */
    private static String getNavBarOverride() {
        String sNavBarOverride = null;
        // Below API 19, or if the reflection throws anything, the result is null; otherwise it is
        // the raw property string.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                Class c = Class.forName("android.os.SystemProperties");
                Method m = c.getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                sNavBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
            }
        }
        return sNavBarOverride;
    }

    /**
     * 获取导航栏的高度
     *
     * @param context
     * @return
     */
    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        // Returns the framework navigation_bar_height dimension in pixels whether or not a bar is
        // actually present or shown, or 0 when the resource is missing.
        int resourceId =
            context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /***
     * 获取状态栏的高度
     *
     * @param context
     * @return
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Reads through the application context's resources; 0 when status_bar_height is missing.
        int resourceId = context.getApplicationContext().getResources()
            .getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getApplicationContext().getResources()
                .getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
