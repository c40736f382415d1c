package com.mivenex.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewpager.widget.ViewPager;
import com.flyco.tablayout.SlidingTabLayout;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.View.TabRelativeLayout;
import com.mivenex.ble.KeyRig;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

  /** The tab controllers (shown or not). */
  static List<ConfigController> tabs(View v, List<ConfigController> out) {
    if (v instanceof ConfigController && v.getParent() instanceof TabRelativeLayout) out.add((ConfigController) v);
    else if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tabs(((ViewGroup) v).getChildAt(i), out);
    return out;
  }

  /** The one shown tab controller; it holds the text, its appear ran (it listens for updates) and the others' disappear ran. */
  static ConfigController shownTab(View root, String text) {
    ConfigController shown = null;
    for (ConfigController c : tabs(root, new ArrayList<>())) {
      assertEquals(c.isShown(), ControllerHelper._update.contains(c));
      if (c.isShown()) {
        assertEquals(null, shown);
        shown = c;
      }
    }
    assertFalse(TestApp.withText(shown, text).isEmpty());
    return shown;
  }

  @Test
  public void tabBarAndTabStripShowTheChosenPage() {
    View root = TestApp.start().getWindow().getDecorView();
    ServerJobs.tap(root, "Services");
    ConfigController services = shownTab(root, "History");
    ViewPager pager = KeyRig.find(services, ViewPager.class);
    assertEquals(0, pager.getCurrentItem());
    ServerJobs.tap(KeyRig.find(services, SlidingTabLayout.class), "Account");
    assertEquals(1, pager.getCurrentItem());
    for (int i = 0; i < 30; i++) { // the frames the display draws run the page's scroll
      TestApp.idle(20);
      pager.computeScroll();
    }
    Rect r = new Rect();
    assertTrue(TestApp.withText(pager, "Add a received key").get(0).getGlobalVisibleRect(r));
    ServerJobs.tap(root, "Me");
    shownTab(root, "Security");
  }

  /** A finger drawn rightward across the screen. */
  static void dragRight(View root) {
    long t = SystemClock.uptimeMillis();
    int y = root.getHeight() / 2;
    root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
    for (int x = 60; x <= 300; x += 40) root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
    root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, y, 0));
    TestApp.idle(500);
  }

  @Test
  public void sideMenuOpensAndIsLockedUnderAPushedScreen() {
    MainActivity main = TestApp.start();
    View root = main.getWindow().getDecorView();
    ServerJobs.tap(root, "Car");
    dragRight(root);
    assertTrue(main.sidingNav.isMenuOpened());
    ServerJobs.tap(root, "Settings");
    assertTrue(main.sidingNav.isMenuClosed());
    assertFalse(TestApp.withText(root, "Bluetooth key").isEmpty());
    dragRight(root);
    assertTrue(main.sidingNav.isMenuClosed());
    main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    TestApp.idle(1000);
    dragRight(root);
    assertTrue(main.sidingNav.isMenuOpened());
    ServerJobs.tap(root, "Me");
    assertTrue(main.sidingNav.isMenuClosed());
  }
}
