/*
 * Static dispatcher that sends command codes over TCP, Bluetooth LE, SMS or HTTPS and ties each
 * send to a caller's slot. send applies its guards (BLE readiness, pending password reset, empty
 * code) and can space commands apart using getDelay. intsend then uses getCmd to pick the sender
 * for _mode, while the other send methods each target one transport directly. The getX methods
 * build a new sender on every call, so only the background TCP sender is reused. When no sender
 * exists, the slot is answered through UtilsMsg.response with EC0110.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

public class Command {
    public static final int CMD_UNKNOWN = 0;
    public static final int CMD_LOCK = 1;
    public static final int CMD_UNLOCK = 2;
    public static final int CMD_TRUNK = 3;
    public static final int CMD_PAINC = 4;
    public static final int CMD_START = 5;
    public static final int CMD_STOP = 6;
    public static final int CMD_CAMERA = 7;
    public static final int CMD_SIGN1 = 8;
    public static final int CMD_SIGN2 = 9;

    public static final int TIME_OUT = 10;

    public static final int MODE_UNKNOWN = 0;
    public static final int MODE_SILENT = 1;
    public static final int MODE_TOAST = 2;

    public static final int CTRL_TCP = 0;
    public static final int CTRL_BT = 1;
    public static final int CTRL_SMS = 2;
    public static final int CTRL_WWW = 3;

    static int _mode; /*当前控制模式*/

    static ICommand _cmd; /*当前控制*/
    static ICommand _tcp;
    static ICommand _tcpst;
    static ICommand _tcpbg;
    static ICommand _bt;
    static ICommand _sms;
    static ICommand _https;

    static CmdBuilder _build;
    /**
     * Code of the command most recently handed to a sender.
     */
    public static String _trcd = "";
    public static String _lstrcd = "";
    /**
     * Set from the clock in seconds when 303120 goes through send without a delay. _lstime holds
     * the millisecond time of each undelayed send.
     */
    public static long _sttime;
    public static long _lstime;
    public static boolean _showlogin;

    /**
     * Time of the previous delay check, shared by getDelay, checkDelay and every send path that
     * calls them.
     */
    static long mLastCmd = 0;
    public static final int CTRL_DELAY = 1200;
    public static final int CTRL_DELAY_FIND = 5000;

    /**
     * Returns how long to wait so that commands are at least CTRL_DELAY apart, and records now as
     * the last command time even when it returns a wait. Example: a call 400 after the previous
     * one gives 1200 - 400 = 800; a call 1500 after gives 0. trcd is not read.
     */
    public static long getDelay(String trcd) {
        long cur = Utils.currentTimeSecond();
        long t = cur - mLastCmd;
        long delay;

        if(t < CTRL_DELAY) {
            delay = CTRL_DELAY - t;
        } else {
            delay = 0;
        }

        mLastCmd = cur;
        return delay;
    }

    public static boolean checkDelay() {
        long cur = Utils.currentTimeSecond();
        long t = cur - mLastCmd;
        boolean ok = true;

        if(t < 1200) {
            SystemClock.sleep(5000 - t);
            ok = true;
        }

        mLastCmd = cur;
        return ok;
    }

    /**
     * getCmd rebuilds the sender for the current mode, so _cmd is a fresh instance for every send.
     */
    public static void intsend(String trcd, final TreeNode txn, final TreeNode keys, final int mode, final int slot) {
        getCmd();
        _trcd = trcd;
        ControllerHelper.addLoadingText("lang.tips.command");
        _cmd.send(trcd, txn, keys, mode, slot);
    }

    /* 发送命令
     * trcd: 命令码
     * txn: 待发送内容
     * keys: 待发送加密字段
     * mode: 回复模式
     * slot: 命令插槽*/
    public static void send(final String trcd, final TreeNode txn, final TreeNode keys, final int mode, final int slot) {
        if(!checkLogin(slot)) return;

        // In BLE mode without a valid BLE sender, nothing is sent: a connected device gets EC0173
        // and a disconnected one starts an offline scan.
        if(UtilsField.bleMode() && !BLESend.isValid()) {
            UtilsDialog.hideWaiting();
            if(BluetoothControl.isConnected()) {
                UtilsMsg.response(slot, 1, "EC0173");
            } else {
                SendAction.bleOflScan();
            }

            return;
        }

        // A pending password reset answers the slot with EC0130 instead of sending.
        if(UtilsVar.getResetPaswd() > 0) {
            UtilsMsg.response(slot, 1, "EC0130");
            return;
        }

        if (trcd == null || trcd.isEmpty()) {
            UtilsDialog.hideWaiting();
            return ;
        }

        // Codes that start with 303 and are at least six characters long cancel media playback
        // first.
        if(trcd.length() >= 6 && trcd.substring(0, 3).equals("303")) {
            MediaUtil.onCalcel();
        }

        // With application.system.cmddelay above zero, the send is posted on the main looper after
        // getDelay's wait. The 303 status check and the _sttime and _lstime bookkeeping below run
        // only on the undelayed path.
        if(UtilsApp.gsAppCfg().getInt("application.system.cmddelay") > 0) {
            long delay = getDelay(trcd);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    intsend(trcd, txn, keys, mode, slot);
                }
            }, delay);
        } else {
            if(trcd.length() >= 6 && trcd.substring(0, 3).equals("303")) {
                _trcd = trcd;
                ConnTcpStatus.checkThread();
                if(trcd.equals("303120"))
                    _sttime = System.currentTimeMillis()/1000;
            }

            _lstime = System.currentTimeMillis();
            intsend(trcd, txn, keys, mode, slot);
        }
    }

    /*使用http发送命令*/
    public static void sendHttp(final String trcd, final TreeNode txn, final TreeNode keys, final int mode, final int slot) {
        if(trcd.length() >= 6 && trcd.substring(0, 3).equals("303")) {
            MediaUtil.onCalcel();
        }

        getHttps();
        _trcd = trcd;
        ControllerHelper.addLoadingText("lang.tips.command");

        if(_https == null) {
            UtilsMsg.response(slot, mode, "EC0110");
        } else {
            _https.send(trcd, txn, keys, mode, slot);
        }
    }

    public static void sendBt(final String trcd, final TreeNode txn, final TreeNode keys, final int mode, final int slot) {
        if(!checkLogin(slot)) return;

        // Bluetooth needs BLE mode or a bound terminal id. Otherwise the bind device flow starts
        // and nothing is sent.
        if(UtilsField.bleMode() || !UtilsField.tid().isEmpty()) {
            if(trcd.length() >= 6 && trcd.substring(0, 3).equals("303")) {
                MediaUtil.onCalcel();
            }

            getBt();
            if(_bt == null) {
                UtilsMsg.response(slot, mode, "EC0110");
            } else {
                _bt.send(trcd, txn, keys, mode, slot);
            }
        } else {
            UtilsDialog.hideWaiting();
            SendAction.bindDevice();
        }
    }

    public static void sendTcp(final String trcd, final TreeNode txn, final TreeNode keys, final int mode, final int slot) {
        // An empty code releases the slot and sends nothing.
        if(trcd.isEmpty()) {
            CmdHelper.delSlot(slot);
            return;
        }

        // The wait is capped at CTRL_DELAY - 150 = 1050. Example: a call 100 after the previous
        // one gives 1100, which is cut to 1050. Both branches then send the same way.
        long delay =  getDelay(trcd);
        if(delay > CTRL_DELAY - 150) delay = CTRL_DELAY - 150;
        if(delay > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    _trcd = trcd;
                    getTcp();
                    ControllerHelper.addLoadingText("lang.sys.tips.command");
                    if (_tcp == null) {
                        UtilsMsg.response(slot, mode, "EC0110");
                    } else {
                        ConnTcpStatus.checkConn();
                        _tcp.send(trcd, txn, keys, mode, slot);
                    }
                }
            }, delay);
        } else {
            _trcd = trcd;
            getTcp();
            ControllerHelper.addLoadingText("lang.sys.tips.command");
            if (_tcp == null) {
                UtilsMsg.response(slot, mode, "EC0110");
            } else {
                ConnTcpStatus.checkConn();
                _tcp.send(trcd, txn, keys, mode, slot);
            }
        }
    }

    public static void sendTcpBg(final String trcd, final TreeNode txn, final TreeNode keys, final int mode, final int slot) {
        // Unlike the other senders, the background TCP sender is created once and reused.
        if(_tcpbg == null) {
            _tcpbg = new SendTcpBg();
        }
        if(_tcpbg == null) {
            UtilsMsg.response(slot, mode, "EC0110");
        } else {
            _tcpbg.send(trcd, txn, keys, mode, slot);
        }
    }

    public static void sendTcpStatus(final String trcd, final TreeNode txn, final TreeNode keys, final int mode, final int slot) {
        getTcpStatus();
        _tcpst.send(trcd, txn, keys, mode, slot);
    }

    public static void sendAlarm(final String trcd, final TreeNode txn, final TreeNode keys, final int mode, final int slot) {
        getTcp();
        if(_tcp == null) {
            UtilsMsg.response(slot, mode, "EC0110");
        } else {
            _tcp.send(trcd, txn, keys, mode, slot);
        }
    }

    /**
     * Points _cmd at the cached sender for the mode: BT and SMS map directly, and any other value
     * uses TCP. Since getCmd rebuilds the sender on each send, _mode is what decides the
     * transport.
     */
    public static void setCtrlMode(int ctrl) {
        if(ctrl == CTRL_BT) {
            _cmd = _bt;
        } else if(ctrl == CTRL_SMS) {
            _cmd = _sms;
        } else {
            _cmd = _tcp;
        }

        _mode = ctrl;
    }

    public static int getMode() {
        return _mode;
    }

    /**
     * Creates a new sender for _mode and stores it both in its own field and in _cmd.
     */
    public static ICommand getCmd() {
        if(_mode == CTRL_BT) {
            getBt();
            _cmd = _bt;
        } else  if(_mode == CTRL_SMS) {
            getSms();
            _cmd = _sms;
        } else {
            getTcp();
            _cmd = _tcp;
        }

        return _cmd;
    }

    public static ICommand getTcp() {
        _tcp = new SendTcp();
        return _tcp;
    }

    public static ICommand getTcpStatus() {
        _tcpst = new SendTcpStatus();
        return _tcpst;
    }

    public static ICommand getBt() {
        _bt = new SendBLE();
        return _bt;
    }

    public static ICommand getSms() {
        _sms = new SendSms();
        return _sms;
    }

    public static ICommand getHttps() {
        _https = new SendHttps();
        return _https;
    }


    /**
     * Returns true for every slot, so this check in send and sendBt never stops a send.
     */
    public static boolean checkLogin(int slot) {
        return true;
    }
}
