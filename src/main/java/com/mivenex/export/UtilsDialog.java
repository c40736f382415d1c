/*
 * Builds and shows the app's modal dialogs (one-button alerts, two-button confirms, and two- to
 * four-button choice dialogs) on the activity returned by ConfigActivity.topActivity(), and
 * reports each button press by sending an empty message with what 0 to a Handler the caller
 * supplies. The overloads resolve texts step by step: a config node's "info" value names a
 * language entry, Lang.node turns it into a node, and that node's title, message and buttonN keys
 * feed the full-argument method. Each full method picks a layout from how many labels are
 * non-empty and restyles it from the app config when application.system.dialog is "style". When
 * the transaction's config asks for one, it also adds a preset slider through setOption, which
 * writes its pick into gsSwap. It then posts show to the UI thread. Every dialog built here is
 * non-cancelable and shares one static key listener, which needs two key events inside a time
 * window before it clears login and pops the controller.
 */
package com.mivenex.export;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.core.R;

/**
 * The dialog-building methods call ConfigActivity.topActivity() without a null check, so they need
 * a live top activity. Only showWaiting and hideWaiting return early when it is absent.
 */
public class UtilsDialog {
    private static Dialog dlgAlert;
    private static Dialog dlgConfirm;
    /**
     * Time in milliseconds of the last key event seen by dlbBack. It starts at 0, so the first key
     * event after launch is far outside the exit window and only shows the tooltip.
     */
    private static long currentTime;
    private static TextView _text; 
    private static RelativeLayout _root;
    public static AlertDialog _cldialog;

    /**
     * Does nothing when there is no top activity; otherwise it delegates to that activity's own
     * waiting indicator, as hideWaiting does for hiding it.
     */
    public static void showWaiting() {
        if (ConfigActivity.topActivity() == null) return;
        ConfigActivity.topActivity().showWaiting();
    }

    /**
     * Main-thread handler meant to be passed as a dialog callback. Any message it receives,
     * whatever its what value, pops the current controller with true.
     */
    static Handler hsl = new Handler(Looper.getMainLooper()){
        public void handleMessage(Message msg) {
            ControllerHelper.popControler(true);
        }
    };

    /**
     * Main-thread handler meant to be passed as a dialog callback. Any message it receives stores
     * "1" under the "lience" variable through UtilsVar.
     */
    static Handler hag = new Handler(Looper.getMainLooper()){
        public void handleMessage(Message msg) {
            UtilsVar.setString("lience", "1");
        }
    };

    public static void hideWaiting() {
        if (ConfigActivity.topActivity() == null) return;
        ConfigActivity.topActivity().hideWaiting();
    }

    /**
     * The title comes from the response's return code and the message from its return message. A
     * response missing either one produces no dialog and only fires the callback, through the
     * empty check in showAlert.
     */
    public static void showResponse(TreeNode node, final Handler callback) {
        showAlert(UtilsField.getRetCode(node), UtilsField.getRetMsg(node), Lang.get("lang.common.keys.ok"), callback);
    }

    public static void showLience() {
    }

    /**
     * The node's "info" value is a language key, not display text. It is resolved through
     * Lang.node in the String overload.
     */
    public static void showAlertConfig(TreeNode node, final Handler callback) {
        showAlert(node.get("info"), callback);
    }

    /**
     * Uses the code string itself as the title and Lang.getMsg of the code as the message.
     */
    public static void showAlertCode(String ret, final Handler callback) {
        showAlert(ret, Lang.getMsg(ret), Lang.get("lang.common.keys.ok"),callback);
    }

    /**
     * Resolves the language key to a node. The node overload then reads its "title" and "message",
     * and the button label always comes from lang.common.keys.ok.
     */
    public static void showAlert(String ret, final Handler callback) {
        showAlert(Lang.node(ret), callback);
    }

    public static void showAlert(TreeNode node, final Handler callback) {
        showAlert(node.get("title"), node.get("message"), Lang.get("lang.common.keys.ok"), callback);
    }

