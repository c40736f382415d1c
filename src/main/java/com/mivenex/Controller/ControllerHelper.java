/*
 * Keeps a static registry of named factories that build ConfigController objects, a stack of
 * ConfigActivity screens, and two listener sets, one for data refreshes and one for server
 * notifications. The start methods read "controller", "mapping", "widget", "session_trans" and
 * "animated" from a TreeNode config. They build a controller through newCtrlCreator, which fills
 * the registry on first use, run its setup calls, and then hand it to an activity to push, overlay
 * as a widget or show as a login screen. sendUpdate and sendTrigger pass values to the _update
 * listeners on the main activity's UI thread. onNotify patches cached device and account data for
 * a few message codes, then forwards the message to every _notify listener. showActivity and
 * finishActivity keep ConfigActivity._topActivity pointing at the last stack entry.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class ControllerHelper {

    /**
     * Builds one controller bound to the given Context; init registers one of these for each known
     * name.
     */
    public interface CfgCreator {
        ConfigController newObject(Context pCxt);
    }

    /**
     * Maps a config name to its factory. It stays empty until init runs, and init refuses to
     * refill it once any entry exists.
     */
    public static TreeMap<String, CfgCreator> _creators = new TreeMap<>();

    /**
     * Receives refreshData and onTrigger broadcasts. regUpdate, unregUpdate, clearUpdate and the
     * send methods change or post to it while holding gsch.
     */
    public static Set<ConfigController> _update = new HashSet<>();
    /**
     * Receives onNotify calls. regNotify and unregNotify change it without taking gsch.
     */
    public static Set<ConfigController> _notify = new HashSet<>();

    /**
     * Activities in the order they were shown; the last element is treated as the top.
     */
    public static List<ConfigActivity> _stack = new ArrayList<>();


    /**
     * Leaves activity as the only entry; unlike showActivity, this does not update _topActivity.
     */
    public static void resetStack(ConfigActivity activity) {
        _stack.clear();
        _stack.add(activity);
    }

    public static void showActivity(ConfigActivity activity) {
        _stack.add(activity);
        ConfigActivity._topActivity = _stack.get(_stack.size() - 1);
    }

    /**
     * Searches from the top for activity, then pops every entry above it and the activity itself,
     * unregistering each popped controller from both listener sets. Example: with [A, B, C] and B
     * given, idx is 1, so C and then B are popped, leaving [A] with A as the top.
     */
    public static void finishActivity(ConfigActivity activity) {
        int idx;
        for (idx = _stack.size() - 1; idx >= 0; --idx)
            if (_stack.get(idx) == activity) break;
        // idx is 0 when activity is the root and -1 when it is not on the stack; in both cases
        // nothing is removed, so the root entry is kept.
        if (idx > 0) {
            for (int ii = _stack.size() - 1; ii >= 0; --ii) {
                unregNotify(_stack.get(ii)._ctrl);
                unregUpdate(_stack.get(ii)._ctrl);
                if (_stack.get(ii) == activity) {
                    _stack.remove(ii);
                    break;
                }
                _stack.remove(ii);
            }
        }

        ConfigActivity._topActivity = _stack.get(_stack.size() - 1);
    }

    /**
     * Delegates to the last stacked activity; does nothing when the stack is empty.
     */
    public static void showMain() {
        if (_stack.size() > 0) {
            _stack.get(_stack.size() - 1).showMain();
        }
    }

    public static void onLogin() {
        if (ConfigActivity._topActivity != null)
            ConfigActivity._topActivity.removeWidget();
    }

    /**
     * Registers every built-in factory once. "DebugController" also builds a FormController, and
     * "DrawLock" builds an UnLockController.
     */
    static void init() {
        if (!_creators.isEmpty()) return;

        _creators.put("VeclListController", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new VeclListController(pCxt);
            }
        });

        _creators.put("TabItemController", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new TabItemController(pCxt);
            }
        });
        _creators.put("DebugController", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new FormController(pCxt);
            }
        });
        _creators.put("FormController", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new FormController(pCxt);
            }
        });
        _creators.put("FormBtController", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new FormBtController(pCxt);
            }
        });
        _creators.put("TitleController", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new TitleController(pCxt);
            }
        });
        _creators.put("PopController", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new PopController(pCxt);
            }
        });
        _creators.put("FormWebController", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new FormWebController(pCxt);
            }
        });
        _creators.put("ModelListController", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new ModelListController(pCxt);
            }
        });
        _creators.put("ModelInfoController", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new ModelInfoController(pCxt);
            }
        });
        _creators.put("TabItemRefreshController", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new TabItemRefreshController(pCxt);
            }
        });
        _creators.put("ScheduleController", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new ScheduleController(pCxt);
            }
        });
        _creators.put("ScheduleSetController", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new ScheduleSetController(pCxt);
            }
        });
        _creators.put("LoginController", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new LoginController(pCxt);
            }
        });
        _creators.put("DrawLock", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new UnLockController(pCxt);
            }
        });
        // TouchID is registered only on API 23 and above, so on older devices
        // newCtrlCreator("TouchID") returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            _creators.put("TouchID", new CfgCreator() {
                public ConfigController newObject(Context pCxt) {
                    return new TouchIDController(pCxt);
                }
            });
        }

        _creators.put("ReportController", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new ReportController(pCxt);
            }
        });
        _creators.put("DeviceListController", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new DeviceListController(pCxt);
            }
        });
        _creators.put("AuthController", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new AuthController(pCxt);
            }
        });
        _creators.put("BleConnController", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new BleConnController(pCxt);
            }
        });
        _creators.put("BleNetController", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new BleNetController(pCxt);
            }
        });
        _creators.put("FormListController", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new FormListController(pCxt);
            }
        });
        _creators.put("CarModelController", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new CarModelController(pCxt);
            }
        });
        _creators.put("DataListController", new CfgCreator() {
            public ConfigController newObject(Context pCxt) {
                return new DataListController(pCxt);
            }
        });

        // Passes the completed map to the application object, after all built-in entries are in
        // place.
        MyApplication.getInstance().initController(_creators);
        return;
    }

    /**
     * Ensures the registry is filled, then returns a new controller, or null when the name is not
     * registered.
     */
    public static ConfigController newCtrlCreator(String name, Context pCxt) {

        ControllerHelper.init();
        UtilsApp.checkWnd();

        CfgCreator cfg = _creators.get(name);
        if (cfg != null)
            return cfg.newObject(pCxt);
        return null;
    }

    /**
     * Uses name as both the config and the title. Here viewDidLoad runs before init, which is the
     * reverse of the start methods. The result is shown on the last stack entry, which must exist.
     * Returns false, with no other effect, when the name is not registered.
     */
    public static boolean showLogin(String name) {

        ControllerHelper.init();

        ConfigController ctrl = ControllerHelper.newCtrlCreator(name, ConfigActivity.topActivity());
        if (ctrl != null) {
            ctrl.setConfig(name);
            ctrl.setTitle(name);
            ctrl.viewDidLoad();
            ctrl.init();
            _stack.get(_stack.size() - 1).showLogin(ctrl, true);
        } else return false;
        return true;
    }

    public static boolean startControler(TreeNode pCfg, boolean wait) {
        // An ori_vid of -1 is passed when the caller has no originating view.
        return ControllerHelper.startControler(pCfg, -1, wait);
    }

    /**
     * When "animated" is present, it overrides the wait argument: a positive value means true,
     * anything else means false. For example, "0" gives false even if the caller passed true.
     * "mapping" defaults to the controller name and only selects which of the two branches is
     * used.
     */
    public static boolean startControler(TreeNode pCfg, int ori_vid, boolean wait) {
        String name = pCfg.get("controller");
        String map_name = pCfg.get("mapping");
        String wid_name = pCfg.get("widget");
        String trans = pCfg.get("session_trans");

        if (!pCfg.get("animated").isEmpty()) {
            if (pCfg.getInt("animated") > 0)
                wait = true;
            else
                wait = false;
        }

        ControllerHelper.init();
        if (map_name.isEmpty()) map_name = name;

        // Login and lock style mappings are shown through showLogin on the last stack activity
        // instead of being pushed onto the top activity.
        if (map_name.equals("LoginController") || map_name.equals("RegisgerController")
                || map_name.equals("ResetPaswdController")
                || map_name.equals("DrawLock") || map_name.equals("NumberLock")
                || map_name.equals("UnLockController")
                || map_name.equals("UnLockNumberController")) {
            ConfigController ctrl = ControllerHelper.newCtrlCreator(name, ConfigActivity.topActivity());
            ctrl.init();
            ctrl.setTitle(name);
            ctrl.setTrans(trans);
            ctrl.setConfig(wid_name);
            ctrl.viewDidLoad();

            ctrl.setOriVid(ori_vid);
            _stack.get(_stack.size() - 1).showLogin(ctrl, wait);

            return true;
        } else {
            // In this branch, an unregistered controller name makes the method return false
            // without showing anything.
            if (_creators.get(name) != null) {
                ConfigController ctrl = ControllerHelper.newCtrlCreator(name, ConfigActivity.topActivity());
                ctrl.init();
                ctrl.setOriVid(ori_vid);
                // The controller's owning activity is always the main activity, even though it is
                // pushed onto whichever activity is on top.
                ctrl._activity = ConfigActivity._mainActivity;
                ctrl.setTitle(name);

                ctrl.setTrans(trans);
                ctrl.setConfig(wid_name);
                ctrl.viewDidLoad();
                ConfigActivity.topActivity().pushController(ctrl, wait);
            } else return false;
        }
        return true;
    }

    /**
     * Works like the push branch of startControler, except that the controller is overlaid with
     * addWidget on the last stack activity. Its title is the mapping, which falls back to the
     * controller name.
     */
    public static boolean startAlphaControler(TreeNode pCfg, boolean wait) {
        String name = pCfg.get("controller");
        String map_name = pCfg.get("mapping");
        String wid_name = pCfg.get("widget");
        String trans = pCfg.get("session_trans");

        if (!pCfg.get("animated").isEmpty()) {
            if (pCfg.getInt("animated") > 0)
                wait = true;
            else
                wait = false;
        }

        ControllerHelper.init();

        ConfigController ctrl = ControllerHelper.newCtrlCreator(name, ConfigActivity.topActivity());
        if (map_name.isEmpty()) map_name = name;

        if (ctrl != null) {
            ctrl.init();
            ctrl.setTitle(map_name);
            ctrl.setTrans(trans);
            ctrl.setConfig(wid_name);
            ctrl.viewDidLoad();
            _stack.get(_stack.size() - 1).addWidget(ctrl, wait);

        } else return false;
        return true;

    }

    public static boolean startAlphaControler(TreeNode pCfg) {
        // Overlays with wait set to true unless the config's "animated" value says otherwise.
        return startAlphaControler(pCfg, true);
    }

    /**
     * Builds a controller bound to pCxt without showing it. An empty cfgName falls back to
     * "FormController", and the title is set only after viewDidLoad. Returns null for unknown
     * names.
     */
    public static ConfigController createControler(String cfgName, String widget, ConfigActivity pCxt) {

        ControllerHelper.init();
        if (cfgName.isEmpty()) cfgName = "FormController";
        ConfigController ctrl = ControllerHelper.newCtrlCreator(cfgName, pCxt);

        if (ctrl != null) {
            ctrl._activity = pCxt;
            ctrl.init();
            ctrl.setConfig(widget);
            ctrl.viewDidLoad();
            ctrl.setTitle(cfgName);
        }
        return ctrl;
    }

    /**
     * Passes the whole node as the config instead of a widget name, and does not call viewDidLoad.
     * Returns null when "controller" names no factory.
     */
    public static ConfigController createTabControler(TreeNode nodes) {
        ControllerHelper.init();

        ConfigController ctrl = newCtrlCreator(nodes.get("controller"), ConfigActivity.topActivity());
        if (ctrl != null) {
            ctrl.init();
            ctrl.setConfig(nodes);
            ctrl.setTitle(nodes.get("controller"));
        }

        return ctrl;
    }

    /**
     * A separate top activity is finished and removed from the stack; otherwise the main activity
     * pops its own top controller. Always returns true.
     */
    public static boolean popControler(boolean wait) {
        if (ConfigActivity.topActivity() != ConfigActivity._mainActivity) {
            ConfigActivity.topActivity().finish();
            finishActivity(ConfigActivity.topActivity());
        } else
            ConfigActivity._mainActivity.popController(wait);
        return true;
    }

    /**
     * Calls refreshData(0, field) on each update listener synchronously on the caller's thread,
     * without taking gsch.
     */
    public static void updateControl(final TreeNode field) {
        Iterator<ConfigController> itr = _update.iterator();
        while (itr.hasNext()) {
            ConfigController ctrl = itr.next();
            ctrl.refreshData(0, field);
        }
    }

    /**
     * An empty "action" value means the action is the node inline under pCfg; otherwise it is
     * looked up by that name in the app config. An action of type "actions" is handed entirely to
     * CmdHelper. Otherwise each step runs in enumerator order: "controller" steps are pushed with
     * wait set to true, "ctrlalpha" steps are overlaid, and other types or steps with an empty
     * controller are skipped.
     */
    public static void execute(TreeNode pCfg, String ctrlName) {
        if (pCfg == null) return;
        TreeNode actions, rows;
        String aa = "";
        if (pCfg.get("action").isEmpty()) {
            actions = pCfg.node("action");
            rows = actions.node("steps");
        } else {
            aa = pCfg.get("action");
            actions = UtilsApp.gsAppCfg().node(aa);
            rows = actions.node("steps");
        }

        if (actions.get("type").equals("actions")) {
            CmdHelper.execute(actions, false, ctrlName);
            return;
        }

        for (String key : rows.enumerator(-1)) {
            TreeNode node = rows.node(key);
            String atype = node.get("type");
            if (atype.equals("controller")) {
                if (!node.get("controller").isEmpty())
                    startControler(node, true);
            } else if (atype.equals("ctrlalpha")) {
                if (!node.get("controller").isEmpty())
                    ControllerHelper.startAlphaControler(node);
            }
        }
    }

    public static void showTips(String smsg, Handler msghandler, final int delay) {
        ConfigActivity.topActivity().showTips(smsg, msghandler, delay);
    }

    public static void hideTips(boolean wait) {
        ConfigActivity.topActivity().hideTips(wait);
    }

    /**
     * Follows the same flow as startControler's push branch, but adds the controller as a widget
     * on the top activity and never applies a session trans. Returns false when the name is not
     * registered.
     */
    public static boolean widgetControler(TreeNode pCfg, int ori_vid, boolean wait) {
        String name = pCfg.get("controller");
        String map_name = pCfg.get("mapping");
        String wid_name = pCfg.get("widget");
        if (!pCfg.get("animated").isEmpty()) {
            if (pCfg.getInt("animated") > 0)
                wait = true;
            else
                wait = false;
        }

        ControllerHelper.init();
        if (map_name.isEmpty()) {
        }

        if (_creators.get(name) != null) {
            ConfigController ctrl = ControllerHelper.newCtrlCreator(name, ConfigActivity.topActivity());
            ctrl.init();
            ctrl.setOriVid(ori_vid);
            ctrl._activity = ConfigActivity._mainActivity;
            ctrl.setTitle(name);

            ctrl.setConfig(wid_name);
            ctrl.viewDidLoad();
            ConfigActivity.topActivity().addWidget(ctrl, wait);

        } else return false;
        return true;
    }

    public static void addWidget(ConfigController widget, boolean wait) {
        ConfigActivity.topActivity().addWidget(widget, wait);
    }

    public static void removeWidget() {
        ConfigActivity.topActivity().removeWidget();
    }

    public static void showLogin(ConfigController ctrl, boolean wait) {
        ConfigActivity.topActivity().showLogin(ctrl, wait);
    }

    /**
     * Adds the listener and immediately calls refreshData(-1, null) on it inside the lock, before
     * any later broadcast can reach it.
     */
    public static void regUpdate(ConfigController ctrl) {
        synchronized (gsch) {
            _update.add(ctrl);
            ctrl.refreshData(-1, null);
        }
    }

    public static void clearUpdate() {
        synchronized (gsch) {
            _update.clear();
        }
    }

    public static void unregUpdate(ConfigController ctrl) {
        synchronized (gsch) {
            _update.remove(ctrl);
        }
    }

    /**
     * Shared lock object for the _update set. It is initialized before any static method can run,
     * so the synchronized blocks never see null.
     */
    public static ControllerHelper gsch = new ControllerHelper();

    /**
     * Calls onUpdateStatus on the caller's thread, then posts the onTrigger loop to the UI thread.
     * The lock covers only the posting; the loop itself runs later, outside it. Nothing happens
     * while the main activity is null.
     */
    public static void sendTrigger(final TreeNode vals) {
        synchronized (gsch) {
            if (ConfigActivity._mainActivity != null) {
                ConfigActivity._mainActivity.onUpdateStatus();
                ConfigActivity._mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Iterator<ConfigController> itr = _update.iterator();
                        while (itr.hasNext()) {
                            ConfigController ctrl = itr.next();
                            ctrl.onTrigger(vals);
                        }
                    }
                });
            }
        }
    }

    /**
     * Same flow as sendTrigger, but each listener receives refreshData(flag, vals) on the UI
     * thread.
     */
    public static void sendUpdate(final int flag, final TreeNode vals) {
        synchronized (gsch) {
            if (ConfigActivity._mainActivity != null) {
                ConfigActivity._mainActivity.onUpdateStatus();
                ConfigActivity._mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Iterator<ConfigController> itr = _update.iterator();
                        while (itr.hasNext()) {
                            ConfigController ctrl = itr.next();
                            ctrl.refreshData(flag, vals);
                        }
                    }
                });
            }
        }
    }

    /**
     * Before forwarding, updates cached state by code. "203201" sets the current device's location
     * fields. "203202" and "203203" copy weather into the device named by tid. "203211" copies the
     * trip and sets its "qryflag" to "1". "601810" replaces the runtime account when the message
     * carries one. After each device change, a refresh is broadcast only if the device is the
     * current one.
     */
    public static void onNotify(TreeNode head, TreeNode msg) {
        Iterator<ConfigController> itr = _notify.iterator();
        TreeNode nbody = msg.node("body");

        String lstCode = head.get("code");
        if (lstCode.equals("203201")) {
            String addr = nbody.get("addr");
            if (!addr.isEmpty()) {
                TreeNode curCar = UtilsField.curdev();
                // The address is applied only when the message's tid matches the current device;
                // other devices are ignored under this code.
                if (UtilsField.tid().equals(nbody.get("tid"))) {
                    curCar.set("alat", nbody.get("lat"));
                    curCar.set("alng", nbody.get("lng"));
                    curCar.set("lloc.addr", addr);
                    UtilsField.sendUpdate(0, null);
                }
            }
        } else if (lstCode.equals("203202") || lstCode.equals("203203")) {
            String tid = nbody.get("tid");
            if (!tid.isEmpty()) {
                TreeNode lstCar = UtilsField.getDevice(tid);
                try {
                    // Any exception from the lookup or copy is swallowed, so a missing device or
                    // node still lets the message reach the listeners below.
                    lstCar.node("lloc.weather").copy(nbody.node("weather"));
                } catch (Exception e) {

                }
                if (UtilsField.tid().equals(tid)) {
                    UtilsField.sendUpdate(0, null);
                }
            }
        } else if (lstCode.equals("203211")) {
            String tid = nbody.get("tid");
            if (!tid.isEmpty()) {
                TreeNode lstCar = UtilsField.getDevice(tid);
                try {
                    TreeNode rts = nbody.node("trip");
                    lstCar.node("lloc.trip").copy(rts);
                    lstCar.set("lloc.trip.qryflag", "1");
                } catch (Exception e) {

                }
                if (UtilsField.tid().equals(tid)) {
                    UtilsField.sendUpdate(0, null);
                }
            }
        } else if (lstCode.equals("601810")) {
            TreeNode acct = nbody.node("acct");
            if (acct.size() > 0) {
                UtilsField.runtime().node("acct").replace(acct);
            }
        }

        // Every notify listener receives the original head and msg, whatever the code and whether
        // or not any patch above succeeded.
        while (itr.hasNext()) {
            ConfigController ctrl = itr.next();
            ctrl.onNotify(head, msg);
        }
    }

    public static void regNotify(ConfigController ctrl) {
        _notify.add(ctrl);
    }

    public static void unregNotify(ConfigController ctrl) {
        _notify.remove(ctrl);
    }

    /**
     * Does nothing when there is no top activity; the same holds for initLoading.
     */
    public static void addLoadingText(String stext) {
        if (ConfigActivity.topActivity() != null) {
            ConfigActivity.topActivity().addText(stext);
        }
    }

    public static void initLoading() {
        if (ConfigActivity.topActivity() != null) {
            ConfigActivity.topActivity().initFlag();
        }
    }

}
