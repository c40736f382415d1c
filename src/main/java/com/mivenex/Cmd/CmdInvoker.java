/*
 * Runs a configured action as a chain of steps, one command at a time, and reports the outcome to
 * a caller delegate. An execute overload loads the action's steps node, takes a slot from
 * CmdHelper and starts the first eligible step. The private execute builds that step's request in
 * _txn and hands it to an IAction, which answers through finishExecute. finishExecute either
 * aborts the run on failure, or updates views and resumes the shared iterator _it for the next
 * step. When the run ends, fails or is ended by the command, the slot is released and the waiting
 * dialog is hidden.
 */
package com.mivenex.Cmd;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CmdInvoker implements IAction.Delegate {
    IAction _curaction;
    /**
     * Delegate that receives the run's outcome. It may be null, and then results only affect
     * views, dialogs and the slot.
     */
    IAction.Delegate _call;
    public TreeNode _cfg;
    public TreeNode _actions;

    /**
     * Shared step iterator: the private execute advances it and finishExecute resumes it, so one
     * run's steps are consumed across several callbacks. Starting a new run replaces it.
     */
    public Iterator<String> _it;
    TreeNode _curcfg;
    public TreeNode _step;
    public Set<String> _list = new TreeSet<String>();
    /**
     * Request fields built up across the steps of one run. It is cleared at each run start and by
     * any step whose reset value is above zero.
     */
    public TreeNode _txn = new TreeNode();
    /**
     * Response body carried between steps. finishExecute fills it when a response has req_rsp set
     * to 1. While it is non-null it is sent to the next command instead of _txn and is used for
     * view updates.
     */
    public TreeNode _rsp = null;

    /**
     * Only the overload taking a TreeNode assigns this. A non-empty value is published through
     * CmdHelper.setLoadStep during the run and reset to empty when the run ends or fails.
     */
    String _loadStep = "";

    String _trans = "";
    int _index = 0;
    int _viewid;
    /**
     * Slot from CmdHelper.getSlot. It is passed to each step's command and released with
     * CmdHelper.delSlot when the run finishes, fails or ends.
     */
    int _slot;
    boolean _loading = false;

    String _sound;

    // Finishes the current step as a failure when a message arrives
    @SuppressLint("HandlerLeak")
    Handler _hcall = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            finishExecute(-1, null);
        }
    };

    void setTarget(IAction.Delegate call) {
        _call = call;
    }

    /**
     * Starts the action stored under the given name in the app config. An action with no steps
     * returns at once: no slot is taken, no dialog is shown and the caller is not notified. The
     * return value is always 0, and progress is reported through the delegate.
     */
    int execute(String actions, int viewid, String trans) {
        _viewid = viewid;
        _trans = trans;
        _list.clear();
        _txn.clear();
        _index = 0;

        boolean heavy = false;

        _actions = UtilsApp.gsAppCfg().node(actions);
        _cfg = _actions;
        _step = _cfg.node("steps");

        // Step keys of the action; the iterator walks them in this set's order.
        _list = _step.enumerator(-14);
        _loading = UtilsField.getShowLoading(_actions);

        _it = _list.iterator();

        if (_list.isEmpty()) {
            return 0;
        }

        if (_loading) {
            UtilsDialog.showWaiting();
            heavy = true;
        }

        // heavy is true only when the waiting dialog was shown for this run.
        _slot = CmdHelper.getSlot(this, heavy);
        Log.i("lzhCmdIvoker get", "" + _slot);
        execute(true);

        return 0;
    }

    /**
     * Starts an action from a view's config. If cfg names an action in its action entry, that app
     * config node is used; otherwise the action is read from cfg's own action subnode. Returns 0
     * in every case.
     */
    int execute(int viewid, TreeNode cfg, String trans) {
        boolean heavy = false;
        String actions = cfg.get("action");
        _viewid = viewid;
        _trans = trans;
        _cfg = cfg;
        _list.clear();
        _txn.clear();
        _index = 0;

        if(!actions.isEmpty()) {
            _actions = UtilsApp.gsAppCfg().node(actions);
            _step = _actions.node("steps");
        } else {
            _actions = cfg.node("action");
            _step = _actions.node("steps");
        }

        _list = _step.enumerator(-14);
        _loading = UtilsField.getShowLoading(_actions);
        _loadStep = _actions.get("loadstep");

        if (_list.isEmpty()) {
            return 0;
        }

        if (_loading) {
            UtilsDialog.showWaiting();
            heavy = true;
        }

        _it = _list.iterator();

        // The load step is published, and the top activity's load view initialised, before the
        // first command is sent.
        if(!_loadStep.isEmpty()) {
            CmdHelper.setLoadStep(_loadStep);
            if(ConfigActivity.topActivity() != null) {
                ConfigActivity.topActivity().initLoadView();
            }
        }

        _slot = CmdHelper.getSlot(this, heavy);
        Log.i("lzhCmdIvoker get", "" + _slot);
        execute(true);

        return 0;
    }

    /**
     * Walks forward to the next step that passes the language and check filters, builds _txn for
     * it and starts its command. The first such step ends the loop with break, so only one command
     * is in flight at a time. If every remaining step is filtered out, nothing is sent and the run
     * ends.
     */
    private int execute(boolean first) {
        IAction cmd = null;
        String runlang = "";

        _curaction = null;
        while(_it.hasNext()) {
            String step = _it.next();
            _curcfg = _step.node(step);
            cmd = CmdHelper.getAction(UtilsField.getType(_curcfg));

            runlang = _curcfg.get("runlang");
            String check = _curcfg.get("check");

            if(!runlang.isEmpty()&& !runlang.equals(Distribute.getLanguage())) {
                continue;
            }

            String skiplang = _curcfg.get("skiplang");
            if(!skiplang.isEmpty()&& skiplang.equals(Distribute.getLanguage())) {
                continue;
            }

            if(!check.isEmpty()) {
                if(!ViewHelper.checkCond(check)) {
                    continue;
                }
            }

            if (cmd != null) {
                // A reset step discards fields gathered by earlier steps before adding its own.
                if(UtilsField.getReset(_curcfg) > 0) {
                    _txn.clear();
                }

                // With loaddata set and a view id given, every view with that id writes its fields
                // into _txn. _rsp is cleared so that this step sends _txn rather than an earlier
                // response.
                if(_viewid >= 0 && UtilsField.getLoadData(_curcfg)) {
                    List<IViewCreator> vl = ViewHelper.getViewList(_viewid);
                    _rsp = null;
                    if(vl != null)
                    for(IViewCreator it: vl) {
                        it.setField(_txn);
                    }
                }

                if(_curcfg.has("fields")) {
                    TreeNode fields = _curcfg.node("fields");
                    _txn.copy(fields);
                }

                // Each runvar entry maps a request field to a runtime key. It is copied only when
                // the runtime value is non-empty, so an empty value keeps any earlier field.
                // Example: runvar {phone: user.phone} with runtime user.phone = 123 sets
                // _txn.phone to 123.
                if(_curcfg.has("runvar")) {
                    TreeNode runvar = _curcfg.node("runvar");
                    Set<String> _keys = runvar.enumerator(-1);
                    for(String scr: _keys) {
                        String dest = runvar.get(scr);
                        if(!UtilsApp.gsRuntime().get(dest).isEmpty())
                            _txn.set(scr, UtilsApp.gsRuntime().get(runvar.get(scr)));
                    }
                }

                // txnvar prefers the swap store. If that value is empty it copies a field already
                // in _txn, which renames a value gathered by an earlier step.
                if(_curcfg.has("txnvar")) {
                    TreeNode trnvar = _curcfg.node("txnvar");
                    Set<String> _keys = trnvar.enumerator(-1);
                    for(String scr: _keys) {
                        String dest = trnvar.get(scr);
                        if(!UtilsApp.gsSwap().get(dest).isEmpty())
                            _txn.set(scr, UtilsApp.gsSwap().get(trnvar.get(scr)));
                        else if(!_txn.get(dest).isEmpty())
                            _txn.set(scr, _txn.get(trnvar.get(scr)));
                    }
                }

                // cpyvar copies a whole swap subtree into a _txn subnode rather than a single
                // value. Entries with an empty key or source are skipped.
                if(_curcfg.has("cpyvar")) {
                    TreeNode cpyvar = _curcfg.node("cpyvar");
                    Set<String> _keys = cpyvar.enumerator(-1);
                    for(String scr: _keys) {
                        String dest = cpyvar.get(scr);
                        if(!scr.isEmpty() && !dest.isEmpty())
                            _txn.node(scr).copy(UtilsApp.gsSwap().node(dest));
                    }
                }

                // devvar reads from the current device and is skipped entirely when there is none.
                if(_curcfg.has("devvar")) {
                    TreeNode devvar = _curcfg.node("devvar");
                    Set<String> _keys = devvar.enumerator(-1);
                    TreeNode dev = UtilsField.curdev();

                    if(dev != null) {
                        // This local iterator shadows the step iterator field, so the step walk is
                        // not disturbed.
                        Iterator<String> _it = _keys.iterator();
                        while((_it.hasNext())) {
                            String scr = _it.next();
                            String dest = devvar.get(scr);
                            if(!dev.get(dest).isEmpty())
                                _txn.set(scr, dev.get(dest));

                        }
                    }
                }

                if(_curcfg.has("trans")) {
                    TreeNode transvar = _curcfg.node("trans");
                    Set<String> _keys = transvar.enumerator(-1);
                    Iterator<String> _it = _keys.iterator();
                    TreeNode trans;

                    // Without a session transaction, trans values come from the runtime store, and
                    // tid falls back to UtilsField.tid().
                    if((_trans == null || _trans.isEmpty())) {
                        while((_it.hasNext())) {
                            String scr = _it.next();
                            String dest = transvar.get(scr);
                            if(!UtilsField.runtime().get(dest).isEmpty())
                                _txn.set(scr, UtilsField.runtime().get(dest));
                            else if(scr.equals("tid"))
                                _txn.set(scr, UtilsField.tid());
                        }
                    } else {
                        // With a session transaction, values come from its node in the trans
                        // store, and tid falls back first to its term_id, then to
                        // UtilsField.tid(). Example: trans {tid: terminal} with an empty terminal
                        // value and term_id 88 sends tid 88.
                        trans = UtilsApp.gsTrans().node(_trans);
                        while ((_it.hasNext())) {
                            String scr = _it.next();
                            String dest = transvar.get(scr);
                            if (!trans.get(dest).isEmpty())
                                _txn.set(scr, trans.get(dest));
                            else if (scr.equals("tid")) {
                                if(!trans.get("term_id").isEmpty())
                                    _txn.set(scr, trans.get("term_id"));
                                else
                                    _txn.set(scr, UtilsField.tid());
                            }
                        }
                    }
                }

                if(_curcfg.get("flowchar").equals("init")) {
                    ControllerHelper.initLoading();
                }

                _curaction = cmd;

                // The session transaction name is written into the step config so that the command
                // can read it.
                _curcfg.set("session_trans", _trans);
                // A response kept from an earlier step replaces the built request for this
                // command.
                if(_rsp != null)
                    cmd.execute(_curcfg, _rsp, _slot, _viewid);
                else
                    cmd.execute(_curcfg, _txn, _slot,_viewid);
                break;
            } else {
                // Unknown step type: the run is aborted, the slot is released and the remaining
                // steps are not run. The caller is told through exceptinExecute, which also hides
                // a waiting dialog shown at start.
                _index = (int)_list.size();
                CmdHelper.delSlot(_slot);
                Log.i("lzhCmdIvoker del", "" + _slot);
                exceptinExecute(_slot, null);

                return -1;
            }
        }

        // Every remaining step was filtered out. After a finished step, finishExecute ends the run.
        if(_curaction == null) {
            // When finishExecute calls this with first false, it returns 1 and lets finishExecute
            // end the run with the last response. On the first call, endRun reports _txn to the
            // caller.
            if(!first) {
                return 1;
            }
            endRun(_slot, _txn);
        }

        return 0;
    }

    @Override
    public void beginExecute(int slot, TreeNode rsp) {
    }

    @Override
    public void exceptinExecute(int slot, TreeNode rsp) {
        // Hides the waiting dialog and forwards the failure. The slot is not released here, so the
        // path in this class that calls it releases the slot first.
        if(_loading) {
            UtilsDialog.hideWaiting();
        }

        if(_call != null) {
            _call.exceptinExecute(slot, rsp);
        }
    }

    boolean _showReset = false;
    boolean _showAlert = false;

    @SuppressLint("HandlerLeak")
    Handler hAlert = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(_showReset) {
                ControllerHelper.startControler(UtilsApp.gsAppCfg().node("actions.manager.paswd.showReset"), true);
            }
        }
    };

    @Override
    public void finishExecute(int slot, TreeNode rsp) {
        // A response that UtilsField.getSucceed rejects ends the whole run: the slot is released,
        // remaining steps are skipped and the caller gets exceptinExecute. _hcall reaches here
        // with slot -1 and a null response.
        if(!UtilsField.getSucceed(rsp, slot)) {
            CmdHelper.delSlot(_slot);
            if(_loading) {
                UtilsDialog.hideWaiting();
            }

            if(rsp != null) {
                String code = UtilsField.getRetCode(rsp);
                if(code.equals("EC0130")) {
                    _showReset = true;
                    _showAlert = true;
                    UtilsDialog.showResponse(rsp, hAlert);
                } else {
                    if(!_actions.get("mode").equals("slient")) {
                        // Marking the response with invoke_show_alert makes the toast appear once
                        // per response object, even if the same object reaches another invoker.
                        // Mode slient suppresses the toast.
                        if(!rsp.get("invoke_show_alert").equals("1")) {
                            _showAlert = true;
                            rsp.set("invoke_show_alert", "1");
                            if(!UtilsField.getRetMsg(rsp).isEmpty())
                                ToastUtil.makeText(UtilsField.getRetMsg(rsp), Gravity.CENTER);
                        }
                    }
                }
            }

            if(_call != null) {
                _call.exceptinExecute(slot, rsp);
            }

            Log.i("lzhCmdIvoker del", "" + _slot);
            // A run-level sound, if configured, plays on failure.
            if(!_actions.get("sound").isEmpty()) {
                MediaUtil.audio(_actions.get("sound"));
            }

            if(!_loadStep.isEmpty()) {
                CmdHelper.setLoadStep("");
            }

            return;
        }

        // The step's action receives the run config (_cfg), not the step config.
        if(_curaction != null) {
            _curaction.finish(_cfg, rsp);
        }

        // With req_rsp set to 1, the response body is merged into _rsp for the next step and for
        // the view update below.
        if(rsp != null && rsp.get("req_rsp").equals("1")) {
            if(_rsp == null) {
                _rsp = new TreeNode();
            }
            _rsp.copy(rsp.node("body"));
        }


        // A command that finishes without a response is treated as having returned the request it
        // was sent.
        if(rsp == null) {
            rsp = _txn;
        }


        if(_curcfg != null) {
            // updatedata refreshes the views from _rsp when present, otherwise from the response.
            // updatedev refreshes them from the current device instead, and it is checked only
            // when updatedata is off.
            if(_viewid >= 0 && UtilsField.getUpdateData(_curcfg)) {
                if(_rsp != null) {
                    List<IViewCreator> vl = ViewHelper.getViewList(_viewid);

                    if(vl != null)
                    for(IViewCreator v: vl) {
                        v.updateField(_rsp);
                    }
                } else {
                    List<IViewCreator> vl = ViewHelper.getViewList(_viewid);

                    if(vl != null)
                    for(IViewCreator v: vl) {
                        v.updateField(rsp);
                    }
                }
            } else  if(_viewid >= 0 && UtilsField.getUpdateDev(_curcfg)) {
                List<IViewCreator> vl = ViewHelper.getViewList(_viewid);
                TreeNode dev = UtilsField.curdev();

                if(vl != null && dev != null)
                for(IViewCreator v: vl) {
                    v.updateField(dev);
                }
            }
        }

        // More steps may remain. execute(false) can still find that all of them are filtered out,
        // and in that case the run ends here as after the last step.
        if(!_it.hasNext() || execute(false) == 1) {
            endRun(slot, rsp);
        }
    }

    /** Ends the run: releases the slot, hides the waiting dialog, tells the caller and clears the load step. */
    private void endRun(int slot, TreeNode rsp) {
        CmdHelper.delSlot(_slot);
        if(_loading) {
            UtilsDialog.hideWaiting();
        }

        if(_call != null) {
            _call.finishExecute(slot, rsp);
        }

        Log.i("lzhCmdIvoker del", "" + _slot);
        if(!_loadStep.isEmpty()) {
            CmdHelper.setLoadStep("");
        }
    }

    @Override
    public void endExecute(int slot, TreeNode rsp) {
        // Releases the slot, hides the waiting dialog and forwards the end to the caller. Unlike
        // endRun, it leaves the load step as it is.
        CmdHelper.delSlot(_slot);
        if(_loading) {
            UtilsDialog.hideWaiting();
        }

        if(_call != null) {
            _call.endExecute(slot, rsp);
        }
    }
}
