/*
 * Drives a BLE device over a fixed-frame hex protocol. getCmd and getCmds build 20-byte frames,
 * optionally AES-encrypted, and BluetoothControl.sendCfg sends them; onRecvice, getResponse and
 * parseMsg cut incoming hex into frames, decrypt them and fill a BtMsg, which onMessage dispatches
 * by type. The static btmode tracks the handshake: setConnect starts it, sendValid sends the type
 * 33 credential from getkey, and a good 33 reply stores the session key btrand and switches to
 * MODE_VALID. One-frame requests wait in _req under _cmdlock, multi-frame E0 exchanges wait in
 * _swapreq with fragments in _cmdrsp, and runThread re-validates and expires both on each tick.
 */
package com.mivenex.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.IAction;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

public class BleOFBT1 extends IBleCmd {

    /**
     * Set by getkey to the client Bluetooth MAC from UtilsUUID.
     */
    String _uuid;
    /**
     * Credential sent as the type 33 payload, prefixed by the configured mode ("01", "02" or
     * "03"). It is null until getkey first runs, and empty when no credential is available, which
     * makes sendValid prompt the user instead.
     */
    String _paswd;
    /**
     * New encoded password for a pending 303330 request; written to UtilsBt and the device record
     * only when the type 30 reply arrives.
     */
    String _setpaswd;
    char _spaswd;

    int _init;
    /**
     * _stime is the send time of the current _req and _thtime its hard deadline (send time + 5000
     * ms), checked in runThread.
     */
    long _contime;
    long _stime;
    long _thtime;
    /**
     * Only clear() touches this timer: it cancels it and sets it to null.
     */
    private Timer _timer;
    /**
     * Guards _req between sendCmd, which assigns it, and the onMessage branches that complete it.
     */
    private Lock _cmdlock = new ReentrantLock();
    /**
     * Taken only in onMessage's default branch, nested inside _cmdlock.
     */
    private Lock _seqlock = new ReentrantLock();
    /**
     * The single outstanding one-frame request. It is cleared when its reply arrives, when
     * runThread times it out, or when building its frame fails.
     */
    CmdRequest _req;
    /**
     * The outstanding multi-frame E0 exchange. It carries its own deadline in _expire and is
     * answered through _h or _hb.
     */
    CmdRequest _swapreq;
    List<String> _cmds;
    /**
     * TreeMap keyed by the two-hex-digit fragment index. Since the keys have a fixed width, string
     * order equals numeric order, so iterating the map joins fragments as 01, 02, 03.
     */
    Map<String, String> _cmdrsp;
    /**
     * Sequence byte for E0 frames; only the constructor assigns it.
     */
    long _packseq;
    /**
     * Tick counter of runThread. Every 4th tick re-sends validation while not valid; every 2nd
     * tick reads RSSI.
     */
    private int _validseq;
    /**
     * When true, outgoing frames are AES-encrypted (mode byte 11 or 12) and incoming 11/12 frames
     * are decrypted in parseMsg.
     */
    public static boolean btencode = true;
    /**
     * Static, so the handshake state is shared by every instance. It is compared with <
     * MODE_VALID, so the order of the constants below matters.
     */
    static int btmode;
    final static int MODE_UNKNOWN = 0;
    final static int MODE_GET_RAND = 1;
    final static int MODE_SET_RAND = 2;
    final static int MODE_VALID = 3;
    /**
     * Session key taken from a successful type 33 reply (sequence byte + payload, 32 hex chars).
     * runThread treats any other length as not yet validated.
     */
    static String btrand = "";
    /**
     * Name sent with 303335, kept until the type 37 reply confirms it and it is saved.
     */
    static String _bt_mod_name = "";

    public BleOFBT1() {
        _cmds=new ArrayList<String>();
        _cmdrsp=new TreeMap<String, String>();
        // Swap frames start at sequence 1; the validation tick counter starts at 0.
        _packseq=1;
        _validseq=0;
    }

    /**
     * Runs one tick of runThread first, so expired requests are reported before a new one takes
     * their place. Only when validated and connected is anything sent; otherwise the caller's _hb
     * gets EC0175.
     */
    @Override
    public void sendCmd(CmdRequest cmd) {
        checkThread();
        if (btmode==MODE_VALID && BluetoothControl.isConnected()) {
            // These two codes use the fragmented E0 exchange in getCmdSwap instead of a single
            // getCmd frame.
            if (cmd._trcd.equals("303420") || cmd._trcd.equals("303402")) {
                String str = "";
                // Drops fragments of any earlier exchange so the new reply is joined from fresh
                // pieces only.
                _cmds.clear();
                _cmdrsp.clear();
                _cmds = getCmdSwap(cmd._trcd,cmd._keys);
                _swapreq = cmd;
                // The deadline grows by 2500 ms per frame. For example, three frames give now +
                // 7500 ms, after which runThread reports a timeout.
                _swapreq._expire=System.currentTimeMillis();
                for (int i = 0; i < _cmds.size(); i++) {
                    _swapreq._expire+=2500;
                    str += _cmds.get(i);
                }
                // All frames are concatenated and passed in one sendCfg call.
                BluetoothControl.sendCfg(str);
            } else {

                // The lock is held while getCmd runs because getCmd stamps _req._seq with the
                // frame's sequence byte, and replies are later matched on it.
                _cmdlock.lock();
                _req = cmd;
                // An empty _seq is what lets getCmd write the new sequence number into this
                // request.
                _req._seq = "";
                String str;
                // If building the frame throws, _req is cleared and the lock released before
                // rethrowing, so later sends and replies are not blocked.
                try {
                    str = getCmd(cmd._trcd, cmd._keys);
                } catch (RuntimeException e) {
                    _req = null;
                    _cmdlock.unlock();
                    throw e;
                }
                _stime = System.currentTimeMillis();
                _thtime = _stime + 5000;
                // An empty frame means no frame was built: the code is unknown, encryption failed,
                // or the 303330 old-password check failed. For 303330 the failure was already
                // reported through ctrlAction, so EC0179 is sent only for other codes.
                if (str.isEmpty()) {
                    TreeNode info;
                    if (!cmd._trcd.equals("303330")) {
                        info = new TreeNode();
                        UtilsField.setRetCode(info, "EC0179");
                        CmdHelper.sendMessage(cmd._slot, 0, info);
                    }
                    _req = null;
                    _cmdlock.unlock();
                    return;
                }
                BluetoothControl.sendCfg(str);
                _cmdlock.unlock();
            }
        } else {
            // Not validated or not connected: the caller is told EC0175 through its _hb handler if
            // it has one.
            if (cmd._hb != null) {
                TreeNode info = new TreeNode();
                info.clear();
                UtilsField.setRetCode(info, "EC0175");

                Message m = new Message();
                m.what = 0;
                m.obj = info.toJson();
                cmd._hb.sendMessage(m);
            }
            _req = null;
        }
    }

