/*
 * Shows a data-driven grid of repeated rows inside a layout that may be wrapped in a ScrollView.
 * create sizes the container and computes the cell grid but builds no rows. Each updateField call
 * reads the subtree named by "field" (or its "rows" child) and lets checkChild create or hide rows
 * so their count matches that subtree's keys. It then moves the visible rows into ncel columns and
 * hands each row its own keyed data subtree and path through ViewHelper. onResize reapplies the
 * container size and reruns updateField against the shared transaction cache.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CreatorAbsGroupDataList extends IViewCreator{
    /**
     * One entry per created row, in creation order; rows are reused across updates and hidden
     * rather than removed when the data shrinks.
     */
    List<ChildItem> _childitem;
    /**
     * Copy of the cache passed to the last updateField, refreshed only when "saveswap" is "1".
     */
    TreeNode updswap= new TreeNode();
    MyRelativeLayout _layout;
    protected ScrollView _scroll;
    Rect _rect;
    float cw;
    float ch;
    float chs;
    float cvs;
    /**
     * Column count, at least 1 once create has run.
     */
    int ncel;
    /**
     * Number of data keys seen by the previous checkChild, used to show again the rows that were
     * hidden then.
     */
    int _nrows;
    /**
     * Optional child key under the field node that holds the rows; empty means the field node
     * itself.
     */
    String _row;
    String _widget;
    String _key;
    List<String> _dlst;
    public CreatorAbsGroupDataList() {
        _childitem= new ArrayList<>();
    }

    @Override
    public void onResize() {
        // Margins and size come from the il, it, iw and ih values refreshed by initSize; the cell
        // grid computed in create is left as it is.
        initSize();
        RelativeLayout.LayoutParams lp= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = (int)il;
        lp.topMargin = (int)it;
        lp.width =(int)iw;
        lp.height =(int)ih;
        _layout._iw = (int)iw;
        _layout._ih = (int)ih;
        if(_node.get("scroll").equals("1") && _scroll != null){
            RelativeLayout.LayoutParams p1=  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            p1.leftMargin=lp.leftMargin;
            p1.topMargin=lp.topMargin;
            p1.width=(int)iw;
            p1.height=(int)ih;
            // The layout is detached and added again so the new params take effect inside the
            // ScrollView, where it sits at offset zero.
            _scroll.removeAllViews();
            _scroll.setLayoutParams(p1);
            lp.topMargin=0;
            lp.leftMargin=0;
            _scroll.addView(_layout,lp);
        }else{
            _layout.setLayoutParams(lp);
        }
        // Lays out and refills the rows again at the new size.
        updateField(UtilsApp.gsTxnCache());
    }

    @Override
    public boolean verify() {
        return false;
    }
    @Override
    public int create(int vid, final MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
        _rect= new Rect();
        super.create(vid,parent,node,rect,rate);
        _vidx = vid;
        _layout = new MyRelativeLayout(parent.getContext());
        _layout._title_height=parent._title_height;
        _row = node.get("rows");
        _prect= new Rect(rect);
        _node = node;
        _parent = parent;
        initSize();
        RelativeLayout.LayoutParams lp= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = (int)il;
        lp.topMargin = (int)it;
        lp.width =(int)iw;
        lp.height =(int)ih;
        _layout._iw = (int)iw;
        _layout._ih = (int)ih;
        _layout._vw = (_node.getInt("logic_width") > 0) ? _node.getInt("logic_width") : w;
        _layout._vh = (_node.getInt("logic_height") > 0) ? _node.getInt("logic_height") : h;
        _layout._trans = parent.trans();

        _rect.left=0;
        _rect.top=0;
        _rect.right = (int)iw ;
        _rect.bottom = (int)ih ;
        // Cell size comes from "iw" and "ih" scaled by the parent, and chs splits the leftover
        // width into ncel+1 equal gaps, so the outer edges get a gap too. E.g. iw 300, cw 100,
        // ncel 2: chs = (300 - 200) / 3 ≈ 33.3.
        ncel = _node.getInt("cell");
        if(ncel <= 0) ncel = 1;
        cw = parent.getX(_node.getInt("iw"));
        ch = parent.getYofX(_node.getInt("ih"));
        chs = (iw - (cw * ncel))/(ncel+1);
        if(_node.getInt("vspace") > 0){
            cvs = parent.getYofX(_node.getInt("vspace"));
        }else{
            cvs = 0;
        }

        // Needs _layout to exist, since the chosen animation is set on it.
        onShowLayout();

        if(_node.get("visibile.default").equals("0")){
            _layout.setVisibility(View.GONE);
        }

        if( !_node.get("style.background.color").isEmpty()) {
            _layout.setBackgroundColor(DensityUtil.getArgb(_node.get("style.background.color")));
        } else if(_node.has("style.layer")){
            _layout.setBackground(DensityUtil.getLayer(_node.node("style.layer")));
        }

        if(_node.has("style.alpha")){
            _layout.setAlpha(_node.getFloat("style.alpha"));
        }

        if (_node.get("clickable").equals("1")) {
            _layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(_node.has("action")) {
                        if (_node.get("saveswap").equals("1")) {
                            // Copies the data last shown (updswap) into the swap "cmd" subtree
                            // before the action runs.
                            UtilsApp.gsSwap().node("cmd").copy(updswap);
                        }
                        CmdHelper.viewAction(_vidx, _node, null,_trans);
                    }
                }
            });
        }

        _widget = _node.get("widget");
        // With "hasspace" the layout goes straight into the parent at rect.top, ignoring "scroll",
        // and its height is returned; the other paths return 0.
        if(_node.get("hasspace").equals("1")){
            lp.topMargin = rect.top;
            parent.addView(_layout,lp);
            return lp.height;
        }
        // The ScrollView takes the layout's margins and size, and the layout inside it is placed
        // at zero offset.
        if(_node.get("scroll").equals("1")){
            _scroll = new ScrollView(parent.getContext());
            RelativeLayout.LayoutParams p1=  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            p1.leftMargin=lp.leftMargin;
            p1.topMargin=lp.topMargin;
            p1.width=(int)iw;
            p1.height=(int)ih;
            _scroll.setLayoutParams(p1);
            lp.topMargin=0;
            lp.leftMargin=0;
            parent.addView(_scroll,p1);
            _scroll.addView(_layout,lp);

        }else{
            parent.addView(_layout,lp);
        }
        return 0;
    }
    /**
     * Maps "showmode" to one of four animations from ConfigActivity; any other value leaves no
     * animation set.
     */
    private void onShowLayout() {
        int _showmodel = -1;
        switch(_node.get("showmode")){
            case "popup":
                _showmodel = 0;
                break;
            case "popdown":
                _showmodel = 1;
                break;
            case "show":
                _showmodel = 2;
                break;
            case "hide":
                _showmodel = 3;
                break;
        }

        switch(_showmodel){
            case 0://上推滚动
                _layout.setAnimation(ConfigActivity.getPopUpAnimation());
                break;
            case 1://下拉滚动
                _layout.setAnimation(ConfigActivity.getPopDownAnimation());
                break;
            case 2://显示
                _layout.setAnimation(ConfigActivity.getShowAnimation());
                break;
            case 3://隐藏
                _layout.setAnimation(ConfigActivity.getHideAnimation());
                break;
            default:
                break;
        }
    }
    public void updateStyle(String key){
    }
    @Override
    public View getView() {
        return _layout;
    }

    @Override
    public String getLabel() {
        return "";
    }

    @Override
    public boolean setField(TreeNode field) {
        return true;
    }
    /**
     * Brings the row count in line with the keys of cache (or of its _row child). Rows hidden on
     * an earlier call are made visible again up to the new count, missing rows are built from the
     * "items" template, and surplus rows are set to GONE. Only each row's _creator view is
     * toggled.
     */
    protected void checkChild(TreeNode cache){
        Rect rect=new Rect();
        TreeNode item = _node.node("items");
        float rate = _node.getFloat("rate");
        TreeNode src = (!_row.isEmpty()) ? cache.node(_row) : cache;
        Set<String> ks = src.enumerator(-1);
        // E.g. 2 keys last time, 5 now, 4 rows: rows at indexes 2 and 3 become visible, then one
        // more row is created.
        for(int i = _nrows; i < ks.size() && i < _childitem.size(); i++){
            _childitem.get(i)._creator.getView().setVisibility(View.VISIBLE);
        }
        _nrows = ks.size();
        if(ks.size() > _childitem.size()){
            int n = ks.size() - _childitem.size();
            for(; n > 0; n--){
                List<IViewCreator> vlist = new ArrayList<>();
                ChildItem cc = new ChildItem();
                // Each new row gets its own view id and view list, so ViewHelper can give its
                // creators a path and data as one unit.
                cc._vid = ViewHelper.getViewId();
                ViewHelper.setViewList(cc._vid,vlist);
                // Each template entry creates a creator in the row's view list; the row is added
                // once, with _creator holding the last one.
                for(String it: item.enumerator(-14)) {
                    TreeNode ci = item.node(it);
                    IViewCreator creator = ViewHelper.newViewCreator(ci.get("type"));
                    if (creator != null) {
                        creator.setId(ci.get("id"));
                        rect.set(0, 0, (int)cw, (int)ch);
                        vlist.add(creator);
                        cc._creator = creator;
                        creator.setTrans(_trans);
                        creator.create(cc._vid,_layout, ci, rect,rate);
                    }
                }
                // A row whose template yields no creator is dropped, so _childitem can stay
                // shorter than the key count.
                if(cc._creator != null) _childitem.add(cc);
            }
        }else if(ks.size() < _childitem.size()){
            for(int i = ks.size(); i < _childitem.size(); i++){
                _childitem.get(i)._creator.getView().setVisibility(View.GONE);
            }
        }
    }
    @Override
    public boolean updateField(TreeNode cache) {
        // A click with saveswap copies the last data shown into the swap "cmd" node.
        if (_node.get("saveswap").equals("1")) {
            updswap.clear();
            updswap.copy(cache);
        }
        // ncel is 0 and _layout is null only before create has run.
        if(ncel != 0 && _layout != null){
            String f = _node.get("field");
            TreeNode src = cache.node(f);
            checkChild(src);
            // hide turns true at the first row whose visibility differs from its recorded _hide.
            // Rows before it keep their params and are only counted, and every visible row from
            // there on is moved to the next free cell, so hidden rows leave no gaps.
            boolean hide=false;
            int n=0;
            for(int i = 0; i < _childitem.size(); i++){
                ChildItem ck = _childitem.get(i);
                View view = ck._creator.getView();
                if(hide) {
                    if (view.getVisibility() == View.VISIBLE) {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                        // Cell n sits at column n % ncel and row n / ncel, with one gap before
                        // each column and row. E.g. ncel 2, cw 100, chs 33.3, n 3: left = 100 + 2
                        // × 33.3 ≈ 166, top = ch + 2 × cvs.
                        lp.leftMargin = (int) (((n%ncel)*cw + 0) + ((n%ncel +1)*chs));
                        lp.topMargin = (int) (((n/ncel)*ch + 0) + ((n/ncel+1)*cvs));
                        lp.width =(int)cw;
                        lp.height =(int)ch;
                        view.setLayoutParams(lp);
                        n++;
                    }
                    // Records the visibility this pass saw, so the next call only moves rows from
                    // the next change on.
                    ck._hide = view.getVisibility();
                }else if(ck._hide != view.getVisibility()){
                    if (view.getVisibility() == View.VISIBLE) {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                        lp.leftMargin = (int) (((n%ncel)*cw + 0) + ((n%ncel +1)*chs));
                        lp.topMargin = (int) (((n/ncel)*ch + 0) + ((n/ncel+1)*cvs));
                        lp.width =(int)cw;
                        lp.height =(int)ch;
                        view.setLayoutParams(lp);
                        n++;
                    }
                    ck._hide = view.getVisibility();
                    hide = true;
                }else{
                    if(view.getVisibility() == View.VISIBLE){
                        n++;
                    }
                }
            }
            // _trans becomes the path of the node the rows are read from, and prefixes each row's
            // path below.
            if(_row.isEmpty()){
                _trans = f;
            }else {
                src = src.node(_row);
                _trans = f + "." +_row;
            }
            // Rows are paired with keys by position in enumeration order; keys beyond the row
            // count get no row.
            Iterator<String> ks = src.enumerator(-1).iterator();
            for(int i = 0; ks.hasNext() && i < _childitem.size(); i++){
                String key = ks.next();
                TreeNode dk = src.node(key);
                String txn = _trans + "." + key;
                // Each row gets the path _trans.key and its own data subtree, e.g. field "list",
                // rows "items", key "3" gives "list.items.3".
                ViewHelper.setTrans(_childitem.get(i)._vid,txn);
                ViewHelper.updateField(_childitem.get(i)._vid,dk);
            }
        }
        return true;
    }
    /**
     * Per-row state: the row's view-list id, the last creator built from the template (its view
     * stands for the row) and the visibility seen at the last layout pass.
     */
    class ChildItem{
        public int _vid;
        public IViewCreator _creator;
        public int _hide;
        public ChildItem(){
            // Starting at GONE makes a newly created visible row differ from its record, so the
            // next layout pass places it and every visible row after it.
            _hide = View.GONE;
        }

    }
}
