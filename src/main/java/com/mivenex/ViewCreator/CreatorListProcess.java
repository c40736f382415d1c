/*
 * Builds a list row that shows a horizontal progress bar with a centred gray percentage text laid
 * over it. updateField reads a number through the node's formatter and shows it on both the bar
 * and the text. setField and saveField write the bar's integer progress to a tree, a binding or an
 * initsave variable.
 */
package com.mivenex.ViewCreator;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.export.UtilsVar;

public class CreatorListProcess extends IViewCreator
{
    TextView _label;
    TextView _text;
    ProgressBar _proc;
    RelativeLayout _layout;

    TreeNode ptree;
    public CreatorListProcess()
    {   super();
    }

    @Override
    public void changeLang(TreeNode tree)
    {
        _label.setText(Lang.get(_node, "label"));
    }
    @Override
    public int create(int idx, final MyRelativeLayout rl, TreeNode param, Rect rect, float font_scale)
    {
        TreeNode ntree = new TreeNode();
        _vidx = idx;
        _trans = rl.trans();
        _prect = new Rect(rect);
        _node = param;
        _parent = rl;
        initSizeFlat();

        _label   = new AutoFitTextView(rl.getContext());
        _text = new TextView(rl.getContext());
        _layout  = new RelativeLayout(rl.getContext());
        _proc    = new ProgressBar(rl.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        styleLabel(_label);
        styleListBackground(_layout, rect);
        styleSeparator(_layout, rect);
        addListIcon(_layout, rect);
        addListArrow(_layout, rect);
        setListLabelLayoutParams (_layout, _label,  rect, font_scale);
        setListTextLayoutParams (_layout, _proc,  rect, font_scale);

        _label.setText(Lang.get(param, "label"));

        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp1.leftMargin = rect.left;
        lp1.topMargin  = rect.top;
        lp1.width      = rect.width();
        lp1.height     = rect.height();
        rl.addView(_layout, lp1);

        // The text reuses the bar's layout params, set just above, so it lies exactly over the
        // bar.
        _layout.addView(_text, _proc.getLayoutParams());
        _text.setGravity(Gravity.CENTER);
        _text.setTextColor(Color.GRAY);
        // The range 0 to 100 makes the stored progress a percentage.
        _proc.setMax(100);

        // A bound value is loaded through updateField, so it goes through the same formatter
        // parsing.
        if (ViewHelper.hasBind(param)) {
            if (ViewHelper.hasBind(param)) {
                ntree.set(_node.get("field"), ViewHelper.getBind(param));
                updateField(ntree);
            }
        }
        return rect.height();
    }
    @Override
    public boolean setField(TreeNode tree)
    {
        // The stored value is the integer progress, e.g. "42" after an update with 42.7.
        String val = "" + _proc.getProgress();
        if (!_node.get("initsave").isEmpty()) {
            UtilsVar.setString("field." + _node.get("initsave"), val);
        }

        if (_proc != null && tree != null) {
            // The formatter is always used here, with no plain field write.
            FormatterHelper.set(_node, tree, val);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void saveField()
    {
        // Unlike setField, this writes no tree, only the binding and the initsave variable.
        String val = "" + _proc.getProgress();
        if (ViewHelper.hasBind(_node)) {
            ViewHelper.setBind(_node, val);
        }
        if (!_node.get("initsave").isEmpty()) {
            UtilsVar.setString("field." + _node.get("initsave"), val);
        }
    }

    @Override
    public boolean updateField(TreeNode tree)
    {
        if (_proc != null) {
            // E.g. "42.7" sets progress 42 and shows "42.7%"; the bar stays within 0..100, but the
            // text shows the number as parsed, and unparsable input leaves both unchanged.
            String svl = FormatterHelper.get(_node, tree);
            try {
                float vl = Float.parseFloat(svl);
                _proc.setProgress((int)vl);
                _text.setText(vl + "%");
            } catch (Exception ex) {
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
