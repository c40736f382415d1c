/*
 * Builds Android view hierarchies from TreeNode configuration trees. Each item's "type" selects an
 * IViewCreator class from a static registry, and items are stacked top to bottom inside a
 * rectangle (or left to right with createHorizontal). Each build gets an integer id from a shared
 * counter, and the creators built under that id are kept in a static map. The broadcast methods
 * (setField, onResize, changeLang, sendTrigger and the others) look up that list and forward the
 * call to every creator. Buttons queued with addBtn during a build are attached to the parent only
 * after all items are created. The getBind/setBind family reads and writes the value a view is
 * bound to, choosing the store by "databind.type" and the key by "databind.config"; all of this
 * state is static and shared across calls.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsVar;
import com.ralvelix.fingerprint.FingerprintVerifyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.altbeacon.beacon.logging.LogManager;

public class ViewHelper {
    /**
     * Takes the next value from the same counter that create uses and then advances it, so ids
     * handed out here never collide with build ids registered in _views.
     */
    public static int getViewId() {
        return _idx ++;
    }

    /**
     * An empty role always passes. Otherwise the role is denied only when "role.menurole.<mrole>"
     * equals exactly "0", so any other value, including an empty one, lets it through.
     */
    public static boolean checkMenuRole(String mrole) {
        if (mrole.isEmpty()) {
            return true;
        }

        return !(DataHelper.getcfg("role.menurole." + mrole).equals("0"));
    }

    /**
     * Runs its tests in a fixed order and returns false at the first one that fails: showlang must
     * equal the current language, skiplang must differ from it, and the device-role and menu-role
     * entries must not be "0". Only after those does the "check" condition decide. An item with
     * none of these keys set is always shown.
     */
    public static boolean checkRole(TreeNode config) {
        String mrole = config.get("mrole");
        String drole = config.get("drole");
        String check = config.get("check");
        config.get("chkmod");

        UtilsField.curdev();

        String showLang = config.get("showlang");
        if (!showLang.isEmpty() && !showLang.equals(Distribute.getLanguage())) {
            return false;
        }

        String skipLang = config.get("skiplang");
        if (!skipLang.isEmpty() && skipLang.equals(Distribute.getLanguage())) {
            return false;
        }

        if (!drole.isEmpty() && DataHelper.getcfg("role.devrole." + drole).equals("0")) {
            return false;
        }

        if (!mrole.isEmpty() && DataHelper.getcfg("role.menurole." + mrole).equals("0")) {
            return false;
        }

        if (!check.isEmpty()) {
            return checkCond(check);
        }

        return true;
    }

    /**
     * Unknown check names fall through to true, so a misspelled condition shows the item.
     * "touchid" passes only when canAuthenticate on the top activity returns a positive value. The
     * phone checks test whether the bound phone string is empty, and the third-party checks need a
     * nonempty app id in the app config.
     */
    public static boolean checkCond(String check) {
        TreeNode appcfg = UtilsApp.gsAppCfg();
        if (check.equals("touchid")) {
            if (FingerprintVerifyManager.canAuthenticate(ConfigActivity.topActivity()) <= 0) {
                return false;
            }
            return true;
        } else if (check.equals("phone_unbind")) {
            return UtilsField.bphone().isEmpty() ? true : false;
        } else if (check.equals("phone_bind")) {
            return UtilsField.bphone().isEmpty() ? false : true;
        } else if (check.equals("has_wexin")) {
            return appcfg.get("application.third.weixin.appid").isEmpty() ? false : true;
        } else if (check.equals("has_qq")) {
            return appcfg.get("application.third.qq.appid").isEmpty() ? false : true;
        } else if (check.equals("ble_advertise")) {
            return UtilsField.isBleAdvice();
        }
        return true;
    }

    /**
     * Scales design units to screen pixels with rate = screen width / full_width. For example, a
     * screen width of 1080, full_width 360, width 360 and height 640 give rate 3 and a 1080×1920
     * layout. The unscaled design size is kept in _vw/_vh. full_width must be nonzero for the rate
     * to be finite.
     */
    public static int createView(MyRelativeLayout parent, TreeNode view) {
        float rate = ConfigActivity._width / (float)view.getFloat("full_width");

        parent._iw = (int)(view.getFloat("width") * rate);
        parent._ih = (int)(view.getFloat("height") * rate);

        parent._vw = view.getInt("width");
        parent._vh = view.getInt("height");

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        layoutParams.width = parent._iw;
        layoutParams.height = parent._ih;

        parent.setLayoutParams(layoutParams);

        // Builds into a rect at the origin with the scaled size. The result is the new view id, or
        // -1 when the build fails.
        int viewId = create(view, parent, new Rect(0, 0, parent._iw, parent._ih));
        return viewId;
    }

    /**
     * Registers an empty creator list under a fresh id before building, because the four-argument
     * overload fetches that list with getViewList and adds to it. Callers that already hold an id
     * can call the four-argument overload directly to append more items to that id's list.
     */
    public static int create(TreeNode views, MyRelativeLayout parent, Rect rect) {
        int viewId = _idx ++;
        List<IViewCreator> creators = new ArrayList<IViewCreator>();
        _views.put(viewId, creators);

        init();

        return create(views, parent, rect, viewId);
    }

    /**
     * Stacks the items vertically. Each item gets a rect that starts at the running top and spans
     * to rect.right, and top advances only when the item's creator returns a non-negative height.
     * On return, rect.bottom holds the final top, so the caller's Rect reports the height used. If
     * the last created item returned a negative value, the id is dropped and -1 is returned.
     */
    public static int create(TreeNode config, MyRelativeLayout parent, Rect rect, int viewId) {
        // The id must already be registered. Otherwise this is null and the first creators.add
        // throws a NullPointerException.
        List<IViewCreator> creators = getViewList(viewId);

        Rect layoutRect = new Rect();
        float columnSpace = config.getFloat("linespace");
        float lineHeight = config.getFloat("lineheight");
        float top = rect.top;
        float left = rect.left;
        int result = 0;
        TreeNode viewArray = config.node("items");

        // This rate is passed unchanged to every creator. When it is missing or below 0.01, 0.38
        // is used.
        float rate = config.getFloat("rate");

        // "linespace" is given in dp. A zero or missing value converts to 0 and is replaced by 1
        // px below, so consecutive items always have at least 1 px between them.
        float linespace = DensityUtil.dip2px(parent.getContext(), columnSpace);

        init();

        float fHeight = 0;
        // Default item height, in order of preference: lineheight_px if it is above 10, then
        // lineheight in dp, then 50 dp when lineheight is below 0.1. For example, lineheight_px 0
        // and lineheight 44 give dip2px(44).
        float fHeightConfig = config.getFloat("lineheight_px");
        if (fHeightConfig > 10) {
            fHeight = fHeightConfig;
        } else if (lineHeight < 0.1) {
            fHeight = DensityUtil.dip2px(parent.getContext(), 50);
        } else {
            fHeight = DensityUtil.dip2px(parent.getContext(), lineHeight);
        }

        if (linespace < 0.01) {
            linespace = 1;
        }

        if (rate < 0.01) {
            rate = 0.38f;
        }

        for (String key : viewArray.enumerator(-14)) {
            TreeNode viewcfg = viewArray.node(key);

            // Items that are filtered out take no vertical space and get no creator.
            if (!checkRole(viewcfg)) {
                continue;
            }

            // Types missing from the registry are skipped silently.
            IViewCreator viewCreator = newViewCreator(viewcfg.get("type"));
            if (viewCreator == null) {
                continue;
            }

            float height = viewcfg.getFloat("height");
            viewCreator.setId(viewcfg.get("id"));
            // "match" takes the full height of the parent rect, not the space left below top. A
            // numeric height is in dp, and 0 or a missing height means the default line height.
            if (viewcfg.get("height").equals("match")) {
                height = rect.bottom - rect.top;
            } else {
                if (height < 0.01) {
                    height = fHeight;
                } else {
                    height = DensityUtil.dip2px(parent.getContext(), height);
                }
            }

            // This default rect may be replaced entirely by adjustLayout when the item has a
            // "layout" node.
            layoutRect.set((int)left, (int)top, rect.right, (int)(top + height));
            adjustLayout(rect, layoutRect, viewcfg);

            creators.add(viewCreator);
            // The creator returns the pixel height it took up, and a negative value means failure.
            // For example, a result of 120, the 1 px default linespace and "space" 8 dp at density
            // 2 advance top by 137.
            result = viewCreator.create(viewId, parent, viewcfg, layoutRect, rate);
            if (result >= 0) {
                top += result + linespace + DensityUtil.dip2px(parent.getContext(), viewcfg.getFloat("space"));
            }
        }

        rect.bottom = (int)top;

        // Only the last created item's result is tested here. With no items created, result stays
        // 0 and the build succeeds. On failure the registry entry and the queued buttons are both
        // discarded.
        if (result < 0) {
            _views.remove(viewId);

            _btns.clear();

            return -1;
        }

        // Queued buttons are added after the loop, so they come after every view added during it
        // and draw above them in the RelativeLayout's default child order.
        for (Btn btn : _btns) {
            parent.addView(btn.v, btn.p);
        }

        _btns.clear();

        _views.put(viewId, creators);
        return viewId;
    }

    /**
     * Instantiates the registered class through its no-argument constructor. Unknown types and
     * instantiation errors both give null, so callers can only skip the item.
     */
    public static IViewCreator newViewCreator(String type) {
        init();

        IViewCreator viewCreator = null;
        Class clazz = _creators.get(type);
        if (clazz != null) {
            try {
                viewCreator = (IViewCreator) clazz.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return viewCreator;
    }

    /**
     * Lays the items out in one row, each as a percentage of rect width taken from its own "rate".
     * For example, a width of 1000 and rates 30 and 70 give spans 0–300 and 300–1000. The row
     * starts "space" dp below rect.top and is "lineheight" dp tall, or the full rect height when
     * that converts below 0.1 px. Unlike create, it applies no checkRole filtering and ignores
     * each creator's result.
     */
    public static int createHorizontal(int viewId, TreeNode parent, MyRelativeLayout dataLay, Rect rect) {
        List<IViewCreator> creators = getViewList(viewId);

        Rect layoutRect = new Rect();
        float top = rect.top;
        float left = rect.left;
        float right = left;
        float rate = parent.getFloat("rate");
        float space = DensityUtil.dip2px(dataLay.getContext(), parent.getFloat("space"));
        top += space;
        float height = DensityUtil.dip2px(dataLay.getContext(), parent.getFloat("lineheight"));
        if (height < 0.1) {
            height = rect.height();
        }

        TreeNode viewArray = parent.node("items");

        for (String key : viewArray.enumerator(-14)) {
            TreeNode viewcfg = viewArray.node(key);

            IViewCreator viewCreator = newViewCreator(viewcfg.get("type"));
            if (viewCreator == null) {
                continue;
            }

            viewCreator.setId(viewcfg.get("id"));
            // Each item's "rate" must be a parseable float, or parseFloat throws. The same
            // percentage is also passed to the creator as its rate.
            rate = Float.parseFloat(viewcfg.get("rate"));
            right = left + rect.width() * rate / 100;
            layoutRect.set((int)left, (int)top, (int)right, (int)(top + height));
            creators.add(viewCreator);
            viewCreator.create(viewId, dataLay, viewcfg, layoutRect, rate);

            left = right;
        }

        // Reports the row's total height, the top gap plus the row height, for the caller to
        // advance by.
        return (int)(space + height);
    }

    /**
     * A value with "%" is a share of pa, otherwise it is a plain integer. For example, pa 400 and
     * "25%" give 100. Integer division truncates, and non-integer text such as "12.5%" makes
     * parseInt throw.
     */
    public static int convertUnit(int pa, String info) {
        if (info.contains("%")) {
            return (pa * Integer.parseInt(info.replace("%", "")))/100;
        } else {
            return Integer.parseInt(info);
        }
    }

    /**
     * Replaces the default rect with the item's "layout" node. Without that node, or with an
     * unrecognised unit, the rect is left unchanged.
     */
    public static void adjustLayout(Rect parent, Rect rect, TreeNode viewCfg) {
        if (!viewCfg.has("layout")) {
            return;
        }

        TreeNode layout = viewCfg.node("layout");
        String unit = layout.get("unit");

        int width = layout.getInt("width");
        int height = layout.getInt("height");
        int mTop = layout.getInt("margins.top");
        int mLeft = layout.getInt("margins.left");
        int mRight = layout.getInt("margins.right");
        int mBottom = layout.getInt("margins.bottom");

        int left;
        int top;
        int r;
        int b;
        // Width is a percentage of the parent's full width, but height is a percentage of the
        // parent height below rect.top. For example, with a 1000×2000 parent, rect at 0,200, width
        // 50, height 25, margins left/right 10 and top/bottom 5, the result is 10,205 to 500,650.
        if (unit.equals("%")) {
            left = rect.left;
            top = rect.top;
            r = parent.width() * width / 100;
            b = (parent.height() - top) * height / 100;

            left += mLeft;
            top += mTop;
            r = (r - mRight) + left;
            b = (b - mBottom) + top;

            rect.set(left, top, r, b);
        } else if (unit.equals("px")) {
            left = rect.left;
            top = rect.top;

            left += mLeft;
            top += mTop;
            r = (width - mRight) + left;
            b = (height - mBottom) + top;

            rect.set(left, top, r, b);
        } else if (unit.equals("dp")) {
            left = rect.left;
            top = rect.top;

            width = (int)DensityUtil.dip2px(MyApplication.getInstance(), width);
            height = (int)DensityUtil.dip2px(MyApplication.getInstance(), height);
            mTop = (int)DensityUtil.dip2px(MyApplication.getInstance(), mTop);
            mLeft = (int)DensityUtil.dip2px(MyApplication.getInstance(), mLeft);
            mRight = (int)DensityUtil.dip2px(MyApplication.getInstance(), mRight);
            mBottom = (int)DensityUtil.dip2px(MyApplication.getInstance(), mBottom);

            left += mLeft;
            top += mTop;
            r = (width - mRight) + left;
            b = (height - mBottom) + top;

            rect.set(left, top, r, b);
        } else if (unit.equals("absolute")) {
            left = convertUnit(parent.width(), layout.get("left"));
            top = convertUnit(parent.height(), layout.get("top"));
            r = convertUnit(parent.width(), layout.get("width"));
            b = convertUnit(parent.height(), layout.get("height"));

            mTop = convertUnit(parent.height(), layout.get("margins.top"));
            mLeft = convertUnit(parent.width(), layout.get("margins.left"));
            mRight = convertUnit(parent.width(), layout.get("margins.right"));
            mBottom = convertUnit(parent.height(), layout.get("margins.bottom"));

            left += mLeft;
            top += mTop;
            r = (r - mRight - mLeft) + left;
            b = (b - mBottom - mTop) + top;

            rect.set(left, top, r, b);
        }
    }

    /**
     * Removes the id, so later broadcasts to it return false. An unknown id ends in a
     * NullPointerException that is caught here.
     */
    public static void release(int viewId) {
        try {
            List<IViewCreator> creators = getViewList(viewId);
            _views.remove(viewId);

            for (IViewCreator viewCreator : creators) {
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops at the first creator whose setField returns false and reports false, so the creators
     * after it are not updated. An unknown id also returns false.
     */
    public static boolean setField(int viewId, TreeNode xml) {
        List<IViewCreator> creators = _views.get(viewId);
        if (creators == null) {
            return false;
        }

        for (IViewCreator viewCreator : creators) {
            if (!viewCreator.setField(xml)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Passes the token to every creator. The result says only whether the id exists.
     */
    public static boolean setTrans(int viewId, String token) {
        List<IViewCreator> creators = _views.get(viewId);
        if (creators == null) {
            return false;
        }

        for (IViewCreator viewCreator : creators) {
            viewCreator.setTrans(token);
        }
        return true;
    }
    /**
     * Returns the first match in creation order. An empty id returns null instead of matching
     * creators whose id is empty.
     */
    public static IViewCreator getCreator(int viewId, String id) {
        List<IViewCreator> creators = _views.get(viewId);
        if (creators == null || id.isEmpty()) {
            return null;
        }

        for (IViewCreator viewCreator : creators) {
            if (viewCreator.getId().equals(id)) {
                return viewCreator;
            }
        }

        return null;
    }

    /**
     * Returns every creator with a matching id. An unknown view id or an empty id gives null
     * rather than an empty list, while no matches gives an empty list.
     */
    public static List<IViewCreator> getCreator2(int viewId, String id) {
        List<IViewCreator> ret = new ArrayList<>();

        List<IViewCreator> creators = _views.get(viewId);
        if (creators == null || id.isEmpty()) {
            return null;
        }

        for (IViewCreator viewCreator : creators) {
            if (viewCreator.getId().equals(id)) {
                ret.add(viewCreator);
            }
        }

        return ret;
    }

    /**
     * Asks every creator to save its bound value, typically through setBind.
     */
    public static boolean saveBindField(int viewId) {
        List<IViewCreator> creators = _views.get(viewId);
        if (creators == null) {
            return false;
        }

        for (IViewCreator viewCreator : creators) {
            viewCreator.saveField();
        }

        return true;
    }

    /**
     * Exceptions are swallowed per creator, so one failing creator does not stop the rest from
     * resizing.
     */
    public static boolean onResize(int viewId) {
        List<IViewCreator> creators = _views.get(viewId);
        if (creators == null) {
            return false;
        }

        for (IViewCreator viewCreator : creators) {
            try {
                viewCreator.onResize();
            } catch (Exception e) {
            }
        }

        return true;
    }

    /**
     * Forwards the language tree to each creator, swallowing errors per creator just as onResize
     * does.
     */
    public static boolean changeLang(int viewId, TreeNode xml) {
        List<IViewCreator> creators = _views.get(viewId);
        if (creators == null) {
            return false;
        }

        for (IViewCreator viewCreator : creators) {
            try {
                viewCreator.changeLang(xml);
            } catch (Exception e) {
            }
        }

        return true;
    }

    /**
     * Delivers the trigger only to creators whose id matches. Any exception, including one from a
     * null getId, is swallowed for that creator.
     */
    public static boolean sendTrigger(int viewId, String id, TreeNode config) {
        List<IViewCreator> creators = _views.get(viewId);
        if (creators == null) {
            return false;
        }

        for (IViewCreator viewCreator : creators) {
            try {
                if (viewCreator.getId().equals(id)) {
                    viewCreator.onTrigger(config);
                }
            } catch (Exception e) {
            }
        }

        return true;
    }

    /**
     * Broadcasts the trigger to every creator, whatever its id.
     */
    public static boolean sendTrigger(int viewId, TreeNode config) {
        List<IViewCreator> creators = _views.get(viewId);
        if (creators == null) {
            return false;
        }

        for (IViewCreator viewCreator : creators) {
            try {
                viewCreator.onTrigger(config);
            } catch (Exception e) {
            }
        }

        return true;
    }

    /**
     * Pushes the message to each creator's updateField, swallowing errors per creator.
     */
    public static boolean updateField(int viewId, TreeNode msg) {
        List<IViewCreator> creators = _views.get(viewId);
        if (creators == null) {
            return false;
        }

        for (IViewCreator viewCreator : creators) {
            try {
                viewCreator.updateField(msg);
            } catch (Exception e) {
            }
        }

        return true;
    }

    /**
     * Unlike the broadcasts above, this has no try/catch, so an exception from one creator stops
     * the loop and reaches the caller.
     */
    public static boolean viewDidAppear(int viewId) {
        List<IViewCreator> creators = _views.get(viewId);
        if (creators == null) {
            return false;
        }

        for (IViewCreator viewCreator : creators) {
            viewCreator.viewDidAppear();
        }

        return true;
    }

    /**
     * No try/catch here either, so an exception from one creator skips the remaining creators.
     */
    public static boolean viewDidDisappear(int viewId) {
        List<IViewCreator> creators = _views.get(viewId);
        if (creators == null) {
            return false;
        }

        for (IViewCreator viewCreator : creators) {
            viewCreator.viewDidDisappear();
        }

        return true;
    }

    /**
     * Returns null for unknown ids. Both the four-argument create and createHorizontal depend on
     * the id already being registered.
     */
    public static List<IViewCreator> getViewList(int viewId) {
        return _views.get(viewId);
    }

    /**
     * Replaces any list already stored under the id.
     */
    public static void setViewList(int viewId, List<IViewCreator> list) {
        _views.put(viewId, list);
    }
    /**
     * Gets the list for the id, or registers an empty one when none exists, so the result is never
     * null.
     */
    public static List<IViewCreator> geViewListForce(int viewId) {
        List<IViewCreator> viewList = _views.get(viewId);

        if (viewList == null) {
            viewList = new ArrayList<IViewCreator>();
            _views.put(viewId, viewList);
        }

        return viewList;
    }

    /**
     * A view counts as bound whenever "databind.type" is nonempty, even if "databind.config" is
     * empty.
     */
    public static boolean hasBind(TreeNode viewcfg) {
        return !viewcfg.get("databind.type").isEmpty();
    }

    /**
     * Reads the value under "databind.config" from the store named by "databind.type". An empty
     * result, including one from an unknown type or an unknown sysinfo key, falls back to
     * "databind.default". An empty config key returns "" without looking at the default.
     */
    public static String getBind(TreeNode viewcfg) {
        String ret = "";
        String type = viewcfg.get("databind.type");
        String bcfg = viewcfg.get("databind.config");

        if (bcfg.isEmpty()) {
            return "";
        }

        if (type.equals("config")) {
            ret = UtilsApp.gsRuntime().get(bcfg);
        } else if (type.equals("swap")) {
            ret = UtilsApp.gsSwap().get(bcfg);
        } else if (type.equals("dev")) {
            TreeNode curDev = UtilsField.curdev();
            if (curDev != null) {
                ret = curDev.get(bcfg);
            }
        } else if (type.equals("editdev")) {
            if (TreeNode.gsEditDev != null) {
                ret = TreeNode.gsEditDev.get(bcfg);
            }
        } else if (type.equals("appcfg")) {
            // App and device settings live under fixed prefixes in DataHelper, with "" as the
            // default so that the databind default can apply.
            ret = DataHelper.getcfg("config.setting." + bcfg, "");
        } else if (type.equals("devcfg") || type.equals("devset")) {
            ret = DataHelper.getcfg("config.devcfg." + bcfg, "");
        } else if (type.equals("sysinfo")) {
            // Sysinfo keys become "1"/"0" flags. blepower is "1" only when isBLEOK returns 0.
            // gpspower reflects the location services, and authble and authgps reflect the
            // permission checks.
            if (bcfg.equals("blepower")) {
                ret = BluetoothControl.isBLEOK(MyApplication.getInstance()) != 0 ? "0" : "1";
            } else if (bcfg.equals("authble")) {
                ret = !BluetoothControl.hasBlePermission() ? "0" : "1";
            } else if (bcfg.equals("gpspower")) {
                ret = Utils.isLocationEnabled()  ? "1" : "0";
            } else if (bcfg.equals("authgps")) {
                ret = !BluetoothControl.hasPermission() ? "0" : "1";
            }
        }

        if (ret.isEmpty()) {
            ret = viewcfg.get("databind.default");
        }

        return ret;
    }

    /**
     * Empty or non-numeric bound values, and values outside the int range, give 0.
     */
    public static int getBindInt(TreeNode viewcfg) {
        String strVal = getBind(viewcfg);

        try {
            return Integer.parseInt(strVal);
        } catch (NumberFormatException e) {
        }

        return 0;
    }

    /**
     * Takes the value stored under the bind key in src and writes it through the String overload.
     * A null src or an empty key does nothing.
     */
    public static void setBind(TreeNode viewcfg, TreeNode src) {
        String bcfg = viewcfg.get("databind.config");

        if (src == null) {
            return;
        }

        if (bcfg.isEmpty()) {
            return;
        }

        setBind(viewcfg, src.get(bcfg));
    }

    /**
     * Writes val to the store named by "databind.type" and applies the side effects tied to
     * particular keys. The Bluetooth switch, the language and the rate keys each trigger their own
     * action, while btpke is stored with no extra action. For the sysinfo, devcfg and devset types
     * nothing is written.
     */
    public static void setBind(TreeNode viewcfg, String val) {
        String type = viewcfg.get("databind.type");
        String bcfg = viewcfg.get("databind.config");

        if (bcfg.isEmpty()) {
            return;
        }

        if (type.equals("config")) {
            // Ensures the app data is initialised before the runtime tree is written.
            UtilsApp.checkInit();
            UtilsApp.gsRuntime().set(bcfg, val);

            // app config
            if (bcfg.equals("config.btble")) {
                UtilsField.config().set("btble", val);
                // Turning the switch off with "0" also disconnects Bluetooth immediately.
                if (val.equals("0")) {
                    LogManager.e("action", "disable ble");

                    BluetoothControl.disconnect();
                }
                UtilsField.saveConfig();
            } else if (bcfg.equals("config.lang")) {
                UtilsApp.changLang();
            } else if (!bcfg.equals("config.btpke")) {
                if (bcfg.equals("config.btpkerate")) {
                    UtilsApp.gsIbeacon().updateRate();
                } else if (bcfg.equals("config.bleshakerate")) {
                    BluetoothControl.updateShake();
                }
            }
            UtilsField.saveConfig();
        } else if (type.equals("dev")) {
            TreeNode curDev = UtilsField.curdev();
            if (curDev != null) {
                curDev.set(bcfg, val);
            }

            // Devices are saved even when there is no current device to change.
            UtilsField.saveDevs();
        } else if (type.equals("editdev")) {
            if (TreeNode.gsEditDev != null) {
                TreeNode.gsEditDev.set(bcfg, val);
            }
        } else if (type.equals("swap")) {
            TreeNode swap = UtilsApp.gsSwap();
            if (swap != null) {
                swap.set(bcfg, val);
            }
        } else if (type.equals("appcfg")) {
            // stored and saved first: the side effects below read the new setting, and without a login
            // UtilsField.runtime() reloads the saved runtime
            DataHelper.setcfg("config.setting." + bcfg, val);
            UtilsField.saveRuntime();
            if (bcfg.equals("btble")) {
                // UtilsField.bleEnable falls back to config.btble once this setting is not "1"
                UtilsField.config().set("btble", val);
                UtilsField.saveConfig();
                if (val.equals("0")) {
                    LogManager.e("action", "disable ble");

                    BluetoothControl.disconnect();
                }
            } else if (bcfg.equals("lang")) {
                UtilsApp.changLang();
            } else if (!bcfg.equals("btpke")) {
                if (bcfg.equals("bleshake")) {
                    BluetoothControl.checkShake();
                } else if (bcfg.equals("btpkerate")) {
                    UtilsApp.gsIbeacon().updateRate();
                } else if (bcfg.equals("bleshakerate")) {
                    BluetoothControl.updateShake();
                }
            }
            // Raises the save_appcfg variable after the side effects have run, then saves the
            // runtime once more.
            UtilsVar.setString("save_appcfg", "1");
            UtilsField.saveRuntime();
        }
    }

    /**
     * Handles only the config, dev and editdev types, with no saving and no side effects, unlike
     * the String overload. For example, val 42 is stored as "42".
     */
    public static void setBind(TreeNode viewcfg, long val) {
        String type = viewcfg.get("databind.type");
        String bcfg = viewcfg.get("databind.config");

        if (bcfg.isEmpty()) {
            return;
        }

        if (type.equals("config")) {
            UtilsApp.gsRuntime().set(bcfg, "" + val);
        } else if (type.equals("dev")) {
            TreeNode curDev = UtilsField.curdev();
            if (curDev != null) {
                curDev.set(bcfg, "" + val);
            }
        } else if (type.equals("editdev")) {
            if (TreeNode.gsEditDev != null) {
                TreeNode.gsEditDev.set(bcfg, "" + val);
            }
        }
    }

    /**
     * The counter starts at 1, so 0 and the failure value -1 are never valid view ids.
     */
    static int _idx = 1;
    static String _strLang;
    /**
     * Maps each type name to its creator class. It is filled once by init and read by
     * newViewCreator.
     */
    static Map<String, Class> _creators = new TreeMap<>();
    /**
     * Holds each build id's creators in creation order. All the broadcast and lookup methods read
     * this map.
     */
    static Map<Integer, List<IViewCreator>> _views = new TreeMap<>();
    static Map<String, View> _vlist = new TreeMap<>();

    /**
     * A button and its layout params, held until the current build attaches them to its parent.
     */
    static class Btn {
        public RelativeLayout.LayoutParams p;
        public View v;
    }
    static Map<Integer, View> _responder = new TreeMap<>();

    /**
     * Fills the registry only while it is empty, so repeated calls cost one isEmpty check. Several
     * names share one class, such as btnsel/absbtnsel, texthint/texthintpwd and
     * abscircle/abscirclemenu. The application receives the filled map last, after the built-in
     * entries.
     */
    static void init() {
        if (_creators.isEmpty()) {
            _creators.put("space", CreatorSpace.class);
            _creators.put("absslider", CreatorAbsSlider.class);
            _creators.put("absstepslider", CreatorAbsSliderBig.class);
            _creators.put("abstabstrip", CreatorAbsTabtrip.class);
            _creators.put("absimg", CreatorAbsImg.class);
            _creators.put("absimglab", CreatorAbsImgLab.class);
            _creators.put("absswitch", CreatorAbsSwitch.class);
            _creators.put("absbtn", CreatorAbsBtn.class);
            _creators.put("absver", CreatorAbsVersion.class);
            _creators.put("absimgbtn", CreatorAbsImgBtn.class);
            _creators.put("absimgstbtn", CreatorAbsImgStBtn.class);
            _creators.put("abslabel", CreatorAbsLabel.class);
            _creators.put("abslabvar", CreatorAbsLabelVariant.class);
            _creators.put("abstexthint", CreatorAbsTextHint.class);
            _creators.put("absmline", CreatorAbsMulLabel.class);
            _creators.put("absani", CreatorAbsImgAmi.class);
            _creators.put("absimglstami", CreatorAbsImLstAmi.class);
            _creators.put("absimgtimeout", CreatorAbsImgTimeout.class);
            _creators.put("abscircle", CreatorAbsCircle.class);
            _creators.put("absbtnlst", CreatorAbsBtnList.class);
            _creators.put("absimgro", CreatorAbsImgRotate.class);
            _creators.put("absgrp", CreatorAbsGroupView.class);
            _creators.put("absgrplst", CreatorAbsGroupList.class);
            _creators.put("absgrpdatalst", CreatorAbsGroupDataList.class);
            _creators.put("absscroll", CreatorAbsScrollView.class);
            _creators.put("absscroll2", CreatorAbsScrollView2.class);
            _creators.put("absswbtn", CreatorAbsSwBtn.class);
            _creators.put("abssw", CreatorAbsSw.class);
            _creators.put("abstimer", CreatorAbsTimer.class);
            _creators.put("absweb", CreatorAbsWebview.class);
            _creators.put("absvcode", CreatorAbsValidHint.class);
            _creators.put("abslabtips", CreatorAbsLabTips.class);
            _creators.put("absimgslide", CreatorAbsImSlide.class);
            _creators.put("absdate", CreatorAbsDate.class);
            _creators.put("absimgstami", CreatorAbsLstStAmi.class);
            _creators.put("scancode", CreatorScanCode.class);

            _creators.put("imglst", CreatorImageScroll.class);
            _creators.put("btnlist", CreatorButtonList.class);
            _creators.put("btnsel", CreatorAbsBtnSelect.class);
            _creators.put("absbtnsel", CreatorAbsBtnSelect.class);

            _creators.put("version", CreatorVersion.class);

            _creators.put("listitem", CreatorListItem.class);
            _creators.put("listpicker", CreatorListPicker.class);
            _creators.put("pickerdate", CreatorPickerDate.class);
            _creators.put("listswitch", CreatorListSwitch.class);
            _creators.put("labelfield", CreatorLabelField.class);
            _creators.put("textfield", CreatorTextField.class);
            _creators.put("textarea", CreatorTextArea.class);
            _creators.put("image", CreatorImage.class);
            _creators.put("texthint", CreatorTextHint.class);
            _creators.put("texthintpwd", CreatorTextHint.class);
            _creators.put("button", CreatorButton.class);
            _creators.put("valid", CreatorListValid.class);
            _creators.put("validhint", CreatorValidHint.class);
            _creators.put("complex", CreatorComplex.class);

            _creators.put("tblist", CreatorTableList.class);
            _creators.put("listproc", CreatorListProcess.class);
            _creators.put("tbform", CreatorTableSession.class);
            _creators.put("abslistinfo", CreatorAbsListInfo.class);
            _creators.put("abscirclemenu", CreatorAbsCircle.class);
            _creators.put("vertical", CreatorAbsVerticalView.class);
            _creators.put("container", CreatorContainer.class);
            _creators.put("abslistview", CreatorAbsListView.class);

            MyApplication.getInstance().initViewCreateor(_creators);
        }
    }

    /**
     * Drained, whether by attaching or by clearing, at the end of each four-argument create.
     */
    static List<Btn> _btns = new ArrayList<>();
    /**
     * Meant to be called by creators during a build. A button queued outside a build waits for the
     * next create and is attached to that build's parent.
     */
    public static void addBtn(Button btn, RelativeLayout.LayoutParams layoutParams) {
        Btn bn = new Btn();
        bn.p = layoutParams;
        bn.v = btn;

        _btns.add(bn);
    }

    public static int createVertical(int viewID, TreeNode viewcfg, View parent, Rect rect) {
        return 0;
    }

    public static View getResponder(int viewID) {
        return null;
    }

    public static void setResponder(int viewID, View responder) {
    }
}
