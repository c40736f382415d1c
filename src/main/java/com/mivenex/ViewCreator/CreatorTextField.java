/*
 * Builds one list row: a RelativeLayout holding a caption and a single-line EditText, with the
 * input type chosen by the node's "input" setting. The "hex" mode strips disallowed characters as
 * they are typed, and a node with an "action" fires that action when the text changes after a
 * value has been loaded. Values flow from a TreeNode into the field through updateField and back
 * through setField. "initload" and "initsave" read and write the last entry in UtilsVar under
 * "field." plus their key, and _lastval, which only updateField sets, gates when the action fires.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.export.UtilsVar;

public class CreatorTextField extends  IViewCreator{
	RelativeLayout _layout;
	TextView _label;
	EditText _text;
	/**
	 * This is set only when input is "password"; for every other mode it stays 0.
	 */
	int _input;
	// 上次设置的值，用于判断输入是否发生变更
	String _lastval=null;

	@Override
	public int create(int idx,MyRelativeLayout parent,TreeNode anode,Rect rect,float fontRate) {
		// These inherited fields hold the context that the style helpers and CmdHelper.viewAction
		// need later.
		_vidx = idx;
		_trans = parent.trans();
		_prect = new Rect(rect);    // parent rect
		_node = anode;
		_parent = parent;
		initSizeFlat();
		// A node "rate" overrides the caller's fontRate; a value below 0.01 hides the label
		// further down.
		if(anode.has("rate")){
			fontRate = anode.getFloat("rate");
		}
		_layout = new RelativeLayout(parent.getContext());
		_label = new TextView(parent.getContext());
		_text = new EditText(parent.getContext());
		_text.setPadding(5,0,0,0);
		_label.setText(Lang.get(anode, "label"));
		_text.setHint(Lang.get(anode, "hint"));
		String inputMode = anode.get("input");
		boolean hexflag=false;
		// Matching ignores case, and an empty or unrecognised "input" falls through to plain text.
		if(inputMode.compareToIgnoreCase("password")==0){
			_input=InputType.TYPE_TEXT_VARIATION_PASSWORD;
			// With "mode":"number", a password field gets a numeric keypad that still masks its
			// digits.
			if(anode.get("mode").equals("number")){
				_text.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			}
			else
				_text.setInputType(InputType.TYPE_CLASS_TEXT|_input);
		} else if(inputMode.compareToIgnoreCase("phone")==0){
			_text.setInputType(InputType.TYPE_CLASS_PHONE);
		} else if(inputMode.compareToIgnoreCase("number") == 0 ){
			_text.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if(inputMode.compareToIgnoreCase("datetime") == 0){
			_text.setInputType(InputType.TYPE_CLASS_DATETIME);
		} else if(inputMode.compareToIgnoreCase("url") == 0){
			// TYPE_TEXT_VARIATION_URI is set together with the text class flag here.
			_text.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
		} else if(inputMode.compareToIgnoreCase("hex") == 0){
			_text.addTextChangedListener(new TextWatcher(){
				@Override
				public void beforeTextChanged(CharSequence cs, int start, int count, int after){}
				@Override
				public void onTextChanged(CharSequence cs, int start, int before, int count){
					String str=cs.toString();
					int len=str.length();
					if(len>0){
						// 去除0-9,a-f,A-F之外的字符
						String result=str;
						for(int i=len-1;i>=0;--i){
							char c=str.charAt(i);
							if(c < '0' || c > '9'){
								if(c < 'A' || c > 'F'){
									if(c < 'a' || c > 'f')
										result=(i+1==len) ? str.substring(0,i) : str.substring(0,i)+str.substring(i+1);
								}
							}
						}
						// Calling setText from inside onTextChanged re-enters this watcher with
						// the filtered text, and the loop stops once the text equals result.
						if(!cs.toString().equals(result)){
							_text.setText(result);
							if(result.length() > 0){
								String strtmp = _text.getText().toString();
								// setText moves the cursor back to the start, so it is put at the
								// end to let typing continue after the last character.
								_text.setSelection(strtmp.length());
							}
						}
					}
				}
				@Override
				public void afterTextChanged(Editable cs){
				}
			});
			hexflag=true;
		}else
			_text.setInputType(InputType.TYPE_CLASS_TEXT);

		// Hex fields never get the action watcher.
		if(!hexflag && _node.has("action")){  // 有action且输入发生变更时触发
			_text.addTextChangedListener(new TextWatcher(){
				@Override
				public void beforeTextChanged(CharSequence cs, int start, int count, int after){}
				@Override
				public void onTextChanged(CharSequence cs, int start, int before, int count){
				}
				@Override
				public void afterTextChanged(Editable cs){
					// _lastval stays null until updateField has loaded a value, so no edit before
					// then fires the action; after that, each edit that leaves the text different
					// from the loaded value fires it.
					if(_lastval!=null && !cs.toString().equals(_lastval))
						CmdHelper.viewAction(_vidx,_node,null,_trans);
				}
			});
		}

		styleLabel(_label);
		styleFieldLabel(_text);
		styleListBackground(_layout,rect);
		styleSeparator(_layout,rect);
		addListIcon(_layout,rect);
		addListArrow(_layout,rect);
		setListLabelLayoutParams(_layout,_label,rect,fontRate);
		setListTextLayoutParams(_layout,_text,rect,fontRate);
		// For example, a rate of 0 hides the caption, and the text keeps the layout that
		// setListTextLayoutParams gave it.
		if(fontRate < 0.01){
			_label.setVisibility(View.GONE);
		}
		_text.setGravity(Gravity.LEFT | Gravity.CENTER);
		if(ViewHelper.hasBind(anode)){
			TreeNode snode = new TreeNode();
			snode.set(_node.get("field"), ViewHelper.getBind(anode));
			updateField(snode);
		}
		// 初始化赋值
		if(!anode.get("initload").isEmpty()){	// "initload":"autokey"
			String val = UtilsVar.getString("field." + anode.get("initload"));
			_text.setText(val);
		}
		RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		// The row fills the whole rect, using its left and top as margins inside the parent.
		ll.leftMargin = (int)rect.left;
		ll.topMargin = (int)rect.top;
		ll.width = (int) rect.width();
		ll.height = (int) rect.height();
		parent.addView(_layout,ll);
		return rect.height();
	}
	@Override
	public boolean setField(TreeNode anode) {
		if(_text==null){
			return false;
		}
		String str=_text.getText().toString();
		if(_input==InputType.TYPE_TEXT_VARIATION_PASSWORD){
			// With "output":"none", the password is stored raw; otherwise "12345" is stored as
			// typed and "123456" is stored through Password.encode.
			if(_node.get("output").equals("none"))
				anode.set(_node.get("field"),str.toString());
			else if(str.length()<6)
				anode.set(_node.get("field"),str.toString());
			else
				anode.set(_node.get("field"), Password.encode(str.toString()));
		}
		else {
			anode.set(_node.get("field"),str);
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
		_label.setText(Lang.get(_node, "label"));
		// The hint is set on the caption label as well as on the text.
		_label.setHint(Lang.get(_node, "hint"));
		if(!_node.get("hint").isEmpty())
			_text.setHint(Lang.get(_node.get("hint")));
	}
	@Override
	public void saveField(){
		if(ViewHelper.hasBind(_node)){
			ViewHelper.setBind(_node,_text.getText().toString());
		}
	}
	@Override
	public boolean updateField(TreeNode anode) {
		if(_text==null || anode==null){
			return false;
		}
		String val = anode.get(_node.get("field"));
		// 初始加载内容
		if(val.isEmpty() && !_node.get("initload").isEmpty()) {
			val = UtilsVar.getString("field." + _node.get("initload"));
		}
		if(_input!=InputType.TYPE_TEXT_VARIATION_PASSWORD){
			if(val.isEmpty() && !_node.get("def").isEmpty())
				val =_node.get("def");
			_text.setText(val);
			// The loaded text is recorded here so the action watcher can tell a real edit from the
			// loaded value.
			_lastval=val;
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
