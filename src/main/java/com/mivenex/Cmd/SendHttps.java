package com.mivenex.Cmd;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsMsg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Sends a command as an HTTP POST of the CmdBuilder JSON text (no length prefix) to the step's
 * "url"; the reply body is handled by SendJson like a TCP reply.
 */
public class SendHttps extends SendJson {

	public int send(String trcd, TreeNode cfg, TreeNode keys, int mode, int slot) {
		final CmdRequest req = new CmdRequest();

		_mode = mode;
		_cfg = cfg != null ? cfg : new TreeNode();
		_slot = slot;

		if (_call != null) _call.beginExecute(0, keys);

		req._keys = new TreeNode();
		req._cfg = new TreeNode();
		req._cfg.copy(_cfg);
		if (keys != null) req._keys.copy(keys);
		req._timeout = Server.getTimeout();
		req._expire = System.currentTimeMillis() + req._timeout;
		req._slot = slot;
		req._mode = mode;
		req._trcd = trcd;
		req._h = hCall;
		req._req = CmdBuilder.getTcp(trcd, req._keys);
		_req = req;

		final String url = _cfg.get("url");
		if (url.isEmpty()) {
			UtilsMsg.process(req, 1, "EC0110");
			return -1;
		}

		new Thread() {
			@Override
			public void run() {
				post(req, url);
			}
		}.start();

		return 0;
	}

	static void post(CmdRequest req, String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(req._timeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

			OutputStream out = conn.getOutputStream();
			out.write(req._req.getBytes("UTF-8"));
			out.close();

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				UtilsMsg.process(req, 1, "EC0122");
				return;
			}

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[512];
			int n;
			while ((n = in.read(b)) > 0) buf.write(b, 0, n);
			in.close();
			UtilsMsg.process(req, 0, buf.toString("UTF-8"));
		} catch (SocketTimeoutException e) {
			UtilsMsg.process(req, 1, "EC0121");
		} catch (ConnectException | UnknownHostException e) {
			UtilsMsg.process(req, 1, "EC0120");
		} catch (Exception e) {
			e.printStackTrace();
			UtilsMsg.process(req, 1, "EC0122");
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
