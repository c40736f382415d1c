/*
 * Fetches a list of register writes over TCP, then writes them one by one over BLE, checking each
 * echo and updating a progress field. execute fills the shared CmdRequest from the config and
 * Server settings and queues it with hCall as its handler. The first reply, handled in the arg1 0
 * branch, yields comma-separated 36-character entries, each a 4-character addr followed by a
 * 32-character value. sendBle sends the entry at _spos, and each reply with arg2 999 is compared
 * against it before _spos advances. The entry list, position and retry count are static, so every
 * instance shares them.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.export.UtilsDialog;

import java.util.Locale;

public class ActionXJBleUpdate implements IAction, IAction.Delegate, ICommand {
    protected TreeNode 	_cfg;
	protected int			_slot;
	protected int			_vid;
    /**
     * Set from body.context of the first reply and indexed by _spos; both persist across instances
     * and calls until the next list arrives.
     */
    protected static String[] _cmds  = null;
    static int      _spos   = 0;
    protected        TreeNode recv;
    protected        IViewCreator _proc;

    /**
     * Reused for the whole exchange: execute fills it, the first reply replaces it with the
     * returned request, and sendBle overwrites its code and keys for each entry.
     */
    CmdRequest	_req = new CmdRequest();
	
	public ActionXJBleUpdate() {
		
	}
	
	@Override
	public String type() {
		return "fldcmp";
	}
	
	public void setDelegate(Delegate delegate) {
	
	}
	
	@Override
	public int execute(TreeNode cfg, TreeNode keys, int slot, int vid) {
		String code  = cfg.get("code");
        CmdRequest req = _req;
		int ret = 0;

		_cfg	= cfg;
		_slot   = slot;
		_vid    = vid;
        _proc   = ViewHelper.getCreator(vid, "process");

		// Codes shorter than 6 characters stop here with -1 and nothing is queued.
		if(code.length()<6) {
			MainActivity._mainActivity.hideWaiting();
			return -1;
		}

        req._keys = new TreeNode();
        req._cfg  = new TreeNode();
        if(cfg!=null) req._cfg.copy(cfg);
        req._keys.copy(keys);
        req._ip		= Server.getIp();
        req._domain = Server.getDomain();
        req._domain2= Server.getDomain2();
        req._domain3= Server.getDomain3();
        req._port 	= Server.getPortCmd();
		req._timeout= Server.getTimeout();
		req._expire = System.currentTimeMillis() + req._timeout;
		req._slot   = slot;
        req._mode   = 0;
		req._trcd	= code;
		req._ret	= 999;
		req._h      = this.hCall;

		req._req = CmdBuilder.getTcp(code, req._keys);

        ConnTcp.putRequest(_req);

        return ret;
	}

    @Override
    public void beginExecute(int slot, TreeNode rsp) {

    }

    @Override
	public void finishExecute(int slot, TreeNode rsp) {		
		CmdHelper.sendMessage(_slot, slot, rsp);
		CmdHelper.delSlot(_slot);
	}

	@Override
	public void exceptinExecute(int slot, TreeNode rsp) {	
		CmdHelper.sendMessage(_slot, slot, rsp);
		CmdHelper.delSlot(_slot);
	}
	
	@Override
	public void finish(TreeNode cfg, TreeNode fields) {
	
	}
	
	@Override
	public void endExecute(int slot, TreeNode rsp) {

	}
	
	public void onAlert() {

	}
	
	public void onRequestCompleted(int slot, String message) {

    }

    public int send(String code, TreeNode cfg, TreeNode keys, int slot, int vid) {
        return 0;
    }

    static int _retry = 0;
    Handler cancelHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int ret = msg.arg1;

            switch(ret) {
                case -1:
                    break;
                case 0:
                    break;
            }
        }
    };
    /**
     * Resends the current entry unless the dialog result is -1.
     */
    Handler retryHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int ret = msg.arg1;

            if(ret==-1) {
                return;
            }

            sendBle();
        }
    };

    public Handler hCall = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if(recv==null) {
                recv = new TreeNode();
            } else {
                recv.clear();
            }

            try {
                // arg2 -999 resends the same entry up to 3 times in a row, and the fourth failure
                // asks the user whether to retry; _retry goes back to 0 on any reply with arg2
                // 999.
                if (msg.arg2 == -999) {
                    _retry++;
                    if(_retry<=3) {
                        sendBle();
                    } else {
                        UtilsDialog.showConfirm("lang.common.alert.retry_confirm", cancelHandler, retryHandler);
                    }
                } else if (msg.arg2 == 999) {
                    CmdRequest req = (CmdRequest) msg.obj;

                    _retry = 0;
                    if(req._rsp.length()>0) {
                        if(TreeJson.parse(recv, req._rsp)) {
                            if(_proc!=null && _cmds!=null) {
                                TreeNode update = new TreeNode();
                                // Progress uses the count before this reply is accepted, so with 8
                                // entries and _spos 3 it shows "37.5".
                                update.set("process", String.format(Locale.US, "%.1f", _spos * 100.0f / _cmds.length));
                                _proc.updateField(update);
                            }
                            if(_spos<_cmds.length) {
                                // _req._trecv points at recv, which was just reparsed, so body
                                // holds this reply; it must echo the addr and value that were
                                // sent.
                                TreeNode body = _req._trecv.node("body");
                                if (body.get("addr").equals(_cmds[_spos].substring(0, 4)) && body.get("value").equals(_cmds[_spos].substring(4))) {
                                    _spos++;
                                    sendBle();
                                } else {
                                    UtilsDialog.showConfirm("lang.common.alert.retry_confirm", cancelHandler, retryHandler);
                                }
                            } else {
                                // Reached after the last entry is confirmed and the extra send
                                // with empty keys is answered; the slot then gets -1 with that
                                // reply.
                                CmdHelper.sendMessage(_slot, -1, _req._trecv);
                            }
                        } else {
                            UtilsDialog.showConfirm("lang.common.alert.retry_confirm", cancelHandler, retryHandler);
                        }
                    } else {
                        UtilsDialog.showConfirm("lang.common.alert.retry_confirm", cancelHandler, retryHandler);
                    }
                } else if (msg.arg1 == 0) {
                    CmdRequest req = (CmdRequest) msg.obj;
                    _req = req;
                    _req._trecv = recv;

                    if (req._rsp.length() > 0) {
                        if (TreeJson.parse(recv, req._rsp)) {
                            recv.set("req_rsp", "1");
                            // Either ret_code "000000" or status "S" counts as success; any other
                            // reply goes to the request's slot with 0.
                            if (recv.get("sys_head.ret_code").equals("000000") || recv.get("sys_head.status").equals("S")) {
                                TreeNode body = recv.node("body");
                                _spos = 0;
                                _cmds = body.get("context").split(",");

                                if(_cmds!=null) {
                                    for (int i = 0; i < _cmds.length; i++) {
                                        // Every entry must be exactly 36 characters because
                                        // sendBle splits it at index 4; one bad entry reports
                                        // EC0150 with 0 and nothing is sent over BLE.
                                        if (_cmds[i].length() != 36) {
                                            UtilsField.setRetCode(recv, "EC0150");
                                            CmdHelper.sendMessage(_slot, 0, recv);
                                            return;
                                        }
                                    }
                                    if (_cmds.length > 0) {
                                        sendBle();
                                        return;
                                    }
                                } else {
                                    UtilsField.setRetCode(recv, "EC0150");
                                    CmdHelper.sendMessage(_slot, 0, recv);
                                    return;
                                }
                            } else {
                                CmdHelper.sendMessage(req._slot, 0, recv);
                            }
                        } else {
                            recv.clear();
                            UtilsField.setRetCode(recv, "EC0150");
                            CmdHelper.sendMessage(_slot, 0, recv);
                        }
                    } else {
                        // An empty first response only shows an alert, with no slot message.
                        UtilsDialog.showAlert("lang.alert.invalidResponse", null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception while handling reports -1 with no data.
                CmdHelper.sendMessage(_slot, -1, null);
            }
        }
    };


    public void sendBle() {
        _req._keys.clear();
        _req._trcd = _cfg.get("blecode");

        // Once _spos reaches the end the keys stay empty but the command is still sent, which
        // yields the final reply handled in hCall.
        if(_spos<_cmds.length) {
            _req._keys.set("operator", "1");
            _req._keys.set("addr", _cmds[_spos].substring(0, 4));
            _req._keys.set("value", _cmds[_spos].substring(4));
        }

        // The waiting dialog is hidden when the second entry goes out, that is, after the first
        // write is confirmed.
        if(_spos==1)
            MainActivity._mainActivity.hideWaiting();

        BLESend.sendCmd(_req);
    }


}
