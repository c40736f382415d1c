/*
 * Shows a list of records returned by a command and opens an action when a row is tapped. When the
 * view appears, getRptInfo sends a query at most once per three seconds; the hQry delegate takes
 * the reply, and a success code passes body.rows to setData. setData copies the rows into _rows
 * and their keys into _list, and the adapter draws each key's record through a configured widget.
 * onNotify refreshes the list the same way when a pushed response carries this view's txncode.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

//表单列表类
public class FormListController extends ConfigController {
	int _mode = 0;
	protected RelativeLayout _root = null;

	// 布局
	private ListView mListView;//列表
	private View mBaseView;//主界面
	private MyListAdapter _adapter = null;//列表渲染
	/**
	 * Records keyed by record number; _list holds the same keys in enumeration order, so a list
	 * position maps to a key and then to a record here.
	 */
	protected TreeNode _rows = new TreeNode();//行源
	private List<String> _list = new ArrayList<String>();//列表数据
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");//日期格式
	private long mQryDate;//查询日期
	Calendar dateAndTime = Calendar.getInstance();
	private int mIndex;
	/**
	 * Time in milliseconds of the last query sent from viewDidAppear, used to skip repeat queries
	 * within three seconds.
	 */
	public long queryTime = 0;//上次查询时间
	
	public FormListController(Context context) {
		super(context);
		_context = context;
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public void viewDidLoad() {
		// findView must run first because it sets _titleView and mListView, which initView and
		// initTitleView use.
		findView();
		initView();
		initTitleView();
		setTouchBack(mListView, false);
		// Marks the data as not loaded; hQry sets it to 1 once a reply arrives.
		_loaded = 0;//标识未加载
	}

	// 初始化控件
	@Override
	protected void findView() {
		mBaseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_listview, null);
		_titleView = (TitleBarView) mBaseView.findViewById(R.id.title_bar);
		mListView = (ListView) mBaseView.findViewById(R.id.list);
		
		LayoutParams vlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		vlp.leftMargin = 0;
		vlp.topMargin = 0;
		vlp.width = ConfigActivity._width;
		vlp.height = ConfigActivity.appheight();
		// The inflated layout fills the full screen width and the application height.
		this.addView(mBaseView, vlp);
		_root = this;
	}

	// 标题条
	protected void initTitleView() {
		_titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ControllerHelper.popControler(false);
			}
		});
	}

	private void initView() {
		Rect frm = new Rect();
		// Starts from the dimension resource and takes the configured height only when it is
		// larger; for example a 48px dimension and a configured 40dip at density 2 (80px) give a
		// title of 80.
		int title = (int) getResources().getDimension(R.dimen.fragment_title_head);

		// Returning here leaves the list without an adapter or click listener.
		if (_context == null) {
			return;
		}

		if (_vcfg.has("titlebar.layout.height")) {
			int t = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
			if(t > title){
				title = t;
			}
		}
		// 初始化
		String backimage = _vcfg.get("background.image");//背景
		if(!backimage.isEmpty()){
			mListView.setBackgroundResource(0);
			mListView.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, backimage));
		}
		
		LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// In full-screen mode the status bar height is added, so the title bar also covers the
		// area under the status bar.
		if (ScreenUtil.showFullScreen()) {
			vlp.leftMargin = 0;
			vlp.topMargin = 0;
			vlp.width = ConfigActivity._width;
			vlp.height = ConfigActivity._sttop + title;
		} else {
			vlp.leftMargin = 0;
			vlp.topMargin = 0;
			vlp.width = ConfigActivity._width;
			vlp.height = title;
		}
		_titleView.setLayoutParams(vlp);

		// The title content bounds use only the title height, not the added status bar height.
		frm.left = 0;
		frm.top = 0;
		frm.right = ConfigActivity._width;
		frm.bottom = title;
		_titleView.initView(frm);// 初始化标题
		_titleView.setConfig(this, _vcfg);// 配置数据

		// 数据
		_adapter = new MyListAdapter(_context);
		mListView.setAdapter(_adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				onItemClickHis(arg2);
			}
		});
	}

	// item控件点击事件
	protected void onItemClickHis(int position) {
		// The tapped position is resolved through _list to a record key. For zxcl "1" the record
		// is copied into the shared swap node before the action runs; any other value runs the
		// not-supported action.
		TreeNode node = _rows.node(_list.get(position));
		if(node.get("zxcl").equals("1")){//网站处理
			UtilsApp.gsSwap().clear();
			UtilsApp.gsSwap().copy(node);
			CmdHelper.ctrlAction("actions.wz.wzdj", -1, _trans);
		}else{//其他网站
			CmdHelper.ctrlAction("actions.wz.notsupport", -1, _trans);
		}
	}

	// 查询返回数据
	public void setData(TreeNode result, TreeNode rows) {
		//填充到列表
		_list.clear();
		// Old rows are cleared before copying, so a reply replaces the list rather than appending
		// to it.
		_rows.clear();
		_rows.copy(rows);
		
		for(String recno:_rows.enumerator(-1)){
			_list.add(recno);
		}
		
		_adapter.notifyDataSetChanged();//通知渲染
		//弹出对话框
		if (_list.isEmpty() && result.get("app.actions").isEmpty()) {
			UtilsTips.showTips("真棒,您的爱车没有违章哦!","");
		}
	}
	
	//查询违章
	public void getRptInfo(){
		// Nothing is sent when no transaction code is configured.
		if (!_cfg.get("txncode").isEmpty()) {
			UtilsDialog.showWaiting();
			
			TreeNode root = new TreeNode();
			root.set("uid", UtilsField.uid());
			root.set("tid", UtilsField.tid());
			root.set("suffix", "");
			root.set("page_size", "200");
			// The slot routes the reply to hQry; it is freed in finishExecute.
			_slot = CmdHelper.getSlot(hQry,true);
			Command.send(_cfg.get("txncode"), root, root, 0, _slot);
		}
	}
	//查询代理
	IAction.Delegate hQry = new IAction.Delegate(){
		@Override
		public void beginExecute(int slot, TreeNode tag) {}
		@Override
		public void endExecute(int slot, TreeNode tag) {}
		@Override
		public void finishExecute( int slot, TreeNode root) {
			// The waiting dialog is hidden and the slot freed before the result code is checked,
			// so both happen on success and on failure.
			UtilsDialog.hideWaiting();
			CmdHelper.delSlot(_slot);
			_list.clear();
			_loaded = 1;
			// On any other code the now-empty list is redrawn and the code is shown joined to the
			// message.
			if(root.get("sys_head.ret_code").equals("000000")){//处理成功
				setData(root, root.node("body.rows"));
			}else{//无信息
				_adapter.notifyDataSetChanged();//通知渲染
				UtilsTips.showTips(root.get("sys_head.ret_code")+root.get("sys_head.ret_msg"),"");
			}
		}
		@Override
		public void exceptinExecute(int slot, TreeNode tag) {
			// Only the waiting dialog is closed here; the list and _loaded stay unchanged.
			UtilsDialog.hideWaiting();
		}
	};

	private Handler handler = new Handler();
	/**
	 * Runs on the main looper, so any message posted to it shows the waiting dialog on the UI
	 * thread.
	 */
	Handler mDel = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			UtilsDialog.showWaiting();
		}
	};

	// 加载完成
	@Override
	public void viewDidAppear() {
		// Registration lets onNotify receive pushed responses while the view is visible.
		ControllerHelper.regNotify(this);
		// 距上次查询超过3秒才重新查询
		if (_vcfg != null && System.currentTimeMillis() - queryTime > 3000) {
			queryTime = System.currentTimeMillis();
			if (!_vcfg.get("didAppear").isEmpty()) {
				// 发送查询
				getRptInfo();
			}
		}
		super.viewDidAppear();
	}
	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
		ControllerHelper.unregNotify(this);
	}
	@Override
	public void onNotify(TreeNode tag, TreeNode resp) {
		if (_vcfg == null) {
			return;
		}
		resp.node("body");
		String sCode = _vcfg.get("txncode");
		// Only responses whose sys_head.code equals the configured txncode update the list.
		if (resp.get("sys_head.code").equals(sCode)) {
			// 更新数据
			setData(resp, resp.node("body.rows"));
		}
	}

	@Override
	public void refreshData(int newline, TreeNode lastdata) {

	}

	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyListAdapter(Context context) {
			// 根据context上下文加载布局
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// No rows are reported while no row widget is configured, so getView always has a
			// widget to build.
			return _list == null || _vcfg.get("table.sections.widget").isEmpty()?0:_list.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {// 创建View
			Rect frm = new Rect();
			FormListController.ViewHolder holder;
			// A row view is built only when no recycled view is given; recycled views reuse the
			// holder and its view id.
			if (convertView == null) {
				String widget = _vcfg.get("table.sections.widget");
				TreeNode swt = UtilsApp.gsAppCfg().node(widget);
				
				holder = new FormListController.ViewHolder();
				convertView = mInflater.inflate(R.layout.fragment_table_panel, null);

				// The widget id is read once, when a row view is first built, and the holder keeps
				// the created view id for reuse. With an empty widget getCount reports no rows, so
				// no row view is built.
				if (!widget.isEmpty()) {
					holder.layout = (MyRelativeLayout) convertView.findViewById(R.id.layout);
					holder.layout._iw = ConfigActivity._width;
					// The row height keeps the widget's aspect ratio at screen width; a 320x80
					// widget on a 1080px screen gives 80*1080/320 = 270.
					holder.layout._ih = ((swt.getInt("height") * ConfigActivity._width) / swt.getInt("width"));
					holder.layout._vw = swt.getInt("width");
					holder.layout._vh = swt.getInt("height");
					holder.vid = ViewHelper.create(swt, holder.layout, frm);
				}
				convertView.setTag(holder);
				// 背景
				String backimage = _cfg.get("background.image");
				if (backimage.equalsIgnoreCase("transparent")) {
					holder.layout.setBackgroundResource(R.drawable.transparent);
				} else if (!backimage.isEmpty()) {
					holder.layout.setBackgroundResource(0);
					if (backimage.charAt(0) == '@') {
						int resImg = ResUtil.getDraw(backimage);
						if (resImg > 0) {
							holder.layout.setBackgroundResource(resImg);
						}
					} else {
						holder.layout.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, backimage));
					}
				}
			} else {
				holder = (FormListController.ViewHolder) convertView.getTag();
			}

			// Every call, on new or recycled views, fills the widget's fields from the record at
			// this position.
			TreeNode rec = _rows.node(_list.get(position));
			ViewHelper.updateField(holder.vid, rec);

			return convertView;
		}
	}

	/**
	 * Caches the row layout and the id of the view created in it; vid stays -1 until a widget view
	 * is created.
	 */
	static class ViewHolder {
		public MyRelativeLayout layout;
		public int vid = -1;
	}
}
