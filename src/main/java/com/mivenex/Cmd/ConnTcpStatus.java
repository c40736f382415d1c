package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;

/**
 * The status link: one long-lived TCP connection to the status port, framed like ConnTcp (8-digit
 * length + body). Requests are written in order and each reply frame goes to the oldest request
 * still waiting; a frame that arrives while none waits is a status the server pushed and goes to
 * SendTcpStatus.onMsg. All socket work runs off the main thread.
 */
public class ConnTcpStatus {
	static final Object _lock = new Object();
	static final LinkedList<CmdRequest> _waits = new LinkedList<CmdRequest>();
	static Socket _sock;
	static OutputStream _out;
	static Thread _reader;
	// host list and port the link was opened for; empty until the first open
	static String _target = "";
	static String[] _hosts;
	static int _port;
	static long _lastTry = 0;

	// Delegate waiting for a status whose acc flag equals _waitflag
	static IAction.Delegate _wait;
	static int _waitflag;

	public static int putRequest(final CmdRequest req) {
		new Thread() {
			@Override
			public void run() {
				send(req);
			}
		}.start();
		return 0;
	}

	static void send(CmdRequest req) {
		Server.checkDomain();
		synchronized (_lock) {
			try {
				String[] hosts = {req._domain, req._domain2, req._domain3, req._ip};
				if (!open(hosts, req._port)) {
					UtilsMsg.process(req, 1, "EC0120");
					return;
				}
				byte[] body = req._req.getBytes("UTF-8");
				byte[] head = String.format("%08d", body.length).getBytes("UTF-8");
				byte[] frame = new byte[head.length + body.length];
				System.arraycopy(head, 0, frame, 0, head.length);
				System.arraycopy(body, 0, frame, head.length, body.length);
				_out.write(frame);
				_out.flush();
				_waits.add(req);
			} catch (Exception e) {
				Log.i("lzhTcpSt", "send " + e);
				close();
				UtilsMsg.process(req, 1, "EC0120");
			}
		}
	}

	static boolean alive() {
		return _sock != null && !_sock.isClosed() && _reader != null && _reader.isAlive();
	}

	/**
	 * Keeps the open link when it goes to the same hosts and port; otherwise connects to the
	 * first host that answers, in ConnTcp's order (domain, domain2 or else ip, domain3, ip).
	 */
	static boolean open(String[] hosts, int port) {
		String target = hosts[0] + "," + hosts[1] + "," + hosts[2] + "," + hosts[3] + ":" + port;
		if (alive() && target.equals(_target)) return true;
		close();

		_target = target;
		_hosts = hosts;
		_port = port;
		for (String host : hosts) {
			if (host == null || host.isEmpty()) continue;
			try {
				Socket s = new Socket();
				s.connect(new InetSocketAddress(InetAddress.getByName(host), port), 3000);
				_sock = s;
				_out = s.getOutputStream();
				_reader = new Reader(s);
				_reader.start();
				Log.i("lzhTcpSt", "connect " + host + ":" + port);
				return true;
			} catch (Exception e) {
				Log.i("lzhTcpSt", "connect failed " + host + ":" + port);
			}
		}
		return false;
	}

	/**
	 * Requests still waiting when the link closes get EC0122.
	 */
	static void close() {
		try {
			if (_sock != null) _sock.close();
		} catch (Exception e) {
		}
		_sock = null;
		_out = null;
		while (!_waits.isEmpty()) {
			UtilsMsg.process(_waits.poll(), 1, "EC0122");
		}
	}

	static class Reader extends Thread {
		Socket _s;

		Reader(Socket s) {
			_s = s;
		}

		@Override
		public void run() {
			try {
				InputStream in = _s.getInputStream();
				String text;
				while ((text = readFrame(in)) != null) {
					CmdRequest req;
					synchronized (_lock) {
						req = _waits.poll();
					}
					if (req != null) {
						UtilsMsg.process(req, 0, text);
					} else {
						final CmdRequest push = new CmdRequest();
						push._rsp = text;
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								SendTcpStatus.onMsg(push);
							}
						});
					}
				}
			} catch (Exception e) {
				Log.i("lzhTcpSt", "read " + e);
			}
			synchronized (_lock) {
				if (_sock == _s) close();
			}
		}
	}

	/**
	 * Returns null at end of stream or on a bad length (over 1 MiB).
	 */
	static String readFrame(InputStream in) throws Exception {
		byte[] head = readFully(in, 8);
		if (head == null) return null;
		int len = Integer.parseInt(new String(head, "UTF-8"));
		if (len < 0 || len > 1024 * 1024) return null;
		byte[] body = readFully(in, len);
		if (body == null) return null;
		return new String(body, "UTF-8");
	}

	static byte[] readFully(InputStream in, int len) throws Exception {
		byte[] b = new byte[len];
		int off = 0;
		while (off < len) {
			int n = in.read(b, off, len - off);
			if (n < 0) return null;
			off += n;
		}
		return b;
	}

	/**
	 * Opens the link to the configured status port for a logged-in user, unless it is up. Failed
	 * attempts are retried at most every 5 s.
	 */
	public static void checkConn() {
		if (alive() || UtilsField.uid().isEmpty()) return;
		reopen(new String[] {Server.getDomain(), Server.getDomain2(), Server.getDomain3(), Server.getIp()},
				Server.getPortStatus());
	}

	/**
	 * Reconnects a link that was open before and has dropped.
	 */
	public static void checkThread() {
		if (alive() || _hosts == null) return;
		reopen(_hosts, _port);
	}

	static void reopen(final String[] hosts, final int port) {
		long now = System.currentTimeMillis();
		synchronized (ConnTcpStatus.class) {
			if (now - _lastTry < 5000) return;
			_lastTry = now;
		}
		new Thread() {
			@Override
			public void run() {
				synchronized (_lock) {
					open(hosts, port);
				}
			}
		}.start();
	}

	public static IAction.Delegate getWait() {
		return _wait;
	}

	public static int getWaitFlag() {
		return _waitflag;
	}

	public static void clearWait() {
		_wait = null;
		_waitflag = 0;
	}
}
