// Stand-in for com.huawei.hms.push.HmsMessaging of Huawei HMS push, without network: subscribing to
// a topic only records it.
package com.huawei.hms.push;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class HmsMessaging {
    private static final HmsMessaging instance = new HmsMessaging();
    private final Set<String> topics = new HashSet<>();

    public static HmsMessaging getInstance(Context context) {
        return instance;
    }

    /**
     * Void here; HMS returns a Task.
     */
    public synchronized void subscribe(String topic) {
        topics.add(topic);
    }
}
