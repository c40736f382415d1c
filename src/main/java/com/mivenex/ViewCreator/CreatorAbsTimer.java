/*
 * Shows a once-a-second timer text, optionally with an icon, computed from keys in the current
 * device record from UtilsField.curdev(). create lays out the label and starts ticking when
 * "visibile.default" is "1"; viewDidAppear and viewDidDisappear switch the _run flag that keeps
 * the ticks going. Each tick, onTimer picks a countdown or elapsed-time display by _mode and posts
 * the text to the UI thread. updateField shows or hides the label from a record value and can swap
 * its style.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout.LayoutParams;

import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsTimer extends IViewCreator {
	AutoFitTextView _label;
	ImageView _img;

	String _mode;
	int _delay;
	String _hidden_field;
	public int save=0;
	public long stm=0;
	
	/**
	 * 1 while ticking, 0 when stopped; written under the object lock and read by tickRunnable.
	 */
	int _run = 0;
	Handler timerHandler = new Handler(Looper.getMainLooper());
	/**
	 * Reposts itself a second ahead before calling onTimer, so ticks continue while _run is 1;
	 * once _run is 0 the next pending tick does nothing and the chain ends.
	 */
	Runnable tickRunnable = new Runnable() {
		public void run() {
			if (_run == 1) {
				timerHandler.postDelayed(tickRunnable, 1000);
				onTimer();
			}
		}
	};
	
	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float ratio) {
		
		super.create(vidx, parent, node, rect, ratio);
		_label = new AutoFitTextView(parent.getContext());
		_vidx = vidx;
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = node;
		_parent = parent;
		
		initSize();
		_mode = node.get("mode");
		_delay = node.getInt("delay");
		LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp1.leftMargin = (int) il;
		lp1.topMargin = (int) it;
		lp1.width = (int) iw;
		lp1.height = (int) ih;

		styleAbsLabel(_label);


		// Only the exact string "1" starts visible and ticking; otherwise the label stays hidden
		// until updateField shows it.
		if (node.get("visibile.default").equals("1")) {
			viewDidAppear();
		} else {
			_label.setVisibility(View.GONE);
		}


		// Visibility follows the "visibile.field" value when set, otherwise the display field
		// itself.
		_hidden_field = node.get("visibile.field");
		if (_hidden_field.isEmpty()) {
			_hidden_field = node.get("field");
		}
		// A bound value is wrapped in a one-entry record under the field name and run through
		// updateField, so initial visibility and style match it; this needs _hidden_field set
		// first.
		if (ViewHelper.hasBind(node)) {
			TreeNode runode = new TreeNode();
			runode.set(_node.get("field"), ViewHelper.getBind(node));
			updateField(runode);
		}
		LayoutParams lp2 = null;
		String icon = _node.get("icon");
		// The icon is 0.6 of the rect height, 0.1 of it in from the left, and the label moves
		// right by 0.7 of it; for a height of 50 the icon is 30 by 30, 5 in, and the label shifts
		// 35.
		if (!icon.isEmpty()) { 
			lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lp2.topMargin = (int) (lp1.topMargin + rect.height() * 0.0f);
			lp2.width = (int) (rect.height() * 0.6);
			lp2.height = (int) (rect.height() * 0.6f);
			lp2.leftMargin = (int) (lp1.leftMargin + ((double)rect.height() * 0.1));

			lp1.leftMargin = (int) (lp1.leftMargin + ((double)rect.height() * 0.7));

			_img = new ImageView(parent.getContext());
			_img.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, icon));
			parent.addView(_img, lp2);
		}
		
		parent.addView(_label, lp1);
		
		// Reports the label height as used space only when the node has a "hasspace" key.
		if (_node.has("hasspace")) {
			return lp1.height;
		} else {
			return 0;
		}
	}

	@Override
	public void changeLang(TreeNode node) {
			// When the localized "field" entry is not empty, the value in _node under the field
			// name wins over the localized "label" text.
			if (!Lang.get(_node, "field").isEmpty()) {
				String value = _node.get(_node.get("field"));
				if (!value.isEmpty()) {
					_label.setText(value);
					return;
				}
			}
			_label.setText(Lang.get(_node, "label"));
	}	
	
	/**
	 * Reads the child node "style" plus name, so "On" reads "styleOn"; without it nothing changes.
	 * Color falls back to black, a font applies only when FontUtil returns one, and an image
	 * background wins over a layer.
	 */
	public void updateStyle(String name) {
	    if (_node.has("style" + name)) {
	        TreeNode nodeStyle = _node.node("style" + name);
	        if (nodeStyle.has("label")) {
	        	String color = nodeStyle.get("label.color");
	        	if (!color.isEmpty()) {
	        		_label.setTextColor(DensityUtil.getRgb(color));
	        	} else {
		              _label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
		        }
	       	} else {
	       		_label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
	       	}
	        
	        String font = nodeStyle.get("label.font");
	        if (!font.isEmpty()) {
	            Typeface face = FontUtil.getFont(_label.getContext(), font);
	            if (face != null) {
	            	_label.setTypeface(face);
	            }
	        }
	        String bg = nodeStyle.get("label.background");
	        if (!bg.isEmpty()) { 
	        	_label.setBackground(AssetsUtil.getDrawable(_label.getContext(), bg));
	        } else if (nodeStyle.has("label.layer")) {
	        	_label.setBackground(DensityUtil.getLayer(nodeStyle.node("label.layer")));
	        }
	    }
	}
	
	@Override
	public boolean updateField(TreeNode node) {
		TreeNode hide = _node.node("visibile");
		String field = _node.get("field");
		if (node == null) {
			return true;
		}

		if (!_hidden_field.isEmpty()) {
			// An empty value maps to the "empty" key if defined, else "default", and a value
			// without its own entry also falls back to "default"; a value "2" with "visibile.2"
			// set to "0" hides the label.
			String empty = node.get(_hidden_field);
			if (empty.isEmpty()) {								
				if (!hide.get("empty").isEmpty()) {
					empty = "empty";
				} else {
					empty = "default";
				}				
			}
			String vishidden = hide.get(empty);
			if (vishidden.isEmpty()) {
				vishidden = hide.get("default");
			}
			// Showing the label again calls viewDidAppear, which restarts the ticks if stopped.
			if (vishidden.equals("1") || vishidden.equals("true")) {
				if (_label.getVisibility() == View.GONE) {
					_label.setVisibility(View.VISIBLE);
					viewDidAppear();
				}
			} else {
				if (_label.getVisibility() == View.VISIBLE) {
					_label.setVisibility(View.GONE);
				}
			}
		} 
		if (field.isEmpty()) {
			return true;
		}

		if (_label != null) {
			if (!_node.get("stylefield").isEmpty() && !node.get(_node.get("stylefield")).isEmpty()) {
				updateStyle(node.get(_node.get("stylefield")));
			}
		}
		return true;
	}
	
	@Override
    public void viewDidAppear() {
		// Checking _run keeps a second appear from starting a second tick chain.
		synchronized(this) {
			if (_run == 0) {
				_run = 1;
				timerHandler.postDelayed(tickRunnable, 1000);
			}
		}
    }
	
	@Override
	public void viewDidDisappear() {
		synchronized(this) {
			_run = 0;
		}
    }
	
	@Override
	public void onResize() {
		initSize();
		LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp1.leftMargin = (int) il;
		lp1.topMargin = (int) it;
		lp1.width = (int) iw;
		lp1.height = (int) ih;
		
		_label.setLayoutParams(lp1);
	}
	

	
	/**
	 * Runs on the main looper; runtime and all record times are whole seconds.
	 */
	public void onTimer() {
		TreeNode node = UtilsField.curdev();
		long runtime = System.currentTimeMillis() / 1000L;
		if (_label == null) {
			return;
		}
		
		if (_mode.equals("starttimer") && node != null) {
			// With a positive "lloc.dsdt" and "lloc.eng" of 1, the first tick seeds "rdt" with it
			// and "rdt_sdt" with now, and the time left is rdt minus seconds since rdt_sdt; dsdt
			// 600 started at 1000 gives 510 at 1090, shown "08:30". A negative result or engine
			// off resets both keys and clears the label.
			if (node.getInt("lloc.dsdt") > 0) {
				if (node.getInt("lloc.eng") == 1) {
					if (node.getInt("rdt") == 0) {
						node.set("rdt", node.get("lloc.dsdt"));
						node.set("rdt_sdt", "" + runtime);
					}
					final long delay = node.getInt("rdt") - runtime  + node.getLong("rdt_sdt");
					if (delay >= 0) {
						ConfigActivity.topActivity().runOnUiThread(new Runnable() {
							public void run() {
								String text = "-";
								// Above 7884000 seconds the text is "-"; above a day it is whole
								// days, the day unit, then hours with two decimals, so 90000 gives
								// 1, the unit, 1.00; above an hour HH:MM:SS, otherwise MM:SS. The
								// other modes use the same ladder.
								if (delay > 7884000) {
									text = "-";
								} else if (delay > 86400) {
									text = String.format("%d" + Lang.get("lang.unit.day") + "%.2f", (int) (delay / 86400), (float) (delay % 86400) / 3600.0f);
								} else if (delay > 3600) {
									text = String.format("%02d:%02d:%02d", (int) (delay / 3600), (int) ((delay % 3600) / 60),  (int) ((delay % 3600) % 60));
								} else {
									text = String.format("%02d:%02d", (int) (delay / 60),  (int) (delay % 60));
								}
								
								_label.setText(text);
							}
						});
					} else {
						node.set("rdt", "0");
						node.set("rdt_sdt", "");					
						ConfigActivity.topActivity().runOnUiThread(new Runnable() {
							public void run() {
								_label.setText("");
							}
						});
					}
				} else {
					node.set("rdt", "0");
					node.set("rdt_sdt", "");				
					ConfigActivity.topActivity().runOnUiThread(new Runnable() {
						public void run() {
							_label.setText("");
						}
					});
				}
			} else {
				if (node.getInt("lloc.eng") == 1) {
					// A positive Command._sttime is consumed: reset to 0, and the start time
					// becomes now.
					if (Command._sttime>0){
						Command._sttime=0;
						node.set("starttimer", ""+ runtime);
					}
					final int offset = (int)(runtime - node.getLong("starttimer"));
					// Shows what is left of _delay as MM:SS; _delay 120 with offset 45 shows
					// "01:15". At zero left or out of range the label is empty.
					if (offset >= 0 && offset <= _delay) {
						ConfigActivity.topActivity().runOnUiThread(new Runnable() {
							public void run() {
								int delay = _delay - offset;

								if (delay > 0) {
									_label.setText(String.format("%02d:%02d", (int)(delay / 60), (int)(delay % 60)));
								} else {
									_label.setText("");
								}
							}
						});
					} else {
						ConfigActivity.topActivity().runOnUiThread(new Runnable() {
							public void run() {
								_label.setText(""); 
							}
						});
					}
				} else {
					node.set("rdt", "0");
					ConfigActivity.topActivity().runOnUiThread(new Runnable() {
						public void run() {
							_label.setText("");
						}
					});
					
				}
			}
		} else if (_mode.equals("runtimer") && node != null){

			// Counts up from "lloc.rdt" when positive; otherwise it calls SendAction.queryDevSt
			// and counts from a local "rdt" that the first tick sets to now, so that tick shows
			// "00:00".
			if (node.getInt("lloc.eng") == 1) {
				int delay = 0;
				if (node.getLong("lloc.rdt") > 0) {
					delay = (int) (runtime - node.getLong("lloc.rdt") );
				} else {
        			SendAction.queryDevSt();
					if (node.getLong("rdt") == 0) {
						node.set("rdt", "" + runtime);
					} else {
						delay = (int) (runtime - node.getLong("rdt") );
					}
				}
				
				final long delaysec = delay;
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					public void run() {
						String text = "-";
						if (delaysec > 7884000) {
							text = "-";
							} else if (delaysec > 86400) {
							text = String.format("%d" + Lang.get("lang.unit.day") + "%.2f", (int) (delaysec / 86400), (float) (delaysec % 86400) / 3600.0f);
							} else if (delaysec > 3600) {
							text = String.format("%02d:%02d:%02d", (int) (delaysec / 3600), (int) ((delaysec % 3600) / 60),  (int) ((delaysec % 3600) % 60));
							} else {
							text = String.format("%02d:%02d", (int) (delaysec / 60),  (int) (delaysec % 60));
						}
						_label.setText(text);
					}
				});
			} else {
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					public void run() {
						_label.setText( "00:00");
					}
				});
			}
		} else if (_mode.equals("idletimer") && node != null){
			if (node.getInt("lloc.eng") == 1) {
				double delay = 0;
				if (node.getLong("lloc.rdt") > 0) {
					delay = (int) (runtime - node.getLong("lloc.rdt") );
				} else {
        			SendAction.queryDevSt();
					if (node.getLong("rdt") == 0) {
						node.set("rdt", "" + runtime);
					} else {
						delay = (int) (runtime - node.getLong("rdt") );
					}
				}
				
				final double delaysec = delay;
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					public void run() {
						String text = "-";
						if (delaysec > 7884000) {
							text = "-";
							} else if (delaysec > 86400) {
							text = String.format("%d" + Lang.get("lang.unit.day") + "%.2f", (int) (delaysec / 86400), (float) (delaysec % 86400) / 3600.0f);
							} else if (delaysec > 3600) {
							text = String.format("%02d:%02d:%02d", (int) (delaysec / 3600), (int) ((delaysec % 3600) / 60),  (int) ((delaysec % 3600) % 60));
							} else {
							text = String.format("%02d:%02d", (int) (delaysec / 60),  (int) (delaysec % 60));
						}
						_label.setText(text);
					}
				});
			} else {
				// With the engine off, shows time since "lloc.idt" only when "lloc.eng" is exactly
				// 0 and the gap is positive and under 365 days; otherwise "-".
				double delay = (int) (runtime - node.getLong("lloc.idt") );
				if (node.getInt("lloc.eng") == 0 && delay > 0 && delay < (365 * 86400)) {
					final double delaysec = delay;
					ConfigActivity.topActivity().runOnUiThread(new Runnable() {
						public void run() {
							String text = "-";
							if (delaysec > 7884000) {
								text = "-";
								} else if (delaysec > 86400) {
								text = String.format("%d" + Lang.get("lang.unit.day") + "%.2f", (int) (delaysec / 86400), (float) (delaysec % 86400) / 3600.0f);
								} else if (delaysec > 3600) {
								text = String.format("%02d:%02d:%02d", (int) (delaysec / 3600), (int) ((delaysec % 3600) / 60),  (int) ((delaysec % 3600) % 60));
								} else {
								text = String.format("%02d:%02d", (int) (delaysec / 60),  (int) (delaysec % 60));
							}
							_label.setText(text);
						}
					});
				} else {
					ConfigActivity.topActivity().runOnUiThread(new Runnable() {
						public void run() {
							_label.setText("-");
						}
					});
				}
			}
		}
	}
	
	@Override
	public String getLabel() {
		return null;
	}

	/**
	 * Writes nothing into the record and reports success.
	 */
	public boolean setField(TreeNode node) {
		return true;
	}

	@Override
	public boolean verify() {
		return false;
	}
}
