// Stand-in for com.xiaomi.mipush.sdk.MiPushMessage of the Xiaomi push SDK: a pushed message, either
// a notification message (shown by the SDK in the notification bar) or a pass-through message.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    final String title, description, content;
    final boolean passThrough;

    MiPushMessage(String title, String description, String content, boolean passThrough) {
        this.title = title;
        this.description = description;
        this.content = content;
        this.passThrough = passThrough;
    }
}
