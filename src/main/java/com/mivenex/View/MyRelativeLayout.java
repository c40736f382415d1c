/*
 * A RelativeLayout that records its own pixel size and maps coordinates from a design space of _vw
 * by _vh into that size. chekcXY derives the scale factors and a mode flag from the two aspect
 * ratios; the multi-argument getters then snap edge values to 0 or the full size and re-centre
 * banner cases. onSizeChanged stores the size and fires the onResize callback until setCallback
 * has fired it once. start and stop drive a repeating main-looper tick that forwards to a caller's
 * Handler.
 */
package com.mivenex.View;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;

public class MyRelativeLayout extends RelativeLayout {
	/** 根据实际大小调整layout宽高 **/

	/** 实际的宽高 **/
	public int _iw=0;
	public int _ih=0;
	/** VIEW的大小 **/
	public float _vw=0;
	public float _vh=0;
	/** VIEW与IMAGE的分辨率比例 **/
	public float _sx=1;
	public float _sy=1;
	
	public float _top=0;
	public float _min=0;
	public float _max=0;
	public float _weight=0;
	
	/**
	 * -1 实际宽高比大于VIEW的宽高比
	 * 1 其他
	 * **/
	private int _xy=0;
	
	public String _trans="";
	
	/**
	 * 返回 _trans, 为 null 时返回空串
	 */
	public String trans(){
		return _trans==null ? "" : _trans;
	}
	
	/** 显示的顶部标题 **/
	public float _title_height=0;
	private String _title="";
	
	public void setTitle(String text){
		_title=text;
	}
	
	public String title(){
		return _title;
	}
	
	/** 元素ID **/
	public int _vid=0;
	
	/** 回调接口 **/
	private onResize _call;
	
	/**
	 * If the size is already known, the callback runs at once and _init=1 stops onSizeChanged from
	 * calling it again; otherwise the next onSizeChanged calls it.
	 */
	public void setCallback( onResize cb ){
		_call=cb;
		if ( _iw!=0 && _ih!=0 ){
			_call.layoutResize();
			_init=1;
		}
	}
	
	public TreeNode _node;
	/** 初始化RESIZE **/
	private int _init=0;
	
	/** 回调接口 **/
	public interface onResize{
		/** 请重新LAYOUT控件 **/
		void layoutResize();
}
	
	/**
	 * 定时触发的目标Handler
	 */
	private Handler _timer;
	private int _delay;
	
	public MyRelativeLayout(Context context) {
		super(context);
	}
	
	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * 将当前的X转换为放大后的X
	 */
	public float getX( float x ){
		chekcXY();
		return x * _sx;
	}
	
	/**
	 * 将当前的X转换为放大后的Y
	 */
	public float getYofX( float x ){
		chekcXY();
		return x * _sx;
	}
	
	/**
	 * 将当前的Y转换为放大后的Y
	 */
	public float getY( float y ){
		chekcXY();
		return y * _sy;
	}

	/**
	 * 计算缩放比例
	 */
	private void chekcXY(){
		// The factors are only updated when all four sizes are positive, so they otherwise keep
		// their last values (initially 1); e.g. 1080x1920 over 360x640 gives _sx=_sy=3, equal
		// ratios, so _xy=1.
		if ( _iw > 0 && _vw > 0 && _vh > 0 && _ih>0 ){
			_sx = (float)_iw / _vw;
			_sy = (float)_ih / _vh;
			if( (float)_iw/(float)_ih - _vw/_vh > 0.0001 ){
				//大图
				_xy=-1;
			}else{
				//小图
				_xy=1;
			}
		}
	}
	
	/**
	 * 将当前的X转换为放大后X
	 */
	public float getX( float y, float H, float rw ){
		chekcXY();
		// In wide mode (_xy=-1), y=0 maps to 0 and y equal to _vw maps to _iw; when H equals rw
		// the centre is scaled by _sx and half of rw by _sy, e.g. _sx=3, _sy=2, y=100, H=rw=50
		// gives 375-50=325.
		if ( _xy < 0 ){
			//当前是大图 (上下贴边，左右留空)
			if ( y == 0){
				//左侧贴边
				return 0;
			}else if ( Math.abs( y - _vw ) < 0.001 ){
				//右侧贴边
				return _iw;
			}else if( Math.abs( H - rw ) < 0.001 ){
				//通栏
				return _sx * (y + H/2) - _sy * rw / 2;
			}else{
				return y * _sx;
			}
		}else{
			return y * _sx;
		}
	}

