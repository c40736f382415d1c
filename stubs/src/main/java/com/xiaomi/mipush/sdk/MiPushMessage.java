// Stand-in for com.xiaomi.mipush.sdk.MiPushMessage of the Xiaomi push SDK: a pushed message. The
// stand-in receives no messages (no network), so this is only the parameter type of the receiver.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
}
