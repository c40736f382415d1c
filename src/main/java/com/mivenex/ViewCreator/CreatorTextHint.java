/*
 * Builds a single EditText that shows a hint, is centred horizontally in the rect by the node's
 * "scale" setting, and can carry an icon drawn over its left end. Its value is read from and
 * written to a TreeNode under the key in "field". "initload" and "initsave" fetch and store the
 * last entry in UtilsVar, except for passwords, and create must run before the other methods.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.export.UtilsVar;

public class CreatorTextHint extends  IViewCreator{
	EditText _text;
	int _input;
	String _field;
	ImageView _img;
	@Override
	public int create(int idx,MyRelativeLayout parent, TreeNode node, Rect rect,float rate) {
		float rateW = node.getFloat("scale");
		_vidx = idx;
		_trans = parent.trans();
		_prect = new Rect(rect);    // parent rect
		_node = node;//保存结点
		_parent = parent;
		initSizeFlat();
		// style.text.ems is read as a dip width; only a result above 1px turns on left padding
		// below.
		float pad = DensityUtil.dip2px(parent.getContext(), _node.getInt("style.text.ems"));
		_text = new EditText(parent.getContext());
		// 缩放在父容器内的表现形式
		float pos = rateW < 0.01 ? 0f:(1f-rateW)/2f;
		_text.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		// 固定样式/下划线/名称hint显示
		_field = node.get("field");
		styleFieldLabel(_text);
		// 按比例在父容器内水平居中
		RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(-1,-1);
		ll.leftMargin = (int)(rect.left + rect.width() * pos);
		// The field gets a 5% top margin and 90% of the rect height.
		ll.topMargin = (int)(rect.top + rect.height() * 0.05f);
		ll.width = (int) (rect.width() - rect.width()*pos*2);
		ll.height = (int) (rect.height()*0.9f);
		RelativeLayout.LayoutParams ll2 = null;
		if(node.get("input").compareToIgnoreCase("password")==0){
			_input= InputType.TYPE_TEXT_VARIATION_PASSWORD;
			_text.setInputType(InputType.TYPE_CLASS_TEXT|_input);
		}
		else
			_text.setInputType(InputType.TYPE_CLASS_TEXT);
		// 显示提示
		_text.setHint(Lang.get(node,"hint"));
		// 固定样式/下划线/名称hint显示
		styleText(_text);
		// 显示图标
		String icon = _node.get("icon");
		if(!icon.isEmpty()){
			float icon_rate = _node.getFloat("icon_rate");
			float icon_top = _node.getFloat("icon_top");
			// An icon_rate or icon_top that is unset or below 0.01 falls back to 1.1 and 0.15.
			if(icon_rate < 0.01){
				icon_rate = 1.1f;
			}
			if(icon_top<0.01){
				icon_top = 0.15f;
			}
			ll2 = new RelativeLayout.LayoutParams(-1,-1);
			// Example: with rect top 0, height 100 and the default values, the field top is 5, and
			// the icon gets top 15, height 70, width 77, placed 20px right of the field's left
			// edge.
			ll2.topMargin = (int)(ll.topMargin+0.7*(rect.height() * icon_top));
			ll2.height = (int)(rect.height() * (1.0f-icon_top*2));
			ll2.width = (int)(ll2.height * icon_rate);
			ll2.leftMargin = (int)(ll.leftMargin + rect.height() * 0.2);
			// 创建icon
			_img = new ImageView(parent.getContext());
			_img.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, icon));
		}
		// 向右移一格：如果有图标向右移图标宽度，否则移字符宽度
		if(pad > 1){
				if(ll2 != null){
					// The padding equals the icon's left offset plus its width, so text begins
					// just past the icon's right edge; this only happens when ems is above 1.
					_text.setPadding((int)(ll2.width + rect.height() * 0.2),0,0,0);	// 增加空白区域供显示图标
				}else
					_text.setPadding((int)pad,0,0,0);
		}
		// 显示内容
		if(!node.get("initload").isEmpty()){
			String val = UtilsVar.getString("field." + node.get("initload"));
			_text.setText(val);
		}
		// The icon is added after the text, so it draws on top of it.
		parent.addView(_text,ll);
		if(_img!=null && ll2!=null){
				parent.addView(_img, ll2);
		}
		return rect.height();
	}
	@Override
	public boolean setField(TreeNode anode) {
		// Nothing is written without a field key and a target node.
		if(_text==null || _field.isEmpty() || anode==null){
			return false;
		}
		// 获取输入内容
		String str=_text.getText().toString();
		// 保存
		if(_input==InputType.TYPE_TEXT_VARIATION_PASSWORD){
			if(_text.getText().length()<6)
				anode.set(_field,str);
			else
				anode.set(_field, Password.encode(str));
		}
		else {
			anode.set(_field,str);
		}
		// 记忆输入项（初始保存）；密码不保存
		if(!_node.get("initsave").isEmpty() && _input!=InputType.TYPE_TEXT_VARIATION_PASSWORD){
			String var= "field." + _node.get("initsave");
			UtilsVar.setString(var, str);
		}
		return true;
	}
	@Override
	public boolean verify() {
		return false;
	}
	@Override
	public void changeLang(TreeNode anode) {
		if(!_node.get("hint").isEmpty())
			_text.setHint(Lang.get(_node.get("hint")));
	}
	@Override
	public boolean updateField(TreeNode anode) {
		if(_text==null){
			return false;
		}
		// 获取数据
		String val = anode.get(_node.get("field"));
		// 初始加载内容
		if(val.isEmpty() && !_node.get("initload").isEmpty()) {
			val = UtilsVar.getString("field." + _node.get("initload"));
		}
		// Password fields always come back empty, so a stored or encoded value is never shown.
		if(_input!=InputType.TYPE_TEXT_VARIATION_PASSWORD){
			_text.setText(val);
		}
		else {
			_text.setText("");
		}
		return true;
	}
	@Override
	public String getLabel() {
		return _node.get("field");
	}
}
