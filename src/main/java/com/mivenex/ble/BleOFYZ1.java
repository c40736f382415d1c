/*
 * Drives a Bluetooth LE command channel to a vehicle device. App command codes become fixed
 * 20-byte hex frames, which are encrypted through AESEbcHelper when btencode is set, and
 * BluetoothControl.sendCfg sends them. Incoming hex chunks are reassembled into frames and
 * dispatched by type. Connection state lives in the static btmode and btrand fields. One pending
 * request (_req) is completed by a matching reply or dropped with EC0177 by checkThread once its
 * deadline passes. Passthrough requests (303420) are split into several E0 frames, and their reply
 * segments are collected in _cmdrsp until the count equals the total in the reply.
 */
package com.mivenex.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.text.InputType;
import android.widget.EditText;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Hex;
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
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

/**
 * One instance holds the receive buffer and the pending requests, but the authentication state is
 * static and shared by every instance.
 */
public class BleOFYZ1 extends IBleCmd
{
    /**
     * When true, every command built through getCmd's wrappers is encrypted, and incoming
     * FF11/FF12 frames are decrypted in parseMsg.
     */
    public static boolean 	btencode = true;             // tbox 加密算法开启
    /**
     * 0 after a disconnect or a sentinel frame, 1 inside setConnect, 2 after the device rejects
     * the password, 3 once usable. sendCmd refuses every request unless this is 3.
     */
    static int    	btmode;                     // bt 连接认证模式
    /**
     * Set from a successful "33" reply (sequence byte plus payload). It is the AES key for FF12
     * frames, and runThread keeps validating while its length is not 32.
     */
    static String 	btrand = "";                    // bt 随机动态密钥
    int _init;
    /**
     * These four constants hold the same numbers that btmode takes, but the code compares btmode
     * with literals.
     */
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;
    static String btfirm = "";
    static String 	btrandkey = "";    // bt 秘钥
    static String	enbtrand = "";
    static String	enbtfirm = "";
    long 		 _contime;					// 连接时间
    String		 _uuid;						// 手机APP连接蓝牙mac uuid
    String		 _paswd;					// 连接密码
	String		_setpaswd;
	char		_spaswd;
	long 	   	_stime;						// 需要数据请求开始时间
	/**
	 * Deadline in milliseconds for the pending request; runThread answers EC0177 once the clock
	 * passes it.
	 */
	long		   _thtime; 					// 需要数据回复超时时间
    /**
     * Unconsumed incoming hex text; onRecvice trims it so that it starts at a frame header.
     */
    String		   buf;
    /**
     * Expected frame length in hex characters: 0x28 (40 chars, 20 bytes) once a header is found, 0
     * while none is.
     */
    int			   mlen = 0;
    /**
     * The single pending request. Each sendCmd replaces it, and a matching reply or a timeout sets
     * it back to null.
     */
    CmdRequest    _req;										// 手机请求是否有回复
    /**
     * The pending passthrough request, kept apart from _req so that the E0 reply handler can still
     * answer it.
     */
    CmdRequest	   _swapreq = null;
    /**
     * Guards _req while a command is built and while the "30" reply completes it.
     */
    private Lock         _cmdlock = new ReentrantLock();			// send cmds
    
    @Override
    public synchronized void sendCmd(CmdRequest req)
    {
    	// Runs the validation/RSSI tick and times out any older pending request before the new one
    	// replaces it.
    	checkThread();		
		if(btmode != 3 || BluetoothControl.isConnected() == false)
		{
			// Rejected requests are answered only through _hb: one message carrying the EC0175
			// JSON, then an empty message 0. Requests without _hb get no answer.
			if (req._hb != null) {
				TreeNode node = new TreeNode();
				node.clear();
				UtilsField.setRetCode(node, "EC0175");
				Message data = new Message();
				data.what = 0;
				data.obj = node.toJson();
				req._hb.sendMessage(data);
				req._hb.sendEmptyMessage(0);
			}
			_req = null;
			return;
		}
    	_cmdlock.lock();
    	try {
		_req = req; 
    	// Clearing _seq lets getCmd/getCmds stamp the sequence byte of the first frame built,
    	// which replies are later matched against.
    	_req._seq = "";
    	// Passthrough: any earlier segment lists and collected replies are discarded before the
    	// new frames are built.
    	if (req._trcd.equals("303420")) {			// bt 透传指令
    		_cmds.clear();
    		_cmdrsp.clear();
    		_cmds = getCmdSwap(req._trcd, req._keys);
    		_swapreq = req;
    		String cfg = "";
			ControllerHelper.addLoadingText("lang.tips.command");
			ControllerHelper.addLoadingText("lang.tips.conn_tcp");
			ControllerHelper.addLoadingText("lang.tips.request");
			ControllerHelper.addLoadingText("lang.tips.wait_srv");
			// The deadline grows by 5 s per frame. For example, three frames give now + 15000 ms,
			// and _thtime copies it.
			_swapreq._expire = System.currentTimeMillis();
    		for (int i = 0; i < _cmds.size(); i ++) {
    			_swapreq._expire += 5000;
    			cfg += _cmds.get(i);
    		}
    		_thtime = _swapreq._expire;
            // All frames are concatenated and handed to sendCfg in one call.
            BluetoothControl.sendCfg(cfg);
			ControllerHelper.addLoadingText("lang.tips.response");
    	} else {
            _stime = System.currentTimeMillis();
    		// Ordinary commands get a fixed 5 s reply window.
    		_thtime = _stime+5000;
    		String cmd = getCmd(req._trcd, req._keys);
            // An empty frame means getCmd did not recognise the code or encryption returned null;
            // the slot gets EC0179 and nothing is sent.
            if (cmd.isEmpty()) {
				TreeNode node = new TreeNode();
				UtilsField.setRetCode(node, "EC0179");
				CmdHelper.sendMessage(req._slot, 0, node);
            } else {
            	BluetoothControl.sendCfg(cmd);
            }
        }
    	} finally {
    		_cmdlock.unlock();
    	}
    }
    /**
     * Padding appended to a command so that it can be cut to exactly 30 hex characters (15 bytes).
     */
    final String gsFill = "00000000000000000000000000000000";
    
