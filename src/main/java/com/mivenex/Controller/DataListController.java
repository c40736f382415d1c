/*
 * A list screen whose rows arrive through server notifications. When shown, it registers for
 * notifications and runs the configured "didAppear" action, at most once every 3 seconds. onNotify
 * accepts only messages whose "sys_head.code" equals the configured "txncode", copies "body.rows"
 * into _rows, and refreshes the adapter on the UI thread. The adapter builds each cell from the
 * app-config layout named by "tbcell", scales it to the screen width, and fills it with that row's
 * fields. It unregisters on disappear.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.List;

public class DataListController extends ConfigController {

    /**
     * Holds a copy of the latest rows. _list keeps their keys in enumerator order, so adapter
     * position i shows _rows.node(_list.get(i)).
     */
    protected TreeNode _rows = new TreeNode();
    private List<String> _list = new ArrayList<>();

    private ListView mListView;
    private MyListAdapter _adapter;

    /**
     * Time in milliseconds when the didAppear action last ran. It starts at 0, so the first
     * appearance always runs the action.
     */
    public long queryTime = 0;
    public DataListController(Context pCxt) {
        super(pCxt);
        _context = pCxt;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void onResize() {
        onResizeView(0);
        setBackground("form");
        ViewHelper.onResize(_vid);
    }

    @Override
    public void viewDidLoad() {

        this.findView();
        this.initView();
        initFormTitleView();
        setBackground("form");
        setTouchBack(mListView, false);
    }

    private void initView() {
        // loadView must build the views under _vid before the "listview" creator can be looked up.
        // Without that creator, no adapter is attached and mListView stays null.
        this.loadView(0);

        IViewCreator creator = ViewHelper.getCreator(_vid, "listview");

        if (creator != null) {
            mListView = (ListView) creator.getView();
            _adapter = new MyListAdapter(_context);
            mListView.setAdapter(_adapter);
        }
    }

    /**
     * Example: the action runs on the first appearance. If the screen reappears 2 seconds later it
     * is skipped, and 4 seconds later it runs again and resets queryTime.
     */
    public void viewDidAppear() {
        ControllerHelper.regNotify(this);
        // Re-run the appear action at most once every 3 seconds
        if (_vcfg != null && System.currentTimeMillis() - queryTime > 3000) {
            queryTime = System.currentTimeMillis();
            String act = _vcfg.get("didAppear");
            if (!act.isEmpty()) {
                CmdHelper.ctrlAction(act, _vid, _trans);
            }
        }
        super.viewDidAppear();
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
        ControllerHelper.unregNotify(this);
    }

    @Override
    public void refreshData(int flag, TreeNode vals) {
    }

    @Override
    public void onNotify(TreeNode head, TreeNode body) {
        TreeNode node = body.node("body");
        if (body.get("sys_head.code").equals(_vcfg.get("txncode"))) {
            setData(body.node("body.rows"));
        }
    }

    /**
     * Clears both collections before copying, so rows from an earlier reply never remain. The copy
     * runs on the caller's thread; only the adapter notification is posted to the UI thread.
     */
    public void setData(TreeNode rows) {
        _list.clear();
        _rows.clear();
        _rows.copy(rows);

        for (String key : _rows.enumerator(-1)) {
            _list.add(key);
        }

        MainActivity._mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                _adapter.notifyDataSetChanged();
            }
        });
    }

    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if (_list == null) return 0;
            if (_vcfg.get("tbcell").isEmpty()) return 0;
            return _list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            Rect rect = new Rect();

            if (convertView == null) {
                String tbv = _vcfg.get("tbcell");
                if (tbv.isEmpty()) return null;
                TreeNode tbcfg = UtilsApp.gsAppCfg().node(tbv);

                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.fragment_table_panel, null);

                holder.layout = (MyRelativeLayout) convertView.findViewById(R.id.layout);
                holder.layout._iw = ConfigActivity._width;
                // Scales the configured cell height by the screen width, multiplying before
                // dividing so integer truncation happens only once. Example: a 750×100 layout on a
                // 1080-wide screen gives 100*1080/750 = 144.
                holder.layout._ih = tbcfg.getInt("height") * ConfigActivity. _width / tbcfg.getInt("width");
                holder.layout._vw = tbcfg.getInt("width");
                holder.layout._vh = tbcfg.getInt("height");

                holder.vid = ViewHelper.create(tbcfg, holder.layout, rect);

                convertView.setTag(holder);

                // The cell background comes from "background.image": "transparent" uses the
                // transparent drawable, a value starting with "@" is looked up as a resource, and
                // any other non-empty value loads an asset drawable.
                String viewback = _cfg.get("background.image");
                if (viewback.equalsIgnoreCase("transparent")) {
                    holder.layout.setBackgroundResource(R.drawable.transparent);
                } else if (!viewback.isEmpty()) {
                    holder.layout.setBackgroundResource(0);
                    if (viewback.charAt(0) == '@') {
                        int res_id = ResUtil.getDraw(viewback);
                        if (res_id > 0) {
                            holder.layout.setBackgroundResource(res_id);
                        }
                    } else {
                        Drawable d = AssetsUtil.getDrawable(ConfigActivity._mainActivity, viewback);
                        holder.layout.setBackgroundDrawable(d);
                    }
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
                if (holder.vid == -1) {
                    ViewHelper.release(holder.vid);
                }
            }

            TreeNode field = _rows.node(_list.get(position));

            // Gives each row's views their own trans path, for example _trans "list" with key "3"
            // gives "list.3".
            ViewHelper.setTrans(holder.vid, _trans+"."+_list.get(position));
            ViewHelper.updateField(holder.vid, field);

            return convertView;
        }

    }

    /**
     * Per-cell state stored in the view tag. vid stays -1 until ViewHelper.create assigns the
     * built view id.
     */
    public final class ViewHolder {
        public int vid = -1;
        public MyRelativeLayout layout;
    }

}
