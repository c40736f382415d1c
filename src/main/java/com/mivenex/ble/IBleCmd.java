/*
 * Defines the base for a Bluetooth command channel. Subclasses supply the transport, validity
 * checks and firmware-update operations. The shared methods build wake, lock and unlock requests
 * and hand them to the subclass's sendCmd(CmdRequest). Lock and unlock sends are throttled by
 * counters and timestamps held as static fields of BLESend, so every instance sees the same state.
 * An unlock makes _unlocked exceed _locked, and a lock copies _unlocked into _locked, so the order
 * of the pair tells which of the two was sent last. Received data is carried in BtMsg and
 * delivered through OnBleMsg.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

abstract public class IBleCmd {

    protected String pkecmd = "";

    public static final char TST_AUTO_LEFT = ' '; /* 唤醒源:0x20 */
    /**
     * Equals 0x20, so the test in sendBleUnlock passes only when bit 0x20 of the status byte is
     * set.
     */
    public static final char TST_VCL_LOK = ' '; /* vcu锁标志 */
    public static final char TST_VCL_ENG = 16; /* eng状态 */

    public static final int TST_STATUS1 = 1;
    public static final int TST_STATUS2 = 2;

    public abstract void clear();

    public abstract String getValid();

    public abstract boolean getResponse(BtMsg msg);

    public void setScreen(boolean in) {

    }


    public abstract boolean isValid();

    public abstract void checkThread();

    public abstract void setConnect(boolean isOn);

    public abstract void sendCmd(CmdRequest request);

    public abstract void sendValid();

    public abstract String getCmd(String trcd, TreeNode send);

    public abstract boolean onRecvice(String buffer);

    public abstract int bleShake();

    public abstract int bleLock();

    public abstract int bleUnLock();

    /**
     * Sends a wake request only when shaking is enabled, the channel is valid and a current device
     * exists; the chosen code is stored on the device as last_wcmd before sending, and a shake
     * sound plays afterwards.
     */
    public void sendShake() {
        if (!UtilsField.btShake())
            return;
        TreeNode dev = UtilsField.curdev();
        if (!isValid() || dev == null)
            return;
        // A result above zero means the subclass handled the shake itself, so no request is built.
        if (bleShake() > 0)
            return;

        CmdRequest request = new CmdRequest();
        request._keys = new TreeNode();
        request._ip = Server.getIp();
        request._domain = Server.getDomain();
        request._domain2 = Server.getDomain2();
        request._domain3 = Server.getDomain3();
        request._port = Server.getPortCmd();
        int iWaitMs = Server.getTimeout();
        request._timeout = iWaitMs;
        // Expiry is the send time plus the server timeout, e.g. a 5000 ms timeout set at time T
        // expires at T+5000.
        request._expire = System.currentTimeMillis() + iWaitMs;
        request._tmsend = System.currentTimeMillis();
        request._slot = -1;
        request._mode = 1;
        // 已锁状态与未锁状态使用不同的唤醒命令
        if (dev.get("lloc.lockst").equals("1"))
            request._trcd = "303115";
        else
            request._trcd = "303110";
        dev.set("last_wcmd", request._trcd);
        sendCmd(request);
        MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
    }


    /**
     * Records a lock without sending any command. It requires _unlocked above _locked and more
     * than 4000 ms since the last unlock, then copies _unlocked into _locked, so later calls
     * return -1 until the next unlock.
     */
    public int sendBleLockSet() {
        if (!UtilsField.isBlePke())
            return -1;
        long iTime = 0;
        if (BLESend._unlocked <= BLESend._locked)
            return -1;
        // If no unlock time was ever recorded, iTime stays 0 and the 4000 ms check returns -1; the
        // same holds in sendBleLock.
        if (BLESend._timeunlock > 0)
            iTime = System.currentTimeMillis() - BLESend._timeunlock;
        if (iTime <= 4000) {
            return -1;
        }
        BLESend._locked = BLESend._unlocked;
        BLESend._timelock = System.currentTimeMillis();
        return 0;
    }

    public int sendBleLock() {
        if (!UtilsField.isBlePke())
            return -1;
        if (!isValid())
            return -1;

        long iTime = 0;
        // With _unlocked at or below _locked, this lets through only the case where both counters
        // are equal and _tmlock is 0, which is a repeated lock send.
        if ((BLESend._unlocked != BLESend._locked || BLESend._tmlock != 0)
                && BLESend._unlocked <= BLESend._locked)
            return -1;
        // A repeated lock is limited to one per 900 ms after _timelock; when _unlocked is ahead, a
        // lock is due and this check does not apply.
        if (BLESend._unlocked <= BLESend._locked
                && (BLESend._tmlock != 0 || (System.currentTimeMillis() - BLESend._timelock) < 900))
            return -1;
        if (BLESend._timeunlock > 0)
            iTime = System.currentTimeMillis() - BLESend._timeunlock;
        if (iTime <= 4000)
            return -1;

        // 发小锁
        CmdRequest request = new CmdRequest();
        request._keys = new TreeNode();
        // The address fields are left empty here, unlike in the wake request, which fills them
        // from Server.
        request._ip = "";
        request._domain = "";
        request._domain2 = "";
        request._domain3 = "";
        request._port = Server.getPortCmd();
        int iWaitMs = Server.getTimeout();
        request._timeout = iWaitMs;
        request._expire = System.currentTimeMillis() + iWaitMs;
        request._slot = -1;
        request._mode = 1;
        request._trcd = "303112";
        sendCmd(request);

        // Copying the counter marks the lock as sent, e.g. locked 3 and unlocked 4 become 4 and 4.
        BLESend._locked = BLESend._unlocked;
        BLESend._tmlock = 0;
        BLESend._timelock = System.currentTimeMillis();

        return 0;
    }

    public int sendBleUnlock() {
        if (!UtilsField.isBlePke())
            return -1;
        if (!isValid())
            return -1;

        // The counters differ only after an unlock that no lock has followed; another unlock is
        // then allowed only with _tmunlock clear and at least 900 ms after the previous one.
        if (BLESend._unlocked != BLESend._locked) {
            if (BLESend._tmunlock != 0)
                return -1;
            if (System.currentTimeMillis() - BLESend._timeunlock < 900)
                return -1;
        }

        // Once any unlock has happened, lloc.vst must be 16 hex characters with bit 0x20 of its
        // third byte set, or nothing is sent.
        if (BLESend._unlocked > 0) {
            TreeNode dev = UtilsField.curdev();
            if (dev == null)
                return -1;
            String ret = dev.get("lloc.vst");
            if ((ret.length() != 16) || (Hex.hex2byte(ret)[2] & 0x20) != TST_VCL_LOK)
                return -1;
        }

        // 发小锁
        CmdRequest request = new CmdRequest();
        request._keys = new TreeNode();
        request._ip = "";
        request._domain = "";
        request._domain2 = "";
        request._domain3 = "";
        request._port = Server.getPortCmd();
        int iWaitMs = Server.getTimeout();
        request._timeout = iWaitMs;
        request._expire = System.currentTimeMillis() + iWaitMs;
        request._slot = -1;
        request._mode = 1;
        request._trcd = "303117";
        sendCmd(request);

        // Setting _unlocked one above _locked marks an unlock as the last send, e.g. locked 4
        // gives unlocked 5, which sendBleLock later copies back.
        BLESend._unlocked = BLESend._locked + 1;
        BLESend._tmunlock = 0;
        BLESend._timeunlock = System.currentTimeMillis();

        return 0;
    }

    public abstract void initFrimUpdate(OnBleMsg listener, int interval);

    public abstract void sendFirm(String s);

    public abstract void sendFirmCheck(String xml);

    public abstract void sendFirmInfo(String s);

    public abstract void sendFirmUpdate(String s);

    /**
     * The default sends nothing and reports success; subclasses may override it.
     */
    public boolean sendCmd(String trcd, boolean encode, int cipher, long timeout,
                           long timeout2) {
        return true;

    }

    /**
     * This is a non-static inner class, so each instance needs an enclosing IBleCmd.
     */
    public class BtMsg {
        public String id; // 通道
        public String trcd;
        public String type; // 00手机 01 小锁
        public String mode; // 00发送 01接收
        public String msg; // 综合信息 hex
        public String value; // 需要分析的信息
        public String txncode; // 交易代码
        public String trsq; // 命令序列号
        public String pack; // 分包序号与总包数
        public int flen; // 待发送长度
    }

    public interface OnBleMsg {
        void onBleMsg(BtMsg msg);
    }
}
