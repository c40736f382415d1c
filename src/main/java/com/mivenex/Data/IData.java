package com.mivenex.Data;

import com.mivenex.Utils.TreeNode;

/**
 * Codec for one field inside a device's data block, registered in DataHelper by type name.
 */
public interface IData {
    /**
     * This is the name the codec is registered under in DataHelper.
     */
    String type();

    /**
     * get reads the field out of tnode as text, and set writes dval into it.
     */
    String get(TreeNode cfg, TreeNode tnode);

    int set(TreeNode cfg, TreeNode tnode, String dval);
}
