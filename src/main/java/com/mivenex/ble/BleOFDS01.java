/*
 * Drives a BLE device protocol carried as hex text. getCmd builds frames of FF, a mode byte,
 * command, sequence, a 15-byte payload and a checksum, and when btencode is set it encrypts
 * sequence and payload through AESEbcHelper. onRecvice, getResponse, parseMsg and onMessage turn
 * received hex back into typed frames. The static btmode tracks the handshake and chooses the key:
 * the connection mask below MODE_VALID, btrand after it. A pending CmdRequest in _req, guarded by
 * _cmdlock, is completed with code 000000 when its reply arrives, and multi-part E0 replies for
 * _swapreq are gathered in _cmdrsp.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.IAction;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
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

public class BleOFDS01 extends IBleCmd {
    /**
     * Only MODE_VALID lets sendCmd send; below it getCmd builds mode 11 frames keyed with the
     * connection mask instead of mode 12 frames keyed with btrand.
     */
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;
    /**
     * Guards _req across sendCmd, onMessage and the delayed runnable in sendCmd(String, boolean);
     * _seqlock is only taken while this lock is held.
     */
    private Lock _cmdlock = new ReentrantLock();
    private Lock _seqlock = new ReentrantLock();
    /**
     * Shared by all instances; getCmd raises it before each frame and wraps 255 to 0, so it always
     * fits two hex digits.
     */
    static int gsSequence = 0;
    String buf;
    /**
     * Payloads are padded with these '0' characters and then cut to 30, so short payloads become
     * zero-padded.
     */
    final String gsFill = "00000000000000000000000000000000";
    long _contime;
    long _stime;
    private long _stimer;
    int _init;
    String _uuid;
    String _paswd;
    String _setpaswd;
    char _spaswd;
    CmdRequest _req;
    CmdRequest _swapreq;
    long _thtime;
    private Timer _timer;
    static int gsi = 0;
    static int btmode = 0;
    /**
     * Hex length of the frame expected at the head of buf; 0 makes onRecvice search for a header
     * again before setting it to 40.
     */
    int mlen = 0;
    int _clrlock = 0;
    int _recheck = 0;
    List<String> _cmds = new ArrayList<>();
    /**
     * E0 parts keyed by their two-digit hex index; the TreeMap's string order matches numeric
     * order for same-width hex of one letter case, and a repeated index overwrites instead of
     * raising the count.
     */
    Map<String, String> _cmdrsp = new TreeMap();
    /**
     * Key for mode 12 frames, set by a successful 33 reply; runThread keeps revalidating while it
     * is not 32 characters long.
     */
    static String btrand = "";
    public static boolean btencode = true;
    static String _bt_mod_name = "";

    public BleOFDS01(){
    }

    @Override
    public void sendCmd(CmdRequest req) {
        checkThread();

        if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
            _cmdlock.lock();
            _req = req;
            // An empty _seq lets getCmd(String, String, boolean) stamp the request with the next
            // frame's sequence, which onMessage compares with the echoed trsq.
            req._seq = "";
            getCmd(req._trcd, req._keys);
            _cmdlock.unlock();
        } else {
            // The caller hears back only through _hb, as a what 0 message carrying EC0175 JSON;
            // without _hb there is no reply.
            if (req._hb != null) {
                TreeNode node = new TreeNode();
                node.clear();
                UtilsField.setRetCode(node, "EC0175");
                Message msg = new Message();
                msg.what = 0;
                msg.obj = node.toJson();
                req._hb.sendMessage(msg);
            }
            _req = null;
        }
    }

    /**
     * Builds the validation payload _paswd from application.btble.OF.mode: 01 prefixes the
     * device's stored password, 02 the first 28 characters of btkey, and 03 the first 14
     * characters of the BLE password plus the client MAC. In any other case it stays empty. Always
     * returns 0.
     */
    int getkey() {
        String key = UtilsField.btkey();
        TreeNode node = UtilsField.curdev();

        _uuid = UtilsUUID.getClientBtMac();
        _paswd = "";
        String mode = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
        if (mode.equals("01") && !UtilsBt.getBlePaswd().isEmpty()) {
            if (node != null) {
                _paswd = "01" + node.get("paswd");
                // An empty stored password leaves only the prefix, which is replaced by an empty
                // payload.
                if (_paswd.equals("01"))
                    _paswd = "";
            }
        } else if (mode.equals("02") && !key.isEmpty()) {
            // Two prefix characters plus 28 fill exactly the 30 payload characters getCmd keeps; a
            // btkey shorter than 28 makes substring throw.
            _paswd = "02" + key.substring(0, 28);
        } else if (mode.equals("03") && !UtilsBt.getBlePaswd().isEmpty()) {
            // Anything past the 30th character, here part of the MAC, is cut off by getCmd.
            _paswd = "03" + UtilsBt.getBlePaswd().substring(0, 14) + UtilsUUID.getClientBtMac();
        }
        return 0;
    }

    /**
     * Sends config 11 only in MODE_GET_RAND or MODE_SET_RAND; the checkThread tick runs in every
     * state.
     */
    @Override
    public synchronized void sendValid() {
        if (btmode < MODE_VALID && btmode != MODE_UNKNOWN) {
            BluetoothControl.sendCfg("11");
        }
        checkThread();
    }

    @Override
    public void setConnect(boolean con) {
        if (!con) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
        } else{
            // btmode becomes MODE_VALID at once, so the sendValid below sends nothing; further
            // validation comes from runThread while btrand is not 32 characters.
            btmode = MODE_VALID;
            checkThread();
            getkey();
            sendValid();
            _recheck++;
            UtilsField.updateBtSt();
        }
    }

    /**
     * Cuts complete 40-character frames from buf. Characters are dropped two at a time until the
     * head is FF00, FF11 or FF12, then mlen is set to 40 and onMessage runs once that many are
     * present. For example, AB followed by a full FF12 frame loses AB, and the frame is handled in
     * the same call. Always returns false.
     */
    @Override
    public boolean onRecvice(String data) {
        buf += data;

        while (buf.length() >= 4) {
            if (mlen <= 0 || !buf.substring(0, 2).equals("FF") || (!buf.substring(2, 4).equals("00") && !buf.substring(2, 4).equals("11") && !buf.substring(2, 4).equals("12"))) {
                // skip until a frame header (FF00, FF11 or FF12)
                while (buf.length() >= 4 && (!buf.substring(0, 2).equals("FF") || (!buf.substring(2, 4).equals("00") && !buf.substring(2, 4).equals("11") && !buf.substring(2, 4).equals("12")))) {
                    buf = buf.substring(2);
                }

                if (buf.length() >= 2) {
                    mlen = 40;
                }
            } else {
                if (buf.length() < mlen) {
                    return false;
                }
            }

            // mlen stays 0 only when fewer than two characters remain, so the loop condition then
            // ends the scan.
            if (mlen <= 0) {
                continue;
            }

            // A partial frame stays in buf for the next call.
            if (buf.length() < mlen) {
                break;
            }

            onMessage();
        }

        return false;
    }


    /**
     * Updates a copy of the device's lloc node from a type 69 frame. It rebuilds vst, reads volt,
     * speed, fuel and mileage, sends the node through SendTcpStatus.onStatusBt and finishes a
     * pending ConnTcpStatus wait whose acc state matches.
     */
    public void parserStatus(BtMsg btData) {
        TreeNode dev = UtilsField.curdev();
        TreeNode data = new TreeNode();

        char[] ch = Hex.hex2char(btData.msg);

        // A 40-character frame gives a 30-character msg, covering every field read here; a msg of
        // 10 to 25 characters throws at its first missing field and nothing is sent.
        if (dev != null && btData.msg.length() >= 10) {
            data.copy(dev.node("lloc"));
            try {
                char stat = ch[0];

                String tvst = data.get("vst");
                if (tvst.length() != 16 || tvst.equals("0000000000000000"))
                    tvst = "0000001000000000";

                // New vst is msg digits 2-7, then the bytes at 10-11 and 8-9, then the old vst's
                // last six digits; msg AA112233445566 gives 1122335544 plus the old tail, 16
                // digits in all.
                String nvst = btData.msg.substring(2, 8);
                nvst += btData.msg.substring(10, 12);
                nvst += btData.msg.substring(8, 10);
                nvst += tvst.substring(10);

                data.set("vst", nvst);

                // keep the network state, parseVstStatus overwrites it
                String gsmol = data.get("gsmol");
                String gsmst = data.get("gsmst");
                String gpsol = data.get("gpsol");

                UtilsField.parseVstStatus(data);

                data.set("gsmol", gsmol);
                data.set("gpsol", gpsol);
                data.set("gsmst", gsmst);

                if (!btData.msg.substring(12, 14).equals("FF")) {
                    // One-byte hex fields are stored as decimal, so 3C becomes 60; FF keeps the
                    // existing value.
                    data.set("volt", "" + Integer.parseInt(btData.msg.substring(12, 14), 16));
                }

                if (!btData.msg.substring(14, 16).equals("FF")) {
                    data.set("speed", "" + Integer.parseInt(btData.msg.substring(14, 16), 16));
                }

                if (!btData.msg.substring(16, 18).equals("FF")) {
                    data.set("fuel", "" + Integer.parseInt(btData.msg.substring(16, 18), 16));
                }

                if (!btData.msg.substring(18, 26).equals("FFFFFFFF")) {
                    // Values above 7FFFFFFF overflow Integer.parseInt; the catch then leaves the
                    // update unsent.
                    data.set("mileage", "" + Integer.parseInt(btData.msg.substring(18, 26), 16));
                }

                data.set("tid", UtilsField.tid());

                UtilsField.parseVstStatus(data);

                SendTcpStatus.onStatusBt(data);

                IAction.Delegate wt = ConnTcpStatus.getWait();

                if (wt != null) {
                    // The wait stays pending unless this status's acc state equals the flag it
                    // waits for.
                    if (UtilsField.getStAcc(data) == ConnTcpStatus.getWaitFlag()) {
                        wt.finishExecute(0, null);
                        ConnTcpStatus.clearWait();
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles one frame by type. Completing a request signals _hbs, sets _bleparm to suc, sends
     * 000000 to its slot and clears _req.
     */
    public void onMessage() {
        BtMsg bd = new BtMsg();
        TreeNode ret = new TreeNode();

        if (getResponse(bd)) {
            // parseMsg can return true with type unset after a caught exception; such frames are
            // skipped here.
            if (bd.trcd != null && bd.type != null) {
                if (bd.type.equals("69")) {
                    parserStatus(bd);
                } else if (bd.type.equals("33")) {
                    // A first msg byte of 01 clears both passwords and drops btmode to
                    // MODE_SET_RAND without touching _req.
                    if (bd.msg.substring(0, 2).equals("01")) {
                        UtilsBt.setPaswd("");
                        _paswd = "";
                        btmode = MODE_SET_RAND;
                        return;
                    } else {
                        // In a 40-character frame, trsq (2) plus msg (30) give the 32 characters
                        // runThread expects.
                        btrand = bd.trsq + bd.msg;
                        btmode = MODE_VALID;
                        UtilsField.updateBtSt();
                        _recheck = 0;
                    }
                } else if (bd.type.equals("30")) {
                    UtilsBt.setPaswd(_setpaswd);

                    UtilsDialog.hideWaiting();
                    _cmdlock.lock();
                    if (_req != null) {
                        if (_req._hbs != null)
                            _req._hbs.sendEmptyMessage(0);
                        _req._bleparm = "suc";
                        ret.clear();
                        UtilsField.setRetCode(ret, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, ret);
                        _req = null;
                    }
                    // After completing, the password saved for the device under the current
                    // Bluetooth MAC is cleared and the device list saved.
                    TreeNode devs = UtilsField.devices();
                    TreeNode btdev = devs.node(UtilsBt.getBTMac());
                    btdev.set("paswd", "");
                    UtilsField.saveDevs();
                    _cmdlock.unlock();
                } else if (bd.type.equals("37")) {
                    UtilsDialog.hideWaiting();
                    _cmdlock.lock();
                    if (_req != null) {
                        // Only a 303335 request also renames the Bluetooth device and its stored
                        // tname and tid.
                        if (_req._trcd.equals("303335")) {
                            UtilsBt.setBTName(_bt_mod_name);

                            TreeNode devs = UtilsField.devices();
                            TreeNode btdev = devs.node(UtilsBt.getBTMac());
                            btdev.set("tname", _bt_mod_name);
                            btdev.set("tid", _bt_mod_name);

                            UtilsField.saveDevs(null);
                        }

                        if (_req._hbs != null)
                            _req._hbs.sendEmptyMessage(0);

                        _req._bleparm = "suc";
                        ret.clear();
                        UtilsField.setRetCode(ret, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, ret);
                        _req = null;
                    }
                    _cmdlock.unlock();
                } else if (bd.type.equals("38")) {
                    UtilsDialog.hideWaiting();
                    _cmdlock.lock();
                    if (_req != null) {
                        if (_req._trcd.equals("303331")) {
                            MyApplication.getInstance().setBtIdle(System.currentTimeMillis() + 60 * 1000);
                        }

                        if (_req._hbs != null)
                            _req._hbs.sendEmptyMessage(0);

                        _req._bleparm = "suc";
                        ret.clear();
                        UtilsField.setRetCode(ret, "000000");
                        CmdHelper.sendMessage(_req._slot, 0, ret);
                        _req = null;
                    }
                    _cmdlock.unlock();
                } else if (bd.type.equals("35")) {
                    _cmdlock.lock();
                    if (_req != null) {
                        // Here trcd is always 35, so the test is just _seq being non-null. In that
                        // case the request completes only if _seq equals trsq, and otherwise only
                        // the dialog closes; a null _seq completes at once.
                        if (_req._seq != null || !bd.trcd.equals("35")) {
                            if (_req != null && _req._seq.equals(bd.trsq)) {
                                if (_req._hbs != null)
                                    _req._hbs.sendEmptyMessage(0);

                                _req._bleparm = "suc";
                                ret.clear();
                                UtilsField.setRetCode(ret, "000000");
                                CmdHelper.sendMessage(_req._slot, 0, ret);
                                _req = null;

                                UtilsDialog.hideWaiting();
                            } else {
                                UtilsDialog.hideWaiting();
                            }
                        } else {
                            if (_req._hbs != null)
                                _req._hbs.sendEmptyMessage(0);

                            _req._bleparm = "suc";
                            ret.clear();
                            UtilsField.setRetCode(ret, "000000");
                            CmdHelper.sendMessage(_req._slot, 0, ret);
                            _req = null;

                            UtilsDialog.hideWaiting();
                        }
                    }
                    _cmdlock.unlock();
                } else if (bd.type.equals("E0")) {
                    if (_swapreq == null)
                        return;

                    try {
                        // msg holds the part count (chars 0-1), the index (2-3) and a byte length
                        // (4-5); with length 05, part 01 keeps chars 10-15 and any other part
                        // keeps chars 6-15.
                        if (bd.msg.substring(2, 4).equals("01")) {
                            _cmdrsp.put(bd.msg.substring(2, 4), bd.msg.substring(10, 6 + 2 * Integer.parseInt(bd.msg.substring(4, 6), 16)));
                        } else {
                            _cmdrsp.put(bd.msg.substring(2, 4), bd.msg.substring(6, 6 + 2 * Integer.parseInt(bd.msg.substring(4, 6), 16)));
                        }
                        int rs = 0;
                        // all parts received: join them in part order
                        if (_cmdrsp.size() == (rs = Integer.parseInt(bd.msg.substring(0, 2), 16))) {
                            String rsp = "";
                            Iterator it = _cmdrsp.keySet().iterator();

                            while (it.hasNext()) {
                                rsp += _cmdrsp.get(it.next());
                            }

                            // 303420 needs at least 38 joined characters: body.addr is chars 2-5
                            // and body.value the rest. Shorter data shows a toast yet still
                            // replies, without a body.
                            if (_swapreq._trcd.equals("303420")) {
                                String value = _swapreq._keys.get("value");
                                ret.clear();
                                if (rsp.length() >= 38) {
                                    ret.set("body.addr", rsp.substring(2, 6));
                                    ret.set("body.value", rsp.substring(6));
                                } else {
                                    ToastUtil.makeText("invalid ", 17);
                                }

                                // With _h, the request itself goes in msg.obj (arg2 999) with the
                                // JSON in _rsp; otherwise EC0180 goes to _hb. Both paths reset the
                                // swap state.
                                if (_swapreq._h != null) {
                                    UtilsField.setRetCode(ret, "000000");
                                    Message msg = new Message();
                                    msg.what = 0;
                                    msg.arg1 = 0;
                                    msg.arg2 = 999;
                                    msg.obj = _swapreq;
                                    _swapreq._rsp = ret.toJson();
                                    _swapreq._h.sendMessage(msg);

                                    _swapreq = null;
                                    _cmds.clear();
                                    _cmdrsp.clear();
                                } else {
                                    UtilsField.setRetCode(ret, "EC0180");
                                    Message msg = new Message();
                                    msg.what = 0;
                                    msg.obj = ret.toJson();
                                    _swapreq._hb.sendMessage(msg);

                                    _swapreq = null;
                                    _cmds.clear();
                                    _cmdrsp.clear();
                                }
                            } else if (_swapreq._trcd.equals("303402")) {
                                // 303402 needs data starting with byte 76; the rest is hex-decoded
                                // into body.firmware.
                                if (rsp.length() >= 6 && rsp.substring(0, 2).equals("76")) {
                                    ret.set("body.firmware", Hex.hexStringToString(rsp.substring(2)).toString());
                                } else {
                                    ToastUtil.makeText("invalid ", 17);
                                }

                                if (_swapreq._h != null) {
                                    UtilsField.setRetCode(ret, "000000");
                                    Message msg = new Message();
                                    msg.what = 0;
                                    msg.arg1 = 0;
                                    msg.obj = _swapreq;
                                    _swapreq._rsp = ret.toJson();
                                    _swapreq._h.sendMessage(msg);

                                    _swapreq = null;
                                    _cmds.clear();
                                    _cmdrsp.clear();
                                } else {
                                    UtilsField.setRetCode(ret, "EC0180");
                                    Message msg = new Message();
                                    msg.what = 0;
                                    msg.obj = ret.toJson();
                                    _swapreq._hb.sendMessage(msg);

                                    _swapreq = null;
                                    _cmds.clear();
                                    _cmdrsp.clear();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // Since trcd equals type, a type 12 reply completes the pending request
                    // whatever its sequence, while other types complete it only when _seq equals
                    // trsq. MediaUtil is told the request's transaction code.
                    _cmdlock.lock();
                    if (_req != null) {
                        _seqlock.lock();
                        if (_req._seq != null || !bd.trcd.equals("12")) {
                            if (_req != null && _req._seq.equals(bd.trsq)) {
                                if (_req._hbs != null)
                                    _req._hbs.sendEmptyMessage(0);

                                _req._bleparm = "suc";
                                ret.clear();
                                UtilsField.setRetCode(ret, "000000");
                                CmdHelper.sendMessage(_req._slot, 0, ret);
                                MediaUtil.onCommand(_req._trcd);
                                _req = null;

                                UtilsDialog.hideWaiting();
                            } else {
                                if (bd.trcd.equals("12")) {
                                    if (_req._hbs != null)
                                        _req._hbs.sendEmptyMessage(0);

                                    _req._bleparm = "suc";
                                    ret.clear();
                                    UtilsField.setRetCode(ret, "000000");
                                    CmdHelper.sendMessage(_req._slot, 0, ret);
                                    MediaUtil.onCommand(_req._trcd);
                                    _req = null;

                                    UtilsDialog.hideWaiting();
                                }
                            }
                        } else {
                            if (_req._hbs != null)
                                _req._hbs.sendEmptyMessage(0);

                            _req._bleparm = "suc";
                            ret.clear();
                            UtilsField.setRetCode(ret, "000000");
                            CmdHelper.sendMessage(_req._slot, 0, ret);
                            MediaUtil.onCommand(_req._trcd);
                            _req = null;

                            UtilsDialog.hideWaiting();
                        }
                        _seqlock.unlock();
                    }
                    _cmdlock.unlock();
                }
            }
        }
    }

    /**
     * Resetting mlen to 0 makes onRecvice search for a header again; with mlen 0 the cut is empty
     * and parseMsg rejects it.
     */
    @Override
    public boolean getResponse(BtMsg ret) {
        String pack;
        if (buf.length() >= mlen) {
            pack = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(pack, ret);
        }

        return false;
    }

    public boolean chkRsp(String rsp) {
        return true;
    }

    /**
     * Fills ret with type (chars 4-5), trsq (6-7), msg (up to the two checksum characters) and a
     * trcd equal to type. Caught exceptions still return true with ret partly filled.
     */
    public boolean parseMsg(String rsp, BtMsg ret) {
        if (rsp.length() < 6)
            return false;

        // Below MODE_VALID these two fixed frames clear the password and force MODE_SET_RAND; once
        // valid they are parsed like any other frame.
        if (rsp.equals("FF01010101010101010101010101010101010101")) {
            if (btmode != MODE_VALID) {
                UtilsBt.setPaswd("");
                _paswd = "";
                btmode = MODE_SET_RAND;
                return false;
            }
        } else if (rsp.equals("FF02020202020202020202020202020202020202")) {
            if (btmode != MODE_VALID) {
                UtilsBt.setPaswd("");
                _paswd = "";
                btmode = MODE_SET_RAND;
                return false;
            }
        }

        if (chkRsp(rsp)) {
            try {

                ret.pack = rsp;
                if (btencode) {
                    String  trcd = rsp.substring(2, 4);
                    if (trcd.equals("11")) {
                        // The body between the 6-character header and the checksum must be whole
                        // 32-character blocks, which is one block in a 40-character frame. Mode 11
                        // uses the connection mask as key, mode 12 uses btrand.
                        String data = rsp.substring(6, rsp.length() - 2);
                        if(data.length()%32!=0)
                            return false;
                        String m = BluetoothControl.getMask();
                        SpUtil.getInstance().setBtKey(m);
                        String decryptstr = AESEbcHelper.decrypt(data);
                        // The decrypted body replaces the cipher text, so the offsets below read
                        // it like a plain FF00 frame.
                        rsp = rsp.substring(0, 6) + decryptstr + rsp.substring(rsp.length() - 2);
                    }
                    else if (trcd.equals("12")) {
                        String data = rsp.substring(6, rsp.length() - 2);
                        if(data.length()%32!=0)
                            return false;
                        SpUtil.getInstance().setBtKey(btrand);
                        String decryptstr = AESEbcHelper.decrypt(data);
                        rsp = rsp.substring(0, 6) + decryptstr + rsp.substring(rsp.length() - 2);
                    }
                }

                ret.type = rsp.substring(4, 6);
                ret.trsq = rsp.substring(6, 8);
                ret.msg = rsp.substring(8, rsp.length() - 2);
                ret.trcd = ret.type;
            } catch (StringIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            } catch (NumberFormatException nex) {
                nex.printStackTrace();
            }

            return true;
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

    /**
     * While the link is up and validation or btrand is incomplete, every fourth such call sends
     * config 11 and sets MODE_VALID, and RSSI is read whenever _validseq is even. Calls 1 to 4
     * give RSSI reads on 2 and 4 and config 11 on 4. Once validated the count stops, so RSSI is
     * then read on every call or on none.
     */
    private void runThread() {
        _stimer = System.currentTimeMillis();

        if (BluetoothControl.isConnected()) {
            if (btmode < MODE_VALID || btrand.length() != 32) {
                _validseq++;
                if (_validseq % 4 == 0) {
                    BluetoothControl.sendCfg("11");
                    btmode = MODE_VALID;
                }
            }

            if (_validseq % 2 == 0) {
                BluetoothControl.onReadRemoteRssi();
            }
        }
    }

    private int _validseq = 0;

    // Frame: FF + mode + cmd + seq + payload + checksum of the plain frame
    public String getCmd(String cmd, String data, boolean encode) {
        // Returns the frame as hex, or an empty string if encryption fails. A plain frame with a
        // two-character command is 40 characters: header 4, command 2, sequence 2, payload 30,
        // checksum 2.
        String ret = "";
        UtilsField.btkey(null);

        gsSequence++;

        if (gsSequence > 255) {
            gsSequence = 0;
        }
        data = (data + gsFill).substring(0, 30);

        if (_req != null) {
            // A pending request keeps the sequence of the first frame built for it.
            if (_req._seq.isEmpty())
                _req._seq = String.format("%02X", gsSequence);
        }

        if (encode) {
            char[] mun = Hex.hex2char(btmode < MODE_VALID ? String.format("FF11%s%02X%s", cmd, gsSequence, data) : String.format("FF12%s%02X%s", cmd, gsSequence, data));

            // The checksum is taken over the plain frame, with its 11 or 12 mode byte, before
            // encryption.
            int sum = 0;
            for (char n : mun) {
                sum += (int) n;
            }

            // Only sequence and payload are encrypted; FF, mode and command stay plain for
            // parseMsg.
            data = String.format("%02X%s", gsSequence, data);
            String key = btmode < MODE_VALID ? BluetoothControl.getMask() : btrand;
            SpUtil.getInstance().setBtKey(key);
            String encryptstr = AESEbcHelper.encrypt(data);
            if (encryptstr == null) return "";
            int checkstr = sum % 256;

            data = btmode < MODE_VALID ? String.format("FF11%s%s", cmd, encryptstr) : String.format("FF12%s%s", cmd, encryptstr);

            ret = String.format("%s%02X", data, checkstr);
        } else {
            // The checksum is the byte sum modulo 256: FF00, command 12, sequence 01 and a zero
            // payload give 255+0+18+1 = 274, so the checksum is 12.
            char[] mun = Hex.hex2char(String.format("FF00%s%02X%s", cmd, gsSequence, data));
            int sum = 0;
            for (char n : mun) {
                sum += (int) n;
            }

            ret = String.format("FF00%s%02X%s%02X", cmd, gsSequence, data, sum % 256);
        }
        return ret;
    }

    /**
     * These helpers only build frames; sending is left to the caller.
     */
    public String cmdTimer(){
        return getCmd("34", "", btencode);
    }

    public String cmdValid() {
        return getCmd("33", _paswd, btencode);
    }

    //beacon
    public String cmdBeacon(String data) {
        return getCmd("39", data, btencode);
    }
    public String cmdLock(String data) {
        return getCmd("12", data, btencode);
    }
    public String cmdUnLock(String data) {
        return getCmd("12", data, btencode);
    }
    public String cmdTrunkOpen(){
        return getCmd("12", "08000000", btencode);
    }
    public String cmdTrunkClose(){
        return getCmd("12", "00080000", btencode);
    }
    public String cmdStart(String data) {
        // Appends one stop-delay byte: stopdelay as two hex digits, with 00 or no current device
        // giving 1E.
        TreeNode dev = UtilsField.curdev();

        // stop delay appended to the start payload, default 1E
        String onlock = "";
        if (dev != null) {
            onlock = dev.get("stopdelay");

            onlock = String.format("%02X", dev.getInt("stopdelay"));

            if (onlock.equals("00"))
                onlock = "1E";
        } else {
            onlock = "1E";
        }

        return getCmd("12", data + onlock, btencode);
    }
    public String cmdStop(String data) {
        return getCmd("12", data, btencode);
    }
    public String cmdPainc(){
        return getCmd("12", "00000100", btencode);
    }

    @Override
    public boolean isValid(){
        return btmode == MODE_VALID;
    }

    @Override
    public void sendFirm(String data) {

    }

    @Override
    public void sendFirmInfo(String data) {

    }

    @Override
    public void sendFirmCheck(String data) {

    }

    @Override
    public void sendFirmUpdate(String data) {

    }

    public boolean isConnect() {
        // True in every state but MODE_UNKNOWN, so also before validation; isValid is the stricter
        // test.
        return btmode != MODE_UNKNOWN;
    }

    @Override
    public String getValid(){
        // Building the frame consumes a sequence number and may stamp a pending request's _seq.
        return cmdValid();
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

    // sends the command twice, the second time after 500 ms
    public void sendCmd(final String cmd, final boolean suc) {
        // The repeat runs on the calling thread's Looper, and with suc it completes _req. Without
        // a Looper, myLooper() is null, the Handler constructor throws and the empty catch skips
        // both the repeat and the completion.
        BluetoothControl.sendCfg(cmd);
        try {
            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCfg(cmd);
                    if (suc) {
                        _cmdlock.lock();
                        try {
                            if (_req != null) {
                                TreeNode ret = new TreeNode();
                                ret.clear();
                                UtilsField.setRetCode(ret, "000000");
                                CmdHelper.sendMessage(_req._slot, 0, ret);
                                MediaUtil.onCommand(_req._trcd);
                                _req = null;
                                UtilsDialog.hideWaiting();
                            }
                        } finally {
                            _cmdlock.unlock();
                        }
                    }
                }
            }, 500);
        } catch (Exception ex) {
        }
    }

    @Override
    public void initFrimUpdate(final OnBleMsg btmsg, int pacLen) {
    }

    /**
     * Maps four transaction codes to configs 1402, 1403, 1401 and 1400, sent through
     * sendCmd(String, boolean) with completion; other codes send nothing and leave _req pending.
     * Always returns an empty string, and req is never read.
     */
    @Override
    public String getCmd(String cmd, TreeNode req) {
        UtilsField.curdev();

        if (cmd.equals("303130"))
        {
            sendCmd("1402", true);
        } else if (cmd.equals("303101"))
        {
            sendCmd("1403", true);
        } else if (cmd.equals("303110"))
        {
            sendCmd("1401", true);
        } else if (cmd.equals("303115"))
        {
            sendCmd("1400", true);
        }

        return "";
    }
}
