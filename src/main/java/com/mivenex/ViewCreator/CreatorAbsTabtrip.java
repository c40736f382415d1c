/*
 * Lays out the child views listed under "items" as a grid of ncel columns inside its own
 * MyRelativeLayout, optionally wrapped in a ScrollView, and treats them as tabs with one selected
 * at a time. Selection swaps backgrounds between each child's normal and selected drawables. A
 * click selects a tab and, if "bind" names another creator on the same page, sends it "sys_tabidx"
 * through updateField; this creator's own updateField applies an incoming sys_tabidx without
 * forwarding it. onResize recomputes the size, reattaches the layout and reapplies the cached
 * selection.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CreatorAbsTabtrip extends IViewCreator
{
	protected ScrollView _scroll;
	MyRelativeLayout	 _layout;
	/**
	 * Position in this list equals ChildItem._idx and the child view's tag, which is how the click
	 * handler finds its item.
	 */
	List<ChildItem>		 _childitem = new ArrayList<ChildItem>();
	/**
	 * Reset to its normal background when another tab is selected.
	 */
	ChildItem			 _lastsel;
	int 				 ncel;
	float				 cellHeight;
	float				 cellWidth;
	float				 cellHSpacing;
	float				 cellVSpacing;
	Rect				 _rect;
	
	//----------------------------------------------------------------------------------
	@Override
    public void onResize()
    {
		this.initSize();
        
		LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
		param.leftMargin = (int)il;
		param.topMargin = (int)it;
		param.width = (int)iw;
		param.height = (int)ih;				
		_layout._iw = (int)iw;
		_layout._ih = (int)ih;
			
		if (_node.get("scroll").equals("1"))
		{
			LayoutParams param2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			param2.leftMargin = param.leftMargin;
			param2.topMargin = param.topMargin;
			param2.width = (int)iw;
			param2.height = (int)ih;
			
			// The layout is detached and re-added with fresh params; its own offsets are zeroed
			// because the scroll view now carries the position.
			_scroll.removeAllViews();
			_scroll.setLayoutParams(param2);
			param.topMargin = 0;
			param.leftMargin = 0;
			_scroll.addView(_layout, param);
		}
		else
			_layout.setLayoutParams(param);		
		
		updateField(UtilsApp.gsTxnCache());
    }
	
	@Override
	public int create(final int vidx, final MyRelativeLayout parent, final TreeNode cfg, Rect rect, float scale)
	{
		// Inner bounds from the origin, filled after initSize.
		this._rect = new Rect();
		super.create(vidx, parent, cfg, rect, scale);
		this._vidx = vidx;
		this._layout = new MyRelativeLayout(parent.getContext());
		this._layout._trans = parent.trans();
		this._layout._title_height = parent._title_height;
		this._prect = new Rect(rect);
		this._node = cfg;
		this._parent = parent;
		this.initSize();
        
		LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
		param.leftMargin = (int)il;
		param.topMargin = (int)it;
		param.width = (int)iw;
		param.height = (int)ih;	
		_layout._iw = (int)iw;
		_layout._ih = (int)ih;
		// The logical size comes from the config when it is positive, otherwise from w/h.
		_layout._vw = _node.getInt("logic_width") > 0 ? _node.getInt("logic_width") : w;
		_layout._vh = _node.getInt("logic_height") > 0 ? _node.getInt("logic_height") : h;
		_rect.left = 0;
		_rect.top = 0;
		_rect.right = (int)iw;
		_rect.bottom = (int)ih;
		styleLayout(_layout);
		
		ncel = _node.getInt("cell");
		if (ncel <= 0)
			ncel = 1;

		cellWidth = parent.getX(_node.getInt("iw"));
		cellHeight = parent.getYofX(_node.getInt("ih"));
		// Leftover width is spread evenly between columns: iw 600, cellWidth 180, ncel 3 gives
		// (600−540)/2 = 30; vertical spacing reuses this unless vspace is set.
		if (ncel > 1)
			cellHSpacing = (this.iw - cellWidth*ncel)/(ncel-1);
		else
			cellHSpacing = 0;
		if (_node.getInt("vspace") > 0)
			cellVSpacing = parent.getYofX(_node.getInt("vspace"));
		else
			cellVSpacing = cellHSpacing;
		
		// create top childs		
		createChild(cfg);
		
		// visibility
		if (_node.get("visibile.default").equals("0"))
			_layout.setVisibility(View.GONE);
		
		// style layout
		if (!_node.get("style.background.color").isEmpty())
			_layout.setBackgroundColor(DensityUtil.getArgb(_node.get("style.background.color")));	
		else if (_node.has("style.layer"))
			_layout.setBackground(DensityUtil.getLayer(_node.node("style.layer")));
		if (_node.has("style.alpha"))
			_layout.setAlpha(_node.getFloat("style.alpha"));
		
		// hasspace places the layout at the caller's rect.top and returns its height; every other
		// path returns 0.
		if (_node.get("hasspace").equals("1"))
		{
			param.topMargin = rect.top;
			parent.addView(_layout, param);			
			return param.height;
		}				
		if (_node.get("scroll").equals("1"))
		{
			this._scroll = new ScrollView(parent.getContext());
			LayoutParams param2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			param2.leftMargin = param.leftMargin;
			param2.topMargin = param.topMargin;
			param2.width = (int)iw;
			param2.height = (int)ih;
			_scroll.setLayoutParams(param2);
			
			param.topMargin = 0;
			param.leftMargin = 0;
			parent.addView(_scroll, param2);			
			_scroll.addView(_layout, param);
		}
		else
			parent.addView(_layout, param);
		
		return 0;
	}
	
	//----------------------------------------------------------------------------------
	protected void createChild(final TreeNode cfg)
	{
		Rect r = new Rect();
		TreeNode items = cfg.node("items");
		float scale = cfg.getFloat("rate");
		List<IViewCreator> nodelist = ViewHelper.getViewList(_vidx);
		// Children are inserted into the page's creator list ahead of its current last entry, in
		// item order.
		Iterator<String> vv = items.enumerator(-14).iterator();
		int ii = nodelist.size();
		if (ii > 0)
			ii--;
		while (vv.hasNext())
		{
			TreeNode node = items.node(vv.next());
			IViewCreator vc = ViewHelper.newViewCreator(node.get("type"));
			// Unknown types are skipped and get no index.
			if (vc == null)
				continue;
			vc.setId(node.get("id"));
			r.set(0, 0, (int)cellWidth, (int)cellHeight);
			nodelist.add(ii, vc);
			ChildItem ci = new ChildItem(vc);
			ci._cfg = node;
			ci._idx = _childitem.size();
			_childitem.add(ci);
			vc.setTrans(_layout.trans());
			// Each child is created at cell size at the origin; grid positions are assigned
			// afterwards.
			vc.create(_vidx, _layout, node, r, scale);
			ii++;
			vc.getView().setTag(ci._idx);
			vc.getView().setClickable(true);
		    vc.getView().setOnClickListener(
					new View.OnClickListener()
					{
						public void onClick(View v)
						{
							int cidx = (int)v.getTag();
							setSelect(_childitem.get(cidx), true);				
						};
					});
		}
		
		// Only visible children take grid slots, so hidden ones leave no gaps; with ncel 3, the
		// fourth visible child (ii 3) goes to column 0, row 1, top = cellHeight + cellVSpacing.
		ii = 0;
		for (int i = 0; i < _childitem.size(); i++)
		{
			ChildItem ci = _childitem.get(i);
			View cv = ci._creator.getView();
			if (cv.getVisibility() == View.VISIBLE)
			{
			    LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				p.leftMargin = (int)(0+cellWidth*(ii%ncel)+ii%ncel*cellHSpacing);
				p.topMargin = (int)(0+(cellHeight+cellVSpacing)*(ii/ncel));
				p.width = (int)cellWidth;
				p.height = (int)cellHeight;
				cv.setLayoutParams(p);
				ii++;
			}
			// Records each child's actual visibility, replacing the GONE default.
			ci._hide = cv.getVisibility();
		}
		
		// The first tab starts selected without notifying the bound creator.
		if (_childitem.size() > 0)
			this.setSelect(_childitem.get(0), false);
	}
	
	public void setSelect(ChildItem ci, boolean dotxn)
	{
		if (_lastsel != null)
		{
			View ov = _lastsel._creator.getView();
			ov.setBackground(AssetsUtil.getDrawable(ov.getContext(), _lastsel._cfg.get("style.background.normal")));
		}
		
		View cv = ci._creator.getView();
		cv.setBackground(AssetsUtil.getDrawable(cv.getContext(), ci._cfg.get("style.background.selected")));
		_lastsel = ci;
		
		// dotxn is true only for clicks, so selections applied through updateField or at creation
		// are not forwarded to the bound creator.
		if (dotxn && !_node.get("bind").isEmpty())
		{
			IViewCreator vc = ViewHelper.getCreator(_vidx, _node.get("bind"));
			if (vc != null)
			{
				TreeNode t = new TreeNode();
				t.set("sys_tabidx", "" + ci._idx);
				vc.updateField(t);
			}
		}
	}

	//----------------------------------------------------------------------------------
	@Override
	public String getLabel()
	{
		return "";
	}

	/*
	 * about field
	 */
	@Override
	public boolean setField(TreeNode txndata)
	{	
		return true;
	}
	
	@Override
	public boolean updateField(TreeNode txndata)
	{			
		if (this.ncel != 0 && this._layout != null)
		{
			if (!txndata.get("sys_tabidx").isEmpty())
			{
				int idx = txndata.getInt("sys_tabidx");
				// An index at or beyond the child count is ignored.
				if (idx < _childitem.size())
					setSelect(_childitem.get(idx), false);
			}
		}
        return true;
    }

	@Override
	public View getView()
	{
		return _layout;
	}

	class ChildItem
	{
		public ChildItem(IViewCreator creator)
		{
			_creator = creator;
			_hide = View.GONE;
		}
		
		public IViewCreator _creator;
		public int 			_hide;
		public TreeNode		_cfg;
		public int			_idx;
	}
	
	@Override
	public boolean verify()
	{
		return false;
	}

	@Override
	public void changeLang(TreeNode cfg)
	{		
	}
}
