/*
 * Builds an image view from a configuration node, choosing its picture at creation and again
 * whenever bound data changes, and can make it blink. create picks a source in order: a QR code of
 * the device identifier, the about image, a device-icon mode, a fixed default image, a remote URL
 * fetched on a LoadImage thread, or a layer drawable. It also wires click and long-click to the
 * node's action. updateField recomputes visibility and the image path from a data record and
 * reloads only when the path changes. flashing and runnable share _loop, _delay, ost and the
 * main-thread handler to alternate the view's visibility or background.
 */
package com.mivenex.ViewCreator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.scancode.QRCode;

import java.net.URL;

public class CreatorAbsImg extends IViewCreator {
    LImageView _view;
    TreeNode _act;
    int _idx;
    int _input;

    /**
     * _sbg holds the image.flush path used by flashing; _simg holds the path currently shown,
     * which updateField compares against to skip reloads.
     */
    String _sbg;
    String _simg;
    int _loop = 0;
    int _delay = 0;

    public CreatorAbsImg() {
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public void onResize() {
        initSize();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int)il;
        params.topMargin = (int)it;
        params.width = (int)iw;
        params.height = (int)ih;

        _view.setLayoutParams(params);
    }

    @Override
    public int create(int idx,MyRelativeLayout parent, TreeNode node, Rect prect,float trans) {
        super.create(idx,parent,node,prect,trans);
        _view = new LImageView(parent.getContext());

        _prect = new Rect(prect);

        _node = node;
        _parent = parent;

        initSize();
        _idx = idx;
        _act = _node.node("actions");

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        params.leftMargin = (int)il;
        params.topMargin = (int)it;
        params.width = (int)iw;
        params.height = (int)ih;

        _simg = node.get("visibile.default");
        if(!_simg.equals("1")) {
            _view.setVisibility(View.GONE);
        }

        _sbg = node.get("image.flush");
        _simg = node.get("image.default");
        // The QR code encodes the device identifier behind the prefix module:awatch:, drawn at the
        // view's size with the node's black and white colours.
        if(_node.get("imie").equals("1")) {
            String soid = UtilsField.imie();
            soid = "module:awatch:" + soid;
            Bitmap bmp = QRCode.createQRCodeBitmap(soid, (int)iw, (int)ih, "UTF-8",
                    "L", "",
                    DensityUtil.getRgb(_node.get("black")), DensityUtil.getRgb(_node.get("white")));
            BitmapDrawable bd = new BitmapDrawable(bmp);
            _view.setBackground(bd);
        } else if(_node.get("about").equals("1")) {
            _simg = Distribute.distribute() + "/about.png";
            _view.setImage(_simg);
        } else if(!_node.get("style.dimage.mode").isEmpty()) {
            if(_node.get("style.dimage.mode").equals("swap")) {
                _simg = UtilsApp.gsSwap().get("dicon");
                // In swap mode the icon code comes from the swap store. A missing or 0 code
                // becomes 9999, which shows the distribution logo, and 0000 shows a transparent
                // image. Any other code becomes prefix + code + .png; e.g. prefix icons/ and code
                // 12 give icons/12.png.
                if (_simg.isEmpty() || _simg.equals("0"))
                    _simg = "9999";

                if(_simg.equals("0000")) {
                    _simg = "images/transparent.png";
                } else if(_simg.equals("9999")) {
                    _simg = Distribute.distribute() + "/logo.png";
                } else {
                    _simg = _node.get("style.dimage.prefix") + _simg + ".png";
                }
            } else if(_node.get("style.dimage.mode").equals("module")) {
                // Module and field modes have no data yet at creation, so they show the def image
                // under the prefix until updateField supplies one.
                String dicon = "def";

                _simg = dicon;
                _simg = _node.get("style.dimage.prefix") + _simg + ".png";
            } else if(_node.get("style.dimage.mode").equals("field")) {
                String dicon = "def";

                _simg = dicon;
                _simg = _node.get("style.dimage.prefix") + _simg + ".png";
            } else {
                // Other modes read the code from the current device under the same rules, except
                // that 9999 prefers image.default when it is set.
                TreeNode dev = UtilsField.curdev();
                if (dev != null)
                    _simg = dev.get("dicon");

                if (_simg.isEmpty() || _simg.equals("0"))
                    _simg = "9999";

                if(_simg.equals("0000")) {
                    _simg = "images/transparent.png";
                } else if(_simg.equals("9999")) {
                    if(_node.get("image.default").isEmpty())
                        _simg = Distribute.distribute() + "/logo.png";
                    else
                        _simg = _node.get("image.default");
                } else {
                    _simg = _node.get("style.dimage.prefix") + _simg + ".png";
                }
            }

            _view.setImage(_simg);
        } else if(!_simg.isEmpty()) {
            _view.setImage(_simg);
        } else {
            if (node.has("image.url")) {
                String url = node.get("image.url");
                if (!url.isEmpty()) {
                    // instlogo builds a logo path from the image base URL and the install id. A
                    // URL starting with / is taken as relative to that base, and any other URL is
                    // used as is.
                    if (url.equals("instlogo")) {
                        url = Distribute.getImageUrl() + "/logo/" + UtilsField.iid() + ".png";
                    } else if (url.charAt(0) == '/') {
                        url = Distribute.getImageUrl() + url;
                    }

                    //开启线程
                    LoadImage loadImage = new LoadImage(url);
                    // The download runs on its own thread because Android forbids network access
                    // on the main thread; LoadImage posts the bitmap back to the UI thread.
                    loadImage.start();
                }
            } else if (_node.has("style.layer")) {
                _view.setBackground(DensityUtil.getLayer(_node.node("style.layer")));
            }
        }

        if(_node.has("style.alpha")) {
            float ftp = _node.getFloat("style.alpha");
            _view.setAlpha(ftp);
        }

        // alpha is applied after style.alpha and overrides it when it is at least 0.1.
        float fp = _node.getFloat("alpha");
        if(fp >= 0.1)
            _view.setAlpha(fp);

        // Long click is enabled by longclick=1 or a tkeep above 2. Returning false leaves the long
        // press unconsumed, so a click listener set below can also run when the finger lifts.
        if(_node.get("longclick").equals("1") || _node.getInt("tkeep") > 2) {
            _view.setLongClickable(true);
            _view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    CmdHelper.viewAction(_idx,_node,null,_trans);
                    return false;
                }
            });
        }

        if(_node.get("click").equals("1") || _node.get("clickable").equals("1"))
            _view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CmdHelper.viewAction(_idx,_node,null,_trans);
                }
            });

        parent.addView(_view,params);

        // With hasspace=1 the view's height is returned instead of 0.
        if(node.get("hasspace").equals("1"))
            return (int)ih;

        return 0;
    }

    @Override
    public boolean updateField(TreeNode node) {
        TreeNode tvisibile = _node.node("visibile");
        String templ;
        boolean flag = true;
        String field = _node.get("field");

        // A null record returns false before anything changes.
        if(node == null)
            return false;

        // Visibility is computed only when no icon mode is set; with a mode, flag stays true and
        // the image is always updated. Without a mode or a field, flag is false and the method
        // returns early.
        if(_node.get("style.dimage.mode").isEmpty()) {
            if (!field.isEmpty()) {
                // When visibile.field is sys_sync, the key is the raw values of field, field1,
                // field2 and so on, concatenated, stopping before the first later field whose
                // value is empty. Otherwise the key starts from the formatted text and appends
                // field1, field2 and so on in the same way.
                if (tvisibile.get("field").equals("sys_sync")) {
                    field = _node.get("field");
                    int f = 0;
                    templ = "";
                    while(true) {
                        templ += node.get(field);
                        f ++;

                        field = _node.get("field" + f);
                        if(node.get(field).isEmpty()) {
                            break;
                        }
                    }
                } else {
                    templ = FormatterHelper.get(_node, node);

                    int f = 1;
                    field = _node.get("field" + f);
                    while(true) {
                        if(node.get(field).isEmpty())
                            break;

                        templ += node.get(field);
                        f ++;
                        field = _node.get("field" + f);
                    }
                }

                // compare=bool reduces the key to 1 for a positive integer and to 0 for zero,
                // negatives or text that does not parse; e.g. 3 gives 1.
                if (tvisibile.get("compare").equals("bool")) {
                    try {
                        if (Integer.parseInt(templ) > 0)
                            templ = "1";
                        else
                            templ = "0";

                    } catch (Exception e) {
                        templ = "0";
                    }
                }

                // An empty key maps to empty when visibile.empty is set, else to default. An
                // unmatched key falls back to visibile.default, and only 1 or true shows the view.
                if (templ.isEmpty()) {
                    if (!tvisibile.get("empty").isEmpty())
                        templ = "empty";
                    else
                        templ = "default";
                }

                templ = tvisibile.get(templ);
                if (templ.isEmpty()) {
                    templ = tvisibile.get("default");
                }
                flag = templ.equals("1") || templ.equalsIgnoreCase("true");
                if (!flag) {
                    if (_view.getVisibility() != View.GONE)
                        _view.setVisibility(View.GONE);
                } else {
                    if (_view.getVisibility() != View.VISIBLE)
                        _view.setVisibility(View.VISIBLE);
                }
            } else {
                flag = false;
            }
        }

        if(!flag) {
            return true;
        }

        TreeNode tstatus = _node.node("image");
        String f1 = _node.get("field");

        templ = "";
        String s = "";
        int f = 0;
        // The image key is built like the visibility key: formatted text on the first pass, then
        // the values of field1, field2 and so on until one is empty.
        while(true) {
            if(f == 0)
                templ = FormatterHelper.get(_node, node);
            else
                templ += node.get(f1);

            f ++;
            f1 = _node.get("field" + f);
            if(node.get(f1).isEmpty()) {
                break;
            }
        }

        String dicon = "";
        // A QR view keeps the code drawn in create and is never replaced here.
        if(_node.get("imie").equals("1")) {
            return true;
        }

        if(!_node.get("style.dimage.mode").isEmpty()) {
            if(_node.get("style.dimage.mode").equals("swap")) {
                // In swap mode the record's own dicon follows the same 9999/0000/prefix rules as
                // create.
                dicon = node.get("dicon");
                if (dicon.isEmpty() || dicon.equals("0"))
                    dicon = "9999";

                if (dicon.equals("0000")) {
                    s = "images/transparent.png";
                } else if (dicon.equals("9999")) {
                    s = Distribute.distribute() + "/logo.png";
                } else {
                    s = _node.get("style.dimage.prefix") + dicon + ".png";
                }
            } else if(_node.get("style.dimage.mode").equals("module")) {
                String id = node.get("term_info");
                // For a term_info of 64 characters, the id is the first Base64-decoded byte as an
                // unsigned number; e.g. byte -2 gives 254 and then 0254. Otherwise the first two
                // characters are read as hex, e.g. 1A gives 0026, and are kept raw if they do not
                // parse. The path uses style.dimage.custom rather than the prefix.
                if(id.length()>1) {
                    if (id.length()==64){
                        byte[] codeAr = Base64.decode(id,Base64.DEFAULT);
                        int i = codeAr[0];
                        if (i<0){
                            i=256-Math.abs(i);
                        }
                        id=String.format("%04d",i);
                    }else {
                        String ss = id.substring(0, 2);
                        try {
                            id = String.format("%04d", Integer.parseInt(ss, 16));
                        } catch (Exception e) {
                            id = ss;
                        }
                    }

                    s = _node.get("style.dimage.custom") + id + ".png";
                } else {
                    // With no usable term_info, the field value, or def when it is empty, names an
                    // image under the prefix.
                    id = node.get(_node.get("field"));

                    if (id.isEmpty())
                        id = "def";

                    s = _node.get("style.dimage.prefix") + id + ".png";
                }

            } else if(_node.get("style.dimage.mode").equals("field")) {
                String id = node.get(_node.get("field"));
                if (id.isEmpty())
                    id = "def";

                s = _node.get("style.dimage.prefix") + id + ".png";
            } else {
                // The default mode reads the current device rather than the record, using the
                // create rules.
                TreeNode dev = UtilsField.curdev();
                if (dev != null)
                    dicon = dev.get("dicon");

                if (dicon.isEmpty() || dicon.equals("0"))
                    dicon = "9999";

                if(dicon.equals("0000")) {
                    s = "images/transparent.png";
                } else if(dicon.equals("9999")) {
                    if(_node.get("image.default").isEmpty())
                        s = Distribute.distribute() + "/logo.png";
                    else
                        s = _node.get("image.default");
                } else {
                    s = _node.get("style.dimage.prefix") + dicon + ".png";
                }
            }
        } else {
            // lohi mode compares the numeric field against level: below it picks image.lo,
            // otherwise image.hi, and an empty result falls back to image.default. E.g. level 20
            // and value 15 pick lo.
            if(_node.get("mode").equals("lohi")) {
                float lvl = _node.getFloat("level");
                if(node.getFloat(_node.get("field")) < lvl) {
                    s = tstatus.get("lo");
                } else {
                    s = tstatus.get("hi");
                }

                if(s.isEmpty())
                    s = tstatus.get("default");
            } else {
                // Otherwise the key picks image.<key>, and an empty key or a missing entry falls
                // back to image.default.
                if (templ.isEmpty())
                    templ = "default";

                if (!templ.isEmpty())
                    s = tstatus.get(templ);

                if (s.isEmpty())
                    s = tstatus.get("default");
            }
        }

        // The image is reloaded only when the path differs from _simg; an empty path clears the
        // background resource instead.
        if(!s.isEmpty()) {
            if(!s.equals(_simg)) {
                _simg = s;
                _view.setImage(s);
            }
        } else {
            _view.setBackgroundResource(0);
        }

        return true;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean setField(TreeNode node) {
        return true;
    }

    /**
     * ost records whether the view was visible when flashing began, so the final step can restore
     * that state.
     */
    boolean ost = false;

    @Override
    public void flashing(int loop, int delay) {
        // The first step happens at once: a visible view is hidden, or gets the image.flush
        // background when one is set, and a hidden view is shown.
        if(_view.getVisibility() == View.VISIBLE) {
            //如果设置了空背景图片便只是隐藏，否则换背景。
            if(_sbg.isEmpty())
                _view.setVisibility(View.GONE);
            else
                _view.setBackground(AssetsUtil.getDrawable(_view.getContext(),_sbg));

            ost = true;
        } else {
            _view.setVisibility(View.VISIBLE);
            ost = false;
        }
        _loop = loop;
        _delay = delay;
        hCall.postDelayed(runnable,delay);
    }

    /**
     * This handler is on the main looper, so runnable always touches the view on the UI thread.
     */
    Handler hCall = new Handler(Looper.getMainLooper());

    //定时运行的线程
    Runnable runnable = new Runnable() {
        // Each run counts _loop down and shows the flush state on odd counts and the normal state
        // on even ones, rescheduling itself after _delay until the count reaches 0. E.g. loop=3 on
        // a visible view without a flush image: hidden at once, then visible at 2, hidden at 1 and
        // visible at 0, and finally left visible because ost is true.
        public void run() {
            _loop --;
            if(_sbg.isEmpty()) {
                if((_loop % 2) > 0)
                    _view.setVisibility(View.GONE);
                else
                    _view.setVisibility(View.VISIBLE);
            } else {
                if((_loop % 2) > 0)
                    _view.setBackground(AssetsUtil.getDrawable(_view.getContext(),_sbg));
                else
                    _view.setBackground(AssetsUtil.getDrawable(_view.getContext(),_simg));
            }


            if(_loop > 0)
                hCall.postDelayed(this,_delay);
            else if(ost)
                _view.setVisibility(View.VISIBLE);
            else
                _view.setVisibility(View.GONE);
        }
    };

    //获取网络图片
    public class LoadImage extends Thread {
        private String httpUrl = null;
        private Handler handler = null;
        private String result = "";
        public static final int SUCCESS = 200;
        public static final int ERROR = 404;
        private int mWhat;

        public LoadImage(String httpUrl) {
            this.httpUrl = httpUrl;
        }

        /**
         * Decodes the bitmap straight from the URL stream on this thread, then hands it to the top
         * activity's UI thread because views may only be changed there. Any failure is printed,
         * and the view keeps whatever it had.
         */
        public void run() {
            try {
                final Bitmap bmp = BitmapFactory.decodeStream(new URL(httpUrl).openStream());

                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _view.setImageBitmap(bmp);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
