package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs configured actions through CmdInvoker, keeps the step-type registry and the slots through
 * which commands hand their results back to whoever waits for them.
 */
public class CmdHelper {
	/**
	 * Step "type" -> class. A class that is an IAction runs as is; a transport (ICommand, or
	 * Command for the channel chosen by the control mode) is wrapped so the step's "code" is sent.
	 */
	static TreeMap<String, Class> _actions = new TreeMap<String, Class>();

	static Map<Integer, IAction.Delegate> _slots = new ConcurrentHashMap<Integer, IAction.Delegate>();
	static int _seq = 0;

	static String _loadStep = "";

	static Handler _h;

	/**
	 * Fills the registry once. MyApplication.initAction runs after the built-in entries, so it can
	 * add types or replace them.
	 */
	static synchronized void init() {
		if (!_actions.isEmpty()) return;

		_actions.put("controller", ActionControler.class);
		_actions.put("ctrlalpha", ActionAlpha.class);
		_actions.put("cmd", Command.class);
		_actions.put("cmdtcp", SendTcp.class);
		_actions.put("cmdst", SendTcpStatus.class);
		_actions.put("cmdjson", SendHttps.class);
		_actions.put("cmdbt", ActionCmdBt.class);
		_actions.put("settouch", ActionTouchId.class);
		_actions.put("if", ActionModuleCheck.class);
		_actions.put("iftips", ActionModuleTips.class);
		_actions.put("bleauth", ActionBLEAuth.class);
		_actions.put("btkey", ActionDeviceBtKey.class);
		_actions.put("blesync", ActionBleSync.class);
		_actions.put("xjbleupdate", ActionXJBleUpdate.class);
		_actions.put("pushreg", ActionDevicePushReg.class);
		_actions.put("login", ActionLogin.class);
		_actions.put("devlist", ActionLogin.class);

		if (MyApplication.getInstance() != null)
			MyApplication.getInstance().initAction(_actions);
	}

	/**
	 * A new instance for every step, since actions keep the slot and config of their run. Returns
	 * null for an unknown type.
	 */
	public static IAction getAction(String type) {
		init();
		Class c = _actions.get(type);
		if (c == null) return null;

		try {
			if (IAction.class.isAssignableFrom(c)) return (IAction) c.newInstance();
			if (c == Command.class || ICommand.class.isAssignableFrom(c)) return new CmdAction(c);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void viewAction(int vid, TreeNode node, IAction.Delegate call, String trans) {
		CmdInvoker inv = new CmdInvoker();
		inv.setTarget(call);
		inv.execute(vid, node, trans);
	}

	public static void ctrlAction(String actions, int vid, String trans) {
		ctrlAction(actions, null, vid, trans);
	}

	public static void ctrlAction(String actions, IAction.Delegate call, int vid, String trans) {
		CmdInvoker inv = new CmdInvoker();
		inv.setTarget(call);
		inv.execute(actions, vid, trans);
	}

	/**
	 * cfg holds "action" (an app-config path or an inline node); an action node itself, with
	 * "steps" and no "action", is run as the inline action. Whether the caller prefers a waiting
	 * dialog (b) is left to the action's own "loading" key.
	 */
	public static void execute(TreeNode cfg, int vid, IAction.Delegate call, boolean b, String trans) {
		TreeNode node = cfg;
		if (!cfg.has("action") && cfg.has("steps")) {
			node = new TreeNode();
			node.node("action").copy(cfg);
		}
		viewAction(vid, node, call, trans);
	}

	public static void execute(TreeNode cfg, boolean b, String trans) {
		execute(cfg, -1, null, b, trans);
	}

	/**
	 * Registers the receiver of a command's result. Ids start at 1; 0 and -1 are never handed
	 * out, so they mean "nobody waits". heavy marks callers that keep a waiting dialog up; they
	 * hide it themselves.
	 */
	public static synchronized int getSlot(IAction.Delegate call, boolean heavy) {
		do {
			_seq++;
			if (_seq <= 0) _seq = 1;
		} while (_slots.containsKey(_seq));

		if (call != null) _slots.put(_seq, call);
		return _seq;
	}

	public static void delSlot(int slot) {
		_slots.remove(slot);
	}

	/**
	 * Hands (ret, rsp) to the slot's finishExecute on the main thread. The receiver is taken now,
	 * so a slot released right after this call still gets the message. Unknown slots are ignored.
	 */
	public static void sendMessage(int slot, final int ret, final TreeNode rsp) {
		final IAction.Delegate call = _slots.get(slot);
		if (call == null) return;

		synchronized (CmdHelper.class) {
			if (_h == null) _h = new Handler(Looper.getMainLooper());
		}
		_h.post(new Runnable() {
			@Override
			public void run() {
				call.finishExecute(ret, rsp);
			}
		});
	}

	public static String getLoadStep() {
		return _loadStep;
	}

	public static void setLoadStep(String step) {
		_loadStep = step == null ? "" : step;
	}

	/**
	 * After the selected device changed: the status wait belonged to the old device, and the new
	 * one's status is fetched at once.
	 */
	public static void runUpdateState() {
		ConnTcpStatus.clearWait();
		SendAction.queryDevStForce();
	}

	/**
	 * Restarts the app's polling thread and the status link when they have stopped. Safe to call
	 * from any thread.
	 */
	public static void restartCheck() {
		if (MyApplication.getInstance() != null)
			MyApplication.getInstance().checkThread();
		ConnTcpStatus.checkThread();
	}

	/**
	 * Shows the step's controller as an overlay on the activity's pop-up layer (the "ctrlalpha"
	 * steps ControllerHelper.execute runs too), then lets the chain go on.
	 */
	public static class ActionAlpha implements IAction {
		@Override
		public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {
			if (!cfg.get("controller").isEmpty())
				ControllerHelper.startAlphaControler(cfg);
			sendMessage(slot, 0, null);
			return 0;
		}

		@Override
		public void finish(TreeNode cfg, TreeNode data) {
		}

		@Override
		public String type() {
			return "ctrlalpha";
		}
	}

	/**
	 * Step that sends the step's "code" with the built transaction as keys, through the Command
	 * entry of its transport, and lets the transport answer the slot.
	 */
	static class CmdAction implements IAction {
		Class _cls;

		CmdAction(Class cls) {
			_cls = cls;
		}

		@Override
		public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {
			String code = cfg.get("code");
			int mode = UtilsField.getCmdMode(cfg);

			if (_cls == Command.class) Command.send(code, cfg, data, mode, slot);
			else if (_cls == SendTcp.class) Command.sendTcp(code, cfg, data, mode, slot);
			else if (_cls == SendTcpStatus.class) {
				// Status replies go to the status handlers, never to a slot, so the step goes on.
				Command.sendTcpStatus(code, cfg, data, mode, slot);
				sendMessage(slot, 0, null);
			}
			else if (_cls == SendHttps.class) Command.sendHttp(code, cfg, data, mode, slot);
			else if (_cls == SendTcpBg.class) Command.sendTcpBg(code, cfg, data, mode, slot);
			else if (_cls == SendBLE.class) Command.sendBt(code, cfg, data, mode, slot);
			else {
				try {
					((ICommand) _cls.newInstance()).send(code, cfg, data, mode, slot);
				} catch (Exception e) {
					e.printStackTrace();
					sendMessage(slot, -1, null);
				}
			}
			return 0;
		}

		@Override
		public void finish(TreeNode cfg, TreeNode data) {
		}

		@Override
		public String type() {
			return "cmd";
		}
	}
}
