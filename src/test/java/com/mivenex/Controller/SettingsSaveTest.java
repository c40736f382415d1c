package com.mivenex.Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import com.mivenex.Cmd.CmdBuilder;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Leaving the Settings page saves the app settings at the server (100030). */
@RunWith(RobolectricTestRunner.class)
public class SettingsSaveTest {
  @Rule public final ServerJobs.Running server = new ServerJobs.Running();

  /** The settings the server holds for the session's user (a save with nothing new answers them all). */
  TreeNode saved() {
    TreeNode n = new TreeNode();
    // An empty request body changes nothing, so the answer carries the full stored set; parsing it
    // into a fresh tree and returning its body node lets callers read single settings.
    TreeJson.parse(n, server.srv.handle(CmdBuilder.getTcp("100030", new TreeNode())));
    return n.node("body");
  }

  /**
   * Depth-first search that returns the first CompoundButton at or below v, or null when there is
   * none.
   */
  static android.widget.CompoundButton switchIn(View v) {
    if (v instanceof android.widget.CompoundButton) return (android.widget.CompoundButton) v;
    if (v instanceof android.view.ViewGroup)
      for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
        android.widget.CompoundButton b = switchIn(((android.view.ViewGroup) v).getChildAt(i));
        if (b != null) return b;
      }
    return null;
  }

  @Test
  public void leavingSettingsSavesThemAtTheServer() throws Exception {
    View root = TestApp.start().getWindow().getDecorView();
    ServerJobs.login(root, "demo", "demo123");
    ServerJobs.tap(root, "Settings");
    String before = UtilsField.config().get("virbate");
    View row = (View) TestApp.withText(root, "Vibrate").get(0).getParent();
    switchIn(row).performClick();
    TestApp.idle(500);
    String after = UtilsField.config().get("virbate");
    assertFalse(before.equals(after));
    ServerJobs.back();
    // The result of until is not used; the assertion below repeats the check so that a timeout
    // fails showing both values.
    ServerJobs.until(() -> after.equals(saved().get("virbate")), 8000);
    assertEquals(after, saved().get("virbate"));
  }
}
