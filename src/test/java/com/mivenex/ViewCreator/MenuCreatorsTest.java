/*
 * Robolectric tests of two screen kinds that ViewHelper builds from config: the side menu table,
 * and an absolutely placed ring of items. Helpers send raw touch events, find views depth-first,
 * read background bitmaps, and climb to the nearest clickable ancestor. The @After method pops
 * whatever screen a test opened.
 */
package com.mivenex.ViewCreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.CircleView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TableListView;
import com.mivenex.ntble.TestApp;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "tbform" (side menu of widget_en.xml) and "abscircle" screens built by ViewHelper from config. */
@RunWith(RobolectricTestRunner.class)
public class MenuCreatorsTest {
  MainActivity act;

  @After
  public void back() {
    // pop the opened screen: ConfigActivity's controller stack is static and outlives the activity
    act.popController(false);
    // Idling lets the pop finish before the next test starts its activity.
    TestApp.idle(300);
  }

  @Test
  public void sideMenuTableShowsRowsAndOpensTappedRow() {
    act = TestApp.start();
    act.openMenu();
    TestApp.idle(500);
    View root = act.getWindow().getDecorView();
    TableListView menu = find(root, TableListView.class);
    // widget.menu: four rows of section.height 48 + section.space 1 dp; the view is as tall as they are
    assertEquals(4, menu.getAdapter().getCount());
    // Each row is 48 + 1 = 49 dp tall; at density 1 four rows give 196 px.
    assertEquals(4 * DensityUtil.dip2px(act, 49), menu.getHeight());
    for (String row : new String[] {"My keys", "Settings", "Help", "About"})
      assertEquals(row, 1, TestApp.withText(menu, row).size());

    assertTrue(TestApp.withText(root, "Bluetooth key").isEmpty());
    // The label view may have no listener of its own, so the click goes to its nearest ancestor
    // that has one.
    clickable(TestApp.withText(menu, "Settings").get(0)).performClick();
    TestApp.idle(1000);
    assertFalse(TestApp.withText(root, "Bluetooth key").isEmpty()); // widget.form.settings shown
  }

  @Test
  public void circleTapRunsTappedItemsActionDragRunsNone() {
    act = TestApp.start();
    // A 300×300 screen whose single ring item fills it; the ring has two items, and only the
    // second has a pressed image.
    TreeNode screen = new TreeNode();
    screen.set("full_width", "300");
    screen.set("width", "300");
    screen.set("height", "300");
    TreeNode ring = screen.node("items").node("0001");
    ring.set("type", "abscircle");
    ring.set("left", "0");
    ring.set("top", "0");
    ring.set("width", "300");
    ring.set("height", "300");
    ring.set("visibile.default", "1");
    ring.node("items").node("0001").set("normal", "ntble/btn.png");
    ring.node("items").node("0001").set("action", "actions.go.about");
    ring.node("items").node("0002").set("normal", "ntble/btn.png");
    ring.node("items").node("0002").set("action", "actions.go.settings");
    ring.node("items").node("0002").set("selected", "ntble/btn_sel.png");
    // The parent is put into the activity's window so the views are measured and laid out; the 200
    // ms idle lets layout run.
    MyRelativeLayout parent = new MyRelativeLayout(act);
    ViewHelper.createView(parent, screen);
    RelativeLayout holder = new RelativeLayout(act);
    holder.addView(parent);
    act.addContentView(holder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    TestApp.idle(200);
    CircleView circle = find(parent, CircleView.class);
    // There is one child per configured item.
    assertEquals(2, circle.getChildCount());
    View root = act.getWindow().getDecorView();

    // a drag from item 2 a quarter turn round spins the ring and runs nothing
    View b = circle.getChildAt(1);
    // The drag runs from item 2's centre to a point a third of the ring's height above the ring's
    // centre, which turns the ring.
    float cx = circle.getWidth() / 2f, cy = circle.getHeight() / 2f;
    touch(circle, MotionEvent.ACTION_DOWN, b.getX() + b.getWidth() / 2f, b.getY() + b.getHeight() / 2f);
    touch(circle, MotionEvent.ACTION_MOVE, cx, cy - circle.getHeight() / 3f);
    touch(circle, MotionEvent.ACTION_UP, cx, cy - circle.getHeight() / 3f);
    TestApp.idle(1000);
    // Neither the settings screen ("Bluetooth key") nor the about screen ("Version") may appear
    // after the drag.
    assertTrue(TestApp.withText(root, "Bluetooth key").isEmpty());
    assertTrue(TestApp.withText(root, "Version").isEmpty());

    // a tap on item 2 where it now is runs item 2's action (settings), not item 1's (about)
    float x = b.getX() + b.getWidth() / 2f, y = b.getY() + b.getHeight() / 2f;
    touch(circle, MotionEvent.ACTION_DOWN, x, y);
    // assertSame compares bitmap identity, so this passes only if loading the same asset yields
    // the same Bitmap object.
    assertSame(image("ntble/btn_sel.png"), image(b)); // pressed: item 2's selected image
    touch(circle, MotionEvent.ACTION_UP, x, y);
    assertSame(image("ntble/btn.png"), image(b));
    TestApp.idle(1000);
    assertFalse(TestApp.withText(root, "Bluetooth key").isEmpty());
    assertTrue(TestApp.withText(root, "Version").isEmpty());
  }

  static Bitmap image(View v) {
    // The background must be a BitmapDrawable, or the cast throws ClassCastException.
    return ((BitmapDrawable) v.getBackground()).getBitmap();
  }

  Bitmap image(String asset) {
    return ((BitmapDrawable) AssetsUtil.getDrawable(act, asset)).getBitmap();
  }

  static void touch(View v, int action, float x, float y) {
    long t = SystemClock.uptimeMillis();
    // Down time and event time are both now, with meta state 0; recycling after dispatch returns
    // the event to the pool.
    MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
    v.dispatchTouchEvent(e);
    e.recycle();
  }

  static View clickable(View v) {
    while (!v.hasOnClickListeners()) v = (View) v.getParent();
    return v;
  }

  static <T extends View> T find(View v, Class<T> cls) {
    // Returns the first match in depth-first child order, including v itself; visibility is not
    // checked.
    if (cls.isInstance(v)) return cls.cast(v);
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        T t = find(((ViewGroup) v).getChildAt(i), cls);
        if (t != null) return t;
      }
    }
    return null;
  }
}
