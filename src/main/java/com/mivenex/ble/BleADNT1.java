/*
 * Drives a Bluetooth LE car-key device. On connect it builds a validation frame carrying the
 * stored key and sends it through BluetoothControl, and it turns UI command codes into short hex
 * frames built by getCmd(mode, input, valid). Each frame is a fixed prefix, a two-char mode, a
 * rolling one-byte sequence and 12 data chars, optionally AES-encrypted, followed by a one-byte
 * sum of the plaintext. Repeated checkThread passes resend validation, poll RSSI and time out the
 * current and queued requests. Button presses take another path: sendCmd(String, boolean, ...)
 * pairs each press with its release and hands a flag byte to AdvertiseBLE.
 */
package com.mivenex.ble;

import android.os.Message;
import android.util.Log;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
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

public class BleADNT1 extends IBleCmd {
    /**
     * Connection stages in ascending order; sendValid and runThread test btmode < MODE_VALID, so
     * the numbers must keep this order.
     */
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;

    /**
     * Static, so the stage is shared by every instance; setConnect moves it to MODE_GET_RAND on
     * connect and back to MODE_UNKNOWN on disconnect.
     */
    static int btmode = MODE_UNKNOWN;
    static int gsi = 0;
    /**
     * Math.random() * 56 is below 56, so the start value is 0..55 and the % 100 never changes it;
     * getCmd then counts it up and wraps it within one byte.
     */
    static int gsSequence = (int) ((Math.random() * 56) % 100);
    final String gsFill = "00000000000000000000000000000000";

    private Timer _timer;
    private long _stimer; //定时器
    String buf;
    /**
     * Current request, watched by runThread against the 5 s deadline in _thtime and its own
     * _expire; _swapreq is the queued next request, dropped once its _expire has passed.
     */
    CmdRequest _req; //当前发送
    CmdRequest _swapreq; //下一发送
    int mlen = 0;
    int _clrlock = 0;

    private Lock _cmdlock = new ReentrantLock();

    String _uuid; //本机地址对
    long _stime, _thtime, _contime; //发送开始时间
    String _paswd; //连接密码
    String _setpaswd;
    char _spaswd;
    static String btrand = "";
    AdvertiseBLE adble;
    public static boolean btencode=false;
    static String _bt_mod_name="";

    int _init;

    List<String> _cmds = new ArrayList<>();
    Map<String, String> _cmdrsp = new TreeMap<>();

    /**
     * On disconnect it resets the stage, cancels the timer and refreshes the status shown to the
     * user. On connect it runs one check pass, reloads the key and sends validation.
     */
    @Override
    public void setConnect(boolean v) {
        if (!v) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
            return;
        }

