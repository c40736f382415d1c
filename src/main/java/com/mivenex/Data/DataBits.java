/*
 * Reads and writes a run of bits inside one byte of a Base64-encoded field on a TreeNode. A config
 * node supplies the layout: len is the expected byte count, pos the byte, off the first bit with 0
 * as least significant, size the bit count, and adj an offset added on read and removed on write.
 * get returns the value as decimal text, and set rewrites the field with the changed bits
 * re-encoded.
 */
package com.mivenex.Data;

import android.util.Base64;

import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;

public class DataBits implements IData {
    public DataBits() {
    }

    @Override
    public String type() {
        return "bits";
    }

    @Override
    public String get(TreeNode cfg, TreeNode tnode) {
        int len = cfg.getInt("len");
        int pos = cfg.getInt("pos");
        int off = cfg.getInt("off");
        int size = cfg.getInt("size");
        int adj = cfg.getInt("adj");
        String field = cfg.get("field");

        String index = cfg.get("index");
        // A present index names one bit counted across all bytes and replaces pos, off and size;
        // for example, index 13 gives pos 1, off 5, size 1.
        if (!index.isEmpty()) {
            int ind = cfg.getInt("index", 16);
            pos = ind/8;
            off = ind%8;
            size = 1;
        }

        if (size < 0) size = 1;
        if (pos < 0) pos = 0;

        // The bits must lie within one byte, so off+size above 8 returns "0" before any data is
        // read.
        if (len < 1 || pos >= len || off < 0 || off > 7 || (off+size) > 8) {
            return "0";
        }

        // For field dinfo the value is always read from lloc.dinfo instead.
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
        // Bit off+i of the byte becomes bit i of the result. Example: byte 0x34 (00110100) with
        // off 2 and size 3 reads bits 1, 0, 1, giving 5 before adj.
        for (int i = 0; i < size; i++) {
            int mask = 0x01 << (off + i);
            if ((bytes[pos] & mask) > 0) {
                int mask2 = 0x01 << i;
                val += mask2;
            }
        }

        val += adj;
        return "" + val;
    }

    @Override
    public int set(TreeNode cfg, TreeNode tnode, String dval) {
        int len = cfg.getInt("len");
        int pos = cfg.getInt("pos");
        int off = cfg.getInt("off");
        int size = cfg.getInt("size");
        int adj = cfg.getInt("adj");
        String field = cfg.get("field");

        String index = cfg.get("index");
        if (!index.isEmpty()) {
            int ind = cfg.getInt("index", 16);
            pos = ind/8;
            off = ind%8;
            size = 1;
        }

        if (size < 0) size = 1;
        if (pos < 0) pos = 0;

        if (field.isEmpty()) field = cfg.get("field");

        if (len < 1 || pos >= len || off < 0 || off > 7) {
            return -1;
        }

        String hexVal = tnode.get(field);
        // dinfo is read as given and falls back to lloc.dinfo only when empty, but the result is
        // always written back to dinfo itself.
        if (hexVal.isEmpty() && field.equals("dinfo"))
            hexVal=tnode.get("lloc.dinfo");
        byte[] bytes = null;
        try {
            bytes = Base64.decode(hexVal, Base64.NO_WRAP);
        } catch (Exception e)
        {
        }

        // Missing or short data is discarded and replaced by len zero bytes, built from "00"
        // pairs. The loop consumes len, so it is reloaded from cfg afterwards.
        if (bytes == null || bytes.length < len) {
            String hex="";
            while (len>0) {
                hex="00" + hex;
                len--;
            }
            len = cfg.getInt("len");
            bytes = Hex.hexToBytes(hex);
        }

        int val = 0;
        // A non-numeric dval leaves val at 0, which clears every target bit; adj is subtracted
        // only after a successful parse.
        try {
            val = Integer.parseInt(dval);
            val -= adj;
        } catch (NumberFormatException e) {
        }

        // Each target bit is set or cleared individually, so the other bits of the byte keep their
        // values.
        for (int i = 0; i < size; i++) {
            int mask = 0x01 << i;
            if ((mask & val) > 0) {
                 bytes[pos] |= (0x01 << (off+i));
            } else {
                bytes[pos] &= ~(0x01 << (off+i));
            }
        }

        // If encoding throws, the field is left unchanged, yet 0 is still returned.
        try {
            tnode.set(field, Base64Encoder.encode(bytes));
        } catch (Exception e) {
        }
        return 0;
    }

}
