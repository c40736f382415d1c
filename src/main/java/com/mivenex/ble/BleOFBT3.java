/*
 * Drives a BLE link to a vehicle device. It builds hex command frames, runs a handshake that moves
 * btmode from MODE_UNKNOWN through MODE_GET_RAND or MODE_SET_RAND to MODE_VALID, reassembles and
 * decodes 40-character reply frames, and completes the single pending CmdRequest when its reply
 * arrives. sendCmd stores the request in _req and sends the frame from getCmd. onRecvice buffers
 * incoming hex, getResponse cuts one frame, parseMsg decodes it and onMessage dispatches it by
 * type. runThread, reached through checkThread, times out the pending request and resends
 * validation. btmode, btrand and the frame sequence counter are static, so every instance shares
 * them.
 */
package com.mivenex.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.IAction;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;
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

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds at most one outstanding request in _req, and _cmdlock guards it between sendCmd and the
 * completion branches of onMessage.
 */
public class BleOFBT3 extends IBleCmd
{
	int _init;
	/**
	 * Set to MODE_UNKNOWN on disconnect, MODE_GET_RAND on connect, MODE_SET_RAND when a reset
	 * frame arrives and MODE_VALID on a type 33 reply; getCmd picks header FF11 below MODE_VALID
	 * and FF12 at it.
	 */
	static int btmode = 0;
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;
	/**
	 * Built from the sequence and body of the type 33 reply and used as the AES key once valid;
	 * runThread keeps revalidating while its length is not 32.
	 */
	static String btrand = "";
	private Lock _cmdlock = new ReentrantLock();
	private Lock _seqlock = new ReentrantLock();
	/**
	 * The request waiting for a reply, or null; cleared on reply, timeout or a getCmd exception.
	 */
	CmdRequest _req;

	/**
	 * When false, getCmd sends FF00 frames with a plain body and parseMsg skips decryption.
	 */
	public static boolean btencode = true; //true 开启加密; false 关闭加密

	@Override
	public void sendCmd(CmdRequest req)
	{
		// Runs the timeout and revalidation pass first, so it happens even when this request is
		// rejected below.
		checkThread();
		// Before validation or without a link the request is dropped at once and only its _hb
		// handler is signalled.
		if (btmode != MODE_VALID || !BluetoothControl.isConnected())
		{
			if (req._hb != null) req._hb.sendEmptyMessage(0);
			_req = null;
			return;
		}

		// The lock covers setting _req and building its frame, so a reply cannot complete a
		// request whose sequence is not yet assigned; the empty _seq lets getCmd fill in the new
		// sequence number.
		_cmdlock.lock();
		_req = req;
		_req._seq = "";
		String cmd;
		try {
			cmd = getCmd(req._trcd, req._keys);
		} catch (RuntimeException e) {
			_req = null;
			_cmdlock.unlock();
			throw e;
		}
		// _thtime is the 5-second deadline that runThread checks.
		_stime = System.currentTimeMillis();
		_thtime = _stime + 5000;

		// getCmd returns an empty string for an unknown code or a failed encryption, so the caller
		// gets EC0179 at once instead of waiting for the timeout.
		if (cmd.isEmpty())
		{
			TreeNode _rslt = new TreeNode();
			_rslt.clear();
			UtilsField.setRetCode(_rslt, "EC0179");
			CmdHelper.sendMessage(req._slot, 0, _rslt);
		}
		else BluetoothControl.sendCfg(cmd);

		_cmdlock.unlock();
	}

	public BleOFBT3() { _init = 0; }

	/**
	 * Padding that getCmd appends so that every body can be cut to exactly 30 hex characters.
	 */
	final String gsFill = "00000000000000000000000000000000";
	static int gsi = 0;
	/**
	 * One-byte frame counter shared by all instances; it wraps from 255 back to 0.
	 */
	static int gsSequence = 0;

	/**
	 * mlen is the length of the frame being collected, in hex characters, or 0 while no header is
	 * recognised; buf holds received hex that has not been consumed.
	 */
	int mlen = 0;
	String buf;
	/**
	 * Validation body: a two-character mode prefix followed by key material, or empty when none is
	 * available.
	 */
	String _paswd = "";
	String _uuid = "";

