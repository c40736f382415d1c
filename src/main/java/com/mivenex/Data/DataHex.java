/*
 * Reads and writes a slice of raw bytes in a Base64-encoded field on a TreeNode, exchanging it as
 * hex text. The config gives len, the expected byte count, and pos and size, which select the
 * slice. get passes the slice to Hex.bytesToHex. set decodes its hex argument, overwrites the
 * slice and stores the re-encoded bytes.
 */
package com.mivenex.Data;

import android.util.Base64;

import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;

public class DataHex implements IData {
    public DataHex() {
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

        if (size < 0) size = 1;
        if (pos < 0) pos = 0;

        // pos+size must stay within len; otherwise "0" is returned before any data is read.
        if (len < 1 || pos >= len || (pos+size) > len) {
            return "0";
        }

        String hexVal = field.equals("dinfo")?tnode.get("lloc.dinfo"):tnode.get(field);
        byte[] bytes = null;
        try {
            bytes = Base64.decode(hexVal, Base64.NO_WRAP);
        } catch (Exception e) {
        }
        if (bytes == null || bytes.length < len) {
            return cfg.get("defval");
        }

        // Example: decoded bytes 0A 1B 2C with pos 1 and size 2 copy 1B and 2C.
        byte[] bsubs = new byte[size];
        for(int i=0; i < size; i++) {
            bsubs[i] = bytes[pos+i];
        }

        return Hex.bytesToHex(bsubs);
    }

    @Override
    public int set(TreeNode cfg, TreeNode tnode, String dval) {
        int len = cfg.getInt("len");
        int pos = cfg.getInt("pos");
        int size = cfg.getInt("size");
        String field = cfg.get("field");

        if (size < 0) size = 1;
        if (pos < 0) pos = 0;

        if (field.isEmpty()) field = cfg.get("field");

        if (len < 1 || pos >= len || (pos+size) > len) {
            return -1;
        }

        String hexVal = tnode.get(field);
        // dinfo falls back to lloc.dinfo only when empty, and the result is always written back to
        // dinfo.
        if (hexVal.isEmpty() && field.equals("dinfo"))
            hexVal=tnode.get("lloc.dinfo");

        byte[] bytes = null;
        try {
            bytes = Base64.decode(hexVal, Base64.NO_WRAP);
        } catch (Exception e)
        {
        }

        // Undecodable data starts from len zero bytes. Data shorter than len keeps its bytes and
        // is zero-padded to len, so bytes outside the slice survive.
        if (bytes == null) {
            String hex="";
            while (len>0) {
                hex=hex + "00";
                len--;
            }
            len = cfg.getInt("len");
            bytes = Hex.hexToBytes(hex);
        } else {
            if (bytes.length < len) {
                byte[] ba = new byte[len];
                int i = 0;
                for (; i < bytes.length; i++) {
                    ba[i]=bytes[i];
                }

                for (; i < len; i++) {
                    ba[i]=0;
                }

                bytes = ba;
            }
        }

        // dval must decode to at least size bytes, or -1 is returned with nothing written; any
        // extra bytes are ignored.
        byte[] bsubs = Hex.hex2byte(dval);
        if (bsubs.length < size) {
            return -1;
        }
        for(int i=0; i < size; i++) {
            bytes[pos+i] = bsubs[i];
        }

        try {
            tnode.set(field, Base64Encoder.encode(bytes));
        } catch (Exception e) {
        }
        return 0;
    }

}
