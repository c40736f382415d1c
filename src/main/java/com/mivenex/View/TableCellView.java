/*
 * Shows the children of a config tree as list rows, each drawn by a widget described in the app
 * config. listInit stores the table config and row size and attaches the adapter once. updateData
 * then copies the row tree, lists its child names in enumeration order and asks the adapter to
 * redraw. For each position the adapter calls getListView, which builds or reuses a cell, fills it
 * from the row node with that name, and wires a click that copies the row into the swap node and
 * runs the table's command. Row data and names are static, so every instance shares them.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TableCellView extends ListView {       
    TreeNode _cfg;
        
    Context _context;
	int _width, _height;
	private static TreeNode _rows = new TreeNode();
	
	protected MyAdapter _adapter;		
	private static String _wpath = "";  // widget path
	private static TreeNode _widget = null;
	/**
	 * A list position maps to a name here, and that name to its row node in _rows.
	 */
	private static List<String> _list = new ArrayList<String>();
	
	static class ViewHolder{
		public MyRelativeLayout	layout;	// inner view
		/**
		 * -1 means no widget has been created for this holder.
		 */
		public int             	vid = -1;		
	}
	
	public TableCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
	}
	
	public TableCellView(Context context) {
		super(context);
		_context = context;
	}
	
	public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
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
			return getListView(position, convertView, parent, mInflater);
		}

		@Override
		public int getCount() {
			return _list.size();
		}				
	}
	
	/**
	 * Must run before updateData, which uses the adapter created here. A later call replaces the
	 * config and size but keeps the existing adapter.
	 */
	public void listInit(TreeNode cfg, int w, int h) {
        _cfg = cfg;  
		_width = w;
		_height = h;		
		_wpath = _cfg.get("widget");
		
		if (_adapter == null) {
			_adapter = new MyAdapter(_context);
			setAdapter(_adapter);
		} 
	}
	
	/**
	 * Each call replaces the previous rows. If enumeration yields a, b, c, getCount becomes 3 and
	 * position 1 shows row b.
	 */
	public void updateData(TreeNode cfg) {
		_rows.copy(cfg);		
		_list.clear();
		
		Iterator<String> it = _rows.enumerator(-1).iterator();		
		while (it != null) {
			if (it.hasNext() == false)
				break;
			String nm = it.next();
			
			_list.add(nm);
		}
		
		_adapter.notifyDataSetChanged();
	}
	
	public int listHeight() {
		return 0;
	}
	
	public View getListView(int position, View convertView, ViewGroup parent, LayoutInflater inflate) {
		Rect rt = new Rect();
		ViewHolder holder;

		// Inner widgets are built only for a new cell. A recycled cell keeps its widget id and
		// background and only gets new field values.
		// Without a widget path there is nothing to build, so the row shows as an empty view.
		if (_cfg.get("widget").isEmpty())
			return new View(parent.getContext());
		if (convertView == null) {						
			String dpath = _cfg.get("widget");
			
			TreeNode wcfg = UtilsApp.gsAppCfg().node(dpath);
			
			holder = new ViewHolder();
			convertView = inflate.inflate(R.layout.fragment_table_panel, null);
			holder.layout = (MyRelativeLayout) convertView.findViewById(R.id.layout);
			// the row size from listInit and the row widget's design size scale the cell's items
			holder.layout._iw = _width;
			holder.layout._ih = _height;
			holder.layout._vw = wcfg.getInt("width");
			holder.layout._vh = wcfg.getInt("height");
			
			// The returned id is what updateField later uses to fill this cell's widget.
			holder.vid = ViewHelper.create(wcfg, holder.layout, rt);			
								
			convertView.setTag(holder);				
			
			String sbg =  _cfg.get("background.image");
			if (sbg.equalsIgnoreCase("transparent"))  // transparent
				holder.layout.setBackgroundResource(R.drawable.transparent);
			else if (!sbg.isEmpty()) {
				// Clearing first leaves no background when an @ reference resolves to 0 or less.
				holder.layout.setBackgroundResource(0);
				// A leading @ names a resource; any other value is an asset path loaded through
				// the main activity.
				if (sbg.charAt(0) == '@') {
					int img = ResUtil.getDraw(sbg);
					if (img > 0) 
						holder.layout.setBackgroundResource(img);
				}
				else 
					holder.layout.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, sbg));
			} 
		} 
		else 
		{
			holder = (ViewHolder) convertView.getTag();
			
			if (holder.vid == -1)
				ViewHelper.release(holder.vid);
		}
		
		// Runs for new and recycled cells alike, so each bind shows the row named at this
		// position.
		TreeNode row = _rows.node(_list.get(position));
		ViewHelper.updateField(holder.vid, row);
						
		// A new listener on each bind keeps a recycled cell's click tied to its current position.
		holder.layout.setOnClickListener(new MyOnClickListener(position));
				
		return convertView;
	}

	class MyOnLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			return false;
		}

		MyOnLongClickListener(int pos) {
			_pos = pos;
		}

		int _pos;
	}

	class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The row is looked up at click time, so the click reads whatever updateData last
			// stored at that index.
			TreeNode row = _rows.node(_list.get(_pos));			
			// The clicked row goes into the app-wide swap node before the table's command runs
			// with _cfg.
			UtilsApp.gsSwap().copy(row);
			
			// cmd
			CmdHelper.execute(_cfg, true, "");
		}
		
		MyOnClickListener(int pos) {
			_pos = pos;
		}
		
		int _pos;
	}	
	
	private View.OnClickListener btnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		}
	};		
}
