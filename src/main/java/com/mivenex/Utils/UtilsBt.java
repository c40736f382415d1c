/*
 * Keeps Bluetooth connection settings in one static TreeNode, loaded lazily from the "bt.cfg"
 * string in DbUtil and written back as JSON. Most accessors call checkLoad first, which loads
 * until the sys_load_bt marker reads "1". save writes only while that marker is set, so a failed
 * parse never overwrites stored data. setString persists at once, while putString changes memory
 * only until flush.
 */
package com.mivenex.Utils;

import com.mivenex.ble.BluetoothControl;

import java.util.UUID;

public class UtilsBt {
    static public final String gsFile = "bt.cfg";
    static public TreeNode gsBt = new TreeNode();

    /**
     * Set to 1 after every load attempt, whether or not parsing succeeded.
     */
    static public int gsLoad = 0;

    static public boolean gsEnable = false;

    static public void checkLoad(){
        if(gsBt.get("sys_load_bt").equals("1")){
            return ;
        }
        load();
    }
    static public void save() {
        if(!gsBt.get("sys_load_bt").equals("1")){
            return ;
        }
        String val = gsBt.toJson();
        DbUtil.getInstance().setString(gsFile, val);
    }
    static public void load() {
        String val = DbUtil.getInstance().getString(gsFile);

        // Cleared before parsing so no stale keys remain. On a parse error the marker stays unset,
        // and the next accessor loads again.
        gsBt.clear();
        try {
            TreeJson.parse(gsBt, val);
            // btol of curdev is forced to "0" on every successful load, so the stored value is not
            // carried over.
            gsBt.node("devs").node("curdev").set("btol","0");
            gsBt.set("sys_load_bt","1");
        } catch (Exception e) {
        }

        gsLoad = 1;
    }

    static public void setString(String key, String value) {
        checkLoad();
        gsBt.set(key, value);

        save();
    }

    /**
     * Memory only; call flush to persist.
     */
    static public void putString(String key, String value) {
        checkLoad();
        gsBt.set(key, value);
    }

    static public void flush() {
        save();
    }

    static public String getString(String key) {
        checkLoad();
        return gsBt.get(key);
    }

    static public int getInt(String key) {
        checkLoad();
        return gsBt.getInt(key);
    }

    static public long getLong(String key) {
        checkLoad();
        return gsBt.getLong(key);
    }

    static public void setBTRand(String val) {
        setString("bt.rand", val);
    }

    static public String getBTRand() {
        return getString("bt.rand");
    }

    static public void setBTMac(String val) {
        setString("bt.mac", val);
    }

    static public String getBTMac() {
        checkLoad();
        return getString("bt.mac");
    }

    static public void setBTName(String val) {
        checkLoad();
        setString("bt.name", val);
    }

    static public String getBTName() {
        checkLoad();
        return getString("bt.name");
    }

    public static String getBlePaswd(){
        checkLoad();
        return getString("bt.paswd");
    }


    /**
     * Normalizes to a 28-character stored form. "000000" maps to a fixed string, a 40-character
     * value keeps its first 28 characters, and a 28-character value is kept as is. Anything else
     * goes through Password.encode and is cut to 28. Empty input is stored empty.
     */
    static public void setPaswd(String paswd) {
        checkLoad();

        if (!paswd.isEmpty()) {
            if (paswd.equals("000000")) {
                paswd = "3030303030303030303030303030";
            } else {
                if (paswd.length() == 40) {
                    paswd = paswd.substring(0, 28);
                } else if (paswd.length() != 28) {
                    paswd = Password.encode(paswd).substring(0, 28);
                }
            }
            setString("bt.paswd", paswd);
        } else {
            setString("bt.paswd", paswd);
        }
    }

    /**
     * Same normalization as setPaswd without storing; a 40-character input returns its first 28
     * characters.
     */
    static public String getPaswd(String paswd) {
        if (!paswd.isEmpty()) {
            if (paswd.equals("000000")) {
                paswd = "3030303030303030303030303030";
            } else if (paswd.length() != 28) {
                if (paswd.length() == 40) {
                    paswd = paswd.substring(0, 28);
                } else {
                    paswd = Password.encode(paswd).substring(0, 28);
                }
            }
        }
        return paswd;
    }

    /**
     * After the link closes, name, mac and password are blanked, each saved immediately.
     */
    static public void disconnect() {
        BluetoothControl.disconnect();

        setBTName("");
        setBTMac("");
        setPaswd("");
    }

    /**
     * Stores "{}" and empties memory, dropping the marker, so the next accessor reloads an empty
     * object.
     */
    static public void clear() {
        gsBt.clear();
        DbUtil.getInstance().setString(gsFile, "{}");
    }

    static public TreeNode curdev(){
        return UtilsField.curdev();
    }
    /**
     * Returns the "devs" subtree without calling checkLoad.
     */
    static public TreeNode devices(){
        return gsBt.node("devs");
    }

    /**
     * Created once from the last 8 characters of a random UUID, so
     * "123e4567-e89b-12d3-a456-426614174000" yields "14174000". The value is persisted, and later
     * calls return it.
     */
    public static String getBtID() {
        checkLoad();
        String key = "ble.uuid";
        String suuid = getString(key);
        if(suuid.isEmpty()) {
            suuid = UUID.randomUUID().toString();
            if(36==suuid.length()) {
                // 取末尾8位
                suuid =suuid.substring(suuid.length()-8);
                setString(key, suuid);
            }
        }

        return suuid;
    }
}