	/**
	 * 返回放大后的宽度
	 */
	public float getW( float y, float H, float rw ){
		chekcXY();
		if ( _xy < 0 ){
			//当前是大图 (上下贴边，左右留空)
			if ( y == 0){
				//左侧贴边
				return 0;
			}else if ( Math.abs( y - _vw ) < 0.001 ){
				//右侧贴边
				return _iw;
			}else if( Math.abs( H - rw ) < 0.001 ){
				//通栏
				if( Math.abs( y - H ) < 0.001 ){
					//宽度( 原始的 )
					return _sy * rw;
				}else{
					//宽度
					return _sx * (y + H/2) - _sy * rw / 2;
				}
			}else{
				//宽度
				return y * _sx;
			}
		}else{
			return y * _sx;
		}
	}
	
	/**
	 * 将当前的Y转换为放大后Y
	 */
	public float getY( float y, float x, float rw, float rh ){
		chekcXY();
		// A box whose bottom lies within 0.1 of _vh is placed so its scaled height ends at _ih,
		// using rh as getH's first argument.
		if ( Math.abs( y + rh - _vh ) < 0.1 ){
			//底部贴边
			return _ih - getH(rh, x, rw, rh);
		}else{
			if ( _xy < 0 ){
				//当前是大图 (上下贴边，左右留空)
				return y * _sy;
			}else{
				if ( Math.abs( y ) < 0.01 ){
					//贴边
					return 0;
				}else if( Math.abs( y - _vh ) < 0.001 ){
					//贴边
					return _ih;
				}else if( Math.abs( rw - rh ) < 0.001 ){
					//通栏
					return _sy * (y + rh/2) - _sx * rw / 2;
				}else{
					return y * _sy;
				}
			}
		}
	}
	
	/**
	 * 将当前的H转换为放大后H
	 */
	public float getH( float y, float x, float rw, float rh ){
		chekcXY();
		// A height near zero returns -2 before any mode check.
		if(Math.abs(rh)<0.01) //高度为0时返回 -2
			return -2;
		
		if ( _xy < 0 ){
			//当前是大图 (上下贴边，左右留空)
			if ( y == rw ){
				return getW(rw, rw, rh);
			}else{
				return y*_sy;
			}
		}else{
			// An exact match of y and rw delegates to getW(rw, rw, rh), which in this mode gives
			// rw*_sx.
			if( y == rw ){
				//通栏
				return getW(rw, rw, rh);
			}else if ( Math.abs( y ) < 0.01 ){
				//贴边
				return 0;
			}else if( Math.abs( y - _vh ) < 0.001 ){
				//贴边
				//高度
				return _ih;
			}else if( Math.abs( rw - rh ) < 0.001 ){
				//通栏
				if ( Math.abs( y - rw ) < 0.001 ){
					return _sx * rw;
				}
				//高度
				return _sy * (y + rh/2) - _sx * rw / 2;
			}else{
				return y * _sy;
			}
		}
	}
	
	@Override
	protected void onSizeChanged(int width, int height, int oldW, int oldH) {
		// In the layout editor the size is not recorded and no callback fires.
		if(isInEditMode()){
			return;
		}
		// 调整大小
		ViewGroup.LayoutParams params = getLayoutParams();
		
		params.width = width;
		_iw = width;
		params.height = height;
		_ih = height;
		
		if ( _call != null && _init == 0 ){
			_call.layoutResize();
		}
	}

	/** 接收新的消息 **/
	Handler hRotate;
	/** 是否在使用 **/
	private boolean _run=false;
	
	/**
	 * hRotate is built once on the main looper; each tick, while _run is set, sends message 0 to
	 * _timer and reschedules itself after _delay ms. Calling start while running only replaces the
	 * target and delay.
	 */
	public void start( Handler h, int delay ){
		_timer=h;
		_delay=delay;
		if ( hRotate == null ){
			hRotate = new Handler( Looper.getMainLooper()){
				@Override
				public void handleMessage(Message msg) {
					if ( !_run ){
						return;
					}
					if ( _timer != null ){
						_timer.sendEmptyMessage( 0 );
						hRotate.sendEmptyMessageDelayed( 0, _delay );
					}
				}
			};
		}
		if ( !_run ){
			_run = true;
			hRotate.removeMessages(0);
			hRotate.sendEmptyMessageDelayed(0, _delay);
		}
	}

	/**
	 * Clearing _run makes the next pending tick return without rescheduling; that pending message
	 * itself is not removed.
	 */
	public void stop(){
		_run = false;
		_timer = null;
	}
}
