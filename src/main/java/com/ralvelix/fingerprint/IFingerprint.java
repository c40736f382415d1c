package com.ralvelix.fingerprint;

import android.app.Activity;
import android.content.Context;

/**
 * One way of checking a fingerprint (FingerprintAndrM: Android M and above).
 */
public interface IFingerprint
{
    /**
     * Shows the prompt and reports the outcome to the callback.
     */
    void authenticate(Activity context, FingerprintCallback callback);

    /**
     * -1 no hardware, 0 nothing enrolled, 1 ready.
     */
    int canAuthenticate(Context context);
}
