/*
 * Builds a list row whose value is chosen from a wheel picker dialog of up to three columns, with
 * an optional on/off switch in place of the arrow. create fills the first column either from the
 * device list or from the node's option entries, and keeps two maps between display text and
 * stored value. It then sets the starting value from a binding, a formatter or the current device.
 * A picker selection updates _val, the row text and, depending on the node, a binding, other views
 * or an action; setField and saveField write _val out. In task_time mode the columns are hour,
 * minute and a third index shown as (index+1)*10 minutes, packed into one integer together with
 * the switch state.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CreatorListPicker extends IViewCreator
{
    TextView _label;
    TextView _picker;
    RelativeLayout _layout;
    SwitchButton _switch;

    OptionsPickerView _poView;
    /**
     * Second-column lists, one per first-column entry; every entry refers to the same shared list.
     */
    ArrayList<ArrayList<String> > _opts2;
    /**
     * Third-column lists indexed by first and then second column, all referring to one shared
     * list.
     */
    ArrayList<ArrayList<ArrayList<String> > > _opts3;

    String _lastval = null;
    /**
     * Keyed by display text from _opts; a name seen twice maps to the value added last, though
     * _opts lists it twice.
     */
    Map<String, String> _mkey = new TreeMap<>();  // [key] = val
    Map<String, String> _mval = new TreeMap<>();  // [val] = key
    /**
     * Display texts of the first column in picker order; the picker's first index selects from
     * this list.
     */
    List<String> _opts = new ArrayList<> ();
    /**
     * Entry counts of the three columns; updateTaskTime clamps decoded indexes to them.
     */
    int _size1 = 0;
    int _size2 = 0;
    int _size3 = 0;
    /**
     * Current and default display text and stored value; updateField falls back to the default
     * pair for values it does not know.
     */
    String _key = "";
    String _val = "";
    String _dkey = "";
    String _dval = "";
    String _path = "";
    /**
     * Packed task time without the switch bit: third index << 13, plus hour*60, plus minute.
     */
    int _task_time;

    TreeNode ptree;
    /**
     * First-column index of the last selection that ran an action.
     */
    int _selidx = 0;
    public CreatorListPicker()
    {   super();
    }

    @Override
    public void changeLang(TreeNode tree)
    {   _label.setText(Lang.get(_node, "label"));
    }
    @Override
    public int create(int idx, final MyRelativeLayout rl, TreeNode param, Rect rect, float font_scale)
    {   TreeNode ntree = new TreeNode();
        _vidx = idx;
        _trans = rl.trans();
        _prect = new Rect(rect);
        _node = param;
        _parent = rl;
        initSizeFlat();

        _label   = new TextView(rl.getContext());
        _layout  = new RelativeLayout(rl.getContext());
        _picker  = new TextView(rl.getContext());

        styleLabel(_label);
        styleFieldLabel(_picker);
        styleListBackground(_layout, rect);
        styleSeparator(_layout, rect);
        addListIcon(_layout, rect);
        setListLabelLayoutParams (_layout, _label,  rect, font_scale);
        setListTextLayoutParams (_layout, _picker,  rect, font_scale);

        // The switch sits 70dp from the row's right edge, spans the middle 70% of the row height
        // and is 1.8 times as wide as it is tall.
        if (_node.get("switch").equals("1")) {
            _switch = new SwitchButton(rl.getContext());
            RelativeLayout.LayoutParams sp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            sp.leftMargin = rect.width() - DensityUtil.dip2px(rl.getContext(), 70);
            sp.topMargin = (int)(rect.height()*0.15);
            sp.height = (int)(rect.height()*0.7);
            sp.width = (int)(sp.height*1.8f);
            _switch.setThumbMargin(-1, -1, -1, -1);
            _switch.setAnimationDuration(300);
            _switch.setThumbDrawableRes(R.drawable.ios_thumb_selector);
            _switch.setBackDrawableRes(R.drawable.ios_back_drawable);
            _layout.addView(_switch, sp);
        } else {
            addListArrow(_layout, rect);
        }

        _label.setText(Lang.get(param, "label"));
        String label1 = Lang.get(_node, "label1");
        String label2 = Lang.get(_node, "label2");
        String label3 = Lang.get(_node, "label3");
        _poView = new OptionsPickerView.Builder(rl.getContext(), new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // Packs the selection as switch bit 32768 + (third index << 13) + hour*60 +
                // minute, e.g. 7, 30, 1 with the switch on gives 32768+8192+420+30 = 41410.
                if (_node.get("mode").equals("task_time")) {
                    int s = 0, h = 0, m = 0, tt = 0;
                    s = (_switch != null && _switch.isChecked()) ? 32768 : 0;
                    h = (options3 << 13);
                    m = (options1 *  60);
                    tt = s + h + m + option2;
                    _task_time = h + m + option2;
                    updateTaskTime(tt);
                    // Shows hour:minute-duration plus the minute unit, e.g. 07:30-20 for options
                    // 7, 30, 1.
                    String value = String.format("%02d:%02d-%02d%s", options1, option2, (options3+1)*10, Lang.get("lang.common.unit.minute2"));
                    _picker.setText(value);
                } else {
                    // With an action, only _val and _selidx change here; the row text is not set
                    // in this branch.
                    _val = _mkey.get(_opts.get(options1));
                    if (_node.has("action")) {
                        _selidx = options1;
                        // All delegate callbacks are empty, so this class ignores the action's
                        // progress and result.
                        CmdHelper.viewAction(_vidx, _node, new IAction.Delegate() {
                            @Override
                            public void beginExecute(int idx, TreeNode tree)
                            {
                            }

                            @Override
                            public void endExecute(int idx, TreeNode tree)
                            {
                            }

                            @Override
                            public void finishExecute(int idx, TreeNode tree)
                            {
                            }

                            @Override
                            public void exceptinExecute(int idx, TreeNode tree)
                            {
                            }
                        }, _trans);
                    } else {
                        _picker.setText(_opts.get(options1));
                        _val = _mkey.get(_opts.get(options1));
                        if (ViewHelper.hasBind(_node)) {
                            ViewHelper.setBind(_node, _val);
                        }
                        // Pushes only this field, under its field name, to the other views through
                        // ViewHelper.updateField.
                        if (_node.getInt("notifyupdate") > 0) {
                            TreeNode nt = new TreeNode();
                            nt.set(_node.get("field"), _val);
                            ViewHelper.updateField(_vidx, nt);
                        }
                    }
                }
            }
        }).setLabels(label1, label2, label3).build();

        // termlist takes every device, mapping name to id; the first device becomes the default.
        if (_node.get("options").equals("termlist")) {
            TreeNode ts = UtilsField.devices();
            for (String i : ts.enumerator(-14)) {
                TreeNode t = ts.node(i);
                _opts.add(UtilsField.getTName(t));
                _mkey.put(UtilsField.getTName(t), UtilsField.getTid(t));
                _mval.put(UtilsField.getTid(t), UtilsField.getTName(t));
                if (_val.isEmpty()) {_val = UtilsField.getTid(t); _dval=_val; _key = UtilsField.getTName(t); _dkey=_key;}
            }
        } else if (_node.get("options").equals("termaster")) {
            TreeNode ts = UtilsField.devices();
            for (String i : ts.enumerator(-14)) {
                TreeNode t = ts.node(i);
                if (t.getInt("auth_end") > 0) {
                    continue;
                }
                _opts.add(UtilsField.getTName(t));
                _mkey.put(UtilsField.getTName(t), UtilsField.getTid(t));
                _mval.put(UtilsField.getTid(t), UtilsField.getTName(t));
                if (_val.isEmpty()) {_val = UtilsField.getTid(t); _dval=_val; _key = UtilsField.getTName(t); _dkey=_key;}
            }
        } else {
            TreeNode options = _node.node("option");
            // Defaults come from defval/defkey; when defval is empty, the first option kept
            // becomes the default.
            _val=_dval=_node.get("defval");
            _key=_dkey=Lang.get(_node, "defkey");
            for (String id : options.enumerator(-14)) {
                TreeNode opt = options.node(id);
                // An option with a platform tag is kept only when the tag contains "ads"; untagged
                // options are always kept.
                if (!opt.get("platform").isEmpty() && !opt.get("platform").contains("ads")) {
                    continue;
                }
                _opts.add(Lang.get(opt, "key"));
                _mkey.put(Lang.get(opt, "key"), opt.get("val"));
                _mval.put(opt.get("val"), Lang.get(opt, "key"));
                if (_val.isEmpty()) {_val = opt.get("val"); _dval=_val; _key = Lang.get(opt, "key"); _dkey=_key;}
            }
        }
        _size1 = _opts.size();

        // The second column has the same entries for every first-column entry.
        if (_node.has("option2")) {
            _opts2 = new ArrayList<>();
            TreeNode options = _node.node("option2");
            ArrayList<String> l = new ArrayList<> ();
            for (String id : options.enumerator(-14)) {
                TreeNode opt = options.node(id);
                l.add(Lang.get(opt, "key"));
            }
            _size2 = l.size();
            for (String opt : _opts) {
                _opts2.add(l);
            }
        }
        // The third-column rows are sized from the first second-level row, so this block reads
        // _opts2 built just above.
        if (_node.has("option3")) {
            _opts3 = new ArrayList<>();
            TreeNode options = _node.node("option3");
            ArrayList<String> l = new ArrayList<> ();
            for (String id : options.enumerator(-14)) {
                TreeNode opt = options.node(id);
                l.add(Lang.get(opt, "key"));
            }
            _size3 = l.size();
            for (String opt : _opts) {
                // one third-level list per entry of the first second-level list
                ArrayList<ArrayList<String>> l2 = new ArrayList<> ();
                for (String opt2 : _opts2.iterator().next()) {
                    l2.add(l);
                }
                _opts3.add(l2);
            }
        }

        // _opts2 and _opts3 stay null when the node has no option2 or option3.
        _poView.setPicker(_opts, _opts2, _opts3);
        // Starts on the first entry and replaces the default _val set above; an empty list leaves
        // the defaults as they are.
        if (!_opts.isEmpty()) {
            _picker.setText(_opts.get(0));
            _val = _mkey.get(_opts.get(0));
        }

        _layout.setClickable(true);
        _picker.setPadding(5, 0, 0, 0);

        if (!param.get("disabled").equals("1")) {
            _picker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _poView.show();
                }
            });
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = rect.left;
        lp.topMargin  = rect.top;
        lp.width      = rect.width();
        lp.height     = rect.height();
        rl.addView(_layout, lp);

        // Starting value: a binding if present, else a formatter with a struct read against an
        // empty tree, else in task_time mode the current device.
        if (ViewHelper.hasBind(param)) {
            if (ViewHelper.hasBind(param)) {
                ntree.set(_node.get("field"), ViewHelper.getBind(param));
                updateField(ntree);
            }
        } else if (_node.has("format") && _node.has("format.struct")) {
            ntree.clear();
            updateField(ntree);
        } else if (_node.get("mode").equals("task_time")) {
            updateTaskTime(-1);
        }
        // Returns the height the row takes, which is the height of rect.
        return rect.height();
    }

    /**
     * A negative tt means read the time from the current device through the node's formatter as a
     * decimal string; a missing device, missing format or unparsable text leaves the view
     * unchanged.
     */
    public void updateTaskTime(int tt) {
        if (tt < 0) {
            if (_node.has("format")) {
                TreeNode t = UtilsField.curdev();
                if (t != null) {
                    String s = FormatterHelper.get(_node, t);
                    try {
                        tt = Integer.parseInt(s);
                    } catch (Exception ex) {
                    }
                }
            }
        }
        if (tt < 0) {
            return;
        }
        // _val keeps the raw input, switch bit included, as four upper-case hex digits, e.g. 41410
        // becomes A1C2.
        _val = String.format("%04X", tt);
        if (_switch != null) {_switch.setChecked(tt >= 32768 ? true : false);}
        // Decodes the value after removing the switch bit, e.g. 41410 gives 8642, so g = 1 and m =
        // 450, which is hour 7, minute 30.
        tt = tt & 0x7fff;
        int k = tt & 0x6000;
        int g = (k >> 13) & ((1<<2)-1);
        int m = tt & 0xfff;
        // Minutes past 1439 (23:59) are clamped, and each index is then clamped to the last entry
        // of its column.
        m = m >= 1440 ? 1439 : m;
        int s = m % 60;
        int h = m / 60;
        h = h >= _opts.size() ? _opts.size() - 1 : h;
        s = s >= _size2 ? _size2 - 1 : s;
        g = g >= _size3 ? _size3 - 1 : g;
        _poView.setSelectOptions(h, s, g);
        String value = String.format("%02d:%02d-%02d%s", h, s, (g+1)*10, Lang.get("lang.common.unit.minute2"));
        _picker.setText(value);
        // Rebuilt from the clamped indexes without the switch bit, so it can differ from _val for
        // out-of-range input.
        _task_time = (g << 13) + h * 60 + s;
    }

    @Override
    public boolean setField(TreeNode tree)
    {
        // task_time mode writes the packed time plus the current switch state as four hex digits,
        // bypassing initsave and the formatter.
        if (_node.get("mode").equals("task_time")) {
            int tt = _task_time;
            if (_switch != null) {
                tt += (_switch.isChecked() ? 32768 : 0);
            }
            tree.set(_node.get("field"), String.format("%04X", tt));
            return true;
        }
        // initsave stores _val in a global variable named "field." plus the initsave name.
        if (!_node.get("initsave").isEmpty()) {
            UtilsVar.setString("field." + _node.get("initsave"), _val);
        }

        // Returns false only when the picker was never created or tree is null.
        if (_picker != null && tree != null) {
            if (_node.has("format")) {
                FormatterHelper.set(_node, tree, _val);
            } else {
                tree.set(_node.get("field"), _val);
            }
            return true;
        } else {
            return false;
        }
    }
    @Override
    public void saveField()
    {
        // Writes _val to the binding and the initsave variable without touching any tree.
        if (ViewHelper.hasBind(_node)) {
            ViewHelper.setBind(_node, _val);
        }
        if (!_node.get("initsave").isEmpty()) {
            UtilsVar.setString("field." + _node.get("initsave"), _val);
        }
    }
    @Override
    public boolean updateField(TreeNode tree)
    {
        // Before create has run, _picker is null and the call only returns true.
        if (_picker != null) {
            if (_node.get("mode").equals("task_time")) {
                updateTaskTime(-1);
                return true;
            }

            String key = "";
            String val = "";
            // A binding takes priority over the tree passed in.
            if (ViewHelper.hasBind(_node)) {
                val = ViewHelper.getBind(_node);
            } else {
                val = FormatterHelper.get(_node, tree);
            }
            // Values not among the options, or with an empty label, fall back to _dkey and _dval.
            key = _mval.get(val);
            if (key == null || key.isEmpty()) {
                key = _dkey;
                val = _dval;
            }
            _val = val;
            _key = key;
            _lastval = val;
            _picker.setText(_key);
            // optionvar "1" writes the resolved value back into the same tree.
            if (_node.get("optionvar").equals("1")) {
                tree.set(_node.get("field"), _val);
            }
        }
        return true;
    }


    @Override
    public String getLabel()
    {
        return null;
    }
    @Override
    public boolean verify()
    {
        return false;
    }
}
