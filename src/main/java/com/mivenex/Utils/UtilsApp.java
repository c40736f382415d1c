package com.mivenex.Utils;

import android.util.DisplayMetrics;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.IBeaconDistance;
import com.mivenex.export.UtilsVar;

/**
 * Global trees and singletons of the app. init() loads the XML config of the distribution into
 * gsAppCfg (application, widget and actions files) and the language tree of Lang (dict and lang
 * files), each file merged at the root, then the persisted runtime settings into gsRuntime.
 */
public class UtilsApp {
	static final TreeNode sAppCfg = new TreeNode();
	static final TreeNode sRuntime = new TreeNode();
	static final TreeNode sTrans = new TreeNode();
	static final TreeNode sSwap = new TreeNode();
	static final TreeNode sTxnCache = new TreeNode();

	static BLESend sBleSend;
	static BluetoothControl sBtCtrl;
	static IBeaconDistance sIbeacon;
	static final Object sLock = new Object();

	static volatile boolean gsInit = false;
	static int gsWndWidth = 0, gsWndHeight = 0;

	public static TreeNode gsAppCfg() { return sAppCfg; }

	public static TreeNode gsRuntime() { return sRuntime; }

	public static TreeNode gsTrans() { return sTrans; }

	public static TreeNode gsSwap() { return sSwap; }

	public static TreeNode gsTxnCache() { return sTxnCache; }

	public static BLESend gsBleSend() {
		synchronized (sLock) {
			if (sBleSend == null)
				sBleSend = new BLESend();
			return sBleSend;
		}
	}

	public static BluetoothControl gsBtCtrl() {
		synchronized (sLock) {
			if (sBtCtrl == null)
				sBtCtrl = new BluetoothControl();
			return sBtCtrl;
		}
	}

	public static IBeaconDistance gsIbeacon() {
		synchronized (sLock) {
			if (sIbeacon == null)
				sIbeacon = new IBeaconDistance();
			return sIbeacon;
		}
	}

	/**
	 * The saved settings are read first, so a saved "config.lang" selects the language files. The
	 * runtime defaults are seeded before the stored runtime is loaded over them.
	 */
	public static synchronized void init() {
		// set first: the loads below save through UtilsField, which calls checkInit
		gsInit = true;
		UtilsField.loadConfig();
		loadConfig();
		Server.init(sAppCfg.nodeGet("application.server"));
		UtilsField.init();
		UtilsField.load(sRuntime);
	}

	public static void checkInit() {
		if (!gsInit)
			init();
	}

	/**
	 * Restores the saved window size when the activity statics were lost, and reports whether the
	 * display size changed since the last check.
	 */
	public static boolean checkWnd() {
		checkInit();
		if (ConfigActivity._width <= 0 && UtilsVar.getWidth() > 0) {
			ConfigActivity._width = UtilsVar.getWidth();
			ConfigActivity._app_height = UtilsVar.getHeight();
		}
		DisplayMetrics dm = MyApplication.getInstance().getResources().getDisplayMetrics();
		boolean changed = gsWndWidth > 0 && (gsWndWidth != dm.widthPixels || gsWndHeight != dm.heightPixels);
		gsWndWidth = dm.widthPixels;
		gsWndHeight = dm.heightPixels;
		return changed;
	}

	/**
	 * Reloads the language dependent files for the new "config.lang" and rebuilds the main screen.
	 */
	public static void changLang() {
		synchronized (UtilsApp.class) {
			loadConfig();
		}
		if (ConfigActivity._mainActivity != null)
			ConfigActivity._mainActivity.reshowMain();
	}

	/**
	 * A filelist.xml of the distribution names the files; without one, the fixed paths of
	 * Distribute are used, falling back to the English widget, dict and lang files.
	 */
	static void loadConfig() {
		LoadXml xml = new LoadXml();
		sAppCfg.clear();
		Lang.gsLang.clear();
		xml.loadflst(LoadXml.appname(), sAppCfg);
		if (sAppCfg.has("filelist")) {
			xml.loadapp(LoadXml.appname(), sAppCfg);
			xml.loadwnd(LoadXml.wndname(), sAppCfg);
			xml.loadact(LoadXml.actname(), sAppCfg);
			xml.loaddict(LoadXml.dictname(), Lang.gsLang);
			xml.loadlang(Lang.gsLang);
			return;
		}
		xml.load(Distribute.getAppApplication(), sAppCfg);
		if (xml.load(Distribute.getAppCfg(), sAppCfg) != 0)
			xml.load(Distribute.getAppCfgDef(), sAppCfg);
		xml.load(Distribute.getAppAction(), sAppCfg);
		loadLang(xml, Distribute.getDict());
		loadLang(xml, Distribute.getLangCfg());
	}

	static void loadLang(LoadXml xml, String file) {
		String lang = Distribute.getLanguage();
		if (xml.load(file, Lang.gsLang) != 0 && !lang.equals("en"))
			xml.load(file.replace("_" + lang + ".xml", "_en.xml"), Lang.gsLang);
	}
}
