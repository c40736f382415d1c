/*
 * Shows the stored devices as a ListView of config-built rows and lets the user pick or delete
 * one. viewDidLoad binds _rows to the shared "device" node of the gsTrans tree and builds the
 * views. viewDidAppear then fills the list through setData, which copies UtilsField.devices() into
 * _rows and records their ids in _list, so list position i maps to _list.get(i) and then to a
 * record in _rows. Picking a row stores that device's name, MAC and password in UtilsBt and drops
 * the current Bluetooth link. Deleting goes through a confirm dialog whose handler erases the
 * matching entry from the saved devices.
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
import android.widget.TextView;

import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.List;

public class DeviceListController extends ConfigController {
	/**
	 * Cached per recycled row: the row's root layout, the id returned by ViewHelper.create for its
	 * widget tree (-1 until built), and the optional "delete" widget.
	 */
	static class ViewHolder {
		public MyRelativeLayout layout;
		
		public int vid = -1;
		public TextView _del; 		
	}
	
	/**
	 * Device ids in _rows enumeration order; an index here equals a ListView position, and setData
	 * rebuilds the whole list.
	 */
	private List<String> _list = new ArrayList<String>();
    protected RelativeLayout _root;

	/**
	 * Shared "device" node of the gsTrans tree; getView binds each row with the same "device."
	 * prefix plus the id.
	 */
	protected TreeNode _rows;
	private ListView mListView;
	private View mBaseView;
	private MyListAdapter _adapter;
	private Handler handler = new Handler();
	
	public DeviceListController(Context context) {
		super(context);
		_context = context;
	}
	
	@Override
	public String getName() {
		return getClass().getSimpleName();
	}
	
	@Override
	public void viewDidLoad() {
		// Cleared here so records from an earlier visit are not shown before setData runs in
		// viewDidAppear.
		_rows = UtilsApp.gsTrans().node("device");
		_rows.clear();
		// findView must run first, because initView and initTitleView use _titleView, mListView
		// and _root, which it sets.
		findView();
		initView();
		initTitleView();
		setTouchBack(mListView, false);
		_loaded = 0;
	}
	
	@Override
	protected void findView() {
		// Inflated without a parent, so its size comes only from lp below: full app width and app
		// height.
		mBaseView = ConfigActivity.topActivity().getLayoutInflater()
				.inflate(R.layout.fragment_listview, null);
		_titleView = (TitleBarView) mBaseView.findViewById(R.id.title_bar);
		mListView = (ListView) mBaseView.findViewById(R.id.list);
		mListView.setCacheColorHint(0);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lp.leftMargin = 0;
		lp.topMargin = 0;
		lp.width = ConfigActivity._width;
		lp.height = ConfigActivity.appheight();
		addView(mBaseView, lp);
		// _root is the controller itself, so the backgrounds that initView sets on _root cover the
		// whole screen.
		this._root = this;
	}

	/**
	 * @category 设置基本信息头部
	 */
	protected void initTitleView() {
		_titleView.setBtnLeftOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ControllerHelper.popControler(false);
			}
		});
		// Only a role setting of exactly "0" changes the title bar here; any other value leaves it
		// as inflated.
		if (DataHelper.getcfg("role.menurole.dev_list_add").equals("0"))
			_titleView.setCommonTitle(1, 0, 0, 0);		
	}
	
	private void initView() {
		Rect dr = new Rect();
		final int tbHei = (int) getResources().getDimension(R.dimen.fragment_title_head);	
		if (_context == null) {
			return;
		}
		
		// Title height is the larger of the default dimension and the configured dip value. For
		// example, a default of 96 px with titlebar.layout.height 40 dip at density 3 (120 px)
		// gives realHei 120, while a configured 20 dip (60 px) keeps 96.
		final int tbHei2 = _vcfg.has("titlebar.layout.height") ? 
				DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height")) : tbHei;
		int realHei = tbHei2 > tbHei ? tbHei2 : tbHei; 
		
		// Screen config takes priority over the app-wide root form; an empty image path leaves the
		// current background in place.
		if (_vcfg.has("background")) { 
			final String path = _vcfg.get("background.image");
			if (!path.isEmpty()) {
				mListView.setBackgroundResource(0);
				mListView.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, path));
			}
		} else if (UtilsApp.gsAppCfg().has("widget.root.form")) {
			final String path = UtilsApp.gsAppCfg().node("widget.root.form").get("background.image");
			if (!path.isEmpty()) {
				mListView.setBackgroundResource(0);
				mListView.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, path));
			}
		}		
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// In full-screen mode the title bar also spans the status bar, so _sttop is added to its
		// height.
		if (ScreenUtil.showFullScreen()) {
			lp.leftMargin = 0;
			lp.topMargin = 0;
			lp.width = ConfigActivity._width;
			lp.height = ConfigActivity._sttop + realHei; 
		} else {
			lp.leftMargin = 0;
			lp.topMargin = 0;
			lp.width = ConfigActivity._width;
			lp.height = realHei; 
		}
		_titleView.setLayoutParams(lp);
		
		dr.left = 0;
		dr.top = 0;
		dr.right = ConfigActivity._width;
		dr.bottom = realHei;
		_titleView.initView(dr);			
		_titleView.setConfig(this, _vcfg);
		
		if (_vcfg.has("background")) { 
			final String path = _vcfg.get("background.image");
			if (!path.isEmpty()) {
				_root.setBackgroundResource(0);
				_root.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, path));
			}
		} else if (UtilsApp.gsAppCfg().has("widget.root.form")) {
			final String path = UtilsApp.gsAppCfg().node("widget.root.form").get("background.image");
			if (!path.isEmpty()) {
				_root.setBackgroundResource(0);
				_root.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, path));
			}
		}	
		
		// The adapter reads _list and _rows directly, so every change to them needs a
		// notifyDataSetChanged call.
		_adapter = new MyListAdapter(_context);
		mListView.setAdapter(_adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemClickHis(position);
			}
		});		
	}
	
	/**
	 * Stores the chosen device's name, MAC and password, drops the existing Bluetooth connection
	 * and callback, then reloads the list so the selected flag is recomputed.
	 */
	protected void onItemClickHis(int index) {
		// track_info on the current device is reset even when the index turns out to be out of
		// range.
		if (UtilsField.curdev() != null)
			UtilsField.curdev().set("track_info", "0");
		
		// Ignores a click that lands after _list has shrunk.
		if (index >= _list.size())
			return;
		
		TreeNode node = _rows.node(_list.get(index));
		if (node != null) {
			UtilsBt.setBTName(node.get("tname"));		
			UtilsBt.setBTMac(node.get("mac"));
			UtilsBt.setPaswd(node.get("paswd"));
			
			BluetoothControl.disconnect();
			BLESend.setConnect(false);
			MyApplication.getInstance().setBleCallback(null);
		}
		setData(UtilsField.devices());
		_adapter.notifyDataSetChanged();
	}	
	
	/**
	 * Rebuilds _rows from devices and lists its ids. A device with an empty expire_date gets "0",
	 * so that field is never empty for the row widgets.
	 */
	public void setData(final TreeNode devices) {
		_list.clear();
		_rows.clear();
		UtilsField.copyDevs(_rows, devices);
		for (final String id : _rows.enumerator(-1)) {
			_list.add(id);
			TreeNode rec = _rows.node(id);
			if (rec.get("expire_date").isEmpty())
				rec.set("expire_date", "0");
		}
		_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Posting any message to this handler shows the waiting dialog on the main thread.
	 */
	Handler mDel = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			UtilsDialog.showWaiting();	
		}
	};

	/**
	 * Delete-button listener; pos is the row position captured when getView bound it.
	 */
	public class MyOnClickListener implements OnClickListener{
		/**
		 * Confirm handler on the main looper. It scans the saved devices for the one whose mac
		 * equals this row's mac, erases it and saves. id ends as the key where the scan stopped,
		 * or as the last key when nothing matched. Only when that key equals the stored Bluetooth
		 * MAC are the default tid restored, the list reloaded and Bluetooth disconnected.
		 */
		Handler h1 = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				TreeNode devices = UtilsField.devices();
				TreeNode rec = _rows.node(_list.get(pos));
				String id = "";
				try {
					for (String tid : devices.enumerator(-1)) {
						id = tid;
						try {
							if (devices.node(tid).get("mac").equals(rec.get("mac"))) {				
								devices.erase(tid);
								UtilsField.saveDevs(devices);
								break;
							}
						} catch (NullPointerException ex) {
							break;
						}
					}
				} catch (NullPointerException ex) {
					
				}
				if (id.equals(UtilsBt.getBTMac())) {
					UtilsField.setDefaultTid();
					setData(UtilsField.devices());
					BluetoothControl.disconnect();
				}
			}
		};
		
		public int pos; 

		public MyOnClickListener(int pos) {
			this.pos = pos;
		}

		@Override
		public void onClick(View v) {
			// h1 is handed to the confirm dialog; deletion happens only inside that handler.
			UtilsDialog.showConfirm(null, "\u5220\u9664\u786e\u8ba4", "\u662f\u5426\u5220\u9664\u8bbe\u5907", 
					"\u786e\u5b9a", "\u53d6\u6d88", h1, null);
		}		
	}

	
	/**
	 * Row count is _list.size(). getItem and getItemId return placeholders, so clicks rely on
	 * position alone.
	 */
	public class MyListAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater;
		
		public MyListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			if (_list == null)
				return 0;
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
		public View getView(int pos, View convertView, ViewGroup parent) {
			Rect dr = new Rect();
			ViewHolder holder;
			// A new row builds its widget tree from the app-config node named by
			// table.sections.widget; an empty name makes getView return null.
			if (convertView == null) {
				final String res = _vcfg.get("table.sections.widget");
				if (res.isEmpty()) {
					return null;
				}
				TreeNode cfg = UtilsApp.gsAppCfg().node(res);				
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.fragment_table_panel, null);	
				holder.layout = (MyRelativeLayout) convertView.findViewById(R.id.layout);
				holder.layout._iw = ConfigActivity._width;
				// Row height keeps the widget's aspect ratio at full screen width. For example,
				// width 360 and height 80 on a 1080 px screen give 80*1080/360 = 240 px; integer
				// math truncates any remainder.
				holder.layout._ih = cfg.getInt("height") * ConfigActivity._width / cfg.getInt("width");							
				holder.layout._vw = cfg.getInt("width");
				holder.layout._vh = cfg.getInt("height");										
				holder.vid = ViewHelper.create(cfg, holder.layout, dr);
				// The delete widget is optional; rows without it get no delete listener.
				IViewCreator vc = ViewHelper.getCreator(holder.vid, "delete");
				if (vc != null) {
					holder._del = (TextView) vc.getView();
					holder._del.setClickable(true);
				}
				
			    convertView.setTag(holder);				
				// Row background comes from _cfg and can be "transparent" (in any case), an "@"
				// resource name resolved by ResUtil (ignored when the id is 0 or less), or an
				// asset path.
				String bgidx = _cfg.get("background.image");
				if (bgidx.equalsIgnoreCase("transparent")) {
					holder.layout.setBackgroundResource(R.drawable.transparent);
				} else if (!bgidx.isEmpty()) {
					holder.layout.setBackgroundResource(0);
					if (bgidx.charAt(0) == '@') {
						int rid = ResUtil.getDraw(bgidx);
						if (rid > 0)
							holder.layout.setBackgroundResource(rid);
					} else 
						holder.layout.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, bgidx));
				}
											
			} else {
				holder = (ViewHolder) convertView.getTag();
				if (holder.vid == -1)
					ViewHelper.release(holder.vid);
			}
			
			// Set again on every bind because a recycled row can show a different position.
			if (holder._del != null)
				holder._del.setOnClickListener(new MyOnClickListener(pos));
			
			TreeNode rec = _rows.node(_list.get(pos));
			// The row whose mac equals the stored Bluetooth MAC gets vecl_selflg "1"; every other
			// row gets "0".
			if (rec.get("mac").equals(UtilsBt.getBTMac())) {
				rec.set("vecl_selflg", "1");
			} else {
				rec.set("vecl_selflg", "0");
			}				
			// Binds the row widgets to this device's path in the shared tree, then fills them from
			// rec.
			ViewHelper.setTrans(holder.vid, "device." + _list.get(pos));			
			ViewHelper.updateField(holder.vid, rec);

			return convertView;			
		}
	}
	
	@Override
	public void onNotify(TreeNode event, TreeNode rec) {
	}

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		
		if (_vcfg != null) {
			String tips = _vcfg.get("tips");
			if (!tips.isEmpty()) {
				ToastUtil.makeText(Lang.get(tips), Gravity.CENTER);
			}
		}	
		// Reloads from UtilsField.devices() every time the screen appears, not only on the first
		// appearance.
		setData(UtilsField.devices());
	}
	
	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
	}	

	@Override
	public void refreshData(int tmr, TreeNode objects) {
	}
	
}
