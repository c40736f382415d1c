/*
 * Runs a BLE command channel to a device module and tracks its connection state in the static
 * btmode. On connect, setConnect starts a handshake: a reply frame gives a one-character XOR key
 * (_cncc), sendValid sends the password masked with it, and a later reply sets MODE_VALID and
 * stores btrand. A baud-rate check follows. sendCmd keeps one pending CmdRequest in _req and sends
 * a frame built by getCmd, which adds a sequence number, zero padding, a sum checksum and optional
 * AES encryption. Received hex text collects in buf, and onRecvice splits it into frames for
 * onMessage. runThread, reached through checkThread, resends validation and expires _req.
 */
package com.mivenex.ble;

import android.os.Message;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleOFTrs extends IBleCmd {
    int                 _init;
    String              _uuid;
    String              _paswd,_setpaswd;
    /**
     * Hex text received but not yet consumed; onRecvice appends to it and getResponse removes
     * whole frames from the front.
     */
    String              buf;                   // 应答数据
    /**
     * The single command awaiting an answer; sendCmd overwrites it, and onMessage (on a match) or
     * runThread (on timeout) sets it back to null.
     */
    CmdRequest          _req;                  // 请求参数

    private long         _stimer;               // 定时器
    private Timer        _timer;

    /**
     * Set by sendCmd when a frame is built; _thtime is this plus 5000 ms and is the hard deadline
     * runThread checks.
     */
    long                 _stime;                // 发送时间(为了做超时判断).
    long                 _thtime;               // 强制超时判断

    /**
     * 32 hex zeros appended to command keys before truncation to 30 characters, so short keys are
     * zero-padded on the right.
     */
    final String        gsFill = "00000000000000000000000000000000"; // 默认的填充数据

    /**
     * Length in hex characters of the frame at the head of buf; 0 means no header has been located
     * yet. It is set to 6 when a header is found and reset by getResponse.
     */
    int                 mlen = 0;             // 长度判断

    /**
     * _cmdlock guards _req between sendCmd and onMessage; _seqlock is taken inside it only while a
     * reply is matched to the request.
     */
    private Lock        _cmdlock = new ReentrantLock();
    private Lock        _seqlock = new ReentrantLock();

    /**
     * Static, so all instances share one counter; getCmd advances it for every frame and wraps 255
     * back to 0.
     */
    static int          gsSequence;            // 命令序列

    int                 _clrlock = 0;
    int                 _recheck = 0;
    /**
     * app_send_pss fills this with the characters of _paswd, and its first six entries are masked
     * into the auth frames.
     */
    char[]              _mac = new char[6];
    /**
     * XOR key set by app_get_cnt_mac from the handshake reply; every password character sent is
     * XOR-ed with it.
     */
    char                _cncc;                 // 异或密钥
    char                _spaswd;

    String              _baud = "";            // 设置的波特率
    List<String>        _cmds = new ArrayList<String>();    // 命令集合
    Map<String, String> _cmdrsp = new TreeMap<String, String>();    // 命令应答映射
    /**
     * Modes are compared with <, so order matters: values 1 and 2 are handshake stages, MODE_VALID
     * means authenticated, and the two baud modes sit above it.
     */
    static int          btmode;    // 蓝牙模块工作模式
    /**
     * Filled on successful validation; runThread treats the link as fully ready only when this
     * holds 32 characters, and encrypted frames use it as the key once valid.
     */
    static String       btrand = "";
    static String       _bt_mod_name = "";

    final static int    MODE_UNKNOWN = 0;
    final static int    MODE_GET_RAND = 1;                      // 明文模式
    final static int    MODE_SET_RAND = 2;                     // 简单加密模式
    final static int    MODE_VALID = 3;                        // 通讯加密模式
    final static int    MODE_BRAUD = 4;                        // 获取波特率
    final static int    MODE_BRAUD_SET = 5;                    // 设置波特率

    /**
     * Passed as the encode flag by every cmd builder below.
     */
    public static boolean btencode = true;

    public BleOFTrs() {

    }

    @Override
    public void initFrimUpdate(OnBleMsg msgHandle, int updateSize) {

    }

    @Override
    public void sendFirmCheck(String s) {

    }
    @Override
    public void sendFirm(String s) {

    }
    @Override
    public void sendFirmUpdate(String s) {

    }
    @Override
    public void sendFirmInfo(String s) {

    }

    @Override
    public void sendCmd(CmdRequest req) {
        // Runs the periodic check first, so a request that timed out is cleared before _req is
        // replaced.
        checkThread();
        // Frames are sent only after validation on a live link; otherwise the caller's handler is
        // answered at once with a JSON result in a Message with what 0, and the request is
        // dropped.
        if (btmode == 3 && BluetoothControl.isConnected()) {
            _cmdlock.lock();

            _req = req;
            // Clearing _seq lets getCmd record the new sequence number, since it fills _seq only
            // when empty.
            _req._seq = "";

            String data;
            try {
                data = getCmd(_req._trcd, _req._keys);
            } catch (RuntimeException e) {
                // A failed build must not leave the lock held or a half-set request pending, so
                // both are undone before rethrowing.
                _req = null;
                _cmdlock.unlock();
                throw e;
            }

            // 命令发送记录
            _stime = System.currentTimeMillis();
            _thtime = _stime + 5000;

            // An empty frame sends nothing, but _req stays set and will be expired by runThread
            // after the 5 s deadline.
            if (data.isEmpty()) {
                _cmdlock.unlock();
                return;
            }

            BluetoothControl.sendCfg(data);
            _cmdlock.unlock();
        } else {
            if (req._hb != null) {
                TreeNode t = new TreeNode();
                t.clear();
                UtilsField.setRetCode(t,"");
                Message msg = new Message();
                msg.what = 0;
                msg.obj = t.toJson();
                req._hb.sendMessage(msg);
            }
            _req = null;
        }
    }

    /**
     * Picks _paswd from configuration, the current device, the stored key or the stored BLE
     * password, in that order of tests, and falls back to "888888" when none gives a value. It
     * always returns 0.
     */
    int getkey() {
        String key = UtilsField.btkey();
        TreeNode t = UtilsField.curdev();
        _uuid = UtilsUUID.getClientBtMac();
        _paswd = "";

        // 读取配置的蓝牙认证密码
        String x =  UtilsApp.gsAppCfg().get("");
        if (x.equals("") && !UtilsBt.getBlePaswd().isEmpty()) {
            if (t != null) {
                _paswd = "" + t.get("");
                if (_paswd.equals("")) {
                    _paswd = "";           // 密码配置.
                }
            }
        } else if (x.equals("") && !key.isEmpty()) {
            // Requires key to have at least 28 characters, or substring throws.
            _paswd = "" + key.substring(0, 28);
        } else if (x.equals("") && !UtilsBt.getBlePaswd().isEmpty()) {
            _paswd = "" + UtilsBt.getBlePaswd().substring(0, 14) + UtilsUUID.getClientBtMac();
        }
        if (_paswd.isEmpty()) {
            _paswd = "888888";          // 未配置时用默认密码
        }
        return 0;
    }

    /**
     * Refreshes _paswd through getkey, then derives the XOR key only when rssi is 3, as onMessage
     * passes. Example: ff[0] = 0x10 gives 0x10 ^ 0x59 = 0x49. Other rssi values return 0 and keep
     * the old _cncc.
     */
    char app_get_cnt_mac(char[] ff, int rssi, char[] cntmac) {
        // 获取密码
        byte[] scanRecord = BLESend.scanRecord;
        getkey();

        if (rssi == 3) {
            return _cncc = (char)(ff[0] ^ 0x59);
        }

        return 0;
    }

    /**
     * Builds an 8-character frame of two fixed header bytes and the first six password characters
     * XOR-ed with _cncc, then sends it hex-encoded. Example: '8' (0x38) with key 0x49 becomes
     * 0x71. The password must have at least six characters.
     */
    void app_send_pss(char[] data, char cnt) {
        char[] bluetoothdata = new char[8];
        String str = "";

        _mac = _paswd.toCharArray();

        bluetoothdata[0] = (char) 0xEF;
        bluetoothdata[1] = (char) 0xC4;
        bluetoothdata[2] = (char) (_mac[0] ^ _cncc);
        bluetoothdata[3] = (char) (_mac[1] ^ _cncc);
        bluetoothdata[4] = (char) (_mac[2] ^ _cncc);
        bluetoothdata[5] = (char) (_mac[3] ^ _cncc);
        bluetoothdata[6] = (char) (_mac[4] ^ _cncc);
        bluetoothdata[7] = (char) (_mac[5] ^ _cncc);
        str = Hex.char2hex(bluetoothdata);
        BluetoothControl.sendCtrl(str);
    }

    /**
     * Sends a 14-character frame: header, the six current password characters from _mac (so
     * app_send_pss must have run first), then the six characters of "999999", all masked with
     * _cncc.
     */
    void app_send_pssmod(char[] data) {
        char[] bluetoothdata = new char[14];
        String str = "";
        char[] newpaswd;
        String new_password = "999999";
        newpaswd = new_password.toCharArray();
        bluetoothdata[0] = (char) 0xEE;
        bluetoothdata[1] = (char) 0xC5;
        bluetoothdata[2] = (char) (_mac[0] ^ _cncc);
        bluetoothdata[3] = (char) (_mac[1] ^ _cncc);
        bluetoothdata[4] = (char) (_mac[2] ^ _cncc);
        bluetoothdata[5] = (char) (_mac[3] ^ _cncc);
        bluetoothdata[6] = (char) (_mac[4] ^ _cncc);
        bluetoothdata[7] = (char) (_mac[5] ^ _cncc);
        bluetoothdata[8] = (char) (newpaswd[0] ^ _cncc);
        bluetoothdata[9] = (char) (newpaswd[1] ^ _cncc);
        bluetoothdata[10] = (char) (newpaswd[2] ^ _cncc);
        bluetoothdata[11] = (char) (newpaswd[3] ^ _cncc);
        bluetoothdata[12] = (char) (newpaswd[4] ^ _cncc);
        bluetoothdata[13] = (char) (newpaswd[5] ^ _cncc);

        str = Hex.char2hex(bluetoothdata);
        BluetoothControl.sendCtrl(str);
    }

    void app_send_baud_set(String baud) {
        char[] data = new char[0];
        // The mode is set before sending so that onRecvice handles the reply in its MODE_BRAUD_SET
        // branch.
        btmode = MODE_BRAUD_SET;
        BluetoothControl.sendCtrl(Hex.char2hex(data) + baud);
    }

    void app_send_baud_get() {
        char[] data = new char[0];
        // Setting MODE_BRAUD makes onRecvice compare the reported rate with _baud.
        btmode = MODE_BRAUD;
        BluetoothControl.sendCtrl(Hex.char2hex(data));
    }

    @Override
    public synchronized void sendValid() {
        // Acts only in the two handshake stages. Without a password it sends a fixed control
        // string, otherwise the masked password. The trailing checkThread may call back here, but
        // only one level deep: if _validseq goes 3 to 4 it resends, and the nested call bumps it
        // to 5, which does not.
        if (btmode < MODE_VALID && btmode != MODE_UNKNOWN) {
            if (_paswd == null || _paswd.isEmpty()) {
                BluetoothControl.sendCtrl("");
            } else {
                app_send_pss(Hex.hex2char(_paswd), _cncc);
            }
        }
        checkThread();
    }

    @Override
    public void setConnect(boolean cfg) {
        if (!cfg) {
            // Disconnect: reset to unknown, cancel the timer and refresh the shown status.
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
        } else {
            // A null password makes sendValid send the fixed control string first instead of
            // masked characters.
            _paswd = null;
            btmode = MODE_GET_RAND;
            checkThread();
            sendValid();
            // Counts connects without a successful validation; onMessage resets it to 0 on
            // success, and from the third such connect the stored password is cleared.
            _recheck++;
            if (_recheck > 2) {
                UtilsBt.setPaswd("");
                _paswd = "";
            }
            UtilsField.updateBtSt();
        }
    }

    @Override
    public boolean onRecvice(String str) {
        buf += str;

        // 判断波特率设置
        if (btmode < MODE_VALID) {
            if (str.contains("")) {
                btmode = MODE_VALID;
                UtilsField.updateBtSt();
                app_send_baud_get();
                return true;
            }

            str.contains("");
        } else if (btmode == MODE_BRAUD) {
            // Trims buf to the marker and reads hex characters 4 to 6 as the module's current
            // rate; a mismatch with _baud sends a set, a match returns to MODE_VALID.
            if (buf.contains("")) {
                buf = buf.substring(buf.indexOf(""));
                if (buf.length() >= 6) {
                    if (!buf.substring(4, 6).equals(_baud)) {
                        app_send_baud_set(_baud);
                    } else {
                        btmode = MODE_VALID;
                    }
                }
            }
        } else if (btmode == MODE_BRAUD_SET) {
            if (buf.contains("")) {
                BluetoothControl.sendCtrl("");
            }
        }

        // Splits buf into frames: each pass either confirms a header and waits for enough data, or
        // drops one byte (two hex characters) at a time until a header appears and sets mlen to 6.
        while (buf.length() >= 4) {
            // 进行校验信息是否正确,不正确的话,就进行数据的重新组织;
            if (mlen > 0 && buf.substring(0, 2).equals("") && buf.substring(2, 4).equals("")) {
                if (buf.length() < mlen) { // 数据不够的情况下
                    return false;
                }
            } else {
                // 丢弃数据直到找到报文头
                while (buf.length() >= 4) {
                    if (buf.substring(0, 2).equals("") && buf.substring(2, 4).equals("")) {
                        mlen = 6;
                        break;
                    }
                    buf = buf.substring(2);
                }
            }

            // With no header found the inner loop has already shrunk buf below 4 characters, so
            // continue ends the outer loop.
            if (mlen <= 0) {
                continue;
            }

            if (buf.length() < mlen) {
                break;
            }

            // onMessage consumes exactly one frame through getResponse, so each pass shortens buf.
            onMessage();
        }

        return false;
    }

    public void parserStatus(BtMsg mc) {
        TreeNode node = UtilsField.curdev();
        TreeNode t = new TreeNode();
        char[] msg = Hex.hex2char(mc.msg);

        if (node != null && mc.msg.length() < 10) {
        }
    }

    /**
     * Handshake replies are handled first: one type derives the XOR key from the frame's third
     * byte and resends validation; another either clears the password and drops to MODE_SET_RAND,
     * or stores btrand and marks the link valid. Any other frame may complete the pending _req.
     */
    public void onMessage() {
        BtMsg mc = new BtMsg();
        TreeNode t = new TreeNode();

        if (getResponse(mc)) {
            if (mc.trcd == null || mc.type == null) {
                return;
            }

            if (mc.type.equals("")) {
                app_get_cnt_mac(Hex.hex2char(mc.pack.substring(4)), 3, null);
                sendValid();
            } else if (mc.type.equals("")) {
                if (mc.msg.substring(0, 2).equals("")) {
                    UtilsBt.setPaswd("");
                    _paswd = "";
                    btmode = MODE_SET_RAND;
                } else {
                    btrand = mc.trsq + mc.msg;
                    btmode = MODE_VALID;
                    UtilsField.updateBtSt();
                    _recheck = 0;
                }
            } else {
                _cmdlock.lock();

                // 发送数据回调.
                if (_req != null) {
                    _seqlock.lock();

                    // 序号校验, 判断发送的命令,收到的命令;
                    if (_req._seq == null && mc.trcd.equals("")) {
                        if (_req._hbs != null) {
                            _req._hbs.sendEmptyMessage(0);
                        }

                        _req._bleparm = "";
                        t.clear();
                        UtilsField.setRetCode(t,"000000");
                        CmdHelper.sendMessage(_req._slot, 0, t);

                        MediaUtil.onCommand(_req._trcd);

                        // 清空
                        _req = null;
                        UtilsDialog.hideWaiting();
                    } else if (_req._seq.equals(mc.trsq)) {
                        if (_req._hbs != null) {
                            _req._hbs.sendEmptyMessage(0);
                        }

                        _req._bleparm = "";
                        t.clear();
                        UtilsField.setRetCode(t,"000000");
                        CmdHelper.sendMessage(_req._slot, 0, t);

                        MediaUtil.onCommand(_req._trcd);

                        // 清空
                        _req = null;
                        UtilsDialog.hideWaiting();
                    } else if (mc.trcd.equals("")) {
                        if (_req._hbs != null) {
                            _req._hbs.sendEmptyMessage(0);
                        }

                        _req._bleparm = "";
                        t.clear();
                        UtilsField.setRetCode(t,"000000");
                        CmdHelper.sendMessage(_req._slot, 0, t);

                        MediaUtil.onCommand(_req._trcd);

                        // 清空
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }

                    _seqlock.unlock();
                }

                _cmdlock.unlock();
            }
        }
    }

    @Override
    public boolean getResponse(BtMsg mc) {
        // Takes exactly mlen characters and resets mlen, so onRecvice must locate the next header
        // again.
        if (buf.length() >= mlen) {
            String str = buf.substring(0, mlen);

            buf = buf.substring(mlen);   // 去除头与尾巴
            mlen = 0;

            return parseMsg(str, mc);
        }

        return false;
    }

    /**
     * Splits a frame by position: hex characters 0 to 2 become trsq and 2 to 4 the type, which is
     * copied into trcd. Example: "05A1C3" gives trsq "05", type "A1", and onMessage reads "C3"
     * from position 4.
     */
    public boolean parseMsg(String msg, BtMsg mc) {
        if (msg.length() < 4) {
            return false;
        }

        if (chkRsp(msg)) {
            try {
                mc.pack = msg;
                mc.type = mc.pack.substring(2, 4);
                mc.trsq = mc.pack.substring(0, 2);

                mc.trcd = mc.type;
            } catch (java.lang.StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            return true;
        }

        return false;
    }

    /**
     * Accepts every frame, so parseMsg succeeds for any frame of at least four characters.
     */
    public boolean chkRsp(String arg) {
        return  true;
    }

    @Override
    public synchronized void clear() {
        // Nulling the timer after cancel makes repeated calls no-ops.
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    @Override
    public void checkThread() {
        runThread();
    }

    private int _validseq = 0;
    private void runThread() {
        _stimer = System.currentTimeMillis();

        if (BluetoothControl.isConnected()) {
            // Until the link is valid with a 32-character btrand, each tick advances _validseq and
            // every fourth tick resends validation.
            if (btmode < MODE_VALID || btrand.length() != 32) {
                _validseq++;
                int vs = _validseq % 4;
                if (vs == 0) {
                    sendValid();
                }
            }

            // Once validated, _validseq stops changing, so this test gives the same answer on
            // every later tick.
            if (_validseq % 2 == 0) {
                BluetoothControl.onReadRemoteRssi();
            }
        }

        // 请求超时判断
        try {
            // A pending request expires either 5 s after its send or when the current time passes
            // _req._expire minus 3; the caller then gets an empty response on its slot and mode.
            if (_req != null) {
                if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "");
                    _req = null;
                } else if (_stimer > _req._expire-3) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "");
                    _req = null;
                }
            }
        } catch (Exception ie) {
            UtilsDialog.hideWaiting();
            ie.printStackTrace();
        }
    }

    public String getCmd(String trcd, String keys, boolean encode) {

        UtilsField.btkey(null);
        // Every frame, including timer and validation frames, uses a fresh sequence number; after
        // 0xFF it wraps to 0.
        gsSequence++;
        if (gsSequence > 0xFF) {
            gsSequence = 0x00;
        }

        // 数据填充
        keys = (keys + gsFill).substring(0, 30);

        // 域段整理
        if (_req != null && _req._seq.isEmpty()) {
            _req._seq = String.format("", gsSequence);
        }

        // 组织命令;
        String data, str;
        if (!encode) {
            data = String.format("", trcd,gsSequence,keys);
        } else {
            if (btmode < MODE_VALID) {
                data = String.format("", trcd,gsSequence,keys);
            } else {
                data = String.format("",trcd,gsSequence,keys);
            }
        }

        // 校验信息
        char[] bt = Hex.hex2char(data);
        // The checksum is the sum of the unencrypted frame's bytes modulo 256. Example: 0x10 +
        // 0x20 + 0xF0 = 0x120, so 0x20.
        int sum = 0;
        for (int i=0;i<bt.length;i++) {
            sum +=bt[i];
        }
        sum = sum % 256;

        // Before validation the key comes from getMask, after it from btrand. It is stored with
        // setBtKey just before encrypt is called, and only the sequence number and keys are
        // encrypted, while trcd stays plain.
        if (encode) {
            str = String.format("",gsSequence,keys);
            if (btmode < MODE_VALID) {
                data = BluetoothControl.getMask();
            } else {
                data = btrand;
            }
            SpUtil.getInstance().setBtKey(data);
            str = AESEbcHelper.encrypt(str);
            if (btmode < MODE_VALID) {
                data = String.format("",trcd,str);
            } else {
                data = String.format("",trcd,str);
            }
        } else {
            data = String.format("",trcd,gsSequence,keys);
        }

        // The checksum of the plain form is appended even when the body is encrypted.
        data = String.format("",data,sum);

        return data;
    }

    /**
     * Each builder fixes a command code and key field and passes btencode, so encryption follows
     * the one global switch; cmdValid sends _paswd as its keys.
     */
    public String cmdTimer() {
        return getCmd("", "", btencode);
    }

    public String cmdValid() {
        return getCmd("", _paswd, btencode);
    }

    public String cmdBeacon(String para) {
        return getCmd("", para, btencode);
    }

    public String cmdLock(String para) {
        return getCmd("", para, btencode);
    }

    public String cmdUnLock(String para) {
        return getCmd("", para, btencode);
    }

    public String cmdTrunkOpen() {
        return getCmd("", "", btencode);
    }

    public String cmdTrunkClose() {
        return getCmd("", "", btencode);
    }

    /**
     * Appends a key number taken from the current device when one is selected; without a device
     * the parameter is sent unchanged.
     */
    public String cmdStart(String para) {
        TreeNode t = UtilsField.curdev();
        String pass = "";

        if (t != null) {
            String typ = t.get("");
            int key = t.getInt("");
            pass = String.format("", key);
        }

        para = para + (pass.equals("") ? "" : pass);
        return getCmd("", para, btencode);
    }

    public String cmdStop(String para) {
        return getCmd("", para, btencode);
    }

    public String cmdPainc() {
        return getCmd("", "", btencode);
    }

    @Override
    public boolean isValid() {
        return btmode == MODE_VALID;
    }

    /**
     * True in every mode except MODE_UNKNOWN, including the handshake stages.
     */
    public boolean isConnect() {
        return btmode != 0;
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

    @Override
    public String getValid() {
        return cmdValid();
    }

    /**
     * Maps a UI mode to a frame. Modes that talk to the module directly through sendCtrl return
     * "", so sendCmd sends no frame for them. An unmatched mode also returns "".
     */
    @Override
    public String getCmd(String mode, TreeNode p) {
        TreeNode node = UtilsField.curdev();

        if (mode.equals("")) {    // 获取蓝牙软件版本.
            BluetoothControl.sendCtrl("");
            return "";
        } else if (mode.equals("")) { // 解除透传
            return cmdTrunkClose();
        } else if (mode.equals("")) { // 停止充电
            return cmdStop("");
        } else if (mode.equals("")) {  // 停止充电
            return cmdStop("");
        } else if (mode.equals("")) {  // 停止充电
            return cmdStop("");
        } else if (mode.equals("")) {  // 停止充电
            return cmdStop("");
        } else if (mode.equals("")) { // 开始充电
            return cmdStart("");
        } else if (mode.equals("")) { // 开始充电
            return cmdStart("");
        } else if (mode.equals("")) { // 开始充电
            return cmdStart("");
        } else if (mode.equals("")) { // 行为禁用
            // Updates four fields of the current device and pushes a UI update before building the
            // panic frame; this requires a selected device.
            node.set("", "");
            node.set("", "");
            node.set("", "");
            node.set("", "");
            UtilsField.sendUpdate(0,null);

            return cmdPainc();
        } else if (mode.equals("")) { // 开始充电
            return cmdStart("");
        } else if (mode.equals("")) { // 模块升级（扫描方式）
            BluetoothControl.sendCtrl("");
            return "";
        } else if (mode.equals("")) {
            return cmdLock("");
        } else if (mode.equals("")) { // 模块升级（透传方式）
            BluetoothControl.sendCtrl("");
            return "";
        } else if (mode.equals("")) { // 关闭防盗
            return cmdUnLock("");
        } else if (mode.equals("")) { // 防盗报警接收.
            return cmdStart("");
        } else if (mode.equals("")) { // 异动报警设置
            return cmdStart("");
        } else if (mode.equals("")) { // 定时信标.
            return cmdBeacon("");
        } else if (mode.equals("")) { // 关闭防盗报警.
            return cmdBeacon("");
        }
        else if (mode.equals("")) { // 修改密码.
            String curpw = UtilsApp.gsAppCfg().get("");
            // The entered old password must equal the stored one; otherwise the wait dialog is
            // closed, -1 is reported through ctrlAction and no frame is sent.
            if (!UtilsBt.getBlePaswd().equals(UtilsBt.getPaswd(p.get("")))) {
                UtilsDialog.hideWaiting();
                CmdHelper.ctrlAction("", -1, "");
                return "";
            }


            // The new password is kept in _setpaswd and sent after the current one in the key
            // field.
            _setpaswd = UtilsBt.getPaswd(p.get(""));

            return getCmd("", curpw + _setpaswd, btencode);
        }
        else if (mode.equals("")) { // 修改模块Mac地址.
            // Appends the first 6 hex characters (3 bytes) of the name's bytes; the "000000"
            // suffix ensures at least 3 bytes exist. The second field needs at least 14
            // characters.
            String mac = "" + String.format("", p.getInt("idx"));
            mac = mac + Hex.bytesToHexString((p.get("") + "000000").getBytes()).substring(0, 6);

            return getCmd("", mac + p.get("").substring(0, 14), btencode);
        } else if (mode.equals("")) {
            return getCmd("", "" + String.format("", p.get("idx").length()), btencode);
        } else if (mode.equals("")) {
            return getCmd("", "", btencode);
        } else if (mode.equals("")) {
            return getCmd("", "" + Password.encode(p.get("")).substring(0, 13), btencode);
        } else if (mode.equals("")) { //配置蓝牙广播名称
            String szSsid = p.get("");
            // The name is cut to 13 characters, but non-ASCII characters can still encode to more
            // than 13 bytes, and getCmd truncates the key field to 30 hex characters.
            if (szSsid.length() > 13) {
                szSsid = szSsid.substring(0, 13);
            }

            _bt_mod_name = szSsid;

            return getCmd("", "" + Hex.bytesToHexString(szSsid.getBytes()), btencode);
        }

        return "";
    }
}