    /**
     * 详细的命令交换列表
     */
    public List<String> getCmdSwap(String trc, TreeNode keys) {
        // For 303420, builds an EF body carrying a length byte (payload bytes + 1), an operation
        // byte (57 write, 52 read) and the address plus value or address alone, then splits it
        // into E0 frames.
        List<String> cmd = new ArrayList<String>();

        if (trc.equals("303420")) {
            String str = "";
            String re = keys.get("addr") + keys.get("value");
            if (keys.get("operator").equals("1")) {                            //52-读 57-写
                str = String.format("EF%02X57", re.length() / 2 + 1) + re;
            } else {
                str = String.format("EF%02X52", keys.get("addr").length() / 2 + 1) + keys.get("addr");
            }
            // Number of 12-byte (24 hex char) chunks, rounded up. For example, a 30-char body
            // gives 24/24 = 1 plus a remainder, so 2 frames.
            int all = str.length() / 24 + (str.length() % 24 > 0 ? 1 : 0);
            // i is the 1-based chunk index written into each frame header next to the total.
            for (int i = 1; !str.isEmpty(); ) {
                String cur;
                if (str.length() > 24) {
                    cur = str.substring(0, 24);
                    str = str.substring(24);
                } else {
                    cur = str;
                    str = "";
                }
                // Every chunk is framed unencrypted with type E0 and the same _packseq.
                cmd.add(getCmds("E0", (_packseq), all, i++, cur, false));
            }
        }

        //firmware
        else if (trc.equals("303402")) {
            String str = "";

            // Firmware query is a single chunk "EF013F", sent as frame 1 of 1.
            str = String.format("EF%02X3F", 1);
            cmd.add(getCmds("E0", (_packseq), 1, 1, str, false));
        }
        return cmd;
    }

    /**
     * bt ota  交互
     *
     * @param type    命令类型
     * @param packSeq 封包序号
     * @param total   总封包数
     * @param index   当前序号
     * @param str 改完命令
     * @param bAesEnc 是否AES加密命令
     */
    private String getCmds(String type, long packSeq, int total, int index, String str, boolean bAesEnc) {
        UtilsField.btkey(null);
        // Three header bytes: total frames, this index, payload byte count. For example, total 2,
        // index 1 and a 24-char chunk give "02010C".
        String re = String.format("%02X%02X%02X", total, index, str.length() / 2);//封包+序号+长度
        re += str;
        // Padding then cutting to 30 hex chars makes the body exactly 15 bytes, so the 3-byte
        // header plus up to 12 payload bytes always fits.
        re += "0000000000000000000000000000";

        re = re.substring(0, 30);
        // Only the first frame built stamps the exchange with its sequence, since later calls see
        // a non-empty _seq.
        if (_swapreq != null && (null == _swapreq._seq || _swapreq._seq.isEmpty())) {
            _swapreq._seq = String.format("%02X", packSeq);
        }

        String pack;
        if (bAesEnc) {
            pack = String.format("FF12%s%02X%s", type, packSeq, re);

        } else {
            pack = String.format("FF00%s%02X%s", type, packSeq, re);
        }
        LogManager.i("EXTRA_DATA BLE Send", pack);
        // The checksum is the sum of the plaintext frame's bytes mod 256 and is appended last,
        // even when the body is encrypted. For example, a byte sum of 0x2A3 gives "A3".
        char[] buf = Hex.hex2char(pack);
        int sum = 0;
        for (char c2 : buf) {
            sum += c2;
        }
        int sub = sum % 256;

        // The encrypted block is sequence + 15-byte body (16 bytes), with btrand handed to
        // SpUtil.setBtKey before AESEbcHelper.encrypt runs.
        if (bAesEnc) {
            //aes加密
            String akey = String.format("%02X%s", packSeq, re);
            String key = btrand;
            SpUtil.getInstance().setBtKey(key);
            String enc = AESEbcHelper.encrypt(akey);
            // An encryption failure yields an empty frame instead of a partial one.
            if (enc == null) return "";
            if (btmode < MODE_VALID)
                pack = String.format("FF11%s%s", type, enc);
            else pack = String.format("FF12%s%s", type, enc);
        } else {
            pack = String.format("FF00%s%02X%s", type, packSeq, re);
        }
        pack += String.format("%02X", sub);
        return pack;
    }

