/*
 * Builds a container view from a config node: a MyRelativeLayout that holds the node's child
 * controls, optionally wrapped in a vertical or horizontal scroll view, styled from the node and
 * shown or hidden as data arrives. create sizes the layout, builds the children through
 * ViewHelper, applies style and the click action, and attaches everything to the parent. onResize
 * and onTrigger later re-apply the size. updateField drives visibility and per-value styles. The
 * last data node that updateField sees is kept in updswap for the click action.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsGroupView extends IViewCreator {

	protected HorizontalScrollView _hscroll;// 水平滚动容器
	protected ScrollView _scroll;// 滚动容器
	MyRelativeLayout _layout;
	/**
	 * Copy of the last data node given to updateField when saveswap is 1; the click handler copies
	 * it into the global swap's cmd node.
	 */
	TreeNode updswap = new TreeNode();
	/**
	 * Child area in the layout's own coordinates, from (0,0) to (iw,ih); it is created before
	 * super.create and filled once the size is known.
	 */
	Rect _rect;

	@Override
	public void onResize() {
		MyRelativeLayout parent = _parent;
		initSize();
		if (_node.has("style.layer")) {
			_layout.setBackground(DensityUtil.getLayer(_node.node("style.layer")));
		}

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		_layout._iw = (int) iw;
		_layout._ih = (int) ih;

		// 滚动视图
		if (_node.get("scroll").equals("1") && _scroll != null) {
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp2.leftMargin = lp.leftMargin;
			lp2.topMargin = lp.topMargin;
			lp2.width = (int) iw;
			lp2.height = (int) ih;
			_scroll.removeAllViews();
			_scroll.setLayoutParams(lp2);

			// The scroll view carries the offset, so the inner layout sits at (0,0) inside it.
			lp.topMargin = 0;
			lp.leftMargin = 0;
			_scroll.addView(_layout, lp);
		}
		else if (_node.get("horizontal").equals("1") && _hscroll != null) {
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp2.leftMargin = lp.leftMargin;
			lp2.topMargin = lp.topMargin;
			lp2.width = (int) iw;
			lp2.height = (int) ih;
			_hscroll.removeAllViews();
			_hscroll.setLayoutParams(lp2);

			lp.topMargin = 0;
			lp.leftMargin = 0;
			_hscroll.addView(_layout, lp);
		}
		else {
			_layout.setLayoutParams(lp);

		}
	}

	@Override
	public int create(int vidx, final MyRelativeLayout parent, TreeNode node, Rect rect, float density) {
		_rect = new Rect();
		super.create(vidx, parent, node, rect, density);
		_vidx = vidx;
		_layout = new MyRelativeLayout(parent.getContext());
		_layout._title_height = parent._title_height;
		// 容器可以弹出动画、旋转动画等超出父视图范围的动画
		_layout.setClipToPadding(false);
		_layout.setClipChildren(false);
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = node;
		_parent = parent;
		initSize();

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);// 宽高包裹内容

		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		_layout._iw = (int) iw;
		_layout._ih = (int) ih;
		// Logical size used by children; a logic_width or logic_height of 0 or less falls back to
		// w or h.
		_layout._vw = _node.getInt("logic_width") > 0 ? _node.getInt("logic_width") : w;
		_layout._vh = _node.getInt("logic_height") > 0 ? _node.getInt("logic_height") : h;

		_rect.left = 0;
		_rect.top = 0;
		_rect.right = (int) iw;
		_rect.bottom = (int) ih;
		// 加入子面板
		createChild(node);
		// ih is read again here because createChild may have replaced it with the children's
		// height when auto_height is 1.
		lp.height = (int) ih;
		onShowLayout(_layout);

		if (_node.get("visibile.default").equals("0")) {
			_layout.setVisibility(View.GONE);
		}

		// Background order is image, then color, then layer; only the first one present is
		// applied.
		if (!_node.get("style.background.image").isEmpty()) {
			Drawable dw = AssetsUtil.getDrawable(parent.getContext(), _node.get("style.background.image"));
			_layout.setBackground(dw);
		} else if (!_node.get("style.background.color").isEmpty()) {
			int color = DensityUtil.getArgb(_node.get("style.background.color"));
			_layout.setBackgroundColor(color);
		} else if (_node.has("style.layer")) {
			_layout.setBackground(DensityUtil.getLayer(_node.node("style.layer")));
		}

		if (_node.has("style.alpha")) {
			_layout.setAlpha(_node.getFloat("style.alpha"));
		}
		if (_node.get("clickable").equals("1")) {
			_layout.setClickable(true);
			_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (_node.has("action")) {
						// The swap is filled just before the action runs, so the command sees the
						// fields of the most recent data update.
						if (_node.get("saveswap").equals("1")) {
							TreeNode swap = UtilsApp.gsSwap();
							swap.node("cmd").copy(updswap);
						}
						CmdHelper.viewAction(_vidx, _node, null, _trans);
					}
				}
			});
		}

		// With hasspace, the layout is placed at the caller's rect.top and its height is returned
		// so the caller can move past it; every other path returns 0.
		if (_node.get("hasspace").equals("1")) {
			lp.topMargin = rect.top;
			parent.addView(_layout, lp);
			return lp.height;
		} else if (_node.get("scroll").equals("1")) {
			// 滚动视图
			_scroll = new ScrollView(parent.getContext());
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp2.leftMargin = lp.leftMargin;
			lp2.topMargin = lp.topMargin;
			lp2.width = (int) iw;
			lp2.height = (int) ih;
			_scroll.setLayoutParams(lp2);

			lp.topMargin = 0;
			lp.leftMargin = 0;
			parent.addView(_scroll, lp2);
			_scroll.addView(_layout, lp);
		}
		else if (_node.get("horizontal").equals("1")) {
			_hscroll = new HorizontalScrollView(parent.getContext());
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp2.leftMargin = lp.leftMargin;
			lp2.topMargin = lp.topMargin;
			lp2.width = (int) iw;
			lp2.height = (int) ih;
			_hscroll.setLayoutParams(lp2);

			lp.topMargin = 0;
			lp.leftMargin = 0;
			parent.addView(_hscroll, lp2);
			_hscroll.addView(_layout, lp);
		} else {
			parent.addView(_layout, lp);
		}
		_gv = _layout;
		return 0;
	}
	// 创建的子控件都放入自己的view容器中
	protected void createChild(TreeNode node) {
		// Children are laid out on a copy, so _rect keeps the original child area. With
		// auto_height, the height is taken from the copy as ViewHelper.create leaves it: top 0 and
		// bottom 240 gives ih 240.
		Rect rect = new Rect(_rect);
		ViewHelper.create(node, _layout, rect, _vidx);

		if (_node.get("auto_height").equals("1")) {
			// 按子控件实际占用的高度重新设置自身高度
			ih = rect.bottom - rect.top;
			_layout._ih = (int) ih;
		}
	}

	/**
	 * 被通知加载数据
	 */
	@Override
	public boolean updateField(TreeNode node) {
		// Returns true in every case; the layout is null until create has run.
		if (_layout == null)
			return true;// view还未创建，忽略
		if (_node.get("saveswap").equals("1")) {
			updswap.clear();
			updswap.copy(node);
		}
		TreeNode whennode = _node.node("visibile");
		String field = _node.get("field");
		String v = null;
		// The value comes from the data node's field when one is named, else from the view's
		// binding; with neither, v stays null and visibility is left alone.
		if (!field.isEmpty()) {
			v = node.get(field);
		} else if (ViewHelper.hasBind(_node)) {
			v = ViewHelper.getBind(_node);
		}

		if (v != null) {// 没有字段也没有绑定时跳过隐藏判断
			// Example: an empty value maps to the key empty when visibile.empty is set, otherwise
			// to default. A value with no entry in visibile also falls back to default. Anything
			// other than 1 or true (in any case) hides the layout.
			if (v.isEmpty()) {
				if (!whennode.get("empty").isEmpty())
					v = "empty";
				else
					v = "default";
			}
			String toggle = whennode.get(v);
			if (toggle.isEmpty())
				toggle = whennode.get("default");

			if (toggle.equals("1") || toggle.equalsIgnoreCase("true")) {
				// onShowLayout runs only on a change from hidden to visible, not on every update.
				if (_layout.getVisibility() != View.VISIBLE) {
					onShowLayout(_layout);
					_layout.setVisibility(View.VISIBLE);
				}
			} else {
				if (_layout.getVisibility() != View.GONE) {
					_layout.setVisibility(View.GONE);
				}
			}
		}

		if (!_node.get("stylefield").isEmpty()) {
			// The style key comes from the data: a value of 2 selects the style2 node.
			if (!node.get(_node.get("stylefield")).isEmpty()) {
				updateStyle(node.get(_node.get("stylefield")));
			}
		}
		return true;
	}

	public void updateStyle(String style) {
		TreeNode node = null;
		// Falls back to the base style node when no suffixed one exists. Color wins over layer,
		// and alpha is applied on its own; the background image is not read again here.
		if (_node.has("style" + style)) {
			node = _node.node("style" + style);
		} else {
			node = _node.node("style");
		}
		if (!node.get("background.color").isEmpty()) {
			int color = DensityUtil.getArgb(node.get("background.color"));
			_layout.setBackgroundColor(color);
		} else if (node.has("layer")) {
			_layout.setBackground(DensityUtil.getLayer(node.node("layer")));
		}

		if (node.has("alpha")) {
			_layout.setAlpha(node.getFloat("alpha"));
		}
	}

	@Override
	public void onTrigger(TreeNode node) {
		if (_layout == null)
			return;
		String trigger_event = node.get("trigger_event");
		boolean pop = false;
		// pop_updown toggles between max_height and min_height; other trigger events are ignored.
		if (trigger_event.equals("pop_updown")) {
			int min_height = _node.getInt("min_height");
			int max_height = _node.getInt("max_height");
			if (max_height <= 0)
				return;// 没设置最大高度,不能弹
			RelativeLayout.LayoutParams olp = (RelativeLayout.LayoutParams) _layout.getLayoutParams();
			// Compares the current pixel height with max_height scaled by the parent's _sx.
			// Example: max_height 200, _sx 1.5 and a height of 300 give f1 0, so the layout
			// collapses to min_height and pop is false; any other height expands it to max_height.
			float f1 = olp.height - max_height * _parent._sx;
			if (Math.abs(f1) < 1) {
				_node.set("pheight", "" + min_height);
				pop = false;
			} else {
				_node.set("pheight", "" + max_height);
				pop = true;
			}
			// The new pheight is stored on the node before initSize runs, and the existing layout
			// params are reused with the values that follow.
			initSize();
			olp.leftMargin = (int) il;
			olp.topMargin = (int) it;
			olp.width = (int) iw;
			olp.height = (int) ih;
			_layout.setLayoutParams(olp);
		} else
			return;
		if (pop) {
			_layout.setAnimation(ConfigActivity.getPopUpAnimation());
		} else {
			_layout.setAnimation(ConfigActivity.getPopDownAnimation());
		}

		ViewHelper.onResize(_vidx);
	}

	@Override
	public View getView() {
		return _layout;
	}

	@Override
	public String getLabel() {
		return "";
	}

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public boolean setField(TreeNode node) {
		return true;
	}

	@Override
	public void changeLang(TreeNode fontoffset) {

	}
}
