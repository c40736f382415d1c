/*
 * Shows a fixed set of child views, built once from the "items" template and laid out in a grid of
 * ncel columns, inside a layout that may sit in a ScrollView. create computes the cell size and
 * spacing, creates the children into this view's own view list, and attaches the container. Each
 * updateField call then packs the visible children into consecutive grid cells. onResize reapplies
 * the container size and reruns updateField with the shared transaction cache.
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

public class CreatorAbsGroupList extends IViewCreator {
    /**
     * One entry per child created in createChild, in template order.
     */
    List<ChildItem> _childitem;
    TreeNode updswap= new TreeNode();
    MyRelativeLayout _layout;
    protected ScrollView _scroll;
    Rect _rect;
    float cw;
    float ch;
    float chs;
    float cvs;
    int ncel;
    /**
     * View id passed to create; children are created under this same id and added to its view
     * list.
     */
    int _idx;
    public CreatorAbsGroupList() {
        _childitem= new ArrayList<>();
    }
    @Override
    public void onResize() {
        initSize();
        RelativeLayout.LayoutParams lp= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = (int)il;
        lp.topMargin = (int)it;
        lp.width =(int)iw;
        lp.height =(int)ih;
        _layout._iw = (int)iw;
        _layout._ih = (int)ih;
        // Inside a ScrollView the scroll view takes the margins and size, and the layout is added
        // again at zero offset.
        if(_node.get("scroll").equals("1") && _scroll != null){
            RelativeLayout.LayoutParams p1=  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            p1.leftMargin=lp.leftMargin;
            p1.topMargin=lp.topMargin;
            p1.width=(int)iw;
            p1.height=(int)ih;
            _scroll.removeAllViews();
            _scroll.setLayoutParams(p1);
            lp.topMargin=0;
            lp.leftMargin=0;
            _scroll.addView(_layout,lp);
        }else{
            _layout.setLayoutParams(lp);
        }
        // Moves the children again to fit the new size.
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
        _idx = vid;
        _layout = new MyRelativeLayout(parent.getContext());
        _layout._trans=parent.trans();
        _layout._title_height=parent._title_height;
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

        _rect.left=0;
        _rect.top=0;
        _rect.right = (int)iw ;
        _rect.bottom = (int)ih ;
        ncel = _node.getInt("cell");
        if(ncel <= 0) ncel = 1;
        // Gaps here sit only between columns, so the edge columns touch the layout's sides, and
        // one column has no gap. E.g. iw 300, cw 90, ncel 3: chs = (300 - 270) / 2 = 15. Without
        // "vspace", rows use the same gap as columns.
        cw = parent.getX(_node.getInt("iw"));
        ch = parent.getYofX(_node.getInt("ih"));
        if(ncel > 1) {
            chs = (iw - (cw * ncel))/(ncel-1);
        }else{
            chs = 0;
        }
        if(_node.getInt("vspace") > 0){
            cvs = parent.getYofX(_node.getInt("vspace"));
        }else{
            cvs = chs;
        }
        // Children are created here, once; later updates only move them or skip hidden ones.
        createChild(node);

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
                            UtilsApp.gsSwap().node("cmd").copy(updswap);
                        }
                        CmdHelper.viewAction(_idx, _node, null, _trans);
                    }
                }
            });
        }
        // With "hasspace" the layout goes into the parent at rect.top, ignoring "scroll", and its
        // height is returned; the other paths return 0.
        if(_node.get("hasspace").equals("1")){
            lp.topMargin = rect.top;
            parent.addView(_layout,lp);
            return lp.height;
        }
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
            return 0;
        }
        parent.addView(_layout,lp);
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
    @Override
    public View getView() {
        return _layout;
    }

    @Override
    public String getLabel() {
        return "";
    }
    @Override
    public void changeLang(TreeNode en) {
    }
    @Override
    public boolean setField(TreeNode field) {
        return true;
    }
    /**
     * Builds one creator for each "items" entry whose type ViewHelper recognises, each sized to
     * one cell and given the layout's path. Children are inserted into the view list of _idx
     * starting one place before its current last entry, so that entry stays last. With 3 entries,
     * the first child goes to index 2, the old last entry moves to 3, and the next child goes to
     * 3.
     */
    protected void createChild(TreeNode cache){
        Rect rect=new Rect();
        TreeNode item = cache.node("items");
        float rate = cache.getFloat("rate");
        List<IViewCreator> vlist = ViewHelper.getViewList(_idx);
        Iterator<String> ks = item.enumerator(-14).iterator();
        int n = vlist.size();
        if(n > 0) n--;
        while(ks.hasNext()){
            String it = ks.next();
            TreeNode ci = item.node(it);
            IViewCreator creator = ViewHelper.newViewCreator(ci.get("type"));
            if (creator != null) {
                creator.setId(ci.get("id"));
                rect.set(0, 0, (int)cw, (int)ch);
                vlist.add(n,creator);
                _childitem.add(new ChildItem(creator));
                creator.setTrans(_layout.trans());
                // Children start at the cell-sized rect; updateField sets their grid positions
                // later.
                creator.create(_idx, _layout, ci, rect,rate);
                n++;
            }
        }
    }
    public void updateStyle(String key){
    }
    @Override
    public boolean updateField(TreeNode cache) {
        // A click with saveswap copies the last data shown into the swap "cmd" node.
        if (_node.get("saveswap").equals("1")) {
            updswap.clear();
            updswap.copy(cache);
        }
        if(ncel != 0 && _layout != null){
            // Every call moves all visible children, so n counts only visible ones and a hidden
            // child leaves no gap. Cell n is at column n % ncel and row n / ncel, with no leading
            // gap: e.g. cw 90, chs 15, ncel 3, n 4 gives left 90 + 15 = 105, top ch + cvs.
            int n=0;
            for(int i = 0; i < _childitem.size(); i++){
                ChildItem ck = _childitem.get(i);
                View view = ck._creator.getView();
                if (view.getVisibility() == View.VISIBLE) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.leftMargin = (int)(((n%ncel)*cw + 0) +((n%ncel)*chs));
                    lp.topMargin = (int) (((n/ncel)*ch + 0) + ((n/ncel)*cvs));
                    lp.width =(int)cw;
                    lp.height =(int)ch;
                    view.setLayoutParams(lp);
                    n++;
                }
                // Stores the visibility seen in this pass.
                ck._hide = view.getVisibility();
            }
        }
        return true;
    }

    class ChildItem{
        public IViewCreator _creator;
        public int _hide;
        public ChildItem(IViewCreator creator){
            _creator = creator;
            _hide = View.GONE;
        }

    }
}
