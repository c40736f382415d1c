/*
 * Reads and writes an unsigned integer of size bytes at pos inside a Base64-encoded field on a
 * TreeNode, adding adj on read and removing it on write. bigend picks the byte order, and get and
 * set follow the same order for the same setting, so a value written by set reads back unchanged
 * through get.
 */
package com.mivenex.Data;

import android.util.Base64;

import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;

public class DataInt implements IData {
    public DataInt() {
    }

    @Override
    public String type() {
        return "int";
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

        int val = 0;
        // With bigend above 0 the byte at pos is least significant; otherwise it is most
        // significant. Example: bytes 01 02 with size 2 give 513 with bigend set and 258 without.
        if (bigend > 0) {
            for(int i=0; i < size; i++) {
                val = val*256 + (bytes[pos+size-i-1] & 0xff);
            }
        } else {
            for(int i=0; i < size; i++) {
                val = val*256 + (bytes[pos+i] & 0xff);
            }
        }

        // After adj is applied, a result equal to the invalid text is replaced by defval read as
        // an integer. For example, invalid 255 with byte FF and adj 0 returns defval.
        val += adj;
        if (cfg.get("invalid").equals("" + val)) {
        	val = cfg.getInt("defval");
        }
        return "" + val;
    }

    @Override
    public int set(TreeNode cfg, TreeNode tnode, String dval) {
        int len = cfg.getInt("len");
        int pos = cfg.getInt("pos");
        int size = cfg.getInt("size");
        int adj = cfg.getInt("adj");
        int bigend = cfg.getInt("bigend");
        String field = cfg.get("field");

        if (size < 0) size = 1;
        if (pos < 0) pos = 0;

        if (field.isEmpty()) field = cfg.get("field");

        if (len < 1 || pos >= len || (pos+size) > len) {
            return -1;
        }

        String hexVal = tnode.get(field);
        if (hexVal.isEmpty() && field.equals("dinfo"))
            hexVal=tnode.get("lloc.dinfo");
        byte[] bytes = null;
        try {
            bytes = Base64.decode(hexVal, Base64.NO_WRAP);
        } catch (Exception e)
        {
        }

        // Undecodable data starts from len zero bytes. Data shorter than len is copied and
        // zero-padded, so the other bytes of the field are kept.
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

        int val = 0;
        try {
            // A non-numeric dval writes 0. Otherwise adj is removed here, mirroring get.
            val = Integer.parseInt(dval) - adj;
        } catch (NumberFormatException e) {
        }

        // Bytes are written low first: upward from pos when bigend is set, downward from
        // pos+size-1 otherwise, and anything beyond size bytes is dropped. Example: 513 with
        // bigend set writes 01 at pos and 02 at pos+1.
        if (bigend > 0) {
            for (int i = 0; i < size; i++) {
                bytes[pos+i] = Hex.getByte(val%256);
                val /= 256;
            }
        } else {
            for (int i = 0; i < size; i++) {
                bytes[pos+size-i-1] = Hex.getByte(val%256);
                val /= 256;
            }
        }

        try {
            tnode.set(field, Base64Encoder.encode(bytes));
        } catch (Exception e) {
        }
        return 0;
    }

}
