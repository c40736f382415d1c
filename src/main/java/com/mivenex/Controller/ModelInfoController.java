/*
 * Shows the list of modules for the current device, drawn from the shared "modules" node of
 * UtilsApp.gsTrans(), which is rebuilt from the "lang.module" template on every refresh. Outside
 * "desc" mode, rows come from a transaction (getRptInfo and then hQry), from a cached reply, or
 * from a notification; setData merges them into the template and keeps only bound rows. In "desc"
 * mode, setInfo lists every enabled template row that has a description. _list holds the visible
 * keys in order, MyListAdapter renders each key's row through ViewHelper, and a tap on a bound row
 * runs its pay action.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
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
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class ModelInfoController extends ConfigController {
	
	private View mBaseView;
	
	private MyListAdapter _adapter;
	private ListView mListView;

	private int mIndex;
	
	static final int MODE_QUERY = 1;
	static final int MODE_PREV = 2;
	static final int MODE_NEXT = 3;
	
	int _mode;
	
	private long mQryDate;
	
	/**
	 * Names the node under gsTrans() that holds the rows, and is also the path prefix
	 * ("modules.<key>") passed to the row actions.
	 */
	private String ltrans = "modules";
	
	protected RelativeLayout _root;
	
	protected TreeNode _models = new TreeNode();

	/**
	 * Bound in viewDidLoad to the shared gsTrans() node, so anything else reading "modules" sees
	 * the same rows; it must be set before setData, setInfo or getView run.
	 */
	protected TreeNode _rows = null;
	
	/**
	 * Visible row keys, indexed by list position; each key must exist in _rows, because getView
	 * and onItemClickHis look it up there.
	 */
	private List<String> _list = new ArrayList<String>();
	
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
	Calendar dateAndTime = Calendar.getInstance();
	
	public onHisListCallback mCall = null;
	
	public ModelInfoController(Context c){
		super(c);
		_context = c;
	}
	
	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}
	
	@Override
	public void viewDidLoad() {
    	// Clearing here drops rows left in the shared node by an earlier page, so viewDidAppear
    	// sees size 0 and loads fresh data.
    	_rows = UtilsApp.gsTrans().node(ltrans);
    	_rows.clear();
    	
		findView();
		initView();
		initTitleView();
		
		_loaded = 0;
	}

	@Override
	protected void findView() {
		mBaseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_list_view, null);
		_titleView = (TitleBarView) mBaseView.findViewById(R.id.title_bar);
		mListView = (ListView)mBaseView.findViewById(R.id.list);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
		// Makes the inflated page fill the app area: full screen width and the app height.
		layoutParams.leftMargin = 0;layoutParams.topMargin = 0;layoutParams.width = ConfigActivity._width;layoutParams.height = ConfigActivity.appheight();
        this.addView(mBaseView, layoutParams);
		_root = this;
	}
	
	protected void initTitleView() {
		this._titleView.setBtnLeftOnclickListener(new View.OnClickListener() {//创建监听
			@Override
			public void onClick(View v) {
				ControllerHelper.popControler(false);
			}
		});
	}
		
	private void initView() {
		Rect layout = new Rect();
		// The title height is the larger of the dimension resource and the configured dip height.
		// For example, 60 dip at density 2 gives 120 px, which replaces a 96 px default.
		int dftHeight = (int) this.getResources().getDimension(R.dimen.fragment_title_head);
		
		if(_context == null) return;
		
		if(_vcfg.has("titlebar.layout.height")) {
			int h = DensityUtil.dip2px(this.getContext(), _vcfg.getInt("titlebar.layout.height"));
			if(h > dftHeight)
				dftHeight = h;
		}
		
		String s = _vcfg.get("background.image");
		// A configured asset image replaces the list's resource background.
		if(!s.isEmpty()) {
			mListView.setBackgroundResource(0);
			mListView.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, s));
		}
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        layoutParams.width = ConfigActivity._width;
        // The bar's own height includes the status-bar offset _sttop, while the layout Rect passed
        // to initView below covers only dftHeight.
        layoutParams.height = (ConfigActivity._sttop + dftHeight);
        _titleView.setLayoutParams(layoutParams);
		
		//标题栏布局
		layout.left = 0;
		layout.top = 0;
		layout.right = ConfigActivity._width;
		layout.bottom = dftHeight;
		
		_titleView.initView(layout);	
		_titleView.setConfig(this, _vcfg);
		
		// The adapter reads _list and _rows directly, so every change to them must be followed by
		// notifyDataSetChanged.
		_adapter = new MyListAdapter(this._context);
		
		mListView.setDividerHeight(0);
		mListView.setAdapter(_adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onItemClickHis(position);
			}
		});
		
		if(_vcfg.get("mode").equals("desc")){
			
		}
	}

	/**
	 * Clears the current device's "track_info" on every tap, even when the tap is then ignored.
	 * Only bound rows react, and the action is chosen this way: module "0D" uses the view's "pay",
	 * a row without its own "pay" uses the view's "paymod", and any other row uses its own "pay".
	 * Each action gets the row path "modules.<key>".
	 */
	protected void onItemClickHis(int position) {
		if(null != UtilsField.curdev())
			UtilsField.curdev().set("track_info", "0");
		
		// Guards against taps that arrive after _list has shrunk.
		if(position >= _list.size()) return;
		
		TreeNode tn = _rows.node(_list.get(position));
		if(tn==null || !tn.get("bind").equals("1"))
			return;
		
		if(tn.get("module_id").equals("0D")) {
			CmdHelper.ctrlAction(_vcfg.get("pay"), -1, ltrans+"."+_list.get(position));
		}
		else if(tn.get("pay").isEmpty())
			CmdHelper.ctrlAction(_vcfg.get("paymod"), -1, ltrans+"."+_list.get(position));
		else
			CmdHelper.ctrlAction(tn.get("pay"), -1, ltrans+"."+_list.get(position));
	}

	/**
	 * Rebuilds _rows from the template and fills it with the rows in info. Without a current
	 * device it shows an empty list and does not save info. Otherwise info is first stored under
	 * the device's tid in UtilsField.modules() and saved. In "desc" mode the list shows every
	 * enabled template row; in any other mode rows without bind=1 are erased and the rest are
	 * listed.
	 */
	public void setData(TreeNode info) {
		_list.clear();
		_rows.clear();
		_rows.copy(Lang.node("lang.module"));
		Iterator<String> iter1 = info.enumerator(-1).iterator();
		TreeNode modules = UtilsField.modules();
		
		if(null == UtilsField.curdev()) {			
			_adapter.notifyDataSetChanged();
			return;
		}
		
		modules.node(UtilsField.tid()).copy(info);
		UtilsField.saveDevs();
		
		// Only template entries whose "<module_id>.enable" is "1" are marked bound; rows for other
		// module ids are ignored.
		if(!_vcfg.get("mode").equals("desc")) {
			while(iter1.hasNext()) {
				TreeNode tn = info.node(iter1.next());
				
				String module_id = tn.get("module_id");
				if(_rows.get(module_id+".enable").equals("1"))
				{
					// Module "0D" takes its dates, tid and name from the current device record,
					// and its serial from UtilsField.tid(), rather than from the reply row.
					if(module_id.equals("0D")) {
						TreeNode tn2 = UtilsField.curdev();
						if(null != tn2) {
							TreeNode tn3 = _rows.node("0D");
							tn3.set("bind", "1");
							tn3.set("active_date", tn2.get("active_date"));					
							tn3.set("expire_date", tn2.get("expire_date"));
							tn3.set("tid", tn2.get("tid"));
							tn3.set("module_id", module_id);
							tn3.set("serial", UtilsField.tid());
							tn3.set("dev_name", tn2.get("dev_name"));
						}
					}
					else {
						// The reply field "active_time" is stored as "active_date", and the
						// display name comes from the template's "title".
						TreeNode tn3 = _rows.node(module_id);
						tn3.set("bind", "1");
						tn3.set("active_date", tn.get("active_time"));					
						tn3.set("expire_date", tn.get("expire_date"));
						tn3.set("tid", tn.get("tid"));
						tn3.set("module_id", module_id);
						tn3.set("serial", tn.get("serial"));
						tn3.set("dev_name", tn3.get("title"));
					}
				}
			}
		}
		
		Iterator<String> iter = _rows.enumerator(-1).iterator();
		
		if(_vcfg.get("mode").equals("desc")) {
			while(iter.hasNext()) {
				String key = iter.next();
				TreeNode tn = _rows.node(key);
				
				if(tn.get("enable").equals("1"))
					_list.add(key);
			}
			
		}
		else {
			while(iter.hasNext()) {
				String key = iter.next();
				TreeNode tn = _rows.node(key);
				
				if(!tn.get("bind").equals("1"))
					_rows.erase(key);
				else
					_list.add(key);
			}
		}
		

		// Warns with a centered toast when no row is left to show.
		if(_list.isEmpty()) { 
			ToastUtil.makeText("您还没有绑定模块", Gravity.CENTER);
		}
		
		_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Used in "desc" mode: it lists the template rows that are enabled and have a non-empty
	 * "desc", with no server data.
	 */
	public void setInfo() {
		_list.clear();
		_rows.clear();
		_rows.copy(Lang.node("lang.module"));
		Iterator<String> iter = _rows.enumerator(-1).iterator();
		
		if(_vcfg.get("mode").equals("desc")) {
			while(iter.hasNext()) {
				String key = iter.next();
				TreeNode tn = _rows.node(key);
				
				if(tn.get("enable").equals("1") && !tn.get("desc").isEmpty())
					_list.add(key);
			}
		}
		
		_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Empties the list at once so stale rows are not shown while the query runs. It sends only
	 * when "txncode" is configured, asking for up to 200 rows for the current uid and tid. The
	 * argument n is not read.
	 */
	public void getRptInfo(int n)
	{
		if(_rows != null) _rows.clear();
		_list.clear();
		_adapter.notifyDataSetChanged();
		
		if(!_vcfg.get("txncode").isEmpty()) {
			UtilsDialog.showWaiting();
	    	TreeNode txn = new TreeNode();
	    	txn.set("uid", UtilsField.uid());
	    	txn.set("tid", UtilsField.tid());
	    	txn.set("suffix", "");
	    	txn.set("page_size", "200");
	    	
			// The slot binds the reply to hQry, and finishExecute releases it.
			_slot = CmdHelper.getSlot(hQry, true);
			Command.send(_vcfg.get("txncode"), txn, txn, 0, _slot);
		}
	}
	
	/**
	 * Handles the module query reply. On success the reply's "body.rows" goes through setData; on
	 * failure the already cleared list is refreshed empty. _loaded=1 marks that a reply has
	 * arrived.
	 */
	IAction.Delegate hQry = new IAction.Delegate() {
		@Override
		public void finishExecute(int errcode, TreeNode info) {
			UtilsDialog.hideWaiting();
			CmdHelper.delSlot(_slot);
			
			_list.clear();
			_loaded=1;
			if(errcode == 0) {
				setData(info.node("body.rows"));
			}
			else {
				_adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		public void exceptinExecute(int errcode, TreeNode info) {
			UtilsDialog.hideWaiting();
		}
		
		@Override
		public void beginExecute(int errcode, TreeNode info) {
		}
		
		@Override
		public void endExecute(int errcode, TreeNode info) {
		}
	};

	private Handler handler = new Handler();
	
	/**
	 * Any message posted here shows the waiting dialog on the main thread.
	 */
	Handler mDel = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			UtilsDialog.showWaiting();
		};
	}; 
	
    /**
     * Reply handler for removing the row at _pos. On success it drops that key from _list, but not
     * from _rows, and refreshes the list.
     */
    class DeleteDelegate implements IAction.Delegate {
    	int _pos;
    	
    	public DeleteDelegate(int n) {
    		_pos = n;
    	}
    	
		@Override
		public void finishExecute(int errcode, TreeNode info) {
			UtilsDialog.hideWaiting();
			CmdHelper.delSlot(_slot);
			
			if(errcode == 0) {
				_list.remove(_pos);
				_adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		public void exceptinExecute(int errcode, TreeNode info) {
			UtilsDialog.hideWaiting();
		}
		
		@Override
		public void beginExecute(int code, TreeNode info) {
		}
		
		@Override
		public void endExecute(int code, TreeNode info) {
		}
    	
    }
    
    
	/**
	 * Renders each _list key as a widget built from the app config section named by the view's
	 * "table.sections.widget".
	 */
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public MyListAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			if(_list == null) return 0;
			return _list.size();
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
		public View getView(int position, View view, ViewGroup viewGroup) {
			Rect layout = new Rect();
			ViewHolder holder;
			TreeNode info = null;
			String sec = "";
			TreeNode vcfg = null;
			
			info = _rows.node(_list.get(position));
			
			// When a row view is recycled, its previous widget is released and its children
			// removed before a new one is built, so widget ids do not pile up.
			if(view != null) {
				holder = (ViewHolder) view.getTag();
				if(holder.vid != -1)
					ViewHelper.release(holder.vid);
				
				holder.layout.removeAllViews();
			}
			else
			{
				view = mInflater.inflate(R.layout.fragment_table_panel, null);
				holder = new ViewHolder();
				holder.layout = (MyRelativeLayout) view.findViewById(R.id.layout);
				holder.layout._iw = ConfigActivity._width;
			}
			
			// Row height is scaled to the screen width from the config design size. For example,
			// height 120 at design width 750 on a 1080 px screen gives 120*1080/750 = 172 (integer
			// division). An unbound row may give its own "height" in place of the section's.
			if(info.get("bind").equals("1")) {
				sec = _vcfg.get("table.sections.widget");
				vcfg = UtilsApp.gsAppCfg().node(sec);
				holder.layout._ih = vcfg.getInt("height")*ConfigActivity._width / vcfg.getInt("width");
				holder.layout._vw = vcfg.getInt("width");
				holder.layout._vh = vcfg.getInt("height");
			}
			else {
				sec = _vcfg.get("table.sections.widget");
				vcfg = UtilsApp.gsAppCfg().node(sec);
				if(info.getInt("height") > 0) {
					holder.layout._ih = info.getInt("height")*ConfigActivity._width / vcfg.getInt("width");
					holder.layout._vw = vcfg.getInt("width");
					holder.layout._vh = info.getInt("height");
				}
				else {
					holder.layout._ih = vcfg.getInt("height")*ConfigActivity._width / vcfg.getInt("width");
					holder.layout._vw = vcfg.getInt("width");
					holder.layout._vh = vcfg.getInt("height");
				}
			}
			
			if(sec.isEmpty()) return null;
			
			//布局
			layout = new Rect(0, 0, (int)holder.layout._vw, (int)holder.layout._vh);
			// vid keeps the created widget so that it can be released on reuse and filled by
			// updateField.
			holder.vid = ViewHelper.create(vcfg, holder.layout, layout);
					
			view.setTag(holder);
			
			String s = vcfg.get("background.image");
			if(s.equalsIgnoreCase("transparent")) {
				holder.layout.setBackgroundResource(R.drawable.transparent);
			} else if(!s.isEmpty()) {
				holder.layout.setBackgroundResource(0);
				// A value starting with '@' names a drawable resource, which is applied only if
				// found (id > 0); any other value is loaded as an asset.
				if(s.charAt(0) == '@') {
					int res = ResUtil.getDraw(s);
					if(res > 0)
						holder.layout.setBackgroundResource(res);
				} else
					holder.layout.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, s));
			}
	
			try{
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = 0;
				layoutParams.width = holder.layout._iw;
				layoutParams.height = holder.layout._ih;
				holder.layout.setLayoutParams(layoutParams);
			}catch (Exception e) {
			}
			
			// Fills the widget's fields from the row's node, such as bind, dates, serial and
			// dev_name.
			ViewHelper.updateField(holder.vid, info);
			return view;
		}
	}
	
	/**
	 * vid is -1 until a widget has been created for this row view.
	 */
	static class ViewHolder {
		public int vid = -1;
	    public MyRelativeLayout layout;
	}
	
	/**
	 * Time of the last automatic query, in milliseconds, used to throttle reloads on appear.
	 */
	public long queryTime = 0;
	
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		ControllerHelper.regNotify(this);
		if(_vcfg==null) return;
		
		// Outside "desc" mode, data is loaded only when _rows is empty. A cached reply is used
		// first and then erased, so it is used only once; otherwise a query is sent when
		// "didAppear" is set and more than 3000 ms have passed. queryTime is updated even when no
		// query is sent.
		if(!_vcfg.get("mode").equals("desc")) {
			if(_rows.size() == 0) {
				if(!_vcfg.get("cache").isEmpty()) {
					setData(UtilsApp.gsTxnCache().node(_vcfg.get("cache")).node("rows"));
					UtilsApp.gsTxnCache().erase(_vcfg.get("cache"));
				}
				else {
					if(System.currentTimeMillis() - queryTime > 3000) {
						queryTime = System.currentTimeMillis();
						if(!_vcfg.get("didAppear").isEmpty())
							getRptInfo(MODE_QUERY);
					}
				}
			}
		}
		else {	
			_init = 1;
			setInfo();
		}
		
	}
	
	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
		ControllerHelper.unregUpdate(this);
		ControllerHelper.unregNotify(this);
	}

	/**
	 * Replies with codes 100101 to 100104, for example from other pages, refresh the list from
	 * their "body.rows".
	 */
	@Override
	public void onNotify(TreeNode senders, TreeNode info) {
		TreeNode body = info.node("body");
		
		String txn = info.get("sys_head.code");
		if(txn.equals("100101") || txn.equals("100102") || txn.equals("100103") || txn.equals("100104")) {
			setData(info.node("body.rows"));
		}
	}
	
	@Override
	public void refreshData(int errcode, TreeNode info) {
	}
	
	public interface onHisListCallback {
		void playHistory();
	}
	
	public long _init = 0;
}
