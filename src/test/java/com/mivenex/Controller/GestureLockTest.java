/*
 * Sets an unlock pattern from the Security screen, checks that it is asked for at the next start,
 * and checks the rules for short and repeatedly wrong patterns. Patterns are drawn by sending
 * touch events to the shown LockPatternView: find locates it and draw maps digits to the centres
 * of a 3 by 3 grid. The pattern and its switch stay in the app's store across tests. So gsLogin is
 * set to 0 to act as a fresh start, and the After method removes the lock.
 */
package com.mivenex.Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LockPatternView;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {

  static LockPatternView find(View v) {
    // Hidden pattern views are skipped; the first visible one found depth-first is returned.
    if (v instanceof LockPatternView && v.isShown()) return (LockPatternView) v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        LockPatternView l = find(((ViewGroup) v).getChildAt(i));
        if (l != null) return l;
      }
    return null;
  }

  /** Drags across the dots named by digits 1-9 (row by row) and lifts the finger. */
  static void draw(LockPatternView v, String dots) {
    // The cell size s is a third of the shorter side, and the grid is centred in the view.
    float s = Math.min(v.getWidth(), v.getHeight()) / 3f;
    long t = SystemClock.uptimeMillis();
    for (int i = 0; i < dots.length(); i++) {
      int d = dots.charAt(i) - '1';
      // For a 300 by 360 view s is 100, and dot 6 gives d=5, x = 0 + 200 + 50 = 250 and y = 30 +
      // 100 + 50 = 180.
      float x = (v.getWidth() - 3 * s) / 2 + s * (d % 3) + s / 2;
      float y = (v.getHeight() - 3 * s) / 2 + s * (d / 3) + s / 2;
      // The first dot presses and later dots move, all with the same event time; the lift follows
      // the last dot.
      v.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
      if (i == dots.length() - 1) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }
    // Lets the view report the pattern and the app show its toast before the caller reads it.
    TestApp.idle(500);
  }

  @Test
  public void setPatternThenAskedForItAtNextStart() {
    View root = TestApp.start().getWindow().getDecorView();
    ServerJobs.tap(root, "Me");
    ServerJobs.tap(root, "Security");
    ServerJobs.tap(root, "Set unlock pattern");
    LockPatternView lock = find(root);
    draw(lock, "1236");
    // A different second drawing is refused, and the setup then starts over from the first
    // pattern.
    draw(lock, "1478");
    assertEquals("Patterns do not match", ShadowToast.getTextOfLatestToast());
    draw(lock, "1236");
    assertEquals("Draw it again to confirm", ShadowToast.getTextOfLatestToast());
    draw(lock, "1236");
    assertEquals("Pattern saved", ShadowToast.getTextOfLatestToast());
    // drawpwd set to "1" is what the next start checks to ask for the pattern.
    assertEquals("1", UtilsField.config().get("drawpwd"));

    UtilsField.gsLogin = 0; // a new process starts logged out
    MainActivity main = TestApp.start();
    root = main.getWindow().getDecorView();
    assertTrue(main.isLocked());
    draw(find(root), "1235");
    // After one miss the toast counts 4 tries left.
    assertEquals("Wrong pattern, 4 tries left", ShadowToast.getTextOfLatestToast());
    draw(find(root), "1236");
    assertFalse(main.isLocked());
    assertEquals(1, UtilsField.login());
  }

  @Test
  public void shortPatternRejectedAndFifthMissResets() {
    // The lock is set directly in the store instead of through the screens.
    UtilsField.setPattern("1478");
    UtilsField.config().set("drawpwd", "1");
    UtilsField.saveConfig();
    UtilsField.gsLogin = 0;
    MainActivity main = TestApp.start();
    View root = main.getWindow().getDecorView();
    // Four misses below still leave 1 try, so this short pattern was not counted as a miss.
    draw(find(root), "123");
    assertEquals("Connect at least 4 dots", ShadowToast.getTextOfLatestToast());
    for (int i = 0; i < 4; i++) draw(find(root), "3698");
    assertEquals("Wrong pattern, 1 tries left", ShadowToast.getTextOfLatestToast());
    assertTrue(main.isLocked());
    // The fifth miss lifts the lock, empties the pattern and sets drawpwd to "0".
    draw(find(root), "3698");
    Dialog alert = ShadowDialog.getLatestDialog(); // a dialog only with confirm dialogs on, else a toast
    if (alert != null && alert.isShowing()) ServerJobs.tap(alert.getWindow().getDecorView(), "OK");
    TestApp.idle(1000);
    assertFalse(main.isLocked());
    assertEquals("", UtilsField.pattern());
    assertEquals("0", UtilsField.config().get("drawpwd"));
  }

  /** The lock settings are kept in the app's store, which outlives a test in this JVM: no lock for the next test. */
  @After
  public void noLock() {
    // Clearing all three and saving leaves the next test starting without a lock.
    UtilsField.setPattern("");
    UtilsField.config().set("drawpwd", "0");
    UtilsField.config().set("touchid", "0");
    UtilsField.saveConfig();
  }
}
