/*
 * Shows a vertical list of rows described by the "items" node of a config tree, each row with a
 * title and an optional icon, arrow, background, text colour and font. listInit stores the config
 * and calls updateData. updateData copies the item keys into _list in enumeration order, applies
 * the section sizing and background, and creates the adapter on first use. The adapter hands every
 * row to getListView, which finds the row config by key through _list and _rows. A tap on a row
 * removes the top activity's widget and runs the row's config as a command.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TableListView extends ListView {
    TreeNode        _cfg;
    private TreeNode                 _rows       = null;
    private List<String>             _list       = new ArrayList<String>();
    protected TableListView.MyAdapter              _adapter;

    /**
     * _iheight is the pixel height of one row plus its spacing when section.height is set, and 0
     * means the dimension resource is used instead. _lheight is added once to the total and is
     * only ever set to 0 here.
     */
    private int      _iheight = 0, _lheight = 0;

    /**
     * Row width in pixels, applied to each inflated row when section.height is set. It is only
     * read here, so callers must set it before rows are inflated.
     */
    public   int  _width = 0;
    Context   _context   = null;

    public TableListView(Context context) {
        super(context);
        _context = context;
    }

    /**
     * Must run before viewDidAppear, updateData or listHeight, since they all read _cfg or the
     * adapter.
     */
    public void listInit(TreeNode cfg) {
        _cfg = cfg;
        updateData();
    }

    /**
     * Example: 4 rows with _iheight 90 give 360 pixels. Without section.height the row count is
     * multiplied by the table_list_item_height dimension, which needs the adapter that updateData
     * creates.
     */
    public float listHeight(){
        if ( _iheight > 0 ) {
            return _list.size() * _iheight + _lheight;
        }
        return _adapter.getCount() * this.getResources().getDimension(R.dimen.table_list_item_height);
    }

    /**
     * Refreshes only after a first updateData has created the adapter, so a call before listInit
     * does nothing.
     */
    public void viewDidAppear() {
        if (_adapter != null ) {
            updateData();
        }
    }

    public void updateData() {
        // Cleared first so keys from a previous config do not remain. The order of _list is the
        // display order.
        _list.clear();
        _rows = _cfg.node("items");

        Iterator<String> it = _rows.enumerator(-1).iterator();
        while(it !=null && it.hasNext()){
            String key = it.next();
            _list.add(key);
        }

        this.setDivider(null);

        String bg = _cfg.get("section.background");
        // Both values are in dp and are converted to pixels. The spacing counts toward the row
        // height only when the height is positive.
        int h = _cfg.getInt("section.height"), sp = _cfg.getInt("section.space");
        if ( h > 0) {
            _iheight =  DensityUtil.dip2px(this.getContext(), h) +  DensityUtil.dip2px(this.getContext(), sp);
            _lheight = 0;
        }
        if ( !bg.isEmpty() ) {
            this.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, bg));
        }
        // The adapter is created once and kept. Later calls only notify it, so the list rebinds
        // from the new _list.
        if (_adapter == null ) {
            _adapter = new MyAdapter(_context);
            this.setAdapter(_adapter);
        }
        _adapter.notifyDataSetChanged();
    }

    public View getListView(int position, View convertView, ViewGroup parent, LayoutInflater inflater){
        TableListView.ViewHolder holder;

        // Sizing is applied only when a view is inflated. Recycled views reuse the holder stored
        // in their tag and keep their sizes.
        if (convertView == null) {
            holder = new TableListView.ViewHolder();
            convertView = inflater.inflate(R.layout.fragment_table_list_item,null);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
            holder.line  = convertView.findViewById(R.id.div_line);
            holder.root  = (RelativeLayout) convertView.findViewById(R.id.lroot);
            holder.layout= (RelativeLayout) convertView.findViewById(R.id.layout);
            holder.lay_layout1  = (RelativeLayout) convertView.findViewById(R.id.lay_layout1);
            int h = _cfg.getInt("section.height"), w = _cfg.getInt("section.width"), sp = _cfg.getInt("section.space");
            if ( h > 0) {
                h =  DensityUtil.dip2px(this.getContext(), h);
                sp =  DensityUtil.dip2px(this.getContext(), sp);
                // The inner lay_layout1 takes the row height, while layout and root take height
                // plus spacing, so the spacing shows as a gap under each row.
                RelativeLayout.LayoutParams glp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                glp.leftMargin = 0;
                glp.topMargin = 0;
                glp.width = _width;
                glp.height = h;
                holder.lay_layout1.setLayoutParams(glp);

                RelativeLayout.LayoutParams glp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                glp2.leftMargin = 0;
                glp2.topMargin = 0;
                glp2.width = _width;
                glp2.height = h + sp;
                holder.layout.setLayoutParams(glp2);

                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
                lp.width = _width;
                lp.height = h + sp;
                holder.root.setLayoutParams(lp);
            }
            convertView.setTag(holder);
        }else {
            holder  = (TableListView.ViewHolder ) convertView.getTag();
        }
        // Rows are looked up by position in _list and then by key in _rows, so both must come from
        // the same updateData call.
        TreeNode cfg = _rows.node(_list.get(position));
        String icon = cfg.get("icon"), arrow= cfg.get("arrow");
        String bg   = cfg.get("background");
        String color= cfg.get("textcolor");
        String font = cfg.get("textfont");
        holder.title.setText(Lang.get(cfg, "title"));
        if (!icon.isEmpty()) {
            holder.img.setImageBitmap(AssetsUtil.getBitmap(parent.getContext(), icon));
        }
        if (!arrow.isEmpty()) {
            holder.arrow.setImageBitmap(AssetsUtil.getBitmap(parent.getContext(), arrow));
        }

        // "transparent", in any case, uses the transparent drawable. A value starting with '@' is
        // resolved as a resource name and skipped when no id is found, and any other non-empty
        // value is loaded as an asset drawable. Any non-empty value other than "transparent" also
        // hides the divider line and clears the outer layout's background.
        if (bg.equalsIgnoreCase("transparent")) {
            holder.lay_layout1.setBackgroundResource(R.drawable.transparent);
        } else if (!bg.isEmpty()) {
            holder.line.setVisibility(View.GONE);
            holder.layout.setBackgroundResource(0);
            if (bg.charAt(0) == '@') {
                int id = ResUtil.getDraw(bg);
                if (id > 0) {
                    holder.lay_layout1.setBackgroundResource(id);
                }
            } else {
                holder.lay_layout1.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, bg));
            }
        }

        if ( !color.isEmpty() ) {
            holder.title.setTextColor(DensityUtil.getRgb(color));
        }
        if ( !font.isEmpty() ) {
            Typeface typeface = FontUtil.getFont(parent.getContext(), font);
            if (typeface != null) {
                holder.title.setTypeface(typeface);
            }
        }
        // A new listener is made on every bind, so a recycled view always clicks for its current
        // position.
        holder.layout.setOnClickListener(new MyOnClickListener(position));

        return convertView;
    }

    class MyOnClickListener implements View.OnClickListener{
        int _pos;

        MyOnClickListener(int pos) {
            _pos = pos;
        }

        @Override
        public void onClick(View v) {
            // The row config is read at click time, so it reflects _list and _rows as they stand
            // after the latest updateData.
            TreeNode cfg = _rows.node(_list.get(_pos));
            ConfigActivity.topActivity().removeWidget();
            CmdHelper.execute(cfg, false, "");
        }
    }

    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter(Context context){
            mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return _list.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getListView( position, convertView, parent, mInflater);
        }
    }

    /**
     * Caches a row's subviews so that recycled rows skip findViewById.
     */
    static class ViewHolder
    {
        public TextView title;
        public ImageView    img, arrow;
        public RelativeLayout root, layout, lay_layout1;
        public View          line;
    }
}
