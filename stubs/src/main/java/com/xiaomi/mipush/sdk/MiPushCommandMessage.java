// Stand-in for com.xiaomi.mipush.sdk.MiPushCommandMessage of the Xiaomi push SDK: the result of a
// command such as "register" (argument: the registration id) or "set-alias" (argument: the alias).
package com.xiaomi.mipush.sdk;

import java.util.List;

public class MiPushCommandMessage {
    private final String command;
    private final List<String> arguments;
    private final long resultCode;
    private final String reason;

    public MiPushCommandMessage(String command, List<String> arguments, long resultCode, String reason) {
        this.command = command;
        this.arguments = arguments;
        this.resultCode = resultCode;
        this.reason = reason;
    }

    public String getCommand() { return command; }

    public List<String> getCommandArguments() { return arguments; }

    /** 0 on success. */
    public long getResultCode() { return resultCode; }

    public String getReason() { return reason; }
}