    /**
     * There are three outcomes. An empty title or message shows nothing and fires the callback at
     * once. An oprConfirm() of zero or less shows the message as a short centered toast and also
     * fires the callback at once. Otherwise a modal dialog appears and the callback fires only
     * when OK is pressed. Title and message must be non-null because isEmpty is called on both.
     * The callback always receives what 0, so it cannot tell which path ran.
     */
    public static void showAlert(String title, String message, String ok, final Handler callback) {
        // Tips are hidden before the early returns, so they are cleared on the toast and no-UI
        // paths as well as the dialog path.
        UtilsTips.hideTips();
        if (title.isEmpty() || message.isEmpty()) {
            if(callback != null) callback.sendEmptyMessage(0);
            return;
        }
        if (UtilsField.oprConfirm() <= 0) {
            ToastUtil.makeText(ConfigActivity.topActivity(), message, Toast.LENGTH_SHORT, Gravity.CENTER);
            if(callback != null) callback.sendEmptyMessage(0);
            return;
        }
        UtilsTips.hideTips();
        // Inflated without a parent. Only the dialog_view subtree is handed to the dialog below,
        // so the title, message and OK views are visible only if they sit inside it.
        final View dialogView = LayoutInflater.from(ConfigActivity.topActivity()).inflate(R.layout.dialog_alert, null);
        RelativeLayout dialogLayout = (RelativeLayout)dialogView.findViewById(R.id.dialog_view);
        TextView titleView = (TextView)dialogView.findViewById(R.id.title);
        TextView messageView = (TextView)dialogView.findViewById(R.id.msg);
        Button okButton = (Button)dialogView.findViewById(R.id.ok);
        titleView.setText(title);
        messageView.setText(message);
        okButton.setText(ok);
        // Style mode takes the look from the app config: RGB colors for title and message, sizes
        // given in dp and converted to pixels, a layered body background and an image for the OK
        // button. The title strip and divider backgrounds are cleared so only the configured layer
        // shows.
        if (UtilsApp.gsAppCfg().get("application.system.dialog").equals("style")) {
            titleView.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.title.color")));
            titleView.setTextSize(DensityUtil.dip2px(titleView.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.title.size")));
            messageView.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.message.color")));
            messageView.setTextSize(DensityUtil.dip2px(messageView.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.message.size")));

            dialogLayout.setAlpha(1);
            dialogLayout.setBackground(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.dialog.layer")));
            okButton.setBackground(AssetsUtil.getDrawable(dialogLayout.getContext(), UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
            ((RelativeLayout)dialogView.findViewById(R.id.title_layout)).setBackgroundResource(0);
            dialogView.findViewById(R.id.LinearLayoutx_line).setBackgroundResource(0);
        }

        // This is a local Dialog, not the static field of the same name. Each call creates its
        // own, so several alerts can be open at once and each OK listener dismisses only its own
        // dialog.
        final Dialog dlgAlert = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // onClick already runs on the UI thread, where runOnUiThread executes the action
                // immediately. The dialog is therefore dismissed before the callback message is
                // queued.
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        dlgAlert.hide();
                        dlgAlert.dismiss();
                    }
                });
                if(callback != null) callback.sendEmptyMessage(0);
            }
        });
        // Not cancelable, so Back alone does not close the dialog. Key events go to dlbBack
        // instead, which may leave the controller after two timed presses.
        dlgAlert.setCancelable(false);
        dlgAlert.setContentView(dialogLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dlgAlert.setOnKeyListener(dlbBack);
        // Showing is posted to the top activity's UI thread. Any exception thrown by show is
        // swallowed; in that case no dialog appears and the callback is never sent.
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {dlgAlert.show();} catch (Exception e) {}
            }
        });
    }

    /**
     * The node's "info" value is a language key whose node supplies title, message, button1 and
     * button2. The config node itself is not forwarded, so the slider check in the full method
     * uses the language node's txncode.
     */
    public static void showConfirmConfig(TreeNode node, final Handler btn1Handler, final Handler btn2Handler) {
        showConfirm(node.get("info"), btn1Handler, btn2Handler);
    }

    public static void showConfirm(String ret, Handler btn1Handler, Handler btn2Handler) {
        showConfirm(Lang.node(ret), btn1Handler, btn2Handler);
    }

    public static void showConfirm(TreeNode node, Handler btn1Handler, Handler btn2Handler) {
        showConfirm(node, node.get("title"), node.get("message"), node.get("button1"), node.get("button2"), btn1Handler, btn2Handler);
    }

    /**
     * Two-button confirm: button1 on the ok view fires btn1Handler and button2 on the cancel view
     * fires btn2Handler, each with what 0 after the dialog is dismissed. node may be null, which
     * only skips the slider. message must be non-null because indexOf is called on it.
     */
    public static void showConfirm(TreeNode node, String title, String message, String button1, String button2, final Handler btn1Handler, final Handler btn2Handler) {
        final View dialogView = LayoutInflater.from(ConfigActivity.topActivity()).inflate(R.layout.dialog_confirm, null);
        RelativeLayout dialogLayout = (RelativeLayout)dialogView.findViewById(R.id.dialog_view);
        RelativeLayout titleLayout = (RelativeLayout)dialogView.findViewById(R.id.title_layout);
        UtilsTips.hideTips();

        // When the app config entry application.select.<txncode>.option is "1", a slider built
        // from application.select.<txncode> is added to the dialog's info area. Its chosen value
        // is written to gsSwap, not passed through the handlers.
        if (node != null && UtilsApp.gsAppCfg().get("application.select." + node.get("txncode") + ".option").equals("1")) setOption(dialogView, UtilsApp.gsAppCfg().node("application.select." + node.get("txncode")));

        final Dialog dlgAlert = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
        TextView titleView = (TextView)dialogView.findViewById(R.id.title);
        TextView messageView = (TextView)dialogView.findViewById(R.id.msg);
        Button okButon = (Button)dialogView.findViewById(R.id.ok);
        Button cancelButton = (Button)dialogView.findViewById(R.id.cancel);
        titleView.setText(title);
        // Turns the two-character text backslash-n into real line breaks, but only when its first
        // occurrence is after position 0. For example, a, backslash, n, b shows as "a" and "b" on
        // two lines, while a message that starts with the sequence is shown unchanged.
        messageView.setText(message.indexOf("\\n") > 0 ? message.replace("\\n", "\n") : message);
        okButon.setText(button1);

        // Same style-mode overrides as showAlert, plus a configured image for the cancel button.
        if (UtilsApp.gsAppCfg().get("application.system.dialog").equals("style")) {
            titleView.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.title.color")));
            titleView.setTextSize(DensityUtil.dip2px(titleView.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.title.size")));
            messageView.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.message.color")));
            messageView.setTextSize(DensityUtil.dip2px(messageView.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.message.size")));

            titleLayout.setBackgroundResource(0);
            dialogLayout.setAlpha(1);
            dialogLayout.setBackground(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.dialog.layer")));
            okButon.setBackground(AssetsUtil.getDrawable(dialogLayout.getContext(), UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
            cancelButton.setBackground(AssetsUtil.getDrawable(dialogLayout.getContext(), UtilsApp.gsAppCfg().node("widget.root.dialog.button.cancel.image")));
        }

        okButon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgAlert.hide();
                dlgAlert.dismiss();
                if (btn1Handler != null) btn1Handler.sendEmptyMessage(0);
            }
        });
        cancelButton.setText(button2);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgAlert.hide();
                dlgAlert.dismiss();
                if (btn2Handler != null) btn2Handler.sendEmptyMessage(0);
            }
        });
        // Same modal and posting rules as showAlert: if show throws, the exception is swallowed
        // and neither handler is ever sent.
        dlgAlert.setCancelable(false);
        dlgAlert.setContentView(dialogLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dlgAlert.setOnKeyListener(dlbBack);
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {dlgAlert.show();} catch (Exception e) {}
            }
        });
    }

    /**
     * Adds a labeled slider for picking one of count preset values, val1 to valN, each shown with
     * the minute unit. The starting pick is the current device's value for field, or the node's
     * def value when that is missing or empty. It is written to gsSwap under field right away, and
     * every slider move overwrites it. Nothing is added when the layout has no info view or when
     * count is 0.
     */
    public static void setOption(final View dialogView, final TreeNode node) {
        int option = node.getInt("count");
        final String field = node.get("field");
        RelativeLayout dialogInfo = (RelativeLayout)dialogView.findViewById(R.id.info);
        TreeNode gsApp = UtilsApp.gsAppCfg();
        if (dialogInfo != null && option != 0) {
            // The usable width is the screen width minus 36 dp on each side, split evenly among
            // the labels. Example: a 1080 px screen at density 3 gives 1080 - 2*108 = 864 px;
            // count 4 gives itemWidth 216 and labels at left margins 0, 216, 432 and 648.
            float width = MainActivity._width - DensityUtil.dip2px(MainActivity._mainActivity, 36) * 2;

            float itemWidth = (float)width / option;
            int infoWidth = dialogInfo.getLayoutParams().width;
            final SeekBar seekBar = (SeekBar) ((LayoutInflater) ConfigActivity.topActivity().getLayoutInflater())
                    .inflate(R.layout.widget_slider, null);
            // Positions run from 0 to count-1 and map to val1 through valN. The start is the
            // middle position, count/2, unless a preset matches the selection below. Example:
            // count 5 starts at position 2, which is val3.
            seekBar.setMax(option-1);
            seekBar.setProgress(option / 2);
            TreeNode curdev = UtilsField.curdev();
            // When there is no current device the selection starts empty and falls back to def. A
            // non-null curdev must return a non-null string for field, because isEmpty is called
            // on it.
            String selected = curdev != null ? curdev.get(field) : "";
            if (selected.isEmpty()) selected = node.get("def");
            for (int i = 0; i< option;i++) {
                TextView title = new TextView(ConfigActivity.topActivity());
                RelativeLayout.LayoutParams vPrm = new RelativeLayout.LayoutParams(-1, -1);
                vPrm.leftMargin = (int) (i * itemWidth);
                vPrm.topMargin = DensityUtil.dip2px(MainActivity._mainActivity, 5);
                vPrm.width = (int)itemWidth;
                vPrm.height = DensityUtil.dip2px(MainActivity._mainActivity, 25);
                String value = "val" + (i+1);
                title.setText(node.get(value) + Lang.get("lang.common.unit.minute"));
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                dialogInfo.addView(title, vPrm);
                // The listener is not attached yet, so these setProgress calls do not write
                // gsSwap. If several presets equal the selection, the last one wins. If none does,
                // the slider stays in the middle while gsSwap keeps the unmatched selection.
                if (node.get(value).equals(selected)) seekBar.setProgress(i);
            }
            // Seeds gsSwap with the starting choice, so field holds a value even if the user never
            // moves the slider.
            UtilsApp.gsSwap().set(field, selected);

            // The slider sits below the labels, which span 5 dp to 30 dp from the top. It starts
            // 30 dp from the top, is 30 dp tall and is inset 10 dp on each side of the label row's
            // width.
            RelativeLayout.LayoutParams vPrm = new RelativeLayout.LayoutParams(-1, -1);
            vPrm.leftMargin = DensityUtil.dip2px(MainActivity._mainActivity, 10);
            vPrm.topMargin = DensityUtil.dip2px(MainActivity._mainActivity, 30);
            vPrm.width = (int)width - DensityUtil.dip2px(MainActivity._mainActivity, 10) * 2;
            vPrm.height = DensityUtil.dip2px(MainActivity._mainActivity, 30);
            dialogInfo.addView(seekBar, vPrm);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Position p stores the preset named val(p+1): position 0 stores val1, and
                    // position count-1 stores valN.
                    String value = "val" + (progress+1);
                    UtilsApp.gsSwap().set(field, node.get(value));
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    /**
     * The language node named by "info" supplies title, message and up to four labels. The config
     * node itself is not forwarded to the full method.
     */
    public static void showConfirmAlertConfig(TreeNode node, Handler block1Handler, Handler block2Handler, Handler block3Handler, Handler block4Handler) {
        showConfirmAlert(node.get("info"), block1Handler, block2Handler, block3Handler, block4Handler);
    }

    public static void showConfirmAlert(String ret, Handler block1Handler, Handler block2Handler, Handler block3Handler, Handler block4Handler) {
        showConfirmAlert(Lang.node(ret), block1Handler, block2Handler, block3Handler, block4Handler);
    }

    public static void showConfirmAlert(TreeNode node, Handler block1Handler, Handler block2Handler, Handler block3Handler, Handler block4Handler) {
        showConfirmAlert(node,node.get("title"), node.get("message"), node.get("button1"), node.get("button2"), node.get("button3"), node.get("button4"), block1Handler, block2Handler, block3Handler, block4Handler);
    }

    /**
     * A two- to four-button choice dialog whose title is red by default. The last non-empty label
     * among button4, button3 and button2 goes on the cancel view, and the remaining labels go on
     * btn1 to btn3 or on ok. Example with three labels: btn1 shows button1, btn2 shows button2 and
     * cancel shows button3. Each button dismisses the dialog and then sends what 0 to a handler.
     * button3, button4 and message must be non-null because isEmpty or indexOf is called on them.
     */
    public static void showConfirmAlert(TreeNode node, String title, String message, String button1, String button2, String button3, String button4, final Handler block1Handler, final Handler block2Handler, final Handler block3Handler, final Handler block4Handler) {
        LayoutInflater inflater = LayoutInflater.from(ConfigActivity.topActivity());
        UtilsTips.hideTips();
        View dialogView;
        // 四个按钮
        if (!button4.isEmpty()) {
            // The layout follows the highest non-empty label: dialog_confirm3 for four,
            // dialog_confirm2 for three and dialog_confirm for two. The id lookups below are
            // chosen per layout by the same tests.
            dialogView = inflater.inflate(R.layout.dialog_confirm3, null);
        } else if (!button3.isEmpty()) {
            // 三个按钮
            dialogView = inflater.inflate(R.layout.dialog_confirm2, null);
        } else {
            // 两个按钮
            dialogView = inflater.inflate(R.layout.dialog_confirm, null);
        }

        // The slider is added before the views are looked up, using the same txncode check as
        // showConfirm.
        if (node != null && UtilsApp.gsAppCfg().get("application.select." + node.get("txncode") + ".option").equals("1")) setOption(dialogView, UtilsApp.gsAppCfg().node("application.select." + node.get("txncode")));

        RelativeLayout dialogLayout = (RelativeLayout)dialogView.findViewById(R.id.dialog_view);
        RelativeLayout titleLayout = (RelativeLayout)dialogView.findViewById(R.id.title_layout);

        final Dialog dlgAlert = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
        TextView titleView = (TextView)dialogView.findViewById(R.id.title);
        TextView messageView = (TextView)dialogView.findViewById(R.id.msg);
        Button block1ButtonView = null;
        Button block2ButtonView = null;
        Button block3ButtonView = null;
        // The cancel view is used in every layout and always carries the last label, so which
        // handler it fires depends on how many labels there are.
        Button block4ButtonView = (Button)dialogView.findViewById(R.id.cancel);
        // Red is only the default; style mode below replaces the title color.
        titleView.setTextColor(ConfigActivity.topActivity().getResources().getColor(R.color.red));
        titleView.setText(title);
        messageView.setText(message.indexOf("\\n") > 0 ? message.replace("\\n", "\n") : message);
        // Outside style mode, the buttons get state-dependent backgrounds built from this config
        // layer. In style mode, those are replaced by images.
        TreeNode button = UtilsApp.gsAppCfg().node("widget.root.dialog.button.layer");

        // 四个按钮
        if (!button4.isEmpty()) {
            block1ButtonView = (Button)dialogView.findViewById(R.id.btn1);
            block2ButtonView = (Button)dialogView.findViewById(R.id.btn2);
            block3ButtonView = (Button)dialogView.findViewById(R.id.btn3);
            block4ButtonView.setText(button4);
            block1ButtonView.setBackground(DensityUtil.getLayerStatus(button));
            block2ButtonView.setBackground(DensityUtil.getLayerStatus(button));
            block3ButtonView.setBackground(DensityUtil.getLayerStatus(button));
            block4ButtonView.setBackground(DensityUtil.getLayerStatus(button));
            block4ButtonView.setBackground(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.dialog.button.cancel.layer")));
        } else if (!button3.isEmpty()) {
            // 三个按钮
            block1ButtonView = (Button)dialogView.findViewById(R.id.btn1);
            block2ButtonView = (Button)dialogView.findViewById(R.id.btn2);
            // With three labels, btn3 is never looked up: button3 goes on cancel and
            // block3ButtonView stays null. block3Handler is then reached only through the cancel
            // fallback.
            block4ButtonView.setText(button3);
            block1ButtonView.setBackground(DensityUtil.getLayerStatus(button));
            block2ButtonView.setBackground(DensityUtil.getLayerStatus(button));
            block4ButtonView.setBackground(DensityUtil.getLayerStatus(button));
        } else {
            // 两个按钮
            block1ButtonView = (Button)dialogView.findViewById(R.id.ok);
            // With two labels, button1 goes on ok and button2 on cancel. Because button3 is empty,
            // cancel with a null block4Handler reaches block2Handler.
            block4ButtonView.setText(button2);
            block1ButtonView.setBackground(DensityUtil.getLayerStatus(button));
            block4ButtonView.setBackground(DensityUtil.getLayerStatus(button));
        }

        // Style mode replaces the red title and the layered button backgrounds with configured
        // colors and images. btn2 and btn3 are restyled only when the chosen layout uses them.
        if (UtilsApp.gsAppCfg().get("application.system.dialog").equals("style")) {
            titleView.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.title.color")));
            titleView.setTextSize(DensityUtil.dip2px(titleView.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.title.size")));

            messageView.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.message.color")));
            messageView.setTextSize(DensityUtil.dip2px(messageView.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.message.size")));

            dialogLayout.setAlpha(1);
            dialogLayout.setBackground(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.dialog.layer")));
            titleLayout.setBackgroundResource(0);
            ((RelativeLayout)dialogView.findViewById(R.id.title_layout)).setBackgroundResource(0);
            if (block3ButtonView != null) block3ButtonView.setBackground(AssetsUtil.getDrawable(dialogLayout.getContext(), UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
            if (block2ButtonView != null) block2ButtonView.setBackground(AssetsUtil.getDrawable(dialogLayout.getContext(), UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
            block1ButtonView.setBackground(AssetsUtil.getDrawable(dialogLayout.getContext(), UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
            block4ButtonView.setBackground(AssetsUtil.getDrawable(dialogLayout.getContext(), UtilsApp.gsAppCfg().node("widget.root.dialog.button.cancel.image")));
        }

        if (block1ButtonView != null) {
            block1ButtonView.setText(button1);
            block1ButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlgAlert.hide();
                    dlgAlert.dismiss();
                    if (block1Handler != null) block1Handler.sendEmptyMessage(0);
                }
            });
        }

        if (block2ButtonView != null) {
            block2ButtonView.setText(button2);
            block2ButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlgAlert.hide();
                    dlgAlert.dismiss();
                    if (block2Handler != null) block2Handler.sendEmptyMessage(0);
                }
            });
        }

        if (block3ButtonView != null) {
            block3ButtonView.setText(button3);
            block3ButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlgAlert.hide();
                    dlgAlert.dismiss();
                    if (block3Handler != null) block3Handler.sendEmptyMessage(0);
                }
            });
        }

        // Example with two labels and only block2Handler set: pressing cancel closes the dialog
        // and sends what 0 to block2Handler.
        block4ButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike showConfirm2, this fallback checks only the third label. If block4Handler
                // is null, block3Handler fires only when there is a third label.
                dlgAlert.dismiss();
                if (block4Handler != null) block4Handler.sendEmptyMessage(0);
                else if (!button3.isEmpty() && block3Handler != null) block3Handler.sendEmptyMessage(0);
                else if (block2Handler != null) block2Handler.sendEmptyMessage(0);
            }
        });
        // Same modal and posting rules as showAlert.
        dlgAlert.setCancelable(false);
        dlgAlert.setContentView(dialogLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dlgAlert.setOnKeyListener(dlbBack);
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {dlgAlert.show();} catch (Exception e) {}
            }
        });
    }

    /**
     * node is kept for the slider check while its "info" value is resolved into the texts, unlike
     * showConfirmConfig, which drops the config node.
     */
    public static void showConfirm2Config(TreeNode node, Handler block1Handler, Handler block2Handler, Handler block3Handler, Handler block4Handler) {
        showConfirm2(node, node.get("info"), block1Handler, block2Handler, block3Handler, block4Handler);
    }

    public static void showConfirm2(TreeNode node, String ret, Handler block1Handler, Handler block2Handler, Handler block3Handler, Handler block4Handler) {
        showConfirm2(node, Lang.node(ret), block1Handler, block2Handler, block3Handler, block4Handler);
    }

    /**
     * node drives only the slider; msgInfo supplies the title, message and labels.
     */
    public static void showConfirm2(TreeNode node, TreeNode msgInfo, Handler block1Handler, Handler block2Handler, Handler block3Handler, Handler block4Handler) {
        showConfirm2(node,msgInfo.get("title"), msgInfo.get("message"), msgInfo.get("button1"), msgInfo.get("button2"), msgInfo.get("button3"), msgInfo.get("button4"), block1Handler, block2Handler, block3Handler, block4Handler);
    }

    /**
     * Uses the same layout choice and label placement as showConfirmAlert, but the title keeps the
     * layout's own color and outside style mode no button backgrounds are set. button2, button3,
     * button4 and message must be non-null.
     */
    public static void showConfirm2(TreeNode node, String title, String message, String button1, String button2, String button3, String button4, final Handler block1Handler, final Handler block2Handler, final Handler block3Handler, final Handler block4Handler) {
        LayoutInflater inflater = LayoutInflater.from(ConfigActivity.topActivity());
        View dialogView;
        UtilsTips.hideTips();
        // 四个按钮
        if (!button4.isEmpty()) {
            dialogView = inflater.inflate(R.layout.dialog_confirm3, null);
        } else if (!button3.isEmpty()) {
            dialogView = inflater.inflate(R.layout.dialog_confirm2, null);
        } else {
            // 两个按钮
            dialogView = inflater.inflate(R.layout.dialog_confirm, null);
        }

        if (node != null && UtilsApp.gsAppCfg().get("application.select." + node.get("txncode") + ".option").equals("1")) setOption(dialogView, UtilsApp.gsAppCfg().node("application.select." + node.get("txncode")));

        RelativeLayout dialogLayout = (RelativeLayout)dialogView.findViewById(R.id.dialog_view);
        final Dialog dlgAlert = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
        TextView titleView = (TextView)dialogView.findViewById(R.id.title);
        TextView messageView = (TextView)dialogView.findViewById(R.id.msg);
        Button block1ButtonView = null;
        Button block2ButtonView = null;
        Button block3ButtonView = null;
        Button block4ButtonView = (Button)dialogView.findViewById(R.id.cancel);
        titleView.setText(title);
        messageView.setText(message.indexOf("\\n") > 0 ? message.replace("\\n", "\n") : message);
        // 四个按钮
        if (!button4.isEmpty()) {
            block1ButtonView = (Button)dialogView.findViewById(R.id.btn1);
            block2ButtonView = (Button)dialogView.findViewById(R.id.btn2);
            block3ButtonView = (Button)dialogView.findViewById(R.id.btn3);
            block4ButtonView.setText(button4);
        } else if (!button3.isEmpty()) {
            // 三个按钮
            block1ButtonView = (Button)dialogView.findViewById(R.id.btn1);
            block2ButtonView = (Button)dialogView.findViewById(R.id.btn2);
            // With three labels, button3 goes on cancel and btn3 is not used.
            block4ButtonView.setText(button3);
        } else {
            // 两个按钮
            block1ButtonView = (Button)dialogView.findViewById(R.id.ok);
            block4ButtonView.setText(button2);
        }

        // Same style-mode overrides as showConfirmAlert; btn2 and btn3 are restyled only when
        // present.
        if (UtilsApp.gsAppCfg().get("application.system.dialog").equals("style")) {
            titleView.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.title.color")));
            titleView.setTextSize(DensityUtil.dip2px(titleView.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.title.size")));

            messageView.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.message.color")));
            messageView.setTextSize(DensityUtil.dip2px(messageView.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.message.size")));

            dialogLayout.setAlpha(1);
            dialogLayout.setBackground(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.dialog.layer")));
            ((RelativeLayout)dialogView.findViewById(R.id.title_layout)).setBackgroundResource(0);
            if (block3ButtonView != null) block3ButtonView.setBackground(AssetsUtil.getDrawable(dialogLayout.getContext(), UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
            if (block2ButtonView != null) block2ButtonView.setBackground(AssetsUtil.getDrawable(dialogLayout.getContext(), UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
            block1ButtonView.setBackground(AssetsUtil.getDrawable(dialogLayout.getContext(), UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
            block4ButtonView.setBackground(AssetsUtil.getDrawable(dialogLayout.getContext(), UtilsApp.gsAppCfg().node("widget.root.dialog.button.cancel.image")));
        }

        if (block1ButtonView != null) {
            block1ButtonView.setText(button1);
            block1ButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlgAlert.hide();
                    dlgAlert.dismiss();
                    if (block1Handler != null) block1Handler.sendEmptyMessage(0);
                }
            });
        }

        if (block2ButtonView != null) {
            block2ButtonView.setText(button2);
            block2ButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlgAlert.hide();
                    dlgAlert.dismiss();
                    if (block2Handler != null) block2Handler.sendEmptyMessage(0);
                }
            });
        }

        if (block3ButtonView != null) {
            block3ButtonView.setText(button3);
            block3ButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlgAlert.hide();
                    dlgAlert.dismiss();
                    if (block3Handler != null) block3Handler.sendEmptyMessage(0);
                }
            });
        }

        // Cancel checks the labels from four down to two and fires the handler of the first one
        // that is non-empty and has a handler. Example: with four labels and a null block4Handler,
        // block3Handler runs. If none qualifies, cancel only closes the dialog.
        block4ButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgAlert.hide();
                dlgAlert.dismiss();
                if (!button4.isEmpty() && block4Handler != null) block4Handler.sendEmptyMessage(0);
                else if (!button3.isEmpty() && block3Handler != null) block3Handler.sendEmptyMessage(0);
                else if (!button2.isEmpty() && block2Handler != null) block2Handler.sendEmptyMessage(0);
            }
        });
        dlgAlert.setCancelable(false);
        dlgAlert.setContentView(dialogLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dlgAlert.setOnKeyListener(dlbBack);
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {dlgAlert.show();} catch (Exception e) {}
            }
        });
    }

    /**
     * A three-button dialog built from the language node named by "info". This path never adds a
     * slider, because no node reaches the full method.
     */
    public static void showConfirm2AlertConfig(TreeNode node, Handler block1Handler, Handler block2Handler, Handler block3Handler) {
        showConfirm2Alert(node.get("info"), block1Handler, block2Handler, block3Handler);
    }

    public static void showConfirm2Alert(String ret, Handler block1Handler, Handler block2Handler, Handler block3Handler) {
        showConfirm2Alert(Lang.node(ret), block1Handler, block2Handler, block3Handler);
    }

    public static void showConfirm2Alert(TreeNode node, Handler block1Handler, Handler block2Handler, Handler block3Handler) {
        showConfirm2Alert(node.get("title"), node.get("message"), node.get("button1"), node.get("button2"), node.get("button3"), block1Handler, block2Handler, block3Handler);
    }

    /**
     * Always uses dialog_confirm2. button1 goes on btn1, button2 on btn2 and button3 on the cancel
     * view, and each button fires only its own handler after dismissal, with no fallback between
     * them. The title is red unless style mode sets its color. message must be non-null.
     */
    public static void showConfirm2Alert(String title, String message, String button1, String button2, String button3, final Handler block1Handler, final Handler block2Handler, final Handler block3Handler) {
        LayoutInflater inflater = LayoutInflater.from(ConfigActivity.topActivity());
        View dialogView = inflater.inflate(R.layout.dialog_confirm2, null);
        RelativeLayout dialogLayout = (RelativeLayout)dialogView.findViewById(R.id.dialog_view);
        final Dialog dlgAlert = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
        UtilsTips.hideTips();
        TextView titleView = (TextView)dialogView.findViewById(R.id.title);
        TextView messageView = (TextView)dialogView.findViewById(R.id.msg);
        Button block1ButtonView = (Button)dialogView.findViewById(R.id.btn1);
        Button block2ButtonView = (Button)dialogView.findViewById(R.id.btn2);
        Button block3ButtonView = (Button)dialogView.findViewById(R.id.cancel);
        titleView.setText(title);
        messageView.setText(message.indexOf("\\n") > 0 ? message.replace("\\n", "\n") : message);
        block1ButtonView.setText(button1);
        titleView.setTextColor(ConfigActivity.topActivity().getResources().getColor(R.color.red));

        if (UtilsApp.gsAppCfg().get("application.system.dialog").equals("style")) {

            titleView.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.title.color")));
            titleView.setTextSize(DensityUtil.dip2px(titleView.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.title.size")));

            messageView.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.message.color")));
            messageView.setTextSize(DensityUtil.dip2px(messageView.getContext(), UtilsApp.gsAppCfg().getInt("widget.root.dialog.message.size")));

            dialogLayout.setAlpha(1);
            dialogLayout.setBackground(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.dialog.layer")));
            ((RelativeLayout)dialogView.findViewById(R.id.title_layout)).setBackgroundResource(0);
            if (block2ButtonView != null) {
                block2ButtonView.setBackground(AssetsUtil.getDrawable(dialogLayout.getContext(), UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
            }
            block1ButtonView.setBackground(AssetsUtil.getDrawable(dialogLayout.getContext(), UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
            block3ButtonView.setBackground(AssetsUtil.getDrawable(dialogLayout.getContext(), UtilsApp.gsAppCfg().node("widget.root.dialog.button.cancel.image")));
        }

        block1ButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgAlert.hide();
                dlgAlert.dismiss();
                if (block1Handler != null) block1Handler.sendEmptyMessage(0);
            }
        });

        block2ButtonView.setText(button2);
        block2ButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgAlert.hide();
                dlgAlert.dismiss();
                if (block2Handler != null) block2Handler.sendEmptyMessage(0);
            }
        });

        block3ButtonView.setText(button3);
        block3ButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgAlert.hide();
                dlgAlert.dismiss();
                if (block3Handler != null) block3Handler.sendEmptyMessage(0);
            }
        });
        dlgAlert.setCancelable(false);
        dlgAlert.setContentView(dialogLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dlgAlert.setOnKeyListener(dlbBack);
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {dlgAlert.show();} catch (Exception e) {}
            }
        });
    }

    /**
     * Shared key listener for every dialog here. It reacts to each key event it receives, whatever
     * the key code or action, so a key down and its key up count as separate events. An event more
     * than 150 ms and less than 2000 ms after the previous one clears login, pops the controller
     * and returns false, leaving the event unconsumed. Any other event shows the exit tooltip and
     * is consumed. Example: events at t and t+800 ms exit on the second; events at t and t+100 ms
     * show the tooltip twice.
     */
    static DialogInterface.OnKeyListener dlbBack = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            long time = System.currentTimeMillis();
            Log.i("lzhOnKeyListener", time + "");
            if (time - currentTime < 2000L && time - currentTime > 150) {
                UtilsField.setLogin(0);
                ControllerHelper.popControler(true);
                currentTime = time;
                return false;
            }  else {
                ToastUtil.makeText(ConfigActivity.topActivity(), Lang.get("lang.tooltip.exit"), Toast.LENGTH_SHORT, -1);
            }
            // The timestamp is updated on every event. Every non-exit event restarts the 2 s
            // window, so a slow series of presses keeps showing the tooltip.
            currentTime = time;
            return true;
        }
    };
}
