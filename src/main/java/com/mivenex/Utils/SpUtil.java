/*
 * Stores app settings, the saved login session, server connection values and the Bluetooth key in
 * one private SharedPreferences file named after the package. A single instance is created
 * eagerly, and getInstance attaches the preferences from MyApplication when they are missing;
 * instance methods on an object whose preferences were never attached throw NullPointerException,
 * except getLogin, which catches it. Most writers use apply, so values are saved in the
 * background, while setLogin and setSelDev try commit first. Login fields live under the llogin.
 * prefix and server fields under srvauth., which getLogin, getServer and getServerInt prepend to
 * the key they are given.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtil {
    public static final String TXN_SYS_CFG = "sys.cfg.file";
    public static final String TXN_BTKEY = "sys.txn.btkey";
    public static final String TXN_SEQUENCE = "sys.txn.sequence";
    public static final String WND_HEIGHT = "wnd.screen.height";
    public static final String WND_WIDTH = "wnd.screen.width";
    final static String NAME = "com.hylh." + Distribute.getDistribute();

    private static SpUtil instance = new SpUtil();

    public static SpUtil getInstance() {
        // Attaches the preferences whenever sp is null, so callers going through here get an
        // instance that can read and write.
        if (instance == null) {
            instance = new SpUtil();
            instance.init(MyApplication.getInstance());
        } else if (instance.sp == null) {
            instance.init(MyApplication.getInstance());
        }
        return instance;
    }

    public boolean mInit = false;
    private SharedPreferences sp;

    public void init(Context context) {
        // Runs again whenever sp is null, even if mInit is already true.
        if (!mInit || sp == null) {
            mInit = true;
            sp = getSharePerference(context);
        }
    }

    public void clear() {
        // Editor.clear() is applied first at commit time whatever its call order, so the result is
        // an emptied file holding only TXN_SYS_CFG set to the empty string.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TXN_SYS_CFG, "");
        editor.clear();
        editor.apply();
    }

    public String getConfig() {
        String result = "";
        try {
            // A value stored under this key with another type throws ClassCastException, which is
            // printed and turned into the empty string.
            result = sp.getString(TXN_SYS_CFG, "");
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setConfig(String cfg) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TXN_SYS_CFG, cfg);
        editor.apply();
    }

    public static SharedPreferences getSharePerference(Context context) {
        // The file name is the package name, so every SpUtil instance and these static helpers
        // work on the same file.
        return context.getSharedPreferences(context.getPackageName(), context.MODE_PRIVATE);
    }

    /**
     * Static helpers for callers holding their own SharedPreferences; the write is applied in the
     * background.
     */
    public static void setStringSharedPerference(SharedPreferences sharedPerference, String key,
                                                 String value) {
        SharedPreferences.Editor editor = sharedPerference.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setBooleanSharedPerference(SharedPreferences sharedPerference, String key,
                                                 boolean value) {
        SharedPreferences.Editor editor = sharedPerference.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void setString(String key, String value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getString(String key) {
        // Missing keys read as the empty string; the getInt, getLong and getBool forms below
        // default to 0, 0 and false.
        return sp.getString(key, "");
    }

    public String getString(String key, String def) {
        return sp.getString(key, def);
    }

    public void setInt(String key, int value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public int getInt(String key) {
        return sp.getInt(key, 0);
    }

    public int getInt(String key, int def) {
        return sp.getInt(key, def);
    }

    public void setLong(String key, long value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public long getLong(String key) {
        return sp.getLong(key, 0);
    }

    public long getLong(String key, long def) {
        return sp.getLong(key, def);
    }

    public void setBool(String key, boolean value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public boolean getBool(String key) {
        return sp.getBoolean(key, false);
    }

    public boolean getBool(String key, boolean def) {
        return sp.getBoolean(key, def);
    }

    public String getBtKey() {
        String result = "";
        try {
            result = sp.getString(TXN_BTKEY, "");
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setBtKey(String cfg) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TXN_BTKEY, cfg);
        editor.apply();
    }

    public void setLogin(TreeNode node) {
        SharedPreferences.Editor editor = sp.edit();
        // Each value is stored as node.get returns it; session fields go under llogin. and server
        // fields under srvauth., read back through getLogin and getServer.
        editor.putString("llogin.ssk", node.get("ssk"));
        editor.putString("llogin.rid", node.get("rid"));
        editor.putString("llogin.uid", node.get("uid"));
        editor.putString("llogin.iid", node.get("iid"));
        editor.putString("llogin.lname", node.get("lname"));
        editor.putString("llogin.lphone", node.get("lphone"));
        editor.putString("llogin.roleid", node.get("roleid"));
        editor.putString("srvauth.enable", node.get("srvauth.enable"));
        editor.putString("srvauth.ip", node.get("srvauth.ip"));
        editor.putString("srvauth.domain", node.get("srvauth.domain"));
        editor.putString("srvauth.domain2", node.get("srvauth.domain2"));
        editor.putString("srvauth.domain3", node.get("srvauth.domain3"));
        editor.putString("srvauth.portst", node.get("srvauth.portst"));
        editor.putString("srvauth.portcmd", node.get("srvauth.portcmd"));
        editor.putString("srvauth.ctrltimeout", node.get("srvauth.ctrltimeout"));
        editor.putString("srvauth.mngtimeout", node.get("srvauth.mngtimeout"));
        // When commit returns true the values are on disk before the method returns.
        if(!editor.commit())editor.apply();
    }

    public void setSelDev(TreeNode dev) {
        SharedPreferences.Editor editor = sp.edit();
        // A null device clears the selection by storing empty tid and tname.
        if (dev == null) {
            editor.putString("llogin.tid", "");
            editor.putString("llogin.tname", "");
        } else {
            editor.putString("llogin.tid", dev.get("tid"));
            editor.putString("llogin.tname", UtilsField.getTName(dev));
        }
        if(!editor.commit())editor.apply();
    }

    public String getLogin(String key, String def) {
        String result = def;
        try {
            // Keys are given without the prefix, e.g. getLogin("uid", "") reads llogin.uid; a
            // NullPointerException, such as from preferences never attached, returns def.
            result = sp.getString("llogin." + key, def);
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
        }
        return result;
    }

    public String getServer(String key, String def) {
        String result = def;
        try {
            result = sp.getString("srvauth." + key, def);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return result;
    }
    public int getServerInt(String key, int def) {
        int result = def;
        try {
            // A missing key reads as "" and fails to parse, so def is returned; "30" gives 30,
            // while "abc" or any other exception also gives def.
            result = Integer.parseInt(sp.getString("srvauth." + key,""));
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }
        return result;
    }
}
