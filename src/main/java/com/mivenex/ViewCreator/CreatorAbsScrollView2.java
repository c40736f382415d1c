/*
 * Builds a paged container from the node's "items" in the same way as the tabbed version, but with
 * no tab strip, no page-load commands and no index binding. Every page's creator is created under
 * the parent's view id, and each page takes the full inner frame. create builds the pages, the
 * adapter and the edge-drag listener, onResize reapplies the layout, and updateField moves the
 * pager when the current device's door or engine values change. The pager is a ChildViewPager,
 * which keeps an enclosing pager from taking drags that start inside it and reports taps that do
 * not move.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class CreatorAbsScrollView2 extends IViewCreator {
    ViewPager _pager;
    /**
     * Last drag state: 1 while dragging, 2 once settling began, and reset to 0 at idle.
     */
    int _paperstatus;
    /**
     * Stays null here, since create clears it and assigns nothing else, so onResize always gives
     * the pager the whole inner frame.
     */
    View _baseView = null;
    boolean _canscroll = true;
    /**
     * Page nodes in page order, aligned with pageview.
     */
    ArrayList<TreeNode> pageitems = new ArrayList<TreeNode>();
    ArrayList<MyRelativeLayout> pageview;
    View _tabs;
    PagerAdapter _pagerAdapter;
    boolean _touch;

    /**
     * steng and stdor keep the device values from the last update, so updateField acts only on a
     * change.
     */
    public String steng="";
    public String stlock="";
    public String stdor="";

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean setField(TreeNode node) {
        return true;
    }

    @Override
    public boolean updateField(TreeNode node){
        // With no current device there is nothing to compare, so the call returns at once. Unlike
        // the tabbed version, "sys_tabidx" is never read here.
        TreeNode dev = UtilsField.curdev();
        if (dev==null)
            return true;


        // "dorlock" takes precedence over engon and engoff. The jump happens only on the update
        // where lloc.dorst becomes "1".
        if (!_node.get("dorlock").isEmpty()){
            if (dev.get("lloc.dorst").equals("1") && !stdor.equals("1") && _pager.getCurrentItem()!=_node.getInt("dorlock")) {
                _pager.setCurrentItem(_node.getInt("dorlock"));
            }
            stdor = dev.get("lloc.dorst");
        }else if (!_node.get("engon").isEmpty()){
            // The engine turning on goes to "engon", and a change from "1" to "0" goes to
            // "engoff". Repeated equal values leave the page alone.
            if (dev.get("lloc.eng").equals("1") && !steng.equals("1")){
                if (_pager.getCurrentItem()!=_node.getInt("engon"))
                    _pager.setCurrentItem(_node.getInt("engon"));
            } else if (dev.get("lloc.eng").equals("0") && steng.equals("1")) {
                if (_pager.getCurrentItem()!=_node.getInt("engoff"))
                    _pager.setCurrentItem(_node.getInt("engoff"));
            }
            steng = dev.get("lloc.eng");
        }

        return true;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public void onResize() {
        // Recomputes the inner sizes; with _baseView null, vh stays 0 and the pages keep their
        // full height.
        initSize();
        float vh=0;

        RelativeLayout.LayoutParams layoutParams1=null;
        if (_baseView!=null) {
            vh = DensityUtil.dip2px(_parent.getContext(), 42);
            RelativeLayout.LayoutParams tabParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            tabParams.leftMargin = (int) il;
            tabParams.topMargin = (int) (it);
            tabParams.width = (int) (iw);
            tabParams.height = (int) (vh);
            layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams1.leftMargin = (int) (il);
            layoutParams1.topMargin = (int) (it+vh);
            layoutParams1.width = (int) (iw);
            layoutParams1.height = (int) (ih-vh);
            _baseView.setLayoutParams(tabParams);
        }
        else {
            layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams1.leftMargin = (int) il;
            layoutParams1.topMargin = (int) (it);
            layoutParams1.width = (int) (iw);
            layoutParams1.height = (int) (ih);
        }
        _pager.setLayoutParams(layoutParams1);
        // Only the stored page sizes change; the page layout params from create stay as they were.
        for (MyRelativeLayout pv:pageview){
            pv._iw=(int)iw;
            pv._ih=(int)(ih-vh);
            pv._vw=w;
            pv._vh=h;
        }
    }

    @Override
    public int create(final int vidx, final MyRelativeLayout layout, TreeNode node, Rect frame, float scale) {
        TreeNode snode = node.node("items");
        ArrayList<IViewCreator> cs=new ArrayList<IViewCreator>();
        final Rect rc=new Rect();
        _baseView=null;

        super.create(vidx, layout, node, frame, scale);
        _vidx=vidx;
        _trans=layout.trans();
        _prect=new Rect(frame);
        _node=node;
        _parent=layout;
        initSize();

        _pager=new ChildViewPager(layout.getContext());

        if (!_node.get("canscroll").isEmpty()){
            _touch= !_node.get("canscroll").equals("0");
        }
        else
            _touch=false;

        RelativeLayout.LayoutParams layoutParams2=null;

        // The pager fills the whole inner frame, since there is no tab strip.
        layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams2.leftMargin = (int) il;
        layoutParams2.topMargin = (int) (it);
        layoutParams2.width = (int) (iw);
        layoutParams2.height = (int) (ih);


        pageview=new ArrayList<MyRelativeLayout>();

        List<IViewCreator> v2=ViewHelper.getViewList(_vidx);

        // Items are visited in key-list order, and an item whose type yields no creator gets no
        // page.
        ArrayList<String> ks=new ArrayList<String>(snode.enumerator(-14));
        for (String k : ks) {
            TreeNode iNode=snode.node(k);
            IViewCreator ic=ViewHelper.newViewCreator(iNode.get("type"));
            if (ic==null)
                continue;
            ic.setId(iNode.get("id"));

            // Each page is iw by ih, and the child creator gets a frame at 0,0 of the full view
            // size w by h.
            MyRelativeLayout pagev = new MyRelativeLayout(layout.getContext());
            pagev._iw = (int) iw;
            pagev._ih = (int) (ih-0);
            pagev._vw = w;
            pagev._vh = h;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.width = (int) iw;
            layoutParams.height = (int) (ih-0);
            pagev.setLayoutParams(layoutParams);
            rc.set(0, 0, (int) pagev._vw, (int) pagev._vh);
            // Every page creator goes into the parent's view list and is created with the parent's
            // view id vidx.
            v2.add(ic);
            ic.create(vidx, pagev, iNode, rc, scale);
            pagev.setTitle(Lang.get(iNode.get("title")));
            pageview.add(pagev);
            pageitems.add(iNode);
        }

        _pagerAdapter=new PagerAdapter(){

            //页卡数量
            @Override
            public int getCount() {
                return pageview.size();
            }

            //宽度
            @Override
            public float getPageWidth(int position) {
                // A "rate" above 0.001 sets the page's share of the pager width, so 0.5 shows two
                // pages at once; any other value gives full width.
                if (position < pageitems.size()){
                    float rate = pageitems.get(position).getFloat("rate");
                    if (rate>0.001)
                        return rate;
                }

                return 1;
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                if (pageview.get(position).getParent()==null)
                    ((ViewPager) container).addView(pageview.get(position));
                return pageview.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return pageview.get(position).title();
            }
        };
        _pager.setAdapter(_pagerAdapter);

        // Only indexes above 0 are applied, since page 0 is where the pager starts anyway.
        if (_node.getInt("defidx")>0){
            _pager.setCurrentItem(_node.getInt("defidx"));
        }

        _pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // 1 is dragging, 2 is settling and 0 is idle. A drag that reaches idle without
                // settling runs rightAction on the last page, or leftAction or the left menu on
                // page 0 when there is more than one page.
                switch (state) {
                    case 1:
                        _paperstatus = 1;
                        MainActivity._mainActivity.closeMenu();
                        break;
                    case 2:
                        _paperstatus = 2;
                        break;
                    case 0:
                        if (_paperstatus == 2) {
                        } else if (_paperstatus == 1) {
                            if (_pager.getCurrentItem() == _pagerAdapter.getCount() - 1 && _node.get("rightPush").equals("1")) {
                                CmdHelper.viewAction(_vidx, _node.node("rightAction"), null, _trans);
                            } else if (_pager.getCurrentItem() == 0 && _pagerAdapter.getCount() > 1) {
                                if (_node.get("leftPush").equals("1")) {
                                    CmdHelper.viewAction(_vidx, _node.node("leftAction"), null, _trans);
                                } else if (_node.get("leftMenu").equals("1")) {
                                    ConfigActivity._mainActivity.openMenu();
                                }
                            }

                        }
                        // Falls through to case 3, which only breaks.
                        _paperstatus = 0;
                    case 3:
                        break;
                }
            }
        });


        // Returns the inner height as the space this view takes.
        layout.addView(_pager,layoutParams2);



        return (int)ih;
    }


    /**
     * A pager that keeps its gestures from its parent: on DOWN and MOVE that reach it, it asks the
     * parent not to intercept, so an outer pager will not swipe while the touch is inside this one.
     */
    public static class ChildViewPager extends ViewPager {

        public ChildViewPager(Context context) {
            super(context);
        }
        public ChildViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        /**
         * Optional tap callback. When it is null, a tap still makes onTouchEvent return true
         * without passing the UP on to the pager.
         */
        OnSingleTouchListener onSingleTouchListener;
        /**
         * downP holds the DOWN position and curP the latest event's position; comparing the two on
         * UP detects a tap.
         */
        PointF downP = new PointF();
        PointF curP = new PointF();
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // As any ViewPager: a drag across pages is the pager's, a tap goes on to the page's controls.
            return super.onInterceptTouchEvent(ev);
        }
        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // curP is updated before the action checks, so on UP it holds the UP position.
            curP.x = evt.getX();
            curP.y = evt.getY();
            if(evt.getAction() == MotionEvent.ACTION_DOWN){
                downP.x = evt.getX();
                downP.y = evt.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if(evt.getAction() == MotionEvent.ACTION_MOVE){
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if(evt.getAction() == MotionEvent.ACTION_UP){
                // A tap needs exactly equal coordinates. DOWN at (100,50) and UP at (100,50) call
                // onSingleTouch and return true, so the pager never sees that UP, while an UP at
                // (101,50) goes to the normal handling.
                if(downP.x==curP.x && downP.y==curP.y){
                    onSingleTouch();
                    return true;
                }
            }

            return super.onTouchEvent(evt);
        }

        /**
         * Forwards to the listener only when one is set.
         */
        public void onSingleTouch() {
            if(onSingleTouchListener!=null){
                onSingleTouchListener.onSingleTouch();
            }
        }

        public interface OnSingleTouchListener{

            public void onSingleTouch();
        }

        public void setOnSingleTouchListener(OnSingleTouchListener onSingleTouchListener) {
            this.onSingleTouchListener = onSingleTouchListener;
        }
    }

}
