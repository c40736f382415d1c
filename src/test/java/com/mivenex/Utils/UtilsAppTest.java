/*
 * Robolectric tests of the rules the app's jobs rest on: config loading under a phone language
 * with no files of its own, the fallbacks of Lang lookups, the save and reload of remembered
 * settings, and a DOMAIN redirect from the server. answerAll plays a server that speaks the
 * length-framed protocol, and waitFor pumps the main looper while network threads run.
 */
package com.mivenex.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.export.UtilsVar;
import com.mivenex.ntble.TestApp;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubserver.StubServer;

/** The config, language and server rules the app's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsAppTest {

  /** A phone language without its own files loads the default widget and the English texts. */
  @Test
  @Config(qualifiers = "fr")
  public void initLoadsTheConfigIntoThePathsTheScreensRead() throws Exception {
    // Under the "fr" qualifier the reported language is "fr", yet the checks below show that the
    // default config and the English texts load.
    assertEquals("fr", Distribute.getLanguage());
    TreeNode cfg = UtilsApp.gsAppCfg();
    assertEquals("18650", cfg.get("application.server.portcmd"));
    // The drawer entry holds a path, and that path must itself exist in the config.
    assertTrue(cfg.has(cfg.get("application.window.drawer")));
    assertEquals("100010", cfg.get("actions.sys.chkupdate.steps.[000].code"));
    // The texts are reached through Lang; they are not merged into the app config under "lang".
    assertFalse(cfg.has("lang"));
    assertEquals("OK", Lang.get("lang.common.keys.ok"));
    assertEquals("Online", Lang.get("lang.device.devst.1"));
    assertEquals(15000, Server.getTimeout());

    // waitFor gives up after its time limit without failing, so the assert after it is what fails
    // the test.
    final android.view.View root = TestApp.start().getWindow().getDecorView();
    waitFor(() -> !TestApp.withText(root, "Me").isEmpty());
    assertFalse(TestApp.withText(root, "Me").isEmpty());
  }

  @Test
  public void langFallsBackByPrefixDefaultAndPlainText() {
    // A key resolves with or without the "lang." prefix, and a missing key gives "" in both forms.
    assertEquals("Lock", Lang.get("car.lock"));
    assertEquals("", Lang.get("lang.car.nothere"));
    assertEquals("", Lang.get("car.nothere"));
    // A text that is not a key comes back as itself; an unknown message code also comes back
    // unchanged, and an unknown dictionary value gives "-".
    assertEquals("Controllers", Lang.get("Controllers"));
    assertEquals("Cannot reach the server", Lang.getMsg("EC0120"));
    assertEquals("XX0001", Lang.getMsg("XX0001"));
    assertEquals("-", Lang.getDict("lang.device.dict.lock", "7"));
  }

  /** A remembered text with a quote or a backslash, and a list in its order, survive the settings' save and reload. */
  @Test
  public void savedSettingsKeepQuotesAndBackslashes() {
    TestApp.start();
    StringBuilder rows = new StringBuilder("[");
    // This builds ["r0","r1",…,"r19"], 20 entries, so any reordering on reload would show.
    for (int i = 0; i < 20; i++) rows.append(i > 0 ? "," : "").append("\"r").append(i).append('"');
    UtilsVar.checkLoad();
    // append mutates rows, so rows.toString() in the final assert already includes the closing
    // "]".
    TreeJson.parse(UtilsVar.gsVar.node("field.rows"), rows.append(']').toString());
    // The value holds a double quote and a backslash, two characters that need escaping when
    // saved.
    UtilsVar.setString("field.lname", "O\"Neil\\1");
    UtilsVar.load();
    assertEquals("O\"Neil\\1", UtilsVar.getString("field.lname"));
    assertEquals(rows.toString(), UtilsVar.gsVar.node("field.rows").toJson());
  }

  /** A DOMAIN reply moves the app to the server in its body; what the body lacks is kept. */
  @Test
  public void serverTakesARedirectAndKeepsWhatTheBodyLacks() throws Exception {
    // Both servers take ephemeral ports, so parallel runs don't collide.
    StubServer srv = new StubServer().start(0, 0, 0);
    ServerSocket old = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    String moved = "{\"sys_head\":{\"code\":\"100010\",\"ret_code\":\"DOMAIN\",\"ret_msg\":\"moved\",\"status\":\"F\"},"
        + "\"body\":{\"domain\":\"127.0.0.1\",\"ip\":\"127.0.0.1\",\"portcmd\":" + srv.cmdPort() + "}}";
    Thread t = new Thread(() -> answerAll(old, moved));
    // As a daemon thread it cannot keep the JVM alive after the test.
    t.setDaemon(true);
    t.start();
    try {
      TreeNode s = UtilsApp.gsAppCfg().node("application.server");
      // Commands go to the socket that only redirects, while the status port points at the stub
      // server.
      s.set("portcmd", "" + old.getLocalPort());
      s.set("portst", "" + srv.statusPort());
      Server.init(s);
      TestApp.start();

      // A one-element array lets the anonymous delegate store its result; the exception callback
      // stores "failed".
      final String[] code = {null};
      CmdHelper.ctrlAction("actions.sys.chkupdate", new Rec() {
        @Override public void finishExecute(int ret, TreeNode rsp) { code[0] = rsp.get("sys_head.ret_code"); }
        @Override public void exceptinExecute(int ret, TreeNode rsp) { code[0] = "failed"; }
      }, -1, "");
      waitFor(() -> code[0] != null);

      // The delegate sees "000000", not DOMAIN, so the DOMAIN reply is not what ends the action.
      assertEquals("000000", code[0]);
      assertEquals(srv.cmdPort(), Server.getPortCmd());
      assertEquals("127.0.0.1", Server.getIp());
      // The body carries no timeout and no update or log address, so those earlier values must
      // stay unchanged.
      assertEquals(15000, Server.getTimeout());
      assertEquals("http://127.0.0.1:18652/", Server.getUpdate());
      assertEquals("http://127.0.0.1:18652/log", Server.getPortLog());
    } finally {
      old.close();
      srv.stop();
    }
  }

  /** Answers every framed request with the same reply. */
  static void answerAll(ServerSocket ss, String reply) {
    // The frame is 8 ASCII decimal digits giving the length, then the body; a 120-byte body is
    // sent as "00000120" plus the bytes.
    byte[] body = reply.getBytes(StandardCharsets.UTF_8);
    // Closing ss makes accept throw, and the loop then stops because isClosed is true.
    while (!ss.isClosed()) {
      try (Socket c = ss.accept()) {
        DataInputStream in = new DataInputStream(c.getInputStream());
        byte[] head = new byte[8];
        in.readFully(head);
        // The request body is read in full and thrown away. A header that is not digits throws
        // NumberFormatException, which the catch swallows before the next client is served.
        in.readFully(new byte[Integer.parseInt(new String(head, StandardCharsets.US_ASCII))]);
        OutputStream out = c.getOutputStream();
        out.write(String.format("%08d", body.length).getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
      } catch (IOException | RuntimeException e) {
        // closed
      }
    }
  }

  /** Runs the main looper while the network threads work, until done or 15 s. */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    // At most 300 rounds of 50 ms looper time plus a 20 ms real sleep, so the loop returns after
    // about 15 s of looper time even when the condition never holds.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      TestApp.idle(50);
      Thread.sleep(20);
    }
  }

  /**
   * Empty begin and end callbacks leave tests to supply only finishExecute and exceptinExecute.
   */
  abstract static class Rec implements IAction.Delegate {
    @Override public void beginExecute(int slot, TreeNode cmd) {}
    @Override public void endExecute(int slot, TreeNode rsp) {}
  }
}
