/*
 * Dispatches config-driven reads and writes to field formatters chosen by the config's type entry,
 * using a shared map that is filled on first use. getcfg and setcfg look up a key under
 * data.struct. in the app config and pick the target node from its bind entry. get and set take a
 * config node directly. getval and setval first look for a format.struct mapping and otherwise use
 * the raw field.
 */
package com.mivenex.Data;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import java.util.Map;
import java.util.TreeMap;

public class DataHelper {
    /**
     * Maps type names to formatters; the keys are the literal strings put in init, not each
     * formatter's type().
     */
    static Map<String, IData> _fmts = new TreeMap<String, IData>();

    static void init() {
        // Only the first call fills the map, and MyApplication.initData receives it after the four
        // built-in entries are added.
        if (_fmts.isEmpty()) {
            _fmts.put("bits", new DataBits());
            _fmts.put("int", new DataInt());
            _fmts.put("hex", new DataHex());
            _fmts.put("str", new DataStr());

    		MyApplication.initData(_fmts);
        }
    }

    public static String getval(TreeNode cfg, TreeNode dev, String field) {
    	String struct = cfg.get("format.struct");
    	String defv = cfg.get("defval");
    	// When the struct decodes to empty text, the raw field value is returned instead.
    	if (!struct.isEmpty() && UtilsApp.gsAppCfg().has(struct)) {
	        String val = get(UtilsApp.gsAppCfg().node(struct), dev);
	        if (val.isEmpty())
	        	val=dev.get(field);
	        return val;
    	} else {
	        return dev.get(field);
    	}
    }

	public static int getcfgInt(String key, int defi) {
		String istr = getcfg(key);
		// Because getcfg answers "1" for a missing key or an unusable binding, defi comes back
		// only when the decoded text is empty or not an integer.
		if (istr.isEmpty()) return defi;
		int res=defi;
		try {
			res = Integer.parseInt(istr);
		} catch (Exception e) {
		}
		return res;
	}

    public static String getcfg(String key, String defv) {
    	String res = getcfg(key);
    	if (res.isEmpty()) return defv;
    	return res;
    }

    public static String getcfg(String key) {
    	key="data.struct." + key;
    	// Every failure here yields "1" rather than an empty string: missing key, unknown bind, no
    	// current device, unknown type, or empty type without defval.
    	if (!UtilsApp.gsAppCfg().has(key)) return "1";

        TreeNode cfg = UtilsApp.gsAppCfg().node(key);

        String defval = cfg.get("defval");
        String type = cfg.get("type");
        String bind = cfg.get("bind");
        TreeNode dev = null;
    	if (bind.equals("dev")) {
    		dev=UtilsField.curdev();
    		if (dev == null) return "1";
    	} else if (bind.equals("runtime")) {
    		dev=UtilsField.runtime();
    	} else {
    		return "1";
    	}

        init();
        if (type.isEmpty()) {
            if (!defval.isEmpty()) return defval;
            return "1";
        }

        IData fmt = _fmts.get(type);
        if (fmt == null) return "1";

		return fmt.get(cfg, dev);
    }

    public static String get(TreeNode cfg, TreeNode dev) {
		String defval = cfg.get("defval");
        String type = cfg.get("type");
        init();
        if (type.isEmpty()) {
            if (!defval.isEmpty()) return defval;
            return "";
        }

        IData fmt = _fmts.get(type);
        if (fmt == null) return "";

        String bind = cfg.get("bind");
        // A dev or runtime binding replaces the node passed in; any other bind value keeps the
        // caller's node.
        if (bind.equals("dev")) {
        	dev=UtilsField.curdev();
        } else if (bind.equals("runtime")) {
        	dev=UtilsField.runtime();
        }

		return fmt.get(cfg, dev);
    }

    public static int set(TreeNode cfg, TreeNode dev, String dval) {
        String type = cfg.get("type");
    	String bind = cfg.get("bind");
        init();
        if (type.isEmpty()) {
            return -1;
        }

        IData fmt = _fmts.get(type);
        if (fmt == null) return -1;

        // Only a dev binding is honoured here, and only while a current device exists; otherwise
        // the caller's node is written.
        if (bind.equals("dev") && UtilsField.curdev() != null) {
        	dev=UtilsField.curdev();
        }

		return fmt.set(cfg, dev, dval);
    }

    public static int setval(TreeNode cfg, TreeNode dev, String field, String val) {
    	String struct = cfg.get("format.struct");
    	if (!struct.isEmpty() && UtilsApp.gsAppCfg().has(struct)) {
    		return set(UtilsApp.gsAppCfg().node(struct), dev, val);
    	} else {
    		// Without a known struct mapping, the value is stored as plain text in the named
    		// field.
    		dev.set(field, val);
    		return 0;
    	}
    }

    public static int setcfg(String key, String val) {
    	key="data.struct." + key;
    	// Mirrors getcfg, but reports each failure as -1 instead of "1".
    	if (!UtilsApp.gsAppCfg().has(key)) return -1;

        TreeNode cfg = UtilsApp.gsAppCfg().node(key);

        String defval = cfg.get("defval");
        String type = cfg.get("type");
        String bind = cfg.get("bind");
        TreeNode dev = null;
    	if (bind.equals("dev")) {
    		dev=UtilsField.curdev();
    		if (dev == null) return -1;
    	} else if (bind.equals("runtime")) {
    		dev=UtilsField.runtime();
    	} else {
    		return -1;
    	}

        init();
        if (type.isEmpty()) {
            return -1;
        }

        IData fmt = _fmts.get(type);
        if (fmt == null) return -1;

		return fmt.set(cfg, dev, val);
    }
}
