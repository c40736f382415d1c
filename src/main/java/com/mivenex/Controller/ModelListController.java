/*
 * Shows a scrollable list of rows held under the "modules" node of the shared transaction store,
 * drawing each row from a widget layout named in the view config. viewDidLoad points _rows at that
 * node and empties it, inflates the page, then builds the list and title bar. viewDidAppear
 * registers for notifications and may fire a configured command; onNotify takes responses whose
 * code matches a configured code and passes their rows to setData. setData copies the rows into
 * _rows and their keys into _list, and the adapter turns each key back into a row node to build
 * and fill a widget view scaled to the screen width.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ModelListController extends ConfigController {

    private ListView mListView;

    private MyListAdapter _adapter;

    protected RelativeLayout _root;

    static final int MODE_QUERY = 1;
    static final int MODE_PREV  = 2;
    static final int MODE_NEXT  = 3;
    int _mode;

    /**
     * Key of the shared transaction node, and also the prefix of each row's binding path
     * ("modules.<key>") in getView.
     */
    private String ltrans = "modules";
    protected TreeNode _models = new TreeNode();
    protected TreeNode _rows = null;

    /**
     * Row keys in display order; the adapter indexes this by position and looks each key up in
     * _rows.
     */
    private List<String> _list = new ArrayList<String>();

    private View mBaseView;
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
    Calendar dateAndTime=Calendar.getInstance();

    public onHisListCallback mCall = null;

    public long queryTime = 0;
    public long _init = 0;

    private long mQryDate;
    private int mIndex;
    /**
     * Becomes 1 after the first empty txncode response, so only that first empty reply is ignored
     * by onNotify.
     */
    private int _show = 0;

    public ModelListController(Context context){
        super(context);
        _context = context;
    }

    @Override
    public String getName(){
        return this.getClass().getSimpleName();
    }

    @Override
    public void viewDidLoad() {
        // _rows is the shared node itself, so clearing it drops any rows left from an earlier
        // visit before the list is drawn.
        _rows = UtilsApp.gsTrans().node(ltrans);
        _rows.clear();

        findView();
        initView();
        initTitleView();

        // Marks the data as not yet requested; viewDidAppear sets it to 1 once it fires the
        // didAppear command.
        _loaded = 0;
    }

    @Override
    protected void findView() {
        // Inflated with no parent, so explicit layout params are supplied when the view is added
        // below.
        mBaseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_listview, null);

        _titleView = (TitleBarView) mBaseView.findViewById(R.id.title_bar);
        mListView = (ListView) mBaseView.findViewById(R.id.list);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = 0;
        params.topMargin  = 0;
        params.width      = ConfigActivity._width;
        params.height     = ConfigActivity.appheight();
        addView(mBaseView, params);

        _root = this;
    }

    protected void initTitleView() {
        _titleView.setBtnLeftOnclickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ControllerHelper.popControler(false);
            }
        });
        // The title bar is set up with different flags only when this role setting is "0";
        // otherwise its default setup stays.
        if(DataHelper.getcfg("role.menurole.mod_list_add").equals("0")) {
            _titleView.setCommonTitle(1, 0, 0, 0);
        }
    }

    /*
     * 初始化视图
     */
    private void initView() {
        int height;
        Rect rect = new Rect();

        // The default height is read before the context check, and the configured height can only
        // raise it.
        height = (int) getResources().getDimension(R.dimen.fragment_title_head);
        if(_context == null) {
            return;
        }

        //获取标题栏高度
        if(_vcfg.has("titlebar.layout.height")) {
            // Converts the configured dp value to pixels and keeps it only if larger; e.g. a 48px
            // default and 30dp at density 2 gives 60px, which is used.
            int tmp = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
            if(tmp > height) {
                height = tmp;
            }
        }
        String image = _vcfg.get("background.image");
        if(!image.isEmpty()) {
            // Clears any existing background resource before setting the asset drawable.
            mListView.setBackgroundResource(0);
            mListView.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, image));
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin  = 0;
        layoutParams.width      = ConfigActivity._width;
        // The title view's height includes the ConfigActivity._sttop offset, while the rect given
        // to initView uses the bare title height.
        layoutParams.height     = ConfigActivity._sttop + height;
        _titleView.setLayoutParams(layoutParams);

        rect.left   = 0;
        rect.top    = 0;
        rect.right  = ConfigActivity._width;
        rect.bottom = height;
        _titleView.initView(rect);
        _titleView.setConfig(this, _vcfg);

        _adapter  = new MyListAdapter(_context);
        // No divider, so row widgets sit directly against each other.
        mListView.setDividerHeight(0);
        mListView.setAdapter(_adapter);

        _vcfg.get("mode").equals("desc");
    }

    public void setData(TreeNode data) {
        // The key list is emptied before the copy so the adapter never looks up a key that is no
        // longer in _rows.
        _list.clear();
        _rows.clear();
        _rows.copy(data);

        data.enumerator(-1).iterator();
        UtilsField.modules();

        // With no current device, _rows still holds the copied rows but _list stays empty, so the
        // list shows nothing.
        if(UtilsField.curdev() == null) {
            _adapter.notifyDataSetChanged();
            return ;
        }
        // Row order on screen follows the order in which enumerator(-1) yields the keys.
        for (String key : _rows.enumerator(-1)) {
            _list.add(key);
        }
        _adapter.notifyDataSetChanged();
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();

        // Pairs with unregNotify in viewDidDisappear, so responses reach this list only while it
        // is visible.
        ControllerHelper.regNotify(this);
        if(_vcfg != null) {
            String tips = _vcfg.get("tips");
            if(!tips.isEmpty())    ToastUtil.makeText(Lang.get(tips), Gravity.CENTER);
            // Publishes the configured module id in the shared swap store under
            // "module.module_id".
            UtilsApp.gsSwap().set("module.module_id", _vcfg.get("module_id"));
            String didAppear = _vcfg.get("didAppear");
            if(!didAppear.isEmpty()) {
                // Runs the configured command with this view's id and transaction node, typically
                // the request whose reply arrives in onNotify.
                CmdHelper.ctrlAction(didAppear, this._vid, this._trans);
                _loaded = 1;
            }
        }
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();

        ControllerHelper.unregUpdate(this);
        ControllerHelper.unregNotify(this);
    }

    @Override
    public void onNotify(TreeNode swap, TreeNode para) {
        TreeNode data = para.node("body.rows");

        String code = para.get("sys_head.code");
        // Messages without a response code are ignored.
        if(code.isEmpty()) return ;
        if(code.equals(_vcfg.get("txncode"))) {
            // The first empty txncode reply leaves the list as it is; later replies always call
            // setData, so a second empty reply clears the list.
            if (data.size() == 0 && _show == 0){
                _show = 1;
            } else {
                setData(data);
            }

        } else if(code.equals(_vcfg.get("addcode"))) {
            // Add, delete and update replies each replace the whole list with the rows they
            // return.
            setData(para.node("body.rows"));
        } else if(code.equals(_vcfg.get("delcode"))) {
            setData(para.node("body.rows"));
        } else if(code.equals(_vcfg.get("updcode"))) {
            setData(para.node("body.rows"));
        }
    }

    @Override
    public void refreshData(int id, TreeNode para){

    }

    public interface onHisListCallback {
        public void playHistory();
    }

    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public MyListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if(_list == null) return 0;
            return _list.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are addressed by position into _list, not by item object or id.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int paddingLeft, paddingTop;
            TreeNode  rowata;
            String widget;

            Rect rect = new Rect();
            ViewHolder holder;
            TreeNode info = _rows.node(_list.get(position));

            // A recycled row first releases the widget it held and drops its child views, so each
            // row keeps only one live widget.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
                if(holder.vid != -1) {
                    ViewHelper.release(holder.vid);
                }
                holder.layout.removeAllViews();
            } else {
                convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
                holder = new ViewHolder();
                holder.layout = (MyRelativeLayout) convertView.findViewById(R.id.layout);
                // On-screen width is set once, when the holder is created; only the height and
                // design size change per row.
                holder.layout._iw = ConfigActivity._width;
            }
            // Rows with bind "1" always use the widget's own size; other rows use their own height
            // when it is positive.
            if(info.get("bind").equals("1")) {
                widget    = _vcfg.get("table.sections.widget");
                rowata    = UtilsApp.gsAppCfg().node(widget);
                // On-screen height keeps the widget's aspect ratio at full screen width; e.g. a
                // 320x80 widget on a 1080px screen gives 80*1080/320 = 270.
                holder.layout._ih = rowata.getInt("height") * ConfigActivity._width / rowata.getInt("width");
                holder.layout._vw = rowata.getInt("width");
                holder.layout._vh = rowata.getInt("height");
            } else {
                widget = _vcfg.get("table.sections.widget");
                rowata = UtilsApp.gsAppCfg().node(widget);
                if(info.getInt("height") > 0) {
                    // The row's own height is scaled by the same factor; e.g. height 120 with
                    // widget width 320 on 1080px gives 405.
                    holder.layout._ih = info.getInt("height") * ConfigActivity._width / rowata.getInt("width");
                    holder.layout._vw = rowata.getInt("width");
                    holder.layout._vh = info.getInt("height");
                } else {
                    holder.layout._ih = rowata.getInt("height") * ConfigActivity._width / rowata.getInt("width");
                    holder.layout._vw = rowata.getInt("width");
                    holder.layout._vh = rowata.getInt("height");
                }
            }
            if(widget.isEmpty())    return null;

            rect.left  = 0;
            rect.top   = 0;
            // The rect is in the widget's design units (_vw by _vh), while _iw by _ih is the
            // on-screen size.
            rect.right = (int) holder.layout._vw;
            rect.bottom= (int) holder.layout._vh;
            // The returned view id is kept in the holder so it can be released when the row is
            // recycled.
            holder.vid = ViewHelper.create(rowata, holder.layout, rect);
            convertView.setTag(holder);

            String bgimg = rowata.get("background.image");
            // "transparent" in any letter case uses the transparent drawable; a leading '@' names
            // a resource, applied only when found (id > 0); any other value is loaded from assets.
            if(bgimg.equalsIgnoreCase("transparent")) {
                holder.layout.setBackgroundResource(R.drawable.transparent);
            } else if(!bgimg.isEmpty()){
                holder.layout.setBackgroundResource(0);
                if(bgimg.charAt(0) == '@') {
                    int id = ResUtil.getDraw(bgimg);
                    if(id > 0)    holder.layout.setBackgroundResource(id);
                } else {
                    holder.layout.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, bgimg));
                }
            }
            /* 设置组件大小 */
            RelativeLayout.LayoutParams imgParams;
            try {
                paddingLeft = 0;
                paddingTop  = 0;
                imgParams   = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                imgParams.leftMargin = paddingLeft;
                imgParams.topMargin  = paddingTop;
                // Sizes the row to the scaled width and height computed above.
                imgParams.width      = holder.layout._iw;
                imgParams.height     = holder.layout._ih;
                holder.layout.setLayoutParams(imgParams);
            } catch (Exception ee) {

            }
            // Binds the widget to this row's node in the transaction store, "modules.<key>".
            ViewHelper.setTrans(holder.vid, ltrans+"."+_list.get(position));
            ViewHelper.updateField(holder.vid, info);

            return convertView;
        }
    }

    static class ViewHolder {
        /**
         * -1 means no widget has been created for this holder yet, so there is nothing to release.
         */
        public int        vid = -1;
        public MyRelativeLayout  layout;
    }
}
