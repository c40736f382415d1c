/*
 * Sends status requests over TCP and turns the replies, and status that arrives over Bluetooth,
 * into stored device state and user notifications. send fills a CmdRequest with server endpoints,
 * choosing a per-device or runtime server when one is configured, and queues it on ConnTcpStatus
 * with hCall as the reply handler. Replies come back on the main thread and are parsed into the
 * shared static tree. When ret_code is "000000", they flow through onStatus and onStatusRsp into
 * the device's lloc node. checkStatus then compares each new report of the current device with a
 * static snapshot of the previous one to choose notification codes and sounds, so every instance
 * shares one snapshot.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SendTcpStatus implements ICommand {
	/**
	 * Shared by every instance. onMsg parses each reply into it, and onRequestCompleted hands this
	 * same node to the delegate, so it only ever holds the latest reply.
	 */
	static TreeNode tree = new TreeNode();
	/**
	 * Created lazily by send and used by hCall to handle one reply at a time.
	 */
	static Lock _lock;
	TreeNode _cfg;
	int _mode;
	int _slot;
    protected IAction.Delegate _call;
    
	/**
	 * Always returns 0, because the reply is handled later through hCall. cmd must be at least
	 * three characters long, since its first three are compared with "303". That prefix also
	 * selects ctrltimeout rather than mngtimeout below.
	 */
	public int send(String cmd, TreeNode cfg, TreeNode data, int mode, int slot) {
		int ret = 0;
		CmdRequest cmds = new CmdRequest();
		TreeNode cdev = UtilsField.curdev();

		if (_call != null){
			_call.beginExecute(0, data);
		}
		
		// The lock is static, so the first send of any instance creates it, and hCall relies on it
		// existing.
		if (_lock == null){
			_lock = new ReentrantLock();
		}

		cmds._req = CmdBuilder.getTcp(cmd, data);
		
		// These are defaults from Server. The blocks below may replace the endpoints and, for the
		// runtime server, the timeout.
		cmds._ip =  Server.getIp();
		cmds._domain =  Server.getDomain();
		cmds._domain2 =  Server.getDomain2();
		cmds._domain3 =  Server.getDomain3();
		cmds._port =  Server.getPortStatus();
		cmds._timeout = Server.getTimeout();
		cmds._slot = slot;
		cmds._mode= mode;
		
		boolean bu = false;
		// A 303 command is stored as last_wcmd so that checkStatus can play its success sound once
		// the matching state change is reported. The device's own server is used only when srvauth
		// is "1", authkey is longer than 12 characters, domain and ip are non-empty and portcmd is
		// positive. In that case the Server timeout is kept.
		if (cmd.substring(0, 3).equals("303") && (cdev !=null)) {
			cdev.set("last_wcmd", cmd);
			if (cdev.get("srvauth").equals("1") && cdev.get("authkey").length() > 12 && !cdev.get("domain").isEmpty() && 
				!cdev.get("ip").isEmpty() && cdev.getInt("portcmd") > 0) {
				bu = true;
				cmds._ip = cdev.get("ip");
				cmds._domain = cdev.get("domain");
				cmds._domain2 = cdev.get("domain2");
				cmds._domain3 = cdev.get("domain3");
				cmds._port = cdev.getInt("portcmd");
			}
		}

		// The runtime srvauth server applies only when the device server was not chosen. Timeouts
		// are clamped to 6000..50000 for 303 commands and to 10000..50000 for others, so a
		// configured 3000 becomes 6000 or 10000, and 80000 becomes 50000.
		if ( (!bu) && UtilsField.runtime().get("srvauth.enable").equals("1")) {
			TreeNode srv = UtilsField.runtime().node("srvauth");
			cmds._ip = srv.get("ip");
			cmds._domain = srv.get("domain");
			cmds._domain2 = srv.get("domain2");
			cmds._domain3 = srv.get("domain3");
			cmds._port = srv.getInt("portcmd");
			if (cmd.substring(0, 3).equals("303")) {
				cmds._timeout = srv.getInt("ctrltimeout");
				if (cmds._timeout > 50000) { cmds._timeout = 50000; }
				if (cmds._timeout < 6000) { cmds._timeout = 6000; }  
			} else {
				cmds._timeout = srv.getInt("mngtimeout");
				if (cmds._timeout > 50000) { cmds._timeout = 50000; }
				if (cmds._timeout < 10000) { cmds._timeout = 10000; }
			}
		}
		
		_mode = mode;
		_cfg = cfg;
		_slot = slot;
		// Replies are delivered to this instance's handler, which runs on the main looper.
		cmds._h = hCall;

		ConnTcpStatus.putRequest(cmds);

		return ret;
	}
	
	@Override
	public String type() {
		return "cmdtcp";
	}

	@Override
	public void setDelegate(IAction.Delegate delegate) { }

	/**
	 * Reports the shared tree, so the delegate sees whatever reply onMsg parsed last.
	 */
	public void onRequestCompleted(int state, String msg) {
		if (_call != null) {
			_call.finishExecute(state, tree);
		}
	}

   /**
    * Only messages with arg1 equal to 0 and a non-empty response are parsed; all others are
    * dropped. This handler depends on send having run first, because send creates _lock.
    */
   public Handler hCall = new Handler( Looper.getMainLooper() ) { 
        public void handleMessage(Message m) {
        	_lock.lock();
            if (m.arg1 == 0) {
				Object o = m.obj;
				CmdRequest cmd = (CmdRequest)o;
				if (cmd._rsp.length() > 0) {
					onMsg(cmd);
				}
			}
			_lock.unlock();
        } 
    };
	
    /**
     * The tree is cleared before parsing so that keys from an earlier reply do not survive. A
     * parse failure returns without applying anything, and req_rsp is set only on success. Status
     * is applied only when sys_head.ret_code equals "000000".
     */
    public static void onMsg(CmdRequest msg){
    	if ( msg._rsp.length() == 0) {
    		return;
    	}

		Log.e("lzhlog", "SendTcpStatus");
    	tree.clear();
        if (TreeJson.parse(tree, msg._rsp)) {
        	tree.set("req_rsp", "1");
        } else {
        	return ;
        }
        
        if (tree.get("sys_head.ret_code").compareTo("000000") == 0) {
        	onStatus(tree);
        }
    }

    /**
     * Does nothing if no device is selected or body.tid is empty. Only the body node, not the
     * whole reply, is passed on.
     */
    public static void onStatus(TreeNode tree) {
    	TreeNode cdev = UtilsField.curdev();
    	if (cdev == null) {
    		return ;
    	}
    	if (!tree.get("body.tid").isEmpty()) {
    		onStatusRsp(tree.node("body"));
    	}
    }

	/**
	 * The reply's tid may name any known device, and unknown tids are ignored. Three cases follow:
	 * a valid Bluetooth link to the current device, an OBD connection, or neither.
	 */
	public static void onStatusRsp(TreeNode cfg) {
    	String tid = cfg.get("tid");
    	if (tid.isEmpty()) {
    		return;
    	}
    	TreeNode cdev = UtilsField.getDevice(tid);
    	if (cdev == null) {
    		return ;
    	}

    	// With a valid Bluetooth link to this device, local state is kept and only the listed
    	// fields are taken from the server. For vst, when both values are 16 characters, only
    	// characters 4 and 5 come from the server: local AAAABBCCCCCCCCCC and server
    	// xxxxYYzzzzzzzzzz give AAAAYYCCCCCCCCCC.
    	if(BLESend.isValid() && cfg.get("tid").equals(UtilsField.tid())){
    		String s = cdev.get("lloc.vst");
    		if (s.length() == 16 && cfg.get("vst").length() == 16) {
				cdev.set("lloc.vst", s.substring(0, 4) + cfg.get("vst").substring(4, 6) + s.substring(6));
			}
    		
    		cdev.set("lloc.gsmol", cfg.get("gsmol"));
    		cdev.set("lloc.gpsol", cfg.get("gpsol"));
    		cdev.set("lloc.sdt", 	cfg.get("sdt"));
    		cdev.set("lloc.tdt", 	cfg.get("tdt"));
    		cdev.set("lloc.lat", 	cfg.get("lat"));
    		cdev.set("lloc.lng", 	cfg.get("lng"));
    		cdev.set("lloc.dir", 	cfg.get("dir"));
    		cdev.set("lloc.speed", 	cfg.get("speed"));
    		cdev.set("lloc.temp", 	cfg.get("temp"));
    		cdev.set("lloc.mileage",cfg.get("mileage"));
    		cdev.set("lloc.volt", 	cfg.get("volt"));
    		cdev.set("lloc.temp", 	cfg.get("temp"));
    		cdev.set("lloc.gpsol", 	cfg.get("gpsol"));
    		UtilsField.sendUpdate(0, null);
    	} else {
			if(BLESend.isObdConn()){//OBD车况status回复
				IAction.Delegate create = ConnTcpStatus.getWait();
				TreeNode dval = cdev.node("lloc");
				// Local readings whose keys start with o_ and are longer than three characters
				// overwrite the server's values in cfg. Speed and mileage are copied the same way
				// below, so the OBD data wins over the server's.
				for (String k : dval.enumerator(-1)) {
			    	if (k.length() > 3 && k.substring(0, 2).equals("o_")) {
			    		cfg.set(k, dval.get(k));
			    	}
				}
				// When both vst values are 16 characters, characters 4 and 5 of the stored vst
				// become "20" and the rest is kept.
				String s = cdev.get("lloc.vst");
				if (s.length() == 16 && cfg.get("vst").length() == 16) {
					String lv = s.substring(0, 4) + "20" + s.substring(6);
					cdev.set("lloc.vst", lv);
				}
				cfg.set("speed", dval.get("speed"));
				cfg.set("mileage",dval.get("mileage"));
				UtilsField.parseStatus(cfg);
				UtilsField.updateDevStatus(cfg);

				if (create != null) {
					// The waiting delegate is finished and cleared only when the reported acc
					// state equals the flag it waits for. Otherwise it stays pending for a later
					// report.
					if (UtilsField.getStAcc(cfg) == ConnTcpStatus.getWaitFlag()) {
						create.finishExecute(0, null);
						ConnTcpStatus.clearWait();
					}
				}
				// The device is looked up again by tid so that checkStatus gets the node as it
				// stands after the update.
				cdev = UtilsField.getDevice(cfg.get("tid"));
				dval = cdev.node("lloc");
				checkStatus(cdev, dval);
				Log.i("lzhstatus ", UtilsField.getTid(dval));
			}else{
				// With neither link, the server status is applied as sent.
				IAction.Delegate create = ConnTcpStatus.getWait();
				UtilsField.parseStatus(cfg);
				UtilsField.updateDevStatus(cfg);

				if (create != null) {
					if (UtilsField.getStAcc(cfg) == ConnTcpStatus.getWaitFlag()) {
						create.finishExecute(0, null);
						ConnTcpStatus.clearWait();
					}
				}
				cdev = UtilsField.getDevice(cfg.get("tid"));
				TreeNode dval = cdev.node("lloc");
				checkStatus(cdev, dval);
				Log.i("lzhstatus ", UtilsField.getTid(dval));
			}
    	}
    }
    
    /**
     * Applies status received over Bluetooth to the selected device; cfg must be non-null and
     * carry a tid. Unlike onStatusRsp, it writes into the current device's lloc whatever tid cfg
     * names.
     */
    public static void onStatusBt(TreeNode cfg) {
    	TreeNode cdev = UtilsField.curdev();
    	if (cdev == null) {
    		return ;
    	}
    	if (cfg == null) { 
    		return ;
    	}
    	if (cfg.get("tid").isEmpty()) {
    		return;
    	}
    	TreeNode dval = cdev.node("lloc");

		IAction.Delegate create = ConnTcpStatus.getWait();
		UtilsField.updateDevStatus(cfg);

		if (create != null) {
			if (UtilsField.getStAcc(cfg) == ConnTcpStatus.getWaitFlag()) {
				create.finishExecute(0, null);
				ConnTcpStatus.clearWait();
			}
		}
		Log.i("lzhstatus ", UtilsField.getTid(cfg));
		// Time of the last Bluetooth status, in epoch milliseconds.
		_btvst = System.currentTimeMillis();
		dval.copy(cfg);
    	checkStatus(cdev, cdev.node("lloc"));
		// Logged once the status is in lloc: the screens refresh from lloc as soon as updateDevStatus
		// has asked them to, and the log row's write and upload take time.
		ActionBleSync.addStatus(cfg.get("lockst").equals("1") ? "303110" : "303115");
    }
    
    /**
     * Snapshot of the last accepted report of the tracked device, shared process-wide. An empty
     * _tid makes the next report a new baseline.
     */
    static String 	_tid = "";
    static String 	_lck;
    static String 	_eng;
    static String 	_trk;
    static String 	_dor;
    static String 	_wnd;
    /**
     * _csdt and _cact hold the last seen csdt and cact, and _sdt holds the newest sdt accepted.
     */
    static long 		_csdt = 0;
    static String 	_cact = "";
    static long 		_sdt = 0;
    static long		_btvst = 0;		//蓝牙状态更新
    
    /**
     * Only the current device is tracked, and nothing is announced while OBD is connected. A
     * report whose gsmol is not "1" resets _tid, so the next online report becomes a fresh
     * baseline with no notifications.
     */
    public static void checkStatus(TreeNode cdev, TreeNode cfg) {

    	if(!cfg.get("tid").equals(UtilsField.tid())){return;}
    	
    	boolean bdb = false;
    	if (BLESend.isObdConn()) { bdb = true; }  //蓝牙连接状态不提示
    	if (bdb) {return;}

    	if(!cfg.get("gsmol").equals("1")){
    		_tid = "";
    		return ;
    	}

    	boolean cmd = false;
    	String lwcmd = cdev.get("last_wcmd");
    	
    	// First report for this tid: store the snapshot and skip ahead to the common update
    	// without notifying. Resetting _csdt to 0 keeps the csdt check from firing on this report.
    	if(!_tid.equals(cfg.get("tid"))) {
    		_tid = cfg.get("tid");
    		_lck = cfg.get("lockst");
    		_eng = cfg.get("eng");
    		_trk = cfg.get("trunk");
    		_dor = cfg.get("dorst");
    		_wnd = cfg.get("wndst");
    		_csdt = 0;
    		_sdt =0;
    		_cact = "";
    		_sdt = cfg.getLong("sdt");
    	} else {
    		
        	// Reports not newer than the last accepted sdt are dropped. For example, sdt 100 after
        	// 120 changes nothing, the snapshot included.
        	if (_sdt >= cfg.getLong("sdt")) { 
        		return ; 
    		} else {
    			_sdt = cfg.getLong("sdt"); 
    		}
        	
			// With showallstatus off, a change plays its sound only when it answers the command in
			// last_wcmd, and last_wcmd is then cleared. With it on, every change plays its sound.
			boolean sss =  UtilsApp.gsAppCfg().get("application.sys.showallstatus").equals("1");
    		
        	if (!sss) {
	        	// Trunk is checked here and again after the engine, both times against the same
	        	// old _trk. The first check uses the lwcmd snapshot and clears last_wcmd, while
	        	// the second reads the live value. So the sound plays once, and a trunk change
	        	// ends up as noti_code even when lock or engine also changed.
	        	if(!_trk.equals(cfg.get("trunk"))) {
					if(cfg.get("trunk").equals("1")) {
						cdev.set("noti_code", "303130");
						if ( lwcmd.equals("303130")) {
							cmd = true;
							MediaUtil.onSuccess("303130");
							cdev.set("last_wcmd", "");
						}
					} else {
						cdev.set("noti_code", "303131");
						if (lwcmd.equals("303131")) { 
							cmd = true; 
							MediaUtil.onSuccess("303131");
							cdev.set("last_wcmd", "");
						}
					}
					cdev.set("noti_sdt", cfg.get("sdt"));
					cdev.get("noti_clr", "0");
				}
	    		if(!_lck.equals(cfg.get("lockst"))) {
	    			if (cfg.get("lockst").equals("1")) { 
	    				cdev.set("noti_code", "303110"); 
	    				if(lwcmd.equals("303110")){
							cmd = true;
	    					MediaUtil.onSuccess("303110"); 
	    					cdev.set("last_wcmd", "");
	    				} 
    				} else { 
	    				cdev.set("noti_code", "303115"); 
	    				if (lwcmd.equals("303115")) { 
							cmd = true;
	    					MediaUtil.onSuccess("303115");  
	    					cdev.set("last_wcmd", "");
	    				}
	    			}
					cdev.set("noti_sdt", cfg.get("sdt"));
					cdev.get("noti_clr", "0");
				}else {
	        		// If the lock state is unchanged and a pending trigger waits for the state
	        		// already reported, that trigger is marked end and sent.
	        		TreeNode swap = UtilsApp.gsSwap().node("trigger");
	        		if ( cfg.get("lockst").equals("1") ) {
	        			if (swap.get("event").equals("303110")) {
		        			swap.set("action", "end");
		        			ControllerHelper.sendTrigger(swap); 
	        			}
	        		} else {
	        			if (swap.get("event").equals("303115")) {
		        			swap.set("action", "end");
		        			ControllerHelper.sendTrigger(swap); 
	        			}
	        		}
	        	}
	
	    		if(!_eng.equals(cfg.get("eng"))) {
	    			if (cfg.get("eng").equals("1")) { 
	    				cdev.set("noti_code", "303120");
	    				if (lwcmd.equals("303120")) { 
							cmd = true;
	    					MediaUtil.onSuccess("303120"); 
	    					cdev.set("last_wcmd", "");
	    				}
						// Engine started, so start_wait is reset.
						cdev.set("start_wait", "0");
	    			} else { 
	    				cdev.set("noti_code", "303125"); 
	    				if (lwcmd.equals("303125")) { 
							cmd = true;
	    					MediaUtil.onSuccess("303125");  
	    					cdev.set("last_wcmd", "");
	    				}
	    			}
					cdev.set("noti_sdt", cfg.get("sdt"));
					cdev.get("noti_clr", "0");
				} else{
	        		TreeNode swap = UtilsApp.gsSwap().node("trigger");
	        		if ( cfg.get("eng").equals("1") ) {
	        			if (swap.get("event").equals("303120")) {
		        			swap.set("action", "end");
		        			ControllerHelper.sendTrigger(swap); 
	        			}
	        		} else {
	        			if (swap.get("event").equals("303125")) {
		        			swap.set("action", "end");
		        			ControllerHelper.sendTrigger(swap); 
	        			}
	        		}
	        	}
	        	
	    		if(!_trk.equals(cfg.get("trunk"))) {
					if(cfg.get("trunk").equals("1")) {
						cdev.set("noti_code", "303130");
						if ( cdev.get("last_wcmd").equals("303130")) {
							cmd = true;
							MediaUtil.onSuccess("303130");
							cdev.set("last_wcmd", "");
						}
					} else {
						cdev.set("noti_code", "303131");
						if (cdev.get("last_wcmd").equals("303131")) { 
							cmd = true; 
							MediaUtil.onSuccess("303131");
							cdev.set("last_wcmd", "");
						}
					}
					cdev.set("noti_sdt", cfg.get("sdt"));
					cdev.get("noti_clr", "0");
				}
        	} else {
        		
	    		if(!_lck.equals(cfg.get("lockst"))) {
	    			if (cfg.get("lockst").equals("1")) { 
	    				cdev.set("noti_code", "303110");
    					MediaUtil.onSuccess("303110"); 
    				} else { 
	    				cdev.set("noti_code", "303115");
    					MediaUtil.onSuccess("303115");  
	    			}
					cdev.set("noti_sdt", cfg.get("sdt"));
					cdev.get("noti_clr", "0");
				}else {
	        		TreeNode swap = UtilsApp.gsSwap().node("trigger");
	        		if ( cfg.get("lockst").equals("1") ) {
	        			if (swap.get("event").equals("303110")) {
		        			swap.set("action", "end");
		        			ControllerHelper.sendTrigger(swap); 
	        			}
	        		} else {
	        			if (swap.get("event").equals("303115")) {
		        			swap.set("action", "end");
		        			ControllerHelper.sendTrigger(swap); 
	        			}
	        		}
	        	}
	
	    		if(!_eng.equals(cfg.get("eng"))) {
	    			if (cfg.get("eng").equals("1")) { 
	    				cdev.set("noti_code", "303120");
	    				MediaUtil.onSuccess("303120");
						cdev.set("start_wait", "0");
	    			} else { 
	    				cdev.set("noti_code", "303125");
	    				MediaUtil.onSuccess("303125");  
	    			}
					cdev.set("noti_sdt", cfg.get("sdt"));
					cdev.get("noti_clr", "0");
				}else{
	        		TreeNode swap = UtilsApp.gsSwap().node("trigger");
	        		if ( cfg.get("eng").equals("1") ) {
	        			if (swap.get("event").equals("303120")) {
		        			swap.set("action", "end");
		        			ControllerHelper.sendTrigger(swap); 
	        			}
	        		} else {
	        			if (swap.get("event").equals("303125")) {
		        			swap.set("action", "end");
		        			ControllerHelper.sendTrigger(swap); 
	        			}
	        		}
	        	}
	        	
	    		if(!_trk.equals(cfg.get("trunk"))) {
					if(cfg.get("trunk").equals("1")) {
						cdev.set("noti_code", "303130");
						MediaUtil.onSuccess("303130");
					} else {
						cdev.set("noti_code", "303131");
						MediaUtil.onSuccess("303131");
					}
					cdev.set("noti_sdt", cfg.get("sdt"));
					cdev.get("noti_clr", "0");
				}
	    		
	    		// Window changes are tracked only in this mode, and each one clears any pending
	    		// last_wcmd.
	    		if(!_wnd.equals(cfg.get("wndst"))) {
					if(cfg.get("wndst").equals("1")) {
						cdev.set("noti_code", "303133");
						MediaUtil.onSuccess("303133");
						cdev.set("last_wcmd", "");
					} else {
						cdev.set("noti_code", "303132");
						MediaUtil.onSuccess("303132");
						cdev.set("last_wcmd", "");
					}
					cdev.set("noti_sdt", cfg.get("sdt"));
					cdev.get("noti_clr", "0");
				}
        	}
        }
    	
		// The snapshot always advances to this report, the baseline case included.
		_lck = cfg.get("lockst");
		_eng = cfg.get("eng");
		_trk = cfg.get("trunk");
		_dor = cfg.get("dorst");
		_wnd = cfg.get("wndst");

		// cact is announced only when csdt moves forward from a known earlier value and no command
		// sound played in this call. For example, _csdt 500 followed by csdt 520 plays cact, while
		// a first csdt is only recorded.
		if (cfg.has("csdt")) {
			long csdt = cfg.getLong("csdt");
			if (_csdt > 0 && csdt > _csdt) {
				if (!cmd) {
					String cact = cfg.get("cact");
					MediaUtil.onSuccess(cact);
				}
			}
			_cact = cfg.get("cact");
			_csdt = csdt;
		}
   	}
}
