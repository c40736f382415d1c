/*
 * Builds a grid of selectable buttons inside a RelativeLayout and keeps track of which one is
 * chosen. When the config's field is "uuid", initView refills the shared "payinfo" transaction
 * node from the app config and lays out those entries. Otherwise it uses the "clear" transaction
 * node, and falls back to the config's own "items" when that node is empty. It sizes cells and
 * gaps from the rect and the config, adds one framed cell for each shown item, and preselects the
 * first. Clicks swap backgrounds and update _val, _msg and _module_id, which getValue, getMsg and
 * setField read afterwards, so initView must run first.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ViewCreator.ViewHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ButtonSelectView extends RelativeLayout {
	Map<Integer, RelativeLayout> _lay;
	Rect _rect;
	int _close;
	String _msg = "";
	String _val;
	/**
	 * _pay is replaced in initView; _cfg points at the same node so selection code can read the
	 * pay_<k>_value and pay_<k>_msg overrides.
	 */
	TreeNode _items, _node, _cfg, _pay = new TreeNode();
	/**
	 * Inner cell view currently shown as selected; its _node holds that item's config.
	 */
	MyRelativeLayout _cur;
	String _trans;
	private RelativeLayout _lastSel = null;
	private Context mContext;
	public ButtonSelectView(Context context) {
		super(context);
		_msg="";
		mContext = context;
	}

	public ButtonSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	/**
	 * Copies the selection's description and module id into n only when they are non-empty, so
	 * empty values never overwrite keys already in n; it always reports success.
	 */
	public boolean setField(TreeNode n) {
		if (!_msg.isEmpty())
			n.set("alert_msg", _msg);
		if (!_module_id.isEmpty())
			n.set("module_id", _module_id);
		return true;
	}

	public void changeLang(TreeNode n){

	}
	String _fld, _module_id="";
	/**
	 * Returns the cached value. When nothing is cached, it reads the selected cell's node: uuid
	 * when _fld holds the literal "_fld", value otherwise. It can return null if no value was
	 * cached and no cell is selected.
	 */
	public String getValue() {
		if (_val == null || _val.isEmpty())
			if (_cur != null && _cur._node != null) {
				if (_fld.equals("_fld"))
					_val = _cur._node.get("uuid");
				else
					_val = _cur._node.get("value");
			}
		return _val;
	}

	public String getMsg() {
		return _msg;
	}

	public int initView(MyRelativeLayout parent, TreeNode n, Rect rect) {
		Rect rt = new Rect();
		MyRelativeLayout iv;
		int h = 0;

		// Without a stored context, no views are added and the height is 0.
		if (mContext == null)
			return h;
		_fld = n.get("field");
		if (_fld.equals("uuid")) {
			_trans = "payinfo";
			// Clears and refills a node owned by the shared transaction store, so other readers of
			// "payinfo" see the freshly copied app config.
			_pay = UtilsApp.gsTrans().node(_trans);
			_pay.clear();
			_pay.copy(UtilsApp.gsAppCfg().node("payinfo"));
			_cfg = _pay;
		} else {
			_trans = "";
			_pay = UtilsApp.gsTrans().node("clear");
			_cfg = _pay;
		}
		int y, c = _pay.size();

		////////////////////// initialize  ///////////////////////////
		_node = n;
		_rect = new Rect(rect);
		int cell = _node.getInt("rows");
		int col = _node.getInt("cell");
		// Rows are ceil(count / columns). For example, 7 items in 3 columns give 7/3 + 1 = 3 rows.
		// For other column counts, an item count no larger than the column count shrinks the
		// columns to fit on one row, so 4 items with cell 5 give 4 columns and 1 row.
		if (c > 0) {
			_items = _pay;
			if (col == 1)
				y = c;
			else if (col == 2)
				y = c / 2 + ((c % 2 > 0) ? 1 : 0);
			else if (col == 3)
				y = c / 3 + ((c % 3 > 0) ? 1 : 0);
			else if (c <= col) {
				col = c;
				y = 1;
			} else
				y = c / col + ((c % col > 0) ? 1 : 0);
		} else {
			// When the source node is empty, "rows" and "cell" from the config are used as given.
			_items = _node.node("items");
			y = cell;
		}
		// From here c holds the column count used for positions.
		c = col;
		_close = _node.getInt("close");

		///////////////////// calc layout ///////////////////////////
		float w, hb = _node.getFloat("hspace"), vb = _node.getFloat("vspace"), lw, lh;

		// With a fixed item width (iw scaled by parent._sx), the leftover width is split evenly
		// over c + 1 gaps. Otherwise hspace of 1 or more is in pixels, between 0.005 and 1 it is a
		// fraction of the width, and smaller values mean 5%. For example, width 1000, 3 columns
		// and no hspace give hb 50 and w = (1000 - 200) / 3 ≈ 266.
		if (_node.getInt("iw") > 0) {
			lw = _node.getInt("iw") * parent._sx;
			hb = (int) (rect.width() - c * lw) / (c + 1);
			w = lw;
		} else if (hb >= 1)
			w = (rect.width() - (c + 1) * hb) / c;
		else if (hb > 0.005) {
			hb *= rect.width();
			w = (rect.width() - (c + 1) * hb) / c;
		} else {
			hb = (int) (rect.width() * 0.05f);
			w = (rect.width() - (c + 1) * hb) / c;
		}
		// A vspace below 1 is taken as a fraction of the item width.
		if (vb < 1)
			vb = w * vb;
		else if (vb == 0)
			vb = hb;
		// Item height comes from a scaled "ih", from the item width times "hrate", or else from
		// dividing the rect height among y rows with hb gaps.
		if (_node.getInt("ih") > 0) {
			lh = _node.getInt("ih") * parent._sx;
			if (_node.getFloat("vspace") < 1)
				vb = (int) (rect.height() - y * lh) / c;
		} else if (_node.getFloat("hrate") > 0.01) {
			lh = w * _node.getFloat("hrate");
		} else
			lh = (rect.height() - (y + 1) * hb) / y;

//////////////////////  create buttons ////////////////////////
		Set<String> keys = _items.enumerator(-1);
		Iterator<String> iterator = keys.iterator();
		int mc = _items.size();
		int r = mc / c;
		int m = mc % c;
		int rw = rect.width();
		View v;
		int k = 0;
		TreeNode node = null;
		String f;

		// node stays null when no "widget" is configured; otherwise it is the app-config template
		// drawn into every cell.
		if (_node.get("widget").isEmpty() || (f = _node.get("widget")).isEmpty())
			f = "";
		else
			node = UtilsApp.gsAppCfg().node(f);
		while (iterator.hasNext()) {
			f = iterator.next();
			n = _items.node(f);
			// uuid entries are always shown; other items only when ViewHelper.checkRole accepts
			// them. k counts only shown items, so grid positions and per-index keys stay
			// contiguous.
			if (_node.get("field").equals("uuid") || ViewHelper.checkRole(n)) {
				iv = new MyRelativeLayout(getContext());
				v = new MyRelativeLayout(getContext());
				// Column is k % c and row is k / c, with a leading gap hb on the left. For
				// example, k = 4 with c = 3 lands in column 1, row 1.
				int x = k % c;
				float left = 0 + (w + hb) * x + hb;
				float top = 0 + (lh + vb) * (k / c);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				params.leftMargin = (int) left;
				params.topMargin = (int) top;
				params.width = (int) w;
				params.height = (int) lh;
				if (_node.get("field").equals("uuid") || ViewHelper.checkRole(n)) {
					v.setTag(k);
					// The outer cell carries style.background. The inner view, one pixel smaller,
					// takes clicks and the selection images.
					addView(iv, params);
					if (!n.get("style.background").isEmpty()) {
						iv.setBackground(AssetsUtil.getDrawable(getContext(), n.node("style.background")));
					}
					params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					params.leftMargin = 0;
					params.topMargin = 0;
					params.width = (int) (w - 1);
					params.height = (int) (lh - 1);
					iv.addView(v, params);
					v.setOnClickListener(new MyItemOnClickListener(k, n));
					// Normal image priority: the item's own image, then the per-index
					// "background<k>", then the shared one.
					if (!n.get("background.normal").isEmpty()) {
						v.setBackground(AssetsUtil.getDrawable(getContext(), n.node("background.normal")));
					} else if (_node.has("background" + k + ".normal")) {
						v.setBackground(AssetsUtil.getDrawable(getContext(), _node.node("background" + k + ".normal")));
					} else
						v.setBackground(AssetsUtil.getDrawable(getContext(), _node.node("background.normal")));
					if (node != null) {
						TreeNode nd = node;

						// "widget<k>" overrides the shared widget template for this cell only.
						if (!_node.get("widget" + k).isEmpty()) {
							nd = UtilsApp.gsAppCfg().node(_node.get("widget" + k));
						}
						((MyRelativeLayout) v)._iw = (int) w;
						((MyRelativeLayout) v)._ih = (int) lh;
						((MyRelativeLayout) v)._vw = nd.getInt("width");
						((MyRelativeLayout) v)._vh = nd.getInt("height");
						rt.set(0, 0, (int) w, (int) lh);
						int wgt = ViewHelper.create(nd, (MyRelativeLayout) v, rt);
						// Binds the widget to the transaction path "<_trans>.<item key>" and fills
						// it from the item's fields.
						ViewHelper.setTrans(wgt, _trans + "." + f);
						ViewHelper.updateField(wgt, n);
					}
					((MyRelativeLayout) v)._node = n;
					// The first shown cell is preselected, and its normal image is kept in _lstImg
					// so the next click can restore it.
					if (_cur == null) {
						_cur = (MyRelativeLayout) v;
						_val = n.get("uuid");
						_msg = n.get("description");
						_module_id= n.get("module_id");
						if (!n.get("background.normal").isEmpty()) {
							_lstImg = n.node("background.normal");
							_cur.setBackground(AssetsUtil.getDrawable(getContext(), n.node("background.selected")));
						} else {
							_lstImg = _node.node("background.normal");
							_cur.setBackground(AssetsUtil.getDrawable(getContext(), _node.node("background.selected")));
						}
					}
					if (_cur == null) {
						if (_node.get("field").equals("uuid") && !_cfg.get("pay_" + k + "_value").isEmpty()) {
							_val = _cfg.get("pay_" + k + "_value");
						} else {
							_val = n.get("value");
						}
						if (_node.get("field").equals("uuid") && !_cfg.get("pay_" + k + "_msg").isEmpty()) {
							_msg = _cfg.get("pay_" + k + "_msg");
						} else {
							_msg = Lang.get(n.get("msg"));
						}
						_cur = (MyRelativeLayout) v;
						if (!n.get("background.normal").isEmpty()) {
							_lstImg = n.node("background.normal");
							_cur.setBackground(AssetsUtil.getDrawable(getContext(), n.node("background.selected")));
						} else {
							_lstImg = _node.node("background.normal");
							_cur.setBackground(AssetsUtil.getDrawable(getContext(), _node.node("background.selected")));
						}
					}
					k++;
				}
			}
		}
////////////////////// over ///////////////////////////////
		h = (int) (0 + lh + 1);
		return h;
	}

	Map<Integer, TreeNode> _map;
	/**
	 * Normal background of the current selection, put back when another cell is chosen.
	 */
	private TreeNode _lstImg;

	/**
	 * Each listener keeps its item node and display index k; the index keys the pay_<k> overrides
	 * and the background<k> images.
	 */
	class MyItemOnClickListener implements OnClickListener {
		TreeNode node;
		int index;

		MyItemOnClickListener(int indx, TreeNode n) {
			node = n;
			index = indx;
		}

		@Override
		public void onClick(View v) {
			String s;
			if (_cur != null) {
				// Restores the previously selected cell to its normal image before switching.
				_cur.setBackground(AssetsUtil.getDrawable(getContext(), _lstImg));
			}

			// Items with a description take uuid, description and module_id. Others take value and
			// msg, preferring the pay_<index> overrides when field is "uuid", and keep the
			// previous module id.
			if (node.has("description")) {
				_val = node.get("uuid");
				_msg = node.get("description");
				_module_id= node.get("module_id");
			} else {
				if (_node.get("field").equals("uuid") && !_cfg.get("pay_" + index + "_value").isEmpty())
					_val = _cfg.get("pay_" + index + "_value");
				else {
					_val = node.get("value");
				}
				if (_node.get("field").equals("uuid") && !_cfg.get("pay_" + index + "_msg").isEmpty())
					_msg = _cfg.get("pay_" + index + "_msg");
				else
					_msg = node.get("msg");
			}
			_cur = (MyRelativeLayout) v;
			// Same image priority as in initView; the item's selected image is looked up by its
			// string value.
			if (!node.get("background.normal").isEmpty()) {
				_lstImg = node.node("background.normal");
				s = node.get("background.selected");
				_cur.setBackground(AssetsUtil.getDrawable(getContext(), s));
			} else if (_node.has("background" + index + ".normal")) {
				_lstImg = _node.node("background" + index + ".normal");
				_cur.setBackground(AssetsUtil.getDrawable(getContext(), _node.node("background" + index + ".selected")));
			} else {
				_lstImg = _node.node("background.normal");
				_cur.setBackground(AssetsUtil.getDrawable(getContext(), _node.node("background.selected")));
			}
		}
	}
}
