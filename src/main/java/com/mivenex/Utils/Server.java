package com.mivenex.Utils;

/**
 * Server endpoints, taken from the app config node "application.server" or from a DOMAIN redirect
 * reply. There is no built-in address: every value comes from the config.
 */
public class Server {
	static String _domain = "";
	static String _domain2 = "";
	static String _domain3 = "";
	static String _ip = "";
	static int _portcmd = 0;
	static int _portst = 0;
	static int _timeout = 30; // seconds
	static String _update = "";
	static String _portlog = "";

	/**
	 * Every key present in the node replaces its setting; keys that are absent keep the current
	 * value, so a redirect that names only hosts and ports keeps the timeout and the URLs.
	 */
	public static synchronized void init(TreeNode server) {
		if (server == null)
			return;
		if (server.has("domain")) _domain = server.get("domain").trim();
		if (server.has("domain2")) _domain2 = server.get("domain2").trim();
		if (server.has("domain3")) _domain3 = server.get("domain3").trim();
		if (server.has("ip")) _ip = server.get("ip").trim();
		if (server.has("portcmd")) _portcmd = server.getInt("portcmd");
		if (server.has("portst")) _portst = server.getInt("portst");
		if (server.getInt("timeout") > 0) _timeout = server.getInt("timeout");
		if (server.has("update")) _update = server.get("update").trim();
		if (server.has("portlog")) _portlog = server.get("portlog").trim();
	}

	/**
	 * Takes the configured server when no host has been set yet (e.g. before the config was
	 * loaded).
	 */
	public static void checkDomain() {
		if (_domain.isEmpty() && _ip.isEmpty())
			init(UtilsApp.gsAppCfg().nodeGet("application.server"));
	}

	/** Request timeout in ms. */
	public static int getTimeout() { return _timeout * 1000; }

	public static String getDomain() { return _domain; }

	public static String getDomain2() { return _domain2; }

	public static String getDomain3() { return _domain3; }

	public static String getIp() { return _ip; }

	public static String getUpdate() { return _update; }

	public static int getPortCmd() { return _portcmd; }

	public static int getPortStatus() { return _portst; }

	public static String getPortLog() { return _portlog; }
}
