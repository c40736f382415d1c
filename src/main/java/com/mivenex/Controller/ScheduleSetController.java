/*
 * Lets the user set a time and repeat days for a new scheduled task and submit it. A WheelTime
 * picker shows only hour and minute; wheelChange copies each selection into date_tv. A popup sets
 * the day bitmask cycle, which parseRepeat turns into labels or day numbers; ScheduleController
 * uses parseRepeat too. The add button clears the shared swap node "task", writes the task fields
 * into it and runs "actions.schedule.add". findView must run before initView, which uses the views
 * findView looks up.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.bigkoo.pickerview.lib.WheelView;
import com.bigkoo.pickerview.view.WheelTime;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.TitleBarView;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;
import com.mivenex.popup.SelectRemindCyclePopup;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ScheduleSetController extends ConfigController implements WheelTime.onChange{
		
	private TextView date_tv;
	private TextView tv_repeat_value;
	private RelativeLayout _root;
	private RelativeLayout repeat_rl;
	private Button _button;
	private String time;
	
	private View mBaseView;
	/**
	 * Turns a weekday bitmask into a comma list. Bit 0 is day 1 and bit 6 is day 7. With select 0
	 * it returns localized labels; otherwise it returns day numbers. For example, 5 (bits 0 and 2)
	 * gives "1,3", and 65 gives "1,7".
	 */
	public static String parseRepeat(int cycle,int select) {
		String day = "";
		String cday = "";
		
		// 0 is treated as every day.
		if (cycle == 0) cycle = 127;

		// Any value whose low seven bits are all set, such as 127 or 255, short-circuits to the
		// every-day label or "1,2,3,4,5,6,7".
		if((cycle&127) == 127){
			cday = Lang.get("lang.schedule.wall");
			if(select != 0) cday="1,2,3,4,5,6,7";	
			return cday;
		}
		// Each modulo test checks one bit: cycle%4 >= 2 means bit 1 is set, cycle%8 >= 4 means bit
		// 2, and so on.
		if(cycle%2 == 1){
			cday = Lang.get("lang.schedule.w1");
			day = "1";
		}
		if(cycle%4 >= 2){
			if ("".equals(cday)) {
				cday = Lang.get("lang.schedule.w2");
				day = "2";
			} else{
				cday = cday + "," + Lang.get("lang.schedule.w2");
				day = day + ",2";
			}
		}
		if(cycle%8 >= 4){
			if ("".equals(cday)) {
				cday = Lang.get("lang.schedule.w3");
				day = "3";
			} else{
				cday = cday + "," + Lang.get("lang.schedule.w3");
				day = day + ",3";
			}
		}
		if(cycle%16 >= 8){
			if ("".equals(cday)) {
				cday = Lang.get("lang.schedule.w4");
				day = "4";
			} else{
				cday = cday + "," + Lang.get("lang.schedule.w4");
				day = day + ",4";
			}
		}
		if(cycle%32 >= 16){
			if ("".equals(cday)) {
				cday = Lang.get("lang.schedule.w5");
				day = "5";
			} else{
				cday = cday + "," + Lang.get("lang.schedule.w5");
				day = day + ",5";
			}
		}
		if(cycle%64 >= 32){
			if ("".equals(cday)) {
				cday = Lang.get("lang.schedule.w6");
				day = "6";
			} else{
				cday = cday + "," + Lang.get("lang.schedule.w6");
				day = day + ",6";
			}
		}
		// Day 7 is counted only when cycle is between 64 and 127.
		if (cycle/64 == 1) {
			if ("".equals(cday)) {
				cday = Lang.get("lang.schedule.w7");
				day = "7";
			} else{
				cday = cday + "," + Lang.get("lang.schedule.w7");
				day = day + ",7";
			}
		}
		if(select != 0) return day;
		return cday;	
	}

	/**
	 * Current repeat mask. It starts as every day, matching the initial label set in initView.
	 */
	private int cycle = 127;
	private LinearLayout timesel;
	WheelTime wheelTime;
	
	public ScheduleSetController(Context context){
    	super(context);
    	_context = context;
    }
	
	public void viewDidLoad(){
		findView();	
		initView();
		initTitleView();
	}	
	
	protected void findView(){
		mBaseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_schedule_set, null);	
		_root = (RelativeLayout) mBaseView.findViewById(R.id.root);		
		timesel = (LinearLayout)mBaseView.findViewById(R.id.timesel);
		_titleView = (TitleBarView) mBaseView.findViewById(R.id.title_bar);
	    date_tv = ((TextView)mBaseView.findViewById(R.id.date_tv));	
	    repeat_rl = (RelativeLayout)mBaseView.findViewById(R.id.repeat_rl);
	    tv_repeat_value = (TextView)mBaseView.findViewById(R.id.tv_repeat_value);
	    _button = (Button) mBaseView.findViewById(R.id.add);
	    labtime = (TextView) mBaseView.findViewById(R.id.tv_time);
	    labrep = (TextView) mBaseView.findViewById(R.id.tv_repeat);
	    labtime.setText(Lang.get("lang.schedule.date"));
	    labrep.setText(Lang.get("lang.schedule.repeat"));
			
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.leftMargin = 0;
		lp.topMargin = 0;
		lp.width = ConfigActivity._width;
		lp.height = ConfigActivity.appheight();
		addView(mBaseView, lp);
		
		// The boolean array selects the year, month, day, hour, minute and second wheels, so only
		// hour and minute are shown.
		wheelTime =new WheelTime(timesel,new boolean[]{false, false, false, true, true, false}, 17, 18);
		wheelTime.setLunarCalendar(false);
		// Starts the wheels at the moment held in date, which its field initializer sets to the
		// creation time.
		setTime();
		wheelTime.setLabels(null, null, null,Lang.get("lang.unit.hour"), Lang.get("lang.unit.minute"), null);
		wheelTime.setTextXOffset(0, 0, 0, 0, 0, 0);
		wheelTime.setCyclic(false);
		wheelTime.setDividerColor(Color.TRANSPARENT);
		wheelTime.setDividerType(WheelView.DividerType.FILL);
		wheelTime.setLineSpacingMultiplier(1.6f);
		// Wheel text is transparent; the chosen time is shown through date_tv instead.
		wheelTime.setTextColorOut(Color.TRANSPARENT);
		wheelTime.setTextColorCenter(Color.TRANSPARENT);
		wheelTime.isCenterLabel(true);
		wheelTime.setOnchangeListener(this);
		
		// Called once by hand so date_tv shows the initial time before any scroll.
		wheelChange(wheelTime);	
		TreeNode node = UtilsApp.gsAppCfg().node("widget.root.style.button");
		String background = node.get("style.button.background");
		String font_color = node.get("style.button.color");
		
		if(!font_color.isEmpty()) _button.setTextColor(DensityUtil.getRgb(font_color));
		
		// "transparent" uses the transparent drawable. An empty value uses a layered drawable from
		// "style.layer" if one is configured, else the default blue selector. '@' names a
		// resource, applied only for an id above 0, and any other value is an asset path.
		if(background.equalsIgnoreCase("transparent")) _button.setBackgroundResource(R.drawable.transparent);
		else if(background.isEmpty()){			 
			if(node.has("style.layer")){
				_button.setBackgroundDrawable(DensityUtil.getLayerStatus(node.node("style.layer")));
			}else _button.setBackgroundResource(R.drawable.btn_blue_rect_selector);
		}
		else { 
			if(background.charAt(0) == '@'){
	    		int id = ResUtil.getDraw(background);
	    		if(id > 0)_button.setBackgroundResource(id); // 设置背景
	    		}
			else _button.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, background)); // 设置背景
		}	
		
		_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
								
					// The "task" node is cleared first so no fields from an earlier submission go
					// with the new one.
					UtilsApp.gsSwap().node("task").clear();
					UtilsApp.gsSwap().set("task.tid", UtilsField.tid());	
					UtilsApp.gsSwap().set("task.min", wheelTime.getMin());
					UtilsApp.gsSwap().set("task.hour",wheelTime.getHour());
					UtilsApp.gsSwap().set("task.sec", "00");
					// The mask is stored as a decimal string, e.g. Monday and Wednesday give "5".
					// The "run once" choice stores "-1".
					UtilsApp.gsSwap().set("task.week", ""+cycle);
					// Fixed task code sent with every task added here.
					UtilsApp.gsSwap().set("task.tskcode","303120");
					CmdHelper.ctrlAction("actions.schedule.add", -1, _trans);
			}			
		});
	}
	
	
	@Override
	public void wheelChange(WheelTime time) {
			date_tv.setText(wheelTime.getHourMin());
	}
	
	Calendar date= Calendar.getInstance();
	
	/**
	 * Uses date when set; otherwise it reads the current time.
	 */
	private void setTime() {	
		Calendar calendar = Calendar.getInstance();
		int year,month,day,hour,min,sec;
		if (date == null) {
			calendar.setTimeInMillis(System.currentTimeMillis());
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			min = calendar.get(Calendar.MINUTE);
			sec = calendar.get(Calendar.SECOND);
		} else {
			year = date.get(Calendar.YEAR);
			month = date.get(Calendar.MONTH);
			day = date.get(Calendar.DAY_OF_MONTH);
			hour = date.get(Calendar.HOUR_OF_DAY);
			min = date.get(Calendar.MINUTE);
			sec = date.get(Calendar.SECOND);
		}
		wheelTime.setPicker(year, month, day, hour, min,sec);
	}

	//配置初始界面的信息
	private void initView(){
		//the height of title-bar view 	
				Rect rect = new Rect();
				int h = (int) getResources().getDimension(R.dimen.fragment_title_head);	
				if(_vcfg.has("titlebar.layout.height")){
					h = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
					int b = (int) getResources().getDimension(R.dimen.fragment_title_head);
					if(h <= b) h = b;
				}
				
				RelativeLayout.LayoutParams lp;
				if(ScreenUtil.showFullScreen()){
			    	lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					lp.leftMargin = 0;
					lp.topMargin = 0;
					lp.width = ConfigActivity._width;
					lp.height = ConfigActivity._sttop + h;
				}else{
					lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					lp.leftMargin = 0;
					lp.topMargin = 0;
					lp.width = ConfigActivity._width;	
					lp.height = h;		
				}			
				_titleView.setLayoutParams(lp);
				rect.left= 0 ;
				rect.top = 0;
				rect.right = (int)ConfigActivity._width;
				rect.bottom = h;
				_titleView.initView(rect);
				_titleView.setConfig(this, _vcfg);	
				DensityUtil.dip2px(getContext(), 150.0f);

				// The same image is set on both _root and the inflated base view.
				String background = _vcfg.get("background.image");
				if(!background.isEmpty()){
					_root.setBackgroundResource(0);	
					_root.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, background)); //设置背景
					mBaseView.setBackgroundDrawable(AssetsUtil.getDrawable(ConfigActivity._mainActivity, background)); //设置背景
				}
						
		//创建一个onclick监听器，完成选择周期	
			repeat_rl.setClickable(true);
		    repeat_rl.setOnClickListener(new MyViewClicker());
		
		    // Matches the default cycle of 127, so the label starts as the every-day text.
		    tv_repeat_value.setText(parseRepeat(127,0));
	}

	TimePickerView _tvTime;
	private LinearLayout allLayout;
	private TextView labtime;
	private TextView labrep;
	private int mIndex = 0;
	
	protected void initTitleView(){
		_titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ControllerHelper.popControler(true);
			}			
		});
	}

	/**
	 * 24-hour format, e.g. 14:05 for 2:05 pm.
	 */
	public static String getTime(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		return format.format(date);
	}
		
	@Override
	public void viewDidAppear(){
		super.viewDidAppear();
		// The time picker is shown again on every appearance, when one has been assigned.
		if(_tvTime != null)_tvTime.show();
	}
		
	@Override
	public void viewDidDisappear(){
		super.viewDidDisappear();
	}
	
	
	/**
	 * Bound to the main looper so the waiting dialog is shown on the UI thread whatever thread
	 * sends the message.
	 */
	Handler mDel = new Handler(Looper.getMainLooper()) {		    
	    @Override	        	
	    public void handleMessage(Message msg) {
	    	UtilsDialog.showWaiting();
	    };
	};
	
	public class MyViewClicker implements View.OnClickListener{
		MyViewClicker() {
		}

		@Override
		public void onClick(View v) {
			selectRemindCycle();
		}

		public void selectRemindCycle(){
			
			final SelectRemindCyclePopup fp = new SelectRemindCyclePopup(_context);
			fp.showPopup(_root);	
			fp.setOnSelectRemindCyclePopupListener(new SelectRemindCyclePopup.SelectRemindCyclePopupOnClickListener(){
				public void obtainMessage(int type, String remind) {
					switch(type){
					case 0:
						// For type 0 the popup passes the mask as a decimal string. A non-numeric
						// value makes Integer.valueOf throw.
						int week = Integer.valueOf(remind).intValue();
							tv_repeat_value.setText(parseRepeat(week,0)); 
							if(cycle == 0) cycle = 127;
							cycle = week;
							fp.dismiss();
							break;
					// -1 selects every day and -2 selects a single run. Any other type changes
					// nothing and leaves the popup open.
					case -1:
						tv_repeat_value.setText(Lang.get("lang.schedule.wall")); 
						cycle = 127;
						fp.dismiss();
						break;
					case -2:
						tv_repeat_value.setText(Lang.get("lang.schedule.one")); 
						cycle = -1;
						fp.dismiss();
						break;
					}
				}			
			});
																	
		}
	}
	
	View.OnClickListener onList = new View.OnClickListener() {
		public void onClick(View v) {
			
		}
	};
	private Handler handler = new Handler();
	
}
