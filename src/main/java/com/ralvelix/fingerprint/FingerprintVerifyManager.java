package com.ralvelix.fingerprint;

import android.app.Activity;
import android.os.Build;

/**
 * Entry point of the fingerprint check: picks the implementation for the running Android version
 * and hands on to it. Below Android M there is no fingerprint API.
 */
public class FingerprintVerifyManager
{
    private static IFingerprint fingerprint()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return FingerprintAndrM.newInstance();
        return null;
    }

    /**
     * -1 no hardware, 0 nothing enrolled, 1 ready.
     */
    public static int canAuthenticate(Activity activity)
    {
        IFingerprint fingerprint = fingerprint();
        if (fingerprint == null)
            return -1;
        return fingerprint.canAuthenticate(activity);
    }

    /**
     * Shows the fingerprint prompt; the outcome goes to the callback.
     */
    public static void authenticate(Activity activity, FingerprintCallback callback)
    {
        IFingerprint fingerprint = fingerprint();
        if (fingerprint == null)
        {
            callback.onHwUnavailable();
            return;
        }
        fingerprint.authenticate(activity, callback);
    }
}
