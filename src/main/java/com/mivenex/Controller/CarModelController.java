/*
 * Runs a three-level picker for car brand, series and model in a list with an index side bar, then
 * writes the chosen values back into the fields of the view that opened it and closes. Each query
 * places its parameters in the shared swap node and fires a command action; the reply arrives
 * later in onNotify, which loads the rows into the adapter. Tapping a row stores its text,
 * advances _page and queries the next level, and the model tap ends in onFinish. Notifications are
 * received only between viewDidAppear, which registers this controller, and viewDidDisappear,
 * which unregisters it.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gjiazhe.wavesidebar.ContactsAdapter;
import com.gjiazhe.wavesidebar.WaveSideBar;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

public class CarModelController extends ConfigController {
    protected RelativeLayout _root;

    protected MyRelativeLayout _layout;

    private ListView              mListView;
    private View                  mBaseView;

    private ContactsAdapter _adapter;
    private RecyclerView rvContacts;

    private WaveSideBar sideBar;

    // 页面内容
    String _mode;        // 配置中的模式
    String _page;        // 当前页: brand, series, model
    String _sbrand = ""; // 已选的汽车品牌
    String _sseries= ""; // 已选的汽车车系
    String _smodel = ""; // 用于将最终选择的车型写回字段

    /**
     * Each tap records the row text for the current level, then sets the title and _page before
     * querying, so doQuery("series") or doQuery("model") runs while the new level is already
     * current. A tap on the model level resets _page to brand so a later reopen starts from the
     * top, then calls onFinish.
     */
    AdapterView.OnItemClickListener     onItemclick     = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
            if(_page.equals("brand")) {         // 选中品牌, 进入车系
                _sbrand = _adapter.getItemText(position);
                _titleView.setTitleText(Lang.get("lang.usr.mnglist.series"));
                _page = "series";
                doQuery("series");
            } else if(_page.equals("series")) {
                _sseries = _adapter.getItemText(position);
                _titleView.setTitleText(Lang.get("lang.usr.mnglist.model"));
                _page = "model";
                doQuery("model");
            } else {
                _smodel = _adapter.getItemText(position);
                _page = "brand";
                onFinish();
            }
        }
    };

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * The context is also kept in _context, which initView checks before laying out.
     */
    public CarModelController(Context context) {
        super(context);
        _context = context;
    }

    /**
     * findView must run before initView, because initView sets layout params and the adapter on
     * the views that findView creates.
     */
    @Override
    public void viewDidLoad() {
        findView();
        initView();
        initTitleView();

        _loaded  = 0;
    }

    @Override
    protected void findView() {
        // Clearing the children first means a repeated call replaces the title bar and list rather
        // than stacking a second set.
        removeAllViews();

        _root  = this;

        _titleView = new TitleBarView(getContext());
        _layout= new MyRelativeLayout(getContext());
        rvContacts= new RecyclerView(getContext());
        sideBar   = new WaveSideBar(getContext());

        addView(_titleView);
        addView(_layout);

        _layout.addView(rvContacts);
        _layout.addView(sideBar);

        // 基于Layout上的绝对坐标
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        // The whole controller is sized to the full screen width and the application height.
        layoutParams.width = ConfigActivity._width;
        layoutParams.height = ConfigActivity.appheight();
        this.setLayoutParams(layoutParams);

        this.setBackgroundColor(getResources().getColor(R.color.white));

        _root = this;
    }

    protected void initTitleView()
    {
        // The back button pops this controller without calling onFinish, so nothing is written
        // back to the originating fields.
        _titleView.setBtnLeftOnclickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ControllerHelper.popControler(false);
            }
        });

    }

    private void initView() {
        Rect rect = new Rect();
        int dftHeadHeight = (int)this.getResources().getDimension(R.dimen.fragment_title_head);
        if(_context == null) {
            return;
        }

        int titleHeight = dftHeadHeight;

        // The title height is the larger of the default dimension and the configured dip value
        // converted to pixels; for example, 50 dip at density 2 gives 100 px, which beats a
        // default of 88 px.
        if(_vcfg.has("titlebar.layout.height"))
        {
            int cfgHeight = DensityUtil.dip2px(this.getContext(), _vcfg.getInt("titlebar.layout.height"));
            titleHeight = cfgHeight > titleHeight ? cfgHeight : titleHeight;
        }

        // Both the page and the mode start from the configured mode, so the config picks the level
        // of the first query. Any value other than series or model falls through to the brand
        // query.
        _page = _mode = _vcfg.get("mode");

        // 背景图
        String bgImg = _vcfg.get("background.image");
        if(!bgImg.isEmpty()) {
            rvContacts.setBackgroundResource(0);
            rvContacts.setBackgroundDrawable( AssetsUtil.getDrawable(ConfigActivity._mainActivity, bgImg));
        }

        // view1
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // In full-screen mode the title area also covers the status bar, so its height grows by
        // _sttop.
        if(ScreenUtil.showFullScreen()) {
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.width = ConfigActivity._width;
            layoutParams.height = ConfigActivity._sttop + titleHeight;
        } else {
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.width = ConfigActivity._width;
            layoutParams.height = titleHeight;
        }

        _titleView.setLayoutParams(layoutParams);

        rect.left = 0;
        rect.top = 0;
        rect.right = ConfigActivity._width ;
        rect.bottom = titleHeight;
        _titleView.initView(rect);
        _titleView.setConfig(this, _vcfg);

        // layout
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams2.leftMargin = 0;
        layoutParams2.topMargin = titleHeight;
        layoutParams2.width = ConfigActivity._width;
        // The content area sits directly under the title and takes the rest of the application
        // height.
        layoutParams2.height = ConfigActivity.appheight()-  titleHeight ;
        _layout.setLayoutParams(layoutParams2);

        //list
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // In full-screen mode the list is pushed down by _sttop and shortened by the same amount.
        // For example, with appheight 1920, titleHeight 100 and _sttop 60, the list gets a 60 top
        // margin and a height of 1760.
        if(ScreenUtil.showFullScreen()) {
            layoutParams3.leftMargin = 0;
            layoutParams3.topMargin = ConfigActivity._sttop;
            layoutParams3.width = ConfigActivity._width ;
            layoutParams3.height = ConfigActivity.appheight()-  titleHeight - ConfigActivity._sttop;
        } else {
            layoutParams3.leftMargin = 0;
            layoutParams3.topMargin = 0;
            layoutParams3.width = ConfigActivity._width;
            layoutParams3.height = ConfigActivity.appheight() - titleHeight;
        }
        rvContacts.setLayoutParams(layoutParams3);

        // side bar
        RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if(ScreenUtil.showFullScreen()) {
            // The side bar is inset on the left by the converted amount, and its width is reduced
            // by twice that amount so the inset matches on both sides.
            layoutParams4.leftMargin = DensityUtil.px2dip(getContext(), 8);
            layoutParams4.topMargin = ConfigActivity._sttop;
            layoutParams4.width = ConfigActivity._width - DensityUtil.px2dip(getContext(), 16);
            layoutParams4.height = ConfigActivity.appheight() - titleHeight - ConfigActivity._sttop;
        } else {
            layoutParams4.leftMargin = DensityUtil.px2dip(getContext(), 8);
            layoutParams4.topMargin = 0;
            layoutParams4.width = ConfigActivity._width - DensityUtil.px2dip(getContext(), 16);
            layoutParams4.height = ConfigActivity.appheight() - titleHeight;
        }
        sideBar.setLayoutParams(layoutParams4);


        _adapter = new ContactsAdapter("widget.tableView.carbrand");
        rvContacts.setLayoutManager(new LinearLayoutManager(this.getContext()));
        rvContacts.setAdapter(_adapter);

        _adapter.setOnItemClickListener(onItemclick);

        // 绑定侧边条点击事件
        sideBar.setOnSelectIndexItemListener(new WaveSideBar.OnSelectIndexItemListener() {
            @Override
            public void onSelectIndexItem(String index) {
                // The row position is counted in the order the adapter's data enumerates, so this
                // relies on the list showing rows in that same order. The first row whose idx
                // equals the tapped letter is scrolled to the top; if no row matches, the list
                // does not move.
                int pos = 0;
                TreeNode cur_cn = _adapter.getData();
                for(String key: cur_cn.enumerator(-1)) {
                    TreeNode elem = cur_cn.node(key);
                    if(elem.get("idx").equals(index)) {
                        ((LinearLayoutManager) rvContacts.getLayoutManager()).scrollToPositionWithOffset(pos, 0);
                        break;
                    }
                    pos ++;
                }
            }
        });
    }

    // 关闭返回车型等信息
    private void onFinish() {
        {
            // The originating view's fields are read first, so any value not picked on this screen
            // keeps its existing content when the node is written back. Only non-empty picks
            // overwrite it.
            TreeNode fields = new TreeNode();

            // With no originating view id, nothing is written back, but the screen still closes
            // below.
            if (_ori_vid > 0) {
                ViewHelper.setField(_ori_vid, fields);

                if (!_sbrand.isEmpty())
                    fields.set("vel_brand",  _sbrand);

                if (!_sseries.isEmpty())
                    fields.set("vel_series", _sseries);

                if (!_smodel.isEmpty())
                    fields.set("vel_model",  _smodel);

                ViewHelper.updateField(_ori_vid, fields);
            }
        }

        // 固定关闭
        ControllerHelper.popControler(false);
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();

        // 注册返回包回调
        ControllerHelper.regNotify(this);

        // 距上次查询超过3秒才刷新
        if(_vcfg != null) {
            // The list is refreshed only when more than 3000 ms have passed since the last
            // refresh. For example, reappearing 2 seconds after a query reuses the rows already
            // shown. The timestamp is updated before the query is sent.
            if(System.currentTimeMillis() - queryTime > 3000) {
                queryTime = System.currentTimeMillis();

                doQuery("");
            }
        }
    }

    public void doQuery(String page) {
        // Parameters go into the shared swap node returned by UtilsApp.gsSwap() rather than into
        // the call, so the action reads them from there.
        TreeNode fields = new TreeNode();
        TreeNode syswap = UtilsApp.gsSwap();
        String txnCode = _vcfg.get("source");

        if (_ori_vid > 0) {
            ViewHelper.setField(_ori_vid, fields);
        }

        // An empty page means re-query the current level; viewDidAppear uses this form.
        if(page.isEmpty())
            page = _page;

        // 按已选的品牌、车系查询下一级
        if(txnCode.equals("update")) {
            syswap.set("car.file_type", _vcfg.get("file_type"));

            if (page.equals("series")) {
                // With no brand picked on this screen, for example when the config starts directly
                // at series, the brand comes from the originating view's vel_brand field.
                if (_sbrand.isEmpty()) {
                    syswap.set("car.brand", fields.get("vel_brand"));
                } else {
                    syswap.set("car.brand", _sbrand);
                }
                CmdHelper.ctrlAction("actions.update.101418_series", -1, _trans);
            } else if (page.equals("model")) {
                // Brand and series are taken from the originating fields when no series was picked
                // here; otherwise this screen's picks are used, with the brand falling back to the
                // originating field when none was picked on this screen.
                if (_sseries.isEmpty()) {
                    syswap.set("car.brand", fields.get("vel_brand"));
                    syswap.set("car.series", fields.get("vel_series"));
                } else {
                    syswap.set("car.brand", _sbrand.isEmpty() ? fields.get("vel_brand") : _sbrand);
                    syswap.set("car.series", _sseries);
                }
                CmdHelper.ctrlAction("actions.update.101418_model", -1, _trans);
            } else {
                CmdHelper.ctrlAction("actions.update.101418_brand", -1, _trans);
            }
        } else {
            if(page.equals("series")) {
                if(_sbrand.isEmpty()) {
                    UtilsApp.gsSwap().set("car.brand", fields.get("vel_brand"));
                } else {
                    UtilsApp.gsSwap().set("car.brand",   _sbrand);
                }
                CmdHelper.ctrlAction("actions.device.201212", -1, _trans);
            } else if(page.equals("model")) {
                // On the device path the model query sets only car.series, taken from this
                // screen's pick or else from the originating vel_series field.
                if(_sseries.isEmpty()) {
                    UtilsApp.gsSwap().set("car.series", fields.get("vel_series"));
                } else {
                    UtilsApp.gsSwap().set("car.series", _sseries);
                }
                CmdHelper.ctrlAction("actions.device.201213", -1, _trans);
            } else {
                CmdHelper.ctrlAction("actions.device.201211", -1, _trans);
            }
        }
    }

    /**
     * Time in milliseconds of the last refresh started by viewDidAppear; queries started by row
     * taps do not update it.
     */
    public long queryTime = 0;

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();

        ControllerHelper.unregNotify(this);
    }

    @Override
    public void onNotify(TreeNode head, TreeNode packet) {
        // packet: 返回包, 交易码在sys_head.code, 数据行在body.rows
        if(_vcfg == null)
            return;
        // The reply's transaction code comes from sys_head.code, and its rows come from body.rows.
        String modeValue = _vcfg.get("mode");

        // 解析行
        packet.node("body");
        String txnCode = _vcfg.get("txncode");
        String txn = packet.get("sys_head.code");

        {
            // For 101418 replies the rows replace the adapter data in the same way whatever the
            // configured mode, and _page is left as it is.
            if(txn.equals("101418")) {
                if(modeValue.equals("series")) {
                    if(_adapter!= null)
                        _adapter.setData(packet.node("body.rows"));
                }else if(modeValue.equals("model")) {
                    if(_adapter!= null)
                        _adapter.setData(packet.node("body.rows"));
                } else {
                    if(_adapter!= null)
                        _adapter.setData(packet.node("body.rows"));
                }
            } else {
                // Each device code matches one query in doQuery. Setting _page to the level the
                // rows belong to keeps the next tap in onItemClick advancing from the right level,
                // even for a refresh started from viewDidAppear. Replies with any other code are
                // ignored.
                if (txn.equals("201211")) {
                    if(_adapter != null)
                        _adapter.setData(packet.node("body.rows"));
                    _page = "brand";
                } else if(txn.equals("201212")) {
                    if(_adapter != null)
                        _adapter.setData(packet.node("body.rows"));
                    _page = "series";
                } else if(txn.equals("201213")) {
                    if(_adapter != null)
                        _adapter.setData(packet.node("body.rows"));
                    _page = "model";
                }
            }
        }
    }

    @Override
    public void refreshData(int data_chg_type, TreeNode data_recv)
    {
    }
}
