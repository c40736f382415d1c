/*
 * Shows the saved devices as a list over the current screen and switches the selected device when
 * a row is tapped. viewDidLoad runs findView, checkView and showList in order; showList reloads
 * _list with the keys of the device tree from UtilsField.devices(), and the adapter maps each row
 * position to a key in _list, which is then looked up in _rows. Each row also shows whether its
 * device is online, judged from recent BLE sightings or the current Bluetooth connection.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.TitleBarView;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.List;

public class VeclListController extends ConfigController {

	private TreeNode _rows = null;// 记录于文件中的信息，
	/**
	 * Device keys in enumeration order; a row position is an index into this list, so it must stay
	 * in step with _rows.
	 */
	private List<String> _list = new ArrayList<String>();
	private View _baseView;
	
	protected ListView _listView;
	public TitleBarView mTitle;
	private RelativeLayout mBg;

	protected int mQueryIndex;
	protected MyAdapter _adapter;
	private MyApplication _app;
	protected Context _context;

	public static OnVeclChange mChange = null;
	
	public interface OnVeclChange{
		void onChange();
	}
	
	public VeclListController(Context context) {
		super(context);
		_context = context;
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void viewDidLoad() {
		this.findView();
		this.checkView();
		this.showList();
		
		_listView.startAnimation(ConfigActivity.getPopDownAnimation());
	}
	
	@Override
	protected void findView() {
		_baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_vecl_list, null);
		_titleView = (TitleBarView) _baseView.findViewById(R.id.title_bar);
		_listView = (ListView) _baseView.findViewById(R.id.vecl_list);
		mBg = (RelativeLayout) _baseView.findViewById(R.id.vecl_list_lay);
		
		mBg.setAlpha(0.8f);

		// An item click closes the widget and changes the selection but, unlike the row layout's
		// own listener, does not save or refresh state.
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ConfigActivity.topActivity().removeWidget();
				TreeNode cur = _rows.node(_list.get(position));
				UtilsField.updateSelDev(cur);
			}
		});

		// 设置显示控件大小
		android.widget.RelativeLayout.LayoutParams lParam = new android.widget.RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lParam.leftMargin = 0;
		lParam.topMargin = ConfigActivity._sttop;
		lParam.width = ConfigActivity._width;
		// Over the main activity the tab bar height is subtracted so the list stops above the
		// tabs; the top margin _sttop keeps it below the status bar.
		if(ConfigActivity.topActivity() == ConfigActivity._mainActivity) {
			lParam.height = (int)(ConfigActivity.appheight()-UtilsField.mainTabHeight(_context));
		}else {
			lParam.height = ConfigActivity.appheight();
		}

		addView(_baseView, lParam);
	}

	/**
	 * 显示车辆列表
	 */
	public void showList() {
		// Clearing first keeps repeated calls from listing each device twice.
		_list.clear();
		mBg.setVisibility(VISIBLE);
		this.initList();
		this.updateData();
	}

	/**
	 * Returns without touching the title bar when the context or _cfg is null or _vid is not -1.
	 * Height is the larger of the default dimension and the configured dip value, and full-screen
	 * mode adds _sttop to the layout height only.
	 */
	protected void checkView() {
		Rect titleViewSize = new Rect();
		int defHeight = (int) this.getResources().getDimension(R.dimen.fragment_title_head);

		if (_context == null) {
			Log.i("lzhTrackFragment", "null");
			return;
		}

		if (_cfg == null) {
			return;
		}

		if (_vid != -1) {
			return;
		}

		if (_vcfg.has("titlebar.layout.height")) {
			int height = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
			if (height > defHeight) {
				defHeight = height;
			}
		}

		android.widget.RelativeLayout.LayoutParams lParam = new android.widget.RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		if (ScreenUtil.showFullScreen()) {
			lParam.leftMargin = 0;
			lParam.topMargin = 0;
			lParam.width = ConfigActivity._width;
			lParam.height = ConfigActivity._sttop + defHeight;
		} else {
			lParam.leftMargin = 0;
			lParam.topMargin = 0;
			lParam.width = ConfigActivity._width;
			lParam.height = defHeight;
		}

		_titleView.setLayoutParams(lParam);

		titleViewSize.left = 0;
		titleViewSize.top = 0;
		titleViewSize.right = ConfigActivity._width;
		titleViewSize.bottom = defHeight;
		_titleView.initView(titleViewSize);

		_titleView.setConfig(this, _vcfg);
	}

	public void initList() {
		_rows = UtilsField.devices();// 读取文件信息

		// Keys from enumerator(-1) are what each row later resolves through _rows.node.
		for (String x : _rows.enumerator(-1)) {
			_rows.node(x);
			_list.add(x);
		}

	}

	public void updateData() {
		// The adapter is created once; later calls only notify it, and it reads the size of _list
		// directly.
		if (_adapter == null) {
			_adapter = new MyAdapter(_context);
			_listView.setAdapter(_adapter);
		}

		_adapter.notifyDataSetChanged();
	}

	public View getListView(int position, View convertView, ViewGroup parent, LayoutInflater mInflater) {
		long now = System.currentTimeMillis();
		
		// A new row is inflated and its child views cached in the tag; a recycled row reuses the
		// cached views instead of looking them up again.
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.fragment_vecl_list_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.image);
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout);
			holder.info1 = (TextView) convertView.findViewById(R.id.info1);
			holder.info2 = (TextView) convertView.findViewById(R.id.info2);
			holder.st = (TextView) convertView.findViewById(R.id.st1);
			holder.st2 = (TextView) convertView.findViewById(R.id.st2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		TreeNode cur = _rows.node(_list.get(position));
		// A fresh listener carrying the position is set on each bind, so a recycled row always
		// acts on the device it now shows.
		holder.layout.setOnClickListener(new MyOnClickListener(position));

		holder.icon.setBackground(AssetsUtil.getIconCar(cur));
		holder.info1.setText("名称:" + UtilsField.getTName(cur));
		holder.info2.setText("MAC:" + cur.get("mac"));

		// A device counts as online if it was seen over BLE less than 10000 ms ago: seen 4 s ago
		// it shows online in green; at 12 s it falls through to whether it is the currently
		// connected Bluetooth device, otherwise offline in black.
		if((now - MyApplication.getInstance().getBleOnline(cur.get("mac"))) < 10000) {
			holder.st.setText(Lang.getDict("lang.device.devst", "1"));
			holder.st.setTextColor(Color.GREEN);
		}else {
			if (cur.get("mac").equals(UtilsBt.getBTMac()) && BluetoothControl.isConnected()) {
				holder.st.setText(Lang.getDict("lang.device.devst", "1"));
				holder.st.setTextColor(Color.GREEN);
			}else {
				holder.st.setText(Lang.getDict("lang.device.devst", "0"));
				holder.st.setTextColor(Color.BLACK);
			}
		}

		return convertView;
	}

	class MyOnClickListener implements OnClickListener {
		int _pos;

		MyOnClickListener(int pos) {
			_pos = pos;
		}

		@Override
		public void onClick(View v) {
			// Clears track_info on the previously selected device before switching; the size check
			// skips a position that no longer exists after the list shrank.
			ConfigActivity.topActivity().removeWidget();
			if(UtilsField.curdev() != null) {
				UtilsField.curdev().set("track_info", "0");
			}
			if (_list.size() > _pos) {
				TreeNode cur = _rows.node(_list.get(_pos));
				if (cur != null) {
					// After selecting, state is saved, a state update command runs and the main
					// screen is refreshed.
					UtilsField.updateSelDev(cur);
					UtilsField.save();
					CmdHelper.runUpdateState();
					MainActivity._mainActivity.updMain();
				}
			}
		}
	}

	/**
	 * 
	 * 列表项..
	 */
	public final class ViewHolder {
		public ImageView icon;
		public RelativeLayout layout;
		public TextView info1;
		public TextView info2;
		public TextView st;
		public TextView st2;
	}

	
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The row count comes straight from _list; getItem and getItemId return fixed values,
			// so rows are identified only by position.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			return getListView(position, convertView, parent, mInflater);
		}

	}
}
