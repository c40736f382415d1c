package com.mivenex.ntble;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import stubserver.StubServer;

/** Steps shared by the server-job tests: the stand-in on free ports, waiting for replies, taps. */
public final class ServerJobs {
  private ServerJobs() {}

  /**
   * Starts the stand-in on free ports and points the app's application.server (and Server) at
   * them. The team ports stay free: the app of another test JVM (one without a stand-in of its
   * own, or between its tests) that sends to the config's ports must reach no stand-in there.
   */
  public static StubServer server() throws Exception {
    StubServer s = new StubServer().start(0, 0, 0);
    TreeNode n = UtilsApp.gsAppCfg().node("application.server");
    n.set("portcmd", "" + s.cmdPort());
    n.set("portst", "" + s.statusPort());
    n.set("update", "http://127.0.0.1:" + s.httpPort() + "/");
    n.set("portlog", "http://127.0.0.1:" + s.httpPort() + "/log");
    Server.init(n);
    return s;
  }

  /** The stand-in running for each test of a class: server() before, stop() after. */
  public static final class Running extends org.junit.rules.ExternalResource {
    public StubServer srv;

    @Override
    protected void before() throws Exception {
      srv = server();
    }

    @Override
    protected void after() {
      srv.stop();
    }
  }

  /** Runs the main looper in small steps (replies arrive on worker threads) until cond holds. */
  public static boolean until(BooleanSupplier cond, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      TestApp.idle(100);
      if (cond.getAsBoolean()) return true;
      Thread.sleep(20);
    }
    return cond.getAsBoolean();
  }

  /** Logs in from the Me tab's "Log in" row with the stand-in's seed user; returns once the session is stored. */
  public static void login(View root, String name, String password) throws InterruptedException {
    tap(root, "Me");
    tap(root, "Log in");
    List<EditText> e = edits(root);
    e.get(0).setText(name);
    e.get(1).setText(password);
    tap(root, "Log in");
    until(() -> !com.mivenex.Utils.UtilsField.uid().isEmpty(), 15000);
  }

  /** Taps the last shown view with this text. */
  public static void tap(View root, String text) {
    List<TextView> l = TestApp.withText(root, text);
    if (l.isEmpty()) throw new AssertionError("no view \"" + text + "\" in " + texts(root));
    View v = l.get(l.size() - 1);
    // The tap goes to the first view up the tree that listens for it (tabs and rows wrap their
    // labels); a row of a list view is tapped through the list.
    while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
      View p = (View) v.getParent();
      if (p instanceof android.widget.AdapterView) {
        android.widget.AdapterView<?> a = (android.widget.AdapterView<?>) p;
        a.performItemClick(v, a.getPositionForView(v), 0);
        TestApp.idle(500);
        return;
      }
      v = p;
    }
    v.performClick();
    TestApp.idle(500);
  }

  /** Waits until the text is shown, else fails listing what is shown. */
  public static void waitShown(View root, String text) throws InterruptedException {
    if (!until(() -> shows(root, text), 15000))
      throw new AssertionError("\"" + text + "\" not shown in " + texts(root));
  }

  /** Leaves the top pushed screen, as its back button does. */
  public static void back() {
    com.mivenex.Controller.ControllerHelper.popControler(false);
    TestApp.idle(1000);
  }

  public static boolean shows(View root, String text) {
    return !TestApp.withText(root, text).isEmpty();
  }

  public static List<String> texts(View v) {
    List<String> out = new ArrayList<>();
    collect(v, out, null);
    return out;
  }

  public static List<EditText> edits(View v) {
    List<EditText> out = new ArrayList<>();
    collect(v, null, out);
    return out;
  }

  private static void collect(View v, List<String> t, List<EditText> e) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (t != null && v instanceof TextView) t.add(String.valueOf(((TextView) v).getText()));
    if (e != null && v instanceof EditText) e.add((EditText) v);
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), t, e);
  }
}