    int getkey() {
        String key = UtilsField.btkey();
        TreeNode dev = UtilsField.curdev();

        // Rebuilds _paswd from scratch on every call according to the configured mode; with no
        // matching case it stays empty.
        _uuid = UtilsUUID.getClientBtMac();
        _paswd = "";
        // Mode 01 uses the device's stored password, mode 02 the first 14 bytes of the Bluetooth
        // key, and mode 03 14 chars of the BLE password plus the client MAC.
        String pass = UtilsApp.gsAppCfg().get("application.btble.OF.mode");

        if (pass.equals("01") && !UtilsBt.getBlePaswd().isEmpty()) {
            if (dev != null) {
                _paswd = "01" + dev.get("paswd");
                // A device with no stored password would give just "01"; that is reset to empty so
                // sendValid prompts instead of sending a bare mode byte.
                if (_paswd.equals("01")) _paswd = "";
            }
        } else if (pass.equals("02") && !key.isEmpty()) {
            // 密钥前14字节

            _paswd = "02" + key.substring(0, 14 * 2);
        } else if (pass.equals("03") && !UtilsBt.getBlePaswd().isEmpty()) {
            // 密码+客户端Mac
            _paswd = "03" + UtilsBt.getBlePaswd().substring(0, 14) + UtilsUUID.getClientBtMac();
        }
        return 0;
    }

    /**
     * Acts only during the handshake (GET_RAND or SET_RAND). It sends type 33 with the credential,
     * or, with none, opens the password dialog once, guarded by _clrlock, when a BT MAC is known
     * and login() is positive.
     */
    @Override
    synchronized public void sendValid() {
        if (btmode < MODE_VALID && btmode != MODE_UNKNOWN) {
            if (_paswd == null) getkey();
            if (_paswd != null && !_paswd.isEmpty()) {
                BluetoothControl.sendCfg(getCmd("33",_paswd,btencode));
            } else {
                if (_clrlock == 0 && !UtilsBt.getBTMac().isEmpty() && UtilsField.login() > 0) {
                    _clrlock = 1;
                    sendGetPaswd();
                }
            }
        }
        // Calling checkThread from here does not recurse without end. runThread calls sendValid
        // only when _validseq % 4 == 0, and its nested tick increments the counter first; for
        // example, 4 becomes 5, so the nested call skips validation.
        checkThread();
    }

    /**
     * 1 while the password dialog is open, 0 otherwise; it stops repeated ticks from stacking
     * dialogs.
     */
    int _clrlock = 0;

    public void sendGetPaswd() {
        // Dialogs must be built on the UI thread of the top activity, while sendValid can run from
        // ticks on other threads.
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText inputServer = new EditText(ConfigActivity.topActivity());
                // Masked text input for the connection password.
                inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());
                builder.setTitle(Lang.get("lang.ble.info.connpaswd") + Lang.get("lang.ble.info.paswd_hint"))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(inputServer)
                        .setNegativeButton(Lang.get("lang.common.keys.cancel"),
                                new DialogInterface.OnClickListener() {
                                    // Cancel drops the connection and clears the credential, so a
                                    // new connect starts the handshake over.
                                    public void onClick(DialogInterface dialog, int which) {
                                        UtilsBt.disconnect();
                                        _paswd = "";
                                        _clrlock = 0;
                                    }
                                });