	/**
	 * Set to 1 while the password dialog is open, so sendValid does not stack dialogs; each dialog
	 * button resets it.
	 */
	int _clrlock = 0;
	private Lock _lock = new ReentrantLock();
	private Timer _timer;		//定时器
	/**
	 * Incremented only on passes while unvalidated; it sets the cadence of validation resends and
	 * RSSI reads in runThread.
	 */
	private int _validseq = 0;
	private long _stimer;

	@Override
	public void clear()
	{
		// Cancels and drops the timer, if there is one, under _lock.
		_lock.lock();
		if (null != _timer)
		{
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}
	long _thtime;
	long _stime;

	@Override
	public void checkThread()
	{
		runThread();
	}

	private void runThread()
	{
		// Example: while unvalidated, _validseq goes 1, 2, 3, 4, so validation is resent on every
		// 4th pass and RSSI is read on every 2nd. Once valid the counter stops, so RSSI is then
		// read on every pass or on none, depending on its last parity.
		_stimer = System.currentTimeMillis();
		if (BluetoothControl.isConnected())
		{
			if (btmode < MODE_VALID || btrand.length() != 32)
			{
				if (++_validseq % 4 == 0) sendValid();
			}

			if (_validseq % 2 == 0) BluetoothControl.onReadRemoteRssi();
		}

		try
		{
			if (null != _req)
			{
				// There are two deadlines, 5 seconds after sending or 3 ms before the request's
				// own _expire; either one answers EC0177 and drops the request.
				if (_stimer > _thtime)//超过5秒
				{
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				}
				else if (_stimer > _req._expire - 3)
				{
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				}
			}
		}
		catch (Exception e)
		{
			// A failure while answering only hides the waiting dialog and leaves _req as it is.
			UtilsDialog.hideWaiting();
		}
	}

	/**
	 * Builds _paswd from the link config mode: 01 gives the stored BLE password, 02 gives the
	 * first 28 characters of the terminal's key, and 03 gives the first 14 characters of the BLE
	 * password plus the client MAC. Any other mode, or an empty source, leaves _paswd unchanged.
	 * The result is always 0.
	 */
	int getkey()
	{
		String belPaswd = UtilsField.btkey(UtilsField.tid());
		_uuid = UtilsUUID.getClientBtMac();
		String mode = BluetoothControl.bleCfg().get("mode");
		if (mode.equals("01") && !UtilsBt.getBlePaswd().isEmpty())
		{
			_paswd = "01" + UtilsBt.getBlePaswd();
			if (_paswd.equals("01")) _paswd = "";
		}
		else if (mode.equals("02") && !belPaswd.isEmpty())
		{
			_paswd = "02" + belPaswd.substring(0, 28);
			if (_paswd.equals("02")) _paswd = "";
		}
		else if (mode.equals("03") && !UtilsBt.getBlePaswd().isEmpty())
		{
			_paswd = "03" + UtilsBt.getBlePaswd().substring(0, 14) + UtilsUUID.getClientBtMac();
			if (_paswd.equals("03")) _paswd = "";
		}

		return 0;
	}

	/**
	 * Used after a reset frame and reads the app config mode rather than the link config. Modes 01
	 * and 03 empty _paswd, so the next sendValid rebuilds it through getkey. Mode 02 uses the
	 * password that UtilsBt derives from "000000".
	 */
	boolean setkeyDef()
	{
		String belPaswd = UtilsField.btkey(UtilsField.tid());
		_uuid = UtilsUUID.getClientBtMac();
		String mode = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
		if (mode.equals("01") && !UtilsBt.getBlePaswd().isEmpty())
		{
			_paswd = "";
		}
		else if (mode.equals("02") && !belPaswd.isEmpty())
		{
			_paswd = "02" + UtilsBt.getPaswd("000000");
			if (_paswd.equals("02")) _paswd = "";
		}
		else if (mode.equals("03") && !UtilsBt.getBlePaswd().isEmpty())
		{
			_paswd = "";
		}

		return true;
	}

	/**
	 * Runs right after validation. If _paswd is still the default-derived value, it rebuilds the
	 * key and sends it in a type 30 frame, the same type used to set a password.
	 */
	boolean checkPaswd()
	{
		if (_paswd == null) return false;
		if (_paswd.equals("02" + UtilsBt.getPaswd("000000")))
		{
			getkey();
			BluetoothControl.sendCfg(getCmd("30", _paswd, btencode));
		}

		return true;
	}

	@Override
	public void sendValid()
	{
		// tryLock makes a concurrent caller skip instead of block. It acts only in MODE_GET_RAND
		// or MODE_SET_RAND, and with no key available it prompts the user once.
		if (btmode < MODE_VALID && btmode != MODE_UNKNOWN && _lock.tryLock())
		{
			if (_paswd == null || _paswd.isEmpty()) getkey();
			if (_paswd != null && !_paswd.isEmpty())
			{
				BluetoothControl.sendCfg(getCmd("33", _paswd, btencode));
			}
			else if (_clrlock == 0)
			{
				_clrlock = 1;
				sendGetPaswd();
			}
			_lock.unlock();
		}

		checkThread();
	}

	public void sendGetPaswd()
	{
		// The dialog must be built on the UI thread of the top activity.
		ConfigActivity.topActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final EditText inputServer = new EditText(ConfigActivity.topActivity());
				inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());
				builder.setTitle("密码错误,请重新输入连接密码")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(inputServer)
						.setNegativeButton("取消", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Cancel drops the link and forgets the stored MAC and password.
								BluetoothControl.disconnect();
								UtilsBt.setBTMac("");
								UtilsBt.setPaswd("");
								_paswd = "";
								_clrlock = 0;
							}
						});
				builder.setPositiveButton("连接", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						String svr = inputServer.getText().toString();
						// With fewer than 4 characters only an alert appears; because _clrlock is
						// reset below, a later sendValid can prompt again.
						if (svr.length() < 4)
						{
							UtilsDialog.showAlert("输入错误", "密码至少4位", "确定", null);
						}
						else
						{
							UtilsBt.setPaswd(svr);
							_paswd = UtilsBt.getPaswd(svr);
							// getkey runs after the entered password is applied, so a configured
							// mode with a non-empty source may replace the _paswd just set.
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

	/**
	 * Firmware operations do nothing in this implementation.
	 */
	@Override public void sendFirmInfo(String s)	{	}
	@Override public void sendFirmUpdate(String s)	{	}
	@Override public void sendFirmCheck(String s)	{	}
	@Override public void sendFirm(String s)	{	}
	@Override public void initFrimUpdate(IBleCmd.OnBleMsg f, int fsize)	{	}

	@Override
	public void setConnect(boolean bConn)
	{
		// On disconnect the mode and timer are reset. On connect the mode becomes MODE_GET_RAND
		// before checkThread runs, so its sendValid may load the key before the getkey call below.
		if (!bConn)
		{
			btmode = MODE_UNKNOWN;
			clear();
			UtilsField.updateBtSt();
			return;
		}
		btmode = MODE_GET_RAND;
		checkThread();
		getkey();
		UtilsField.updateBtSt();
	}

	@Override
	public boolean onRecvice(String msg)
	{
		// While a recognised header is at the front of buf, chunks are simply appended. Otherwise
		// buf drops two characters at a time until it starts with FF plus 00, 01, 02, 11 or 12, or
		// until fewer than 6 remain. Example: "A1FF12..." loses "A1".
		if (mlen > 0 && buf.substring(0, 2).equals("FF") && (buf.substring(2, 4).equals("00")||buf.substring(2, 4).equals("01")||buf.substring(2, 4).equals("02")||buf.substring(2, 4).equals("11")||buf.substring(2, 4).equals("12")))
		{
			buf += msg;
		}
		else
		{
			buf += msg;

			while (buf.length() >= 6 && (!buf.substring(0, 2).equals("FF") || (!buf.substring(2, 4).equals("00")&&!buf.substring(2, 4).equals("01")&&!buf.substring(2, 4).equals("02")&&!buf.substring(2, 4).equals("11")&&!buf.substring(2, 4).equals("12"))))
			{
				buf = buf.substring(2);
			}

			if (buf.length() >= 2) mlen = 40;
		}
		// Dispatches one complete frame per call; any further frame left in buf waits for the next
		// chunk.
		if (mlen > 0 && buf.length() >= mlen)
		{
			onMessage();
			return true;
		}

		return false;
	}

	public void parserStatus(BtMsg msg)
	{
		TreeNode _cur = UtilsField.curdev();
		TreeNode _curPlus = new TreeNode();

		char[] hex = Hex.hex2char(msg.msg);
		// Needs a current device and at least 10 characters of body.
		if (_cur == null || msg.msg.length() < 10) return;
		_curPlus.copy(_cur.node("lloc"));

		try
		{
			String old = _curPlus.get("vst");
			String vst = old;
			// vst must have 16 hex characters, so a default is used when it is missing or all
			// zero. Example: a body of "00AABBCCDDEE..." gives "AABBCC" + "EE" + "DD" + the old
			// vst from position 10, with those two bytes swapped.
			if (vst.length() != 16 || vst.equals("0000000000000000"))
			{
				vst = "0000001000000000";
			}
			vst = msg.msg.substring(2, 8) + msg.msg.substring(10, 12) + msg.msg.substring(8, 10) + vst.substring(10);
			_curPlus.set("vst", vst);

			// The network fields are saved before and restored after parseVstStatus, so a BLE
			// frame leaves them as they were.
			String gsmol = _curPlus.get("gsmol");
			String gsmst = _curPlus.get("gsmst");
			String gpsol = _curPlus.get("gpsol");

			UtilsField.parseVstStatus(_curPlus);
			_curPlus.set("gsmol", gsmol);
			_curPlus.set("gpsol", gpsol);
			_curPlus.set("gsmst", gsmst);

			// FF, or FFFFFFFF for mileage, means no value. Example: "1E" sets volt to 30. A
			// mileage above 7FFFFFFF makes parseInt throw, which the catch below absorbs.
			if (!msg.msg.substring(12, 14).equals("FF"))
			{
				_curPlus.set("volt", "" + Integer.parseInt(msg.msg.substring(12, 14), 16));
			}
			if (!msg.msg.substring(14, 16).equals("FF"))
			{
				_curPlus.set("speed", "" + Integer.parseInt(msg.msg.substring(14, 16), 16));
			}
			if (!msg.msg.substring(16, 18).equals("FF"))
			{
				_curPlus.set("fuel", "" + Integer.parseInt(msg.msg.substring(16, 18), 16));
			}
			if (!msg.msg.substring(18, 26).equals("FFFFFFFF"))
			{
				_curPlus.set("mileage", "" + Integer.parseInt(msg.msg.substring(18, 26), 16));
			}

			_curPlus.set("tid", UtilsField.tid());
			UtilsField.parseVstStatus(_curPlus);
			SendTcpStatus.onStatusBt(_curPlus);

			IAction.Delegate _waitHandler = ConnTcpStatus.getWait();
			// The waiting action fires once, when the ACC state matches its flag, and is then
			// cleared.
			if (null != _waitHandler && UtilsField.getStAcc(_curPlus) == ConnTcpStatus.getWaitFlag())
			{
				_waitHandler.finishExecute(0, null);
				ConnTcpStatus.clearWait();
			}
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Holds the password from a set-password request; it is stored only when the type 30 reply
	 * confirms it.
	 */
	String _setpaswd;
	char _spaswd;

	public void onMessage()
	{
		// Type 69 updates status and 33 completes validation. Types 30, 38 and 39 complete any
		// pending request; 35 and all other types complete it only when the sequence matches.
		BtMsg msg = new BtMsg();
		TreeNode _rslt = new TreeNode();
		if (!getResponse(msg))
		{
			return;
		}

		if (null == msg.trcd || msg.type == null) return;
		if (msg.type.equals("69")) parserStatus(msg);
		else if (msg.type.equals("33"))
		{
			btrand = msg.trsq + msg.msg;
			btmode = MODE_VALID;
			UtilsField.updateBtSt();
			checkPaswd();
		}
		else if (msg.type.equals("30"))
		{

			if (_setpaswd != null) UtilsBt.setPaswd(_setpaswd);
			UtilsDialog.hideWaiting();

			_cmdlock.lock();
			if (_req != null)
			{
				if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
				_req._bleparm = "suc";
				_rslt.clear();
				UtilsField.setRetCode(_rslt, "000000");
				CmdHelper.sendMessage(_req._slot, 0, _rslt);
				_req = null;
			}
			_cmdlock.unlock();
		}
		else if (msg.type.equals("38"))
		{
			UtilsDialog.hideWaiting();
			_cmdlock.lock();
			if (_req != null)
			{
				// After request 303331 the idle deadline moves 60 seconds ahead.
				if (_req._trcd.equals("303331")) MyApplication.getInstance().setBtIdle(System.currentTimeMillis() + 60000);
				if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
				_req._bleparm = "suc";
				_rslt.clear();
				UtilsField.setRetCode(_rslt, "000000");
				CmdHelper.sendMessage(_req._slot, 0, _rslt);
				_req = null;
			}
			_cmdlock.unlock();
		}
		else if (msg.type.equals("39"))
		{
			UtilsDialog.hideWaiting();
			_cmdlock.lock();
			BLESend._tmlock = BLESend._tmunlock = System.currentTimeMillis();
			if (_req != null)
			{
				if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
				_req._bleparm = "suc";
				_rslt.clear();
				UtilsField.setRetCode(_rslt, "000000");
				CmdHelper.sendMessage(_req._slot, 0, _rslt);
				_req = null;
			}
			_cmdlock.unlock();
		}
		else if (msg.type.equals("35"))
		{
			_cmdlock.lock();
			// Example: a command sent with sequence 0x1A has _seq "1A", and only a reply whose
			// characters 6 to 8 read "1A" completes it.
			if (_req != null && _req._seq == null && msg.trcd.equals("35"))
			{
				if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
				_req._bleparm = "suc";
				_rslt.clear();
				UtilsField.setRetCode(_rslt, "000000");
				CmdHelper.sendMessage(_req._slot, 0, _rslt);
				_req = null;
				UtilsDialog.hideWaiting();
			}
			else if (_req != null && _req._seq.equals(msg.trsq))
			{
				if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
				_req._bleparm = "suc";
				_rslt.clear();
				UtilsField.setRetCode(_rslt, "000000");
				CmdHelper.sendMessage(_req._slot, 0, _rslt);
				_req = null;
				UtilsDialog.hideWaiting();
			}
			else if (_req != null) UtilsDialog.hideWaiting();
			_cmdlock.unlock();
		}
		else
		{
			_cmdlock.lock();
			if (_req != null)
			{
				// _seqlock is taken inside _cmdlock and also guards the sequence comparison.
				_seqlock.lock();
				if (_req._seq == null && msg.trcd.equals("12"))
				{
					if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
					_req._bleparm = "suc";
					_rslt.clear();
					UtilsField.setRetCode(_rslt, "000000");
					CmdHelper.sendMessage(_req._slot, 0, _rslt);
					_req = null;
					UtilsDialog.hideWaiting();
				}
				else if (_req._seq.equals(msg.trsq))
				{
					if (_req._hbs != null) _req._hbs.sendEmptyMessage(0);
					_req._bleparm = "suc";
					_rslt.clear();
					UtilsField.setRetCode(_rslt, "000000");
					CmdHelper.sendMessage(_req._slot, 0, _rslt);
					_req = null;
					UtilsDialog.hideWaiting();
				}
				_seqlock.unlock();
			}
			_cmdlock.unlock();
		}
	}

	@Override
	public boolean getResponse(BtMsg rsp)
	{
		// Cuts the first mlen characters as one frame, keeps the rest, and resets mlen so that
		// onRecvice searches for the next header.
		String pack = buf;
		if (buf.length() >= mlen)
		{
			pack = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
		}
		else return false;

		return parseMsg(pack, rsp);
	}

	public boolean parseMsg(String vpack, BtMsg msg)
	{
		if (vpack.length() < 6) return false;
		// These two fixed frames act as reset signals: the stored password becomes "000000", the
		// default key is loaded and the mode becomes MODE_SET_RAND. The false result stops
		// onMessage.
		if (vpack.equals("FF01010101010101010101010101010101010101"))
		{
			UtilsBt.setPaswd("000000");
			setkeyDef();
			btmode = MODE_SET_RAND;
			return false;
		}
		if (vpack.equals("FF02020202020202020202020202020202020202"))
		{
			UtilsBt.setPaswd("000000");
			setkeyDef();
			btmode = MODE_SET_RAND;
			return false;
		}

		// chkRsp always accepts, so every frame of at least 6 characters is parsed.
		if (chkRsp(vpack))
		{
			try
			{
				String spack = vpack;
				msg.pack = spack;
				if (btencode)
				{
					// The body between the 6-character header and the 2-character checksum must be
					// whole 16-byte blocks. Example: a 40-character frame has a 32-character body,
					// which is one block. FF11 decrypts with the link mask and FF12 with btrand.
					String mode = spack.substring(2, 4);
					if (mode.equals("11"))
					{
						String data = spack.substring(6, spack.length() - 2);
						if (data.length() % 32 != 0) return false;
						String mask = BluetoothControl.getMask();
						SpUtil.getInstance().setBtKey(mask);
						mask = AESEbcHelper.decrypt(data);
						vpack = vpack.substring(0, 6) + mask + vpack.substring(vpack.length() - 2);
					}
					else if (mode.equals("12"))
					{
						String data = spack.substring(6, spack.length() - 2);
						if (data.length() % 32 != 0) return false;
						// The key is set through setBtKey just before each AESEbcHelper call.
						SpUtil.getInstance().setBtKey(btrand);
						data = AESEbcHelper.decrypt(data);
						vpack = vpack.substring(0, 6) + data + vpack.substring(vpack.length() - 2);
					}
					// only the frame header is logged, the decrypted body may carry key material
					Log.e("bleEXTRA_DATA decode", vpack.substring(0, 6));
				}
				// If a substring fails, the exception is caught and true is still returned, but
				// type or trcd stays null, so onMessage ignores the frame.
				msg.type = vpack.substring(4, 6);
				msg.trsq = vpack.substring(6, 8);
				msg.msg = vpack.substring(8, vpack.length() - 2);
				msg.trcd = msg.type;
			}
			catch (StringIndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
			catch (NumberFormatException e)
			{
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

	/**
	 * Example: body "00010000" is padded with zeros to 30 characters. The plain frame is FF12 +
	 * code + sequence + body, which is 38 characters, and a 2-character checksum makes the 40 that
	 * onRecvice expects. The sequence and body are encrypted as 32 characters with the mask before
	 * validation or with btrand after it.
	 */
	public String getCmd(String trcd, String _body, boolean encode)
	{
		UtilsField.btkey(null);
		gsSequence++;
		// After 255 the next frame uses sequence 00.
		if (gsSequence > 255) gsSequence = 0;
		_body += gsFill;
		_body = _body.substring(0, 30);

		if (_req != null)
		{
			// Only the first frame built for a request gives it a sequence; later frames keep the
			// one assigned.
			if (_req._seq.isEmpty()) _req._seq = String.format("%02X", gsSequence);
		}

		// checksum is taken over the plain frame bytes, before encryption
		char[] vsig = Hex.hex2char(encode ? (btmode < MODE_VALID ? String.format("FF11%s%02X%s", trcd, gsSequence, _body) : String.format("FF12%s%02X%s", trcd, gsSequence, _body)) : String.format("FF00%s%02X%s", trcd, gsSequence, _body));
		int len = 0;
		for (char aVsig : vsig) len += aVsig;
		// The checksum is the sum of Hex.hex2char's characters, modulo 256.
		len %= 256;
		String str = encode ? String.format("%02X%s", gsSequence, _body) : String.format("%02X%s", gsSequence, _body);
		if (encode)
		{
			String mask = btmode < MODE_VALID ? BluetoothControl.getMask() : btrand;
			SpUtil.getInstance().setBtKey(mask);
			str = AESEbcHelper.encrypt(str); //加密
			// Encryption failure yields an empty string, which sendCmd answers with EC0179.
			if (str == null) return "";
		}
		str = encode ? (btmode < MODE_VALID ? String.format("FF11%s%s", trcd, str) : String.format("FF12%s%s", trcd, str)) : String.format("FF00%s%s", trcd, str);
		return str + String.format("%02X", len);
	}

	public String cmdTimer()
	{
		return getCmd("34", "", btencode);
	}

	public String cmdValid()
	{
		return getCmd("33", _paswd, btencode);
	}

	public String cmdBeacon(String flg)
	{
		return getCmd("39", flg, btencode);
	}

	public String cmdLock(String flg)
	{
		return getCmd("12", flg, btencode);
	}

	public String cmdUnLock(String flg)
	{
		return getCmd("12", flg, btencode);
	}

	public String cmdTrunkOpen()
	{
		return getCmd("12", "08000000", btencode);
	}

	public String cmdTrunkClose()
	{
		return getCmd("12", "00080000", btencode);
	}

	public String cmdStart(String flg)
	{
		TreeNode _cur = UtilsField.curdev();
		String delay = "";
		if (_cur != null)
		{
			delay = _cur.get("stopdelay");
			// Example: a stopdelay of 60 gives "3C"; with no device, or a delay of 0, "1E" is
			// used.
			delay = String.format("%02X", _cur.getInt("stopdelay"));
		}
		else
		{
			delay = "1E";
		}
		if (delay.equals("00")) delay = "1E";
		return getCmd("12", flg + delay, btencode);
	}

	public String cmdStop(String flg)
	{
		return getCmd("12", flg, btencode);
	}

	public String cmdPainc()
	{
		return getCmd("12", "00000100", btencode);
	}

	@Override
	public int bleLock()
	{
		return 0;
	}

	@Override
	public int bleUnLock()
	{
		return 0;
	}

	@Override
	public int bleShake()
	{
		return 0;
	}

	@Override
	public boolean isValid()
	{
		if (btmode == MODE_VALID) return true;
		return false;
	}

	public boolean isConnect()
	{
		if (btmode != MODE_UNKNOWN) return true;
		return false;
	}

	@Override
	public String getValid()
	{
		return cmdValid();
	}

	@Override
	public String getCmd(String type, TreeNode node)
	{
		TreeNode _cur = node;
		if (type.equals("303130"))
		{
			return cmdTrunkOpen();
		}
		if (type.equals("303131"))
		{
			return cmdTrunkClose();
		}
		if (type.equals("303124"))
		{
			return cmdStop("00002000");
		}
		if (type.equals("303125"))
		{
			return cmdStop("00020000");
		}
		if (type.equals("303126"))
		{
			return cmdStop("00030000");
		}
		if (type.equals("303127"))
		{
			return cmdStop("00070000");
		}
		if (type.equals("303120"))
		{
			return cmdStart("020000");
		}
		if (type.equals("303121"))
		{
			return cmdStart("030000");
		}
		if (type.equals("303122"))
		{
			return cmdStart("070000");
		}
		if (type.equals("303101"))
		{
			return cmdPainc();
		}
		if (type.equals("303103"))
		{
			return cmdStart("00004000");
		}
		if (type.equals("303110"))
		{
			return cmdLock("00010000");
		}
		if (type.equals("303111"))
		{
			return cmdLock("00050000");
		}
		if (type.equals("303115"))
		{
			return cmdUnLock("01000000");
		}
		if (type.equals("303116"))
		{
			return cmdUnLock("05000000");
		}
		if (type.equals("303132"))
		{
			return cmdStart("00040000");
		}
		if (type.equals("303133"))
		{
			return cmdStart("04000000");
		}
		if (type.equals("303112"))
		{
			return cmdBeacon("00010000");
		}
		if (type.equals("303117"))
		{
			return cmdBeacon("01000000");
		}
		if (type.equals("303330"))//set passwd
		{
			String mode = UtilsApp.gsAppCfg().get("application.btble.OF.mode");
			_setpaswd = _cur.get("paswd");
			return getCmd("30", mode + _setpaswd.substring(0, 14) + UtilsUUID.getClientBtMac(), btencode);
		}
		if (type.equals("303331"))//设置名称
		{
			String cmd = "01" + String.format("%02d", _cur.getInt("idx"));
			cmd += Hex.bytesToHexString((_cur.get("pname") + "000000").getBytes()).substring(0, 6);
			cmd += UtilsBt.getPaswd(_cur.get("paswd").isEmpty() ? Password.encode("") : _cur.get("paswd")).substring(0, 14);
			return getCmd("38", cmd, btencode);
		}
		if (type.equals("303332"))
		{
			return getCmd("38", "02" + String.format("%02d", _cur.getInt("idx")), btencode);
		}
		if (type.equals("303333"))
		{
			return getCmd("38", "0300", btencode);
		}
		if (type.equals("303334"))//passwd
		{
			return getCmd("38", "0400" + UtilsBt.getPaswd(_cur.get("paswd").isEmpty() ? Password.encode("") : _cur.get("paswd")).substring(0, 14), btencode);
		}
		return "";
	}
}
