/*
 * Holds the custom permission name strings for this package as constants, grouped under a nested
 * permission class.
 */
package com.mivenex.ntble;

public final class Manifest {
    public static final class permission {
        public static final String PROCESS_PUSH_MSG = "com.mivenex.ntble.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER = "com.mivenex.ntble.permission.PUSH_PROVIDER";
        public static final String PUSH_WRITE_PROVIDER = "com.mivenex.ntble.permission.PUSH_WRITE_PROVIDER";
    }
}
