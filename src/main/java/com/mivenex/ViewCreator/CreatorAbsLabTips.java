/*
 * Builds a text label, optionally preceded by an icon, that shows trip or notification details of
 * the current device. create styles the label from style.label.* keys, sets its initial text,
 * hides it unless visibile.default is "1", adds the icon and label to the parent and makes a click
 * run the map history action. updateField maps an action value through the visibile node to decide
 * visibility and, when shown, rewrites the text from the current device: mode "lab" gives a
 * localised message, any other mode a formatted timestamp. onResize shifts the label right when an
 * icon exists so both layouts agree.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

/*
 * 车辆信息 控制类
 */
public class CreatorAbsLabTips extends IViewCreator {
	TextView _label;
	String _hidden_field;
    ImageView _img;

	// 语言改变
	@Override
	public void changeLang(TreeNode langs) {
		// field names another key of the same node; that key's value wins over the localised label
		// when non-empty.
		if (!Lang.get(_node, "field").isEmpty()) {// 外部标签
			String v = _node.get(_node.get("field"));// 字段值
			if (!v.isEmpty()) {
				_label.setText(v);
			} else {
				_label.setText(Lang.get(_node, "label"));
			}
		} else {
			_label.setText(Lang.get(_node, "label"));
		}
	}

	@Override
	public void onResize() {// 重新放置尺寸和位置
		initSize();
		// 创建布局参数
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// 对象对齐
		lp.leftMargin = (int) il;
		if (_img != null) {
			// 0.7 of the parent height clears the icon, which sits from 0.1 to 0.7 of that height,
			// e.g. 10 to 70 px for a 100 px parent.
			lp.leftMargin = (int) (lp.leftMargin + _prect.height() * 0.7);
		}
		lp.topMargin = (int) it;
		lp.width = (int) iw;
		lp.height = (int) ih;
		_label.setLayoutParams(lp);
	}

	@Override
	public boolean verify() {
		return false;
	}

