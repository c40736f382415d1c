/*
 * Shows the list of scheduled tasks and keeps it in step with server replies. viewDidLoad takes
 * the shared "schedule" node from gsTrans, clears it and builds the views. viewDidAppear registers
 * for notifications and runs the configured "didAppear" action. When a reply whose code matches
 * "txncode" or "delcode" arrives, onNotify passes its rows to setData. setData copies them into
 * _rows, rebuilds the key list _list and adds display fields. MyListAdapter then draws one
 * configured widget per key, bound to "schedule.<key>".
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class ScheduleController extends ConfigController{

	static final int MODE_NEXT = 3;
	static final int MODE_PREV = 2;
	static final int MODE_QUERY = 1;

	/**
	 * Keys of _rows in enumeration order. List position i shows _rows.node(_list.get(i)), so _list
	 * must be rebuilt whenever _rows changes.
	 */
	private List<String> _list = new ArrayList<String>();	
	private MyListAdapter _adapter;
	private ListView mListView;	
	private View mBaseView;
		
	protected RelativeLayout _root;

	int _mode;
	private long mQryDate;
	/**
	 * Shared "schedule" node. Row widgets bind to paths under it, so it is cleared and refilled in
	 * place rather than replaced.
	 */
	protected TreeNode _rows;
	private int mIndex;
	Calendar dateAndTime = Calendar.getInstance();
	
    public ScheduleController(Context context){
    	super(context);
    	_context = context;
    }

	public String getName() {
		return this.getClass().getSimpleName();
	}

	public void viewDidLoad(){
		// Order matters: findView creates mListView, _titleView and _root, which initView and
		// initTitleView then use.
		_rows = UtilsApp.gsTrans().node("schedule");
		_rows.clear();
		findView();
		initView();
		initTitleView();

		setTouchBack(mListView,false);
		
		_loaded = 0;
	}

	protected void findView(){
		mBaseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_listview, null);		
		_titleView = (TitleBarView) mBaseView.findViewById(R.id.title_bar);		
		mListView = (ListView) mBaseView.findViewById(R.id.list);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.leftMargin = 0;
		lp.topMargin = 0;
		lp.width = ConfigActivity._width;
		lp.height = ConfigActivity.appheight();
		addView(mBaseView, lp);
		// _root is this controller itself, so initView's background calls style the whole screen.
		_root = this;
	}

	public interface onHisListCallback{
		public void playHistory();
	}
	
	public onHisListCallback mCall = null;

	protected void initTitleView(){
		_titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ControllerHelper.popControler(false);
			}			
		});
		// With the "dev_task_add" role setting at "0", the title bar is switched to a different
		// common layout.
		if(DataHelper.getcfg("role.menurole.dev_task_add").equals("0"))_titleView.setCommonTitle(1, 0, 0, 0);	
	}

	private void initView(){					
		Rect rect = new Rect();
		int h = (int) getResources().getDimension(R.dimen.fragment_title_head);	
		if(_context == null) return;
		// A configured title height is given in dp and converted to pixels, but never below the
		// default dimension. For example, 30dp that comes out smaller than the default keeps the
		// default.
		if(_vcfg.has("titlebar.layout.height")){
			h = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
			int b = (int) getResources().getDimension(R.dimen.fragment_title_head);
			if(h <= b) h = b;
		}
		
		// The view's own "background.image" wins whenever the view config has a "background" key,
		// even if the image is empty. Only without that key is the app-wide "widget.root.form"
		// image used.
		if(_vcfg.has("background")){
			String background = _vcfg.get("background.image");
			if(!background.isEmpty()){
				mListView.setBackgroundResource(0);	
				mListView.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, background)); 
			} 
		}else	if(UtilsApp.gsAppCfg().has("widget.root.form")){
			String background = UtilsApp.gsAppCfg().node("widget.root.form").get("background.image");
			if(!background.isEmpty()){
				mListView.setBackgroundResource(0);	
				mListView.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, background)); 
			} 
		}
		
		LinearLayout.LayoutParams lry = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// In full-screen mode the title bar is taller by ConfigActivity._sttop, while the rect
		// passed to initView still spans only h.
		if(ScreenUtil.showFullScreen()){
			lry.leftMargin = 0;
			lry.topMargin = 0;
			lry.width = ConfigActivity._width;
			lry.height = ConfigActivity._sttop + h;
		}else{
			lry.leftMargin = 0;
			lry.topMargin = 0;
			lry.width = ConfigActivity._width;	
			lry.height = h;		
		}
		
		_titleView.setLayoutParams(lry);
		rect.left= 0 ;
		rect.top = 0;
		rect.right = (int)ConfigActivity._width;
		rect.bottom = h;
		_titleView.initView(rect);
		_titleView.setConfig(this, _vcfg);	
		if(_vcfg.has("background")){
			String background = _vcfg.get("background.image");
			if(!background.isEmpty()){
				_root.setBackgroundResource(0);	
				_root.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, background)); 
			} 
		}else	if(UtilsApp.gsAppCfg().has("widget.root.form")){
			String background = UtilsApp.gsAppCfg().node("widget.root.form").get("background.image");
			if(!background.isEmpty()){
				_root.setBackgroundResource(0);	
				_root.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, background)); 
			} 
		}

		_adapter = new MyListAdapter(_context);
		mListView.setAdapter(_adapter);		
	}
	
	@Override
	public void viewDidAppear(){
		super.viewDidAppear();
		// Paired with unregNotify in viewDidDisappear, so onNotify only fires while this screen is
		// visible.
		ControllerHelper.regNotify(this);
		if(_vcfg != null){	
			String tips = _vcfg.get("tips");
			if(!tips.isEmpty()) ToastUtil.makeText(Lang.get(tips),Gravity.CENTER);
			
			String action = _vcfg.get("didAppear");	
			if(!action.isEmpty()){
				// The didAppear action runs on every appearance, so the list is re-queried each
				// time the screen returns. Its reply comes back through onNotify.
				CmdHelper.ctrlAction(action,_vid,_trans);
				_loaded = 1;
			}		
		}
	}
	
	@Override
	public void viewDidDisappear(){
		super.viewDidDisappear();
		ControllerHelper.unregNotify(this);
	}
	
	public void onNotify(TreeNode cmd, TreeNode finalParams){
		finalParams.node("body");
		String code = finalParams.get("sys_head.code");
		// Replies without a "sys_head.code" are ignored.
		if(code.isEmpty())return;
		
		// A query reply and a delete reply refresh the list the same way, each replacing it with
		// the returned "body.rows".
		if(code.equals(_vcfg.get("txncode"))) setData(finalParams.node("body.rows"));
		else if(code.equals(_vcfg.get("delcode")))  setData(finalParams.node("body.rows"));
	}
	
	static class ViewHolder {
		public MyRelativeLayout layout;
		public int vid = -1;
	}

	public void refreshData(int vid, TreeNode value){
		
	}
	
	/**
	 * Replaces all rows with the given data and adds display fields to each item. Missing
	 * "last_run" or "next_run" values become the "not run" label instead of a formatted date.
	 */
	public void setData(TreeNode data){
		_list.clear();
		_rows.clear();
		_rows.copy(data);	
		
		Iterator<String> iter = _rows.enumerator(-1).iterator();
		while (iter != null && iter.hasNext()) {
			String k = iter.next();
			_list.add(k);
			TreeNode item = _rows.node(k);
			if (!item.get("last_run").isEmpty()) {
				item.set("fmt_last_run", DateTime.fomatGmtDate(item.getLong("last_run"), "yyyy-MM-dd HH:mm:ss"));
			} else {
				item.set("fmt_last_run", Lang.get("lang.schedule.notrun"));
			}
			if (!item.get("next_run").isEmpty()) {
				item.set("fmt_next_run", DateTime.fomatGmtDate(item.getLong("next_run"), "yyyy-MM-dd HH:mm:ss"));
			} else {
				item.set("fmt_next_run", Lang.get("lang.schedule.notrun"));
			}
			// Zero-pads both parts, so hour 7 and minute 5 give "07:05".
			item.set("run_time",String.format("%02d:%02d", item.getInt("hour"),item.getInt("min")));
			// "week" is the day bitmask. A value of 0 is treated as 127 by parseRepeat and shows
			// as the every-day label.
			item.set("run_date", ScheduleSetController.parseRepeat(item.getInt("week"), 0));
			
		}
		_adapter.notifyDataSetChanged();
	}

	public long queryTime = 0;

	/** 定时任务列表 */
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;// 得到一个LayoutInfalter对象用来导入布局

		public MyListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			if(_list == null) return 0;
			// Without a row widget configured, the list reports zero rows.
			if(_vcfg.get("table.sections.widget").isEmpty()) return 0;
			return _list.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// 创建View方法
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Rect rect=new Rect();

			if (convertView == null) {			
				// With no row widget configured, getCount reports no rows, so no row view is
				// requested here.
				String wcfg = _vcfg.get("table.sections.widget");
				if(wcfg.isEmpty()) return null;
				TreeNode sNode = UtilsApp.gsAppCfg().node(wcfg);
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
				holder.layout = (MyRelativeLayout)convertView.findViewById(R.id.layout);
				holder.layout._iw = ConfigActivity._width;					
				// Keeps the widget's configured aspect ratio across the screen width. With width
				// 1080, widget 360 wide and 120 high, the height is 1080*120/360 = 360.
				// Multiplying first avoids integer-division loss.
				holder.layout._ih = ConfigActivity._width * sNode.getInt("height") / sNode.getInt("width");
				
				holder.layout._vw = sNode.getInt("width");
				holder.layout._vh = sNode.getInt("height");
				holder.vid = ViewHelper.create(sNode,holder.layout,rect);
				convertView.setTag(holder);
				
				// "transparent" uses the transparent drawable. A value starting with '@' is looked
				// up as a resource and applied only for an id above 0. Any other non-empty value
				// is loaded from assets.
				String style = _cfg.get("background.image");
				if (style.equalsIgnoreCase("transparent")){
					holder.layout.setBackgroundResource(R.drawable.transparent); // 设置背景
				}else if (!style.isEmpty()) {
					holder.layout.setBackgroundResource(0);		
					if(style.charAt(0) == '@'){
						int id = ResUtil.getDraw(style);
						if(id > 0) holder.layout.setBackgroundResource(id); // 设置背景
					}else holder.layout.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, style));
				}

			} else {
				holder = (ViewHolder) convertView.getTag();
				if(holder.vid == -1) ViewHelper.release(holder.vid);				
			}

			// Recycled rows keep their widget id and are re-pointed at the new position's node,
			// then refreshed with its fields.
			String devID = _list.get(position);
			TreeNode msg = _rows.node(devID);
	
			ViewHelper.setTrans(holder.vid, "schedule." + devID);
			ViewHelper.updateField(holder.vid,msg);		
			
			return convertView;
		}
	}

	/**
	 * Callback for a delete command on the row at _pos.
	 */
	class DeleteDelegate implements IAction.Delegate {
		int _pos;
	
		public DeleteDelegate(int pos) {
			_pos = pos;
		}
		
		public void beginExecute(int code, TreeNode params) {
	
		}
		
		public void finishExecute(int code, TreeNode finalParams) {
			// The waiting dialog is hidden and the command slot released for every result. The row
			// leaves _list only on code 0, and _rows is left as it is.
			UtilsDialog.hideWaiting();
			CmdHelper.delSlot(_slot);
			if (code == 0) {
				_list.remove(_pos);
				_adapter.notifyDataSetChanged();
			}
		}
		
		public void exceptinExecute(int code, TreeNode finalParams) {
			UtilsDialog.hideWaiting();
		}
		
		public void endExecute(int code, TreeNode params) {
		}
	}


}
