package com.ralvelix.fingerprint;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Fingerprint prompt: a status text and a cancel button. Only the cancel button closes it from the
 * user's side; back and outside touches are ignored.
 */
public class FingerprintVerifyDialog extends Dialog
{
    public interface OnDialogCancelButtonClickListener
    {
        void onCancelClick(View view);
    }

    private TextView contentText;
    private OnDialogCancelButtonClickListener cancelListener;

    public FingerprintVerifyDialog(Context context)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);

        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(pad, pad, pad, pad / 2);

        contentText = new TextView(context);
        contentText.setGravity(Gravity.CENTER);
        layout.addView(contentText);

        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (cancelListener != null)
                    cancelListener.onCancelClick(view);
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }

    /**
     * Status shown to the user, e.g. the prompt or the reason of a failed try.
     */
    public void setContentText(String text)
    {
        contentText.setText(text);
    }

    public void setOnCancelButtonClickListener(OnDialogCancelButtonClickListener listener)
    {
        cancelListener = listener;
    }
}
