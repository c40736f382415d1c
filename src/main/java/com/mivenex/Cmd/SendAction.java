/*
 * Static entry points that turn UI and voice events into named actions dispatched through
 * CmdHelper.ctrlAction. Most methods pass a fixed action key with id -1 and an empty parameter;
 * some also forward a delegate, an id or a parameter. appSetSave and queryDevSt drop repeat calls
 * using static timestamps shared by every caller. onVoice maps spoken text to a value through the
 * "lang.voice" language node. onVoiceFinsh checks keyword rules in a fixed order and, on the first
 * match, starts an activity or dispatches an action.
 */
package com.mivenex.Cmd;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.export.UtilsDialog;

import java.io.File;

public class SendAction {

	/**
	 * Dispatches the save only if more than 5000 ms have passed since the last dispatched save.
	 * For example, calls at t, t+3000 and t+6000 dispatch at t and at t+6000. Always returns 0.
	 */
	public static int appSetSave() {
		long tmCur = System.currentTimeMillis();
		if (tmCur - _appset > 5000) {
			_appset = tmCur;
			CmdHelper.ctrlAction("actions.sys.savesetting", -1, "");
		}
		return 0;
	}

	public static int learn() { CmdHelper.ctrlAction(gsLearn, -1, ""); return 0; }
	public static int foreStop() { CmdHelper.ctrlAction(gsForceStop, -1, ""); return 0; }
	public static int oilset() { CmdHelper.ctrlAction(gsctlOilSet, -1, ""); return 0; }
	public static int oilcut() { CmdHelper.ctrlAction(gsctlOilCut, -1, ""); return 0; }
	public static int bleOflScan() { CmdHelper.ctrlAction("actions.sys.bleoflcon", -1, ""); return 0; }
	public static int listtermst() { CmdHelper.ctrlAction("actions.device.listtermst", -1, ""); return 0; }
	public static int listinstst() { CmdHelper.ctrlAction("actions.device.listinstst", -1, ""); return 0; }
	public static int lock() { CmdHelper.ctrlAction(gsctlLock, -1, ""); return 0; }
	public static int unlock() { CmdHelper.ctrlAction(gsctlUnLock, -1, ""); return 0; }
	public static int start() { CmdHelper.ctrlAction(gsctlStart, -1, ""); return 0; }
	/**
	 * gsctlStop and gsForceStop hold the same key, so stop and foreStop send the same action.
	 */
	public static int stop() { CmdHelper.ctrlAction(gsctlStop, -1, ""); return 0; }
	/**
	 * trunk sends gsctlTrunkOpen and trunk_open sends gsctlTrunk; both constants hold the same
	 * key, so the two methods send the same action.
	 */
	public static int trunk() { CmdHelper.ctrlAction(gsctlTrunkOpen, -1, ""); return 0; }
	public static int trunk_open() { CmdHelper.ctrlAction(gsctlTrunk, -1, ""); return 0; }
	public static int trunk_close() { CmdHelper.ctrlAction(gsctlTrunkClose, -1, ""); return 0; }