    /**
     * 1 while the password dialog is pending, so repeated sendValid ticks do not open more
     * dialogs. Either dialog button resets it.
     */
    int			 _clrlock = 0; 	// 清除蓝牙连接密码
    /**
     * The dialog is built on the UI thread of the top activity and cannot be dismissed by back or
     * outside touch. Cancel drops the connection and the stored MAC and password. Connect stores
     * an input of four or more characters, rebuilds _paswd with getkey and sends a "33" validation
     * frame.
     */
    public void sendGetPaswd() {

		ConfigActivity.topActivity().runOnUiThread(new Runnable(){
            public void run() {
                final EditText inputServer = new EditText(ConfigActivity.topActivity());
                inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());
                builder.setTitle("密码错误,请重新输入连接密码").setIcon(android.R.drawable.ic_dialog_info).setView(inputServer)
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                BluetoothControl.disconnect();
								UtilsBt.setBTMac("");
								UtilsBt.setPaswd("");
								_paswd = "";
								_clrlock = 0;
                            }
                        });
				builder.setPositiveButton("连接", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final String pswd = inputServer.getText().toString();
						// A short input only shows an alert. _clrlock is still reset, so the next
						// validation tick prompts again.
						if (pswd.length() < 4) {
							UtilsDialog.showAlert("输入错误", "密码至少4位", "确定", null);
						} else {
							UtilsBt.setPaswd(pswd);
							getkey();
							BluetoothControl.sendCfg(getCmd("33", _paswd, btencode));
						}
						_clrlock = 0;
					}
				});
                builder.setCancelable(false);
                builder.show();
            }

        });
	}
    
    @Override
    public void sendValid() {
        if (btmode < 3 && btmode != 0) {
        	if (_lock.tryLock()) {
        		// null means "not derived yet", whereas "" means the device rejected the password.
        		if (_paswd == null) {
        			getkey();
        		}
        		// After a rejection _paswd is "", so validation stops and the user is asked for a
        		// new password once.
        		if (_paswd != null && _paswd.isEmpty() == false) { // 密码错误不再发送校验
        			BluetoothControl.sendCfg(getCmd("33", _paswd, btencode));
        		} else {
        			if (_clrlock == 0) {
                        _clrlock = 1;
        				sendGetPaswd();
        			}
        		}
        		_lock.unlock();
        	}
        }
        checkThread();     
    }

    /**
     * Builds the validation payload according to the configured mode. "01" is the stored password
     * plus "01". "02" is "02" plus the first 28 characters of UtilsField.btkey(), which needs at
     * least 28. "03" is "03" plus the first 14 password characters plus the client Bluetooth MAC.
     * Any other mode, or an empty source, leaves _paswd unchanged. The return value is always 0.
     */
    int getkey() {
        String key = UtilsField.btkey();
        _uuid = UtilsUUID.getClientBtMac();
        String mode = UtilsApp.gsAppCfg().get("application.btble.OFYZ1.mode");
        if (mode.equals("01") && !UtilsBt.getBlePaswd().isEmpty()) {
            _paswd = UtilsBt.getBlePaswd() + "01";
            if (_paswd.equals("01")) {
                _paswd = "";
            }
        } else if (mode.equals("02") && !key.isEmpty()) {
            _paswd = "02" + key.substring(0, 28);
        } else if (mode.equals("03") && !UtilsBt.getBlePaswd().isEmpty()) {
            _paswd = "03" + UtilsBt.getBlePaswd().substring(0, 14) + UtilsUUID.getClientBtMac();
        }
        // An empty result is turned into null so that sendValid derives it again next time.
        if (_paswd != null && _paswd.isEmpty()) {
            _paswd = null;
        }
        return 0;
    }
    
    @Override
   	public void sendFirmCheck(String paths) {    		// 非协议指令, 更新固件
   		return;
   	}
	@Override
	public void sendFirmInfo(String paths) {				// 非协议指令, 更新固件
   		return;	
	}
	@Override
	public void sendFirmUpdate(String paths) {				// 非协议指令, 更新固件
   		return;	
	}
	
	@Override
	public void sendFirm(String paths) {				// 非协议指令, 下载固件
		return;	
	}
	
	@Override
	public void initFrimUpdate(OnBleMsg frialnotify, int res) {		// 非协议指令, 更新固件
		return;
   	}
    
 	@Override
 	public void setConnect(boolean conn) {
		if (conn == false) {
			btmode = 0;
			clear();
			UtilsField.updateBtSt();
		} else {
			btmode = 1;
            checkThread();            
            getkey();
			btmode = 3;
			UtilsField.updateBtSt();
		}
	}
 	
 	@Override
 	public boolean onRecvice(String msg) {
 		if (mlen > 0 && buf.substring(0, 2).equals("FF")) {
 			// The buffer already starts at a valid header, so the chunk is simply appended.
 			if (buf.substring(2, 4).equals("00") || buf.substring(2, 4).equals("01") || buf.substring(2, 4).equals("11") || buf.substring(2, 4).equals("12")) {
 				buf += msg;
 			} else {
 	 			buf += msg;	
 	 			while (buf.length() >= 4) {
 	 				if (buf.substring(0, 2).equals("FF") == false || (buf.substring(2, 4).equals("00") == false && buf.substring(2, 4).equals("01") == false && buf.substring(2, 4).equals("11") == false && buf.substring(2, 4).equals("12") == false)) {
 	 					buf = buf.substring(2);
 	 				} else {
 	 					if (buf.length() >= 4) {
 	 						mlen = 0x28;
 	 					}
 	 					break;
 	 				}
 	 			}
 			}
 		} else {
 			buf += msg;	
 			while (buf.length() >= 4) {
 				if (buf.substring(0, 2).equals("FF") == false || (buf.substring(2, 4).equals("00") == false && buf.substring(2, 4).equals("01") == false && buf.substring(2, 4).equals("11") == false && buf.substring(2, 4).equals("12") == false)) {
 					buf = buf.substring(2);
 				} else {
 					if (buf.length() >= 4) {
 						mlen = 0x28;
 					}
 					break;
 				}
			}
 		}
  		if (mlen > 0 && buf.length() >= mlen)
		{
 			onMessage();
  			// getResponse has already reset mlen. Resetting it again here makes the next call look
  			// for a header afresh.
  			mlen = 0;
  			return true;
		}
 		return false;
 	}
 	
 	/**
 	 * Works on a copy of the device's "lloc" node. The vst value is payload bytes 1–3, then byte
 	 * 5, then byte 4, then the last 6 chars of the previous vst. For example, payload
 	 * "AABBCCDDEEFF…" gives "BBCCDD"+"FF"+"EE"+tail = 16 chars. Volt, speed and fuel are single
 	 * bytes 6, 7 and 8, and mileage is the 4-byte value in bytes 9–12. A payload shorter than
 	 * these fields throws, and the exception is printed.
 	 */
 	public void parserStatus(BtMsg msg) {
 		TreeNode dev = UtilsField.curdev();
        TreeNode lloc = new TreeNode();
		char[] pkg = Hex.hex2char(msg.msg);
		if (dev == null || msg.msg.length() < 5 * 2) {
			return;
		}
		lloc.copy(dev.node("lloc"));
		try {
			int offset = 0;
			int stoff = 0;
			char c0 = pkg[0];
			String vst = lloc.get("vst");
			{	// vst
				// A missing, wrongly sized or all-zero previous vst is replaced by a default, so
				// the 6-char tail always exists.
				if (vst.length() != 0x10 || vst.equals("0000000000000000")) {
					vst = "0000001000000000";
				}
				lloc.set("vst", msg.msg.substring(offset+2, offset+2+6) + msg.msg.substring(offset + 5*2, offset + 5*2 + 2) + msg.msg.substring(offset + 4*2, offset + 4*2 + 2) + vst.substring(10));
				offset += 5;
				// parseVstStatus may overwrite these three fields, so they are saved here and
				// written back.
				String gsmol =  lloc.get("gsmol");
				String gsmst =  lloc.get("gsmst");
				String gpsol =  lloc.get("gpsol");
				UtilsField.parseVstStatus(lloc);
				lloc.set("gsmol", gsmol);
				lloc.set("gpsol", gpsol);
				lloc.set("gsmst", gsmst);
			}
			// volt
			{
				stoff = (offset + 1) * 2;
				lloc.set("volt", "" + Integer.parseInt(msg.msg.substring(stoff, stoff + 2), 16));
				offset += 1;
			}
			// speed
			{
				stoff = (offset + 1) * 2;
				lloc.set("speed", "" + Integer.parseInt(msg.msg.substring(stoff, stoff + 2), 16));
				offset += 1;
			}
			// fuel
			{
				stoff = (offset + 1) * 2;
				lloc.set("fuel", "" + Integer.parseInt(msg.msg.substring(stoff, stoff + 2), 16));
				offset += 1;
			}
			// mileage
			{
				stoff = (offset + 1) * 2;
				lloc.set("mileage", "" + Integer.parseInt(msg.msg.substring(stoff, stoff + 8), 16));
				offset += 4;
			}
			{	// tid
				lloc.set("tid", UtilsField.tid());
			}
			{	// status
				UtilsField.parseVstStatus(lloc);
			}
			UtilsField.sendUpdate(0, null);
        }
		catch (NullPointerException e) { e.printStackTrace(); }
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * The first payload byte selects the layout. Bit 0x02 carries status and updates the live lloc
	 * node; bit 0x08 with second byte 82 carries air data. Any exception is swallowed.
	 */
	public void parserStatus69(BtMsg msg) {
		TreeNode dev = UtilsField.curdev();
		char[] pkg = Hex.hex2char(msg.msg);
		if (dev == null || msg.msg.length() < 5 * 2) {
			return;
		}
		TreeNode lloc = dev.node("lloc");
		try {
			int offset = 0;
			int stoff = 0;
			char c0 = pkg[0];
			if ((pkg[0] & 0x02) > 0) {
				{	// vst
					String vst = lloc.get("vst");
					if (vst.length() != 0x10 || vst.equals("0000000000000000")) {
						vst = "0000001000000000";
					}
					lloc.set("vst", msg.msg.substring(offset + 2, offset + 2 + 6) + msg.msg.substring(offset + 5 * 2, offset + 5 * 2 + 2) + msg.msg.substring(offset + 4 * 2, offset + 4 * 2 + 2) + vst.substring(10));
					offset += 5;
				}
				// volt
				{
					stoff = (offset + 1) * 2;
					lloc.set("volt", "" + Integer.parseInt(msg.msg.substring(stoff, stoff + 2), 16));
					offset += 1;
				}
				// speed
				{
					stoff = (offset + 1) * 2;
					lloc.set("speed", "" + Integer.parseInt(msg.msg.substring(stoff, stoff + 2), 16));
					offset += 1;
				}

				UtilsField.sendUpdate(0, null);
				IAction.Delegate wait = ConnTcpStatus.getWait();
                UtilsField.parseVstStatus(lloc);
                UtilsField.updateDevStatus(lloc);
				// A TCP-side action waiting for a particular ACC state is finished once the parsed
				// state equals its flag.
				if (wait != null && UtilsField.getStAcc(lloc) == ConnTcpStatus.getWaitFlag()) {
					wait.finishExecute(0, null);
					ConnTcpStatus.clearWait();
				}
			} else if ((pkg[0] & 0x08) > 0) {
				if (msg.msg.substring(2, 4).equals("82")) {
					// Needs at least 15 bytes. Hex chars 4..30 are taken, and the two 3-digit
					// fields at chars 14–16 and 17–19 are rewritten as byte-swapped 4-digit
					// values. For example, "123456" becomes "2301"+"5604", which makes the string
					// two chars longer.
					if (msg.msg.length() >= (2 * 15)) {
						String newmsg = msg.msg.substring(4, 30);
						int val0 = Integer.parseInt(newmsg.substring(14, 17), 16);
						int val1 = Integer.parseInt(newmsg.substring(17, 20), 16);
						String v0 = String.format("%04X", val0);
						String v1 = String.format("%04X", val1);
						newmsg = newmsg.substring(0, 14) + v0.substring(2, 4) + v0.substring(0, 2) + v1.substring(2, 4) + v1.substring(0, 2) + newmsg.substring(20);
						ToastUtil.makeText(newmsg + " of:" + msg.msg.substring(4, 30), 17);
						// Byte 5 of the rewritten data minus 40; for example, 0x41 (65) gives
						// "25".
						lloc.set("temp", "" + (Integer.parseInt(newmsg.substring(10, 12), 16) - 40));
						dev.set("fmtmp", UtilsField.getStTempStr(dev));
						{ // airclean
							lloc.set("airclean", Base64Encoder.encode(Hex.hexToBytes(newmsg)));	
						}
						UtilsField.sendUpdate(0, null);
					}
				}
			} 
		}
		catch (Exception EX) { }
	}

 	/**
 	 * Takes one frame through getResponse and dispatches on its type byte. Replies that complete
 	 * _req answer its slot with 000000, signal _hbs and hide the waiting dialog.
 	 */
 	public void onMessage() 
 	{
 		BtMsg mMsg = new BtMsg();
  		TreeNode node = new TreeNode();
 		if(getResponse(mMsg)) {
 		// parseMsg can return true while leaving type or trcd null after a caught parsing error;
 		// such frames are ignored here.
 		if (mMsg.trcd != null && mMsg.type != null)
 			if(mMsg.type.equals("69"))
 			{
 				parserStatus69(mMsg);
			}else if(mMsg.type.equals("33") || mMsg.type.equals("33")){					// 连接验证
				// A first payload byte of 01 is a rejection. Clearing the password and dropping to
				// mode 2 makes sendValid open the password dialog.
				if (mMsg.msg.substring(0, 2).equals("01")){		// invalid
                    UtilsBt.setPaswd("");
                    _paswd = "";
					btmode = 2;
					ToastUtil.makeText("密码错", 17);
				} else {										// success
					// The session key is the sequence byte plus the payload, and later FF12 frames
					// are encrypted and decrypted with it.
					btrand = mMsg.trsq + mMsg.msg;
					btmode = 3;
					sendDate();
					UtilsField.updateBtSt();
					ToastUtil.makeText("验证成功", 17);
				}
 			}
 			else if(mMsg.type.equals("30"))
 			{
 				// set password
				UtilsBt.setPaswd(_setpaswd);
				UtilsDialog.hideWaiting();
				_cmdlock.lock();
 				if(_req != null ){
					if(_req._hbs != null)
 						_req._hbs.sendEmptyMessage(0);
 					_req._bleparm = "suc";
					node.clear();
					UtilsField.setRetCode(node, "000000");
					CmdHelper.sendMessage(_req._slot, 0, node);
					_req = null;
				}
				_cmdlock.unlock();
 			}else if(mMsg.type.equals("34")){
 			}else if(mMsg.type.equals("3F")){
				node = new TreeNode();
				node.set("body.data", mMsg.msg);
	            UtilsField.parseAir(mMsg.msg);
				UtilsField.sendUpdate(0, null);
			}
			else if(mMsg.type.equals("E0"))	// 透传指令
 			{
 				if (_swapreq == null)
 					return;
 				try{
	 				// Segment layout: byte 0 is the total, byte 1 the index (the TreeMap key),
	 				// byte 2 the length n; the data is hex chars 6..6+2n. Index 01 skips its first
	 				// two data bytes. For example, "020105AABBCCDDEE" stores "CCDDEE" under "01".
	 				if (mMsg.msg.substring(2, 4).equals("01")) {
	 					_cmdrsp.put(mMsg.msg.substring(2, 4), mMsg.msg.substring(10, 6+2*Integer.parseInt(mMsg.msg.substring(4, 6), 16)));
	 				} else {
	 					_cmdrsp.put(mMsg.msg.substring(2, 4), mMsg.msg.substring(6, 6+2*Integer.parseInt(mMsg.msg.substring(4, 6), 16)));
	 				}
	 				final int total = Integer.parseInt(mMsg.msg.substring(0, 2), 16);
	 				// The TreeMap iterates keys in order, so the segments are joined by index once
	 				// all have arrived.
	 				if (_cmdrsp.size() == total) {
	 					String rsp = "";
	 					for(String key:_cmdrsp.keySet()){
	 						rsp = rsp + _cmdrsp.get(key);
	 					}
	 					if (_swapreq._trcd.equals("303420")) {
	 						String swap = _swapreq._keys.get("value");
	 						node.clear();
	 						// At least 19 bytes: addr is bytes 1–2 and value is everything from
	 						// byte 3.
	 						if(rsp.length() >= 19*2) {
	 							node.set("body.addr", rsp.substring(1*2, 1*2+4));
	 							node.set("body.value", rsp.substring(3*2));
	 						}else {
								ToastUtil.makeText("无效数据长度", 17);
	 						}
							if(_swapreq._hb != null) {
								UtilsField.setRetCode(node, "000000");
 								Message data = new Message();
								data.what = 0;
								data.obj = node.toJson();
								_swapreq._hb.sendMessage(data);
	 							_swapreq = null;
	 							_cmds.clear();
	 							_cmdrsp.clear();
	 						} else {
								UtilsField.setRetCode(node, "EC0180");
 								Message data = new Message();
								data.what = 0;
								data.obj = node.toJson();
								_swapreq._hb.sendMessage(data);
	 							_swapreq = null;
	 							_cmds.clear();
	 							_cmdrsp.clear();
	 						}
	 					}
	 				}
 	 				} catch (Exception e) {
                        e.printStackTrace();
	 				}
 			}
 			else if(mMsg.type.equals("39"))
 			{
 				// Records lock/unlock timestamps for beacon commands, using the pending request's
 				// code or, with no request, the inherited pkecmd.
 				if (_req != null)
 				{
 					if (_req._trcd.equals("303117")) 
 					{
 						BLESend._tmunlock = System.currentTimeMillis();
 						pkecmd = "";
 					}
 					else if (_req._trcd.equals("303112")) 
 					{
 						BLESend._tmlock = System.currentTimeMillis();
 						pkecmd = "";
 					}
 					else if (_req._trcd.equals("303119")) 
 					{
 						pkecmd = "";
 					}
 					_req = null;
 				}
 				else
 				{
 					if (pkecmd.equals("303117")) 
 					{
 						BLESend._tmunlock = System.currentTimeMillis();
 						pkecmd = "";
 					}
 					else if (pkecmd.equals("303112")) 
 					{
 						BLESend._tmlock = System.currentTimeMillis();
 						pkecmd = "";
 					}
 					else if (pkecmd.equals("303119")) 
 					{
 						pkecmd = "";
 					}
 				}
 			}
 			else if(mMsg.type.equals("35"))
 			{
 				if (_req == null) {
 					return;
 				}
 				if(mMsg.trcd.equals("35"))
 				{
					if(_req._hbs != null)
 						_req._hbs.sendEmptyMessage(0);
 					_req._bleparm = "suc";
					node.clear();
					UtilsField.setRetCode(node, "000000");
					CmdHelper.sendMessage(_req._slot, 0, node);
	 				UtilsDialog.hideWaiting();
	 				_req = null; 
 				} 
 				else if (_req._seq.equals(mMsg.trsq) == true)
 				{
 					if(_req._hbs != null)
 						_req._hbs.sendEmptyMessage(0);
 					_req._bleparm = "suc";
					node.clear();
					UtilsField.setRetCode(node, "000000");
					CmdHelper.sendMessage(_req._slot, 0, node);
 					_req = null; 	 					
 	 				UtilsDialog.hideWaiting();
 				}
 			}
 			else if(mMsg.type.equals("3B"))
 			{
 				// Only requests built by the air-clean branches of getCmd, whose _bleparm holds a
 				// 3032… code, are completed by a 3B reply.
 				if (_req != null && _req._bleparm.contains("3032")) {
 					if(_req._hbs != null)
 						_req._hbs.sendEmptyMessage(0);
 					_req._bleparm = "suc";
					node.clear();
					UtilsField.setRetCode(node, "000000");
					CmdHelper.sendMessage(_req._slot, 0, node);
 	 				UtilsDialog.hideWaiting();
 	 				_req = null; 
 				}
 			} else if(_req != null && (_req._seq != null || mMsg.trcd.equals("12") == false) && _req._seq.equals(mMsg.trsq) == true)
 			{
 				if(_req._hbs != null)
 					_req._hbs.sendEmptyMessage(0);
 				_req._bleparm = "suc";
				node.clear();
				UtilsField.setRetCode(node, "000000");
				CmdHelper.sendMessage(_req._slot, 0, node);
 				_req = null; 
 				UtilsDialog.hideWaiting();
 			} else if(_req != null && _req._seq == null && mMsg.trcd.equals("12") == true)
 			{
 				if(_req._hbs != null)
 					_req._hbs.sendEmptyMessage(0);
 				_req._bleparm = "suc";
				node.clear();
				UtilsField.setRetCode(node, "000000");
				CmdHelper.sendMessage(_req._slot, 0, node);
 				_req = null; 
 				UtilsDialog.hideWaiting();
 			}
 		}
 	}
 	
 	@Override
	public boolean getResponse(BtMsg rst)
	{
		if(buf.length() >= mlen)
		{
			String pack = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(pack, rst);
		}
		return false;
	}
 	
	 /**
	  * Frames shorter than 6 chars are rejected. The two fixed sentinel frames clear the stored
	  * password, login and Bluetooth state and disconnect, and return false. Every other frame is
	  * decoded into type (hex 4–6), trsq (6–8) and msg (8 up to the 2-char checksum). For example,
	  * "FF0033" + "05" + payload + "CC" gives type "33" and trsq "05".
	  */
	 public boolean parseMsg(String pack, BtMsg rst)
	 {
		 if (pack.length() < 6) {
			 return false;
		 } else if (pack.equals("FF01010101010101010101010101010101010101") 
				 || pack.equals("FF02020202020202020202020202020202020202")) {
	        UtilsBt.setPaswd("");
	        _paswd = "";
	        UtilsField.setLogin(-1);
	        UtilsBt.clear();
			UtilsField.setBtOnline("", false);
			// The relogin action is started only when a session was active.
			if (btmode != 0) {
				btmode = 0;
				BluetoothControl.disconnect();
				CmdHelper.ctrlAction("actions.sys.relogin", -1, "");
	        } else {
	        	BluetoothControl.disconnect();
				btmode = 0;
				return false;
	        }
			return false;
		 } else if(chkRsp(pack)) {
	     	try
	     	{
	     		rst.pack = pack;
	     		if (btencode) {
	     			// The encrypted body lies between the 6-char header and the checksum and must
	     			// be whole 16-byte blocks (32 hex chars). FF11 frames use
	     			// BluetoothControl.getMask() as the key; FF12 frames use btrand.
	     			if (pack.substring(2, 4).equals("11")) {
	     				String data = pack.substring(6, pack.length() - 2);
	     				if (data.length() % 32 != 0) {
	     					return false;
	     				}
	     				String bmask = BluetoothControl.getMask();
	     				SpUtil.getInstance().setBtKey(bmask);
	     				pack = pack.substring(0, 6) + AESEbcHelper.decrypt(data) + pack.substring(pack.length() - 2);
	     			} else if (pack.substring(2, 4).equals("12")) {
	     				String data = pack.substring(6, pack.length() - 2);
	     				if (data.length() % 32 != 0) {
	     					return false;
	     				}
	     				SpUtil.getInstance().setBtKey(btrand);
	     				pack = pack.substring(0, 6) + AESEbcHelper.decrypt(data) + pack.substring(pack.length() - 2);
	     			}
	     		}
	     		rst.type = pack.substring(4, 6);
	     		rst.trsq = pack.substring(6, 8);
	     		rst.msg = pack.substring(8, pack.length()-2);
	     		rst.trcd = rst.type;
	     	}catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
	 		} catch (NumberFormatException e) {
				e.printStackTrace();
	 		}
	     	return true;
		 }
	     return false;
	 }
	 
	public boolean chkRsp(String pack)
	{
		return true;
	}

	@Override
	public void clear()
	{
		_lock.lock();
		if(_timer != null)
		{
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}
	
	@Override
	public void checkThread()
	{
		runThread();
	}
	
	/**
	 * Each call stamps the current time and, while connected and not fully validated, advances
	 * _validseq and calls sendValid on every 4th call. _validseq moves only while validating, so
	 * after validation the RSSI test gives the same answer on every call. A pending request past
	 * _thtime, or within 3 ms of its _expire, is answered with EC0177 and dropped.
	 */
	private void runThread()
	{
		_stimer = System.currentTimeMillis();
		if (BluetoothControl.isConnected())
		{
			if (btmode < 3 || btrand.length() != 32) {
				_validseq ++;
				if (_validseq % 4 == 0) {
					sendValid();
				}
			}
			if (_validseq % 2 == 0) {
				BluetoothControl.onReadRemoteRssi();
			}
		}
		try	
 		{
			if(_req != null)
	 		{
	 			if(_stimer > _thtime)
	 			{
	 				UtilsDialog.hideWaiting();
	 				UtilsMsg.response(_req._slot, _req._mode, "EC0177");
	 				_req = null;
	 			}
	 			else if(_stimer > _req._expire-3)
	    		{
	 				UtilsDialog.hideWaiting();
	    			UtilsMsg.response(_req._slot, _req._mode, "EC0177");
	    			_req = null;
	    		}
	 		}
		}
		catch(Exception ex)
		{
 				UtilsDialog.hideWaiting();
		}
	}
	
	/**
	 * Frames of the current passthrough request, rebuilt by each sendCmd for 303420.
	 */
	List<String> _cmds = new ArrayList<String>();
	/**
	 * Passthrough reply segments keyed by their two-hex-char index, so iteration follows index
	 * order.
	 */
	Map<String, String> _cmdrsp = new TreeMap<String, String>();;
	long _packseq = 1;
	
	/**
	 * Only 303420 produces frames. The inner command is "EF", a length byte (bytes + 1), an
	 * operation byte, then addr+value when operator is "1", or addr alone otherwise. It is cut
	 * into 24-char chunks; for example, 40 chars give maxid 2 and chunks of 24 and 16. Each chunk
	 * becomes an unencrypted E0 frame.
	 */
	public List<String> getCmdSwap(String cmd, TreeNode param) {	// 蓝牙透传指令
		List<String> cmds = new ArrayList<String>();
		if (cmd.equals("303420") == false)
			return cmds;
		long id = _packseq;
		String text = param.get("addr") + param.get("value");
		String newcmd = "";
		if(param.get("operator").equals("1")) {
			newcmd = String.format("EF%02X57", text.length()/2+1) + text;
		} else {
			newcmd = String.format("EF%02X52", param.get("addr").length()/2+1) + param.get("addr");
		}
		int len = 24;
		int maxid = newcmd.length() / len + (newcmd.length() % len > 0 ? 1:0);
		int seq = 1;
		while (newcmd.isEmpty() == false) {
			String txt = "";
			if (newcmd.length() > len) {
				txt = newcmd.substring(0, len);
				newcmd = newcmd.substring(len);	
			} else {
				txt = newcmd; 
				newcmd = "";
			}
			cmds.add(getCmds("E0", id, maxid, seq, txt, false));
			seq ++;
		}
		return cmds;
	}
	/**
	 * The payload is total, index and length bytes plus the chunk, padded or cut to 30 hex chars.
	 * A 24-char chunk plus the 6 header chars fills it exactly. The first frame stamps _swapreq's
	 * sequence.
	 */
	private String getCmds(String type, long seq, int max, int idx, String paramText, boolean encode) {
		UtilsField.btkey(null);
		// tag type state payload crc
		String ss = String.format("%02X", max) + String.format("%02X", idx);
		ss += String.format("%02X", paramText.length()/2) + paramText;
		ss = (ss + "0000000000000000000000000000").substring(0, 15 * 2);
		if (_swapreq != null && _swapreq._seq.isEmpty()) {
	    	_swapreq._seq = String.format("%02X", seq);
	    }
		String body = "";
		if (encode) {
			body = String.format("FF12%s%02X%s", type, seq, ss);
		} else {
			body = String.format("FF00%s%02X%s", type, seq, ss);
		}
		LogManager.i("EXTRA_DATA BLE Send", body);
		char[] pack = Hex.hex2char(body);
		// The checksum is the sum of the plaintext frame's byte values mod 256. It is appended
		// after the ciphertext as well.
		int check = 0;
		for(int i = 0; i < pack.length; i++)
		{
			check += pack[i];
		}
		check = (check % 256);
		String res = "";
		if (encode) {
			String buf = String.format("%02X", seq) + ss;
			String bmask = btrand;
			SpUtil.getInstance().setBtKey(bmask);
			buf = AESEbcHelper.encrypt(buf);
			if (buf == null) return "";
			if(btmode < 3)
				res = String.format("FF11%s%s", type, buf);
			else
				res = String.format("FF12%s%s", type, buf);
		} else {
			res = String.format("FF00%s%02X%s", type, seq, ss);
		}
	    return String.format("%s%02X", res, check);
	}

	/**
	 * gsSequence wraps from 0xFF back to 0 and is shared by all instances. The command is padded
	 * with gsFill and cut to 30 hex chars, so longer commands are truncated. An unencrypted frame
	 * is then FF00 + type + seq + 30 chars + checksum, which is 40 chars, the length onRecvice
	 * expects. An encryption failure returns "".
	 */
	public String getCmd(String type, String cmd, boolean encode)
	{
		UtilsField.btkey(null);
		gsSequence++;
		if(gsSequence > 0xff)
			gsSequence = 0x00;
		String ss = cmd + gsFill;
		String bt = ss.substring(0, 15 * 2);
		// Only the first frame built for a request stamps its sequence, which replies are matched
		// against in onMessage.
		if (_req != null && _req._seq.isEmpty()) {
			_req._seq = String.format("%02X", gsSequence);
		}
		String body = "";
		if (encode) {
			if(btmode < 3)
				body = String.format("FF11%s%02X%s", type, gsSequence, bt);
			else
				body = String.format("FF12%s%02X%s", type, gsSequence, bt);
		} else {
			body = String.format("FF00%s%02X%s", type, gsSequence, bt);
		}
		char[] pack = Hex.hex2char(body);
		int check = 0;
		for(int i = 0; i < pack.length; i++)
		{
			check += pack[i];
		}
		check = (check % 256);
		String res = "";
		if (encode) {
			// Sequence plus payload is 32 hex chars, exactly one 16-byte block. Before validation
			// the key comes from BluetoothControl.getMask(), afterwards from btrand.
			String buf = String.format("%02X", gsSequence) + bt;
			String bmask = "";
			if(btmode < 3)
				bmask = BluetoothControl.getMask();
			else
				bmask = btrand;			
			SpUtil.getInstance().setBtKey(bmask);
			buf = AESEbcHelper.encrypt(buf);
			if (buf == null) return "";
			if(btmode < 3)
				res = String.format("FF11%s%s", type, buf);
			else
				res = String.format("FF12%s%s", type, buf);
		} else {
			res = String.format("FF00%s%02X%s", type, gsSequence, bt);
		}
	    return String.format("%s%02X", res, check);
	}
	public String cmdTimer()
	{
		return getCmd("34", "", btencode);
	}
	public String cmdValid()
	{
		return getCmd("33", _paswd, btencode);
	}
	public String cmdBeacon(String cmd)
	{
		return getCmd("39", cmd, btencode);
	}
	public String cmdLock(String cmd)
	{
		return getCmd("12", cmd, btencode);
	}
	public String cmdUnLock(String cmd)
	{
		return getCmd("12", cmd, btencode);
	}
	public String cmdTrunkOpen()
	{
		return getCmd("12", "08000000", btencode);
	}
	public String cmdTrunkClose()
	{
		return getCmd("12", "00080000", btencode);
	}
	/**
	 * Appends a one-byte duration from the device's stopdelay, with 1E when there is no device or
	 * the value is zero. For example, opt "020000" becomes "0200001E".
	 */
	public String cmdStart(String opt)
	{
		TreeNode dev = UtilsField.curdev();
		String s = "1E";
		if (dev != null) {
			String val = dev.get("stopdelay"); // 发动机停止延时时长
			s = String.format("%02X", dev.getInt("stopdelay"));
		}
		if (s.equals("00"))
			s = "1E";
		return getCmd("12", opt + s, btencode);
	}
	public String cmdStop(String opt)
	{
		return getCmd("12", opt, btencode);
	}
	public String cmdPainc()
	{
		return getCmd("12", "00000100", btencode);
	}
	
	@Override
	public boolean isValid() {
		if (btmode == 3) {
			return true;
		}
		return false;
	}
	
	public boolean isConnect() {
		if (btmode != 0) {
			return true;
		}
		return false;
	}
	
	@Override
	public String getValid()
	{
		return cmdValid();
	}
	
	public String cmdAirclean(String param) {
		return getCmd("3B", "82" + param, btencode);
	}
	
	/**
	 * Sent after each successful validation: an air-clean frame whose trailing field is the
	 * current time formatted as ymdhis.
	 */
	public void sendDate() {
		long st = System.currentTimeMillis()/1000;
		BluetoothControl.sendCfg(cmdAirclean("00000000000000" + DateTime.format(st, "ymdhis", 0)));
	}
    
    @Override
    public String getCmd(String code, TreeNode param) {
		long st = System.currentTimeMillis()/1000;
		if (code.equals("303130")) {				// 打开后备箱
			return cmdTrunkOpen();
		} else if (code.equals("303131")) {			// 关闭后备箱
			return cmdTrunkClose();
		} else if (code.equals("303096")) {			// 锁车/解锁
			if (param.get("mode").equals("1")) {
				return getCmd("12", "02000000", btencode); // 车门锁止
			} else {
				return getCmd("12", "00020000", btencode); // 车门解锁
			}
		} else if (code.equals("303124")) {			// 熄火锁车
			return cmdStop("00002000");
		} else if (code.equals("303125")) {			// 解锁熄火
			return cmdStop("00020000");
		} else if (code.equals("303126")) {			// 不锁车熄火
			return cmdStop("00030000");
		} else if (code.equals("303127")) {			// 锁车不熄火
			return cmdStop("00070000");
		} else if (code.equals("303120")) {			// 启动
			return cmdStart("020000");
		} else if (code.equals("303121")) {			// 遥控启动
			return cmdStart("030000");
		} else if (code.equals("303122")) {			// 一键启动
			return cmdStart("070000");
		} else if (code.equals("303101")) {			// 寻车鸣笛
			return cmdPainc();
		} else if (code.equals("303103")) {			// 熄火闪灯
			return cmdStart("00004000");
		} else if (code.equals("303098")) {			// 闪灯
			if (param.get("mode").equals("1")) {
				return cmdLock("00010000");				// 关闭车门
			} else {
				return cmdUnLock("01000000");				// 解锁车门
			}
			
		} else if (code.equals("303110")) {			// 关闭车门
			return cmdLock("00010000");
		} else if (code.equals("303111")) {			// 锁止车门
			return cmdLock("00050000");
		} else if (code.equals("303115")) {			// 解锁车门
			return cmdUnLock("01000000");
		} else if (code.equals("303116")) {			// 后备箱解锁
			return cmdUnLock("05000000");
		} else if (code.equals("303112")) {			// 蓝牙锁车
			return cmdBeacon("01000000");
		} else if (code.equals("303117")) {			// 蓝牙闪灯
			return cmdBeacon("00000000");
		} else if (code.equals("303132")) {			// 触碰锁车
			return cmdStart("00040000");
		} else if (code.equals("303133")) {			// 触碰解锁
			return cmdStart("04000000");
		} else if (code.equals("303330")) {			// bt 设置密码	exc()
			// Payload is the configured head, the first 14 chars of the new password (which must
			// be at least that long) and the client MAC. _setpaswd waits for the "30" reply.
			String head = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
			_setpaswd = param.get("paswd");
			String data = head + _setpaswd.substring(0, 14) + UtilsUUID.getClientBtMac();
			return getCmd("30", data, btencode);
		}  else if (code.equals("303331")) {		// bt 设置该档位名称   +set()
			// Slot record: "01", the index as two decimal digits, the first 6 hex chars of the
			// name's bytes (the "000000" suffix guarantees three bytes) and the first 14 password
			// chars.
			String vstmark = "01" + String.format("%02d", param.getInt("idx"));
			String pname = param.get("pname") + "000000";
			vstmark += Hex.bytesToHexString(pname.getBytes()).substring(0, 12 - 6);
			String data = vstmark + param.get("paswd").substring(0, 14);
			return getCmd("38", data, btencode);
		} else if (code.equals("303332")) {		// bt 同步数据起始位数   exc()
			// Sends the length of the idx string as two decimal digits, not the index itself.
			String data = "02" + String.format("%02d", param.get("idx").length()); 
			return getCmd("38", data, btencode);
		} else if (code.equals("303333")) {		// bt 同步数据结束   exc()
			String data = "0300"; 
			return getCmd("38", data, btencode);
		} else if (code.equals("303334")) {		// bt 设置账户密码	exc()
			String data = "0400" + Password.encode(param.get("paswd")).substring(0, 14); 
			return getCmd("38", data, btencode);
		} else if (code.equals("303210")) {		// bt 打开风洗	exc()
			_req._bleparm = "303210";
			String data = "01" + String.format("%04X", param.getInt("delay")) + "00000000" + DateTime.format(st, "ymdhis", 0); 
			return cmdAirclean(data);
		} else if (code.equals("303211")) {		// bt 关闭风洗	exc()
			_req._bleparm = "303211";
			String data = "09000000000000" + DateTime.format(st, "ymdhis", 0); 
			return cmdAirclean(data);
		} else if (code.equals("303212")) {		// bt 开启预洗	exc()
			_req._bleparm = "303212";
			String data = "02000000000000" + DateTime.format(st, "ymdhis", 0); 
			return cmdAirclean(data);
		} else if (code.equals("303213")) {		// bt 关闭预洗	exc()
			_req._bleparm = "303213";
			String data = "0A000000000000" + DateTime.format(st, "ymdhis", 0); 
			return cmdAirclean(data);
		} else if (code.equals("303214")) {		// bt 开启自清洁	exc()
			_req._bleparm = "303214";
			String data = "03000000000000" + DateTime.format(st, "ymdhis", 0); 
			return cmdAirclean(data);
		} else if (code.equals("303215")) {		// bt 关闭自清洁	exc()
			_req._bleparm = "303215";
			String data = "0B000000000000" + DateTime.format(st, "ymdhis", 0); 
			return cmdAirclean(data);
		} else if (code.equals("303220")) {		// bt 设备信息查询	exc()
			_req._bleparm = "303220";
			String data = "010F0100000000" + DateTime.format(st, "ymdhis", 0); 
			return cmdAirclean(data);
		} else if (code.equals("303222")) {		// bt 打开负氧离子	exc()
			_req._bleparm = "303222";
			String data = "04000000000000" + DateTime.format(st, "ymdhis", 0); 
			return cmdAirclean(data);
		} else if (code.equals("303223")) {		// bt 负氧离子等级	exc()
			_req._bleparm = "303223";
			String level = param.get("mode");
			// Level 09 maps to 08, 08 to 07, 07 to 06, and any other level to 05.
			if(level.equals("09")) {
				String data = "08000000000000" + DateTime.format(st, "ymdhis", 0); 
				return cmdAirclean(data);
			} else if(level.equals("08")) {
				String data = "07000000000000" + DateTime.format(st, "ymdhis", 0); 
				return cmdAirclean(data);
			} else if(level.equals("07")) {
				String data = "06000000000000" + DateTime.format(st, "ymdhis", 0); 
				return cmdAirclean(data);
			} else {
				String data = "05000000000000" + DateTime.format(st, "ymdhis", 0); 
				return cmdAirclean(data);
			}
		}else if (code.equals("303221")) {		// 数据推送 1:车外PM2.5，2:车内PM2.5
			_req._bleparm = "303221";
			int c1 = param.getInt("upload1");
			int c2 = param.getInt("upload2");
			// The two upload values are packed as 16-bit hex fields ahead of the timestamp.
			String data = "100000" + String.format("%04X%04X", c1, c2) + DateTime.format(st, "ymdhis", 0);
			return cmdAirclean(data);
		}

		return "";
	}
    
    /**
     * Counts validation ticks in runThread; every 4th sends validation and even values trigger an
     * RSSI read.
     */
    private int _validseq = 0;
    private Timer 		 _timer;                    // 定时器
   	private      long    _stimer;             // 当前时间
    private Lock         _seqlock = new ReentrantLock();				// cmd sequences
    /**
     * Serialises sendValid and clear; sendValid only tries it.
     */
    private Lock         _lock = new ReentrantLock();
    static int 			     gsi = 0;
    static int 		     gsSequence = 0;

	@Override
	public int bleShake() {
		if (btmode == 3) {
			BluetoothControl.sendCfg(cmdBeacon("80000000"));
			MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
		}
		return 1;
	}
	@Override
	public int bleLock(){
		return 0;
	}
	@Override
	public int bleUnLock(){
		return 0;
	}
}
