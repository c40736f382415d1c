/*
 * Lets the user choose a begin and end date with a wheel picker, sends a report query command for
 * that range, and lists the rows that come back. viewDidLoad inflates the layout, sets the
 * picker's granularity from the "mode" view config and wires the click handlers. The next button,
 * or viewDidAppear when "didAppear" is configured, calls getRptInfo, which formats the range for
 * the mode, clears the list and sends the command with hQry as delegate. hQry copies the keys of
 * body.rows into _list, and MyListAdapter draws each key's node from _rows. bgdt and eddt hold the
 * range in epoch seconds, shared by the picker callback, the click handlers and the query.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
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
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class ReportController extends ConfigController {
    static final int MODE_UNKNOWN = 0;
    static final int MODE_QUERY = 1;
    static final int MODE_PREV = 2;
    static final int MODE_NEXT = 3;

    /**
     * Values for dtmode, saying which bound the next picker result is written to; the callback
     * treats any value other than MODE_BEGIN as the end bound.
     */
    static final int MODE_BEGIN = 1;
    static final int MODE_END = 2;

    /**
     * Granularity values for _mode, chosen in initView from the "mode" config; in getRptInfo,
     * MODE_DATETIME and MODE_UNKNOWN both take the default branch that sends raw seconds.
     */
    static final int MODE_DATETIME = 1;
    static final int MODE_DAY = 10;
    static final int MODE_MON = 11;
    static final int MODE_SEASON = 12;
    static final int MODE_YEAR = 13;

    protected RelativeLayout _root;

    int _mode;

    private View mBaseView;
    private TextView mBegDate;
    private TextView mEndDate;
    private TextView mQuery;
    private RelativeLayout mCur;
    private RelativeLayout mPrev;
    private RelativeLayout mNext;
    private ListView mListView;
    private MyListAdapter _adapter;

    /**
     * Set by the begin or end click handler just before the picker is shown.
     */
    private int dtmode;
    /**
     * Range bounds in seconds since the epoch; the picker callback keeps bgdt below eddt.
     */
    private long bgdt;
    private long eddt;
    /**
     * Length of one unit in seconds: 86400 by default, multiplied in initView by 31, 93 or 365 for
     * month, season or year. Month mode therefore gives 86400 * 31 = 2678400. It is the default
     * gap between the bounds and the span added to the end bound when querying.
     */
    private int mDayUsec = 24 * 60 * 60;
    private final int mDayRange = 90 * 24 * 60 * 60;
    /**
     * Replaced in initView by the default time zone's raw offset in milliseconds.
     */
    private int mOffset = 0;

    /**
     * Rows of the last query response; each string in _list is a key into this node.
     */
    protected TreeNode _rows = new TreeNode();
    private List<String> _list = new ArrayList<String>();
    /**
     * Label format for both date texts; initView replaces it for the month, season and year modes.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");

    Calendar dateAndTime=Calendar.getInstance();
    TimePickerView _pvTime;
    String _dfmt = "Y-m-d";
    /**
     * Initialized from mDayUsec at construction, so it is 86400 and does not follow the scaling
     * applied later in initView.
     */
    int _unit = mDayUsec;

    public onHisListCallback mCall = null;
    public ReportController(Context context) {
        super(context);
        _context = context;
    }

    public String getName() { return this.getClass().getSimpleName(); }

    @Override
    public void onResize() {
        onResizeView(0);
        setBackground("form");
        ViewHelper.onResize(_vid);
    }

    @Override
    public void viewDidLoad() {
        findView();
        initView();
        initTitleView();
        setTouchBack(mListView, false);
    }

    protected void findView() {
        // Inflated without a parent; the full-size layout params are supplied when it is added
        // below.
        mBaseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_report_list, null);
        _titleView = (TitleBarView)mBaseView.findViewById(R.id.title_bar);
        mListView = (ListView) mBaseView.findViewById(R.id.list);
        mBegDate = (TextView) mBaseView.findViewById(R.id.pre_date);
        mEndDate = (TextView) mBaseView.findViewById(R.id.lab_date);
        mQuery = (TextView) mBaseView.findViewById(R.id.query);
        mCur = (RelativeLayout) mBaseView.findViewById(R.id.date);
        mPrev = (RelativeLayout) mBaseView.findViewById(R.id.prev);
        mNext = (RelativeLayout) mBaseView.findViewById(R.id.next);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = 0;
        params.topMargin = 0;
        params.width = ConfigActivity._width;
        params.height = ConfigActivity.appheight();
        addView(mBaseView, params);
        mQuery.setText(Lang.get("lang.common.keys.query"));

        _root = this;
    }
    protected void initTitleView() {
        _titleView.setBtnLeftOnclickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ControllerHelper.popControler(true);
            }
        });
    }
    /**
     * Configures the picker and title bar, sets the initial range to one unit ending at today's
     * midnight, and attaches the listeners.
     */
    private void initView() {
        final Rect r = new Rect();
        int dm = (int) getResources().getDimension(R.dimen.fragment_title_head);
        // With no context, nothing below runs, so the picker, adapter and listeners stay unset.
        if (_context == null) return;

        String mode = _vcfg.get("mode");

        TimePickerView.Builder builder = new TimePickerView.Builder(getContext(), new TimePickerView.OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    dateAndTime.setTime(date);
                    if (dtmode == MODE_BEGIN) {
                        // Date milliseconds are divided by 1000, so all range arithmetic is in
                        // seconds.
                        bgdt = date.getTime() / 1000;
                        String str = mFormat.format(date.getTime());
                        mBegDate.setText(Lang.get("lang.common.keys.from")+" "+str);
                        if (bgdt >= eddt) {
                            eddt = bgdt + mDayUsec;
                            String end = mFormat.format(date.getTime());
                            mEndDate.setText(Lang.get("lang.common.keys.to")+" "+end);
                        }
                    } else {
                        eddt = date.getTime() / 1000;
                        String str = mFormat.format(date.getTime());
                        mEndDate.setText(Lang.get("lang.common.keys.to")+" "+str);
                        if (bgdt >= eddt) {
                            bgdt = eddt - mDayUsec;
                            String begin = mFormat.format(date.getTime());
                            mBegDate.setText(Lang.get("lang.common.keys.from")+" "+begin);
                        }
                    }
                }
                @Override
                public void onCancel() {}
            });

        // setType flags enable the year, month, day, hour, minute and second wheels in that order.
        if (mode.equals("datetime")) {
            builder.setType(new boolean[]{true, true, true, true, true, true});
            _mode = MODE_DATETIME;
        } else if (mode.equals("day")) {
            builder.setType(new boolean[]{true, true, true, false, false, false});
            _mode = MODE_DAY;
        } else if (mode.equals("month")) {
            builder.setType(new boolean[]{true, true, false, false, false, false});
            _mode = MODE_MON;
            // Month mode shows year-month in labels and widens the unit to 31 days; season and
            // year below follow the same pattern with 93 and 365 days.
            mFormat = new SimpleDateFormat("yyyy-MM");
            _dfmt = "Y-m";
            mDayUsec *= 31;
        } else if (mode.equals("season")) {
            builder.setType(new boolean[]{true, true, false, false, false, false});
            _mode = MODE_SEASON;
            mFormat = new SimpleDateFormat("yyyy-MM");
            _dfmt = "Y-m";
            mDayUsec *= 93;
        } else if (mode.equals("year")) {
            builder.setType(new boolean[]{true, false, false, false, false, false});
            _mode = MODE_YEAR;
            mFormat = new SimpleDateFormat("yyyy");
            _dfmt = "Y";
            mDayUsec *= 365;
        } else {
            builder.setType(new boolean[]{true, true, true, false, false, false});
            _mode = MODE_UNKNOWN;
        }

        _pvTime = builder.build();

        // The configured title height can raise the dimension-based height but never lower it.
        if (_vcfg.has("titlebar.layout.height")) {
            int h = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
            if (h > dm) dm = h;
        }
        // A background from this view's config takes precedence; the app-wide form background is
        // used only when the view has no "background" entry.
        if (_vcfg.has("background")) {
            String filename = _vcfg.get("background.image");
            if (!filename.isEmpty()) {
                mListView.setBackgroundResource(0);
                Drawable drawable = AssetsUtil.getDrawable(ConfigActivity._mainActivity, filename);
                mListView.setBackgroundDrawable(drawable);
            }
        }
        else if (UtilsApp.gsAppCfg().has("widget.root.form")) {
            String filename = UtilsApp.gsAppCfg().node("widget.root.form").get("background.image");
            if (!filename.isEmpty()) {
                mListView.setBackgroundResource(0);
                Drawable drawable = AssetsUtil.getDrawable(ConfigActivity._mainActivity, filename);
                mListView.setBackgroundDrawable(drawable);
            }
        }
        LinearLayout.LayoutParams param_box = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // In full screen, the title area also covers the status bar height (_sttop).
        if (ScreenUtil.showFullScreen() == true) {
            param_box.leftMargin = 0;
            param_box.topMargin = 0;
            param_box.width = (int) ConfigActivity._width;
            param_box.height = ConfigActivity._sttop + dm;
        } else {
            param_box.leftMargin = 0;
            param_box.topMargin = 0;
            param_box.width = (int) ConfigActivity._width;
            param_box.height = dm;
        }
        _titleView.setLayoutParams(param_box);
        r.left = 0; r.top = 0; r.right = ConfigActivity._width; r.bottom = dm;
        _titleView.initView(r);
        _titleView.setConfig(this, _vcfg);

        _adapter = new MyListAdapter(_context);
        mListView.setAdapter(_adapter);
        mOffset = TimeZone.getDefault().getRawOffset();
        // Today at local midnight; seconds are cleared, and the leftover milliseconds vanish in
        // the division by 1000.
        Date date = new Date();
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        eddt = date.getTime() / 1000;
        mEndDate.setText(Lang.get("lang.common.keys.to")+" "+mFormat.format(date));
        // The default range is one unit back from today, e.g. yesterday's midnight to today's
        // midnight in day mode.
        bgdt = eddt - mDayUsec;
        date.setTime(bgdt * 1000);
        mBegDate.setText(Lang.get("lang.common.keys.from")+" "+mFormat.format(date));

        // The middle date area edits the end bound; the picker opens on the current eddt.
        mCur.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dtmode = MODE_END;
                dateAndTime.setTimeInMillis(eddt * 1000);
                _pvTime.setDate(dateAndTime);
                _pvTime.show();
            }
        });

        // The prev area edits the begin bound, seeded from bgdt.
        mPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dtmode = MODE_BEGIN;
                dateAndTime.setTimeInMillis(bgdt * 1000);
                _pvTime.setDate(dateAndTime);
                _pvTime.show();
            }
        });

        // The next area runs the query for the current range.
        mNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getRptInfo(1);
            }
        });
        // Item taps go to onItemClickHis, which is empty here so that subclasses can supply
        // behaviour.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onItemClickHis(position);
            }
        });
        // The long press is consumed only when "longClick" is configured; nothing else happens
        // here.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (_vcfg.get("longClick").isEmpty()) return false;
                return true;
            }
        });
    }
    /**
     * Hides the whole inflated layout rather than popping the controller.
     */
    public View.OnClickListener onBack = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mBaseView.setVisibility(GONE);
        }
    };
    View.OnClickListener onList = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    /**
     * Query callback. finishExecute releases the slot and, only on code 0, rebuilds _list from the
     * keys of body.rows in enumeration order. On any other code the list is left empty; the
     * adapter is refreshed either way.
     */
    IAction.Delegate hQry = new IAction.Delegate() {
        @Override
        public void finishExecute(int code, TreeNode reader) {
            UtilsDialog.hideWaiting();
            CmdHelper.delSlot(_slot);
            _list.clear();
            if (code == 0) {
                _rows = reader.node("body.rows");
                Iterator<String> iter = _rows.enumerator(-1).iterator();
                while (iter != null && iter.hasNext()) {
                    String key = iter.next();
                    _list.add(key);
                }
            }
            _adapter.notifyDataSetChanged();
        }

        @Override
        public void beginExecute(int code, TreeNode reader) { }
        @Override
        public void endExecute(int code, TreeNode reader) { }
        @Override
        public void exceptinExecute(int code, TreeNode reader) {
            UtilsDialog.hideWaiting();
        }
    };

    /**
     * Any message posted to this main-looper handler shows the waiting dialog.
     */
    Handler mDel = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            UtilsDialog.showWaiting();
        }
    };

    private Handler handler = new Handler();
    /**
     * Empty hooks for subclasses; onItemClickHis receives the tapped list position.
     */
    protected void onItemClickHis(final int position) { }
    protected void playHistory() { }

    public void refreshData(int code, final TreeNode body) {

    }

    /**
     * Time in milliseconds of the last automatic query; it throttles viewDidAppear.
     */
    public long queryTime = 0;
    public void viewDidAppear() {
        // Registered here and unregistered in viewDidDisappear, so field updates reach the
        // controller only while it is visible.
        UtilsField.regUpdate(this);
        // Reappearing 2 s after the last check does nothing; after 4 s, queryTime resets and a
        // query runs if "didAppear" is set. queryTime moves even when no query is sent.
        if (_vcfg != null && System.currentTimeMillis() - queryTime > 1000l * 3) {
            queryTime = System.currentTimeMillis();
            if (!_vcfg.get("didAppear").isEmpty()) {
                getRptInfo(1);
            }
        }
        super.viewDidAppear();
    }

    public void viewDidDisappear() {
        super.viewDidDisappear();
        UtilsField.unregUpdate(this);
    }
    /**
     * Builds the request for the current range. The end bound is moved one unit forward so the
     * chosen end period is included: in day mode, with eddt at today's midnight, the request
     * carries tomorrow's date in "Ymd" form. Modes without a case send plain epoch seconds.
     */
    public void getRptInfo(int userid) {
        String s_bgdt, s_eddt;
        switch (_mode) {
            case MODE_DAY:
                s_bgdt = DateTime.format((bgdt + 0) , "Ymd", 0);
                s_eddt = DateTime.format((eddt + mDayUsec) , "Ymd", 0);
                break;
            case MODE_MON:
                s_bgdt = DateTime.format((bgdt + 0) , "Ym", 0);
                s_eddt = DateTime.format((eddt + mDayUsec) , "Ym", 0);
                break;
            case MODE_SEASON:
                s_bgdt = DateTime.format((bgdt + 0) , "Ym", 0);
                s_eddt = DateTime.format((eddt + mDayUsec) , "Ym", 0);
                break;
            case MODE_YEAR:
                s_bgdt = DateTime.format((bgdt + 0) , "Y", 0);
                s_eddt = DateTime.format((eddt + mDayUsec) , "Y", 0);
                break;
            default:
                s_bgdt = "" + bgdt;
                s_eddt = "" + (eddt + mDayUsec);
                break;
        }
        // Old results are cleared before the request, so the list stays empty while waiting, and
        // also if no txncode is configured.
        if (_rows != null) _rows.clear();
        _list.clear();
        _adapter.notifyDataSetChanged();

        String id = "10";
        // Without a configured txncode, the method returns after clearing; no dialog is shown and
        // no command is sent.
        if (_cfg.get("txncode").isEmpty()) return;

        UtilsDialog.showWaiting();
        TreeNode node = new TreeNode();
        // The terminal id comes from UtilsField when _trans is empty; otherwise from the
        // transaction's "tid", then its "term_id", then UtilsField again.
        if (_trans.isEmpty()) node.set("tid", UtilsField.tid());
        else if (UtilsApp.gsTrans().node(_trans).has("tid")) node.set("tid", UtilsApp.gsTrans().node(_trans).get("tid"));
        else if (UtilsApp.gsTrans().node(_trans).has("term_id")) node.set("tid", UtilsApp.gsTrans().node(_trans).get("term_id"));
        else node.set("tid", UtilsField.tid());

        node.set("lname", UtilsField.lname());
        node.set("uid", UtilsField.uid());
        // Fixed request values: mode "10", empty suffix, position 0 and page size 200.
        node.set("mode", id);
        node.set("suffix", "");
        node.set("pos", "0");
        node.set("bgdt", s_bgdt);
        node.set("eddt", s_eddt);
        node.set("page_size", "200");
        // The slot routes the response to hQry; finishExecute frees it with delSlot.
        _slot = CmdHelper.getSlot(hQry, true);
        Command.send(_cfg.get("txncode"), node, node, 0, _slot);
    }

    /**
     * Views cached on each recycled row view; row points at the TreeNode currently shown.
     */
    public final class ListHolder {
        public TextView title;
        public TextView date;
        public TextView message;
        public TreeNode row;
    }

    /**
     * Callback type for the public mCall field.
     */
    public interface onHisListCallback {
        void playHistory();
    }

    /**
     * Sizes itself from the outer _list and reads each row from the outer _rows; getItem and
     * getItemId return fixed placeholders.
     */
    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            if (_list == null) return 0;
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

        /**
         * Inflation and text colouring happen only when a new view is created; recycled views keep
         * the colours they got then.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ListHolder holder = null;
            if (convertView == null) {
                holder = new ListHolder();
                convertView = mInflater.inflate(R.layout.fragment_report_list_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.message = (TextView) convertView.findViewById(R.id.message);
                convertView.setTag(holder);

                // Colours apply only when the style flag is "1". A NumberFormatException stops at
                // the failing colour, so that field and the ones after it keep their layout
                // colours.
                if (UtilsApp.gsAppCfg().get("widget.root.style.report.enable").equals("1")) {
                    TreeNode color = UtilsApp.gsAppCfg().node("widget.root.style.report.color");
                    try {
                        holder.title.setTextColor(DensityUtil.getRgb(color.get("title")));
                        holder.date.setTextColor(DensityUtil.getRgb(color.get("date")));
                        holder.message.setTextColor(DensityUtil.getRgb(color.get("message")));
                    } catch (NumberFormatException e) {
                    }
                }
            } else {
                holder = (ListHolder) convertView.getTag();
            }

            // Out-of-range positions return the view with whatever text it already had.
            if (position >= _list.size() || position < 0) return convertView;
            String key = _list.get(position);
            TreeNode node = _rows.node(key);
            holder.title.setText(node.get("title"));
            // Date preference: a positive sdt is formatted; otherwise txndate is shown as given;
            // otherwise create_date is formatted.
            if (node.getLong("sdt") > 0) {
                holder.date.setText(DateTime.format(node.getLong("sdt"), "Y-m-d h:i:s", 0));
            } else if (!node.get("txndate").isEmpty()) {
                holder.date.setText(node.get("txndate"));
            } else {
                holder.date.setText(DateTime.format(node.getLong("create_date"), "Y-m-d h:i:s", 0));
            }
            holder.message.setText(node.get("msg"));
            holder.row = node;
            return convertView;
        }
    }

    /**
     * Delegate for a command about list position _pos. On success it removes that entry from _list
     * only, so later entries shift up by one, while _rows keeps the node.
     */
    class DeleteDelegate implements IAction.Delegate {
        int _pos;
        public DeleteDelegate(int pos) {
            _pos = pos;
        }
        @Override
        public void finishExecute(int code, TreeNode body) {
            UtilsDialog.hideWaiting();
            CmdHelper.delSlot(_slot);
            if (code == 0) {
                _list.remove(_pos);
                _adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void exceptinExecute(int code, TreeNode body) {
            UtilsDialog.hideWaiting();
        }

        @Override
        public void beginExecute(int code, TreeNode body) {

        }

        @Override
        public void endExecute(int code, TreeNode body) {
        }
    }
}
