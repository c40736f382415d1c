/*
 * Sends a command and turns its asynchronous reply into a result for a command slot. A subclass
 * fills _req and _cfg and gives hCall to the transport. hCall runs on the main thread, parses the
 * JSON reply and reacts to redirect, session, binding, freeze and retry return codes. On success
 * it either reports through CmdHelper.sendMessage or leaves the once-a-second status poll from
 * setCheck running until the current device shows the configured field value or _req._expire
 * passes. The alert callbacks hLogin, hAlert, l1, h1 and h2 share _slot and _req with the reply
 * handler.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

public abstract class SendJson implements ICommand {
	protected IAction.Delegate _call;
	int _slot = 0;
	int _vid  = 0;
	int _mode = 0;
	TreeNode _cfg = null;
	CmdRequest _req = null;
	/**
	 * Set to 1 once a status wait has marked the current device start_wait; a timeout or error
	 * reply then resets the device flag to 0.
	 */
	int startwait = 0;
	/**
	 * True once the command went out over BLE; a later TE0001 reply is then dropped instead of
	 * reported.
	 */
	boolean _blesend = false;

	// check status
	long _wait = 0;
	/**
	 * Device lloc.sdt captured when polling starts; a status match counts only after the device
	 * reports a newer lloc.sdt, so an old value equal to the target does not end the wait.
	 */
	long _tcheck = 0;
	Handler h;
	Runnable r;

	/**
	 * h is only touched when r is set, because setCheck creates both together.
	 */
	void clearCheck() {
		if (r != null) {
			h.removeCallbacks(r);
			r = null;
		}
	}

	/**
	 * Polls only when the config has a positive waitstatus; _wait becomes the request's absolute
	 * millisecond deadline, and r reposts itself every second until a match or the deadline.
	 */
	void setCheck() {
		if ((_cfg != null) && (_cfg.getInt("waitstatus") > 0)) {
			_wait = _req._expire;
			h = new Handler(Looper.getMainLooper());
			r = new Runnable() {
				@Override
				public void run() {
					// The reply handler or a match sets _wait to -1, so a run already queued does
					// nothing after the command has finished.
					if (_wait < 0) return;

					TreeNode curdev = UtilsField.curdev();
					if (curdev != null) {
						// Example: with _tcheck 100 and lloc.sdt still 100 the match is not
						// tested; at 101 it is, and only when both value and field are configured.
						if ((curdev.getLong("lloc.sdt") > _tcheck) &&
							!_cfg.get("value").isEmpty() && !_cfg.get("field").isEmpty()) {
							if (curdev.get(_cfg.get("field")).equals(_cfg.get("value"))) {
								Log.i("appcheck", curdev.get(_cfg.get("field")) + " " + _cfg.get("value"));
								_wait = -1;
								CmdHelper.sendMessage(_req._slot, 0, null);
								CmdHelper.delSlot(_req._slot);
								UtilsDialog.hideWaiting();
								return;
							}
						}
						// Past the deadline the start_wait flag is cleared, the slot gets -1 and r
						// is not posted again; a missing current device also stops the poll
						// without a reply.
						if (System.currentTimeMillis() > _wait) {
							if (startwait == 1) {
								curdev.set("start_wait", "0");
							}
							ToastUtil.makeText(Lang.get("lang.tips.res_unknown"), Gravity.CENTER);
							CmdHelper.sendMessage(_req._slot, -1, null);
						} else {
							h.postDelayed(r, 1000);
						}
					}
				}
			};

			// Without a current device r is built but never posted.
			TreeNode dev = UtilsField.curdev();
			if (dev != null) {
				if (h != null) {
					_tcheck = dev.getLong("lloc.sdt");
					h.postDelayed(r, 1000);
				}
			}
		}
	}

	/**
	 * Forces a device status query three seconds later, using its own local handler rather than
	 * the poll handler h.
	 */
	public void delayQueryStatus() {
		Handler h = new Handler(Looper.getMainLooper());
		h.postDelayed(new Runnable() {
			public void run() {
				SendAction.queryDevStForce();
			}
		}, 3000);
	}

	public void clearWaitStatus() {
		if (!_cfg.get("flowchar").isEmpty()) ConnTcpStatus.clearWait();
	}

	public void setDelegate(IAction.Delegate delegate) {
		_call = delegate;
	}

	public void onRequestCompleted(int ec, String result) {
		if (_call != null) _call.finishExecute(ec, recv);
	}

	TreeNode recv = new TreeNode();
	/** 异步操作，需要设置CmdRequest */
	public Handler hCall = new Handler(Looper.getMainLooper()) {
		// arg1 0 carries the CmdRequest with the raw reply; any other arg1 carries an error code
		// string. Branches that return early also skip the poll cleanup at the end.
		public void handleMessage(Message m) {
			// recv is a single object reused for every reply and cleared here first.
			if (recv == null) recv = new TreeNode();
			else recv.clear();

			try {
				// A BLE parameter of suc makes this handler ignore the reply completely, cleanup
				// included.
				if (_req._bleparm != null && _req._bleparm.equals("suc")) return;

				if (m.arg1 == 0) {
					CmdRequest req = (CmdRequest)m.obj;
					_req = req;
					// The parsed tree is attached to the request so the redirect branch below can
					// write and read its body.
					_req._trecv = recv;
					if (req._rsp.length() > 0) {
						boolean isJson = TreeJson.parse(recv, req._rsp);
						if (isJson) {
							recv.set("req_rsp", "1");
							String ret_code = recv.get("sys_head.ret_code");
							MediaUtil.onError(ret_code);
							Log.i("appgsTxnRecv()", ret_code);

							// 配置返回交易码试行替换
							if(req._trcd.contains("100010") &&    //应用配置交易
									 ret_code.equals("SCDM06") &&
									 !req._keys.get("redirect").equals("1")){ //错误码
								// A 100010 request answered SCDM06 that has not yet been
								// redirected gets the current Server addresses written into its
								// body and is handled as DOMAIN; the redirect key set there stops
								// a second pass.
								TreeNode body = req._trecv.node("body");
								body.set("domain", Server.getDomain());
								body.set("domain2", Server.getDomain2());
								body.set("domain3", Server.getDomain3());
								body.set("ip", Server.getIp());
								body.set("portcmd", "" + Server.getPortCmd());
								body.set("portst", "" + Server.getPortStatus());
								ret_code = "DOMAIN";
							}

							// Server is re-initialised from the reply body, the request's
							// addresses, port and timeout are refreshed, and the same request is
							// queued again; the return keeps any poll alive.
							if (ret_code.equals("DOMAIN")) {
								Server.init(req._trecv.node("body"));
								req._keys.set("redirect", "1");
								req._ip = Server.getIp();
								req._domain = Server.getDomain();
								req._domain2 = Server.getDomain2();
								req._domain3 = Server.getDomain3();
								req._port = Server.getPortCmd();
								req._timeout = Server.getTimeout();
								//retry auto
								ConnTcp.putRequest(_req);
								return;
							} else if ((ret_code.compareTo("SE1001") == 0) ||  // 重复登录
									   (ret_code.compareTo("SE1002") == 0) ||  // 过期token
									   (ret_code.compareTo("SE2251") == 0) ||  // 用户被管理员注销
									   (ret_code.compareTo("SE0002") == 0) ||  //SignOut. http
									   (ret_code.compareTo("SE0003") == 0) ) { // not logon. socket
								// Session errors: the pending slot is dropped without a reply, and
								// the user is sent to log in again, directly if the top screen is
								// locked, otherwise after an alert; a reply to a request sent without
								// the current session (before the last login) ends no session.
								CmdHelper.delSlot(_slot);
								if (ConfigActivity.topActivity() != null && ConfigActivity.topActivity().isLocked())
									hLogin.sendEmptyMessage(0);
								else if (!UtilsField.bleMode() && !UtilsField.uid().isEmpty() && UtilsField.login() > 0
										&& req._req.contains(UtilsField.ssk())) {
									UtilsField.runtime().clear();
									UtilsField.setLogin(0);
									UtilsDialog.showAlert("lang.alert.user.relogin", hLogin);
								}
							} else if (ret_code.equalsIgnoreCase("TH0001")) {
								// TH0001（走微信/QQ授权登录）
								// 发现该账号未绑定微信/qq的时候，返回码提示为TH0001
								// 收到此提示码时，APP程序自动跳转到微信/QQ授权登录页面进行绑定
								UtilsDialog.hideWaiting();
								// third.chnl picks the binding flow; with neither qq nor wx the
								// reply reaches the slot as a normal result.
								if (UtilsApp.gsSwap().get("third.chnl").equals("qq")) {
                                    CmdHelper.delSlot(req._slot);
                                    SendAction.bindqq();
                                } else if (UtilsApp.gsSwap().get("third.chnl").equals("wx")) {
                                    CmdHelper.delSlot(req._slot);
                                    SendAction.bindwx();
                                } else CmdHelper.sendMessage(req._slot, 0, recv);
							} else if (ret_code.equalsIgnoreCase("SC0014")) {
								// 用户冻结 SC0014
								UtilsDialog.hideWaiting();
								TreeNode alert = Lang.node("lang.alert.user_lock");
								String msg = recv.get("sys_head.ret_msg");
								UtilsField.getRetMsg(recv);
								// l1 and h2 are the confirm's two callbacks; h2 drops the slot and
								// hides the waiting dialog.
								UtilsDialog.showConfirm(alert, ret_code, msg, alert.get("button1"), alert.get("button2"), l1, h2);
							} else if (ret_code.equals("SE0011")) {
								// DEVICE not assigned
								UtilsVar.setDevReload("1");
								// The reply's expire date, when present, is copied onto the
								// current device before the reply goes to the slot.
								String sdt = recv.get("body.expire_date");
								if (!sdt.isEmpty()) UtilsField.curdev().set("expire_date", sdt);
								CmdHelper.sendMessage(req._slot, 0, recv);
							} else if (ret_code.startsWith("CR")) {
								// command retry
								TreeNode alert = Lang.node("lang.alert.retry_force");
								// The two callbacks are h1, which resends with force_retry, and
								// h2, which abandons the slot.
								UtilsDialog.showConfirm(alert, ret_code, UtilsField.getRetMsg(recv), alert.get("button1"), alert.get("button2"), h1, h2);
							} else if (ret_code.equals("TE0001")) {
								if (_blesend) return;
								else CmdHelper.sendMessage(req._slot, 0, recv);
							} else if (ret_code.equals("000000") || recv.get("sys_head.status").equals("S")) {
								// Success is a ret_code of 000000 or a head status of S.
								CmdTransfer.checkResp(recv);
								ControllerHelper.onNotify(_cfg, recv);
								MediaUtil.onCommand(_req._trcd);
								// cache
								if (!_cfg.get("cache").isEmpty()) {
									// With a cache name configured, the reply body is copied into
									// the transaction cache under that name.
									UtilsApp.gsTxnCache().node(_cfg.get("cache")).copy(recv.node("body"));
								}
								if(_req._trcd.equals("303125")) {
									Command._sttime = 0;
								}
								// The 3031 prefix test is made on Command._trcd, while _req._trcd
								// only has to be at least six characters long.
								if ((_req._trcd != null) && (_req._trcd.length() >= 6) &&
									(Command._trcd.length() >= 6) && (Command._trcd.substring(0, 4).equals("3031"))
									) {
									delayQueryStatus();
								}
								// A positive skip suppresses any slot reply for a successful
								// result.
								if (_cfg.getInt("skip") <= 0) {
									int status = _cfg.getInt("waitstatus");
									if (status > 0) {
										// h exists only if setCheck ran, so a running poll takes
										// over the reply; _tcheck 0 lets any positive device
										// timestamp count as fresh.
										if (h != null) {
											_tcheck = 0;
											if (_req._trcd.equals("303120") ||
												_req._trcd.equals("303121") ||
												_req._trcd.equals("303122")
												) {
												TreeNode curdev = UtilsField.curdev();
												if (curdev != null) {
													curdev.set("start_wait", "1");
													startwait = 1;
												}
											}
											if (!UtilsApp.gsAppCfg().get("widget.loading.text").equals("hide")) {
												ToastUtil.makeText(Lang.get("lang.tips.wait_execute"), Gravity.CENTER);
											}
											// keep the status check running
											return;
										} else {
											CmdHelper.sendMessage(req._slot, 0, recv);
										}
									} else CmdHelper.sendMessage(req._slot, 0, recv);
								}
							} else {
								// Any other return code goes to the slot unchanged unless skip is
								// positive.
								if (_cfg.getInt("skip") <= 0)
									CmdHelper.sendMessage(req._slot, 0, recv);
							}
						} else {
							// A non-JSON reply is reported as EC0150 to _slot.
							recv.clear();
							UtilsField.setRetCode(recv, "EC0150");
							CmdHelper.sendMessage(_slot, 0, recv);
						}
					} else {
						// An empty reply shows an alert whose hAlert callback sends -1 to the
						// slot.
						UtilsDialog.showAlert("lang.alert.invalidResponse", hAlert);
					}
				} else {
					// Positive arg1: EC0120 is ignored, EC0121 and EC0122 only hide the waiting
					// dialog, a configured skip suppresses the rest, and other codes go to the
					// slot as the return code.
					if(m.arg1 > 0) {
						if(startwait == 1)
						{
							TreeNode curdev = UtilsField.curdev();
							if (curdev != null) {
								curdev.set("start_wait", "0");
							}
						}
						recv.clear();
						String ec = (String) m.obj;
						if (ec.equals("EC0120")) {
							// ignore
						} else if (ec.equals("EC0121") || ec.equals("EC0122")) {
							UtilsDialog.hideWaiting();
						} else if (!_cfg.get("skip").isEmpty()) {
							// ignore
						} else {
							UtilsField.setRetCode(recv, (String)m.obj);
							CmdHelper.sendMessage(_slot, 0, recv);
						}
					} else {
						recv.clear();
						String ec = (String) m.obj;
						// Negative arg1 reports every code except EC0121 and EC0122, whatever skip
						// says.
						if (ec.equals("EC0121") || ec.equals("EC0122")) {
							UtilsDialog.hideWaiting();
						} else {
							recv.clear();
							UtilsField.setRetCode(recv, (String) m.obj);
							CmdHelper.sendMessage(_slot, 0, recv);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, such as a null _req or a non-string error object, ends the slot
				// with -1.
				CmdHelper.sendMessage(_slot, -1, null);
			}

			// Reached only when no branch returned early: the poll is cancelled and _wait set to
			// -1 so a queued run is ignored.
			if ((h != null) && (r != null)) {
				h.removeCallbacks(r);
				r = null;
		}
			_wait = -1;
		}
	};

	/**
	 * Callback of relogin alerts; starts a fresh login.
	 */
	public Handler hLogin = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message m) {
			SendAction.login();
		}
	};

	/**
	 * Callback of the invalid-response alert; fails the slot with -1.
	 */
	public Handler hAlert = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message m) {
			CmdHelper.sendMessage(_slot, -1, null);
		}
	};

	/**
	 * Static, so it reads no command state.
	 */
	public static Handler l1 = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message m) {
			SendAction.resetLoignPhone();
		}
	};

	/**
	 * arg1 -1 fails the slot; any other answer rebuilds the TCP text from a new key tree with
	 * force_retry set to 1 and queues the same request again.
	 */
	public Handler h1 = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message m) {
			if (m.arg1 == -1) {
				CmdHelper.sendMessage(_slot, -1, null);
			} else {
				// reset key
				TreeNode keys = new TreeNode();
				keys.copy(_req._keys);
				keys.set("force_retry", "1");
				_req._req = CmdBuilder.getTcp(_req._trcd, keys);
				ConnTcp.putRequest(_req);
			}
		}
	};

	public Handler h2 = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message m) {
			CmdHelper.delSlot(_slot);
			UtilsDialog.hideWaiting();
		}
	};

	/**
	 * arg1 -1 fails the slot; otherwise BLE permission is checked and BLE enabled on the
	 * application context.
	 */
	public Handler b1 = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message m) {
			if (m.arg1 == -1) {
				CmdHelper.sendMessage(_slot, -1, null);
			} else {
				BluetoothControl.checkBlePermission();
				BluetoothControl.enableBLE(MyApplication.getInstance());
				UtilsDialog.hideWaiting();
			}
		}
	};

	public String type() {
		return "cmdjson";
	}
}
