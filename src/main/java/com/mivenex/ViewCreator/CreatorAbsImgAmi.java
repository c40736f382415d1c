/*
 * Shows one of two stacked image views for a layout node: a looping loading animation or a static
 * image, both placed from the size computed by the base class's initSize. create builds both views
 * hidden, each with a visible placement and an off-screen placement, and loads the animation.
 * updateField then uses the incoming data to pick the animated view, the static view or neither,
 * and viewDidAppear restarts the animation on return. create must run before onResize, updateField
 * or viewDidAppear, since they all use the views it builds.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorAbsImgAmi extends IViewCreator {
    /**
     * _vami carries the animation and _image the static picture; both are added with the same
     * bounds, so only one is expected to be visible.
     */
    LImageView _image, _vami;
    /**
     * _hidden_field is the data key that decides visibility, and _simg holds the last image or
     * lookup value seen.
     */
    String _hidden_field, _simg;
    Animation hyperspaceJumpAnimation;
    protected AnimationDrawable _animFan;
    /**
     * _fanShow places a view at the computed bounds; _fanHide keeps the same size but shifts it up
     * and left by its own width and height.
     */
    protected RelativeLayout.LayoutParams _fanShow, _fanHide;
    int _input;

    @Override
    public void onResize() {
        // Rebuilds both layout params from the new size and applies them to the views already added.
        super.initSize();
        _fanShow = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        _fanShow.leftMargin = (int) il;
        _fanShow.topMargin = (int) it;
        _fanShow.width = (int) iw;
        _fanShow.height = (int) ih;

        _fanHide = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        _fanHide.leftMargin = (int) -iw;
        _fanHide.topMargin = (int) -ih;
        _fanHide.width = (int) iw;
        _fanHide.height = (int) ih;

        // Keeps _vami in the placement that matches its current visibility, so a resize does not
        // pull a hidden animation back on screen.
        _vami.setLayoutParams(_vami.getVisibility() == View.VISIBLE ? _fanShow : _fanHide);
        _image.setLayoutParams(_fanShow);
    }

    @Override
    public int create(int idx, MyRelativeLayout par, TreeNode node, Rect bd, float sc) {
        super.create(idx, par, node, bd, sc);
        _vami = new LImageView(par.getContext());
        _image = new LImageView(par.getContext());

        _prect = new Rect(bd);
        _node = node;
        _parent = par;
        super.initSize();

        _fanShow = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        _fanShow.leftMargin = (int) il;
        _fanShow.topMargin = (int) it;
        _fanShow.width = (int) iw;
        _fanShow.height = (int) ih;

        // parked off-screen when hidden
        _fanHide = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Example: with iw=120 and ih=80 the margins become -120 and -80, so the view's right and
        // bottom edges sit at the parent's origin.
        _fanHide.leftMargin = (int) -iw;
        _fanHide.topMargin = (int) -ih;
        _fanHide.width = (int) iw;
        _fanHide.height = (int) ih;


        // image
        _simg = node.get("image");
        // With no shared "image", each view gets its own picture. Otherwise both views use the
        // same one and the static view starts hidden.
        if (_simg.isEmpty()) {
            _vami.setImage(node.get("image.animation"));
            _image.setImage(node.get("image.default"));
        } else {
            _vami.setImage(_simg);
            _image.setImage(_simg);
            _image.setVisibility(View.GONE);
        }

        // hidden field
        _hidden_field = node.get("visibile.field");
        // Visibility falls back to the node's main "field" when no separate "visibile.field" is
        // set.
        if (_hidden_field.isEmpty())
            _hidden_field = node.get("field");


        if (_node.get("clickable").equals("1")) {
            _image.setClickable(true);
            _vami.setClickable(true);

            _image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CmdHelper.viewAction(_vidx, _node, null, _trans);
                }
            });
            _vami.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CmdHelper.viewAction(_vidx, _node, null, _trans);
                }
            });
        }

        // The animation is loaded from the top activity and kept in a field, so updateField and
        // viewDidAppear can restart the same instance.
        hyperspaceJumpAnimation = AnimationUtils.loadAnimation(ConfigActivity.topActivity(), R.anim.loading_animation);
        _vami.startAnimation(hyperspaceJumpAnimation);


        // Both views start hidden; only updateField makes one of them visible.
        _vami.setVisibility(View.GONE);
        _image.setVisibility(View.GONE);

        par.addView(_vami, _fanShow);
        par.addView(_image, _fanShow);

        return 0;
    }

    @Override
    public boolean setField(TreeNode json) {
        return true;
    }

    @Override
    public boolean updateField(TreeNode json) {
        TreeNode node;
        String v;

        node = _node.node("visibile");
        String field = _node.get("field");

        // _hidden_field is empty only when both "visibile.field" and "field" are empty. In that
        // case the visibility tables are skipped.
        if (!_hidden_field.isEmpty()) {
            v = DataHelper.getval(_node, json, _hidden_field);
            if (v.isEmpty()) v = "default";
            // The data value selects an entry in the "visibile" table. Missing values and missing
            // entries both fall back to "default", and only "1" or "true" (case-sensitive) count
            // as shown.
            v = node.get(v);
            if (v.isEmpty()) v = node.get("default");

            if (v.equals("1") || v.equals("true")) {
                // Once shown, the "run" table is looked up by the node's "field" value, with the
                // same "default" fallbacks. It chooses between the running animation and the
                // static image.
                node = _node.node("run");
                v = json.get(field);
                if (v.isEmpty()) v = "default";
                v = node.get(v);
                if (v.isEmpty()) v = node.get("default");
                if (v.equals("1") || v.equals("true")) {
                    _simg = v;
                    // The animation restarts only when switching from hidden, so repeated updates
                    // do not reset a running loop.
                    if (_vami.getVisibility() == View.GONE) {
                        _vami.setVisibility(View.VISIBLE);
                        _image.setVisibility(View.GONE);

                        _vami.setLayoutParams(_fanShow);
                        _vami.clearAnimation();
                        _vami.startAnimation(hyperspaceJumpAnimation);
                        _simg = v;
                    }
                } else {
                    if (!_simg.equals(v)) {
                        _simg = v;
                        _vami.setLayoutParams(_fanHide);
                        _vami.setVisibility(View.GONE);
                    }
                    // Shows the static image and hides _vami, so only the static image is visible.
                    if (_image.getVisibility() != View.VISIBLE) {
                        _image.setLayoutParams(_fanShow);
                        _image.setVisibility(View.VISIBLE);
                        _vami.setVisibility(View.GONE);
                    }
                    _simg = "";
                }
            } else {
                // Hidden state: the animation is stopped and parked off-screen, and the static
                // image is hidden as well.
                _simg = v;
                _vami.setLayoutParams(_fanHide);
                _vami.clearAnimation();
                _vami.setVisibility(View.GONE);
                if (_image.getVisibility() == View.VISIBLE) {
                    _image.setVisibility(View.GONE);
                    _vami.setVisibility(View.GONE);
                }
                _simg = "";
            }
        } else {
            if (_image.getVisibility() == View.VISIBLE) {
                _vami.setVisibility(View.GONE);
                _vami.setLayoutParams(_fanHide);
                _vami.clearAnimation();
            }
        }
        return true;
    }

    @Override
    public void viewDidAppear() {
        // Runs only while _vami is showing, clearing and restarting the stored animation so the
        // loop runs again.
        if (_vami.getVisibility() == View.VISIBLE) {
            _vami.clearAnimation();
            _vami.startAnimation(hyperspaceJumpAnimation);
        }
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean verify() {
        return false;
    }
}
