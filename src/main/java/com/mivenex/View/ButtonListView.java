/*
 * Builds a grid of image buttons from a TreeNode config, each with optional text labels beneath it
 * and optional separator images between rows and columns. initView reads the sizing keys, works
 * out the cell width, height and gaps in pixels, then places every item with absolute left and top
 * margins and returns the lowest pixel used. Clicks run the item's command through CmdHelper. When
 * a shared pressed/normal background is configured, a touch listener swaps it on press.
 * setBackground(String) caches the last image name so the same asset is not loaded again.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ButtonListView extends RelativeLayout {

	private Context mContext = null;
	TreeNode _items=null;
	Map<Integer,TreeNode> _map;
	TreeNode _node = null;
	Rect _rect=null;// 　界面大小
	int _close = 0;
	/**
	 * Supplies the _sx scale factor used throughout initView; only the MyRelativeLayout
	 * constructor sets it.
	 */
	MyRelativeLayout _parent;

	/**
	 * Passed to CmdHelper.execute on every click.
	 */
	public String _trans = "";

	 Map<TextView,String> _labs = new TreeMap<TextView,String>();
	
	public ButtonListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
	}

	public ButtonListView(MyRelativeLayout parentView)
	{
		super(parentView.getContext());
		mContext = parentView.getContext();
		_parent = parentView;
	}
	
	/**
	 * Re-translates each recorded label by looking its key up again through Lang.get; the cfg
	 * argument is not read.
	 */
	public void changeLang(TreeNode cfg)
	{
		for(TextView tv:_labs.keySet())
		{
			tv.setText(Lang.get(_labs.get(tv)));
		}
	}

	/**
	 * Rebuilds the grid inside rect and returns the bottom of the last placed item plus one pixel,
	 * or 0 when the context or cfg is null or no item passes the role check.
	 */
	public int initView(TreeNode cfg, Rect rect)
	{
		if (mContext == null)
			return 0;

		if (cfg == null)
			return 0;
		int haslabel = cfg.getInt("label");
		float labelheight = cfg.getFloat("labelheight");

		float labspace = cfg.getFloat("labspace");
		
		String talign = cfg.get("align");

		_node = cfg;
		_rect = new Rect(rect);
		float hline_x = _node.getFloat("separator.horizontal.width");
		float vline_y = _node.getFloat("separator.vertical.width");
		String himg = _node.get("separator.horizontal.image");
		String vimg = _node.get("separator.vertical.image");
		int rows = _node.getInt("rows");
		int cell = _node.getInt("cell");
		this._close = this._node.getInt("close");
		_items = _node.node("items");
		if(cell>10)
			cell = 10;
		float x1 = _node.getFloat("hspace");
		float y = _node.getFloat("vspace");
		float x, h, w;

		// Fixed icon width (iw scaled by _sx) leaves the gaps to share the rest. Example: width
		// 1000, cell 4, iw 100, _sx 2 gives w 200 and x (1000-800)/5 = 40. hspace of 1 or more is
		// a scaled pixel gap. A smaller hspace is a fraction of the width, with 0.05 used at 0.005
		// or below: 1000 wide gives x 50 and w (1000-250)/4 = 187.5.
		if (_node.getInt("iw") > 0)
		{
			w = _parent._sx * _node.getInt("iw");
			x = (rect.width() - cell * w) / (cell + 1);
		}else if (x1 >= 1)
		{
			x = x1 * _parent._sx;
			w = (rect.width() - (cell + 1) * x) / cell;
		} else
		{
			x = rect.width() * (x1 > 0.005 ? x1 : 0.05F);
			w = (rect.width() - (cell + 1) * x) / cell;
		}
		
		// Height comes from ih scaled by _sx, else from hrate times the width, else the cell is
		// square.
		if (_node.getInt("ih") > 0) {
			h = _parent._sx * _node.getInt("ih");
		} else if (_node.getFloat("hrate")>0.01) {
			h = w * _node.getFloat("hrate");
		}else{
			h = w;
		}

		// A negative vspace spreads the height left over by the configured rows over rows+1 gaps.
		// A value below 1 is a multiple of the horizontal gap. Otherwise it is scaled by _sx.
		if (y < -0.00001)
		{
			float yy = rect.height() - rows * h;
			y = yy / (rows + 1);
		} else if (y < 1)
		{
			y = y * x;
		} else if (y == 0)
		{
			y = x;
		} else
		{
			y = y * _parent._sx;
		}

		int cntViews = 0;

		Iterator<String> it = _items.enumerator(-1).iterator();

		int row = 0;

		float startPos = 0, lowPos = 0;
		float il = 0;
		float skipWidth=0;
		float lableheigh=0;
		
		int size = _items.size();
		// Rows are recounted from the item count as a ceiling. Example: 7 items in 3 columns gives
		// 2 + 1 = 3. This count includes items later skipped by the role check.
		rows = (size / cell + ((size % cell) > 0 ? 1 : 0));
		float docHeigh = (rows + 1) * y + rows * h;
		float docWidth = w * cell;
		// A labelheight of 1 or more is in the config's height units and is scaled to rect. A
		// value between 0 and 1 is a fraction of the button height. Zero uses the whole rect
		// height.
		if (haslabel > 0)
		{
			if (labelheight >= 1)
			{
				lableheigh = labelheight * rect.height()/ _node.getInt("height");
			} else if (labelheight > 0)
			{
				lableheigh = labelheight * h;
			}else{
				lableheigh = rect.height();
			}
		} else
		{
			lableheigh = 0;
		}
		// An explicit "it" sets the first row's top. With center alignment, the grid is centred
		// only when it fits, and never starts above one vertical gap.
		if(!_node.get("it").isEmpty())
		{
			startPos = _node.getInt("it");
		}else
		{
			if(talign.equals("center") && !(docHeigh>rect.height()))
			{
				skipWidth = rect.height()-docHeigh;
				skipWidth = skipWidth/2;
				if(skipWidth<y)
					skipWidth = y;
				startPos += skipWidth;
			}else
			{
				startPos = y;
			}
		}
		float rowTop = 0;
		int colv = 0;
		int colh = 0;
		while (it.hasNext())
		{
			TreeNode nd = _items.node(it.next());
			// Skipped items do not advance cntViews, so the remaining items fill the grid without
			// holes.
			if (!ViewHelper.checkRole(nd))
			{
				continue;
			}
			ImageView idv = new ImageView(getContext());
			idv.setBackground(AssetsUtil.getDrawable(getContext(),nd.get("normal")));
			colh = cntViews % cell;
			float dif = x + w;
			il = colh * dif + x;
			row = cntViews / cell;
			// Each row step covers the button, the gap, the label and labspace. Example: startPos
			// 40, h 200, y 20, label 30, labspace 0 puts row 2 at 40 + 2*250 = 540.
			rowTop = startPos + (row * (h + y + lableheigh + labspace));
			RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			llp.leftMargin = (int) il;
			llp.topMargin = (int) rowTop;
			llp.width = (int) (w);
			llp.height = (int) (h);
			float rowBottom = rowTop + h;
			lowPos = rowBottom;
			colv = colh;

			lowPos = lowPos + 1;
			idv.setTag(cntViews);
			TextView lab;
			RelativeLayout.LayoutParams llp1;
			if (haslabel>0)
			{ // 如有label
				lab = new AutoFitTextView(getContext());
				lab.setTextColor(getContext().getResources().getColor(R.color.white));
				lab.setText(Lang.get(nd, "label"));
				lab.setTextSize((float) (DensityUtil.px2dip(getContext(), lableheigh) * 0.6));
				lab.setGravity(Gravity.CENTER);
				llp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
				// The label is x+w wide and shifted left by half a gap, so it spans half a gap on
				// each side of the button.
				llp1.leftMargin = (int) (il-x/2);
				llp1.topMargin = (int) ((rowBottom + DensityUtil.px2dip(getContext(), 0.5f)));
				llp1.width = (int) (dif);
				llp1.height = (int) (lableheigh);
				lowPos = llp1.topMargin + llp1.height + 1;
				
				if(nd.has("style.label"))
				{
					String x0;
					x0 = nd.get("style.label.color");
					// When a style block exists but has no color, the text falls back to black
					// instead of the default white.
					if(!x0.isEmpty())
					{
						lab.setTextColor(DensityUtil.getRgb(x0));
					}else
					{
						lab.setTextColor(DensityUtil.getRgb("000000"));
					}
					
					x0 = nd.get("style.label.font");
					if(!x0.isEmpty())
					{
						Typeface tf = FontUtil.getFont(getContext(), x0);
						if(tf!=null)
						{
							lab.setTypeface(tf);
						}
					}
					
					x0 = nd.get("style.label.background");
					if(!x0.isEmpty())
					{
						// A leading '@' names a drawable resource, applied only when ResUtil finds
						// a positive id. Anything else is loaded as an asset.
						if(x0.charAt(0)=='@')
						{
							int id1 = ResUtil.getDraw(x0);
							if(id1>0)
							{
								lab.setBackgroundResource(id1);				
							}
						}else
						{
							lab.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity,x0));						
						}
					}
				}
				
				lab.setTag(cntViews);
				addView(lab, llp1);
			}
			if(!nd.get("label.label").isEmpty())
			{
				lab = new AutoFitTextView(getContext());
				lab.setTextColor(getContext().getResources().getColor(R.color.white));
				lab.setText(nd.get("label.label"));
				lab.setTextSize((float) (DensityUtil.px2dip(getContext(), lableheigh) * 0.7));
				lab.setGravity(Gravity.CENTER);
				llp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
				llp1.leftMargin = (int) (il-x/2);
				llp1.topMargin = (int) ((rowBottom + DensityUtil.px2dip(getContext(), 0.5f)));
				llp1.width = (int) (dif);
				llp1.height = (int) (lableheigh);
				lowPos = llp1.topMargin + llp1.height + 1;
				
				if(nd.has("label.style"))
				{
					String x0;
					x0 = nd.get("label.style.color");
					if(!x0.isEmpty())
					{
						lab.setTextColor(DensityUtil.getRgb(x0));
					}else
					{
						lab.setTextColor(DensityUtil.getRgb("000000"));
					}
					
					x0 = nd.get("label.style.font");
					if(!x0.isEmpty())
					{
						Typeface tf = FontUtil.getFont(getContext(), x0);
						if(tf!=null)
						{
							lab.setTypeface(tf);
						}
					}
					
					x0 = nd.get("label.style.background");
					if(!x0.isEmpty())
					{
						if(x0.charAt(0)=='@')
						{
							int id1 = ResUtil.getDraw(x0);
							if(id1>0)
							{
								lab.setBackgroundResource(id1);				
							}
						}else
						{
							lab.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity,x0));						
						}
					}
				}
				
				lab.setTag(cntViews);
				addView(lab, llp1);
			}

			if (hline_x > 0)
			{

				// Horizontal separators are added once per row, at its first column and from the
				// second row on, inside the gap above that row.
				if ((colv == 0) && row > 0)
				{
					llp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
					llp1.leftMargin = (int) (il - x / 2);
					llp1.topMargin = (int) (startPos + row * (h + y + lableheigh) - (y - hline_x) / 2);
					llp1.width = (int) (docWidth + cell * x);
					llp1.height = (int) hline_x;
					ImageView linei = new ImageView(getContext());
					linei.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, himg));
					addView(linei, llp1);
				}
			}
			if (vline_y > 0)
			{
				if (colv == 0)
				{
					// At each row's first item, cell-1 vertical lines are placed between the
					// columns, each as tall as one row step without labspace.
					for (int i = 1; i < cell; i++)
					{
						il = i % cell;
						il = il * dif + x - (x - hline_x) / 2;
						llp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
						llp1.leftMargin = (int) il;
						llp1.topMargin = (int) (startPos + row * (h + y + lableheigh) - (y - hline_x) / 2);
						llp1.width = (int) vline_y;
						llp1.height = (int) (h + y + lableheigh);
						

						ImageView linev = new ImageView(getContext());
						linev.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, vimg));
						addView(linev, llp1);
					}
				}
			}
			
			// Without a shared background the ImageView itself is the button. Otherwise it is
			// wrapped in a container of the same size that takes the click, touch and normal
			// background.
			if(cfg.get("background.normal").isEmpty())
			{			
				idv.setOnClickListener(new MyOnClickListener(nd));
				addView(idv, llp);
			}else
			{
				RelativeLayout llv = new RelativeLayout(getContext());
				addView(llv, llp);
				
				llp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
				llp1.leftMargin = 0;
				llp1.topMargin = 0;
				llp1.width = llp.width;
				llp1.height = llp.height;
				llv.addView(idv, llp1);
				
				llv.setOnClickListener(new MyOnClickListener(nd));
				llv.setOnTouchListener(new MyOnTouchListener(llv,cfg.get("background.normal"),cfg.get("background.select")));
				llv.setBackground(AssetsUtil.getDrawable(llv.getContext(), cfg.get("background.normal")));
			}		
			cntViews++;
		}
		// Callers can use this as the content height. Later labels overwrite it with their own
		// bottom.
		return (int)lowPos;
	}

	/**
	 * Runs one item's command. It reads the close and hide flags from _node at click time, so a
	 * later initView changes them.
	 */
	class MyOnClickListener implements OnClickListener{
		TreeNode node = null;
		MyOnClickListener(TreeNode nd)
		{
			node = nd;
		}
		@Override
		public void onClick(View v) {
			if(node!=null)
			{
				// The controller pop and widget removal happen before the command executes.
				if(_node.get("close").equals("1"))
					ControllerHelper.popControler(true);
				if(_node.get("hide").equals("1"))
				{
					ConfigActivity.topActivity().removeWidget();
				}
				CmdHelper.execute(node,-1,null,false,_trans);
			}
		}
	}

	/**
	 * Shows the select image while the finger is down, moving, pressing or hovering, and the
	 * normal image for any other action such as up or cancel.
	 */
	class MyOnTouchListener implements OnTouchListener
	{
		RelativeLayout layout ;
		String normal;
		String select;
		MyOnTouchListener(RelativeLayout v,String ns,String s)
		{
			layout = v;
			normal = ns;
			select = s;
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if ((event.getAction() == MotionEvent.ACTION_DOWN) 
					|| event.getAction() == MotionEvent.ACTION_BUTTON_PRESS || event.getAction() == MotionEvent.ACTION_HOVER_ENTER || event.getAction() == MotionEvent.ACTION_MOVE) {
				layout.setBackground(AssetsUtil.getDrawable(layout.getContext(), select));
			} else {
				layout.setBackground(AssetsUtil.getDrawable(layout.getContext(), normal));
			}
			// Returning false leaves the event unconsumed, so the click listener still fires.
			return false;
		}
		
	}

	/**
	 * Holds the asset name last applied by setBackground(String), so the same name is not loaded
	 * again.
	 */
	protected String _simg = "";
	public void setBackground(String img)
	{
		if(_simg.equals(img))
		{
			return;
		}
		_simg = img;
		setBackground(AssetsUtil.getDrawable(this.getContext(), img));
	}
	
	@Override
	public void setBackgroundResource(int id)
	{
		super.setBackgroundResource(id);
		// Clearing the cache on id 0 makes the next setBackground(String) reload its image even
		// when the name is unchanged.
		if(id==0)
		{
			_simg = "";
		}
	}
	
}
