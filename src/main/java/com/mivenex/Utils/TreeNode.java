/*
 * Holds a tree of string-keyed nodes. Each node is empty, a leaf with text, or a container (object
 * or array) of child nodes, and any node can also carry attributes whose keys start with '#'.
 * getKey splits a dotted path such as "a.b.c" at its first dot, and each part is resolved in turn:
 * node creates missing nodes and turns their parents into containers, while nodeGet and get only
 * read. Some first segments send the path into the shared trees from UtilsApp. The typed getters
 * parse the stored strings, copy and replace merge or move trees, and toJson writes a tree out.
 */
package com.mivenex.Utils;

import android.graphics.Color;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class TreeNode {
    /**
     * Type codes are bit sets: bit 1 (treeLeaf) marks leaves and bit 2 (treeNode) marks
     * containers. For example, intValue 17 = 16|1, stringValue 129 = 128|1, arrayValue 18 = 16|2
     * and objectValue 34 = 32|2; nullValue 0 has neither bit.
     */
    final static public int treeAll      = -1;
    final static public int treeLeaf      = 1;
    final static public int treeNode      = 1<<1;

    final static public int suiteValue      = 4;
    final static public int nodeValue      = 6;

    /**
     * enumerator tests the attrValue bit to decide whether to include attribute keys; treeAll (-1)
     * has every bit set, so it includes them.
     */
    final static public int attrValue      = 8;
    final static public int treeNotAttr = 7;
    final static public int treeLeafAll      = -15;
    final static public int treeNodeAll      = -14;

    final static public int nullValue      = 0;
    final static public int listValue      = 16;
    final static public int intValue      = 17;
    final static public int arrayValue      = 18;

    final static public int objectValue      = 34;

    final static public int uintValue = 33;
    final static public int realValue = 65;

    final static public int stringValue = 129;
    final static public int booleanValue = 257;
    final static public int strtipValue = 513;
    final static public int variantValue = 1025;

    /**
     * Holds one of the codes above; checkType and copy test its leaf/container bits, and the rest
     * of the class compares it with exact codes.
     */
    protected int _type;
    /**
     * Text of a string leaf; internalGet returns it only while _type is stringValue.
     */
    protected String _str;
    /**
     * Scratch output of getKey. Every caller copies both fields into locals at once, because later
     * calls on the same node (such as get("tid") inside nodeGet) run getKey again and overwrite
     * them.
     */
    protected String _perkey;
    protected String _subkey;
    /**
     * Created on demand by checkAttr; clear and replace drop it, while checkType leaves it as it
     * is.
     */
    protected ConcurrentHashMap<String, String> _attrs;
    /**
     * Children keyed by path segment; array children use keys that end in ']'.
     */
    protected ConcurrentHashMap< String, TreeNode> _map;

    final static public char gsAttrPrefixChr = '#';
    static public TreeNode gsEditDev;

    public TreeNode(){
        _type = nullValue;
        _map = new ConcurrentHashMap<String, TreeNode>();
        _str = "";
    }

    /**
     * The node starts as null and then goes through checkType, so the same transition rules apply
     * as for a later retype.
     */
    public TreeNode(int type){
        _type = nullValue;
        _map = new ConcurrentHashMap<String, TreeNode>();
        _str = "";

        checkType(type);
    }

    public void checkAttr(){
        // Adding an attribute to an empty node turns it into an object, so toJson writes it with
        // braces.
        if(_type == nullValue) checkType(objectValue);
        if(_attrs == null) _attrs = new ConcurrentHashMap<String, String>();
    }

    public void checkType(int type){
        // Leaf to container: only the child map is cleared and _str stays. Example: string 129 to
        // object 34 gives 129&1 = 1 and 34&2 = 2, so the node becomes an object at once.
        if(_type == type) return;
        if(((_type & treeLeaf) > 0) && ((type & treeNode) > 0)){
            _map.clear();
            _type = type;
            return;
        }
        // In all other cases the old type is cleared first (a container becoming anything but a
        // container loses its children, a string loses its text), and then the new type is
        // prepared. Array and object turn into each other and keep their children.
        switch(_type)
        {
            case arrayValue:
            case objectValue:
                if((type == arrayValue) || (type == objectValue)) {
                    _type = type;
                    return;
                }
                for (String key : _map.keySet()) { }
                _map.clear();
                break;
            case stringValue:
                if (_str == null) _str = new String();
                _str = "";
                break;
            default: break;
        }
        switch(type)
        {
            case arrayValue:
            case objectValue:
                _map.clear();
                break;
            case stringValue:
                _str = "";
                break;
            default: break;
        }

        _type = type;
    }

    public void setType(int type){
        this.checkType(type);
    }
    public void internalSet(String value)
    {
        // Writing a value always makes this node a string leaf, so every value stored through set
        // is a stringValue, even when it is numeric.
        checkType(stringValue);
        _str = value;
    }
    public int set(String key, String value)
    {
        getKey(key);
        String perKey = _perkey;
        String subKey = _subkey;
        // A null value is stored as an empty string.
        if(value == null) value = "";
        if ((key == null)||(key.isEmpty())) return -1;
        // A key that starts with '#' stores an attribute on this node itself, for example
        // set("#id", "5").
        if (key.charAt(0) == '#')
            setAttrs(key, value);
        else
        {
            int cut = key.indexOf('#');
            if (cut != -1)
            {
                TreeNode tmp = node(key.substring(0, cut - 1));
                if (tmp != null)
                    return tmp.set(key.substring(cut), value);
                return -1;
            }
            // node creates each missing segment: set("a.b", "x") makes this node an object,
            // creates child a as an object and child b as the string "x", and returns 0.
            TreeNode tmp = node(key);
            if (tmp == null) return -1;
            tmp.internalSet(value);
        }
        return 0;
    }
    public void setAttrs(String key, String value)
    {
        checkAttr();
        _attrs.put(key , value);
    }
    public int getRgb(String key)
    {
        // Parses the stored value as a decimal int and splits it into colour bytes. Example:
        // "16711680" (0xFF0000) gives r=255, g=0, b=0 and an opaque red.
        int val = getInt(key);

        int r = (val & 0xff0000) >> 16;
        int g = (val & 0x00ff00) >> 8;
        int b = (val & 0x0000ff);

        return Color.rgb( r, g, b );
    }

    public String get(String key, String defVal)
    {
        String tmp = get(key);
        // An empty stored string cannot be told apart from a missing key; both return defVal.
        if (tmp.isEmpty()) return defVal;
        return tmp;
    }
    public String get(String key)
    {
        // An empty key returns this node's own text, which is "" unless the node is a string leaf.
        if (key.isEmpty()) return internalGet();

        // A key starting with '#' reads an attribute of this node, or "" when the attribute is
        // absent.
        if (key.charAt(0) == '#') return internalGet(key);
        int num = key.indexOf('#');
        TreeNode tmp;
        if (num == -1)
        {
            // This lookup creates nothing, so a path that does not exist yields "".
            tmp = nodeGet(key);
            if (tmp != null) return tmp.get("");
        }
        else
        {
            tmp = nodeGet(key.substring(0, num - 1));
            if (tmp != null) return tmp.get(key.substring(num));
        }
        return "";
    }
    public String getBoolStr(String key)
    {
        // Only values that parse to a number above zero give "1"; zero, negative, empty and
        // non-numeric values give "0".
        return (getInt(key) > 0)?"1":"0";
    }
    public int getInt(String key)
    {
        String val = get(key);
        // Empty and non-numeric values both yield 0, the same as a stored "0".
        if (val.isEmpty()) return 0;
        try{
            return Integer.parseInt( val );
        }catch(NumberFormatException nfe){
            return 0;
        }
    }
    public int getInt(String key, int radix)
    {
        String val = get(key);
        if (val.isEmpty()) return 0;
        try{
            // Example: a stored "ff" read with radix 16 returns 255.
            return Integer.parseInt( val, radix );
        }catch(NumberFormatException nfe){
            return 0;
        }
    }
    public long getLong(String key)
    {
        String val = get(key);
        if (val.isEmpty()) return 0;
        long result=0;
        try{
            // On a parse failure the stack trace is printed and 0 is returned.
            result =Long.parseLong(val);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    public float getFloat(String key)
    {
        String val = get(key);
        if (val.isEmpty()) return 0;
        try{
            return Float.parseFloat( val );
        }catch( Exception e ){
            return 0;
        }
    }
    public double getDouble(String key)
    {
        String val = get(key);
        if (val.isEmpty()) return 0;
        // This getter has no catch, so a non-numeric value throws NumberFormatException to the
        // caller.
        return Double.parseDouble( val );
    }
    public Set<String> enumerator(int it)
    {
        // The TreeSet returns keys in sorted order. Leaves have no children here, so they can list
        // only their attributes.
        Set<String> keys= new TreeSet<String>();
        switch(_type)
        {
            case arrayValue:
            case objectValue:
                keys.addAll(_map.keySet());
                if ((_attrs != null) && ((it & attrValue) > 0)) keys.addAll(_attrs.keySet());
                break;
            default:
                if ((_attrs != null) && ((it & attrValue) > 0)) keys.addAll(_attrs.keySet());
                break;
        }
        return keys;
    }
    public boolean has(String key)
    {
        getKey(key);
        String perKey = _perkey;
        String subKey = _subkey;
        // An empty path always counts as present.
        if (subKey.isEmpty() && perKey.isEmpty()) return true;
        // An attribute counts only when it has a non-empty value.
        if ((_attrs != null) && (perKey.charAt(0) == '#')) {
            String attr = _attrs.get(perKey);
            return attr != null && !attr.isEmpty();
        }
        TreeNode node = _map.get(perKey);
        if (node == null) return false;
        // The rest of the path is checked recursively on the child, and an empty rest returns
        // true.
        return node.has(subKey);
    }
    public void erase(String key)
    {
        if (!key.isEmpty())
        {
            // On a container, a non-empty key removes that direct child only, and a missing child
            // changes nothing.
            if ((_type == arrayValue) || (_type == objectValue))
            {
                if (_map.get(key) != null) _map.remove(key);
                return;
            }
        }
        // An empty key, or any key on a node that is not a container, resets this node to null;
        // its attributes are kept.
        checkType(nullValue);
    }
    public int size()
    {
        switch(_type)
        {
            case arrayValue:
            case objectValue:
                // Containers count their direct children, a null node counts 0 and any leaf counts
                // 1.
                return _map.size();
            case nullValue: return 0;
            default: return 1;
        }
    }

    String internalGet()
    {
        if (_type == stringValue)
        {
            if (_str == null) _str = "";
            return _str;
        }
        return "";
    }
    String internalGet(String key)
    {
        if (_attrs != null)
        {
            String tmp = _attrs.get(key);
            if (tmp != null) return tmp;
        }
        return "";
    }
    TreeNode internalNode(String key)
    {
        // Creating lookup of one segment; an empty key refers to this node itself.
        if (key.isEmpty()) return this;
        else if (key.charAt(key.length() - 1) == ']')
        {
            // A key ending in ']' makes this node an array; an object keeps its children when it
            // is retyped.
            checkType(arrayValue);
            TreeNode node = _map.get(key);
            if (node == null)
            {
                node = new TreeNode();
                _map.put(key, node);
            }
            return node;
        }
        // Any other key turns a leaf or null node into an object before the child is added, while
        // arrays stay arrays.
        if ((_type != arrayValue) && (_type != objectValue)) checkType(objectValue);
        TreeNode node = _map.get(key);
        if (node == null)
        {
            node = new TreeNode();
            try {
                _map.put(key, node);
            } catch (ClassCastException cce) {
                cce.printStackTrace();
            }
        }
        return node;
    }
    TreeNode internalNodeGet(String key)
    {
        // Lookup that never creates anything. A '#' key returns this node so that the caller then
        // reads the attribute from it, and leaves and null nodes return null.
        if (key.isEmpty()) return this;
        if (key.charAt(0) == '#') return this;
        if ((_type == objectValue) || (_type == arrayValue)) return _map.get(key);
        return null;
    }



    public void clear()
    {
        // Unlike erase(""), this also drops the attributes.
        if (_map != null) _map.clear();
        _str = "";
        if (_attrs != null) _attrs = null;
        _type = nullValue;
    }
    public int type() { return _type; }
    public TreeNode nodeGet(String key)
    {
        getKey(key);
        String perKey = _perkey;
        String subKey = _subkey;
        // A few first segments send the path to shared trees. Example: nodeGet("sysrun.a.b")
        // returns UtilsApp.gsRuntime().node("a.b"), which creates any missing nodes in that tree.
        if (perKey .equals( "sysrun")) return UtilsApp.gsRuntime().node(subKey);
        else if (perKey .equals( "sw_trans")) {
            // The name stored in gsTrans's "cur_trans" selects a node in gsTrans; the rest of the
            // path is looked up there first and then under this node.
            TreeNode trans = !UtilsApp.gsTrans().get("cur_trans").isEmpty() ? UtilsApp.gsTrans().nodeGet(UtilsApp.gsTrans().get("cur_trans")) : null;
            TreeNode node = (trans != null) ? trans.nodeGet(subKey) : null;
            return (node != null) ? node : internalNodeGet(subKey);
        }
        else if (perKey .equals( "sys_trans")) return UtilsApp.gsTrans().node(subKey);
        else if (perKey .equals( "swap")) return UtilsApp.gsSwap().node(subKey);
        else if (perKey .equals( "@lloc") && !get("tid").isEmpty()) {
            // Example: with this node's "tid" equal to "7", "@lloc.x" resolves to gsRuntime's
            // state.7.x.
            String orPathTid = get("tid");
            return UtilsApp.gsRuntime().node("state").node(orPathTid).node(subKey);
        }
        else if (perKey .equals( "lloc") && get("sys_dev").equals("1") && !get("tid").isEmpty()) {
            // The lloc redirect here also needs this node's "sys_dev" to be "1"; without it,
            // "lloc" is looked up as an ordinary child.
            String tid = get("tid");
            return UtilsApp.gsRuntime().node("state").node(tid).node(subKey);
        }
        // Ordinary paths walk existing children one segment at a time and return null at the first
        // missing one.
        TreeNode node = internalNodeGet(perKey);
        if ((node != null) && !subKey.isEmpty()) node = node.nodeGet(subKey);
        return node;
    }
    public TreeNode nodeOri(String key)
    {
        getKey(key);
        String perKey = _perkey;
        String subKey = _subkey;
        // Creating lookup like node, but every segment, including the special prefixes, is treated
        // as an ordinary child.
        TreeNode node = internalNode(perKey);
        if ((node != null) && !subKey.isEmpty()) node = node.node(subKey);
        return node;
    }
    public TreeNode node(String key)
    {
        getKey(key);
        String perKey = _perkey;
        String subKey = _subkey;
        // Creating lookup with the same redirects as nodeGet, except that sw_trans is not handled
        // and lloc does not check sys_dev.
        if (perKey .equals( "sysrun")) return UtilsApp.gsRuntime().node(subKey);
        else if (perKey .equals( "sys_trans")) return UtilsApp.gsTrans().node(subKey);
        else if (perKey .equals( "swap")) return UtilsApp.gsSwap().node(subKey);
        else if (perKey .equals( "@lloc") && !get("tid").isEmpty()) {
            String orPathTid = get("tid");
            return UtilsApp.gsRuntime().node("state").node(orPathTid).node(subKey);
        }
        else if (perKey .equals( "lloc") && !get("tid").isEmpty()) {
            String tid = get("tid");
            return UtilsApp.gsRuntime().node("state").node(tid).node(subKey);
        }
        // Each segment is created when missing, so this returns a node for any path that is
        // reached without a redirect.
        TreeNode node = internalNode(perKey);
        if ((node != null) && !subKey.isEmpty()) try{
            node = node.node(subKey);
        }catch (Throwable throwable)
        {
            throw throwable;
        }
        return node;
    }
    TreeNode nodeGet(String key, String retType, String retStr)
    {
        TreeNode node = node(key, retType, retStr);
        if (node == null) node = node(key + "[]");
        return node;
    }
    TreeNode node(String key, String retType, String retStr)
    {
        getKey(key);
        String perKey = _perkey;
        String subKey = _subkey;
        if (!subKey.isEmpty())
        {
            TreeNode node = internalNode(perKey);
            if (node != null) return node.node(subKey, retType, retStr);
            return null;
        }
        return internalNode(perKey);
    }

    void getKey(String key)
    {
        // Splits at the first dot only: "a.b.c" gives _perkey "a" and _subkey "b.c", and "a" gives
        // "a" and "".
        int num = key.indexOf('.');
        if (num >= 0)
        {
            _perkey = key.substring(0, num);
            _subkey = key.substring(num + 1);
        }
        else
        {
            _perkey = key;
            _subkey="";
        }
    }
    void getKeyTail(String key)
    {
        int num = key.indexOf('.');
        if (num >= 0)
        {
            _perkey = key.substring(0, num);
            _subkey = key + num + "1";
        }
        else
        {
            _perkey = key;
            _subkey="";
        }
    }

    public void replace(TreeNode node)
    {
        // Takes over the other node's content: this node's old children and attributes are
        // dropped, and its text, type, attributes and child map are moved over from the source.
        checkType(nullValue);
        if (_attrs != null) _attrs = null;

        _str = node._str;
        _type = node._type;
        _attrs = node._attrs;
        _map = node._map;

        node._str = null;
        node._type = nullValue;
        node._attrs = null;
        // The source becomes an empty null node with a new map, so the two nodes no longer share
        // any children.
        node._map = new ConcurrentHashMap<String, TreeNode>();
    }
    public boolean rename(String keyPre, String keyNext)
    {
        // Only direct children are renamed; the method returns false for an empty key or a missing
        // child.
        if (keyPre.isEmpty() || keyNext.isEmpty()) return false;
        TreeNode tmpNode =_map.get(keyPre);
        if (tmpNode == null) return false;
        _map.remove(keyPre);
        // A child already stored under keyNext is replaced.
        _map.put(keyNext,tmpNode);
        return true;
    }

    public void copy(TreeNode source)
    {
        // Merges the source into this node, adding to existing content without clearing it first.
        if (source == null) return;
        if (this == source) return;

        if ((source.type() & treeLeaf) > 0)
        {
            // A leaf's text is copied only when it is non-empty, so an empty source value leaves
            // this node's text as it was.
            String tmp = source.get("");
            if (!tmp.isEmpty()) internalSet(tmp);
            Set<String> keys = source.enumerator(treeAll);
            for (String keySub : keys)
            {
                if (keySub.isEmpty()) continue;
                else if (keySub.charAt(0) == gsAttrPrefixChr) set(keySub, source.get(keySub));
            }
        }
        else
        {
            Set<String> keys = source.enumerator(treeAll);
            for (String keySub : keys)
            {
                if (keySub.isEmpty()) continue;
                else if (keySub.charAt(0) == gsAttrPrefixChr) set(keySub, source.get(keySub));
                else
                {
                    // Leaf children are copied through set and so become string leaves. Container
                    // children are merged recursively into the child of the same name, which is
                    // created when missing.
                    if ((source.node(keySub).type() & treeLeaf) > 0)set(keySub, source.get(keySub));
                    else node(keySub).copy(source.node(keySub));
                }
            }
        }
    }
    private static String escapeJson(String s)
    {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled again. Example: a"b\ becomes a\"b\\.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    public String toJson()
    {
        // Numeric and boolean types write _str without quotes; a null node writes "".
        String str="";
        switch(_type)
        {
            // String values are written with quotes and backslashes escaped.
            case stringValue: str += "\""; str += (_str != null)?escapeJson(_str):""; str += "\""; break;
            case intValue:
            case uintValue:
            case realValue:
            case booleanValue:
                str += _str; break;
            case arrayValue:
                str += "[";
                boolean isFirstItem = true;
                // Entries follow the bracketed index in their keys ("[%03X]", so sorting the keys
                // sorts the indexes), not the hash map's order.
                for (String key : new TreeSet<String>(_map.keySet()))
                {
                    if (!isFirstItem) str += ","; else isFirstItem = false;
                    str += _map.get(key).toJsonArray();
                }
                str += "]";
                break;
            case objectValue:
                str += "{";
                if (_attrs != null)
                {
                    isFirstItem = true;
                    for (String key : _attrs.keySet())
                    {
                        if (!isFirstItem) str += ","; else isFirstItem = false;

                        // Attributes are always written as quoted strings, including their '#'
                        // prefix, with quotes and backslashes escaped.
                        str += "\""; str += key; str += "\":\""; str += escapeJson(_attrs.get(key)); str += "\"";
                    }
                }
                // A comma goes before the first child only when at least one attribute was
                // written.
                isFirstItem = (_attrs == null || _attrs.isEmpty());
                for (String key : _map.keySet())
                {
                    if (isFirstItem) {isFirstItem = false;} else {str += ","; }
                    if (!key.isEmpty()) {
                        if (key.indexOf(0) == '[') {
                            str += _map.get(key).toJson();
                        } else {
                            str += "\"";
                            str += key;
                            str += "\":";
                            // A child whose size is 0 (a null node or an empty container) is
                            // written as {}.
                            if (_map.get(key).size() <= 0) str += "{}";
                            else str += _map.get(key).toJson();
                        }
                    } else {
                        str += "{}";

                    }
                }
                str += "}";
            default: break;
        }
        return str;
    }
    /**
     * Serializes an array element; for a stored string it writes the same output as toJson, and
     * nested arrays are also written in sorted key order.
     */
    String toJsonArray()
    {
        String str = "";

        switch(_type)
        {
            case stringValue: str += "\""; str += (_str != null)?escapeJson(_str):_str; str += "\""; break;
            case intValue:
            case uintValue:
            case realValue:
            case booleanValue:
                str += _str; break;
            case arrayValue:
                str += "[";
                boolean isArrayFirst = true;
                for (String key : new TreeSet<String>(_map.keySet())) {
                    if (!isArrayFirst) {
                        str += ",";
                    } else {
                        isArrayFirst = false;
                    }
                    str += _map.get(key).toJsonArray();
                }
                str += "]";
                break;
            case objectValue:
                str += "{";
                if (_attrs != null) {
                    isArrayFirst = true;
                    for (String key : _attrs.keySet()) {
                        if (!isArrayFirst) {
                            str += ",";
                        } else {
                            isArrayFirst = false;
                        }
                        str += "\"";
                        str += key;
                        str += "\":\"";
                        str += escapeJson(_attrs.get(key));
                        str += "\"";
                    }
                }
                isArrayFirst = (_attrs == null || _attrs.isEmpty());
                for (String key : _map.keySet()) {
                    if (!isArrayFirst) {
                        str += ",";
                    } else {
                        isArrayFirst = false;
                    }
                    if (!key.isEmpty()) {
                        if (key.indexOf(0) == '[') {
                            str += _map.get(key).toJson();
                        } else {
                            str += "\"";
                            str += key;
                            str += "\":";
                            if (_map.get(key).size() <= 0) {
                                str += "{}";
                            } else {
                                str += _map.get(key).toJson();
                            }
                        }
                    } else {
                        str += "{}";
                    }
                }
                str += "}";
            default: break;
        }
        return str;
    }
}
