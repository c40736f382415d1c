/*
 * Builds a horizontally draggable image button from a configuration node and slides it with the
 * finger, firing a configured action at most once per gesture when the drag passes an offset.
 * create sets up the view, its layout params and the touch listener. onResize and the touch
 * handler rewrite the current params object, whose left margin snaps back to the resting position
 * _il. Touch state lives in pos_x (the start point in parent coordinates) and _send (whether this
 * gesture already fired). updateField later switches visibility and the normal/selected images
 * from a bound data record, and create must run first because every other method uses _view.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.LImageButton;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsImSlide extends IViewCreator {
    LImageButton _view;
    TreeNode _act;
    int _idx;

    String _imgNor;
    String _imgSel;
    String _simg;

    /**
     * create and onResize each install a new instance here, and the touch listener mutates
     * whichever one is current.
     */
    RelativeLayout.LayoutParams params;

    int _off = 0;
    int _il = 0;
    int _lst_il = 0;
    
    public CreatorAbsImSlide() {
    }

    @Override
    public void onResize() {
        initSize();
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int)il;
        params.topMargin = (int)it;
        params.width = (int)iw;
        params.height = (int)ih;
        // The resting left margin is refreshed here too, since the touch handler snaps back to _il
        // at the end of each gesture.
        _il = (int)il;

        _view.setLayoutParams(params);
    }

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect prect, float trans) {
        super.create(idx, parent, node, prect,trans);
        _view = new LImageButton(parent.getContext());
        _gv = _view;
        _vidx = idx;
        _idx = idx;

        _trans = parent.trans();
        _prect = new Rect(prect);
        _node = node;
        _parent = parent;

        initSize();

        _off = _node.getInt("offset");
        // The raw offset is converted through parent.getX with this view's w and h before use; its
        // sign picks the drag direction in the touch handler and its size the trigger distance.
        _off = (int)parent.getX(_off,w,h);

        _both = _node.getInt("both");

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        params.leftMargin = (int)il;
        params.topMargin = (int)it;
        params.width = (int)iw;
        params.height = (int)ih;
        _il = (int)il;

        _imgNor = _node.get("status.normal");
        _imgSel = _node.get("status.selected");
        float fa = _node.getFloat("status.alpha");

        if(!node.get("visibile.default").equals("1")) {
            _view.setVisibility(View.GONE);
        }

        _view.setImage(_imgNor);
        // Images named with a leading '@' are drawn as a drawable resource, and in that case no
        // touch listener is attached, so the button does not slide.
        if(!_imgNor.isEmpty() && _imgNor.charAt(0) == '@') {
            _view.setBackgroundResource(ResUtil.getDraw(_imgNor));
        } else
            // drag horizontally; fire an action once the offset is passed
            _view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Down, button-press and hover-enter all start a gesture (the else branch
                    // below); move drags the view, and any other action snaps it back.
                    if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_BUTTON_PRESS && event.getAction() != MotionEvent.ACTION_HOVER_ENTER) {
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _view.getLayoutParams();

                            // tx is the finger's horizontal travel in parent coordinates: getX is
                            // relative to the view, so adding the current margin undoes the view's
                            // own movement. E.g. down at x=20 with _il=100 gives pos_x=120; a move
                            // at x=50 with margin 100 gives tx=30 and margin 130, and the next
                            // move at x=20 with margin 130 still gives tx=30.
                            float tx = event.getX() + layoutParams.leftMargin - pos_x;

                            // With both set, the view follows the finger either way without a
                            // limit, and once |tx| reaches _off the right or left action fires
                            // according to the sign of tx.
                            if(_both > 0) {
                                if(!(Math.abs(tx) < _off)) {
                                    // _send stays 1 until the next down event, so each gesture
                                    // fires at most one action.
                                    if(_send == 0) {
                                        _send = 1;
                                        if(tx > 0) {
                                            if(_node.has("actions.right"))
                                                CmdHelper.viewAction(_idx, _node.node("actions.right"),null,_trans);
                                        } else {
                                            if(_node.has("actions.left"))
                                                CmdHelper.viewAction(_idx, _node.node("actions.left"),null,_trans);
                                        }
                                    }
                                }
                                params.leftMargin = (int) (_il + tx);
                                _view.setLayoutParams(params);
                            } else if(_off > 0) {
                                if(tx > _off) {
                                    tx = _off;

                                    if(_send == 0) {
                                        _send = 1;
                                        if (_node.has("action"))
                                            CmdHelper.viewAction(_idx, _node, null, _trans);
                                    }
                                }
                                params.leftMargin = (int) (_il + tx);
                                _view.setLayoutParams(params);
                            } else if(_off < 0) {
                                if(tx < _off) {
                                    tx = _off;

                                    if(_send == 0) {
                                        _send = 1;
                                        if (_node.has("action")) {
                                            CmdHelper.viewAction(_idx, _node, null, _trans);
                                        }
                                    }
                                }
                                params.leftMargin = (int) (_il + tx);
                                _view.setLayoutParams(params);
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            params.leftMargin = _il;
                            _view.setLayoutParams(params);

                            _view.setImage(_imgNor);
                        } else {
                            params.leftMargin = _il;
                            _view.setLayoutParams(params);

                            _view.setImage(_imgNor);
                        }
                    } else {
                        // Start of a gesture: rearm the trigger, record the start point in parent
                        // coordinates and show the selected image if one is configured.
                        _send = 0;

                        pos_x = event.getX() + _il;

                        if(!_imgSel.isEmpty()) {
                            _view.setImage(_imgSel);
                        }

                        params.leftMargin = _il;
                        _lst_il = _il;
                        _view.setLayoutParams(params);
                    }

                    // Returning false leaves the event to the view's own handling.
                    return false;
                }
            });
        // Setting a click listener makes the view clickable, so its own touch handling claims the
        // gesture and the listener above keeps receiving move and up events even though it returns
        // false.
        _view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // A zero alpha leaves the view at its default opacity.
        if(fa > 0.0001) {
            _view.setAlpha(fa);
        }

        parent.addView(_view, params);

        return 0;
    }

    @Override
    public boolean verify() {
        return false;
    }

    private float pos_x = 0;
    int _send = 0;
    int _both = 0;

    @Override
    public boolean updateField(TreeNode node) {
        // Visibility: the bound field's value is used as a key into the visibile node. An empty
        // value maps to the key empty when visibile.empty is set, else to default, and an unknown
        // key falls back to visibile.default. The view shows only for 1 or true; e.g. value 2 with
        // visibile.2 = 1 shows it.
        TreeNode tvisibile = _node.node("visibile");
        String templ;

        String field = _node.get("field");
        boolean flag = false;
        if(!field.isEmpty()) {
            templ = node.get(field);

            if(templ.isEmpty()) {
                if(!tvisibile.get("empty").isEmpty())
                    templ = "empty";
                else
                    templ = "default";
            }

            templ = tvisibile.get(templ);
            if(templ.isEmpty()) {
                templ = tvisibile.get("default");
            }
            flag = templ.equals("1") || templ.equalsIgnoreCase("true");
            if(!flag) {
                if(_view.getVisibility() != View.GONE)
                    _view.setVisibility(View.GONE);
            } else {
                if(_view.getVisibility() != View.VISIBLE)
                    _view.setVisibility(View.VISIBLE);
            }
        }

        // Without a field, flag stays false, so the method returns here and the images are never
        // updated from data.
        if(!flag) {
            return true;
        }

        TreeNode tstatus = _node.node("status");

        field = _node.get("field");
        String f1 = _node.get("field1");
        String f2 = _node.get("field2");

        if(!field.isEmpty()) {
            // The status key is the formatted field text followed by the raw values of field1 and
            // field2; when status.<key>.normal is missing, the default entry is used.
            templ = FormatterHelper.get(_node, node);
            if(!f1.isEmpty())
                templ += node.get(f1);
            if(!f2.isEmpty())
                templ += node.get(f2);

            if(templ.isEmpty()) {
                if(tstatus.get("empty.normal").isEmpty())
                    templ = "default";
                else
                    templ = "empty";
            }

            if(tstatus.get(templ + ".normal").isEmpty()) {
                tstatus.get("default.normal");
                templ = "default";
            }

            _act = tstatus.node(templ);

            // Only non-empty entries replace the images, so a status without a selected image
            // keeps the previous one for the next touch.
            if(!_act.get("normal").isEmpty())
                _imgNor = _act.get("normal");

            if(!_act.get("selected").isEmpty())
                _imgSel = _act.get("selected");

            // Errors from setImage are swallowed, so the update still reports success.
            try {
                if (!_imgNor.isEmpty())
                    _view.setImage(_imgNor);
            } catch (Exception e) {

            }
        }

        return true;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean setField(TreeNode node) {
        return true;
    }
}