	public static int painc() { CmdHelper.ctrlAction(gsctlPainc, -1, ""); return 0; }
	/**
	 * Does nothing when there is no top activity; otherwise it hides the waiting dialog and shows
	 * the login screen on the UI thread.
	 */
	public static int login() { 
		if (ConfigActivity.topActivity() == null) return 0;
		
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override public void run() { UtilsDialog.hideWaiting(); ControllerHelper.showLogin("LoginController"); } } );

		return 0;
	}

	/**
	 * Unlike login, this hides the waiting dialog and dispatches on the calling thread.
	 */
	public static int resetLoignPhone() {
		UtilsDialog.hideWaiting();
		CmdHelper.ctrlAction(SendAction.gsLockPhoneModify, -1, "");
		return 0;
	}

	public static int checkBindPhone() {
		UtilsDialog.hideWaiting();
		CmdHelper.ctrlAction("actions.check.bphone", -1, "");
		return 0;
	}

	public static int modifyPasswd() {
		CmdHelper.ctrlAction(gsPaswdModify, -1, "");
		return 0;
	}

	public static int delWarn(IAction.Delegate delegate) {
		CmdHelper.ctrlAction(gsDelWarn, delegate, -1, "");
		return 0;
	}

	public static int delHistory(IAction.Delegate delegate) {
		CmdHelper.ctrlAction(gsDelHistory, delegate, -1, "");
		return 0;
	}

	/**
	 * Ignores node and always returns 0.
	 */
	public static int queryWarn(TreeNode node) {
		return 0;
	}

	public static int historyController(IAction.Delegate delegate) {
		CmdHelper.ctrlAction(gsHistoryCtrl, delegate, -1, "");
		return 0;
	}

	public static int trackController(IAction.Delegate delegate) {
		CmdHelper.ctrlAction(gsMapTrack, delegate, -1, "");
		return 0;
	}

	public static int naviToCar(IAction.Delegate delegate) {
		CmdHelper.ctrlAction(gsNaviCtrl, delegate, -1, "");
		return 0;
	}

	public static int payController(IAction.Delegate delegate) {
		CmdHelper.ctrlAction(gsPayCtrl, delegate, -1, "");
		return 0;
	}

	public static int payExpireController(IAction.Delegate delegate) {
		CmdHelper.ctrlAction(gsPayExpireCtrl, delegate, -1, "");
		return 0;
	}

	public static int payCallForce(IAction.Delegate delegate) {
		CmdHelper.ctrlAction(gsPayCallForce, delegate, -1, "");
		return 0;
	}

	public static int devExpireQry(IAction.Delegate delegate) {
		CmdHelper.ctrlAction(gsDeviceExpireQry, delegate, -1, "");
		return 0;
	}
	
	public static int payCallQry(IAction.Delegate delegate) {
		CmdHelper.ctrlAction(gsPayCallQry, delegate, -1, "");
		return 0;
	}
	
	/**
	 * Returns "success" when a rule handled the text and "" otherwise; the first matching rule
	 * wins. toLowerCase changes only cased letters, so the Chinese keywords match as they stand.
	 * The result of Lang.node is not used.
	 */
	public static String onVoiceFinsh(String voice) {
		Lang.node("lang.voice");
		voice = voice.toLowerCase();

		if (voice.contains("斗") || voice.contains("抖")) {
			CmdHelper.ctrlAction("actions.third.web.douyin", -1, "");
			return "success";
		}
		if (voice.contains("喜马拉雅")) {
			CmdHelper.ctrlAction("actions.third.web.ximalayafm", -1, "");
			return "success";
		}
		if (voice.contains("头条")) {
			CmdHelper.ctrlAction("actions.third.web.toutiao", -1, "");
			return "success";
		}
		if (voice.contains("抖音")) {
			CmdHelper.ctrlAction("actions.third.web.douyin", -1, "");
			return "success";
		}
		// Any text containing "警" returns from this block. The number is chosen by the first
		// matching test among 火, 救 or 急, 交 or 通, and 报; for example "火警" gives 119. Text that
		// matches none of these returns "" without trying the later rules.
		if (voice.contains("警")) {
			String tel = "";

			if (voice.contains("火")) {
				tel = "119";
			} else if (voice.contains("救") || voice.contains("急")) {
				tel = "120";
			} else if (voice.contains("交") || voice.contains("通")) {
				tel = "122";
			} else if (voice.contains("报")) {
				tel = "110";
			}

			if (!tel.isEmpty()) {
				// ACTION_DIAL opens the dialer with the number filled in; NEW_TASK is set because
				// the activity is started outside the usual task flow.
				Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:"+tel));
				phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				ConfigActivity.topActivity().startActivity(phoneIntent); 
				return "success";
			}
			
			return "";
		} 
		
		// A bare number matches only as the whole text or followed by "。": "110。" matches, while
		// "请拨110" does not.
		if (voice.equals("110") || voice.contains("110。")) {
			Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:110"));
			
			phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			ConfigActivity.topActivity().startActivity(phoneIntent); 

			return "success";
		}
		
		if (voice.equals("120") || voice.contains("120。")) {
			Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:120"));
			
			phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			ConfigActivity.topActivity().startActivity(phoneIntent); 

			return "success";
		}
		
		if (voice.equals("119") || voice.contains("119。")) {
			Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:119"));
			
			phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			ConfigActivity.topActivity().startActivity(phoneIntent); 

			return "success";
		}
		
		if (voice.equals("122") || voice.contains("122。")) {
			Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:122"));
			
			phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			ConfigActivity.topActivity().startActivity(phoneIntent); 

			return "success";
		}
		
		// Text containing "救" never reaches the media or map rules below. It returns "success"
		// with no action when it also contains 援 or 要, and "" otherwise.
		if (voice.contains("救")) {
			if (voice.contains("援") || voice.contains("要")) {
				return "success";
			}
		} else {
			if (voice.contains("音")) {
				// The pick intent is started only if createChooser returns that same object;
				// otherwise the MUSIC_PLAYER action is started.
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(Uri.EMPTY, "vnd.android.cursor.dir/playlist");  
				intent.putExtra("withtabs", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				Intent destIntent = Intent.createChooser(intent, "Choose an application to open with:");  
				if(destIntent == intent) {
					ConfigActivity.topActivity().startActivity(destIntent);
				} else {
					Intent i = new Intent("android.intent.action.MUSIC_PLAYER");
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
					ConfigActivity.topActivity().startActivity(i);
				}
				
				return "success";
			}
			
			if (voice.contains("视")) {
				Intent it = new Intent(Intent.ACTION_VIEW);   
				String path = Environment.getExternalStorageDirectory().getPath() + "/1.mp4";   
				Uri uri = Uri.fromFile(new File(path));   
				it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);      
				it.setDataAndType(uri, "video/*");   
				ConfigActivity.topActivity().startActivity(it);
				
				return "success";
			}		
			
			if (voice.contains("商")) {
				CmdHelper.ctrlAction("actions.third.web.shop", -1, "");
				return "success";
			}
			
			if (voice.contains("违章")) {
				CmdHelper.ctrlAction("actions.wz.call_wz", -1, "");
				return "success";
			}
			
			// Matches "我的车", or text with 车 together with 在 or 哪里.
			if ((voice.contains("车") && (voice.contains("在") || voice.contains("哪里"))) || voice.contains("我的车")) {
				CmdHelper.ctrlAction("actions.map.track", -1, "");
				return "success";
			}
			
			// The destination is the text after "导航到", or after the first "导航", so "导航到北京" gives
			// "北京". The search key and the "nav" mode are written to the swap store before the
			// poiswap action, which runs after them.
			if (voice.contains("导航")) {
				String toStr = "";
				
				if (voice.contains("导航到")) {
					toStr = voice.substring(voice.indexOf("导航到") + 3);
				} else {
					toStr = voice.substring(voice.indexOf("导航") + 2);
				}
				
				if ((toStr.contains("车") && (toStr.contains("在") || toStr.contains("哪里"))) || toStr.contains("我的车")) {
					CmdHelper.ctrlAction("actions.map.navi", -1, "");
				} else {
					UtilsApp.gsSwap().set("map.search.key", toStr);
					UtilsApp.gsSwap().set("map.search.mode", "nav");
					CmdHelper.ctrlAction("actions.map.poiswap", -1, "");
				}
				
				return "success";
			}
			
			// The destination is the text after "要去", or after the first "去", so "我要去公园" gives
			// "公园". An empty remainder is still stored and dispatched.
			if (voice.contains("去")) {
				String toStr = "";
				
				if (voice.contains("要去")) {
					toStr = voice.substring(voice.indexOf("要去") + 2);
				} else {
					toStr = voice.substring(voice.indexOf("去") + 1);
				}
				
				UtilsApp.gsSwap().set("map.search.key", toStr);
				UtilsApp.gsSwap().set("map.search.mode", "nav");
				CmdHelper.ctrlAction("actions.map.poiswap", -1, "");
				
				return "success";
			}
		}

		return "";
	}

	/**
	 * Returns the value of the first key, in enumerator order, that occurs in the lowercased text;
	 * when several keys match, that order decides the result. It also shows the original text as a
	 * top toast on the UI thread, and returns "" when no key matches.
	 */
	public static String onVoice(String str) {
		TreeNode node = Lang.node("lang.voice");
		String lower = str.toLowerCase();

		for (String key : node.enumerator(-1)) {
		    if (lower.indexOf(key) >= 0) {
		    	ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					@Override public void run() { ToastUtil.makeText(str, Gravity.TOP); } } );
		    	return node.get(key);
		    } 
		} 

		return "";

	}

	public static void chkupdate() { CmdHelper.ctrlAction("actions.sys.chkupdate", -1, ""); }
	public static void chkupdateslience() { CmdHelper.ctrlAction("actions.sys.chkupdate_slience", -1, ""); }
	public static void bindqq() { CmdHelper.ctrlAction("actions.third.bind.showqq", -1, ""); }
	public static void bindwx() { CmdHelper.ctrlAction("actions.third.bind.showwx", -1, ""); }
	/**
	 * Dispatches only if more than 3000 ms have passed since tmst. queryDevStForce also resets
	 * tmst, so after a forced call at t, a call at t+2000 is skipped and one at t+3500 is sent.
	 */
	public static void queryDevSt() { 
		long tmCur = System.currentTimeMillis();

		if (tmCur - tmst > 3000) {
		    tmst = tmCur;
		    CmdHelper.ctrlAction("actions.device.203100", -1, ""); 
		} 
	}
	 
	public static void queryDevStForce() { 
		tmst = System.currentTimeMillis();
		CmdHelper.ctrlAction("actions.device.203100", -1, ""); 
		}
	public static void queryAddr() { CmdHelper.ctrlAction("actions.map.203201", -1, ""); } 
	public static void queryWeather() { CmdHelper.ctrlAction("actions.map.203202", -1, ""); }
	public static void queryTrip() { CmdHelper.ctrlAction("actions.map.203211", -1, ""); }
	public static void queryAcct() { CmdHelper.ctrlAction("actions.acct.601810", -1, ""); }
	public static void queryDevMap() { CmdHelper.ctrlAction("actions.device.203122", -1, ""); }
	public static void unlockbg() { }
	public static void bindDevice() { CmdHelper.ctrlAction("actions.device.binddev", -1, ""); }
	public static void queryDevLight(int id) { CmdHelper.ctrlAction("actions.device.203104", id, ""); }
	public static void showUrlFull() { CmdHelper.ctrlAction("actions.web.urlfull", -1, ""); }
	public static void modSync(int id, IAction.Delegate delegate, String param) { CmdHelper.ctrlAction("actions.module.sync", delegate, id, param); }
	/**
	 * modExpire and modBuy build the same key, such as "actions.module.pay_vip" for mod "vip", so
	 * the two behave identically.
	 */
	public static void modExpire(String mod, int id, IAction.Delegate delegate, String param) { CmdHelper.ctrlAction("actions.module." +"pay_" + mod, delegate, id, param); }
	public static void modBuy(String mod, int id, IAction.Delegate delegate, String param) { CmdHelper.ctrlAction("actions.module." + "pay_" + mod, delegate, id, param); }

	/**
	 * Starts at zero, so the first call after class load is never throttled.
	 */
	static long 	_appset;

	static long 	tmst;

	/**
	 * Several of these constants share a value, so methods that use different names can send the
	 * same action.
	 */
	static final String gsLearn = "actions.device.303103";
	static final String gsForceStop = "actions.device.303124";
	static final String gsctlOilSet = "actions.device.303004";
	static final String gsctlOilCut = "actions.device.303005";
	static final String gsctlLock = "actions.device.303110";
	static final String gsctlLockBg = "actions.device.303110";
	static final String gsctlUnLock = "actions.device.303115";
	static final String gsctlUnLockBg = "actions.device.303115";
	static final String gsctlStart = "actions.device.303120";
	static final String gsctlStop = "actions.device.303124";
	static final String gsctlTrunk = "actions.device.303130";
	static final String gsctlTrunkOpen = "actions.device.303130";
	static final String gsctlTrunkClose = "actions.device.303131";
	static final String gsctlPainc = "actions.device.303101";

	static final String gsLockPhoneModify = "actions.user.unlock_login";
	static final String gsPaswdModify = "actions.user.paswd.modify_alert";
	static final String gsMapTrack = "actions.map.track";
	static final String gsPayCallForce = "actions.manager.pay.online_force";
	static final String gsDeviceExpireQry = "actions.device.201018";
	static final String gsPayExpireCtrl = "actions.sys.payexpire";
	static final String gsPayCallQry = "actions.manager.pay.query_result";

	static final String gsNaviCtrl = "actions.map.naviCar";
	static final String gsHistoryCtrl = "actions.map.showHistory";
	static final String gsPayCtrl = "actions.sys.pay";
	static final String gsDelWarn = "actions.device.103211";
	static final String gsDelHistory = "actions.device.103210";

}
