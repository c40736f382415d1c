package com.ralvelix.fingerprint;

/**
 * Result of a fingerprint check, reported by the IFingerprint implementation.
 */
public interface FingerprintCallback
{
    /**
     * The finger matched.
     */
    void onSucceeded();

    /**
     * A finger was read but did not match; the prompt stays open for another try.
     */
    void onFailed();

    /**
     * The user chose to log in with the password instead.
     */
    void onUsepwd();

    /**
     * The user closed the prompt.
     */
    void onCancel();

    /**
     * The device has no fingerprint hardware.
     */
    void onHwUnavailable();

    /**
     * No fingerprint is enrolled on the device.
     */
    void onNoneEnrolled();
}
