/*
 * Logs the stages of a Bluetooth command and uploads them to the server. addCtrl, addResponse and
 * addStatus share the static _lcmd and _step, move the step from 1 to 2 to 3 in that order, and
 * each stores a JSON snapshot row through DbUtil before calling send. send gates concurrent
 * uploads with a lock plus a 60-second window, and interSend queues the oldest bletrs row as a
 * 303990 TCP request. hCall deletes the row named by the reply's body.skey and then sends the next
 * one, so rows drain one at a time.
 */
package com.mivenex.Cmd;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.MyDatabaseHelper;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.IViewCreator;

import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ActionBleSync implements IAction, IAction.Delegate, ICommand {
    protected IViewCreator _proc; // 控件处理回调

    protected TreeNode _cfg;
    protected int _slot;
    protected int _vid;


    /**
     * These statics are shared by every instance and thread, so only one command is tracked at a
     * time.
     */
    static TreeNode _lcmd = new TreeNode();
    static int _seq = 1; // 序号
    static int _step = 0; // 步骤
	private static Lock _lock = new ReentrantLock();
    static long lastSendTime = 0;

    CmdRequest _req = new CmdRequest();
    static int _retry;
    static int _spos;
    protected static String[] _cmds;

    public ActionBleSync() {
    }

	public static void addCtrl(CmdRequest r) {
		long t = (long) (System.currentTimeMillis() / 1000);

		_seq++;
		// Past 999999 the sequence restarts at a random value from 0 to 9998.
		if (_seq > 999999) {
			_seq = (int) (Math.random() * 9999) % 9999;
		}

		// Row keys are seconds_seq_stage, e.g. t=100 and seq=42 give 100_42_0; addResponse and
		// addStatus use the same seq with suffixes 2 and 3.
		String kk = String.format(Locale.getDefault(), "%d_%d_0", t, _seq);

        // A fresh node replaces any earlier command, so a command still at step 1 or 2 is
        // abandoned and later replies are matched against this trcd.
        _lcmd = new TreeNode();
		_lcmd.copy(r._keys);
		_lcmd.set("trcd", r._trcd);
		_lcmd.set("sdt", "" + t);
		_lcmd.set("tid", UtilsField.tid());
		_lcmd.set("ssn", "" + _seq);
		_lcmd.set("step", "1");
		_lcmd.set("channel", "ble");
		_step = 1;

        if (_lcmd.get("ret_code").isEmpty()) {
            _lcmd.set("ret_code", "000000");
        }

        String jj = _lcmd.toJson();
        // send runs only when DbUtil reports a positive result for the insert.
        if (DbUtil.getInstance().addCtrl(kk, jj) > 0) {
            send();
		}
	}

    public static void addResponse(String trcd) {
		long t = (long) (System.currentTimeMillis() / 1000);

		// Writes the response row only while a command is pending (step 1) and the trcd matches it,
		// or for 303110/303115; each inner pair of != tests is true for every value, so those
		// branches depend only on trcd.
		if (_step == 1 && (_lcmd.get("trcd").equals(trcd) || (trcd.equals("303110")
				&& (!_lcmd.get("trcd").equals("303112") || !_lcmd.get("trcd").equals("303113")))
				|| (trcd.equals("303115") && (!_lcmd.get("trcd").equals("303117") || !_lcmd.get("trcd").equals("303118"))))) {
			_lcmd.set("step", "2");
			_lcmd.set("sdt_end", "" + t);
			_step = 2;

            String jj = _lcmd.toJson();

			// 加入表
            String kk = String.format(Locale.getDefault(), "%d_%d_2", t, _seq);
            if (DbUtil.getInstance().addCtrl(kk, jj) > 0) {
                send();
            }
        }
    }

    /**
     * Third stage: it matches only after addResponse set _step to 2, with the same trcd rule. It
     * stamps sdt_st and stores a _3 row.
     */
    public static void addStatus(String trcd) {
		long t = (long) (System.currentTimeMillis() / 1000);

		if (_step == 2 && (_lcmd.get("trcd").equals(trcd) || (trcd.equals("303110")
				&& (!_lcmd.get("trcd").equals("303112") || !_lcmd.get("trcd").equals("303113")))
				|| (trcd.equals("303115") && (!_lcmd.get("trcd").equals("303117") || !_lcmd.get("trcd").equals("303118"))))) {
			_lcmd.set("step", "3");
			_lcmd.set("sdt_st", "" + t);
			_step = 3;

            String jj = _lcmd.toJson();

			// 加入表
            String kk = String.format(Locale.getDefault(), "%d_%d_3", t, _seq);
            if (DbUtil.getInstance().addCtrl(kk, jj) > 0) {
                send();
            }

			// Clearing _lcmd while _step stays 3 means no further response or status matches until
			// the next addCtrl.
			_lcmd.clear();
		}
	}

    /**
     * Returns -1 if another holder has the lock and the last send was under 60 seconds ago. After
     * 60 seconds it proceeds without owning the lock, and the unlock in interSend then throws and
     * is swallowed. Otherwise it returns 0 and uses a fresh instance with its own hCall and _req.
     */
    static int send() {
		long t = (long) (System.currentTimeMillis() / 1000);

		if (!_lock.tryLock())
			if (t - lastSendTime < 60)
				return -1;

		lastSendTime = t;

		ActionBleSync zfData = new ActionBleSync(); // 同步流程
		zfData.interSend();

		return 0;
	}

    void interSend() {
        MyDatabaseHelper db = DbUtil.getDatabase();

        // 读取
        String sql = String.format("select skey,val from bletrs order by skey asc limit 1");

        // Reads at most one row, the smallest skey in string order. With an empty table nothing is
        // queued.
        Cursor c = db.query("bletrs", new String[]{"skey", "val"}, null, null, null, null, "skey asc", "1");
        while (c.moveToNext()) {
            String v = c.getString(c.getColumnIndex("val"));
            String k = c.getString(c.getColumnIndex("skey"));

            CmdRequest r = new CmdRequest();
            r._keys = new TreeNode();
            TreeJson.parse(r._keys, v);
            // The row key rides along in the request so the server can echo it back in body.skey
            // for deletion.
            r._keys.set("skey", k);

            r._cfg = null;
            r._trcd = "303990";
            r._slot = 0;
            r._ret = 999;
            r._ip = Server.getIp();
            r._domain = Server.getDomain();
            r._domain2 = Server.getDomain2();
            r._domain3 = Server.getDomain3();
            r._port = Server.getPortCmd();
            r._timeout = Server.getTimeout();
            r._expire = System.currentTimeMillis() + r._timeout;
            r._mode = 0;
            r._h = hCall;
            r._req = CmdBuilder.getTcp("303990", r._keys);

            // When CmdBuilder yields no request, the lock is released and the row stays stored for
            // a later attempt.
            if (r._req.isEmpty()) {
				c.close();
				try {
					_lock.unlock();
				} catch (Exception e) {}
				return;
			}

            ConnTcp.putRequest(r);

			_req = r; // 保存请求
        }
        c.close();

		// 等待服务器响应

		// The lock taken in send() is let go once the row is handed over; a send on another thread
		// (the key's replies arrive on the Bluetooth thread) would otherwise be skipped for 60 seconds.
		try {
			_lock.unlock();
		} catch (Exception e) {}
    }

    protected TreeNode recv = null;

	@SuppressLint("HandlerLeak")
    public Handler hCall = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message message) {
            if (recv == null) {
                recv = new TreeNode();
			} else {
				recv.clear();
			}

			int cnt = 0;
			try {
				int t = message.arg1;
				boolean ok = false;
                CmdRequest r;

                // A nonzero arg1 ends handling with no deletion and no further upload.
                if (t != 0) {
					return;
				}

                r = (CmdRequest) message.obj;
                _req = r;
                _req._trecv = recv;

				// 判断响应码
                if (r._rsp.length() > 0) {
                    ok = TreeJson.parse(recv, r._rsp);
					// Success means sys_head.ret_code is 000000 or sys_head.status is S. Only then
					// is the row named by the echoed body.skey deleted.
					if (ok && (recv.get("sys_head.ret_code").equals("000000")
                            || recv.get("sys_head.status").equals("S"))) {
                        TreeNode mr = recv.node("body");

						// 删除已上传的记录
						if (!mr.get("skey").isEmpty())
						{
                            int c = DbUtil.getInstance().delBleCtrl(mr.get("skey"));
							cnt+=c;
						}
					}
				}

			} catch (Exception e) {
				// Any exception while parsing or deleting is reported on _slot with result -1.
				e.printStackTrace();

                CmdHelper.sendMessage(_slot, -1, null);
			}

			// 继续上传下一条记录
			if (cnt > 0) {
				interSend();
			}
		};
	};

	/**
	 * Starts an upload directly, without the lock check and time window in send.
	 */
	public int execute(TreeNode cfg, TreeNode data, int slot, int vid) {
		// 生成发送数据
        interSend();

		return 0;
	}

    /**
     * Reports ret and rsp for _slot, then frees that slot.
     */
    public void finishExecute(int ret, TreeNode rsp) {
        CmdHelper.sendMessage(_slot, ret, rsp);

        CmdHelper.delSlot(_slot);
    }

    public void finish(TreeNode cfg, TreeNode data) {

	}

	@Override
	public String type() {
		return "fldcmp";
	}

	// ICommand 接口
	@Override
    public int send(String k, TreeNode cfg, TreeNode rsp, int slot, int vid) {
		return 0;
	}

	@Override
	public void onRequestCompleted(int ret, String msg) {
	}

	@Override
    public void setDelegate(IAction.Delegate proc) {
	}

    @Override
    public void beginExecute(int slot, TreeNode cmd) {

    }

    @Override
    public void endExecute(int slot, TreeNode rsp) {

    }

    @Override
    public void exceptinExecute(int ret, TreeNode cfg) {
        CmdHelper.sendMessage(_slot, ret, cfg);
        CmdHelper.delSlot(_slot);
    }
}
