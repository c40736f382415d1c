/*
 * Lists BLE devices reported through MyApplication's BleCallback and saves the one the user picks
 * as the selected device. The constructor requests coarse location on Android 6+ and enables BLE.
 * viewDidLoad builds a title bar and a ListView in code. viewDidAppear registers this controller
 * as the callback, marks the device offline and disconnects, then adds the current device if
 * BLESend still reports it as connected or valid. addBle posts to the UI thread, where the adapter
 * drops repeats of a MAC. Choosing a row saves the device's name, MAC and password into the
 * devices node, persists the devices, selects this one, disconnects, unregisters the callback and
 * pops the controller.
 */
package com.mivenex.Controller;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;

public class BleConnController extends ConfigController implements MyApplication.BleCallback {

    private LeDeviceListAdapter mLeDeviceListAdapter;

    protected RelativeLayout _root;
    /**
     * Hides the _context inherited from the superclass; the constructor sets this one after super
     * has run.
     */
    protected Context _context;
    protected View _baseView;
    protected ListView _list;

    /**
     * Name and MAC of the tapped device, kept in fields so the password dialog's listener can read
     * them after onItemClick returns.
     */
    protected String _btname;
    protected  String _btmac;

    public BleConnController(Context context) {
        super(context);
        _context = context;
        // BLE scan results need location permission from Android 6 on. The request is
        // asynchronous, so BLE is enabled below before the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (_context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ConfigActivity.topActivity().requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        705);
            }
        }
        BluetoothControl.enableBLE(_context);
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected void findView() {
        // Removing all children first keeps a repeated findView from stacking a second title bar.
        this.removeAllViews();
        _root = this;
        _titleView = new TitleBarView(getContext());
        this.addView(_titleView);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = 0;
        lp.topMargin = 0;
        lp.width = ConfigActivity._width;
        lp.height = ConfigActivity.appheight();
        this.setLayoutParams(lp);
        this.setBackgroundColor(getResources().getColor(R.color.white));
    }

    protected void initTitleView() {
        _titleView.setBtnLeftOnclickListener(new OnClickListener() {
            public void onClick(View v) {
                ConfigActivity.topActivity().popController(true);
            }
        });
    }

    /**
     * Builds the title bar and the device list once; a _vid other than -1 means they already
     * exist, and release resets it.
     */
    protected void checkView() {
        Rect simRect = new Rect();
        RelativeLayout.LayoutParams lp;
        int titleHeight = (int)getResources().getDimension(R.dimen.fragment_title_head);

        if (_context == null) {
            Log.i("lzhTrackFragment gmap", "null");
            return;
        }
        if (_vcfg == null) return;

        if (_vid != -1) return;

        if (_vcfg.has("titlebar.layout.height")) {
            // The configured title height in dip is used only when it is larger than the default
            // dimension.
            int vt = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
            if (vt > titleHeight) titleHeight = vt;
        }

        RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // In full-screen mode the title area also covers the status bar. For example, a title
        // height of 144 with _sttop 72 gives a 216-pixel title view.
        if (ScreenUtil.showFullScreen()) {
            slp.leftMargin = 0;
            slp.topMargin = 0;
            slp.width = ConfigActivity._width;
            slp.height = ConfigActivity._sttop+titleHeight;
        } else {
            slp.leftMargin = 0;
            slp.topMargin = 0;
            slp.width = ConfigActivity._width;
            slp.height = titleHeight;
        }

        _titleView.setLayoutParams(slp);
        simRect.left = 0;
        simRect.top = 0;
        simRect.right = ConfigActivity._width;
        simRect.bottom = titleHeight;
        _titleView.initView(simRect);

        String bg = _vcfg.get("background.image");
        if (!bg.isEmpty()) {
            _root.setBackgroundResource(0);
            _root.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, bg));
        }

        // Taking a view id marks the view as built, so later checkView calls return early.
        _vid = ViewHelper.getViewId();
        lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = 0;
        lp.topMargin = 0;
        lp.width = ConfigActivity._width;
        lp.height = ConfigActivity.appheight()-titleHeight;

        simRect.set(0, 0, ConfigActivity._width, lp.height);

        _list = new ListView(getContext());
        _list.setCacheColorHint(0);		// must need
        RelativeLayout.LayoutParams lstp =  new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lstp.leftMargin = 0;
        // The list starts below the status bar and title. With the numbers above it starts at 216
        // and is appheight()-216 tall.
        lstp.topMargin = ConfigActivity._sttop+titleHeight;
        lstp.width = ConfigActivity._width;
        lstp.height = ConfigActivity.appheight()-titleHeight-ConfigActivity._sttop;
        mLeDeviceListAdapter = new LeDeviceListAdapter();
        _list.setAdapter(mLeDeviceListAdapter);
        _list.setOnItemClickListener(new OnItemClickListenerImpl());
        _list.setBackgroundColor(getResources().getColor(R.color.white));
        mLeDeviceListAdapter.notifyDataSetChanged();
        this.addView(_list, lstp);

        _titleView.setConfig(this, _vcfg);
    }

    /**
     * Frees the view id and resets _vid to -1 so the next checkView rebuilds the view.
     */
    protected void release() {
        if (_vid == -1) return;
        ViewHelper.release(_vid);
        _vid = -1;
    }

    @Override
    public void viewDidLoad() {
        findView();
        checkView();
        initTitleView();
    }
    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        // The callback is registered only while the view is visible and is cleared again in
        // viewDidDisappear.
        MyApplication.getInstance().setBleCallback(this);
        UtilsField.setBtOffline(1);
        // Drops the current link so any listed device can be chosen afresh; a device BLESend still
        // reports is added as the first entry.
        BluetoothControl.disconnect();
        BLESend.setConnect(false);
        if (BLESend.isConnected() || BLESend.isValid()) {
            addBle(UtilsApp.gsBtCtrl().mBluetoothLeService.mTid, UtilsApp.gsBtCtrl().mBluetoothLeService.mAddr);
        }
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
        MyApplication.getInstance().setBleCallback(null);
        UtilsField.setBtOffline(1);
    }

    @Override
    public void addBle(final String name, final String addr) {
        // Callbacks can arrive off the UI thread, and adapter data plus notifyDataSetChanged must
        // change on the UI thread.
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLeDeviceListAdapter.addDevice(name, addr);
                mLeDeviceListAdapter.notifyDataSetChanged();
            }
        });
    }
    @Override
    public void refreshData(int code, TreeNode node) {
    }

    private class LeDeviceListAdapter extends BaseAdapter {
        private ArrayList<Item> mLeDevices;
        private LayoutInflater mInflator;

        class Item {
            String name = "";
            String mac = "";
            public Item( String name, String mac) {
                this.name = name;
                this.mac = mac;
            }
        }
        public LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<Item>();
            mInflator = ConfigActivity.topActivity().getLayoutInflater();
        }

        /**
         * Repeated reports of one address keep the first entry and its name; a null name is stored
         * as "".
         */
        public void addDevice(String name, String addr) {
            for (Item item : mLeDevices) {
                if (item.mac != null && item.mac.equals(addr)) {
                    return;
                }
            }
            String nameValue = name == null ? "" : name;
            mLeDevices.add(new Item(nameValue, addr));
        }

        public Item getDevice(int position) {
            return mLeDevices.get(position);
        }

        public void clear() {
            mLeDevices.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (convertView == null) {
                convertView = mInflator.inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceAddress = (TextView) convertView.findViewById(R.id.device_address);
                viewHolder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
                TextView tv = (TextView)convertView.findViewById(R.id.textView1);
                TextView tv2 = (TextView)convertView.findViewById(R.id.textView2);
                tv.setText(Lang.get("lang.ble.info.name"));
                tv2.setText(Lang.get("lang.ble.info.addr"));
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Item device = mLeDevices.get(position);
            final String deviceName = device.name;
            // An empty or missing name shows the unknown_device string instead.
            if (deviceName != null && deviceName.length() > 0) {
                viewHolder.deviceName.setText(deviceName);
            } else {
                viewHolder.deviceName.setText(R.string.unknown_device);
            }
            viewHolder.deviceAddress.setText(device.mac);
            return convertView;
        }
    }

    static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
    }

    private  class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

            final LeDeviceListAdapter.Item device = mLeDeviceListAdapter.getDevice(position);
            if (device == null) return;
            _btname = device.name;
            _btmac = device.mac;

            final EditText inputServer = new EditText(getContext());
            // Masks the typed text as a password.
            inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            String paswd = UtilsApp.gsAppCfg().get("application.btble.OF.paswd");
            // A configured value of "0" skips the prompt. The password is read from the field just
            // created, which the user never saw.
            if (paswd.equals("0")) {
                paswd = inputServer.getText().toString();
                TreeNode mDev = UtilsField.devices().node(_btmac);
                UtilsBt.setBTName(_btname);
                UtilsBt.setBTMac(_btmac);
                UtilsBt.setPaswd(paswd);
                // Only the saved tname falls back to the MAC; UtilsBt received the original,
                // possibly empty name above.
                if (_btname.isEmpty()) _btname = _btmac;
                mDev.set("tname", _btname);
                mDev.set("tid", _btmac);
                mDev.set("mac", _btmac);
                mDev.set("paswd", UtilsBt.getPaswd(paswd));
                UtilsField.saveDevs();
                UtilsField.updateSelDev(_btmac);
                BluetoothControl.disconnect();
                BLESend.setConnect(false);
                MyApplication.getInstance().setBleCallback(null);
                ConfigActivity.topActivity().popController(true);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(Lang.get("lang.ble.info.connpaswd")).setIcon(
                        android.R.drawable.ic_dialog_info)
                        .setView(inputServer).setNegativeButton(
                        Lang.get("lang.common.keys.cancel"), null);
                builder.setPositiveButton(Lang.get("lang.common.keys.ok"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 判断是否为完整授权
                                long expire_date = 0;
                                long active_date = 0;
                                String paswd = inputServer.getText().toString();
                                // Seconds since the epoch, the unit the token dates are compared
                                // in.
                                long now_date = System.currentTimeMillis()/1000;
                                // Inputs shorter than 4 characters are rejected. The dialog still
                                // closes, so the user must tap the device again.
                                if (paswd.length() < 4) {
                                    UtilsDialog.showAlert("lang.ble.alert.paswd_les4", null);
                                    return;
                                } else if (paswd.length() == 64) {
                                    SpUtil.getInstance().setBtKey(Hex.bytesToHexString((_btname+"0000000000000000").getBytes()).substring(0, 32));
                                    String auth_data = AESEbcHelper.decrypt(paswd);
                                    String header = auth_data.substring(0, 8);
                                    if (header.equals("61757468")) {
                                        paswd = auth_data.substring(8, 36);
                                        active_date = Long.parseLong(auth_data.substring(36, 50), 16);
                                        expire_date = Long.parseLong(auth_data.substring(50, 64), 16);
                                        // An expired token stops here; nothing is saved.
                                        if (now_date - expire_date > 0) {
                                            UtilsDialog.showAlert("lang.ble.alert.auth_exp", null);
                                            return;
                                        }
                                    }
                                }
                                TreeNode mDev = UtilsField.devices().node(_btmac);
                                UtilsBt.setBTName(_btname);
                                UtilsBt.setBTMac(_btmac);
                                UtilsBt.setPaswd(paswd);
                                // The name falls back to the MAC, the same as in the no-prompt
                                // branch.
                                if (_btname.isEmpty()) _btname = _btmac;
                                mDev.set("tname", _btname);
                                mDev.set("tid", _btmac);
                                mDev.set("mac", _btmac);
                                mDev.set("paswd", UtilsBt.getPaswd(paswd));
                                // Dates are stored as decimal seconds and stay 0 when the input
                                // was not a token.
                                mDev.set("expire_date", expire_date + "");
                                mDev.set("active_date", active_date + "");
                                UtilsField.saveDevs();
                                UtilsField.updateSelDev(_btmac);
                                // Same ending as the no-prompt branch: the link is dropped, the
                                // callback cleared and the controller closed, so the next screen
                                // connects with the saved settings.
                                BluetoothControl.disconnect();
                                BLESend.setConnect(false);
                                MyApplication.getInstance().setBleCallback(null);
                                ConfigActivity.topActivity().popController(true);
                            }
                        });
                builder.show();
            }
        }
    }
}