        btmode = MODE_GET_RAND;//连接成功时，读取随机数
        checkThread();//检查连接状态和超时
        getkey(); //取得密钥
        sendValid();//发送密钥
        // _recheck only grows here, so from the third connect on each connect clears the stored
        // and local password, after sendValid has already used the old one.
        _recheck++;
        if (_recheck > 2) { //重试两次不成功，清空密码
            UtilsBt.setPaswd("");
            _paswd = "";
        }
        UtilsField.updateBtSt();
    }

    int _recheck = 0;
    //-------------------------------------------------------------------
    public BleADNT1() {
    }

    /**
     * Guarded by _cmdlock so the current request and its timing fields change together.
     */
    @Override
    public void sendCmd(CmdRequest request) {
        _cmdlock.lock();
        _req = request;
        // Clearing _seq lets the next getCmd(mode, input, valid) stamp this request with that
        // frame's sequence, because getCmd only fills an empty _seq.
        request._seq = "";
        getCmd(request._trcd, request._keys);
        _stime = System.currentTimeMillis();
        // runThread answers EC0177 once the clock passes this deadline, 5000 ms after sending.
        _thtime = _stime + 5000;
        if (adble == null) {
            adble = new AdvertiseBLE(MainActivity._mainActivity);
        }
        _cmdlock.unlock();
    }

    @Override
    public void sendFirm(String firmid) {
    }

    @Override
    public void sendFirmCheck(String p1) {
    }

    @Override
    public void sendFirmInfo(String p1) {
    }

    @Override
    public void sendFirmUpdate(String p1) {
    }

    @Override
    public void initFrimUpdate(OnBleMsg vm, int version) {
    }

    /**
     * Tries to take one complete frame from buf through getResponse into a fresh BtMsg.
     */
    public void onMessage() {
        BtMsg btmsg = new BtMsg();
        TreeNode tn = new TreeNode();
        if (getResponse(btmsg)) {
            if (btmsg.trcd != null && btmsg.type == null) {
            }
        }
    }

    /**
     * mlen is the length of the pending frame. Once buf holds at least that many chars, the frame
     * is cut off the front and the rest is kept. Example: buf "ABCDEF" and mlen 4 give msg "ABCD"
     * and leave buf "EF". With mlen 0 an empty string is parsed.
     */
    @Override
    public boolean getResponse(BtMsg btmsg) {
        if (buf.length() >= mlen) {
            String msg = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(msg, btmsg);
        }
        return false;
    }

    @Override
    public synchronized void clear() {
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

    /**
     * Each pass stamps _stimer, then resends validation and reads RSSI while connected, then times
     * out requests.
     */
    private void runThread() {
        _stimer = System.currentTimeMillis();

        if (BluetoothControl.isConnected()) {
            if (btmode < MODE_VALID || btrand.length() != 32) {
                // The counter moves only while not validated or while btrand is not 32 chars. At 4
                // sendValid runs; it calls checkThread again, and that nested pass moves the
                // counter to 5, so it does not resend a second time.
                _validseq++;

                if (_validseq % 4 == 0) {
                    sendValid();
                }
            }

            // The counter is even every second pass while it is moving. Once it stops, RSSI is
            // read on every pass or never, depending on where it stopped.
            if (_validseq % 2 == 0) {
                BluetoothControl.onReadRemoteRssi();
            }

        }
        try {
            if (_swapreq != null) { //下一条指令有效，
                // A queued request past its _expire gets a message with arg2 -999 on its own
                // handler. Then it is dropped together with the collected commands and responses.
                if (_stimer - _swapreq._expire > 0) {
                    Message msg = new Message();//已过期
                    msg.what = 0;
                    msg.arg1 = 0;
                    msg.arg2 = -999; //失败
                    msg.obj = _swapreq;
                    _swapreq._h.sendMessage(msg);
                    _swapreq = null;
                    _cmds.clear();
                    _cmdrsp.clear();
                }
            }
            if (_req != null) { //当前发送有效时检查超时
                // Two ways to time out: 5 s after sendCmd, or within 3 ms of the request's own
                // _expire. Both hide the waiting dialog, answer EC0177 to the request's slot and
                // drop it.
                if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();//隐藏操作提示波
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                } else if (_stimer > _req._expire - 3) {
                    UtilsDialog.hideWaiting();//隐藏操作提示波
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        } catch (Exception e) {
            UtilsDialog.hideWaiting();//隐藏操作提示波
            e.printStackTrace();
        }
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

    /**
     * Sends only in MODE_GET_RAND or MODE_SET_RAND. It loads the key if none is held and sends it
     * as a mode "33" frame. getCmd keeps only the first 12 chars of the key, including its
     * two-char version prefix. Without a key it sets _clrlock once, when a local Bluetooth MAC
     * exists and the user is logged in. Every call ends with a check pass.
     */
    @Override
    public synchronized void sendValid() { //连接成功发送密码，或者定时发送
        if (btmode < MODE_VALID && btmode != MODE_UNKNOWN) {
            if (_paswd==null)
                getkey();
            if (!(_paswd == null || _paswd.isEmpty())) //蓝牙设备有密钥
                BluetoothControl.sendCfg(getCmd("33", _paswd,btencode));//发送密钥
            else {
                if (_clrlock == 0
                        && !UtilsBt.getBTMac().isEmpty()
                        && UtilsField.login()>0)//未解锁次数，本地蓝牙mac地址，查看是否登陆状态
                {
                    _clrlock = 1;
                }
            }
        }
        checkThread();
    }

    /**
     * Only a validated link counts as valid, while isConnect below is true in any stage past
     * MODE_UNKNOWN.
     */
    @Override
    public boolean isValid() {
        return btmode == MODE_VALID;
    }

    public boolean isConnect() {
        return btmode != MODE_UNKNOWN;
    }

    /**
     * Builds _paswd from the configured key scheme, and any other scheme leaves it empty. "01"
     * prefixes the device's own password, and a device without one gives an empty key. "02"
     * prefixes the first 28 chars of the stored key, so that key must be at least 28 long. "03"
     * joins the first 14 chars of the BLE password with the client MAC. Always returns 0.
     */
    int getkey() {//取得密钥
        //钥匙
        String pswd;

        String state = UtilsField.btkey();//存储的密钥
        TreeNode tn = UtilsField.curdev();
        _uuid = UtilsUUID.getClientBtMac();

        //首先取配置的
        _paswd = "";
        pswd = UtilsApp.gsAppCfg().get("application.btble.OF.mode");//取出密钥算法
        if (pswd.equals("01") && !UtilsBt.getBlePaswd().isEmpty()) {
            // 1.0密码
            if (tn != null) {
                _paswd = "01" + tn.get("paswd");
                if (_paswd.equals("01"))//设备没有密码
                    _paswd = "";
            }
        } else if (pswd.equals("02") && !state.isEmpty())
        {//state 为存储的密钥
            _paswd = "02" + state.substring(0, 28);//取前28位
        } else if (pswd.equals("03") && !UtilsBt.getBlePaswd().isEmpty()) {
            // 3.0
            _paswd = "03" + UtilsBt.getBlePaswd().substring(0, 14) + UtilsUUID.getClientBtMac();
        }

        return 0;
    }

    @Override
    public String getValid() {
        return "";
    }

    /**
     * @param mode  命令码
     * @param input 命令数据，补零取前12位
     * @param valid 是否加密
     * @return String
     */
    public String getCmd(String mode, String input,boolean valid) {
        // 防止重复使用流水号
        UtilsField.btkey(null);
        // Pre-increments and wraps past one byte: 255 becomes 256, which is above 0xFF, so it is
        // set to 0.
        gsSequence = ++gsSequence <= 0xFF ? gsSequence : 0;

        // Pads with zeros and then cuts to 12 chars, so "0100" becomes "010000000000" and longer
        // input loses its tail.
        input = input + "0000000000000000" + "0000000000000000" + "0000000000000000" + "0000000000000000000000";
        input = input.substring(0, 12);
        if (_req != null && _req._seq.isEmpty())
            _req._seq = String.format("%02X", gsSequence);

        String data;
        // With a two-char mode the plaintext is 16 + 2 + 2 + 12 = 32 hex chars, which is 16 bytes.
        if (valid)
        {
            data = "0123456789123456";

            data += String.format("%s%02X%s", mode,  gsSequence,
                    (input ).substring(0, 12));
        }
        else{
            data = "0123456789123456";

            data += String.format("%s%02X%s", mode,  gsSequence,
                    (input ).substring(0, 12));
        }

        // The checksum is taken over the plaintext bytes, not the encrypted text, and kept to one
        // byte: a byte sum of 0x1F3 gives 0xF3.
        int bsum = 0;
        for (char b : Hex.hex2char(data))//求明文各字节的加和
            bsum += b;
        int csum = bsum % 256;
        String scrumbletxt="";
        // When encrypting, the mask from BluetoothControl is stored as the Bluetooth key through
        // SpUtil right before AESEbcHelper.encrypt runs.
        if (valid) {
            //AES加密
            String mask = BluetoothControl.getMask();
            SpUtil.getInstance().setBtKey(mask);
            scrumbletxt = AESEbcHelper.encrypt(data);
        }else{
            scrumbletxt = data;
        }




        // 增加校验
        data = String.format("%s%02X", scrumbletxt, csum); //计算总校验和
        return data;
    }

    /**
     * Appends the device's stop delay as a hex byte before building a mode "12" frame. Example: a
     * stopdelay of 60 gives "3C", so "020000" becomes "0200003C".
     */
    public String cmdStart(String cmd) { //默认启动发送30s熄火延时
        TreeNode tn = UtilsField.curdev();
        String delay;
        if (tn != null) {
            String stop_delay=tn.get("stopdelay");
            delay=String.format("%02X", tn.getInt("stopdelay")); //熄火延时
        } else
            delay = "1E";
        // A stop delay of 0, or no current device, falls back to "1E", i.e. 30.
        cmd += delay.equals("00") ? "1E" : delay; //没有设置时用30s
        return getCmd("12", cmd, btencode);
    }

    /**
     * _bg_sdt is the time the held button was first pressed, _trunk_play marks that the trunk
     * sound has played for this hold, and _ls_ctl is the time of the last accepted press.
     */
    long _bg_sdt = 0;
    long _trunk_play = 0;
    long _ls_ctl = 0;//最近一次时间戳

    String _ls_blecode = "";

    @Override
    public synchronized boolean sendCmd(String cmd, boolean onoff, int flag,long time_key_cmd,long time_cc_force_reset) {
        long ctmp = System.currentTimeMillis();
        String atmp;
        atmp = String.format("%X", ctmp);
        String hh = atmp.substring(atmp.length() - 10);
        int btflag = 0;
        if (onoff) {
            // A press is refused when it follows another button's press within 300 ms. Example:
            // pressing 303115 200 ms after pressing 303110 returns false. Repeats of the held code
            // always pass.
            if (_ls_blecode.equals(cmd) || !(_ls_ctl > 0 && (ctmp - _ls_ctl) < 300)) //且连续按下立即返回
                _ls_blecode = cmd;
            else
                return false;
        } else if (_ls_blecode.equals(cmd)) {
            _ls_blecode = "";
        } else {
            return false;
        }
        Log.e("btnst2", cmd + onoff);
        // Unknown codes keep flag 0; the find-car value 0x0C is the 0x04 and 0x08 bits together.
        if (cmd.equals("303110")) {
            btflag = 0x01; //开锁
        } else if (cmd.equals("303115")) {
            btflag = 0x02; //上锁
        } else if (cmd.equals("303101")) {
            btflag = 0x04; //摇头开启
        } else if (cmd.equals("303130")) {
            btflag = 0x08; //后备箱开启
        } else if (cmd.equals("303120")) {
            btflag = 0x0C; //寻车
        }
        int btonoff = 0;
        int hold = 0;
        // The first press records the start time with hold 0, later calls while held measure hold
        // from it, and release resets both times.
        if (onoff) {
            if (_bg_sdt == 0) {
                _bg_sdt = ctmp;
            } else {
                hold = (int) (ctmp - _bg_sdt);
            }
            btonoff = 0x01; //启动
            _ls_ctl = ctmp;
        } else {
            _bg_sdt = 0;
            _ls_ctl = 0;
        }
        String mac = UtilsBt.getBtID();
        // The payload is flag, MAC, button flag and on/off as hex bytes. Example: flag 1, unlock,
        // pressed gives "01" + mac + "0101".
        boolean started = AdvertiseBLE.start(onoff, "88064E54",
                String.format("%02X%s%02X%02X", flag, mac, btflag, btonoff), _bg_sdt,time_key_cmd,time_cc_force_reset);

        // Sound plays only when advertising started. The trunk sound plays once when a hold passes
        // 1200 ms, and a hold under 1000 ms re-arms it; holds from 1000 to 1200 ms change nothing.
        // Other buttons play their sound on release.
        if (started) {
            if (onoff) {
                if (btflag == 0x08) {
                    if (hold < 1000) {
                        _trunk_play = 0;
                    } else if (hold > 1200 && _trunk_play == 0) {
                        _trunk_play = 1;
                        MediaUtil.onCommand(cmd);
                    }
                }
            } else if (btflag != 0x08) {
                MediaUtil.onCommand(cmd);
            }
        }
        return started;
    }

    /**
     * Maps UI codes to mode "12" frames, and unknown codes return "". Codes passed through
     * cmdStart also get the stop delay. Trunk, 303101, unlock and lock also mark only their own
     * flag as "1" on the current device and send a full update, so they need a current device.
     */
    @Override
    public String getCmd(final String cmd, TreeNode paras) {
        String value="";
        TreeNode tn = UtilsField.curdev();
        if (cmd.equals("303130")) {
            value = "08000000";
            tn.set("303130", "1");
            tn.set("303101", "0");
            tn.set("303110", "0");
            tn.set("303115", "0");
            UtilsField.sendUpdate(0, null); //全部更新
            return getCmd("12", value, btencode);
        }
        if (cmd.equals("303131")) {
            value = "00080000";
            return getCmd("12", value, btencode);
        }
        if (cmd.equals("303124")) {
            value = "00002000";
            return getCmd("12", value, btencode);
        }

        if (cmd.equals("303125")) {
            value = "00020000";
            return getCmd("12", value, btencode);
        }

        if (cmd.equals("303126")) {
            value = "00030000";
            return getCmd("12", value, btencode);
        }

        if (cmd.equals("303127")) {
            value = "00070000";
            return getCmd("12", value, btencode);
        }

        if (cmd.equals("303120")) {
            value = "020000";
            return cmdStart(value);
        }

        if (cmd.equals("303121")) {
            value = "030000";
            return cmdStart(value);
        }

        if (cmd.equals("303122")) {
            value = "070000";
            return cmdStart(value);
        }

        if (cmd.equals("303101")) {
            value = "00000100";
            tn.set("303130", "0");
            tn.set("303101", "1");
            tn.set("303110", "0");
            tn.set("303115", "0");
            UtilsField.sendUpdate(0, null); //全部更新
            return getCmd("12", value, btencode);
        }
        if (cmd.equals("303103")) {
            value = "00004000";
            return cmdStart(value);
        }

        if (cmd.equals("303110")) {
            value = "00010000";
            tn.set("303130", "0");
            tn.set("303101", "0");
            tn.set("303110", "1");
            tn.set("303115", "0");
            UtilsField.sendUpdate(0, null); //全部更新
            return getCmd("12", value, btencode);
        }
        if (cmd.equals("303111")) {
            value = "00050000";
            return getCmd("12", value, btencode);
        }
        if (cmd.equals("303115")) {
            value = "01000000";
            tn.set("303130", "0");
            tn.set("303101", "0");
            tn.set("303110", "0");
            tn.set("303115", "1");
            UtilsField.sendUpdate(0, null); //全部更新
            return getCmd("12", value, btencode);
        }
        if (cmd.equals("303116")) {
            value = "05000000";
            return getCmd("12", value, btencode);
        }
        if (cmd.equals("303132")) {
            value = "00040000";
            return cmdStart(value);
        }
        if (cmd.equals("303133")) {
            value = "04000000";
            return cmdStart(value);
        }

        if (cmd.equals("303112"))
        {
            // Exactly 12 chars, so getCmd pads nothing and cuts nothing.
            value = "01000000000A";
            return getCmd("12", value, btencode);
        }
        if (cmd.equals("303117"))
        {
            value = "00000000000B";
            return getCmd("12", value,btencode);
        }
        return "";
    }

    public boolean parseMsg(String s, BtMsg btmsg) {
        return true;
    }

    public boolean chkRsp(String cmd) {
        return true;
    }

    @Override
    public boolean onRecvice(String s) {
        return false;
    }

}