                builder.setPositiveButton(Lang.get("lang.common.keys.ok"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //按下确定键后的事件
                                String s = inputServer.getText().toString();

                                TreeNode dev = UtilsField.curdev();
                                // Passwords shorter than 4 chars are refused. Releasing _clrlock
                                // lets the next tick prompt again.
                                if (s.length() < 4) {
                                    UtilsDialog.showAlert("lang.ble.alert.paswd_les4", null);
                                    _clrlock = 0;
                                    return;
                                }

                                // Stores the plain and encoded password, rebuilds _paswd from the
                                // device record, and sends type 33 at once instead of waiting for
                                // the next tick.
                                if (dev != null) {
                                    UtilsBt.setPaswd(s);
                                    dev.set("paswd", UtilsBt.getPaswd(s));
                                    UtilsField.saveDevs();

                                    getkey();
                                    BluetoothControl.sendCfg(getCmd("33", _paswd, btencode));
                                }
                                _clrlock = 0;
                            }
                        });

                // Not cancelable, so only the two buttons close it, and both paths reset _clrlock.
                builder.setCancelable(false);
                builder.show();
            }
        });
    }

    /**
     * Disconnect resets to MODE_UNKNOWN and cancels the timer; connect starts the handshake in
     * MODE_GET_RAND and sends the first validation.
     */
    @Override
    public void setConnect(boolean b) {
        if (!b) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
        } else {
            btmode = MODE_GET_RAND;
            checkThread();
            getkey();
            sendValid();
            // Counts connects since the last successful type 33 reply, which resets it to 0. On
            // the third such connect the stored password is cleared, so later attempts prompt for
            // a new one.
            _recheck++;
            if (_recheck > 2) {
                UtilsBt.setPaswd("");
                _paswd = "";
            }
            UtilsField.updateBtSt();
        }
    }

    /**
     * Receive buffer of hex text. mlen is the expected frame length in hex chars (40, i.e. 20
     * bytes), or 0 while no header has been found.
     */
    String buf;
    int mlen = 0;
    int _recheck = 0;

    /**
     * Appends new hex, drops bytes until a header "FF" followed by 00, 01, 02, 11 or 12 leads the
     * buffer, and hands each complete 40-char frame to onMessage. For example, "AA" + a 40-char
     * frame loses the "AA" and dispatches the frame. It returns false in every case.
     */
    @Override
    public boolean onRecvice(String str) {
        buf += str;//str是hex
        while (buf.length() >= 4) {
            // 已找到报文长度
            if (mlen > 0) {
                // With a length already known and the header still aligned, a complete frame is
                // dispatched; a partial one waits for the next call with mlen kept.
                if (buf.substring(0, 2).equals("FF") && (buf.substring(2, 4).equals("00") || buf.substring(2, 4).equals("01") || buf.substring(2, 4).equals("02") || buf.substring(2, 4).equals("11") || buf.substring(2, 4).equals("12")))
                    if (buf.length() >= mlen) {
                        onMessage();
                        continue;
                    } else {
                        return false;
                    }
            }

            // 解析报文长度
            while (buf.length() >= 4) {
                if (buf.substring(0, 2).equals("FF") && (buf.substring(2, 4).equals("00") || buf.substring(2, 4).equals("01") || buf.substring(2, 4).equals("02") || buf.substring(2, 4).equals("11") || buf.substring(2, 4).equals("12"))) {
                    break;
                } else {
                    // Resynchronises one byte (two hex chars) at a time.
                    buf = buf.substring(2);
                }
            }
            if (buf.length() >= 2) {
                // Every frame is treated as 40 hex chars, whatever its type.
                mlen = 40;
            }
            if (mlen > 0) {
                if (buf.length() < mlen) {
                    // A partial frame stays in buf for the next onRecvice call.
                    break;
                } else {
                    onMessage();
                    continue;
                }
            }
        }
        return false;
    }

    /**
     * 解析状态
     *
     * @param msg
     */
    public void parserStatus(IBleCmd.BtMsg msg) {
        // Merges a status frame into a copy of the device's "lloc" node and forwards it. Payload
        // bytes 1 to 5 feed "vst", and later bytes feed voltage, speed, fuel and mileage.
        TreeNode dev = UtilsField.curdev();
        TreeNode status = new TreeNode();
        char[] hex = Hex.hex2char(msg.msg);
        // At least 10 hex chars are required; a shorter payload that still fails a later substring
        // throws, the exception is caught below, and nothing is forwarded.
        if (null == dev || msg.msg.length() < 10) {
            return;
        }
        status.copy(dev.node("lloc"));

        try {
            char by = hex[0];

            String kvst = status.get("vst");
            // A stored vst that is not 16 chars or is all zeros is replaced by a fixed default
            // before its tail is reused.
            if (kvst.length() != 16 || kvst.equals("0000000000000000")) kvst = "0000001000000000";
            // New vst prefix is bytes 1 to 3, then byte 5, then byte 4 (10 chars), followed by the
            // last 6 chars of the stored vst, 16 in total.
            String kst = msg.msg.substring(2, 8) + msg.msg.substring(10, 12) + msg.msg.substring(8, 10);
            status.set("vst", kst + kvst.substring(10));
            // These three fields are saved before parseVstStatus and restored after, so values it
            // may change stay as in the stored state.
            String gsmOnline = status.get("gsmol");
            String gsmst = status.get("gsmst");
            String gpsol = status.get("gpsol");

            UtilsField.parseVstStatus(status);

            status.set("gsmol", gsmOnline);
            status.set("gpsol", gpsol);
            status.set("gsmst", gsmst);

            String skey = "volt";
            // FF marks an absent byte and keeps the stored value. Others are read as hex; for
            // example, "0C" gives 12.
            if (!msg.msg.substring(12, 14).equals("FF")) {
                status.set(skey, "" + Integer.parseInt(msg.msg.substring(12, 14), 16));
            }

            skey = "speed";
            if (!msg.msg.substring(14, 16).equals("FF")) {
                status.set(skey, "" + Integer.parseInt(msg.msg.substring(14, 16), 16));
            }

            skey = "fuel";
            if (!msg.msg.substring(16, 18).equals("FF")) {
                status.set(skey, "" + Integer.parseInt(msg.msg.substring(16, 18), 16));
            }

            skey = "mileage";
            // Mileage is 4 bytes. Values of 80000000 or more make parseInt throw, the catch below
            // swallows it, and this status is not forwarded.
            if (!msg.msg.substring(18, 26).equals("FFFFFFFF")) {
                status.set(skey, "" + Integer.parseInt(msg.msg.substring(18, 26), 16));
            }

            status.set("tid", UtilsField.tid());

            // Parsed again so the fields set above are included before SendTcpStatus gets the
            // status.
            UtilsField.parseVstStatus(status);
            SendTcpStatus.onStatusBt(status);

            // A pending wait completes only when the ACC state in this status equals the flag it
            // is waiting for.
            IAction.Delegate run = ConnTcpStatus.getWait();
            if (run != null && UtilsField.getStAcc(status) == ConnTcpStatus.getWaitFlag()) {
                run.finishExecute(0, null);
                ConnTcpStatus.clearWait();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onMessage() {
        final BtMsg msg = new BtMsg();
        TreeNode info;
        // getResponse consumes one frame from buf. A frame that fails parsing, or whose type was
        // not filled, is dropped.
        if (!getResponse(msg) || null == msg.trcd || null == msg.type) return;

        if (msg.type.equals("69")) {
            parserStatus(msg);
        } else {
            // Type 33 answers the handshake: payload byte "01" means rejected. Otherwise the key
            // is sequence byte + payload; a 40-char frame leaves 30 payload chars, so 2 + 30 = 32,
            // the length runThread requires.
            if (msg.type.equals("33")) {
                if (msg.msg.substring(0, 2).equals("01")) {// 验证失败后清空密码
                    UtilsBt.setPaswd("");
                    _paswd = "";
                    btmode = MODE_SET_RAND;
                } else {
                    btrand = msg.trsq + msg.msg;
                    btmode = MODE_VALID;

                    UtilsField.updateBtSt();
                    _recheck = 0;
                }
            } else if (msg.type.equals("30")) {//oc 设置新密码
                UtilsBt.setPaswd(_setpaswd);
                UtilsDialog.hideWaiting();
                _cmdlock.lock();
                if (_req != null) {
                    if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
                    _req._bleparm = "suc";
                    info = new TreeNode();
                    info.clear();
                    UtilsField.setRetCode(info, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, info);
                    _req = null;
                }
                TreeNode tn = UtilsField.devices().node(UtilsBt.getBTMac());
                tn.set("paswd", _setpaswd);
                UtilsField.saveDevs();
                _cmdlock.unlock();
            } else if (msg.type.equals("37")) {//oc 设置蓝牙名称
                UtilsDialog.hideWaiting();
                _cmdlock.lock();
                if (_req != null) {
                    if (_req._trcd.equals("303335")) {
                        UtilsBt.setBTName(_bt_mod_name);
                        TreeNode tn = UtilsField.devices().node(UtilsBt.getBTMac());
                        tn.set("tname", _bt_mod_name);
                        tn.set("tid", _bt_mod_name);
                        UtilsField.saveDevs(null);
                    }


                    if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
                    _req._bleparm = "suc";
                    info = new TreeNode();
                    info.clear();
                    UtilsField.setRetCode(info, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, info);
                    _req = null;
                }
                _cmdlock.unlock();
            } else if (msg.type.equals("38")) {//0x38			Paired devices list, K-V
                UtilsDialog.hideWaiting();
                _cmdlock.lock();
                if (_req != null) {
                    if (_req._trcd.equals("303331")) {//添加完成
                        MyApplication.getInstance().setBtIdle(System.currentTimeMillis() + 60 * 1000);
                    }

                    if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
                    _req._bleparm = "suc";
                    info = new TreeNode();
                    info.clear();
                    UtilsField.setRetCode(info, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, info);
                    _req = null;
                }
                _cmdlock.unlock();
            } else if (msg.type.equals("35")) {
                _cmdlock.lock();
                if (_req != null) {
                    if (_req._seq == null && msg.trcd.equals("35")) {
                        if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
                        _req._bleparm = "suc";
                        info = new TreeNode();
                        info.clear();
                        UtilsField.setRetCode(info, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, info);
                        _req = null;

                        UtilsDialog.hideWaiting();
                    } else if (_req != null && _req._seq.equals(msg.trsq)) {
                        if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
                        _req._bleparm = "suc";
                        info = new TreeNode();
                        info.clear();
                        UtilsField.setRetCode(info, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, info);
                        _req = null;

                        UtilsDialog.hideWaiting();
                    } else {
                        UtilsDialog.hideWaiting();
                    }
                }
                _cmdlock.unlock();
            } else if (msg.type.equals("E0")) {
                String str = "";
                if (_swapreq == null) {
                    return;
                }
                try {
                    // Fragment 01 starts 2 bytes later than the others. With length 0x0C the end
                    // is 6 + 24 = 30, so fragment 01 keeps chars 10 to 30 and later ones 6 to 30.
                    if (msg.msg.substring(2, 4).equals("01"))
                        _cmdrsp.put(msg.msg.substring(2, 4), msg.msg.substring(10, 6 + Integer.parseInt(msg.msg.substring(4, 6), 16) * 2));
                    else
                        _cmdrsp.put(msg.msg.substring(2, 4), msg.msg.substring(6, 6 + Integer.parseInt(msg.msg.substring(4, 6), 16) * 2));
                    // Only when the number of distinct indexes equals the announced total are the
                    // fragments joined, in index order.
                    if (_cmdrsp.size() == Integer.parseInt(msg.msg.substring(0, 2), 16)) {
                        Iterator entries = _cmdrsp.keySet().iterator();
                        while (entries.hasNext()) {
                            Object key = entries.next();
                            str += _cmdrsp.get(key);
                        }

                        if (_swapreq._trcd.equals("303420")) {
                            _swapreq._keys.get("value");

                            info = new TreeNode();
                            info.clear();
                            // At least 38 chars are needed: chars 2 to 6 become the address and
                            // everything from char 6 the value. Shorter data still answers, with a
                            // toast and no body.
                            if (str.length() >= 2 + 4 + 16 * 2) {
                                info.set("body.addr", str.substring(2, 2 + 4));
                                info.set("body.value", str.substring(2 + 4));
                            } else {
                                ToastUtil.makeText("invalid ", 17);
                            }

                            // With a _h handler the request itself is sent with arg2 999 and the
                            // JSON in _rsp; otherwise _hb gets EC0180. Both paths end the
                            // exchange.
                            if (_swapreq._h != null) {
                                UtilsField.setRetCode(info, "000000");

                                Message m = new Message();
                                m.what = 0;
                                m.arg1 = 0;
                                m.arg2 = 999;
                                m.obj = _swapreq;
                                _swapreq._rsp = info.toJson();
                                _swapreq._h.sendMessage(m);
                                _swapreq = null;
                                _cmds.clear();
                                _cmdrsp.clear();
                            } else {
                                UtilsField.setRetCode(info, "EC0180");
                                Message m = new Message();
                                m.what = 0;
                                m.obj = info.toJson();
                                _swapreq._hb.sendMessage(m);
                                _swapreq = null;
                                _cmds.clear();
                                _cmdrsp.clear();
                            }
                        }
                        //firmware获取
                        else if (_swapreq._trcd.equals("303402")) {
                            info = new TreeNode();
                            info.clear();
                            // The firmware reply must start with "76"; the rest is turned into
                            // text by Hex.hexStringToString.
                            if (str.length() >= 2 + 4 && str.substring(0, 2).equals("76")) {
                                info.set("body.firmware", Hex.hexStringToString(str.substring(2)).toString());
                            } else {
                                ToastUtil.makeText("invalid ", 17);
                            }

                            if (_swapreq._h != null) {
                                UtilsField.setRetCode(info, "000000");
                                Message m = new Message();
                                m.what = 0;
                                m.arg1 = 0;
                                m.obj = _swapreq;
                                _swapreq._rsp = info.toJson();
                                _swapreq._h.sendMessage(m);
                                _swapreq = null;
                                _cmds.clear();
                                _cmdrsp.clear();
                            } else {
                                UtilsField.setRetCode(info, "EC0180");
                                Message m = new Message();
                                m.what = 0;
                                m.obj = info.toJson();
                                _swapreq._hb.sendMessage(m);
                                _swapreq = null;
                                _cmds.clear();
                                _cmdrsp.clear();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Other types, mainly control replies of type 12, complete _req when its _seq is
                // null and the type is 12, when the sequence matches, or when the type is 12
                // regardless of sequence, and also notify MediaUtil and ActionBleSync.
                _cmdlock.lock();
                if (_req != null) {
                    _seqlock.lock();
                    if (_req._seq == null && msg.trcd.equals("12")) {
                        if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
                        _req._bleparm = "suc";
                        info = new TreeNode();
                        info.clear();
                        UtilsField.setRetCode(info, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, info);
                        MediaUtil.onCommand(_req._trcd);
                        ActionBleSync.addResponse(_req._trcd);
                        _req = null;

                        UtilsDialog.hideWaiting();
                    } else if (_req._seq.equals(msg.trsq)) {
                        if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
                        _req._bleparm = "suc";
                        info = new TreeNode();
                        info.clear();
                        UtilsField.setRetCode(info, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, info);
                        MediaUtil.onCommand(_req._trcd);
                        ActionBleSync.addResponse(_req._trcd);
                        _req = null;

                        UtilsDialog.hideWaiting();
                    } else if (msg.trcd.equals("12")) {
                        if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
                        _req._bleparm = "suc";
                        info = new TreeNode();
                        info.clear();
                        UtilsField.setRetCode(info, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, info);
                        MediaUtil.onCommand(_req._trcd);
                        ActionBleSync.addResponse(_req._trcd);
                        _req = null;

                        UtilsDialog.hideWaiting();
                    }
                    _seqlock.unlock();
                }
                _cmdlock.unlock();
            }
        }
    }

    /**
     * Cuts exactly mlen chars off buf and resets mlen to 0, so onRecvice looks for a new header
     * before the next frame.
     */
    @Override
    public boolean getResponse(BtMsg msg) {
        if (buf.length() >= mlen) {
            String str = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(str, msg);
        }
        return false;
    }

    /**
     * Before validation, the two fixed error frames drop the credential and move to MODE_SET_RAND
     * so the next tick prompts or retries. Once valid, they are parsed like any frame.
     */
    public boolean parseMsg(String strHex, BtMsg msg) {
        if (strHex.length() < 6) return false;
        if (strHex.equals("FF01010101010101010101010101010101010101")) {
            //密码错误 清掉密码再连接
            if (btmode != MODE_VALID) {
                UtilsBt.setPaswd("");
                _paswd = "";
                btmode = MODE_SET_RAND;
                return false;
            }
        } else if (strHex.equals("FF02020202020202020202020202020202020202")) {
            //DID错误
            if (btmode != MODE_VALID) {
                UtilsBt.setPaswd("");
                _paswd = "";
                btmode = MODE_SET_RAND;
                return false;
            }
        }

        // chkRsp accepts every frame, so only the length and decryption checks below reject one.
        if (!chkRsp(strHex)) {//检查命令回复是否合理
            return false;
        }
        try {
            msg.pack = strHex;

            if (btencode) {
                String dec_pack = strHex;
                String cmds = strHex.substring(2, 4);
                // Mode 11 frames are decrypted with the mask from BluetoothControl and mode 12
                // frames with btrand, the same keys getCmd uses before and after validation.
                if (cmds.equals("11")) {
                    // Drops the 6-char header and the 2-char checksum. A 40-char frame leaves 32
                    // hex chars, one 16-byte block; any length not a multiple of 32 is rejected.
                    String slot = strHex.substring(6, strHex.length() - 2);//去掉包头包尾
                    if (slot.length() % 32 != 0) {
                        return false;
                    }
                    String tmpKey = BluetoothControl.getMask();
                    SpUtil.getInstance().setBtKey(tmpKey);
                    String strDec = AESEbcHelper.decrypt(slot);
                    // The decrypted body is put back between the original header and checksum, so
                    // the offsets below match plain frames.
                    dec_pack = strHex.substring(0, 6) + strDec + strHex.substring(strHex.length() - 2);
                } else if (cmds.equals("12")) {
                    String slot = strHex.substring(6, strHex.length() - 2);//去掉包头包尾
                    if (slot.length() % 32 != 0) {
                        return false;
                    }
                    SpUtil.getInstance().setBtKey(btrand);
                    String strDec = AESEbcHelper.decrypt(slot);
                    dec_pack = strHex.substring(0, 6) + strDec + strHex.substring(strHex.length() - 2);
                }

                // 解密后的内容可能含会话密钥, 只记录包头
                Log.e("lzhEXTRA_DATA decode", dec_pack.substring(0, 6));
                strHex = dec_pack;
            }
            // Layout after decryption: chars 4 to 6 type, 6 to 8 sequence, then the payload up to
            // the checksum.
            msg.type = strHex.substring(4, 6);
            msg.trsq = strHex.substring(6, 8);
            msg.msg = strHex.substring(8, strHex.length() - 2);
            msg.trcd = msg.type;
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * The firmware hooks of IBleCmd do nothing here; the firmware version is read through the
     * 303402 E0 exchange instead.
     */
    @Override
    public void initFrimUpdate(final OnBleMsg simcard, int fota) {

    }

    @Override
    public void sendFirmInfo(String fwVer) {

    }

    @Override
    public void sendFirmCheck(String fm) {

    }

    @Override
    public void sendFirm(String data) {

    }

    @Override
    public void sendFirmUpdate(String fm) {

    }

    /**
     * Synchronized with sendValid, so cancelling the timer cannot overlap a validation send.
     */
    @Override
    synchronized public void clear() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    /**
     * Time of the current tick; used for every deadline comparison in runThread.
     */
    private long _stimer;

    @Override
    public void checkThread() {
        runThread();
    }

    /**
     * One maintenance tick: re-validation and RSSI reads while connected, then expiry of the
     * pending swap and single requests.
     */
    private void runThread() {
        _stimer = System.currentTimeMillis();
        if (BluetoothControl.isConnected()) {
            _validseq++;
            // Validation is repeated on every 4th tick until the mode is valid and a 32-char
            // session key is held.
            if ((btmode < MODE_VALID) || btrand.length() != 32) {
                if ((_validseq % 4) == 0) {
                    sendValid();
                }
            }
            if (_validseq % 2 == 0)
            {
                BluetoothControl.onReadRemoteRssi();
            }
        }
        try {
            // An expired exchange is reported to _h with arg2 -999 and the request as obj, or
            // otherwise to _hb as EC0177. Its fragments are then dropped.
            if (_swapreq != null && (_stimer - _swapreq._expire) > 0) {
                Message m = new Message();
                m.what = 0;
                m.arg1 = 0;
                m.arg2 = -999;
                m.obj = _swapreq;
                if (_swapreq._h != null) {
                    _swapreq._h.sendMessage(m);
                } else if (_swapreq._hb != null) {
                    TreeNode info = new TreeNode();
                    UtilsField.setRetCode(info, "EC0177");
                    Message mb = new Message();
                    mb.what = 0;
                    mb.obj = info.toJson();
                    _swapreq._hb.sendMessage(mb);
                }
                _swapreq = null;
                _cmds.clear();
                _cmdrsp.clear();
            }

            // The single request expires 5 s after sending (_thtime) or once the clock passes
            // _req._expire - 3, whichever comes first; both report EC0177.
            if (_req != null) {
                if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                } else if (_stimer > _req._expire - 3) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        } catch (Exception e) {
            UtilsDialog.hideWaiting();
            e.printStackTrace();
        }
    }

    final String gsFill = "00000000000000000000000000000000";
    /**
     * Static frame counter shared by all instances; 255 increments to 256, which resets to 0, so
     * sequences run 1 to 255, then 0.
     */
    static int gsSequence;
    static int gsi;

    /**
     * Builds one 20-byte frame: FF, mode byte (00 plain, 11 before validation, 12 after), type,
     * sequence, 15-byte payload and checksum. A plain frame is therefore 40 hex chars, the length
     * onRecvice expects.
     */
    public String getCmd(String cmd, String str, boolean bAesEnc) {
        UtilsField.btkey(null);

        gsSequence++;
        if (gsSequence > 0xFF) gsSequence = 0;
        // Payload is padded with zeros and cut to 30 hex chars. For example, "00010000" becomes 4
        // bytes followed by 11 zero bytes; anything past 15 bytes is dropped.
        String re = str;
        re += "0000000000000000000000000000";

        re = re.substring(0, 30);
        // Stamps the request set by sendCmd, whose _seq it left empty, with this frame's sequence
        // so onMessage can match the reply's trsq. Frames built while _seq is already set leave it
        // unchanged.
        if (_req != null && (_req._seq.isEmpty())) {
            _req._seq = String.format("%02X", gsSequence);
        }

        String pack;
        if (bAesEnc) {
            if (btmode < MODE_VALID)
                pack = String.format("FF11%s%02X%s", cmd, gsSequence, re);//是否需要加密
            else pack = String.format("FF12%s%02X%s", cmd, gsSequence, re);
        } else {
            pack = String.format("FF00%s%02X%s", cmd, gsSequence, re);
        }

        // The checksum covers the plaintext frame including its mode byte and is computed before
        // encryption.
        char[] buf = Hex.hex2char(pack);
        int sum = 0;
        for (char c : buf) {
            sum += c;
        }
        int sub = sum % 256;

        // Encrypts sequence + payload (16 bytes) with the mask before validation or btrand after,
        // passing the key through SpUtil.setBtKey first.
        if (bAesEnc) {
            //aes加密
            String akey = String.format("%02X%s", gsSequence, re);
            String aeskey;
            if (btmode < MODE_VALID) aeskey = BluetoothControl.getMask();
            else aeskey = btrand;
            SpUtil.getInstance().setBtKey(aeskey);
            String enc = AESEbcHelper.encrypt(akey);
            // A failed encryption returns "", which sendCmd reports as EC0179.
            if (enc == null) return "";
            if (btmode < MODE_VALID)
                pack = String.format("FF11%s%s", cmd, enc);
            else pack = String.format("FF12%s%s", cmd, enc);
        } else {
            pack = String.format("FF00%s%02X%s", cmd, gsSequence, re);
        }

        pack += String.format("%02X", sub);
        return pack;
    }

    /**
     * Thin wrappers that fix the type byte; type 12 commands carry a 4-byte pattern from
     * getCmd(String, TreeNode).
     */
    public String cmdTimer() {
        return getCmd("34","",btencode);
    }

    public String cmdValid() {
        return getCmd("33",_paswd,btencode);
    }

    public String cmdBeacon(String str) {
        return getCmd("39", str,btencode);
    }

    public String cmdLock(String str) {
        return getCmd("12", str,btencode);
    }

    public String cmdUnLock(String str) {
        return getCmd("12", str,btencode);
    }

    public String cmdTrunkOpen() {
        return getCmd("12", "08000000",btencode);
    }

    public String cmdTrunkClose() {
        return getCmd("12", "00080000",btencode);
    }

    /**
     * Appends one byte of engine run time from the device's "stopdelay". With no device, or a
     * value of 0, "1E" is used; for example, 45 gives "2D".
     */
    public String cmdStart(String str) {
        TreeNode dev = UtilsField.curdev();
        String slot = "1E";
        if (dev != null) {
            dev.get("stopdelay");
            slot = String.format("%02X", dev.getInt("stopdelay"));
        }
        if (slot.equals("00")) slot = "1E";
        return getCmd("12", str+slot,btencode);
    }

    public String cmdStop(String str) {
        return getCmd("12", str,btencode);
    }

    public String cmdPainc() {
        return getCmd("12", "00000100",btencode);
    }

    @Override
    public boolean isValid() {
        return (btmode == MODE_VALID) ? true : false;
    }

    /**
     * True in every mode except MODE_UNKNOWN, including during the handshake.
     */
    public boolean isConnect() {
        return (btmode == MODE_UNKNOWN) ? false : true;
    }


    @Override
    public String getValid() {
        return cmdValid();
    }

    /**
     * Maps a command code to a frame; unknown codes return "". Door, trunk and find commands also
     * mark which of four actions was last used in the device record and push an update.
     */
    @Override
    public String getCmd(String cmd, TreeNode keys) {
        String str = "";
        TreeNode dev = UtilsField.curdev();
        if (cmd.equals("303130")) {// 打开后备盖
            dev.set("303130","1");
            dev.set("303101","0");
            dev.set("303110","0");
            dev.set("303115","0");
            UtilsField.sendUpdate(0, null);

            str = cmdTrunkOpen();
        } else if (cmd.equals("303131")) {// 关闭后备盖
            str = cmdTrunkClose();
        } else if (cmd.equals("303124")) {
            str = cmdStop("00002000");
        } else if (cmd.equals("303125")) {
            str = cmdStop("00020000");
        } else if (cmd.equals("303126")) {
            str = cmdStop("00030000");
        } else if (cmd.equals("303127")) {
            str = cmdStop("00070000");
        } else if (cmd.equals("303120")) {
            str = cmdStart("020000");
        } else if (cmd.equals("303121")) {
            str = cmdStart("030000");
        } else if (cmd.equals("303122")) {
            str = cmdStart("070000");
        } else if (cmd.equals("303101")) {// 寻车
            dev.set("303130","0");
            dev.set("303101","1");
            dev.set("303110","0");
            dev.set("303115","0");
            UtilsField.sendUpdate(0, null);

            str = cmdPainc();
        } else if (cmd.equals("303103")) {
            str = cmdStart("00004000");
        } else if (cmd.equals("303110")) {// 车门锁车
            dev.set("303130","0");
            dev.set("303101","0");
            dev.set("303110","1");
            dev.set("303115","0");
            UtilsField.sendUpdate(0, null);

            str = cmdLock("00010000");
        } else if (cmd.equals("303111")) {
            str = cmdLock("00050000");
        } else if (cmd.equals("303115")) {// 车门开锁
            dev.set("303130","0");
            dev.set("303101","0");
            dev.set("303110","0");
            dev.set("303115","1");
            UtilsField.sendUpdate(0, null);

            str = cmdUnLock("01000000");
        } else if (cmd.equals("303116")) {
            str = cmdUnLock("05000000");
        } else if (cmd.equals("303132")) {
            str = cmdStart("00040000");
        } else if (cmd.equals("303133")) {
            str = cmdStart("04000000");
        } else if (cmd.equals("303112")) {
            str = cmdBeacon("01000000000A");
        } else if (cmd.equals("303117")) {
            str = cmdBeacon("00000000000B");
        } else if (cmd.equals("303330")) {// 修改密码
            String pass = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
            String UUID = UtilsBt.getBlePaswd();
            String btpaswd = UtilsBt.getPaswd(keys.get("paswd"));
            if ((UUID.equals("3030303030303030303030303030")&&btpaswd.equals("C984AED014AEC7623A54F0591DA0"))||UUID.equals(btpaswd)){
                _setpaswd = UtilsBt.getPaswd(keys.get("new_pwd"));
                // One encoded value of the new password is replaced by the constant the
                // old-password check accepts as a stored value.
                if (_setpaswd.equals("C984AED014AEC7623A54F0591DA0"))_setpaswd = "3030303030303030303030303030";
                str = getCmd("30", pass + _setpaswd,btencode);
            } else {
                UtilsDialog.hideWaiting();
                CmdHelper.ctrlAction("actions.device.303323_opwd", -1, "");
                str = "";
            }
        } else if (cmd.equals("303331")) {//添加配对
            // Add pairing: "01", the index as two decimal digits (idx 12 gives "12"), the first 3
            // bytes of the name as hex (padded so short names still give 6 chars), and the first
            // 14 chars of the encoded password; an empty password uses Password.encode("").
            String fm = String.format("%02d", keys.getInt("idx"));
            fm = "01" + fm + Hex.bytesToHexString((keys.get("pname") + "000000").getBytes()).substring(0, 6);
            fm += UtilsBt.getPaswd(keys.get("paswd").isEmpty() ? Password.encode("") : keys.get("paswd")).substring(0, 14);
            str = getCmd("38", fm,btencode);
        } else if (cmd.equals("303332")) {//删除配对
            // Delete pairing: "02" + two-digit decimal index.
            str = "02" + String.format("%02d", keys.getInt("idx"));
            str = getCmd("38", str,btencode);
        } else if (cmd.equals("303333")) {//查询配对
            str = getCmd("38", "0300",btencode);
        } else if (cmd.equals("303334")) {//清除配对
            // Clear all pairings needs the first 14 chars of the encoded password, using
            // Password.encode("") when none is given.
            str = "0400" + UtilsBt.getPaswd(keys.get("paswd").isEmpty() ? Password.encode("") : keys.get("paswd")).substring(0, 14);
            str = getCmd("38", str,btencode);
        } else if (cmd.equals("303335")) { //设置BT设备昵称
            // Names are cut to 13 chars. Thirteen single-byte chars give "01" + 26 hex chars = 28,
            // within the 30 getCmd keeps; longer byte encodings are truncated there.
            String val = keys.get("name");
            if (val.length() > 13) val = val.substring(0, 13);
            _bt_mod_name = val;
            str = getCmd("37", "01" + Hex.bytesToHexString(val.getBytes()),btencode);
        }
        return str;

    }

    @Override
    public int bleLock() {
        return 0;
    }

    @Override
    public int bleUnLock() {
        return 0;
    }

    @Override
    public int bleShake() {
        return 0;
    }

    //检查命令回复是否合理
    public boolean chkRsp(String strHex) {
        return true;
    }
}
