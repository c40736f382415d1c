/*
 * Runs fingerprint authentication through AndroidX FingerprintManagerCompat and shows a
 * verification dialog over the top activity while it waits. newInstance returns the shared
 * instance and builds a fresh CryptoObject from CipherHelper on every call, which authenticate
 * passes to the manager. Results arrive in authenticationCallback, which updates or dismisses the
 * dialog and forwards success and failure to the caller's FingerprintCallback; the dialog's cancel
 * button cancels the signal, whose listener dismisses the dialog. canAuthenticate reports hardware
 * and enrollment state as -1, 0 or 1.
 */
package com.ralvelix.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.ralvelix.uitls.CipherHelper;

public class FingerprintAndrM implements IFingerprint
{
    private final String TAG = FingerprintAndrM.class.getName();

    private Activity context;

    private FingerprintManagerCompat fingerprintManagerCompat;
    /**
     * Static, so every instance and callback works on the dialog from the most recent authenticate
     * call.
     */
    private static FingerprintVerifyDialog fingerprintDialog;
    private CancellationSignal cancellationSignal;
    private FingerprintCallback fingerprintCallback;

    private static FingerprintAndrM fingerprintAndrM;
    /**
     * Replaced on each newInstance call; if cipher creation throws, the previous value stays,
     * which is null on first use.
     */
    private static FingerprintManagerCompat.CryptoObject cryptoObject;

    /**
     * 验证指纹
     */
    @Override
    public void authenticate(Activity context, FingerprintCallback fingerprintCallback)
    {
        this.context = context;
        this.fingerprintCallback = fingerprintCallback;

        fingerprintManagerCompat = FingerprintManagerCompat.from(context);

        cancellationSignal = new CancellationSignal();

        /*   监听取消 */
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                fingerprintDialog.dismiss();
            }
        });

        fingerprintManagerCompat.authenticate(cryptoObject,
                0,
                cancellationSignal,
                authenticationCallback,
                null);

        // The dialog attaches to ConfigActivity.topActivity() rather than to the context passed
        // in.
        fingerprintDialog = new FingerprintVerifyDialog(ConfigActivity.topActivity());

        fingerprintDialog.setContentText(Lang.get("lang.usr.touch.touch_valid"));
        fingerprintDialog.setOnCancelButtonClickListener(new FingerprintVerifyDialog.OnDialogCancelButtonClickListener() {
            @Override
            public void onCancelClick(View view) {
                // The cancel button cancels the signal and then notifies the callback.
                FingerprintAndrM.this.cancellationSignal.cancel();
                if (FingerprintAndrM.this.fingerprintCallback != null)
                    FingerprintAndrM.this.fingerprintCallback.onCancel();
            }
        });
        fingerprintDialog.show();
    }

    /**
     * 验证需要的变量
     */
    public static FingerprintAndrM newInstance()
    {
        // Double-checked creation: the outer check skips the lock once the instance exists, and
        // the inner check stops two threads that both saw null from each creating one.
        if(fingerprintAndrM == null)
        {
            synchronized (FingerprintAndrM.class)
            {
                if(fingerprintAndrM == null)
                    fingerprintAndrM = new FingerprintAndrM();
            }
        }

        // A new cipher is made on every call, even when the instance already existed.
        try {
            cryptoObject = new FingerprintManagerCompat.CryptoObject(new CipherHelper().createCipher());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fingerprintAndrM;
    }

    /**
     * 回调
     */
    private FingerprintManagerCompat.AuthenticationCallback authenticationCallback = new FingerprintManagerCompat.AuthenticationCallback() {

        /**
         * 错误时调用
         * @param errMsgId 错误信息id
         * @param errString 错误信息
         */
        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);

            // Cancel errors, such as those from the dialog's cancel button, leave the dialog text
            // unchanged; other errors show the system message.
            if(errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED)
                fingerprintDialog.setContentText(errString.toString());
        }

        /**
         * 报错信息
         */
        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
            fingerprintDialog.setContentText(helpString.toString());
        }

        /**
         * 成功
         */
        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            fingerprintCallback.onSucceeded();
            fingerprintDialog.dismiss();
        }

        /**
         * 失败
         */
        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            // A non-matching finger only updates the text and reports onFailed; the dialog stays
            // open for another try.
            fingerprintDialog.setContentText(Lang.get("lang.usr.touch.touch_fail"));
            fingerprintCallback.onFailed();
        }
    };

    /**
     * Returns -1 without fingerprint hardware, 0 when hardware exists but no finger is enrolled,
     * and 1 when both checks pass; the first two cases also notify fingerprintCallback if an
     * earlier authenticate call set one.
     */
    @Override
    public int canAuthenticate(Context context)
    {
        if(!FingerprintManagerCompat.from(context).isHardwareDetected())
        {
            if(fingerprintCallback != null)
                fingerprintCallback.onHwUnavailable();

            return -1;
        }

        if(!FingerprintManagerCompat.from(context).hasEnrolledFingerprints())
        {
            if(fingerprintCallback != null)
                fingerprintCallback.onNoneEnrolled();

            return 0;
        }

        return 1;
    }

}
