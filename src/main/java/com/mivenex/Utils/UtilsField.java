/*
 * Keeps the app's shared state as nodes of the in-memory tree returned by UtilsApp.gsRuntime(),
 * and saves and loads its config, device list, auth, state and runtime subtrees as JSON strings in
 * DbUtil under "sys_cfg."-prefixed keys. Accessors such as config() and devices() reload a subtree
 * from storage when it is empty and restart the app if that load fails, so most other methods can
 * call them directly. The current device is chosen by the config "tid" value; setDefaultTid and
 * updateSelDev change it, save the config, reinitialize BLE and notify registered controllers
 * through sendUpdate. The parse methods decode hex status strings byte by byte into flag fields on
 * a device's "lloc" node, and updateOnline and formatState then derive the online state and
 * display text from those fields.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;

import androidx.collection.ArraySet;

import com.mivenex.Cmd.Command;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Formatter.FormatterTripTime;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.altbeacon.beacon.logging.LogManager;

public class UtilsField {

	/**
	 * Reply code that getSucceed compares with a node's sys_head.ret_code; any other code counts
	 * as a failure.
	 */
	public static String gsCodeSuccessed = "000000";

	public static final int PASWD_MODE_PATTERN = 1;
	public static final int PASWD_MODE_NUMBER = 2;
	/**
	 * Single-bit masks that are ANDed with one decoded status byte; several share a value (ENG_BIT
	 * and FUL_BIT are both 0x02) because each is tested against a different byte.
	 */
	public static final char TRK_BIT = 0x01;
	public static final char TSL_DOR_RB = 0x01 << 3;
	public static final char TSL_DOR_LB = 0x01 << 4;
	public static final char TSL_DOR_RF = 0x01 << 5;
	public static final char TSL_DOR_LF = 0x01 << 6;
	public static final char DFR_BIT = 0x01 << 7;
	public static final char ENG_BIT = 0x01 << 1;
	public static final char FUL_BIT = 0x01 << 1;
	public static final char ACC_BIT = 0x01 << 0;
	public static final char SOS_BIT = 0x01 << 2;
	public static final char PWR_BIT = 0x01;
	public static final char BRK_BIT = 0x01 << 2;
	public static final char DBL_BIT = 0x01 << 2;
	public static final char LIG_BIT = 0x01 << 1;
	public static final char DOR_BIT = 0x01 << 6;
	public static final char TOW_BIT = 0x01 << 3;
	public static final char DBR_BIT = 0x01 << 2;
	public static final char OSP_BIT = 0x01 << 5;
	public static final char RAM_BIT = 0x01 << 1;
	public static final char GAO_BIT = 0x01 << 3;
	public static final char BRK_HAN = 0x01 << 3;
	public static final char GAC_BIT = 0x01 << 4;
	public static final char FLS_BIT = 0x01;
	public static final char AIR_BIT = 0x01 << 5;
	public static final char GS2_BIT = 0x01 << 7;
	public static final char GS1_BIT = 0x01 << 6;
	public static final char GP2_BIT = 0x01 << 5;
	public static final char GP1_BIT = 0x01 << 4;
	public static final int TST_ALERT1 = 4;
	public static final int TST_ALERT2 = 5;
	public static final char TST_VCL_ON1 = 0x01 << 5;
	public static final char TST_ALM_SOS = 0x01;
	public static final char TST_ALM_SPD = 0x01;
	public static final int TST_STATUS0 = 0;
	public static final char TST_ALM_FEN = 0x01 << 1;
	public static final char TST_ALM_DFG = 0x01 << 1;
	public static final char TST_ALM_DOR = 0x01 << 3;
	public static final char TST_ALM_VIB = 0x01 << 2;
	public static final char TST_ALM_TOW = 0x01 << 2;
	public static final char TST_LIG_SML = 0x01 << 7;
	public static final char TST_VCL_ANT = 0x01 << 7;
	public static final char TST_VCL_AIR = 0x01 << 2;
	public static final char TST_ALM_BAT = 0x01 << 3;
	public static final char TST_VCL_ACC = 0x01 << 3;
	public static final char TST_LIG_BIG = 0x01 << 6;
	public static final char TST_WND_RF = 0x01 << 2;
	public static final char TST_VCL_ENG = 0x01 << 4;
	public static final char TST_VCL_LOK = 0x01 << 5;
	public static final char TST_BRK_HAN = 0x01;
	public static final char TST_ALM_FUL_OFF = 0x01 << 4;
	public static final char TST_LIG_TRR = 0x01 << 7;
	public static final char TST_WND_LF = 0x01 << 3;
	public static final char TST_BRK_FOT = 0x01 << 1;
	public static final char TST_VCL_REP = 0x01 << 6;
	public static final char TST_GPS_LOC = 0x01 << 1;
	public static final char TST_WND_TOP = 0x01 << 4;
	public static final char TST_WND_RB = 0x01;
	public static final char TST_DOR_LB = 0x01 << 1;
	public static final char TST_ALM_BELT_M = 0x01 << 5;
	public static final char TST_GPS_OPN = 0x01 << 2;
	public static final int TST_STATUS2 = 2;
	public static final char TST_GSM_SIG1 = 0x01 << 6;
	public static final char TST_GSM_SIG2 = 0x01 << 7;
	public static final char TST_WND_LB = 0x01 << 1;
	public static final char TST_DOR_LF = 0x01 << 3;
	public static final char TST_GPS_SIG1 = 0x01 << 4;
	public static final char TST_USED = 0x01;
	public static final char TST_GPS_CLS = 0x01 << 3;
	public static final char TST_GPS_SIG2 = 0x01 << 5;
	public static final char TST_DOR_RB = 0x01;
	public static final char TST_ALM_BELT_S = 0x01 << 6;
	public static final char TST_DOR_RF = 0x01 << 2;
	public static final char TST_ALM_SIM = 0x01 << 5;
	public static final char TST_ALM_ACC = 0x01 << 4;
	public static final char TST_DOR_FRN = 0x01 << 5;
	public static final char TST_LIG_TRL = 0x01 << 6;
	public static final int TST_GPS = 3;
	public static final int TST_STATUS1 = 1;
	public static final char TST_DOR_TRK = 0x01 << 4;
	/**
	 * Equal to the type numbers this class passes to sendUpdate: updateSelDev sends 1 and the
	 * status updates send 2.
	 */
	public static final int UPDATE_TID = 1;
	public static final int UPDATE_STATUS = 2;


	/**
		  * 加载状态标记
		 */
	public static int gsLoad = 0;

	public static long gsCodeBack = 0;
	/**
	 * Cache for timezone(); holds the raw UTC offset in milliseconds.
	 */
	static int gsTimeZone = 0;
	public static String gsFieldRet;

	/**
	 * Store names; each one is saved under the DbUtil key "sys_cfg." plus the name.
	 */
	public static final String gsCfg = "cfg.file";
	public static final String gsDevice = "dev.file";
	public static final String gsAuth = "auth.file";
	public static final String gsState = "state.file";
	public static final String gsRun = "run.file";

	/**
	 * Cache filled by imie() and copied into the runtime node.
	 */
	static String imie="";

	/**
	 * 清除前台数据
	 */
	public static void clear() {
		// Empties the runtime tree and writes "{}" to the run, device, config and state stores,
		// then clears the unlock pattern; the auth store is left as it is. An exception is printed
		// and swallowed, so the stores after the failing step keep their old content.
		try {
			UtilsApp.gsRuntime().clear();
			DbUtil.getInstance().setString("sys_cfg."+gsRun,"{}");
			DbUtil.getInstance().setString("sys_cfg."+gsDevice, "{}");
			DbUtil.getInstance().setString("sys_cfg."+gsCfg, "{}");
			DbUtil.getInstance().setString("sys_cfg."+gsState, "{}");
			DbUtil.getInstance().setPattern("");
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 保存指定前台数据
	 * @param _node - 指定节点
	 * @param _name - 指定名称
	 * @returnbln - 是否成功
	 */
	public static boolean save(TreeNode _node,String _name) {
		// Serializes the node with toJson and stores it under "sys_cfg." plus _name; any
		// exception, including a null node, is printed and turns into false.
		try {
			UtilsApp.checkInit();
			String data = _node.toJson();
			DbUtil.getInstance().setString("sys_cfg."+_name, data);

			return true;
		}
		catch(NullPointerException _e) {
			_e.printStackTrace();
		}
		catch(Exception _e) {
			_e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 保存状态数据 
	 * @returnbln - 是否成功
	 */
	public static boolean save() {
		// Saves only the "state" subtree of the runtime tree into the state store.
		if(!save(UtilsApp.gsRuntime().node("state"),gsState)) return false;
		return true;
	}
	
	/**
	 * 保存参数数据 
	 * @returnbln - 是否成功
	 */
	public static boolean saveConfig() {
		// config() may reload the config from storage before it is written back.
		if(!save(config(),gsCfg)) return false;
		return true;
	}
	
	/**
	 * 保存设备数据 
	 * @param _node - 设备数据
	 * @returnbln - 是否成功
	 */
	public static boolean saveDevs(TreeNode _node) {
		// A null argument saves the current device list from devices().
		if(!save((_node!=null?_node:devices()),gsDevice)) return false;
		return true;
	}
	
	/**
	 * 保存设备数据 
	 * @returnbln - 是否成功
	 */
	public static boolean saveDevs() {
		return saveDevs(devices());
	}
	
	
	public static boolean saveAuths(TreeNode _node) {
		if(!save((_node!=null?_node:auths()),gsAuth)) return false;
		return true;
	}

	/**
	 * 保存前台数据 
	 * @returnbln - 是否成功
	 */
	public static boolean setRuntime(TreeNode _node) {
		// Removes the "dev" child from the caller's node before replacing the runtime subtree with
		// it, so device data does not go into the run store; with null, the current runtime
		// subtree is saved unchanged.
		TreeNode r_node = UtilsApp.gsRuntime().node("runtime");
		if(_node!=null) {
			_node.erase("dev");
			r_node.replace(_node);
		}
		
		if(!save(r_node,gsRun)) return false;

		return true;
	}
	
	/**
	 * 保存前台数据 
	 * @returnbln - 是否成功
	 */
	public static boolean saveRuntime() {
		if(!save(UtilsApp.gsRuntime().node("runtime"),gsRun)) return false;
		return true;
	}

	
	/**
	 * 保存数据 
	 * @returnbln - 是否成功
	 */
	public static boolean saveall() {
		// Goes no further than save(), so only the state subtree is written.
		if(!save()) return false;

		return true;
	}
	
	/**
	 * 加载参数 
	 * @return
	 */
	public synchronized static boolean loadConfig(){
		// Parses the stored config JSON into the runtime "config" node; returns false, after
		// printing the trace, if reading or parsing throws. loadAuths, loadRuntime and loadDevs
		// follow the same pattern for their own subtrees.
		try {

			String data =  DbUtil.getInstance().getString("sys_cfg."+ gsCfg);

			TreeJson.parse(UtilsApp.gsRuntime().node("config"), data);
			return true;
		}
		catch(Exception _e) {
			_e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 加载密钥 
	 * @return
	 */
	public synchronized static boolean loadAuths(){
		try {

			String data = DbUtil.getInstance().getString("sys_cfg."+gsAuth);

			TreeJson.parse(UtilsApp.gsRuntime().node("auths"), data);
			return true;
		}
		catch(Exception _e) {
			_e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 加载前台数据 
	 * @returnbln - 是否成功
	 */
	public synchronized static boolean loadRuntime() {
		try {
			String data = DbUtil.getInstance().getString("sys_cfg."+ gsRun);

			TreeJson.parse(UtilsApp.gsRuntime().node("runtime"), data);
			return true;
		}
		catch(Exception _e) {
			_e.printStackTrace();
			return false;		
		}
	}

	/**
	 * 加载设备列表 
	 * @return
	 */
	public synchronized static boolean loadDevs(){
		try {
			String data = DbUtil.getInstance().getString("sys_cfg."+gsDevice);
			TreeJson.parse(UtilsApp.gsRuntime().node("device"), data);
			return true;
		}
		catch(Exception _e) {
			_e.printStackTrace();
			return false;
		}
	}



	/**
	 * Loads the config, device, state and runtime stores into the given node, each in its own try
	 * block so that one bad store does not stop the others; the auth store is not loaded here. The
	 * steps after the loads read UtilsApp.gsRuntime() rather than _node.
	 */
	public static void load(TreeNode _node){
		try {

			String data = DbUtil.getInstance().getString("sys_cfg."+ gsCfg);
			TreeJson.parse(_node.node("config"), data);

		}
		catch(Exception _e) {
			_e.printStackTrace();
		}

		try {
			String data = DbUtil.getInstance().getString("sys_cfg."+gsDevice);

			TreeJson.parse(_node.node("device"), data);
		}
		catch(Exception _e) {
			_e.printStackTrace();
		}

		try {
			String data = DbUtil.getInstance().getString("sys_cfg."+gsState);

			TreeJson.parse(_node.node("state"), data);
		}
		catch(Exception _e) {
			_e.printStackTrace();
		}

		try {
			String data = DbUtil.getInstance().getString("sys_cfg."+gsRun);
			TreeJson.parse(_node.node("runtime"), data);
		}
		catch(Exception _e) {
			_e.printStackTrace();
		}


		// The command control mode comes from the config "ctrlmode" value that was just loaded.
		Command.setCtrlMode(UtilsField.cmdMode());

		// A default device is picked only for a logged-in user (non-empty uid) whose saved tid no
		// longer resolves to a device.
		if((!uid().isEmpty()) && curdev()==null){
			UtilsField.setDefaultTid();
		}
		gsLoad = 1;
	}
	
	public static void regUpdate(ConfigController view) {
		// Registered controllers receive each sendUpdate call. This class sends type 0 after a
		// default selection or a Bluetooth state refresh, 1 after a selection, and 2 for status
		// changes.
		ControllerHelper.regUpdate(view);
	}
	
	public static void unregUpdate(ConfigController view) {
		ControllerHelper.unregUpdate(view);
	}
	
	public static void sendUpdate(int _type,TreeNode _node) {
		ControllerHelper.sendUpdate(_type, _node);
	}

	public static void init() {
		// Writes first-run defaults only when the runtime tree has no "app_cfg" value. Any
		// exception is swallowed, so a failure can leave only part of the defaults written.
		String _curfig = UtilsApp.gsRuntime().get("app_cfg");
		if(_curfig.isEmpty() ) {
			TreeNode _node = UtilsApp.gsRuntime().node("runtime");
			try {

				Locale _locale = MyApplication.getInstance().getResources().getConfiguration().locale;

				// A locale whose language ends with "zh" gets the "gaode" map type; every other
				// locale gets "google".
				if(_locale.getLanguage().endsWith("zh") ) {
					setMapType("gaode");
				}else {
					setMapType("google");
				}

				// Each call pairs a setting's definition node in the app config with a default
				// value. The first four defaults are fixed literals; the rest come from
				// application.config.* and use the literal only when that key has no value.
				DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.ctrlmode"), _node, "0");
				DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.btvirbate"), _node, "1");
				DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.btpkerate"), _node, "100");
				DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.bleshakerate"), _node, "100");
				DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.btble"), _node, UtilsApp.gsAppCfg().get("application.config.btble","1"));
				DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.btpke"), _node, UtilsApp.gsAppCfg().get("application.config.btpke","0"));
				DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.bleshake"), _node, UtilsApp.gsAppCfg().get("application.config.bleshake","0"));
				DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.sound"), _node, UtilsApp.gsAppCfg().get("application.config.sound","1"));
				DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.sucnoti"), _node, UtilsApp.gsAppCfg().get("application.config.sucnoti","1"));
				DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.virbate"), _node, UtilsApp.gsAppCfg().get("application.config.virbate","1"));
				DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.pushnotify"), _node, UtilsApp.gsAppCfg().get("application.config.pushnotify","1"));
				DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.oprconfirm"), _node, UtilsApp.gsAppCfg().get("application.config.oprconfirm","0"));
				DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.pushsound"), _node, UtilsApp.gsAppCfg().get("application.config.pushsound","0"));
				DataHelper.set(UtilsApp.gsAppCfg().node("data.struct.config.setting.blebgforce"), _node, UtilsApp.gsAppCfg().get("application.config.blebgforce","0"));
			}
			catch(Exception _e) {

			}
		}
	}
	
	public static int timezone() {
		// The offset is cached only when it is positive, so zones at or west of UTC recompute it
		// on every call. Example: at UTC+8 the cached value is 28800000 ms.
		if(gsTimeZone<=0) {
			Calendar cal = Calendar.getInstance();
			TimeZone tm = cal.getTimeZone();
			gsTimeZone = tm.getRawOffset();
		}
		return gsTimeZone;
	}

	/**
	 * 获取运行时状态节点 
	 * @return
	 */
	public static TreeNode runtime(){
		// Reloads the run store when uid or ssk is missing and restarts the app if the load fails;
		// the node is still returned after the restart call.
		TreeNode _node = UtilsApp.gsRuntime().node("runtime");
		if(_node.get("uid").isEmpty() || _node.get("ssk").isEmpty()  ){
			if(!loadRuntime()){
				MyApplication.reStartApp();
			}
			else{
				_node = UtilsApp.gsRuntime().node("runtime");
			}
		}
		return _node;
	}

	/**
	 * 获取密钥节点 
	 * @return
	 */
	public static TreeNode auths(){
		// An empty auths node triggers a reload from the auth store; a failed load restarts the
		// app. config() and devices() below work the same way for their own subtrees.
		TreeNode _node = UtilsApp.gsRuntime().node("auths");
		if(_node.size()==0 ){
			if(!loadAuths()){
				MyApplication.reStartApp();
			}
			else{
				_node = UtilsApp.gsRuntime().node("auths");
			}
		}
		return _node;
	}
	
	/**
	 * 获取参数节点 
	 * @return
	 */
	public static TreeNode config(){
		TreeNode _node = UtilsApp.gsRuntime().node("config");
		if(_node.size()==0 ){
			if(!loadConfig()){
				MyApplication.reStartApp();
			}
			else{
				_node = UtilsApp.gsRuntime().node("config");
			}
		}
		return _node;
	}

	/**
	 * 获取设备节点 
	 * @return
	 */
	public static TreeNode devices(){
		TreeNode _node = UtilsApp.gsRuntime().node("device");
		if(_node.size()==0 ){
			if(!loadDevs()){
				MyApplication.reStartApp();
			}
			else{
				_node = UtilsApp.gsRuntime().node("device");
			}
		}
		return _node;
	}

	/**
	 * 获取模块状态
	 * @return
	 */
	public static TreeNode modules(){
		// Module state of the device named by the config tid.
		return modules(UtilsField.tid());
	}

	/**
	 * 获取指定车机的模块状态 
	 * @param _tid - 车机编号
	 * @return
	 */
	synchronized public static TreeNode modules(String _tid){
		// Returns the device's "module" child, or the shared swap node's "module" child when no
		// device matches, so callers get a node instead of null.
		TreeNode dev = getDevice(_tid);
		if(dev==null){
			return UtilsApp.gsSwap().node("module");
		}
		else {
			return dev.node("module");
		}
	}

	/**
	 * 获取指定车机节点
	 */
	
	public static TreeNode obddev(){
		// Falls back to the Bluetooth side's current device when no configured device resolves.
		TreeNode _node = UtilsField.curdev();
		if(_node==null){
			_node = UtilsBt.curdev();
		}
		return _node;
	}
	
	/**
	 * Set by setDefaultTid and updateSelDev; curdev() works with its own local variable of the
	 * same name and does not read this field.
	 */
	public static TreeNode _curdev = null;

	/**
	 * 获取指定车机节点
	 * @return
	 */
	public static TreeNode curdev() {
		// In advertise mode the "advice" child of the device list is returned whatever tid is set.
		if(isBleAdvice()){
			return devices().node("advice");
		}
		
		String id = UtilsField.tid();
		if(!id.isEmpty()) {
			TreeNode _curdev = getDevice(id);

            if (_curdev != null) {
                // The tid fields are set to the tid the device was looked up by on every lookup.
                _curdev.set("tid", id);
                // dtype is overwritten from the app config's application.btble.OF.dtype value on
                // every lookup, replacing whatever the server sent.
                _curdev.set("dtype", UtilsApp.gsAppCfg().get("application.btble.OF.dtype"));
                _curdev.set("lloc.tid", id);
            }

            return _curdev;
        }
        // Returns null when no tid is configured.
        return null;
    }
    
    /**
     * Writes btmac on the current device and then calls save(), which writes the state subtree.
     */
    public static void setMac(String _mac){
        TreeNode _curdev = curdev();
        if(_curdev==null){
            return ;
        }
        _curdev.set("btmac",_mac);
        save();
    }

    public static String getMac(){
        TreeNode _curdev = curdev();
        if(_curdev==null){
            return "";
        }
        return _curdev.get("btmac");
    }
    
	/**
	 * 获取登录信息
	 * @return
	 */
	public static TreeNode role(){
		TreeNode _node = UtilsApp.gsRuntime().node("role");
		
		return _node;
	}
	/**
	 * 获取指定编号的车机信息
	 * @param _tid - 车机编号
	 * @return
	 */
	
	public static TreeNode getDevice(String _tid) {
		// The device list is fetched, and may be reloaded, before the empty-id check. An empty id
		// returns null.
		TreeNode dev = null;
		TreeNode _node = devices();
		if(_tid.isEmpty()) return dev;

		if(_node!=null) {
			try {
				Set<String> _keys = _node.enumerator(-1);
				// Entries are matched on their "mac" field, not on "tid". The first match gets
				// sys_dev set to "1" and is returned. A NullPointerException during the scan is
				// swallowed and gives null.
				for (String _key : _keys) {
					TreeNode _tidnd = _node.node(_key);
					String tid = _tidnd.get("mac");
					if (tid.equals(_tid)) {
						_tidnd.set("sys_dev", "1");
						return _tidnd;
					}
				}
			}catch (NullPointerException e){}
		}
		return dev;
	}
	
	/**
	 * 检测默认设备
	 */
	public static void checkDefaultTid() {
		// Clearing tid first sends setDefaultTid down its "no saved tid" branch, which selects the
		// first entry.
		if(curdev()==null) {
			UtilsField.config().set("tid", "");
			UtilsField.config().set("tname", "");
			UtilsField.setDefaultTid();
		}
	}

	/**
	 * 设置默认车机 
	 */
	public static void setDefaultTid(){
		
		// Keeps the saved tid if an entry's "tid" field matches it, and in that case changes
		// neither the config nor the Bluetooth settings. Example: saved tid "A" and entries X and
		// Y, where Y has tid "A": Y is selected. If nothing matches, the first entry is selected
		// and the config and UtilsBt are updated; with no saved tid, the first entry is selected
		// but only the config is updated. An empty list clears both.
		String _sel =UtilsField.tid();
		
		TreeNode _node = devices();
		
		_curdev = null;
		if(_node!=null){
			Set<String> _keys =_node.enumerator(-1);

			Iterator<String> _iters = _keys.iterator();
			if(_iters.hasNext()){
				if(!_sel.isEmpty()) {
					while(_iters.hasNext()) {
						_curdev = _node.node(_iters.next());
						if(UtilsField.getTid(_curdev).equals(_sel)){break;}
						_curdev = null;
					}
					if(_curdev==null) {
						// A new iterator is needed because the loop above has used up _iters; this
						// takes the first entry in enumeration order.
						_curdev = _node.node(_keys.iterator().next());
						
						UtilsField.config().set("tid", UtilsField.getTid(_curdev));
						UtilsField.config().set("tname", UtilsField.getTName(_curdev));
						
						UtilsBt.setBTName(_curdev.get("tname"));
						UtilsBt.setBTMac(_curdev.get("mac"));
						UtilsBt.setPaswd(_curdev.get("paswd"));
					}
				}
				else {
					//默认选择第一个 
					_curdev = _node.node(_iters.next());
					
					UtilsField.config().set("tid", UtilsField.getTid(_curdev));
					UtilsField.config().set("tname", UtilsField.getTName(_curdev));
					
				}
			}
		}

		if(_curdev==null) {
			UtilsField.config().set("tid", "");
			UtilsField.config().set("tname", "");

			UtilsBt.setBTName("");
			UtilsBt.setBTMac("");
			UtilsBt.setPaswd("");
		}
		
		// Runs on every path: the selection is saved, BLE is reinitialized for it, and controllers
		// get a type 0 update.
		UtilsField.saveConfig();
		MyApplication.getInstance().reinitBle();
		UtilsField.sendUpdate(0,null);
	}
	
	/**
	 * 更新模块节点
	 * @param _node - 模块数据
	 */
	public static void updateModules(TreeNode _node) {
		// Needs the modules node, the incoming node and a resolved current device. Each incoming
		// child is copied into the modules child named by its module_id value, and then the whole
		// device list is saved.
		TreeNode _mods = modules();
		TreeNode _curdev = curdev();
		if(_mods!=null && _node!=null && _curdev!=null) {
			
			Set<String> _keys = _node.enumerator(-14);
			for(String _key:_keys) {
				TreeNode _oldmd = _node.node(_key);
				
				TreeNode _mod = _mods.node(_oldmd.get("module_id"));
				
				_mod.copy(_oldmd);
			}
			saveDevs();
		}
		
	}
	
	/**
	 * For each incoming entry, the first local device with the same tid gets its expire_date;
	 * incoming entries without a match are ignored. The device list is saved even when nothing
	 * changed.
	 */
	public static void updateExpire(TreeNode _node) {
		TreeNode _devs = devices();
		if(_devs!=null && _node!=null) {
			
			Set<String> _keys = _node.enumerator(-14);
			for(String _key:_keys) {
				TreeNode _olddev = _node.node(_key);

				String _tid = _olddev.get("tid");
				Set<String> _keydevs = _devs.enumerator(-14);
				for(String _keydev:_keydevs) {
					TreeNode _dev = _devs.node(_keydev);
					
					if(_dev.get("tid").equals(_tid)) {
						_dev.set("expire_date", _olddev.get("expire_date"));
						break;
					}
				}
			}
			saveDevs();
		}
		
	}
	
	/**
	 * Copies each source entry with a non-empty mac into the destination child of the same key;
	 * entries without a mac are skipped, and a null argument does nothing.
	 */
	synchronized public static void copyDevs(TreeNode _dst,TreeNode _src){
		
		if(_dst == null || _src==null) return ;
		
		Set<String>  _keys = _src.enumerator(-14);
		for(String _key:_keys){
			TreeNode _srcdev = _src.node(_key);
			if(_srcdev.get("mac").isEmpty()) continue;

			TreeNode _dstdev = _dst.node(_key);
			
			_dstdev.copy(_srcdev);
		}

	}

	/**
	 * 保存服务端获取的车机列表 
	 * @param _num - 车机列表
	 */
	synchronized public static void updateDevs(TreeNode _num) {
		
		// Merges the server list into the local one keyed by tid, then removes local entries the
		// server did not send. Example: local {A, B} and server [A, C] give {A, C}, with A
		// updated.
		TreeNode _mdist = devices();
		TreeNode _node = new TreeNode();
		Set<String> _keep = new ArraySet<String>();
		
		if(_mdist == null ) {
			return ;
		}

		Set<String> _keys = _num.enumerator(-14);
		for(String _key:_keys){
			TreeNode _dev = _num.node(_key);
			
			
			
			String tid = getTid(_dev);
			
			if(tid.isEmpty()) continue;
			
			TreeNode _dstdev = _mdist.node(tid);
			// When the server entry has no "modules" and the local one does, the local modules are
			// put into the incoming entry first, so the copy below keeps them.
			if(_dstdev.has("modules") && !_dev.has("modules")) {
				_dev.node("modules").replace(_dstdev.node("modules"));
			}
			
			_dstdev.copy(_dev);
			
			_keep.add(tid);
		}
		
		
		_keys = _mdist.enumerator(-14);
		for(String _key:_keys) {
			if(_keep.contains(_key)) {
				continue;
			}
			
			_mdist.erase(_key);
		}
		
		// The current selection is re-resolved after the merge, because the selected device may
		// have been erased.
		String _id = UtilsField.tid();
		
		if(_id.isEmpty()) {
			setDefaultTid();
		}
		else {
			updateSelDev(_id);
		}

		_mdist.setType(34);
		saveDevs();

	}


	/**
	 * 保存服务端获取的车机列表
	 * @param _num -车机列表
	 */
	synchronized public static void updateDevList(TreeNode _num){
		TreeNode _swap = new TreeNode();
		TreeNode _mdist = devices();
		TreeNode _tmp = new TreeNode();
		tid();
		
		// On null, returns before touching the device list. Unlike updateDevs, this does not
		// re-select the current device.
		if(_mdist == null || _num==null) {
			return ;
		}

		// The old list is kept in _swap before _mdist is cleared and rebuilt from _num; each entry
		// starts from its old local fields (bluetooth mac, modules) before the server's are copied in.
		_swap.replace(_mdist);

		_mdist.clear();
		_mdist.setType(34);
		Set<String> _keys = _num.enumerator(-14);
		for(String _key:_keys){
			TreeNode _dev = _num.node(_key);

			String tid = getTid(_dev);

			if(tid.isEmpty()) continue;

			// Entries without a tid are skipped, and entries missing from the server list are gone
			// because _mdist was cleared above.
			TreeNode _dstdev = _mdist.node(tid);

			_dstdev.copy(_swap.node(tid));
			_dstdev.copy(_dev);

			// sys_dev is set to "0" before the lloc subtree is read through nodeOri and to "1"
			// before node("lloc") is written. The source lloc is stamped with the entry's tid,
			// copied into the entry's lloc, and decoded by parseStatus.
			_dstdev.set("sys_dev", "0");
			TreeNode _srclloc = _dstdev.nodeOri("lloc");
			_srclloc.set("tid", getTid(_dstdev));


			_dstdev.set("sys_dev", "1");
			TreeNode _lloc = _dstdev.node("lloc");
			_lloc.replace(_srclloc);

			parseStatus(_lloc);
		}

		saveDevs();

	}

	/**
	 * 选择当前车机
	 * @param _tdev - 指定车机
	 */
	public static void updateSelDev(TreeNode _tdev) {
		// A null device falls back to the default selection.
		if(_tdev==null){
			setDefaultTid();
			return;
		}
		_curdev = _tdev;

		// Runs before the config tid is changed, so tid() still gives the previous device. That
		// device is the one marked offline while the Bluetooth link is dropped and BLE is
		// reinitialized; after the config is updated, the new device would be marked instead.
		if(!_curdev.get("tid").equals(tid())) {
			LogManager.e("action","bt updateSelDev");
			BluetoothControl.disconnect();
			setBtOnline(tid(), false);
			MyApplication.getInstance().reinitBle();
		}

		config().set("tid", getTid(_curdev));
		config().set("tname", getTName(_curdev));


		UtilsBt.setBTName(_tdev.get("tname"));
		UtilsBt.setBTMac(_tdev.get("mac"));
		UtilsBt.setPaswd(_tdev.get("paswd"));
		MyApplication.getInstance().setBleConTID(_tdev.get("tname"));


		saveConfig();
		sendUpdate(1,null);
	}

	public static void updateSelDev(String _tid) {
		// getDevice matches on the "mac" field, so _tid is compared with each entry's mac.
		updateSelDev(getDevice(_tid));
	}

	/**
	 * 更新车机状态 
	 * @param _node - 车机状态
	 */
	public static void updateDevStatus(TreeNode _node) {
		// With bleMode() returning true, type 2 is broadcast with the Bluetooth side's device
		// node. The other branch merges the incoming status into the matching device's lloc and
		// broadcasts that lloc.
		String _tid = getTid(_node);

        TreeNode _dstdev = getDevice(_tid);
        if(bleMode()){
        	sendUpdate(2, UtilsBt.curdev());
		}
		else {
			if (_dstdev != null && !_tid.isEmpty()) {
				TreeNode _lloc = _dstdev.node("lloc");

				_lloc.copy(_node);

				sendUpdate(2, _lloc);
			}
		}
	}

	public static float mainTabHeight(Context _context){
		// getInt returns 0 both for a missing value and for "0", so the raw string tells them
		// apart. An explicit "0" hides the bar; a missing value uses the fragment_title_head
		// dimension plus 2 px; any other value is converted from dp with DensityUtil.dip2px, plus
		// 2.
		int _times = UtilsApp.gsAppCfg().getInt("widget.root.tabbar.tabheight");
		if(_times==0){
			if(UtilsApp.gsAppCfg().get("widget.root.tabbar.tabheight").equals("0")){
				return 0;
			}
			return _context.getResources().getDimension(R.dimen.fragment_title_head)+2;
		}
		else{
			return DensityUtil.dip2px(_context, _times)+2;
		}
	}
	
	
	/**
	 * Decodes a hex string of at least 7 bytes into the current device's "air" node; a null
	 * current device or a shorter string throws. Bytes 0 and 4 hold single flags; byte 1 holds
	 * three flags and a level in its low nibble.
	 */
	public static void parseAir(String _st) {
		TreeNode _curdev = curdev();
		
		StringBuffer _buff = new StringBuffer(_st);
		
		char[] _bits = Hex.decodeHex(_buff.toString().toCharArray());
		
		char bit1 = _bits[0];
		
		TreeNode _air = _curdev.node("air");
		
		_air.set("sw", (bit1&0x80)>0?"1":"0");
		_air.set("ac", (bit1&0x40)>0?"1":"0");
		_air.set("cycle", (bit1&0x20)>0?"1":"0");
		_air.set("auto", (bit1&0x08)>0?"1":"0");

		char bit2 = _bits[1];
		_air.set("fan_head", (bit2&0x80)>0?"1":"0");
		_air.set("fan_body", (bit2&0x40)>0?"1":"0");
		_air.set("fan_foot", (bit2&0x20)>0?"1":"0");
		_air.set("fanlevel", ""+(bit2&0x0f));
		
		char bit3 = _bits[2];
		float _temp = 0;
		
		// Temperature codes map as follows: 0 → "LO", 0x1f → "HI", 1..0x1d → 18 + (n−1)/2, and
		// 0x20..0x24 each give a fixed value. Example: 0x05 → 18 + 4/2 = 20.0. Any other code
		// gives "--".
		if(bit3==0) {
			_air.set("lf_temp", "LO");
		}
		else if(bit3==0x1f) {
			_air.set("lf_temp", "HI");
		}
		else if(bit3<=0x1d) {
			_temp = 18+(bit3-1)/2.0f;
			_air.set("lf_temp", ""+_temp);
		}
		else if(bit3==0x20) {
			_temp = 16;
			_air.set("lf_temp", "16");
		}		
		else if(bit3==0x21) {
			_temp = 16.5f;
			_air.set("lf_temp", "16.5");
		}
		else if(bit3==0x22) {
			_temp = 17;
			_air.set("lf_temp", "17");
		}
		else if(bit3==0x23) {
			_temp = 17.5f;
			_air.set("lf_temp", "17.5");
		}
		else if(bit3==0x24) {
			_temp = 15.5f;
			_air.set("lf_temp", "15.5");
		}
		else {
			_air.set("lf_temp", "--");
		}
		
		// Only numeric codes set the up and down values: 20.0 gives "20.5" and "19.5". "LO", "HI"
		// and "--" leave _temp at 0, so the earlier up and down values stay.
		if(_temp>10) {
			_air.set("lf_temp_up", (_temp+0.5)+"");
			_air.set("lf_temp_down", (_temp-0.5)+"");
		}


		char bit4 = _bits[3];
		_temp = 0;
		if(bit4==0) {
			_air.set("rf_temp", "LO");
		}
		else if(bit4==0x1f) {
			_air.set("rf_temp", "HI");
		}
		else if(bit4<=0x1d) {
			_temp = 18+(bit4-1)/2.0f;
			_air.set("rf_temp", ""+_temp);
		}
		else if(bit4==0x20) {
			_temp = 16;
			_air.set("rf_temp", "16");
		}
		else if(bit4==0x21) {
			_temp = 16.5f;
			_air.set("rf_temp", "16.5");
		}
		else if(bit4==0x22) {
			_temp = 17;
			_air.set("rf_temp", "17");
		}
		else if(bit4==0x23) {
			_temp = 17.5f;
			_air.set("rf_temp", "17.5");
		}
		else if(bit4==0x24) {
			_temp = 15.5f;
			_air.set("rf_temp", "15.5");
		}
		else {
			_air.set("rf_temp", "--");
		}
		
		if(_temp>10) {
			_air.set("rf_temp_up", (_temp+0.5)+"");
			_air.set("rf_temp_down", (_temp-0.5)+"");
		}
		
		
		char bit5 = _bits[4];
		_air.set("fw_fog", (bit5&0x80)>0?"1":"0");
		_air.set("bw_fog", (bit5&0x40)>0?"1":"0");
		
		
		char bit6 = _bits[5];
		// Four 2-bit fields, read from the high bits down. Example: 0xE4 (11100100) gives rf_fan
		// 3, lf_fan 2, rf_hot 1, lf_hot 0.
		_air.set("rf_fan", ""+((bit6&0xc0)>>6));
		_air.set("lf_fan", ""+((bit6&0x30)>>4));
		_air.set("rf_hot", ""+((bit6&0x0c)>>2));
		_air.set("lf_hot", ""+(bit6&0x03));
		
		
		char bit7 = _bits[6];
		// Here codes 1..0x1c are halved, without an offset (0x10 → "8.0"); 0x1d, 0x1e and codes
		// above 0x1f give "0".
		if(bit7==0) {
			_air.set("bb_temp", "LO");
		}
		else if(bit7==0x1f) {
			_air.set("bb_temp", "HI");
		}
		else if(bit7<0x1d) {
			_air.set("bb_temp", (bit7/2.0f)+"");
		}
		else {
			_air.set("bb_temp", "0");
		}
	}
	
	public static String getVeclColor(TreeNode _dev) {
		String clr = "gray";
		
		// The online state is computed on demand when devst has not been set yet.
		if(_dev.get("lloc.devst").isEmpty()) {
			updateOnline(_dev.node("lloc"));
		}
		
		int devst = _dev.getInt("lloc.devst");
		// Only 1 and 2 have their own colours; 0, 9 and any other value stay "gray".
		switch(devst) {
		case 0:clr = "gray";break;
		case 1:clr = "green";break;
		case 2:clr = "blue";break;
		}
		return clr;
	}

	/**
	 * 解析车机状态
	 * @param _lloc - 车机状态
	 */
	public static void parseTDStatus(TreeNode _lloc) {
		// Decodes the "st" hex string, which needs at least 4 bytes; an empty string leaves the
		// node unchanged.
		String st = _lloc.get("st");
		
		if(st.isEmpty()) {
			return ;
		}
		
		StringBuffer _buff = new StringBuffer(st);
		
		char[] _bits = Hex.decodeHex(_buff.toString().toCharArray());
		
		char bit9 = _bits[3];
		
		// When the bit is set and an engine voltage threshold is configured, eng and acc are "1"
		// only when the voltage is at or above it. getStVolt also writes voltst and voltlow as a
		// side effect.
		if((bit9 &TST_USED)>0) {
			if(!UtilsApp.gsAppCfg().get("application.settings.device.eng.volt").isEmpty()){

				if(getStVolt(_lloc)>=UtilsApp.gsAppCfg().getFloat("application.settings.device.eng.volt")){
					_lloc.set("eng","1");
					_lloc.set("acc","1");
				}
				else{
					_lloc.set("eng","0");
					_lloc.set("acc","0");
				}
			}
			else{
				_lloc.set("eng","1");
				_lloc.set("acc","1");
			}
		}
		else {
			_lloc.set("eng","0");
			_lloc.set("acc","0");
		}
		_lloc.set("brkst", (bit9 &BRK_BIT)>0?"1":"0");
		
		_lloc.set("airst", (bit9 &TST_DOR_FRN)>0?"1":"0");
		
		_lloc.set("dorst", (bit9 &DOR_BIT)>0?"1":"0");

		_lloc.set("dor_lf", (bit9 &TSL_DOR_LF)>0?"1":"0");
		_lloc.set("dor_lb", (bit9 &TSL_DOR_LB)>0?"1":"0");
		_lloc.set("dor_rf", (bit9 &TSL_DOR_RF)>0?"1":"0");
		_lloc.set("dor_rb", (bit9 &TSL_DOR_RB)>0?"1":"0");
		
		
		// This format carries no window bits, so every window is reported closed.
		_lloc.set("wnd_lf", "0");
		_lloc.set("wnd_lb", "0");
		_lloc.set("wnd_rf", "0");
		_lloc.set("wnd_rb", "0");
		
		_lloc.set("key_trust", (_bits[2]&0x40)>0?"1":"0");
		
		char bit8 =_bits[1];
		_lloc.set("trunk", (bit8&TRK_BIT)>0?"1":"0");
		_lloc.set("dor_frn", (bit8 &0x02)>0?"1":"0");		
		// Level 1..4: bit 5 adds 2, bit 4 adds 1, plus 1. Example: only bit 5 set → "3".
		_lloc.set("gpsst", 
				((bit8&TST_GPS_SIG2)>0?2:0)+
				((bit8&TST_GPS_SIG1)>0?1:0)+1+"");
		
		_lloc.set("gsmst", 
				((bit8&TST_GSM_SIG2)>0?2:0)+
				((bit8&TST_GSM_SIG1)>0?1:0)+1+"");

		
		char bit7 =_bits[0];
		// Byte 0 writes trunk and dor_frn again, so its values replace the ones taken from byte 1.
		_lloc.set("trunk", (bit7&TRK_BIT)>0?"1":"0");
		_lloc.set("dor_frn", (bit7 &0x02)>0?"1":"0");
		
		// High nibble of byte 0; the value 2 is the only one reported as locked.
		int _alarm = (bit7>>4)&0x0f;
		
		_lloc.set("anti", ""+_alarm);
		switch(_alarm) {
		case 2:
			_lloc.set("lockst", "1");
			_lloc.set("vcl_ant", "1");
			break;
		default:
			_lloc.set("lockst", "0");
			_lloc.set("vcl_ant", "0");
		}

		formatState(_lloc);
	}

	/**
	 * 解析车机状态
	 * @param _lloc - 车机状态
	 */
	public static void parseStatus(TreeNode _lloc) {
		String st = _lloc.get("st");
		
		// getDevice matches the lloc's tid against device mac fields. Decoding runs only when a
		// device matches and "vst" is non-empty.
		TreeNode _dstdev = getDevice(_lloc.get("tid"));

       if(_dstdev!=null ){
           _dstdev.get("dtype").length();
           if(!_lloc.get("vst").isEmpty()){
               parseVstStatus(_lloc);
           }
       }
	}
	
	
	public static void updateOnline(TreeNode _lloc) {
		// Fills the display strings for voltage and temperature, the GSM and GPS online flags, and
		// a device state devst with its text. devst is 2 with the engine on, 1 when online with
		// the engine off, 9 when there is no timestamp, and 0 when offline.
		_lloc.set("fmvolt", getStVoltStr(_lloc));
		_lloc.set("fmtmp", getStTempStr(_lloc));
		
		// getStGsmOnline reads gsmol itself; when gsmol is neither "1" nor "0", it decides from
		// whether sdt is within the last 5 minutes.
		if(getStGsmOnline(_lloc) > 0 ){
			_lloc.set("gsmol","1");
		}
		else {
			_lloc.set("gsmol","0");
			_lloc.set("gsmst", "0");
		}
		
		if(getStGpsOnline(_lloc) > 0 ){
			_lloc.set("gpsol","1");
		}
		else {
			_lloc.set("gpsol","0");
		}
		
		
		if( _lloc.get("gsmol").equals("1") && ( _lloc.getLong("sdt")>0 || _lloc.getLong("tdt")>0)) {
			
			if( _lloc.get("eng").equals("1")) {
				_lloc.set("devst","2");
				// The speed text is written only when speed is positive; otherwise devst_info
				// keeps its earlier value.
				if( _lloc.getInt("speed")>0 ){
					_lloc.set("devst_info", _lloc.get("speed") + Lang.get("lang.unit.hkm"));
				}
			}
			else{
				_lloc.set("devst","1");
				_lloc.set("devst_info", "");
			}
		}
		else if( _lloc.getLong("sdt")<=0 && _lloc.getLong("tdt")<=0) {
			_lloc.set("devst", "9");
			_lloc.set("devst_info", "");
		}
		else {
			_lloc.set("devst", "0");
			// sdt is preferred; tdt is used only when sdt is not positive.
			long devst = _lloc.getLong("sdt")>0?  _lloc.getLong("sdt") :  _lloc.getLong("tdt");
			
			// The timestamp is in seconds, so elapsed is in seconds. For example, 7200 s
			// shows "2" hours, and 90000 s shows "1" day.
			long passtime = System.currentTimeMillis()/1000 - devst ;
						
			if(passtime<3600 ) {//60mm 
				_lloc.set("devst_info", (passtime/60)+Lang.get("lang.unit.minute") );
			}
			else if(passtime<86400) {
				_lloc.set("devst_info", (passtime/60/60)+Lang.get("lang.unit.houe") );
			}
			else {//day
				_lloc.set("devst_info", (passtime/60/60/24)+Lang.get("lang.unit.day") );
			}
		}

		// setBTSt updates the current device, not this lloc node.
		setBTSt(_lloc);

		// The return value is not used, but the call writes voltst and voltlow on the node.
		float _vo = getStVolt(_lloc);
	}

	/**
	 * 解析车机状态
	 * @param _lloc - 车机状态
	 */
	public static void parseVstStatus(TreeNode _lloc){

		// Needs at least 16 hex characters (8 bytes); a shorter vst only refreshes the online
		// state.
		String vst = _lloc.get("vst");
		String tpmsnum = _lloc.get("tpms_num");

		if(vst.isEmpty() || vst.length()<16){
			updateOnline(_lloc);
			return;
		}
		
		TreeNode dstdev = null;
		if(bleMode()){
			dstdev = UtilsBt.curdev();
		}
		else {
			dstdev = getDevice(_lloc.get("tid"));
		}

		if(dstdev==null){
			return;
		}

		String _dtype = dstdev.get("dtype");
		// Short dtype values are padded to five characters so the substring checks below cannot
		// throw.
		if(_dtype.length()<5){
			_dtype = "00000";
		}
		

		// A dtype with "CY" at position 0–1 or 2–3 uses the alternate bit layout of
		// parseVstStatusCy.
		if(_dtype.substring(0, 2).equals("CY") || _dtype.substring(2, 4).equals("CY")) {
			parseVstStatusCy(_lloc);
			return ;
		}


		//obd
		int fck = _lloc.getInt("obd.fcount");
		if(fck>0 && _lloc.node("obd.fault").size() >0){
			_lloc.set("obd.fengine","1");
		}
		else{
			_lloc.set("obd.fengine","0");
		}

		// Four tyres and 24 hex characters give 12 bytes, three per wheel, in the order rb, lb,
		// rf, lf. A byte of 0xff leaves that field unchanged. The char divided by an int is
		// integer division: 0x23 (35) / 10 → "3".
		if( _lloc.getInt("tpms_num") == 4  && _lloc.get("tpms_fld").length()==24){
			char[] senvst = Hex.decodeHex(_lloc.get("tpms_fld").toCharArray());
			if(senvst[0] != 0xff)_lloc.set("tpms_rb_p",  ""+(senvst[0] / 10 ));
			if(senvst[1] != 0xff)_lloc.set("tpms_rb_v",  ""+(senvst[1]/ 10 ));
			if(senvst[2] != 0xff)_lloc.set("tpms_rb_t", ""+ (senvst[2] / 1 ));

			if(senvst[3] != 0xff)_lloc.set("tpms_lb_p",  ""+(senvst[3] / 10 ));
			if(senvst[4] != 0xff)_lloc.set("tpms_lb_v",  ""+(senvst[4] / 10 ));
			if(senvst[5] != 0xff)_lloc.set("tpms_lb_t", ""+ (senvst[5] / 1 ));

			if(senvst[6] != 0xff)_lloc.set("tpms_rf_p",  ""+(senvst[6] / 10 ));
			if(senvst[7] != 0xff)_lloc.set("tpms_rf_v",  ""+(senvst[7] / 10 ));
			if(senvst[8] != 0xff)_lloc.set("tpms_rf_t", ""+ (senvst[8] / 1 ));

			if(senvst[9] != 0xff)_lloc.set("tpms_lf_p",  ""+(senvst[9] / 10 ));
			if(senvst[10] != 0xff)_lloc.set("tpms_lf_v", ""+ (senvst[10] / 10 ));
			if(senvst[11] != 0xff)_lloc.set("tpms_lf_t", ""+ (senvst[11] / 1 ));

		}

		char[] bits = Hex.decodeHex(vst.toCharArray());
		
		// Byte 0: the low nibble holds the four doors, and any set door bit makes dorst "1".
		char b = bits[0];
		_lloc.set("dor_lf",  (b&0x08)>0?"1":"0");
		_lloc.set("dor_lb",  (b&0x02)>0?"1":"0");
		_lloc.set("dor_rf",  (b&0x04)>0?"1":"0");
		_lloc.set("dor_rb",  (b&0x01)>0?"1":"0");

		_lloc.set("trunk",  (b&0x10)>0?"1":"0");
		_lloc.set("dor_frn",  (b&0x20)>0?"1":"0");
		
		_lloc.set("lig_big", (b&0x40)>0?"1":"0");
		_lloc.set("lig_sml",  (b&0x80)>0?"1":"0");
		
		if((b&0x0f)>0) {
			_lloc.set("dorst","1");
		}
		else {
			_lloc.set("dorst","0");
		}
	
		b = bits[1];
		if((b&0x0f)>0) {
			_lloc.set("wndst","1");
		}
		else {
			_lloc.set("wndst","0");
		}
		_lloc.set("wnd_lf",  (b&0x08)>0?"1":"0");
		_lloc.set("wnd_lb",  (b&0x02)>0?"1":"0");
		_lloc.set("wnd_rf",  (b&0x04)>0?"1":"0");
		_lloc.set("wnd_rb",  (b&0x01)>0?"1":"0");

		_lloc.set("wnd_top", (b&0x10)>0?"1":"0");

		_lloc.set("on1", (b&0x20)>0?"1":"0");

		_lloc.set("lig_trl",  (b&0x40)>0?"1":"0");
		_lloc.set("lig_trr",  (b&0x80)>0?"1":"0");

		b = bits[2];
		_lloc.set("brk_han",  (b&0x01)>0?"1":"0");
		_lloc.set("brk_fot",  (b&0x02)>0?"1":"0");
		_lloc.set("vcl_air", (b&0x04)>0?"1":"0");
		_lloc.set("acc", (b&0x08)>0?"1":"0");
		
		_lloc.set("lockst", (b&0x20)>0?"1":"0");
		_lloc.set("vcl_rep", (b&0x40)>0?"1":"0");
		// Bit 7 of byte 2 sets both vcl_ant and key_trust.
		_lloc.set("vcl_ant", (b&0x80)>0?"1":"0");
		_lloc.set("key_trust",  (b&0x80)>0?"1":"0");

		
		// Engine bit 0x10, the same bit as TST_VCL_ENG, is subject to the optional voltage
		// threshold described in parseTDStatus.
		if((b&0x10)>0) {
			if(!UtilsApp.gsAppCfg().get("application.settings.device.eng.volt").isEmpty()){
				if(getStVolt(_lloc)>=UtilsApp.gsAppCfg().getFloat("application.settings.device.eng.volt")){
					_lloc.set("eng","1");
				}
				else{
					_lloc.set("eng","0");
				}
			}
			else{
				_lloc.set("eng","1");
			}
		}else{
			_lloc.set("eng","0");
		}
		// Eight-character tids starting with "600" report vcl_air as "1" whatever bit 2 says.
		if(_lloc.get("tid").length() == 8 && _lloc.get("tid").substring(0, 3).equals("600")){
				_lloc.set("vcl_air", "1");
		}

		Log.i("vstlog",_lloc.get("tid")+" st:"+vst+" eng : "+((b&TST_VCL_ENG)>0?"1":"0"));

		b = bits[3];
		_lloc.set("gps_opn", (b&0x04)>0?"1":"0");
		_lloc.set("gps_cls", (b&0x08)>0?"1":"0");
		
		_lloc.set("gpsst", 
				((b&TST_GPS_SIG2)>0?2:0)+
				((b&TST_GPS_SIG1)>0?1:0)+1+"");
		
		_lloc.set("gsmst", 
				((b&TST_GSM_SIG2)>0?2:0)+
				((b&TST_GSM_SIG1)>0?1:0)+1+"");


		int cst = b&0xff;

		// formatState and the timer branch below read gsmol as set by an earlier updateOnline
		// call, because this call's updateOnline runs last.
		formatState(_lloc);
		
		long ltm = System.currentTimeMillis()/1000;
		if(_lloc.get("gsmol").equals("1")){
			if( _lloc.get("eng").equals("1")){
				//驾驶行程
				if(_lloc.getInt("rdt")>0){
					// Elapsed seconds shown as minutes:seconds, with the minutes not wrapped: rdt
					// 125 s ago → "02:05", 3700 s → "61:40".
					long runsec = (int) (ltm-_lloc.getInt("rdt"));
					_lloc.set("runtime",String.format("%02d:%02d",(int)(runsec/60),runsec%60));
				}
				else{
					_lloc.set("runtime","00:00");
				}
				_lloc.set("idletime","00:00");
			}
			else{
				//怠速行程
				if(_lloc.getInt("idt")>0){
					long idlesec = (int) (ltm-_lloc.getInt("idt"));
					_lloc.set("idletime",String.format("%02d:%02d",(int)(idlesec/60),idlesec%60));
				}
				else{
					_lloc.set("idletime","00:00");
				}
				_lloc.set("runtime","00:00");
			}
		}
		else{
			_lloc.set("idletime","00:00");
			_lloc.set("runtime","00:00");
			_lloc.set("gsmst","0");
		}




		updateOnline(_lloc);
	}
	
	/**
	 * 计算车机状态信息
	 * @param _lloc  - 车机状态
	 */
	public static void formatState(TreeNode _lloc) {
		// Builds the status text: a driving, idle or offline phrase with a duration from
		// FormatterTripTime, then lock, door and GSM phrases. Each phrase is looked up by adding
		// the field's value to a language key, so lockst "1" uses lang.device.dict.devst.lock1.
		String info = "";
		long ltm = System.currentTimeMillis()/1000;

		//设备状态显示 
		if(_lloc.get("gsmol").equals("1")){
			if(_lloc.get("eng").equals("1")){
				if(_lloc.getInt("rdt")>0){
					info += "("+Lang.get("lang.device.dict.devst.eng2")+FormatterTripTime.format(_lloc.getLong("sdt")-_lloc.getLong("rdt"))+")";
				}
				else{
					info += "("+Lang.get("lang.device.dict.devst.eng4")+")";
				}
			}
			else{
				if(_lloc.getInt("idt")>0){
					info += "("+Lang.get("lang.device.dict.devst.eng1");
					info += FormatterTripTime.format(_lloc.getLong("sdt")-_lloc.getLong("idt"))+")";
				}
				else{
					info += ""+Lang.get("lang.device.dict.devst.eng1");
				}
			}
		}
		else{
			// The offline duration is shown only when sdt is larger than 100000000 and in the
			// past; otherwise the eng5 text is used.
			if( (ltm - _lloc.getLong("sdt")) > 0 &&  _lloc.getLong("sdt")>100000000) {
				info += "("+Lang.get("lang.device.dict.devst.eng0");
				info += FormatterTripTime.format((ltm-_lloc.getLong("sdt")))+")";
			}
			else {
				info += ""+Lang.get("lang.device.dict.devst.eng5");
			}
		}

		info += " "+Lang.get("lang.device.dict.devst.lock" + _lloc.get("lockst"));

		info += " "+Lang.get("lang.device.dict.devst.dor" + _lloc.get("dorst"));

		// A GSM level of "0" adds no GSM text.
		if(!_lloc.get("gsmst").equals("0")){
			info += " "+Lang.get("lang.device.dict.devst.gsmst" + _lloc.get("gsmst"));
		}

		_lloc.set("state", info);
	}
	
	/**
	 * 解析车机返回的车机状态
	 * @param _lloc - 车机状态
	 */
	public static void parseVstStatusCy(TreeNode _lloc){
		
		
		// Short input returns without refreshing the online state, unlike parseVstStatus.
		String vst = _lloc.get("vst");
		String tpmsnum = _lloc.get("tpms_num");

		if(vst.isEmpty() || vst.length()<16){

			return;
		}

		char[] bits = Hex.decodeHex(vst.toCharArray());
		
		// Only an all-zero vst of exactly 16 characters is ignored; longer all-zero strings are
		// decoded.
		if(vst.equals("0000000000000000")){
			return ;
		}
		
		char b = bits[0];
		// The door and window bits are in the reverse order of parseVstStatus: bit 3 is rb and bit
		// 0 is lf.
		_lloc.set("dor_rb", (b&0x08)>0?"1":"0");
		_lloc.set("dor_lb", (b&0x02)>0?"1":"0");	
		_lloc.set("dor_rf", (b&0x04)>0?"1":"0");
		_lloc.set("dor_lf", (b&0x01)>0?"1":"0");
		_lloc.set("trunk",  (b&0x10)>0?"1":"0");
		_lloc.set("dor_frn", (b&0x20)>0?"1":"0");
		
		_lloc.set("lig_big", (b&0x40)>0?"1":"0");
		_lloc.set("lig_sml", (b&0x80)>0?"1":"0");
		
		if((b&0x0f)>0) {
			_lloc.set("dorst","1");
		}
		else {
			_lloc.set("dorst","0");
		}
	
		b = bits[1];
		if((b&0x0f)>0) {
			_lloc.set("wndst","1");
		}
		else {
			_lloc.set("wndst","0");
		}
		_lloc.set("wnd_rb",  (b&0x08)>0?"1":"0");
		_lloc.set("wnd_lb",  (b&0x02)>0?"1":"0");
		_lloc.set("wnd_rf", (b&0x04)>0?"1":"0");
		_lloc.set("wnd_lf",  (b&0x01)>0?"1":"0");
		
		_lloc.set("wnd_top",  (b&0x10)>0?"1":"0");
		_lloc.set("lig_trl",  (b&0x40)>0?"1":"0");
		_lloc.set("lig_trr", (b&0x80)>0?"1":"0");;
		
		b = bits[2];
		_lloc.set("brk_han", (b&0x01)>0?"1":"0");
		_lloc.set("brk_fot", (b&0x02)>0?"1":"0");
		_lloc.set("vcl_air", (b&0x04)>0?"1":"0");
		_lloc.set("acc", (b&0x08)>0?"1":"0");
		_lloc.set("eng", (b&0x10)>0?"1":"0");
		// Inverted: a set bit 5 means unlocked ("0").
		_lloc.set("lockst", (b&0x20)>0?"0":"1");
		_lloc.set("vcl_rep", (b&0x40)>0?"1":"0");

		Log.i("vstlog",_lloc.get("tid")+vst+"eng : "+((b&TST_VCL_ENG)>0?"1":"0"));


		b = bits[3];
		_lloc.set("gps_opn", (b&0x04)>0?"1":"0");
		_lloc.set("gps_cls", (b&0x08)>0?"1":"0");
		
		// Bit 4 gives 2, otherwise bit 5 gives 1, plus 1, for a range of 1..3. In the GSM level
		// below, bit 6 adds 2 and bit 7 adds 1.
		_lloc.set("gpsst", 
				((b&0x10)>0?2:(b&0x20)>0?1:0)+1+"");
		
		_lloc.set("gsmst", 
				((b&0x40)>0?2:0)+
				((b&0x80)>0?1:0)+1+"");

		b = bits[4];
		_lloc.set("alm_spd", (b&0x01)>0?"1":"0");
		_lloc.set("alm_fen", (b&0x02)>0?"1":"0");
		_lloc.set("alm_vib", (b&0x04)>0?"1":"0");
		_lloc.set("alm_dor", (b&0x08)>0?"1":"0");
		
		_lloc.set("alm_acc", (b&0x10)>0?"1":"0");
		_lloc.set("alm_belt_m", (b&0x20)>0?"1":"0");
		_lloc.set("alm_bat", (b&0x40)>0?"1":"0");
		
		b = bits[5];
		_lloc.set("alm_sos", (b&0x01)>0?"1":"0");
		_lloc.set("alm_dfg", (b&0x02)>0?"1":"0");
		_lloc.set("alm_tow", (b&0x04)>0?"1":"0");
		
		// alm_bat is written from byte 4 and then again from byte 5, so the byte 5 bit is the one
		// kept.
		_lloc.set("alm_bat", (b&0x08)>0?"1":"0");
		_lloc.set("alm_ful_off", (b&0x10)>0?"1":"0");
		_lloc.set("alm_sim", (b&0x20)>0?"1":"0");
		
		// The repair tip is shown for 3000 ms only when an activity is on top.
		if(ConfigActivity.topActivity()!=null) {

			if(_lloc.get("vcl_rep").equals("1")){
				ConfigActivity.topActivity().showTips(Lang.get("lang.tooltip.alert.repair"),null,3000);
			}
		}
		
		updateOnline(_lloc);
	}

	/**
	 * 更新蓝牙状态
	 */
	public static void updateBtSt() {
        // Refreshes the current device's Bluetooth fields and sends controllers a type 0 update;
        // does nothing when no device resolves.
        TreeNode _curdev = UtilsField.curdev();
        if(_curdev==null){
            return ;
        }
		TreeNode _curfig = _curdev.node("lloc");
		setBTSt(_curdev);
		
		sendUpdate(0,null);
	}

	/**
	 * 设置当前车机的蓝牙状态
	 */
	public static void setBTSt(TreeNode _curdev) {
		// The argument is not read; the current device is updated. btsup is worked out only once,
		// while it is empty. btol is 1 when connected and valid, 2 when connected but not valid,
		// and 0 when disconnected.
		TreeNode _curfig = UtilsField.curdev();
		if(_curfig==null){
			return ;
		}
		
		String oldst = _curfig.get("btol");
		
		if(_curfig.get("btsup").isEmpty()) {
			if(BluetoothControl.bleCfg() ==null) {
				_curfig.set("btsup", "0");
			}
			else {
				_curfig.set("btsup", "1");
			}
		}
		
		if(BluetoothControl.isConnected()) {
			if(BLESend.isValid()) {
				_curfig.set("btol", "1");
			}
			else {
				_curfig.set("btol", "2");
			}
		}
		else {
			_curfig.set("btol", "0");
		}
		
		// btsdt is set only when btol changes and holds milliseconds, while sdt elsewhere holds
		// seconds.
		if(!oldst.equals(_curfig.get("btol"))) {
			long tm = System.currentTimeMillis();
			_curfig.set("btsdt", ""+tm);
		}
	}

	/**
	 * 是否震动
	 * @return true - 报警时震动
	 */
	public static int virbate(){
		
		return config().getInt("virbate") ;
	}
	/**
	 * pushnotify
	 * @return
	 */

	public static int pushNoify(){
		return config().getInt("pushnotify");
	}
	/**
	 * pushsound
	 * @return
	 */
	public static int pushSound(){
		return config().getInt("pushsound");
	}

	/**
	 * oprconfirm
	 * @return
	 */
	public static int oprConfirm(){
		// getcfg defaults to "1", so the result is 1 unless a different value is stored.
		if(DataHelper.getcfg("config.setting.oprconfirm","1").equals("1")){
			return 1;
		}
		else{
			return 0;
		}
	}
	/**
	 * 是否报警
	 * @return
	 */
	public static int alert(){
		return config().getInt("alert") ;
	}
	
	public static int sound(){
		// The config value is read only when getcfg returns an empty string; btpke and btShake use
		// the same fallback.
		String ret = DataHelper.getcfg("config.setting.sound","1");
		if(!ret.isEmpty()){
			return ret.equals("1")?1:0;
		}
		else{
			return config().getInt("sound");
		}
	}

	public static boolean btpke(){
		String ret = DataHelper.getcfg("config.setting.btpke","0");
		if(!ret.isEmpty()){
			return ret.equals("1");
		}
		else{
			UtilsApp.checkInit();
			return config().getInt("btpke")>0;
		}
	}

	public static boolean btShake(){
		String ret = DataHelper.getcfg("config.setting.bleshake","0");
		if(!ret.isEmpty()){
			return ret.equals("1");
		}
		else{
			UtilsApp.checkInit();
			return config().getInt("bleshake")>0;
		}
	}
	public static boolean bleEnable(){
		// "1" from getcfg enables BLE at once; otherwise the config "btble" value decides, and an
		// empty value falls back to its integer form or bleMode().
		String ret = DataHelper.getcfg("config.setting.btble","1");
		if(ret.equals("1")){
			return true;
		}
		ret = config().get("btble");
		if(ret.isEmpty()){
			UtilsApp.checkInit();
			return config().getInt("btble")>0 || bleMode() ;
		}
		return ret.equals("1");
	}
	public static boolean bleBgForce(){
		String ret = config().get("blebgforce");
		if(ret.isEmpty()){
			UtilsApp.checkInit();
			return config().getInt("blebgforce")>0 ;
		}
		return ret.equals("1");
	}
	public static boolean isBlePke(){
		return btpke() || bleMode();
	}
	
	public static boolean isShake(){
		return btShake() || bleMode();
	}


	/**
	 * 蓝牙连接是否震动
	 * @return true ,有震动
	 */
	public static boolean btConnVirbate() {
		// A stored "1" turns vibration on; an empty value falls back to the integer form.
		String ret = config().get("btvirbate");
		if(ret.isEmpty()){
			UtilsApp.checkInit();
			return config().getInt("btvirbate")>0  ;
		}
		else {
			return ret.equals("1");
		}
	}
	
	
	public static String getAppSetting(){
		// runtime() may reload the run store or restart the app first.
		return UtilsField.runtime().get("app_cfg");
	}
	public static void setAppSetting(String _node){
	}
	
	public static boolean isBleAdvice(){
		return UtilsApp.gsAppCfg().get("application.btble.advertise").equals("1");
	}

	/**
	 * Instance method; it changes the config node but does not save it.
	 */
	void setSysWidget(int syswidget){
		if(syswidget>0){
			config().set("syswidget", "1");
		}
		else {
			config().set("syswidget", "0");
		}
	}
	public static int getSysWidget(){
		return config().getInt("syswidget") ;
	}

	public static void setMapType(String _maptype){
		// Changes the config node only; saveConfig() must run for the value to persist.
		config().set("maptype",_maptype);
	}

	public static String getMapType(){
		// Looks up the map type in the config, then the app config, then picks by language code
		// ("cn" → "gaode", others → "google"). The fallback is stored in the config but not saved.
		String _curcfg = config().get("maptype");
		if(_curcfg.isEmpty()){
			_curcfg = UtilsApp.gsAppCfg().get("application.config.maptype");
		}
		
		if(_curcfg.isEmpty()){
			if(Lang.get("lang.language.code").equals("cn") ){
				_curcfg = "gaode";
			}
			else{
				_curcfg = "google";
			}
			setMapType(_curcfg);
		}
		
		return _curcfg;
	}

	public static int cmdMode(){
		return config().getInt("ctrlmode");
	}
	
	/**
	 * Writes ctrlmode into the config and then calls save(), which writes the state subtree.
	 */
	public static void setCtrlMode(int _mode){
		config().set("ctrlmode",""+_mode);
		save();
	}
	
	public static boolean bleMode(){
		// Returns true in every case, so isBlePke, isShake and supportBtBle return true, and code
		// that tests it takes the BLE branch.
		return true;
	}
	
	public static boolean supportBtBle(){
		UtilsApp.checkInit();
		return (BluetoothControl.bleCfg() != null) || bleMode();
	}
	
	public static String ibeaconLayout(){
		// Returns "" when no BLE config is available.
		TreeNode _node = BluetoothControl.bleCfg();
		if(_node==null){
			return "";
		}
		return _node.get("ibeacon.layer");
	}
	public static boolean bleForeground(){
		return UtilsApp.gsAppCfg().getInt("application.btble.foreground")>0;
	}
	
	public static String getPushId(){
		if(UtilsApp.gsRuntime().has("push")){
			return UtilsApp.gsRuntime().get("push.pushid");
		}
		else{
			return "";
		}
	}

	public static TreeNode getPushInfo(){
		TreeNode _node = UtilsApp.gsRuntime().node("push");
		return _node;
	}

	public static void setPushInfo(TreeNode _node){
		// Clears the push node before copying, so keys missing from the new node do not survive.
		TreeNode _curdev = UtilsApp.gsRuntime().node("push");
		_curdev.clear();
		_curdev.copy(_node);
	}
	
	public static String getPushReg(){
		return UtilsApp.gsRuntime().get("push.userid");
	}
	
	public static void setPushReg(){
		UtilsApp.gsRuntime().set("push.userid", uid());
	}
	

	/**
	 * Holds 1 (logged in), 0 or -1; login() also treats a value within the last 5 minutes as a
	 * millisecond timestamp.
	 */
	public static long gsLogin = 0;

	public static int gsBackbround = 0;//1:后台中
	public static int gsBtOff = 0;//0 默认 1断开连接中

	public static int login() {
		// Any value other than 1 goes to the time check. Example: gsLogin 0 gives a difference far
		// above 300000 ms, so the result is 0.
		if (gsLogin == 1){
			return 1;
		}
		if(System.currentTimeMillis()-gsLogin<5*60*1000){
			return 1;
		}
		else{
			return 0;
		}
	}

	/**
	 * 是否在后台
	 * @return true 在后台
	 */
	public static boolean background() {
		return MyApplication.isBackground();
	}

	public static void setBtOffline(int _bton){
		gsBtOff = _bton;
	}

	public static void setLogin(int _login) {
		if (_login > 0) {
			gsLogin = 1;
		}
		else {
			gsLogin = 0;
		}
	}
	
	/**
	 * Unlike setLogin, a value of 0 or less stores -1.
	 */
	public static void setLogin2(int _login) {
		if (_login > 0) {
			gsLogin = 1;
		}
		else if(_login<=0){
			gsLogin = -1;
		}

	}


	/**
	 * 当前序列号
	 */
	public static long gsTxnSequence = (long) Math.random() % 100000L;
	
	public static int  sequence(int txn) {

		// Returns the value before the increment and resets the counter once it goes past 999999.
		int _seq = (int)gsTxnSequence++;
		if (gsTxnSequence > 999999) {
			gsTxnSequence =  (long) Math.random() % 10000L;
		}
		return _seq;
	}

	/**
	 * 获取当前交易流水号
	 */
	public static String ssn(){
		String dt = DateTime.format(System.currentTimeMillis(), "ymdhis", 0);
		// User id + timestamp + counter padded to at least four digits. Example: counter 7 gives
		// "0007", and 123456 stays "123456".
		String ssn = String.format("%s%s%04d", uid(), dt, gsTxnSequence++);
		if (gsTxnSequence > 999999) {
			gsTxnSequence =  (long) Math.random() % 10000L;
		}
		return ssn;
	}
	
	/**
	 * 获取当前Session Key
	 * @return - session key
	 */
	public static String ssk() {
		// Read straight from the runtime tree, without the reload that runtime() does; the same
		// holds for the getters below.
		return UtilsApp.gsRuntime().get("runtime.ssk");
	}
	/**
	 * 获取当前用户编号
	 * @return - 当前用户编号
	 */
	public static String uid() {
		return UtilsApp.gsRuntime().get("runtime.uid");
	}
	
	/**
	 * 获取安防编号
	 * @return - 安防编号
	 */
	public static String iid() {
		return UtilsApp.gsRuntime().get("runtime.iid");
	}

	/**
	 * 车主昵称
	 * @return
	 */
	public static String lname() {
		return UtilsApp.gsRuntime().get("runtime.lname");
	}
	
	public static String lphone() {
		return UtilsApp.gsRuntime().get("runtime.lphone");
	}
	
	public static String roleid() {
		return UtilsApp.gsRuntime().get("runtime.roleid");
	}
	
	/**
	 * 获取手机号码
	 * @return - String -手机号码
	 */
	public static String bphone(){
		// Read from UtilsVar, not from the runtime tree.
		return UtilsVar.getString("lphone");
	}
	
	/**
	 * 获取当前车机别名
	 * @return - 车机别名
	 */
	public static String tname(){
		// The tid stands in when no name is stored.
		String _tname = config().get("tname");
		if(_tname.isEmpty()){
			_tname = config().get("tid");
		}
		return _tname;
	}

	public static String timie() {

		// Returns "" with no current device; the "imei" field is preferred, then "imie".
		TreeNode _devnode =  UtilsField.curdev();
		if(_devnode==null){
			return "";
		}
		if(!_devnode.get("imei").isEmpty()){
			return _devnode.get("imei");
		}
		else {
			return _devnode.get("imie");
		}

	}

	public static String getImie(Context context) {

		TelephonyManager imi = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		return "";
	}

	
	public static String imie(){
		// Refills the cache only while it is null or empty, and copies the result into the runtime
		// node.
		if(imie==null || imie.isEmpty()){
			imie = getImie(MyApplication.getInstance().getApplicationContext());
			UtilsField.runtime().set("imie", imie);
		}
		
		return imie;
	}
	
	/**
	 * 获取当前车机编号
	 * @return - 车机编号
	 */
	public static String tid(){
		String _tid = "";
		// Any exception from config() is swallowed and gives "".
		try {
			_tid = config().get("tid");
		}catch (Exception e){

		}
		return _tid;
	}
	
	/**
	 * 获取当前车机别名
	 * @return - 车机别名
	 */
	public static String btname(){
		String _tname = tid();
		TreeNode tdev = curdev();
		if(tdev==null)
			return "";

		String _mdserial = tdev.get("module.01.serial");
		// A module serial of exactly 10 characters gives "Na-" plus its last eight characters:
		// "AB12345678" → "Na-12345678". Otherwise the tid is used, and "" is returned when no
		// device resolves.
		if(_mdserial.length()==10){
			_tname = "Na-"+_mdserial.substring(2, 10);
		}

		if(_tname.isEmpty()){
			_tname = config().get("tid");
		}
		
		return _tname;
	}
	
	/**
	 * 获取当前交易密钥
	 * @return - 交易密钥
	 */
	public static String txnkey() {
		if(UtilsField.bleMode()){
			return UtilsApp.gsRuntime().get("runtime.txnkey");
		}
		else {
			return UtilsApp.gsRuntime().get("runtime.txnkey");
		}
	}

	/**
	 * 获取当前蓝牙密钥
	 * @return - 蓝牙密钥
	 */
	public static String btkey(){
		UtilsApp.checkInit();
		if(UtilsField.bleMode()){
			// In BLE mode the key is the mask from BluetoothControl, not a stored per-device key.
			return BluetoothControl.getMask();
		}
		
		return btkey(tid());
	}

	/**
	 * 获取指定车机的密钥
	 * @param _tid - 车机编号
	 * @return - 车机密钥
	 */

	public static String btkey(final String _tid){
		UtilsApp.checkInit();
		
		// A null or empty id means the current tid. Returns "" when no device matches.
		TreeNode _md = getDevice(_tid==null || _tid.isEmpty() ? tid() : _tid );
		if(_md!=null){
			return _md.get("btkey");
		}
		
		return "";
	}

		/**
	 * 验证mode
	 * @return
	 */
	public static int locCheckMode(){

		// Reports pattern mode whenever a pattern is stored, and 0 otherwise.
		if(!UtilsField.pattern().isEmpty()){
			return PASWD_MODE_PATTERN;
		}
		else{
			return 0;
		}
	}

	public static String pattern(){
		return DbUtil.getInstance().getPattern();
	}
	public static void setPattern(String pattern){
		DbUtil.getInstance().setPattern(pattern);
	}

	public static String locknumber(){
		return UtilsVar.getString("runtime.lpaswd.locknumber")  ;
	}

	public static void setLocknumber(String locknumber){
		// Also records the number mode so the lock type is stored with the number.
		UtilsVar.setString("runtime.lpaswd.locknumber",locknumber)  ;
		UtilsVar.setString("runtime.lpaswd.mode",""+PASWD_MODE_NUMBER)  ;

	}

	public static int getCmdMode(TreeNode _node) {
		// The argument is not read; the value comes from runtime.ctrlmode, while cmdMode() reads
		// the config's ctrlmode.
		return UtilsApp.gsRuntime().getInt("runtime.ctrlmode") ;
	}
	
	public static boolean getShowLoading(TreeNode _srcfig){
		return _srcfig.getInt("loading")>0;
	}
	
	public static boolean getHideNav(TreeNode _srcfig){
		return _srcfig.getInt("hideNav")>0;
	}
	
	public static boolean getLoadData(TreeNode _srcfig){
		return _srcfig.getInt("getField")>0;
	}


	public static boolean getUpdateData(TreeNode _srcfig){
		return _srcfig.getInt("updateField")>0;
	}
	
	public static boolean getUpdateDev(TreeNode _srcfig){
		return _srcfig.getInt("updateDev")>0;
	}

	public static String getType(TreeNode _srcfig){
		return _srcfig.get("type");
	}

	public static String getTid(TreeNode _srcfig){
		return _srcfig.get("tid");
	}

	public static String getMode(TreeNode _srcfig){
		return _srcfig.get("mode");
	}
	
	public static int getStAcc(TreeNode _srcfig) {
		// The node counts as on when either acc or eng is "1".
		if( _srcfig.get("acc").equals("1") || _srcfig.get("eng").equals("1") ){
			return 1;
		}
		else{
			return 0;
		}
	}

	public static int getStGpsOnline(TreeNode _srcfig) {
		// GPS counts as online only while GSM is online and gpsol is 1.
		if(getStGsmOnline(_srcfig) >0  && _srcfig.getInt("gpsol")==1) {
			return 1;
		}
		else {
			return 0;
		}
	}

	public static int getStGsmOnline(TreeNode _srcfig) {
		// gsmol "1" gives the GSM level, or 1 when the level is not positive, and "0" gives 0.
		// Otherwise, sdt within 300 s either way gives 1: 200 s ago → 1, 400 s → 0.
		if(_srcfig.get("gsmol").equals("1")){
			return _srcfig.getInt("gsmst")>0?_srcfig.getInt("gsmst"):1;
		}
		else if(_srcfig.get("gsmol").equals("0")) {
			return 0;
		}else {
			long sec = Math.abs(System.currentTimeMillis()/1000 - _srcfig.getLong("sdt"));
			if(sec<5*60) {
				return 1;
			}
			else {
				return 0;
			}
		}
	}

	public static void setBtOnline(String tid, boolean _online) {
		// A null or empty id means the current device. getDevice matches on the mac field.
		// Controllers get a type 2 update with no node, and only when a device is found.
		TreeNode _dstdev = (tid==null || tid.isEmpty()) ? UtilsField.getDevice(UtilsField.tid()) : UtilsField.getDevice(tid);

		if(_dstdev!=null) {
			if(_online) {
				if(BLESend.isValid()) {
					_dstdev.set("btol", "1");
				}
				else {
					_dstdev.set("btol", "2");
				}
			}
			else {
				_dstdev.set("btol", "0");
			}

			sendUpdate(2,null);;
		}
	}

	public static int getBtOnline(TreeNode _srcfig) {

		if(_srcfig == null){
			_srcfig = curdev();
		}

		if(_srcfig!=null ){
			// Only "1" counts; "2" (connected but not valid) gives 0.
			if(_srcfig.get("btol").equals("1")) {
				return 1;
			}
			else {
				return 0;
			}
		}

		return 0;
	}
	
	public static String getStTempStr(TreeNode _srcfig){
		return String.format("%.0f",getStTemp(_srcfig));
	}

	public static String getStVoltStr(TreeNode _srcfig){
		return String.format("%.1f",getStVolt(_srcfig));
	}

	/**
	 * Clamps the temperature to the range −50..110.
	 */
	public static float getStTemp(TreeNode _srcfig){
		float v = _srcfig.getFloat("temp");
		if(v < -50){
			v = -50;
		}
		if(v > 110){
			v = 110;
		}
		return v;
	}

	public static float getStVolt(TreeNode _srcfig){
		// The raw value is in tenths and is clamped to 0..250; voltst and voltlow are written as a
		// side effect. Example: 118 → 11.8 → voltst "4", voltlow "0"; 110 → 11.0 → voltst "2",
		// voltlow "1".
		float v = _srcfig.getFloat("volt")/ 10.0f;
		if(v<0){
			v = 0;
		}
		if(v>250){
			v = 250;
		}

		_srcfig.set("voltlow", "0");

		if(v>12.0){
			_srcfig.set("voltst", "5");
		}
		else if(v>11.6){
			_srcfig.set("voltst", "4");
		}
		else if(v>11.2){
			_srcfig.set("voltst", "3");
		}
		else if(v>10.8){
			_srcfig.set("voltst", "2");
			_srcfig.set("voltlow", "1");
		}
		else if(v>0){
			_srcfig.set("voltst", "1");
			_srcfig.set("voltlow", "1");
		}
		else{
			_srcfig.set("voltst", "0");
			_srcfig.set("voltlow", "1");
		}
		return v;
	}

	public static boolean hasTpms(TreeNode _srcfig){
		return _srcfig.has("tpms_tp");
	}

	public static String getTpmsInfo(TreeNode _srcfig,int index){
		String _val = getTpmsKap(_srcfig,index)+Lang.get("lang.unit.kap");
		_val += getTpmsTemp(_srcfig,index)+Lang.get("lang.unit.temp2");
		return _val;
	}

	public static float getTpmsKap(TreeNode _srcfig,int index){
		// Byte index of the decoded tpms_tp string divided by 10: 0x19 (25) → 2.5. Only the upper
		// bound of index is checked. The temperature and voltage getters return their raw bytes.
		if(index<4){
			return Hex.decodeHex(_srcfig.get("tpms_tp").toCharArray())[index]/10.0f;
		}
		else{
			return 0;
		}
	}


	public static float getTpmsTemp(TreeNode _srcfig,int index){
		if(index<4){
			return Hex.decodeHex(_srcfig.get("tpms_te").toCharArray())[index];
		}
		else{
			return 0;
		}
	}

	public static float getTpmsVolt(TreeNode _srcfig,int index){
		if(index<4){
			return Hex.decodeHex(_srcfig.get("tpms_vo").toCharArray())[index];
		}
		else{
			return 0;
		}
	}

	public static String getTName(TreeNode _srcfig){
		// Tries tname first, then dev_name, then the tid.
		String _tname = _srcfig.get("tname");
		if(!_tname.isEmpty()){
			return _tname;
		}
		
		_tname = _srcfig.get("dev_name");
		if(!_tname.isEmpty()){
			return _tname;
		}
		
		return _srcfig.get("tid");
	}

	/**
	 * 获取设备型号
	 * @param _srcfig - 设备节点
	 * @return
	 */
	public static String getDevType(TreeNode _srcfig){
		// A null node gives "UN001"; otherwise dev_type is preferred over dtype.
		if(_srcfig==null){
			return "UN001";
		}

		String dtype = _srcfig.get("dev_type");
		if(dtype.isEmpty()){
			dtype = _srcfig.get("dtype");
		}

		return dtype;
	}

	public static boolean getSucceed(TreeNode _srcfig,int _winmask){
		// With no reply node, success depends only on the mask being 0; otherwise ret_code must
		// equal gsCodeSuccessed.
		if(_srcfig==null){
			return (_winmask==0);
		}
		else{
			if(_srcfig.get("sys_head.ret_code").compareTo(gsCodeSuccessed)!=0 ){
				return false;
			}
			else{
				return true;
			}
		}
	}

	public static void setRetCode(TreeNode _srcfig,String _code){
		_srcfig.set("sys_head.ret_code", _code);

		// The message comes from Lang only when none is set; the three-argument overload always
		// replaces it.
		if(_srcfig.get("sys_head.ret_msg").isEmpty()){
			_srcfig.set("sys_head.ret_msg",Lang.getMsg(_code));
		}
	}

	public static void setRetCode(TreeNode _srcfig,String _code,String msg){
		_srcfig.set("sys_head.ret_code", _code);
		_srcfig.set("sys_head.ret_msg",msg);
	}
	
	public static String getRetCode(TreeNode _srcfig){
		return (_srcfig.get("sys_head.ret_code"));
	}
	
	public static String getRetMsg(TreeNode _srcfig){
		return (_srcfig.get("sys_head.ret_msg"));
	}

	public static int getReset(TreeNode _srcfig){
		return _srcfig.getInt("reset")>0 ? 1 : 0;
	}
	
	
	public static int getTextAlignment(TreeNode _srcfig){
		String _align = _srcfig.get("align");
		if(_align.equals("center")){
			return Gravity.CENTER|Gravity.CENTER_VERTICAL;
		}
		else if(_align.equals("right")){
			return Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		}
		else{
			return Gravity.LEFT|Gravity.CENTER_VERTICAL;
		}
	}
	
	public static int getTextAlignment2(TreeNode _srcfig){
		// Same as getTextAlignment, except that right and left alignment do not add vertical
		// centring.
		String _align = _srcfig.get("align");
		if(_align.equals("center")){
			return Gravity.CENTER|Gravity.CENTER_VERTICAL;
		}
		else if(_align.equals("right")){
			return Gravity.RIGHT;
		}
		else{
			return Gravity.LEFT;
		}
	}	
}
