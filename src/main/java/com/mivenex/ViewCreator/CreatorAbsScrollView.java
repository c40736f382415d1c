/*
 * Builds a horizontally paged container from the node's "items". Each item becomes a page that
 * holds its own view creator, and the pages are shown in a ViewPager, with a sliding tab strip on
 * top when "tabs" is set. create lays everything out and wires the adapter and page listener, and
 * onResize later reapplies the same geometry. When a page is selected, checkLoad runs that page's
 * didAppear command once, and the new index can be pushed to a bound creator's updateField as
 * "sys_tabidx". This class's own updateField turns such a "sys_tabidx" into a page change, and it
 * also moves the pager when the current device's door or engine values change.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.SlidingTabLayout;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.List;

public class CreatorAbsScrollView extends IViewCreator {
    ViewPager _pager;
    /**
     * Last drag state seen by the page listener: 1 while dragging, 2 once settling began, and
     * reset to 0 at idle.
     */
    int _paperstatus;
    /**
     * Tab strip container, set only when "tabs" is present; whether it is null decides if the
     * pager is pushed down by the tab height.
     */
    View _baseView = null;
    boolean _canscroll = true;
    /**
     * Page nodes in page order, with the same indices as pageview and pagevid.
     */
    ArrayList<TreeNode> pageitems = new ArrayList<TreeNode>();
    ArrayList<Integer> pagevid = new ArrayList<Integer>();
    ArrayList<MyRelativeLayout> pageview;
    SlidingTabLayout _tabs;
    PagerAdapter _pagerAdapter;
    /**
     * Read from "canscroll": true for any value but "0", false when the key is absent;
     * MyViewPager's touch and canScroll handling read it.
     */
    boolean _touch;

    /**
     * steng and stdor keep the device values seen on the last update, so updateField acts only
     * when a value changes, not on every update.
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
        // With no current device the call returns at once, so in that case even a "sys_tabidx"
        // request is ignored.
        TreeNode dev = UtilsField.curdev();
        if (dev==null)
            return true;


        // "dorlock" takes precedence, and when it is set the engine keys are not read. The pager
        // jumps to the dorlock page only on the update where lloc.dorst turns "1" (stdor not yet
        // "1"), so the user can page away while it stays "1".
        if (!_node.get("dorlock").isEmpty()){
            if (dev.get("lloc.dorst").equals("1") && !stdor.equals("1") && _pager.getCurrentItem()!=_node.getInt("dorlock")) {
                _pager.setCurrentItem(_node.getInt("dorlock"));
            }
            stdor = dev.get("lloc.dorst");
        }else if (!_node.get("engon").isEmpty()){
            // The pager jumps to "engon" when lloc.eng changes to "1" and to "engoff" only on a
            // change from "1" to "0". For example, steng "1" with eng "0" moves to engoff, and a
            // following update with "0" again does nothing.
            if (dev.get("lloc.eng").equals("1") && !steng.equals("1")){
                if (_pager.getCurrentItem()!=_node.getInt("engon"))
                    _pager.setCurrentItem(_node.getInt("engon"));
            } else if (dev.get("lloc.eng").equals("0") && steng.equals("1")) {
                if (_pager.getCurrentItem()!=_node.getInt("engoff"))
                    _pager.setCurrentItem(_node.getInt("engoff"));
            }
            steng = dev.get("lloc.eng");
        }

        // Sent by a pager that names this creator in its "bind", so two pagers can stay on the
        // same index.
        if (!node.get("sys_tabidx").isEmpty()){
            _pager.setCurrentItem(node.getInt("sys_tabidx"));
        }

        return true;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public void onResize() {
        // Recomputes il, it, iw and ih and repeats the layout from create. With tabs, the strip
        // takes the top vh pixels and the pager the rest; for example, ih 600 and vh 84 gives a
        // pager at it+84 with height 516.
        initSize();
        float vh=0;

        RelativeLayout.LayoutParams layoutParams1=null;
        if (_baseView!=null) {
            // 42 dp converted to pixels is the tab strip height, the same value create uses.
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
        // Only each page's stored sizes are updated here; the page layout params set in create are
        // left as they were.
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
        // Cleared first because onResize uses _baseView to decide whether space is reserved for
        // tabs.
        _baseView=null;

        super.create(vidx, layout, node, frame, scale);
        _vidx=vidx;
        _trans=layout.trans();
        _prect=new Rect(frame);
        _node=node;
        _parent=layout;
        initSize();

        _pager=new MyViewPager(layout.getContext());

        if (!_node.get("canscroll").isEmpty()){
            _touch= !_node.get("canscroll").equals("0");
        }
        else
            _touch=false;

        RelativeLayout.LayoutParams layoutParams1=null;
        RelativeLayout.LayoutParams layoutParams2=null;
        float vh=0;
        // With tabs, layoutParams1 places the strip in the top vh pixels and layoutParams2 places
        // the pager below it. Without tabs, the pager fills the whole inner frame and
        // layoutParams1 stays null.
        if (!_node.get("tabs").isEmpty()) {
            _baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.layout_tab_sliding, null);
            _tabs=(SlidingTabLayout)_baseView.findViewById(R.id.tl_1);
            _tabs.setTabSpaceEqual(true);

            vh = DensityUtil.dip2px(layout.getContext(), 42);
            layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams1.leftMargin = (int) il;
            layoutParams1.topMargin = (int) (it);
            layoutParams1.width = (int) (iw);
            layoutParams1.height = (int) (vh);
            layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams2.leftMargin = (int) il;
            layoutParams2.topMargin = (int) (it+vh);
            layoutParams2.width = (int) (iw);
            layoutParams2.height = (int) (ih-vh);
        }
        else{
            layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams2.leftMargin = (int) il;
            layoutParams2.topMargin = (int) (it);
            layoutParams2.width = (int) (iw);
            layoutParams2.height = (int) (ih);
        }

        pageview=new ArrayList<MyRelativeLayout>();

        List<IViewCreator> v2=ViewHelper.getViewList(_vidx);

        // Item keys are copied into a list and visited in that order, which becomes the page
        // order. An item whose "type" yields no creator is skipped and gets no page.
        ArrayList<String> ks=new ArrayList<String>(snode.enumerator(-14));
        int firstdcidx=-1;
        int fvidx=vidx;
        for (String k : ks) {
            TreeNode iNode=snode.node(k);
            IViewCreator ic=ViewHelper.newViewCreator(iNode.get("type"));
            if (ic==null)
                continue;
            ic.setId(iNode.get("id"));
            // A page with "new_vid" = "1" gets its own view id and creator list. Every page
            // appends its view id to pagevid, so pagevid indices line up with pageitems.
            if (iNode.get("new_vid").equals("1")) {
                fvidx=ViewHelper.getViewId();
                v2=ViewHelper.geViewListForce(fvidx);
                pagevid.add(fvidx);
            } else {
                fvidx=_vidx;
                v2=ViewHelper.getViewList(_vidx);
                pagevid.add(fvidx);
            }
            // Remembers the first page that has a didAppear command, so the displayed page's load
            // can be triggered once after the adapter is attached.
            if (firstdcidx<0 && iNode.has("didAppear"))
                firstdcidx = pageitems.size();
            // Marks the page as not yet loaded; checkLoad flips this to "1" the first time the
            // page is shown.
            iNode.set("sys_page_load","0");

            // Each page is a container of the pager's inner width and its height less the tab
            // strip. The child creator gets a frame at 0,0 of the full view size w by h, and rc is
            // reset for every page.
            MyRelativeLayout pagev = new MyRelativeLayout(layout.getContext());
            pagev._iw = (int) iw;
            pagev._ih = (int) (ih-vh);
            pagev._vw = w;
            pagev._vh = h;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.width = (int) iw;
            layoutParams.height = (int) (ih-vh);
            pagev.setLayoutParams(layoutParams);
            rc.set(0, 0, (int) pagev._vw, (int) pagev._vh);
            // The creator is added to the view list of fvidx before its create runs.
            v2.add(ic);
            ic.create(fvidx, pagev, iNode, rc, scale);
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
                // pages side by side. Zero or anything up to 0.001 falls back to full width.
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

            // Pages are built up front and destroyItem removes nothing, so a page is added to the
            // pager only the first time and is reused after that.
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

        // Only indexes above 0 are applied, since the pager starts on page 0 anyway.
        if (_node.getInt("defidx")>0){
            _pager.setCurrentItem(_node.getInt("defidx"));
        }

        // The displayed page is loaded up front, since onPageSelected does not fire for the
        // initial page.
        if (firstdcidx>=0)
            checkLoad(_pager.getCurrentItem());

        // The tab strip is hooked up after the adapter is set, because it builds its tabs from the
        // adapter's page titles. It is added to layout before the pager.
        if (_baseView!=null){
            _tabs.setViewPager(_pager);
            layout.addView(_baseView,layoutParams1);
        }

        _pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int i = _pager.getCurrentItem();
                checkLoad(i);

                // With "bind" set, the creator with that id in the same view list receives the new
                // index as "sys_tabidx".
                if (!_node.get("bind").isEmpty()){
                    IViewCreator ic=ViewHelper.getCreator(_vidx,_node.get("bind"));
                    if (ic!=null){
                        TreeNode bruleNode=new TreeNode();
                        bruleNode.set("sys_tabidx",""+position);
                        ic.updateField(bruleNode);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // States follow ViewPager: 1 is dragging, 2 is settling and 0 is idle. A drag that
                // settled has already moved or snapped the pager, so idle after 2 does nothing.
                // Idle straight after 1 means the drag ended without settling, which the code
                // treats as a push at the first or last page.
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
                            // On the last page, rightPush "1" runs rightAction. On page 0 with
                            // more than one page, leftPush runs leftAction, or else leftMenu opens
                            // the menu. With a single page, only the right action can fire,
                            // because page 0 is also the last page.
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
                        // After the reset, case 0 falls through to case 3, which only breaks.
                        _paperstatus = 0;
                    case 3:
                        break;
                }
            }
        });


        // The pager is added after the tab strip, and the inner height ih is returned as the
        // height this view takes.
        layout.addView(_pager,layoutParams2);



        return (int)ih;
    }

    protected void checkLoad(int i) {
        // The size check runs before pageitems.get(i). pagevid holds one view id per page, so
        // pagevid.get(i) belongs to page i.
        if (pageitems.size()>i && pageitems.get(i).has("didAppear") && pageitems.get(i).get("sys_page_load").equals("0")) {
            pageitems.get(i).set("sys_page_load", "1");
            String cmd = pageitems.get(i).get("didAppear");
            if (!cmd.isEmpty())
                CmdHelper.ctrlAction(cmd, pagevid.get(i), "");
        }
    }

    /**
     * Pager whose paging follows the enclosing creator's _touch flag and which leaves horizontal
     * drags to map views inside its pages.
     */
    public class MyViewPager extends ViewPager {
        public MyViewPager(Context context) {
            super(context);
        }

        public MyViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            return super.dispatchTouchEvent(ev);
        }

        @Override
        protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
            // Returning true tells the pager that the touched view can scroll by dx, so the pager
            // does not take the drag for paging. Map views always get the drag. A pager of this
            // class counts as scrollable when _touch is true, and all other views use the default
            // check.
            boolean ret=false;
            Log.i("viewpager",v.getClass().getName());

            if (v.getClass().getName().equals("com.baidu.mapapi.map.MapView")){
                ret = true;
            }
            else if (v.getClass().getName().equals("com.mivenex.ViewCreator.CreatorAbsScrollView$MyViewPager")) {
                ret = _touch || super.canScroll(v, checkV, dx, x, y);
            } else if (v.getClass().getName().equals("com.amap.api.maps.MapView")
                    || v.getClass().getName().equals("com.amap.api.maps.SupportMapFragment")
            || v.getClass().getName().equals("com.google.android.gms.maps.MapView")
            ||v.getClass().getName().equals("com.google.android.gms.maps.SupportMapFragment")) {
                ret = true;
            }else if (v.getClass().getName().equals("com.mivenex.ViewCreator.CreatorAbsScrollView2$MyViewPager")){
                ret=true;
            }
            else
                ret = super.canScroll(v, checkV, dx, x, y);
            return ret;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // When _touch is true, the pager does not handle its own touch events.
            if (_touch){
                return false;
            }

            return super.onTouchEvent(ev);
        }
    }

}
