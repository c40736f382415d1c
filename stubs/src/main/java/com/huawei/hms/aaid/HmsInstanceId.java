// Stand-in for com.huawei.hms.aaid.HmsInstanceId of Huawei HMS push, without network: the token is
// made on the phone from the app id and the device id.
package com.huawei.hms.aaid;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.huawei.hms.common.ApiException;

import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String scope) throws ApiException {
        if (TextUtils.isEmpty(appId)) throw new ApiException("no app id");
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes((appId + "/" + scope + "/" + device).getBytes()).toString().replace("-", "");
    }
}
