/*
 * Reads XML configuration into TreeNode trees and chooses where each file comes from. Every XML
 * read goes through loadChild, which turns item, node and array elements into keys on the target
 * tree. UtilsVar.cfgVer decides the source: 0.0.0 reads packaged assets through load, any other
 * version reads files under UtilsFile.getPath of that version through loadEx. The action,
 * application, dictionary, widget and string lists are read from gsAppCfg under filelist.*, so
 * those entries must be filled first.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.mivenex.export.UtilsVar;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LoadXml {

    /**
     * Stores content in DbUtil under sys_cfg. plus fname; every exception is printed and
     * swallowed, so the caller gets no failure signal.
     */
    public void saveFile(String fname, String content) {
        try {
            TreeNode state = UtilsApp.gsRuntime().node("state");
            state.toJson();
            DbUtil.getInstance().setString("sys_cfg."+fname, content);
        } catch (
                NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored string back and parses it as JSON into node; it reports true even when
     * reading or parsing threw.
     */
    private boolean loadFile(String fn, TreeNode node) {
        String content = "";
        try {
            content = DbUtil.getInstance().getString("sys_cfg."+fn);
            TreeJson.parse(node, content);
        } catch (
                NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Parses a filesystem file; returns 0 on success and -1 on any parser or I/O failure, after
     * printing the stack trace.
     */
    public int loadEx(String fn, TreeNode node) {
        DocumentBuilder dbd = null;
        Document dc;
        Element ele;
        FileInputStream fis;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            fis = new FileInputStream(fn);
            dbd = dbf.newDocumentBuilder();
            dc = dbd.parse(fis);
            ele = dc.getDocumentElement();

            loadChild(ele, node);
            Log.i("lzhLoadXml", fn);
        } catch (
                ParserConfigurationException e) {
            e.printStackTrace();
            return -1;
        } catch (
                SAXException e) {
            e.printStackTrace();
            return -1;
        } catch (
                IOException e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    /**
     * Integer form of the asset loader: 0 on success, 1 on failure, unlike the -1 that loadEx
     * returns.
     */
    public int load(String fn, TreeNode node) {
        return (load(MyApplication.getInstance(), fn, node) == true) ? 0 : 1;
    }

    /**
     * Opens fn from the app assets with buffered access and parses it like loadEx, returning false
     * on configuration, parse or I/O errors.
     */
    public boolean load(Context context, String fn, TreeNode node) {
        DocumentBuilder dbd = null;
        Document dc;
        Element ele;
        InputStream fis = null;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            fis = context.getAssets().open(fn, AssetManager.ACCESS_BUFFER);
            dbd = dbf.newDocumentBuilder();
            dc = dbd.parse(fis);
            ele = dc.getDocumentElement();

            loadChild(ele, node);
            Log.i("lzhLoadXml", fn);
        } catch (
                ParserConfigurationException e) {
            e.printStackTrace();
            return false;
        } catch (
                SAXException e) {
            e.printStackTrace();
            return false;
        } catch (
                IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Walks only element children; text and comments are skipped. Elements other than item, node
     * and array are transparent, their children landing in the same tree node without adding a key
     * level.
     */
    void loadChild(Element ele, TreeNode node) {
        // Array counters are per subfix and local to this call, so indexing restarts at [000] for
        // every parent element and every file loaded.
        Map<String, Integer> idx = new TreeMap<>();
        NodeList nl = ele.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node nd = nl.item(i);
            if (nd.getNodeType() == Node.ELEMENT_NODE) {
                Element eleEx = (Element) nd;
                String replace = eleEx.getAttribute("replace");
                if ("item".equals(eleEx.getNodeName())) {
                    String key = eleEx.getAttribute("key");
                    String value = eleEx.getAttribute("value");
                    // DOM returns an empty string for a missing attribute, so an item lacking key
                    // or value is ignored rather than stored as blank.
                    if (!key.isEmpty() && !value.isEmpty()) {
                        node.set(key, value);
                    }
                } else if ("node".equals(eleEx.getNodeName())) {
                    String subfix = eleEx.getAttribute("subfix");
                    if (!subfix.isEmpty()) {
                        // replace="1" clears the existing subtree first so this file replaces it;
                        // otherwise keys merge into what earlier files left.
                        if (replace.equals("1"))
                            node.erase(subfix);
                        loadChild(eleEx, node.node(subfix));
                    }
                } else if ("array".equals(eleEx.getNodeName())) {
                    String subfix = eleEx.getAttribute("subfix");
                    if (!subfix.isEmpty()) {
                        if (idx.get(subfix) == null)
                            idx.put(subfix, 0);
                        // Each array element gets a three-digit uppercase hex index: the third
                        // array named list becomes list.[002], the eleventh list.[00A].
                        loadChild(eleEx, node.node(String.format("%s.[%03X]", subfix, idx.get(subfix))));
                        idx.put(subfix, idx.get(subfix) + 1);
                    }
                } else {
                    loadChild(eleEx, node);
                }
            }
        }
    }

    public int loadflst(String name, TreeNode node) {
        if (UtilsVar.cfgVer().equals("0.0.0"))
            return load(Distribute.distribute() + "/filelist.xml", node);
        else
            return loadEx(UtilsFile.getPath(UtilsVar.cfgVer()) + "filelist.xml", node);
    }

    public int loadfload(String name, TreeNode node) {
        if (UtilsVar.cfgVer().equals("0.0.0"))
            return load(Distribute.distribute() + "/fileload.xml", node);
        else
            return loadEx(UtilsFile.getPath(UtilsVar.cfgVer()) + "fileload.xml", node);
    }

    public int loadact(String name, TreeNode node) {
        return loadFiles(UtilsApp.gsAppCfg().node("filelist.action"), node);
    }

    public int loadapp(String name, TreeNode node) {
        return loadFiles(UtilsApp.gsAppCfg().node("filelist.app"), node);
    }

    public int loaddict(String name, TreeNode node) {
        return loadLangFiles(UtilsApp.gsAppCfg().node("filelist.dict"), node);
    }

    public int loadwnd(String name, TreeNode node) {
        return loadLangFiles(UtilsApp.gsAppCfg().node("filelist.widget"), node);
    }

    public int loadlang(TreeNode node) {
        return loadLangFiles(UtilsApp.gsAppCfg().node("filelist.language"), node);
    }

    /**
     * Base names without extension, e.g. language cn gives widget_cn, dict_cn and string_cn.
     */
    public static String wndname() {
        return "widget_" + Distribute.getLanguage();
    }

    public static String dictname() {
        return "dict_" + Distribute.getLanguage();
    }

    public static String lngname() {
        return "string_" + Distribute.getLanguage();
    }

    public static String actname() {
        return "actions";
    }

    public static String appname() {
        return "application";
    }

    /**
     * Each child of files holds one path; empty paths are skipped.
     */
    private int loadFiles(TreeNode files, TreeNode node) {
        int result = 0;

        if (UtilsVar.cfgVer().equals("0.0.0")) {
            for (String name : files.enumerator(-1)) {
                String file = files.get(name);
                if (!file.isEmpty())
                    load(file, node);
            }
        } else {
            for (String name : files.enumerator(-1)) {
                String file = files.get(name);
                if (!file.isEmpty())
                    loadEx(UtilsFile.getPath(UtilsVar.cfgVer()) + file, node);
            }
        }

        return result;
    }

    /**
     * Each child of files maps language codes to paths; the current language wins, then def, then
     * default. For lang tw with only def and default present, def is loaded.
     */
    private int loadLangFiles(TreeNode files, TreeNode node) {
        int result = 0;
        String lang = Distribute.getLanguage();

        // In the asset branch a leading @ gets no special treatment; the path goes to load as it
        // is.
        if (UtilsVar.cfgVer().equals("0.0.0")) {
            for (String name : files.enumerator(-1)) {
                TreeNode file = files.node(name);
                String dd = "";
                if (file.has(lang))
                    dd = file.get(lang);
                else if (file.has("def"))
                    dd = file.get("def");
                else
                    dd = file.get("default");

                if (!dd.isEmpty())
                    load(dd, node);
            }
        } else {
            for (String name : files.enumerator(-1)) {
                TreeNode file = files.node(name);
                String dd = "";
                if (file.has(lang))
                    dd = file.get(lang);
                else if (file.has("def"))
                    dd = file.get("def");
                else
                    dd = file.get("default");

                // a leading '@' marks a file from the config version directory, otherwise an asset
                if (!dd.isEmpty())
                    if (dd.charAt(0) == '@')
                        loadEx(UtilsFile.getPath(UtilsVar.cfgVer()) + dd.substring(1), node);
                    else
                        load(dd, node);
            }
        }

        return result;
    }
}
