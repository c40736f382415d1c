/*
 * Shows toasts in two ways. The static makeText helpers post a Toasty normal toast to the top
 * activity's UI thread. Each instance wraps one Toast, built from a custom view or by
 * Short/Long/Indefinite, which chained calls set up before show() displays it. The static sToast
 * holds one toast registered through setToast so that later calls can cancel it; the static
 * helpers cancel it before showing their own toast but never store the new one.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.core.R;

import es.dmoral.toasty.Toasty;

public class ToastUtil {
    /**
     * Only setToast and cancelToast assign this field, and both cancel the previous toast first,
     * so registering a new toast hides the one registered before it.
     */
    private static Toast sToast;
    public static void setToast(Toast toast){
        if(sToast != null) sToast.cancel();
        sToast = toast;
    }
    public static void cancelToast(){
        if(sToast != null) sToast.cancel();
        sToast = null;
    }
    public static void makeText(final Context context, final String text, final int duration, int gravity){
        // Nothing is shown when no activity is on top; posting through runOnUiThread lets callers
        // on any thread use this helper.
        if(ConfigActivity.topActivity() == null) return;
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(sToast != null) sToast.cancel();
                Toasty.normal(ConfigActivity.topActivity(), text).show();
            }
        });
    }
    public static void makeText(final Context context, final int resId, final int duration, int gravity){
        if(ConfigActivity.topActivity() == null) return;
        // The top activity is read again inside run, but the string resource is resolved through
        // the context that was passed in.
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(sToast != null) sToast.cancel();
                Toasty.normal(context, context.getResources().getString(resId)).show();
            }
        });
    }
    public static void makeText(final String text, final int duration) {
        if (ConfigActivity.topActivity() == null) return;
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(sToast != null) sToast.cancel();
                Toasty.normal(ConfigActivity.topActivity(), text).show();
            }
        });
    }
	private Toast toast;
	
    private LinearLayout toastView;
    
    /**
     * Leaves toast null, so Short, Long or Indefinite must run before show, addView or
     * setToastBackground.
     */
    public ToastUtil(Context context) {
    }
    public ToastUtil(Context context, View customView, int duration) {
        toast = new Toast(context);
        toast.setView(customView);
        toast.setDuration(duration);
    }
    /**
     * The toast's view must be a LinearLayout, as with a layout given to the custom-view
     * constructor; keeping it in toastView lets Short/Long/Indefinite see how many children it
     * holds.
     */
    public ToastUtil addView(View view, int index) {
        toastView = (LinearLayout) toast.getView();
        toastView.addView(view, index);
        return this;
    }
    public ToastUtil setToastBackground(int textColor, int drawableId) {
        View view = toast.getView();
        if (view != null) {
		// The view must contain a TextView with id R.id.message, which takes both the background
		// drawable and the text colour.
		TextView message=(TextView) view.findViewById(R.id.message);
		message.setBackgroundResource(drawableId);
		message.setTextColor(textColor);
		}
        return this;
    }
    public ToastUtil Short(Context context, CharSequence text) {
        // A new plain toast is built when none exists or when the remembered layout holds more
        // than one child; otherwise the existing toast is reused with new text and duration.
        // Example: after addView brings the layout to 2 children, Short builds a fresh toast and
        // forgets toastView.
        if (toast == null || (toastView != null && toastView.getChildCount() > 1)) {
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toastView = null;
        } else {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        return this;
    }
    public ToastUtil Long(Context context, CharSequence text) {
        if (toast == null || (toastView != null && toastView.getChildCount() > 1)) {
            toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            toastView = null;
        } else {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        return this;
    }
    /**
     * time is handed to Toast as the duration without any check.
     */
    public ToastUtil Indefinite(Context context, CharSequence text, int time) {
        if (toast == null || (toastView != null && toastView.getChildCount() > 1)) {
            toast = Toast.makeText(context, text, time);
            toastView = null;
        } else {
            toast.setText(text);
            toast.setDuration(time);
        }
        return this;
    }
    public ToastUtil show() {
        // Throws if no toast has been built yet, as after the context-only constructor.
        toast.show();
        return this;
    }
    public Toast getToast(){
        return toast;
    }
}
