package com.mivenex.Cmd;

import android.os.Handler;

import com.mivenex.Utils.TreeNode;

/**
 * One request in flight: where it goes, what it carries and where the reply is posted.
 */
public class CmdRequest {
	public TreeNode _keys;
	public TreeNode _cfg;
	public TreeNode _trecv;

	public String _trcd = "";
	public String _req = "";
	public String _rsp = "";
	public String _code = "";
	public String _ip = "";
	public String _domain = "";
	public String _domain2 = "";
	public String _domain3 = "";
	public String _bleparm;
	public String _seq;

	public int _port;
	public int _timeout;
	public int _slot;
	public int _mode;
	public int _ret;

	public long _expire;
	public long _tmsend;

	// network or BLE reply
	public Handler _h;
	// BLE accepted, next
	public Handler _hb;
	// BLE success
	public Handler _hbs;

	public CmdRequest() {
	}
}
