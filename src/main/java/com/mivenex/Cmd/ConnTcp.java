/*
 * Sends one request over a new TCP socket on a background thread and hands the reply to
 * UtilsMsg.process. putRequest starts a TcpThread, whose run calls send, which calls execute.
 * Execute runs connect, then sendMsg, then readMsg: connect tries up to four hosts in turn,
 * sendMsg writes an 8-digit zero-padded length followed by the payload, and readMsg reads a reply
 * framed the same way. A good reply goes to the top activity's UI thread with code 0; send turns
 * each failure into an error code passed with code 1. The request object is shared with the
 * thread, and connect may overwrite its _domain2.
 */
package com.mivenex.Cmd;

import android.os.Message;
import android.util.Log;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsMsg;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class ConnTcp {
	/**
	 * Returns 0 as soon as the thread starts; the outcome arrives later, never through this return
	 * value.
	 */
	public static int putRequest(CmdRequest req) {
		new TcpThread(req).start();
		
		return 0;
	}

	public static class TcpThread extends Thread {
		private CmdRequest	_req;
		private Socket client = null;

		private InputStream sockInStream;
		private PrintWriter sockOutStream;

		public TcpThread(CmdRequest req) {
			_req = req;
		}

		/**
		 * Stores result in _code, then, only when the request carries a handler, posts a Message
		 * with the request as obj and rtn as arg1 to that handler's thread.
		 */
		public void response(int rtn, String result) {
			_req._code = result;
			
			if (_req._h != null) {
				Message msg = new Message();
				msg.obj = _req;
				msg.arg1 = rtn;
				_req._h.sendMessage(msg);
			}			
		}

		@Override
		public void run() {
			// With no request the thread only sleeps 100 ms and ends.
			if (_req != null) {
				send();
			} else {
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public void send() { 
			Server.checkDomain();
			
			// On 0 the reply has already been delivered by readMsg, so default does nothing; every
			// failure is reported once here with code 1.
			switch (execute()) {
			case -1: // 未定错误
				UtilsMsg.process(_req, 1, "EC0122");
				break;
			case  1: // 超时
				UtilsMsg.process(_req, 1, "EC0121");
				break;
			case -2: // 建连错误
			case -3: // 发送错误
				UtilsMsg.process(_req, 1, "EC0120");
				break;
			default:
				break;
			}
		}

		/**
		 * The order matters because sendMsg uses sockOutStream, which exists only after connect
		 * succeeds; isConnected is the only failure signal after writing.
		 */
		public int execute() {
			if (connect() == false)
				return -2;
			sendMsg();
			if (!client.isConnected())
				return -3;

			return readMsg();
		}

		/**
		 * Tries _domain, then _domain2, then _domain3, then _ip, each with a 3000 ms connect
		 * timeout; any exception, including a failed name lookup, moves on to the next host.
		 */
		public boolean connect() { // 创建连接
			ControllerHelper.addLoadingText("lang.tips.conn_tcp");

			try {
				InetAddress serverAddr = InetAddress.getByName(_req._domain);
				InetSocketAddress socketAddr = new InetSocketAddress(serverAddr, _req._port);
				
				client = new Socket();
				client.connect(socketAddr, 3000);
				
				sockOutStream = new PrintWriter(client.getOutputStream(), true);
				sockInStream = client.getInputStream();
				// The read timeout applies to readMsg's blocking reads; when it expires readMsg
				// returns 1.
				client.setSoTimeout(_req._timeout);
				
				Log.i("lzhTcp", "connect success");
				ControllerHelper.addLoadingText("lang.tips.request");
			} catch (Exception e) {
				e.printStackTrace();
				
				if (_req._domain2.isEmpty()) {
					if (_req._ip.isEmpty()) {
						return false;
					} else {
						_req._domain2 = _req._ip;
					}
				}

				try {
					InetAddress serverAddr = InetAddress.getByName(_req._domain2);
					InetSocketAddress socketAddr = new InetSocketAddress(serverAddr, _req._port);
					
					client = new Socket();
					client.connect(socketAddr, 3000);
					
					sockOutStream = new PrintWriter(client.getOutputStream(), true);
					sockInStream = client.getInputStream();
					client.setSoTimeout(_req._timeout);
					
					Log.i("lzhTcp", "connect success");
					ControllerHelper.addLoadingText("lang.tips.request");
				} catch (Exception e1) {
					e1.printStackTrace();
					
					// An empty _domain3 ends the chain here, so the fourth attempt on _ip runs
					// only when _domain3 is set.
					if (_req._domain3.isEmpty()) return false;
					
					try {
						InetAddress serverAddr = InetAddress.getByName(_req._domain3);
						InetSocketAddress socketAddr = new InetSocketAddress(serverAddr, _req._port);
						
						client = new Socket();
						client.connect(socketAddr, 3000);
						
						sockOutStream = new PrintWriter(client.getOutputStream(), true);
						sockInStream = client.getInputStream();
						client.setSoTimeout(_req._timeout);
						
						Log.i("lzhTcp", "connect success");
						ControllerHelper.addLoadingText("lang.tips.request");
					} catch (Exception e2) {
						e2.printStackTrace();
						
						if (_req._ip.isEmpty()) return false;

						try {
							InetAddress serverAddr = InetAddress.getByName(_req._ip);
							InetSocketAddress socketAddr = new InetSocketAddress(serverAddr, _req._port);
							
							client = new Socket();
							client.connect(socketAddr, 3000);
							
							sockOutStream = new PrintWriter(client.getOutputStream(), true);
							sockInStream = client.getInputStream();
							client.setSoTimeout(_req._timeout);
							
							Log.i("lzhTcp", "connect success");
							ControllerHelper.addLoadingText("lang.tips.request");
						} catch (Exception e3) {
							e3.printStackTrace();
							Log.i("lzhTcp", "connect faild");
							
							return false; 
						} 
					} 
				} 
			} 

			return true;
		}

		public boolean sendMsg() { 
			// The length counts bytes in the default charset, and String.format pads it to 8
			// digits, so "abc" goes out as "00000003abc". PrintWriter does not throw on write
			// errors, which is why this returns true and execute checks the connection state
			// instead.
			sockOutStream.print(String.format("%08d", _req._req.getBytes().length));
			sockOutStream.print(_req._req);
			sockOutStream.flush();
			
			ControllerHelper.addLoadingText("lang.tips.wait_srv");
			// The commit action runs only when the config flag is "1" and the first four
			// characters of _trcd are "3031"; it is posted to the UI thread.
			if (UtilsApp.gsAppCfg().get("application.config.showcommit").equals("1")) {
				if (_req != null && _req._trcd.substring(0, 4).equals("3031")) {
					ConfigActivity.topActivity().runOnUiThread(new Runnable() {
						@Override public void run() { CmdHelper.ctrlAction("actions.device.commit", -1, ""); } } );
				} 
			} 

			return true;
		}

		/**
		 * Returns 0 on success, 1 on read timeout, -2 when the stream ends before a full header,
		 * and -1 for a bad length, a stream closed mid-body or any other exception. The reply is
		 * capped at the 1 MiB buffer.
		 */
		public int readMsg() {
			byte[] recv = new byte[1024 * 1024];
			byte[] temp = new byte[512];
			ControllerHelper.addLoadingText("lang.tips.response");
			
			try {
				// Only a complete 8-byte header starts parsing. End of stream here yields -2. A
				// header split across several reads is gathered until all 8 bytes are in.
				int len = sockInStream.read(temp, 0, 8);
				while (len > 0 && len < 8) {
					int n = sockInStream.read(temp, len, 8 - len);
					if (n < 0) {
						len = -1;
						break;
					}
					len += n;
				}

				if (len == 8) {
					int lnLen = 0, lnSum = 0, lnOff = 0;
					
					// The header is parsed as decimal, so "00000012" gives 12; non-digits throw
					// and the catch turns that into -1.
					lnLen = Integer.parseInt(new String(temp, 0, 8));
					// A length above 1048576 is rejected before any body byte is read.
					if (lnLen < 0 || lnLen > recv.length) {
						Log.i("lzhTcp", "readMsg length " + lnLen);
						return -1;
					}
					// Each read asks for at most 512 bytes or the bytes still due, so nothing past
					// the frame is consumed; for 1300 bytes the best case is 512, 512, then 276,
					// and short reads simply loop.
					while (lnLen > 0) {
						if (lnLen > 512) {
						    lnSum = sockInStream.read(temp, 0, 512);
						} else {
						    lnSum = sockInStream.read(temp, 0, lnLen);
						} 
						
						if (lnSum < 0) {
							Log.i("lzhTcp", "readMsg close ");
							return -1;
						}
						lnLen -= lnSum;
						
						System.arraycopy(temp, 0, recv, lnOff, lnSum);
					
						lnOff += lnSum;
					} 

					Log.i("lzhTcp", "readMsg :" + lnLen);

					close();
					ControllerHelper.addLoadingText("lang.tips.set");
					// The Runnable reads the reply from this field; a header of "00000000"
					// delivers an empty string.
					_recv = new String(recv, 0, lnOff);
					ConfigActivity.topActivity().runOnUiThread(new Runnable() {
						@Override public void run() { UtilsMsg.process(_req, 0, _recv); } } );
				} else if (len < 0) {
					Log.i("lzhTcp", "readMsg close ");
					return -2;
				}
			} catch (SocketTimeoutException e1) {
				Log.i("lzhTcp", "readMsg timeout ");
				return 1;
			} catch (SocketException e1) {
				Log.i("lzhTcp", "readMsg SocketException ");
				return -1;
			} catch (Exception e1) {
				Log.i("lzhTcp", "readMsg timeout " + e1.toString());
				return -1;
			} 

			return 0;
		} 

		/**
		 * Any exception from closing is ignored.
		 */
		public void close() {
			try {
			    client.close();
			} catch (Exception e) {
			} 
		}

		private String _recv;
	} 

}