	// 初始化控件
	@Override
	public int create(int viewidx, MyRelativeLayout parentview, TreeNode node,
			Rect prect, float trans) {
		super.create(viewidx, parentview, node, prect, trans);
		_label = new TextView(parentview.getContext());
		_vidx = viewidx;
		_trans = parentview.trans();
		_prect = new Rect(prect);
		_node = node;
		_parent = parentview;
		initSize();

		// 布局参数
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.leftMargin = (int) il;
		layout.topMargin = (int) it;
		layout.width = (int) iw;
		layout.height = (int) ih;

		// 设置文本对齐方式
		_label.setGravity(UtilsField.getTextAlignment(_node.node("style.label")));
		// Provisional size; the block below always sets it again.
		_label.setTextSize(DensityUtil.px2dip(parentview.getContext(),
				ih));
		if (!Lang.get(node, "field").isEmpty()) {// 外部标签
			String v = node.get(node.get("field"));// 字段值
			if (!v.isEmpty()) {
				_label.setText(v);
			} else {
				_label.setText(Lang.get(node, "label"));
			}
		} else {
			_label.setText(Lang.get(node, "label"));
		}

		// 设置文本大小
		if (!_node.get("style.label.size").isEmpty()) {
			// Values below 1 are a fraction of the height in dp, passed without a unit (sp), e.g.
			// 40 dp times 0.5 gives 20; values of 1 or more are absolute dp.
			if (_node.getDouble("style.label.size") < 1) {
				_label.setTextSize((float) (DensityUtil.px2dip(parentview.getContext(),
						ih) * _node.getDouble("style.label.size")));
			} else {
				_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						(float) _node.getDouble("style.label.size"));
			}
		} else {
			// Without a configured size the text fills 85% of the height.
			_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DensityUtil.px2dip(parentview.getContext(), ih)
							* 0.85f);
		}
		// 字体颜色
		if (_node.has("style.label")) {
			String color = _node.get("style.label.color");
			if (!color.isEmpty()) {
				_label.setTextColor(DensityUtil.getRgb(color));
			} else {
				_label.setTextColor(parentview.getContext().getResources()
						.getColor(android.R.color.black));
			}
		} else {
			_label.setTextColor(parentview.getContext().getResources()
					.getColor(android.R.color.black));
		}
		// 设置标签字体
		String font = _node.get("style.label.font");
		if (!font.isEmpty()) {
			Typeface ttFont = FontUtil.getFont(parentview.getContext(), font);
			if (ttFont != null) {
				_label.setTypeface(ttFont);
			}
		}
		// 设置标签加粗
		if (_node.get("style.label.bold").equals("1")) {
			_label.getPaint().setFakeBoldText(true);
		}

		// 标签背景
		String label_bg = node.get("style.label.background");
		// A background image takes precedence; the layer is used only when no image is named.
		if (!label_bg.isEmpty()) {
			_label.setBackground(AssetsUtil.getDrawable(_label.getContext(),
					label_bg));
		} else {
			if (node.has("style.label.layer")) {
				_label.setBackground(DensityUtil.getLayer(node
						.node("style.label.layer")));
			}
		}
		// 默认隐藏
		if (!node.get("visibile.default").equals("1")) {
			_label.setVisibility(View.GONE);
		}

		// 获取隐藏字段
		_hidden_field = node.get("visibile.field");
		if (_hidden_field.isEmpty())
			_hidden_field = node.get("field");

		// 绑定字段
		if (ViewHelper.hasBind(node)) {
			TreeNode action = new TreeNode();
			action.set(_node.get("field"), ViewHelper.getBind(node));
			updateField(action);
		}
        
        //添加图标
        String icon = _node.get("icon");
        if(!icon.isEmpty()){
            RelativeLayout.LayoutParams lpi = new RelativeLayout.LayoutParams(
                                                                              RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                              RelativeLayout.LayoutParams.MATCH_PARENT);
            // The icon is a square of 0.6 times the parent height, 0.1 of the height from the
            // left, and the label is pushed 0.7 of the height to its right.
            lpi.topMargin = (int)(layout.topMargin + prect.height()*0.0f);
            lpi.width = (int)(prect.height()*0.6);
            lpi.height = (int)(prect.height()*0.6f);
            lpi.leftMargin = (int)(layout.leftMargin + prect.height()*0.1);
            layout.leftMargin = (int)(layout.leftMargin + prect.height()*0.7);
            _img = new ImageView(parentview.getContext());
            _img.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, icon));
            parentview.addView(_img, lpi);// 增加到界面
        }

		// 设置点击
		_label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TreeNode curdev = UtilsField.curdev();// 获取当前设备信息
				if (curdev != null) {
                    curdev.get("noti_code");
                    CmdHelper.ctrlAction("actions.map.showHistory", -1, _trans);
				}
			}
		});

		parentview.addView(_label, layout);// 增加到界面
		// Only nodes with hasspace report their height to the caller; others take no vertical
		// space.
		if (_node.has("hasspace")) {
			return layout.height;
		} else {
			return 0;
		}
	}

	// 更新字段显示
	@Override
	public boolean updateField(TreeNode action) {
		TreeNode node = _node.node("visibile");
		_node.get("field");
		// A null action changes nothing and still reports success.
		if (action == null)
			return true;
		// 根据字段判断显示
		if (!_hidden_field.isEmpty()) {
			// The action value is looked up as a key in the visibile node, e.g. value "2" with
			// visibile.2 = "1" shows the label; an unknown key falls back to visibile.default.
			String v = action.get(_hidden_field);
			if (v.isEmpty()) {
				if (!node.get("empty").isEmpty()) {
					v = "empty";
				} else {
					v = "default";
				}
			}
			v = node.get(v);
			if (v.isEmpty()) {
				v = node.get("default");
			}

			// 显示隐藏
			if (v.equals("1") || v.equals("true")) {
				if (_label.getVisibility() == View.GONE) {
					_label.setVisibility(View.VISIBLE);
				}
			} else {
				if (_label.getVisibility() == View.VISIBLE) {
					_label.setVisibility(View.GONE);
				}
				// A hidden label returns early and keeps its old text.
				return true;
			}
		}
		// 设置显示
		if (_label != null) {
			TreeNode curdev = UtilsField.curdev();
            String mode = _node.get("mode");
            String str = "";
            // Without a trip start time above zero the text is cleared to an empty string.
            if(curdev != null && curdev.getLong("lloc.trip.bgsdt") > 0)
            {
                String ncode = curdev.get("noti_code");
                if(mode.equals("lab"))
                {
                    // Only a notification later than the trip start picks a message by its code;
                    // unknown codes and older notifications get the mileage tip.
                    if(curdev.getLong("lloc.trip.bgsdt") < curdev.getLong("noti_sdt"))
                    {
                        if(ncode.equals("303110"))
                        {
                            str = Lang.get("lang.device.info.doorclose");
                        }else if(ncode.equals("303115")){
                            str = Lang.get("lang.device.info.dooropen");
                        }else if(ncode.equals("303120")){
                            str = Lang.get("lang.device.info.start");
                        }else if(ncode.equals("303125")){
                            str = Lang.get("lang.device.info.stop");
                        }else if(ncode.equals("303130")){
                            str = Lang.get("lang.device.info.trunkopen");
                        }else{
                            str = Lang.get("lang.device.info.mileagetip");
                        }
                        curdev.get("noti_clr", "1");
                    }else{
                        str = Lang.get("lang.device.info.mileagetip");
                    }
                }else{
                    
                    // Shows the notification time when a code exists and it is not earlier than
                    // the trip start, otherwise the trip start time.
                    if(!ncode.isEmpty() && curdev.getLong("lloc.trip.bgsdt") <= curdev.getLong("noti_sdt"))
                    {
                        str = DateTime.format(curdev.getLong("noti_sdt"), "Y-m-d h:i:s", 0);
                    }else{
                        str = DateTime.format(curdev.getLong("lloc.trip.bgsdt"), "Y-m-d h:i:s", 0);
                    }
                }
            }
            _label.setText(str);
		}
		return true;
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public boolean setField(TreeNode action) {
		return true;
	}
}
