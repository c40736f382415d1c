// Stand-in for com.heytap.mcssdk.mode.SubscribeResult of the OPPO/HeyTap push SDK: an entry of a
// tag/alias/account result list. The stand-in reports no such lists, so it has no members.
package com.heytap.mcssdk.mode;

public class SubscribeResult {
}
