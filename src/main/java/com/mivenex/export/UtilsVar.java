/*
 * Keeps app-wide settings in one static TreeNode that is persisted as JSON through DbUtil under
 * the key "var.cfg". Every getter and setter calls checkLoad first, which loads from storage
 * lazily and relies on the "sys_load_var" marker that load puts into the tree. setString changes
 * the tree and writes the whole tree back at once, while putString changes memory only. The screen
 * setters therefore rely on a later flush, clear or setString to persist. The named accessors map
 * fixed dotted keys such as "push.token" or "pay.ssn" onto these calls.
 */
package com.mivenex.export;

import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class UtilsVar {
    final public static String gsFile = "var.cfg";
    public static TreeNode gsVar = new TreeNode();
    public static int gsLoad = 0;

    /**
     * Loads again on every access until a load has succeeded, because the marker lives inside
     * gsVar; a failed parse leaves it unset, so the next access retries.
     */
    public static void checkLoad() {
        if (gsVar.get("sys_load_var").equals("1")) return;
        load();
    }

    /**
     * Writes nothing until a load has succeeded, so an early call cannot replace the stored JSON
     * with an empty tree; the saved JSON includes the marker itself. Write errors are dropped
     * silently.
     */
    public static void save() {
        if (gsVar.get("sys_load_var").equals("1")) {
            try {
                String sTokens = gsVar.toJson();
                DbUtil.getInstance().setString(gsFile, sTokens);
            } catch (Exception e) {
            }
        }
    }

    /**
     * clear() before parsing drops keys from an earlier load. The marker is set after parsing, so
     * it appears only when DbUtil and TreeJson both return without an exception. On failure gsVar
     * may be left empty and unmarked, and the next accessor retries.
     */
    public static void load() {
        try {
            String sTokens = DbUtil.getInstance().getString(gsFile);
            gsVar.clear();
            TreeJson.parse(gsVar, sTokens);
            gsLoad = 1;
            gsVar.set("sys_load_var", "1");
        } catch (Exception e) {
        }
    }

    public static String getBlePaswd() {
        return null;
    }

    /**
     * Persists immediately by rewriting the whole tree, so each call costs a full JSON
     * serialization and a store write.
     */
    public static void setString(String aName, String aValue) {
        checkLoad();
        gsVar.set(aName, aValue);
        save();
    }

    /**
     * Memory-only variant: the value is lost unless some later save runs.
     */
    public static void putString(String aName, String aValue) {
        checkLoad();
        gsVar.set(aName, aValue);
    }

    public static void flush() {
        save();
    }

    public static String getString(String aName) {
        checkLoad();
        return gsVar.get(aName);
    }

    public static int getInt(String aName) {
        checkLoad();
        return gsVar.getInt(aName);
    }

    public static long getLong(String aName) {
        checkLoad();
        return gsVar.getLong(aName);
    }

    //==PUSH==============================
    public static void setPushToken(String aToken) {
        setString("push.token", aToken);
    }

    public static String pushToken() {
        return getString("push.token");
    }

    public static void setPushChnl(String aChnl) {
        setString("push.chnl", aChnl);
    }

    public static String pushChnl() {
        return getString("push.chnl");
    }

    public static void setPushUpdate(String a) {
        setString("push.update", a);
    }

    public static int pushUpdate() {
        return getInt("push.update");
    }

    //==Device=============================
    public static void setDevReload(String a) {
        setString("device.reload", a);
    }

    /**
     * Reads through getInt, so a stored "1" gives true; clear writes an empty string here.
     */
    public static boolean devReload() {
        return getInt("device.reload") > 0;
    }

    public static void setExpireQry(String a) {
        setString("device.expire", a);
    }

    public static String expireQry() {
        return getString("device.expire");
    }

    //==Pay=============================
    public static void setPayJump(String s) {
        setString("pay.jump", s);
    }

    public static int payJump() {
        return getInt("pay.jump");
    }

    public static void setPaySsn(String a) {
        setString("pay.ssn", a);
    }

    public static String paySsn() {
        return getString("pay.ssn");
    }

    public static void setPayDate(String a) {
        setString("pay.chargedate", a);
    }

    public static String payDate() {
        return getString("pay.chargedate");
    }

    public static void setPayAlertDate(String a) {
        setString("pay.alertdate", a);
    }

    public static String payAlertDate() {
        return getString("pay.alertdate");
    }

    //==BT=============================
    public static void setBTRand(String a) {
        setString("bt.rand", a);
    }

    public static String getBTRand() {
        return getString("bt.rand");
    }

    /**
     * Each device key gets its own entry; for example, key "A" is stored as "bt.mac.A".
     */
    public static void setBTMac(String aKey, String aValue) {
        setString("bt.mac." + aKey, aValue);
    }

    public static String getBTMac(String aKey) {
        return getString("bt.mac." + aKey);
    }

    /**
     * Not kept in this tree; it comes from UtilsField.tid().
     */
    public static String getBTName() {
        return UtilsField.tid();
    }

    public static String updateCheck() {
        return getString("update.alert");
    }

    public static void setUpdateCheck(String a) {
        setString("update.alert", a);
    }


    public static int getWidth() {
        return getInt("screen.width");
    }

    public static int getHeight() {
        return getInt("screen.height");
    }

    public static int getTop() {
        return getInt("screen.top");
    }

    /**
     * Stored as a decimal string (1080 becomes "1080") and read back by getInt. It stays in memory
     * until the next save.
     */
    public static void setWidth(int a) {
        putString("screen.width", ""+a);
    }

    public static void setHeight(int a) {
        putString("screen.height", ""+a);
    }

    public static void setTop(int a) {
        putString("screen.top", ""+a);
    }

    /**
     * The screen, bt, pay and device entries are set in memory only. setDevReload and setExpireQry
     * each save on their own, and the final save writes the tree once more.
     */
    public static void clear() {
        putString("screen", "");
        putString("bt", "");
        putString("pay", "");
        putString("device", "");
        setDevReload("");
        setExpireQry("");
        save();
    }


    //==UtilsVar=============================
    public static String cfgVer() {
        // An empty value is reported as "0.0.0", which hasCfg treats the same as never configured.
        String s=getString("sys.app.cfgver");
        if (s.isEmpty()) s="0.0.0";
        return s;
    }

    /**
     * Example: "1.2.0" gives true, while an empty value or "0.0.0" gives false.
     */
    public static boolean hasCfg() {
        String s=getString("sys.app.cfgver");
        if (s.isEmpty()) return false;
        if (s.equals("0.0.0")) return false;
        return true;
    }

    public static void setCfgVer(String a) {
        setString("sys.app.cfgver", a);
    }


    public static void setResetPaswd(int a) {
        setString("resetpaswd", a+"");
    }

    public static int getResetPaswd() {
        return getInt("resetpaswd");
    }


    public static void setAppSave(String a) {
        setString("sys.save", a);
    }

    public static String appSave() {
        return getString("sys.save");
    }

    public static String cfgSkin() {
        return getString("sys.app.cfgskin");
    }

    public static void setCfgSkin(String a) {
        setString("sys.app.cfgskin", a);
    }

    public static String expSkin() {
        return getString("sys.app.expskin");
    }

    public static void setExpSkin(String a) {
        setString("sys.app.expskin", a);
    }

}
