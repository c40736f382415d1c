/*
 * Reads and writes a run of characters inside a text field on a TreeNode. When encode is "0" the
 * field holds plain text; otherwise it holds Base64 of the text, decoded and re-encoded with the
 * platform default charset. pos and size select the characters, and len is the expected text
 * length.
 */
package com.mivenex.Data;

import android.util.Base64;

import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.TreeNode;

public class DataStr implements IData {
    public DataStr() {
    }

    @Override
    public String type() {
        return "hex";
    }

    @Override
    public String get(TreeNode cfg, TreeNode tnode) {
        int len = cfg.getInt("len");
        int pos = cfg.getInt("pos");
        int size = cfg.getInt("size");
        int adj = cfg.getInt("adj");
        int bigend = cfg.getInt("bigend");
        String field = cfg.get("field");
        String encode = cfg.get("encode");

        if (size < 0) size = 1;
        if (pos < 0) pos = 0;

        if (len < 1 || pos >= len || (pos+size) > len) {
            return "0";
        }

        String hexVal = field.equals("dinfo")?tnode.get("lloc.dinfo"):tnode.get(field);

        if (encode.equals("0")) {
            // Short text gets len minus its length '0' characters appended while len shrinks to
            // the original length, so the later length check passes. Example: "ab" with len 4
            // becomes "ab00" and len becomes 2.
            int hlen = hexVal.length();
            if (hlen < len) {
                while(hlen < len) {
                    hexVal += "0";
                    len--;
                }
            }
        } else {
            byte[] bytes = null;
            try {
                bytes = Base64.decode(hexVal, Base64.NO_WRAP);
            } catch (Exception e) {
                return cfg.get("defval");
            }
            // If decoding throws, the default value is returned.
            hexVal = new String(bytes);
        }

        // Reached on the Base64 path when the decoded text is shorter than len.
        if (hexVal.length() < len) {
            return cfg.get("defval");
        }

        String subVal = "";
        // Returns exactly size characters starting at pos.
        for(int i=0; i < size; i++) {
            char c = hexVal.charAt(pos+i);
            subVal=subVal + c;
        }

        return subVal;
    }

    @Override
    public int set(TreeNode cfg, TreeNode tnode, String dval) {
        int len = cfg.getInt("len");
        int pos = cfg.getInt("pos");
        int size = cfg.getInt("size");
        String field = cfg.get("field");
        String encode = cfg.get("encode");

        if (size < 0) size = 1;
        if (pos < 0) pos = 0;

        if (field.isEmpty()) field = cfg.get("field");

        if (len < 1 || pos >= len || (pos+size) > len) {
            return -1;
        }

        String hexVal = tnode.get(field);
        if (hexVal.isEmpty() && field.equals("dinfo"))
            hexVal=tnode.get("lloc.dinfo");

        if (encode.equals("0")) {
            // Pads short plain text with '0' in the same way as get.
            int hlen = hexVal.length();
            if (hlen < len) {
                while(hlen < len) {
                    hexVal += "0";
                    len--;
                }
            }
        } else {
            byte[] bytes = null;
            try {
                bytes = Base64.decode(hexVal, Base64.NO_WRAP);
            } catch (Exception e)
            {
                return -1;
            }

            hexVal = new String(bytes);
            // Short decoded text (an empty field on first write) is padded with '0' to len, as
            // plain text is.
            while (hexVal.length() < len) hexVal += "0";
        }

        // dval is padded with '0' up to size, but a longer dval is inserted whole and the text
        // grows. Example: "00000000" with pos 2, size 3 and dval "ab" gives "00ab0000".
        while (dval.length() < size) {
            dval += "0";
        }

        hexVal = hexVal.substring(0, pos) + dval + hexVal.substring(pos+size);
        try {
            if (!encode.equals("0")) {
                hexVal = Base64Encoder.encode(hexVal.getBytes());
            }
        } catch (Exception e)
        {
        }

        // If encoding throws, the plain text is stored as it is.
        tnode.set(field, hexVal);
        return 0;
    }

}
