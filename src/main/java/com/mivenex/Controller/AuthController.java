/*
 * Shows a list of authorization records whose layout and commands come from the view config. On
 * load it takes the shared "auth" node from the transaction store and empties it. It then builds
 * the list view and the add button and wires the title bar. Row data arrives either through
 * onNotify, when the reply code matches the configured txncode or delcode, or through hQry; both
 * copy body.rows into _rows and rebuild _list from its keys. The adapter reads records by position
 * through _list. Tapping a row copies its record into the swap node and runs the configured
 * table.sections commands, and the add button opens a sheet with one entry per permitted role.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.ActionSheetDialog;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.List;

public class AuthController extends ConfigController  {
	protected RelativeLayout _root;
	private ListView mListView;
	private View mAdd;
	/**
	 * The "auth" node of the shared transaction store, so its contents are visible outside this
	 * controller; it is refilled whenever new rows arrive.
	 */
	protected TreeNode _rows;
	/**
	 * Keys of _rows in enumeration order; a list position is an index into this list, which is how
	 * the adapter and the click handler find a record.
	 */
	private List<String> _list = new ArrayList<String>();
	private MyListAdapter _adapter;
	
	public AuthController(Context context) {
		super(context);
		_context = context;
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}
	
	@Override
	public void viewDidLoad() {
		_rows = UtilsApp.gsTrans().node("auth");
		// Emptied on every load so records from an earlier visit are not shown before the new
		// reply arrives.
		_rows.clear();
		findView();	
		initView();
		// Must run after initView, which assigns mAdd; called earlier, the role check below would
		// find mAdd null and leave the button visible.
		initTitleView();
		setBackground("form");
		setTouchBack(mListView, false);
	}
	
	@Override
	protected void findView() {
		super.findView();
		_root =  this;		
	}
	
	protected void initTitleView() {
		_titleView.setBtnLeftOnclickListener(new OnClickListener() {
			public void onClick(View v) {
				ControllerHelper.popControler(true);
			}
		});
		// Without the "auth_add" role the add button is hidden; the null check covers configs with
		// no "add" widget or a failed lookup.
		if (!ViewHelper.checkMenuRole("auth_add")) {
			if(mAdd != null)
				mAdd.setVisibility(View.GONE);
		}
	}	
	
	private void initView() {
		// A nonzero result from loadView stops setup, so mListView, _adapter and mAdd stay null.
		if (loadView(0) != 0) return;
		
		IViewCreator creator = ViewHelper.getCreator(_vid, "listview");
		if (creator != null) {
			mListView = (ListView)creator.getView();
			if (mListView != null) {
				_adapter = new MyListAdapter(_context);
				mListView.setAdapter(_adapter);
				mListView.setDivider(null);
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						onItemClickHis(position);
					}
				});	
			}
		}
		creator = ViewHelper.getCreator(_vid, "add");
		if (creator != null) {
			try {
				mAdd = creator.getView();
				mAdd.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Counts the sheet items the user's roles allow; with none, an alert is
						// shown instead of an empty sheet.
						int count = 0;
						ActionSheetDialog dlg = new ActionSheetDialog(MainActivity._mainActivity).builder();
						dlg = dlg.setCancelable(true).setCanceledOnTouchOutside(true);
						if (ViewHelper.checkMenuRole("auth_temp")) {
							count++;
							dlg.addSheetItem(Lang.get("lang.usr.menu.authaddtemp"), ActionSheetDialog.SheetItemColor.Blue,
									new ActionSheetDialog.OnSheetItemClickListener() {
										@Override
										public void onClick(int which) {
											// Each sheet item runs its action with this view id
											// and the configured session_trans value.
											CmdHelper.ctrlAction("actions.third.auth.temp", _vid, _cfg.get("session_trans"));
										}
									});
						}				
						if (ViewHelper.checkMenuRole("auth_tempusr")) {
							count++;
							dlg.addSheetItem(Lang.get("lang.usr.menu.authaddtempusr"), ActionSheetDialog.SheetItemColor.Blue,
									new ActionSheetDialog.OnSheetItemClickListener() {
										@Override
										public void onClick(int which) {
											CmdHelper.ctrlAction("actions.third.auth.tempusr", _vid, _cfg.get("session_trans"));
										}
									});
						}
						if (ViewHelper.checkMenuRole("auth_share")) {
							count++;
							dlg.addSheetItem(Lang.get("lang.usr.menu.authaddbind"), ActionSheetDialog.SheetItemColor.Blue,
									new ActionSheetDialog.OnSheetItemClickListener() {
										@Override
										public void onClick(int which) {
											CmdHelper.ctrlAction("actions.third.auth.share", _vid, _cfg.get("session_trans"));
										}
									});
						}
						if (ViewHelper.checkMenuRole("auth_watch")) {
							count++;
							dlg.addSheetItem(Lang.get("lang.usr.menu.authwatch"), ActionSheetDialog.SheetItemColor.Blue,
									new ActionSheetDialog.OnSheetItemClickListener() {
										@Override
										public void onClick(int which) {
											CmdHelper.ctrlAction("actions.third.auth.watch", _vid, _cfg.get("session_trans"));
										}
									});
						}
						if (count > 0) {
							dlg.show();
						} else {
							UtilsDialog.showAlert("lang.common.alert.not_open", null);
						}
					}
				});
			} catch (Exception e) {
			}
		}
	}
	
	protected void onItemClickHis(int position) {
		// The tapped position selects a key in _list, and that key selects the record in _rows;
		// the record is copied into the cleared swap node so the configured commands can read it.
		TreeNode sec = _rows.node(_list.get(position));
		UtilsApp.gsSwap().clear();
		UtilsApp.gsSwap().copy(sec);
		CmdHelper.execute(_vcfg.node("table.sections"), true, _trans);
	}

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		ControllerHelper.regNotify(this);
		if (_vcfg != null) {
			// An empty didAppear name means no action is run on appear.
			String name = _vcfg.get("didAppear");
			if (!name.isEmpty())
				CmdHelper.ctrlAction(name, _vid, _trans);
		}
	}	
	
	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
		ControllerHelper.unregNotify(this);
	}
	
	@Override
	public void onNotify(TreeNode packet, TreeNode json) {
		String code;
		json.node("body");
		code = json.get("sys_head.code");
		// Both reply codes are handled the same way, because each reply carries the full row set
		// and replaces the list.
		if (code.equals(_vcfg.get("txncode"))) {
			setData(json.node("body.rows"));
		} else if (code.equals(_vcfg.get("delcode"))) {
			setData(json.node("body.rows"));
		}
	}
	@Override
	public void refreshData(int code, TreeNode node) {
	}
	
	/**
	 * Hides the waiting indicator and frees the slot, then replaces _rows with n and rebuilds
	 * _list from its keys, so the list always matches _rows.
	 */
	public void setData(TreeNode n) {
		UtilsDialog.hideWaiting();
		CmdHelper.delSlot(_slot);
		_rows.clear();
		_list.clear();
		_rows.copy(n);
		for (String key : _rows.enumerator(-1)) {
			_list.add(key);
		}
		_adapter.notifyDataSetChanged();
	}
	
	static class ViewHolder {
        public MyRelativeLayout layout;
		public int vid = -1;
	}
	
	/**
	 * On txnid 0 the rows are copied from body.rows. Any other txnid leaves both collections empty
	 * and the list shows no rows. exceptinExecute only hides the waiting indicator and keeps the
	 * current rows.
	 */
	IAction.Delegate hQry = new IAction.Delegate() {	
		@Override
		public void finishExecute(int txnid, TreeNode node) {
			UtilsDialog.hideWaiting();
			CmdHelper.delSlot(_slot);
			_rows.clear();
			_list.clear();
			if (txnid == 0) {
				_rows.copy(node.node("body.rows"));
				for (String key : _rows.enumerator(-1)) {
					_list.add(key);
				}
			}
			_adapter.notifyDataSetChanged();
		}
		
		@Override
		public void beginExecute(int txnid, TreeNode node) {
			
		}
		
		@Override
		public void exceptinExecute(int txnid, TreeNode node) {
			UtilsDialog.hideWaiting();
		}

		@Override
		public void endExecute(int txnid, TreeNode node) {
			
		}
	};
	
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;		
		public MyListAdapter(Context context) {
			super();
			mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			if(_list == null) return 0;
			// With no cell_widget configured the count is 0, so getView is never asked for a row
			// it could not build.
			if(_vcfg.get("cell_widget").isEmpty()) return 0;
			return _list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				Rect simRect = new Rect();
				String cell_widget = _vcfg.get("cell_widget");
				if (cell_widget.isEmpty()) return null;
				TreeNode cellRes = UtilsApp.gsAppCfg().node(cell_widget);
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
				holder.layout = (MyRelativeLayout) convertView.findViewById(R.id.layout);
				holder.layout._iw = ConfigActivity._width;
				// The cell keeps the configured aspect ratio at full screen width; for example,
				// width 1080 with a 360x120 cell gives 1080*120/360 = 360.
				holder.layout._ih = ConfigActivity._width * cellRes.getInt("height") / cellRes.getInt("width");
				holder.layout._vw = cellRes.getInt("width");
				holder.layout._vh = cellRes.getInt("height");
				// Builds the cell widgets inside the layout; the returned view id is kept in the
				// holder so recycled rows reuse the same widgets.
				holder.vid = ViewHelper.create(cellRes, holder.layout, simRect);
				convertView.setTag(holder);
				String bg = _cfg.get("background.image");
				if (!bg.isEmpty()) {
					holder.layout.setBackgroundResource(0);
					// A value starting with '@' names a drawable resource, and an id of 0 or less
					// leaves the background cleared; any other value is loaded from assets.
					if (bg.charAt(0) == '@') {
						int id = ResUtil.getDraw(bg);
						if (id > 0)
							holder.layout.setBackgroundResource(id);
					} else {
						holder.layout.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, bg));
					}
				} else {
					holder.layout.setBackgroundResource(R.drawable.transparent);
				}
			} else {
				holder = (ViewHolder)convertView.getTag();
				if (holder.vid == -1) {
                	ViewHelper.release(holder.vid);
                }
			}
			// Rebinds on every call, including recycled rows, so each row shows the record at its
			// current position under the path "auth.<key>".
			ViewHelper.setTrans(holder.vid, "auth." + _list.get(position));
			ViewHelper.updateField(holder.vid, _rows.node(_list.get(position)));
			return convertView;
		}		
	}
	
	/**
	 * On success it removes only the key at _pos from _list; the record stays in _rows.
	 */
	class DeleteDelegate  implements IAction.Delegate {
		int _pos;
		public DeleteDelegate(int pos) {
			_pos = pos;
		}
		@Override
		public void finishExecute(int txnid, TreeNode node) {
			UtilsDialog.hideWaiting();
			CmdHelper.delSlot(_slot);
			if (txnid == 0) {
				_list.remove(_pos);
				_adapter.notifyDataSetChanged();
			}
		}
		@Override
		public void beginExecute(int txnid, TreeNode node) {
			
		}
		@Override
		public void exceptinExecute(int txnid, TreeNode node) {
			UtilsDialog.hideWaiting();
		}
		@Override
		public void endExecute(int txnid, TreeNode node) {
			
		}
	}
}
