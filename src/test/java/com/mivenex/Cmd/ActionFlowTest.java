package com.mivenex.Cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ntble.TestApp;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** Configured actions run through CmdHelper / CmdInvoker, and slots hand results back. */
@RunWith(RobolectricTestRunner.class)
public class ActionFlowTest {

  @Test
  public void stepsRunInOrderAndAFailedReplyStopsTheChainWithItsMessage() throws Exception {
    StubServer srv = new StubServer().start(0, 0, 0);
    try {
      TreeNode s = UtilsApp.gsAppCfg().node("application.server");
      s.set("portcmd", "" + srv.cmdPort());
      s.set("portst", "" + srv.statusPort());
      Server.init(s);
      TestApp.start();

      TreeNode action = new TreeNode();
      TreeNode steps = action.node("steps");
      steps.set("[000].type", "cmdtcp");
      steps.set("[000].code", "100001");
      steps.set("[000].cache", "step1");
      steps.set("[000].fields.lname", "demo");
      steps.set("[000].fields.paswd", Password.encode("demo123"));
      steps.set("[001].type", "cmdtcp");
      steps.set("[001].code", "100099");
      steps.set("[002].type", "cmdtcp");
      steps.set("[002].code", "100001");
      steps.set("[002].cache", "step3");
      final List<String> out = new ArrayList<>();
      CmdHelper.execute(action, -1, new Rec() {
        @Override public void finishExecute(int ret, TreeNode rsp) { out.add("done"); }
        @Override public void exceptinExecute(int ret, TreeNode rsp) { out.add(rsp.get("sys_head.ret_code")); }
      }, true, "");
      for (int i = 0; i < 300 && out.isEmpty(); i++) {
        TestApp.idle(50);
        Thread.sleep(20);
      }
      TestApp.idle(2000);

      assertEquals("10001", UtilsApp.gsTxnCache().get("step1.uid"));
      assertEquals("[SC9999]", out.toString());
      assertEquals("transaction 100099 is not supported", ShadowToast.getTextOfLatestToast());
      assertFalse(UtilsApp.gsTxnCache().has("step3"));
    } finally {
      srv.stop();
    }
  }

  /** An action whose only step the language filter skips ends at once: the caller is told and the waiting dialog closes. */
  @Test
  public void actionWhoseStepsAreAllSkippedEnds() {
    TestApp.start();
    TreeNode action = new TreeNode();
    action.set("loading", "1");
    action.node("steps").set("[000].type", "cmdtcp");
    action.node("steps").set("[000].code", "100001");
    action.node("steps").set("[000].runlang", "xx");
    final List<String> out = new ArrayList<>();
    CmdHelper.execute(action, -1, new Rec() {
      @Override public void finishExecute(int ret, TreeNode rsp) { out.add("done"); }
      @Override public void exceptinExecute(int ret, TreeNode rsp) { out.add("failed"); }
    }, true, "");
    TestApp.idle(500);
    assertEquals("[done]", out.toString());
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }

  /** The result reaches the waiting delegate on the main thread, even when the slot is released at once. */
  @Test
  public void slotHandsTheResultBackOnTheMainThread() throws Exception {
    final List<String> got = new ArrayList<>();
    Rec call = new Rec() {
      @Override public void finishExecute(int ret, TreeNode rsp) {
        got.add(ret + " " + rsp.get("x") + " " + (Looper.myLooper() == Looper.getMainLooper()));
      }
    };
    final int slot = CmdHelper.getSlot(call, false);
    assertTrue(slot > 0);
    assertNotEquals(slot, CmdHelper.getSlot(call, false));

    final TreeNode rsp = new TreeNode();
    rsp.set("x", "1");
    Thread t = new Thread(() -> {
      CmdHelper.sendMessage(slot, 0, rsp);
      CmdHelper.delSlot(slot);
    });
    t.start();
    t.join();
    assertTrue(got.isEmpty());
    TestApp.idle(10);
    assertEquals("[0 1 true]", got.toString());

    CmdHelper.sendMessage(slot, 0, rsp);
    TestApp.idle(10);
    assertEquals(1, got.size());
  }

  abstract static class Rec implements IAction.Delegate {
    @Override public void beginExecute(int slot, TreeNode cmd) {}
    @Override public void finishExecute(int slot, TreeNode rsp) {}
    @Override public void endExecute(int slot, TreeNode rsp) {}
    @Override public void exceptinExecute(int slot, TreeNode rsp) {}
  }
}
